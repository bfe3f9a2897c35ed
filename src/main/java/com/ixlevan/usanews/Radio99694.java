/*
 * Runs the radio screen: it lists a playlist of tracks in a RecyclerView, drives a bound
 * AudioService through action intents, and mirrors the service's state onto the title, time and
 * play/pause controls. The playlist is either built at once from the Radio99694 resource arrays in
 * onCreate or, when those arrays make it expandable, obtained from the Radio99694_PlaylistManager
 * service, whose local broadcasts swap the new playlist in and hand it to the audio service.
 * onStart binds the service and registers three local receivers, and onStop undoes both, so
 * broadcasts are handled only between those calls. Long-pressing a row offers track info, sharing
 * and sound settings; setting a sound chains a write-settings screen and a storage permission
 * request, carried across callbacks in two pending fields. Autoplay of a requested or first track
 * runs once, from whichever of the service connection and the adapter refresh sees both a playlist
 * and a service.
 */
package com.ixlevan.usanews;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the player buttons and as the playlist adapter's row-click and
 * context-menu listener, so every user action on the screen arrives at a method of this class.
 */
public class Radio99694 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Builds the "package:" URI that opens this app's entry on the system write-settings screen in
	 * requestWriteSettingsThen.
	 */
	private static final String APP_PNAME = "com.ixlevan.usanews";
	/**
	 * getAnalyticsEventName lowercases this and appends "_event", giving "radio_event".
	 */
	private static final String ANALYTICS_TEXT = "Radio";

	/**
	 * When the cache service connects, this file is merged into the service's selected cache file
	 * and then deleted.
	 */
	private static final String CACHE_FILENAME = "Radio99694_cache.dat";

	/**
	 * One name shared by the playlist manager's load, save and expand requests, so an expanded
	 * playlist is saved to the file that later loads read.
	 */
	private static final String PLAYLIST_FILENAME = "Radio99694_playlist.json";

	/**
	 * Ids for the legacy showDialog path: onCreateDialog builds each dialog once, and
	 * onPrepareDialog fills it every time it is shown.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Kept apart from the storage permission request codes, which reuse the ringtone-type codes 1
	 * to 3, so onActivityResult can recognise the return from the write-settings screen.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Written into the service's playerType field and into play intents each time this screen
	 * starts or re-attaches playback.
	 */
	private static final int PLAYER_TYPE_LOCAL = 3;

	// Context menu groups
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	/**
	 * Group ids pick the action in onContextItemSelected, while each menu item's id carries the
	 * row position; groups 1 to 3 have the same values as the ringtone-type codes passed to the
	 * permission methods.
	 */
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_RELOAD_TRACK = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_PROGRESS = 18;
	private static final int MENU_GROUP_DELETE_FILE = 19;

	private static boolean flagEnabled = true;

	/**
	 * Stays -1 until onCreate fills it from AppUtils.getAppNameResId; it supplies the station name
	 * used as the fallback share text.
	 */
	int stationIndex = -1;
	/**
	 * Set from the toolbar swatch's primary colour unless that colour is white, and painted onto
	 * the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Both colours are recomputed by applyToolbarColor, which onCreate calls with Color.WHITE, so
	 * these starting values last only until then.
	 */
	private int textColor = -536870913;
	private int secondaryTextColor = -536870913;

	// ActivityHelper object
	private static ActivityHelper sharedActivityHelper = new ActivityHelper();

	// Pending permission request code and the track it applies to
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the playlist row the pending request applies to, while pendingPermissionRequest holds
	 * the ringtone-type code 1, 2 or 3; both go back to -1 once the request completes, is declined
	 * or is cancelled.
	 */
	private int pendingPermissionType = -1;

	// Access to audio services
	private AudioService audioService;
	/**
	 * Becomes true only in onServiceConnected and false on disconnect or unbind.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind twice and onStop still unbinds a connection that has not completed yet.
	 */
	private boolean bindRequested = false;
	/**
	 * Assigned only by cacheConnection; while it is null, cache actions fall back to starting
	 * AudioCacheService with DOWNLOAD or DELETE intents.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Mirrors the cache connection's state: set on connect, cleared on disconnect.
	 */
	private boolean cacheServiceBound = false;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerSourceType = PlayerType.STREAM;

	// Context menu options
	private boolean ringtoneEnabled = false;
	/**
	 * With these three false, onCreateItemContextMenu adds no sound entries and
	 * onContextItemSelected ignores their groups.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share action is pinned visible or
	 * removed.
	 */
	private boolean shareOptionVisible = true;

	// Menu item references
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-progress request made before the refresh menu item exists;
	 * onCreateOptionsMenu replays it, and it is saved across re-creation.
	 */
	private boolean startProgressWhenReady;

	// Track list
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Display rotation at creation
	private int displayRotation = -1;

	/**
	 * Set when the framework retains state for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;

	// Playlist refresh and autoplay state
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; cleared once autoplay has
	 * been considered.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the AutoPlayTrack extra; -1 means none, and it is reset to -1 once used.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Whether the refresh menu item is kept; set for expandable playlists and saved across
	 * re-creation.
	 */
	private boolean needRefreshAction;

	// Current state
	private String statusText;

	// Track info display
	private Toast toast = null;
	/**
	 * True from the moment the info dialog is shown until OK or cancel; it gates onPrepareDialog
	 * and makes onSaveInstanceState keep the scroll position.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;
	/**
	 * isNewHtml treats a uri equal to this value as already failed and skips the stream fetch; it
	 * is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	String trackInfoTitle, trackInfoAlbum,
			trackInfoArtist, trackInfoYear,
	        trackInfoShoutcast, trackInfoDescription;

	/**
	 * Obtained in onCreate; all three receivers below are registered with it in onStart and
	 * unregistered in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * These views are looked up lazily and may stay null if the inflated layout lacks them, so
	 * every use checks for null.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Blinks the current time view while paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override public void run() {
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	/**
	 * Starts false, so the first blink tick hides the time view.
	 */
	private boolean timeBlinkOn = false;

	// Updates the seek bar and time view once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();

					// A position of -1 is shown as 0:00; the seek bar still receives the -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Re-posting only while playing stops the loop without any explicit cancel
					// when playback pauses or stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}

					return;
				}

				// Without a seek bar only the time text changes, and the loop continues on the
				// time view.
				final int position = audioService.getPosition();

				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	/**
	 * Created with the activity, so posted runnables run on the thread that constructed it;
	 * track-info results and errors are delivered through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Cancelled and cleared in onStop so a sync pass cannot outlive the visible screen.
	 */
	private PlaylistCacheTask cacheTask;

	// Dialog variables
	private View trackInfoView;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheConnectionState pendingDialogTask;

    /**
     * Metadata goes in parentheses in the order album, artist, year. For example, "Song" with
     * album "A" and year "1999" gives "Song (A, 1999)". Remote items also get their path appended.
     * Without a title only the path is used, and a null track, or one without title and path,
     * gives an empty text.
     */
    private String describeTrack(AudioItem track) {
        // Builds the text by cases: a title with metadata gets a parenthesised list, a bare title
        // stays as is, and with no title the uri is used if present.
        String trackInfo = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The values join with ", " in album, artist, year order; "Song" with artist "B"
                // and year "1999" but no album gives "Song (B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = title + " (";

                    // With an album the artist and year follow after commas; otherwise the first
                    // present value opens the list without a leading comma.
                    if (hasAlbum) {
                        trackInfo += album;

                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }

                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;

                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }

                    trackInfo += ")";
                }
                else {
                    trackInfo = title;
                }

                // Shareable uris go after the text with one space, so an item titled "Song" gives
                // "Song " followed by the uri.
                if (track.hasShareableUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += track.uri;
                }
            }
            else {
                // Title missing or empty: the uri alone is the text, and an empty uri leaves the
                // text empty.
                String desc = track.uri;

                if (desc != null && desc.length() > 0) {
                    trackInfo = track.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to string; an empty result stays empty so
        // callers can substitute the station name.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * ringtoneType is 1, 2 or 3 and serves both as the switch key below and as the permission
     * request code, which lets onRequestPermissionsResult map the result back to a sound type; the
     * pending fields are stored first so the dialog callbacks and that result can reach them.
     */
    private void requestStoragePermissionThenSet(final int ringtoneType, final int rowId) {
		pendingPermissionRequest = ringtoneType;
        pendingPermissionType = rowId;

        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

        // Check if the permission is already available
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not available yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // When the platform asks for a rationale, the request is sent only after the user
                // confirms; declining or cancelling resets both pending fields.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still holds ringtoneType here,
                                        // so the request code is the ringtone-type code.
                                        ActivityCompat.requestPermissions(Radio99694.this,
                                                new String[] {permission},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                } // switch
                            } // onClick
                        }, // new DialogInterface.OnClickListener()
                        new android.content.DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            } // onCancel
                        }); // new DialogInterface.OnCancelListener()
            } else {
                // No rationale needed: the system dialog is shown directly, and the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] {permission},
                        ringtoneType);
            }

            // Returning leaves the pending fields set, because the permission result continues the
            // work later.
            return;

        } // if

        // Permission already granted: codes 1, 2 and 3 map to the RingtoneManager ringtone,
        // notification and alarm types, and any other code does nothing.
        switch (ringtoneType) {
            case 1:
                setRingtoneForItem(rowId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                // Sets Default Notification Sound
                setRingtoneForItem(rowId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                // Sets Default Sound Alarm
                setRingtoneForItem(rowId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        } // switch

        // The request is finished here, so the pending fields go back to -1.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    } // requestStoragePermissionThenSet

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given maximum age; the answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second makes
     * PlaylistManagerReceiver expand the playlist afresh. onCreate passes 0 when track-info state
     * was restored, one day otherwise.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99694.PlaylistManager.action.LOAD",
                null, this, Radio99694_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    } // loadPlaylistFile

    /**
     * Shows the track info dialog for the given item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Clearing both fields marks the fetch as done, so onSaveInstanceState stops saving the
        // item and a cancel of the progress dialog finds no task.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // The dialog work is posted so it runs on the handler's thread and outside any
            // onPrepareDialog call that triggered it.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String shoutcastInfo;

                    // The empty info object is compared by identity; either null or that object
                    // leaves only the item title and no stream section.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String br = System.getProperty("line.separator");

                        // A non-empty stream description goes below the title after a blank line.
                        if (trackInfo.getDescription().length() > 0) {
                            trackInfoTitle = item.title + br + br + trackInfo.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status shows as online; listener counts, peak, maximum and
                        // bitrate follow on separate lines.
                        shoutcastInfo = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + br +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + br +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh dialog starts scrolled to the top; only a restored instance carries
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    Radio99694.this.isNewHtml(item.uri);
                } // run
            }); // handler.post
        } // if

    } // showTrackInfo

    /**
     * The same click listener serves OK and Cancel, so callers branch on the button value; closing
     * the dialog by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(final String message,
                                  final DialogInterface.OnClickListener clickListener,
                                  final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);

        builder
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /** Updates visibility of play and pause buttons for the current audio item. */
    private void updatePlayPauseButtons(boolean playing) {
        // When true, play is hidden and pause shown; playback of another playlist counts as not
        // playing, so play stays visible.
        final boolean showingPlay = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showingPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showingPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one; a null uri gives false.
     */
    private boolean isNewHtml(final String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the pending type and row, then asks for confirmation; on OK the system screen opens,
     * and onActivityResult continues only if writing settings is then allowed.
     */
    private void requestWriteSettingsThen(int ringtoneType, int rowId) {
        // Ask for WRITE_SETTINGS; if it is granted, onActivityResult continues the request.

        this.pendingPermissionRequest = ringtoneType;
        this.pendingPermissionType = rowId;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The data URI names this package, so the system screen opens on
                                // this app's own toggle.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + APP_PNAME));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        } // switch
                    } // onClick
                }, // new DialogInterface.OnClickListener ()
                new android.content.DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    } // onCancel
                }); // new DialogInterface.OnCancelListener() {

    } // requestWriteSettingsThen

    /**
     * One Toast is created lazily and reused, and each call replaces its text; null or empty text
     * is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        } // if (text != null && text.length() > 0)
    }

    /**
     * A white argument means "use the theme": the toolbar_theme attribute's primary colour becomes
     * the text colour, and if the attribute does not resolve the previous colour stays.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == Color.WHITE) {
            int v = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (v != 0) {
                v = ThemeUtils.getPrimaryColor(this, v);
                this.textColor = v;
            }
        } else {
            this.textColor = textColor;
        }

        // The secondary colour defaults to the text colour and becomes the theme's accent colour
        // when the toolbar theme resolves.
        this.secondaryTextColor = this.textColor;

        int v = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (v != 0) {
            this.secondaryTextColor = ThemeUtils.getAccentColor(this, v, this.textColor);
        }

        // SRC_IN tints each button icon to the text colour while keeping the icon's shape; the
        // title and time text take the same colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    } // applyToolbarColor

	@Override public final void onItemClick(int position) {
		// Negative positions are ignored, which covers a row whose position the adapter could not
		// resolve.
		if (position < 0) {
			return;
		}

        this.playTrack(position);

		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position and its group id the action, which
	 * onContextItemSelected reads back; nothing is added for an invalid position or without a
	 * playlist.
	 */
	@Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null) {
            return;
        }

        if (!this.playlist.isValidIndex(position)) {
            return;
        }

        // Without an item the header falls back to a generic title and no track-info entry is
        // added.
        AudioItem item = this.playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a device with phone capability.
        if (this.ringtoneEnabled) {
            if (isPhoneAvailable()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (this.notificationSoundEnabled) {
            menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmSoundEnabled) {
            menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
	}

	private static String getAnalyticsEventName() {
		return ANALYTICS_TEXT.toLowerCase() + "_event";
	}

	@Override protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio99694_activity_title);
	}

	@Override
    protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The framework builds each dialog once per id and keeps it until removeDialog, while
	 * onPrepareDialog runs on every showDialog, so content is filled there rather than here.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_SHOW_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				final AlertDialog.Builder builder = new AlertDialog.Builder(this);

				// OK and cancel both clear showingTrackInfo, so a later re-creation does not
				// reopen the dialog.
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new android.content.DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;
			}

			// Cancelling the progress dialog stops the running fetch and removes the dialog so the
			// next request builds a fresh one.
			case DIALOG_TRACK_INFO_PROGRESS: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));

				((ProgressDialog) dialog).setIndeterminate(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (Radio99694.this.trackInfoTask != null) {
							Radio99694.this.trackInfoTask.cancel(true);
							Radio99694.this.trackInfoTask = null;
                            Radio99694.this.pendingTrackInfoItem = null;
                            Radio99694.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						} // if (Radio99694.this.trackInfoTask != null)
					} // onCancel
				});

				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Fills the track-info dialog from the trackInfo fields, or for the progress dialog starts the
	 * fetch for pendingTrackInfoItem.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_SHOW_TRACK_INFO) {
			// Fields are applied only while showingTrackInfo is set, so a stale dialog shown by
			// the framework keeps its previous content.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Each section follows one rule: non-empty text shows its heading, divider line
				// and text, and empty or null text hides all three.
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						// The scroll is posted so it runs after the description has been laid out;
						// scrolling earlier would have no height to move through.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override public void run() {
									scrollView.scrollTo(0, Radio99694.this.trackInfoScrollY);
								}
							});
						}

						// The method ends early here because the description is the last section.
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}

				return;
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Preparing the progress dialog starts the fetch; the item kind chooses among a stream
			// query, an asset read and a remote read.
			final AudioItem item = this.pendingTrackInfoItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml skips the query and shows the
					// dialog at once with empty info.
					if (this.isNewHtml(item.uri)) {
						this.pendingTrackInfoItem = item;

						final StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio99694StreamInfoListener(this, item));

						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {item.uri});
						return;
					}

					this.showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				// Re-stored so onSaveInstanceState keeps the item while the task runs.
				this.pendingTrackInfoItem = item;

				final TrackInfoCallback listener = new Radio99694TrackInfoCallback(this, item);

				// Assets are opened from the playlist folder: folder
				// "Radio99694/radio_playlist_38" and uri "a.mp3" give
				// "Radio99694/radio_playlist_38/a.mp3"; an empty folder uses the uri alone.
				if (item.isAsset()) {
					final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					this.trackInfoTask = assetInfoTask;

					try {
						final String fileName = item.uri;
						// Without a playlist the same folder that onCreate and expandPlaylist give
						// the playlist is assumed.
						final String folder = this.playlist != null ? this.playlist.folder : "Radio99694/radio_playlist_38";
						final String assetPath = folder != null && !"".equals(folder) ?
								folder + "/" + fileName : fileName;

						assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackInfoItem = null;

						if (handler != null) {
							handler.post(new Radio99694ShowTrackInfoRunnable(this, item));
						}

						return;
					}
				}

				// Any other item is read remotely from its uri.
				final RemoteInfoTask fileInfoTask = new RemoteInfoTask(listener);
				this.trackInfoTask = fileInfoTask;
				fileInfoTask.execute(new String[] {item.uri});
				return;
			}

			// With nothing pending, the progress dialog is removed and a toast shown. The removal
			// is posted because it cannot happen while the dialog is still being prepared.
			if (handler != null) {
				handler.post(new Radio99694ErrorRunnable(this));
			}
		}
	}

	/**
	 * The request code is the ringtone-type code 1 to 3; an empty result array, as on cancel, or a
	 * denial simply skips setting the sound, and other codes go to the superclass.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
                                                     String[] permissions,
                                                     int[] grantResults) {
        // Read before the pending fields are reset at the end of the method.
        final int itemPositionType = this.pendingPermissionType;

        // If the request is canceled, the result arrays are empty

        switch (requestCode) {
            case 1:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted - call the method that caused the request to happen
                    setRingtoneForItem(itemPositionType,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted - call the method that caused the request to happen
                    setRingtoneForItem(itemPositionType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted - call the method that caused the request to happen
                    setRingtoneForItem(itemPositionType, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // switch

        // Cleared after every outcome, so a later permission result cannot act on this row.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;

    } // onRequestPermissionsResult

    /**
     * Every key written here is read back in onCreate; the dialogs themselves are restored by the
     * framework and refilled from these fields.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a fetch is pending, which lets onCreate force a fresh
        // playlist load.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is used.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Saving these three lets the refresh menu item and its progress state survive
		// re-creation.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Saves the list scroll position and the playlist's player state and current index before the
	 * screen is hidden.
	 */
	@Override public void onPause() { // called before onStop, but after onResume
		super.onPause();
        this.saveListState();
        this.configChanging = false;
	}

	@Override public void onResume() { // called after onStart
		super.onResume();
	}

	/**
	 * Marks a configuration change in progress; onPause clears the flag.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
    protected boolean isParentReachable() {
		return sharedActivityHelper.isParentReachable(this, "material");
	}

	@Override public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override protected void onToolbarSwatchReady(int primary, int secondary) {
		// A white primary leaves the controls bar's background unchanged; the secondary colour
		// goes to applyToolbarColor, where white means theme colours.
		if (primary != Color.WHITE) {
			this.toolbarColor = primary;

            final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
		}

		this.applyToolbarColor(secondary);
	}

	@Override protected void onUserLeaveHint() {}

    /**
     * Cancels a running info fetch and drops the service reference so no callback uses it after
     * destruction.
     */
    @Override public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

	/**
	 * Undoes onStart: saves an expandable playlist, cancels the sync task, unbinds, unregisters
	 * the three receivers, stops blinking and the progress loop, and collapses refresh progress.
	 */
	@Override public void onStop() {
		super.onStop();

        // Skipped while the manager is already saving or expanding, so two writes of the playlist
        // file do not overlap.
        if (this.playlistExpandable && ! Radio99694_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

        // bindRequested covers a bind whose connection has not arrived yet, so it is still
        // released.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

        // The time view is made visible again so a blink does not leave it hidden for the next
        // start.
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        // A null title view makes the next updatePlaybackUi set the title again from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

	/**
	 * Binds the audio service, registers the three local receivers, then refreshes the controls
	 * from any service already known.
	 */
	@Override public void onStart() {
		super.onStart();

		// The player type is re-read on every start.
		this.playerSourceType = PodcastPreferences.getPlayerType(this);

        // Guards against a second bind when onStart runs again before onStop released the first.
        if (! this.serviceBound && ! this.bindRequested) {
            this.bindRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // local player type travel with the binding intent.
            final Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", PLAYER_TYPE_LOCAL);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

		// Listens for state, now-playing text, position, track and error broadcasts from the audio
		// service.
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usanews.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
		}

		// Ringtone results are received but need no handling here.
		if (this.setRingtoneReceiver == null) {
				final IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
				intentFilter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				this.setRingtoneReceiver = new SetRingtoneReceiver();

                if (setRingtoneReceiver != null) {
                    this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
                }
		}

        // Playlist manager results for load, save, expand and error drive the playlist swaps in
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter("com.ixlevan.usanews.Radio99694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99694.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs even before the new binding connects, using the service reference kept from an
        // earlier connection.
        this.updatePlaybackUi();
    }

	/**
	 * Expandable playlists are refreshed after the screen returns: an already expanded playlist is
	 * expanded again, a saved one is loaded if at most one day old, and other statuses change
	 * nothing.
	 */
	@Override protected void onRestart() {
		super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.refresh();

            // The status is the one recorded by the playlist manager.
            PlaylistStatus status = Radio99694_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                // 1 day
                this.loadPlaylistFile(24 * 60 * 60 * 1000 /*milliseconds*/);
            }
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean isPhoneAvailable() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * On return from the write-settings screen the pending sound request continues with the
	 * storage permission step if writing is now allowed, and is dropped otherwise.
	 */
	@Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (this.canWriteSettings()) {
				// Both pending values must be set; a -1 in either means the request was already
				// finished.
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionType != -1) {
					this.requestStoragePermissionThenSet(this.pendingPermissionRequest, this.pendingPermissionType);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets up controls and list, restores saved state, reads launch extras, then builds the
	 * playlist directly or asks the playlist manager for it, and finally applies theme colours.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Get access to the local broadcast manager
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title
		this.setToolbarTitle(R.string.Radio99694_activity_title);

        // Setup the music controls
        final ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout; with NO_ID as inflated id the
        // inflated root keeps the id from its own layout.
        if ( musicControls != null ) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View anView = musicControls.inflate();
            // If inflation yields nothing, the stub is hidden.
            if ( anView ==  null ) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Provide access to player buttons
        if (playButton == null) {
            // The buttons are wired to onClick; each may be absent, so each is checked for null.
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Setup the RecyclerView
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // A fixed-size RecyclerView does not re-measure itself when adapter contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved only once, on first creation.
        if ( this.stationIndex == -1 ) {
            this.stationIndex = AppUtils.getAppNameResId(this);
        }

        // Restore state or defaults
        boolean hasTrackInfoOrNewHtml = false;

		// Re-created from saved state: the track-info fields and flags come back, and a showing
		// dialog or pending fetch forces the playlist reload below with age 0.
		if (savedInstanceState != null) { // Re-created from saved instance?
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Starts from whether the info dialog was open.
			hasTrackInfoOrNewHtml = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending fetch also forces the reload.
            if (this.pendingTrackInfoItem != null) {
                hasTrackInfoOrNewHtml = true;
            }

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			// Defaults to 0 when no scroll offset was saved.
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");

			// The saved status text is shown again, and setTrackTitle stores it back into
			// statusText.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // if

        // Set from the fromNotification extra; when true the fresh-start autoplay is skipped.
        boolean userDidStationChange = false;

        // Deal with any extras passed into this activity
		final Intent intent = this.getIntent();

		// AutoPlayTrack defaults to -1, meaning no explicit track.
		if (intent != null) {
			this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			userDidStationChange = intent.getBooleanExtra("fromNotification", false);
		}

        // Auto-play only on a fresh start that did not come from a notification
        this.autoPlayPending =
                savedInstanceState == null && ! userDidStationChange;

        // If playlist manager is NOT loading or expanding, then we can start building our playlist immediately
        if (! Radio99694_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the playlist manager is idle, the resource arrays decide: an expandable
            // playlist is loaded through the manager, otherwise the playlist is built here at
            // once.
            this.playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio99694_track_types, R.array.Radio99694_track_files);

            if (this.playlistExpandable) {
                // The refresh action is shown for expandable playlists, and the loaded result
                // arrives by broadcast.
                this.needRefreshAction = true;

                // Force a reload when track info was being shown
                this.loadPlaylistFile(hasTrackInfoOrNewHtml ? 0 : 24 * 60 * 60 * 1000
						/*milliseconds*/);
            }
            else {
				// The direct build gives the same folder, automatic expansion, saved shuffle mode,
				// repeat off and class-name id that expandPlaylist uses.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.folder = "Radio99694/radio_playlist_38";

                playlistExpander = playlistExpander
                    .addTracks(this, R.array.Radio99694_track_files,
                            R.array.Radio99694_track_titles, R.array.Radio99694_track_descriptions,
                            R.array.Radio99694_track_types);

                playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

                playlistExpander.shuffleMode = this.getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = this.getClass().getName();

                this.playlist = playlistExpander.build();

                // Attaching the adapter also restores the list position and may start autoplay if
                // the service is already connected.
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is busy: on a fresh start the flags are computed here; on re-creation
            // the restored values are kept, and the playlist arrives by broadcast.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio99694_track_types, R.array.Radio99694_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Progress shows only while expanding; a load alone shows none.
            if (Radio99694_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // Enable volume controls
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Volume keys adjust the music stream rather than the ringer while this screen is in
		// front.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display thisDisplay =
            ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // The display rotation at creation is recorded.
        if (thisDisplay != null) {
            this.displayRotation = thisDisplay.getRotation();
        }

        // White asks applyToolbarColor for the theme's colours.
        this.applyToolbarColor(Color.WHITE);
    } // onCreate

    /**
     * Pins the share action or removes it, keeps the refresh item only when a refresh action is
     * needed, and replays a refresh progress requested before the menu existed.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.shareOptionVisible) {
			final MenuItem share = menu.findItem(R.id.share);

			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		} else {
			menu.removeItem(R.id.share);
		}

        // The stored reference lets startRefreshProgress and stopRefreshProgress expand and
        // collapse the refresh action view.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        }
        else {
            // With refresh removed the reference is cleared, so progress requests are only
            // recorded.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Each handled item sets itemHandled; the shuffle cases leave it false, so the superclass also
	 * receives those items after the mode is applied.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;

		// Menu action handler
		switch (item.getItemId()) {
			// The current-track item only shows a message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;

			// The scroll state is saved before the playlist is rebuilt, so the new list can scroll
			// back to it.
			case R.id.refresh:
				this.saveListState();
                this.expandPlaylist();

				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();

				itemHandled = true;
				break;

			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

				itemHandled = false;
				break;

			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				itemHandled = false;
				break;

			// Repeat items are handled only with a playlist; without one they pass to the
			// superclass.
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;

			// The stop action is sent to the service without any playlist check.
			case R.id.stop:
				if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()));
				}

				itemHandled = true;
				break;

			// Share text comes, in order, from the service's current track, then from the
			// playlist's current item, then from the station name. Example: now playing "Song"
			// with a shareable uri gives listening_to("Song") followed by a space and the uri.
			case R.id.share:
				{
                    final StringBuilder sb = new StringBuilder();
                    boolean hasText = false;

                    // Any current track in the service counts here, whichever playlist it belongs
                    // to.
                    if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                        final String trackTitle = this.audioService.getNowPlayingText();

                        // The no_track placeholder is not shared as a title.
                        if (trackTitle != null && trackTitle.length() > 0 &&
                                !trackTitle.equals(getString(R.string.no_track))) {
                            sb.append(getString(R.string.listening_to, trackTitle));
                            hasText = true;
                        }

                        final AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null) {
                            if (currentItem.hasShareableUri()) {
                                if (hasText) {
                                    sb.append(" ");
                                }

                                sb.append(currentItem.uri);
                                hasText = true;
                            }
                        }
                    } // this.audioService != null && this.audioService.hasCurrentTrack()
                    else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        // Without a service track the selected playlist item is described instead.
                        sb.append(describeTrack(this.playlist.getCurrentItem()));
                    }

                    String text = sb.toString();

                    // Nothing found: the station name fills the listening_to text.
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to,
                                AppUtils.getAppName(this, this.stationIndex));
                    }

                    // ACTION_SEND with plain text lets the user pick any app that accepts shared
                    // text.
                    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    startActivity(intent);

                    itemHandled = true;
				}

				break;

			default:
				break;
		}

		return itemHandled || super.onOptionsItemSelected(item);
	}

    /**
     * Dispatches on the clicked view's id; a null view is ignored.
     */
    @Override public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // The service is given this playlist first, so PLAY with a track index refers
                    // to these tracks.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = PLAYER_TYPE_LOCAL;

                    final Intent intent =
                            new Intent(this.audioService.getPlayAction(),
                                    null, this, this.audioService.getClass());

                    // Without a playlist index 0 is sent.
                    final int trackIndex =
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE",
                            PLAYER_TYPE_LOCAL);

                    this.startService(intent);

                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // If the service plays this playlist it moves itself; otherwise only the local
                // selection moves and the list is redrawn.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(),
                            null, this, this.audioService.getClass()));
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.moveToPrevious();

                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(),
                            null, this, this.audioService.getClass()));
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes with a message for each.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist the
                // cycle starts from OFF.
                Playlist.RepeatMode newMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (newMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        } // if (view != null)
    } // onClick

    @Override public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position that onCreateItemContextMenu stored.
		final int trackIndex = item.getItemId();

		// The item id carries the track position set in onCreateItemContextMenu, and the group id
		// selects the action. -1 means no track, so the item goes to the superclass.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;

		// Sound entries re-check their enable flag; with settings writable they go straight to the
		// storage permission step, otherwise to the write-settings screen first, using type codes
		// 1 to 3.
		switch (item.getGroupId()) {
			case MENU_GROUP_SET_RINGTONE:
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.requestStoragePermissionThenSet(1, trackIndex);
					}
					else {
						this.requestWriteSettingsThen(1, trackIndex);
					}
				}

				return true;

			case MENU_GROUP_SET_NOTIFICATION_SOUND:
				if (this.notificationSoundEnabled) {
					if (this.canWriteSettings()) {
						this.requestStoragePermissionThenSet(2, trackIndex);
					}
					else {
						this.requestWriteSettingsThen(2, trackIndex);
					}
				}

				return true;

			case MENU_GROUP_SET_ALARM_SOUND:
				if (this.alarmSoundEnabled) {
					if (this.canWriteSettings()) {
						this.requestStoragePermissionThenSet(3, trackIndex);
					}
					else {
						this.requestWriteSettingsThen(3, trackIndex);
					}
				}

				return true;

			// The row's item is described; an empty description falls back to the station name,
			// and a missing item or playlist shows an error.
			case MENU_GROUP_SHARE:
				if (this.shareEnabled) {
					intent = null;

					if (this.playlist != null) {
						final AudioItem item1 = this.playlist.getItem(trackIndex);

						if (item1 != null) {
							String text = describeTrack(item1);

							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppUtils.getAppName(this, this.stationIndex));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				return true;

			// Only downloadable items that are not live streams are downloaded, with autoplay off;
			// the bound cache service is used directly, or else an intent starts it.
			case MENU_GROUP_DOWNLOAD:
				if (this.playlist != null) {
					// Get item
					final AudioItem item1 = this.playlist.getItem(trackIndex);

					if (item1 != null) {
						if (item1.isDownloadable() && ! item1.type.isLiveStream()) {
							if (this.audioCacheService == null) {
								intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
								intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", item1.uri);
								intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
								this.startService(intent);
							}
							else {
								this.audioCacheService.downloadFile(item1.uri);
							}
						}
					}
				}

				return true;

            // A non-live, downloadable row is downloaded and then played: a PendingIntent for PLAY
            // is handed to the cache service as the autoplay action.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (this.playlist != null) {
                    final AudioItem item1 = this.playlist.getItem(trackIndex);

                    if (item1 != null) {
                        if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Separate request codes keep the play and load PendingIntents from
                            // matching each other or earlier ones, since intents that differ only
                            // in extras would match the same PendingIntent.
                            final int playRequestCode = RequestCodes.next();

                            final Playlist intentPlaylist = this.playlist;
                            final String trackTitle = item1.title;

                            final Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", trackIndex);

                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE",
                                    PLAYER_TYPE_LOCAL);

                            // The playlist id and the manager's preferences name travel with the
                            // play request.
                            if (intentPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID",
                                        intentPlaylist.id);
                            }

                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio99694_PlaylistManager.getPreferencesName());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", trackTitle);
                            }

                            // A second PendingIntent starts the manager loading PLAYLIST_FILENAME
                            // and is nested inside the play intent.
                            final Intent loadIntent =
                                    Radio99694_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                            final int loadRequestCode = RequestCodes.next();

                            final PendingIntent loadPlaylistIntent = PendingIntent.getService(this,
                                    loadRequestCode, loadIntent, 0);

                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                    loadPlaylistIntent);

                            final PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                    playRequestCode, playIntent, 0);

                            // If no PendingIntent could be made, an error is shown and no download
                            // starts.
                            if (autoPlayIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.queueDownload(item1.uri, false, true,
                                            autoPlayIntent);
                                }
                                else {
                                    intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    this.startService(intent);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } // if (autoPlayIntent != null)
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        } // if (item1.isDownloadable() && ! item1.type.isLiveStream())
                    } // if (item1 != null)
                } // if (this.playlist != null)

                return true;

			// Track info: the item is stored and the progress dialog shown; its preparation starts
			// the fetch.
			case MENU_GROUP_TRACK_INFO:
				if (this.playlist != null) {
					final AudioItem item1 = this.playlist.getItem(trackIndex);

					if (item1 != null) {
						// The progress dialog starts fetching the info in `onPrepareDialog`
						this.pendingTrackInfoItem = item1;

						this.showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}

				return true;

			// Cancelling needs the bound cache service; without one nothing happens.
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem item1 = this.playlist.getItem(trackIndex);

					if (item1 != null) {
						this.audioCacheService.cancelDownload(item1.uri);
					}
				}

				return true;

			case MENU_GROUP_DELETE_FILE:
                if (this.playlist != null) {
                    final AudioItem item1 = this.playlist.getItem(trackIndex);

                    if (item1 != null) {
                        // Deletes directly when bound, otherwise through a DELETE intent to the
                        // cache service.
                        if (this.audioCacheService != null) {
                            audioCacheService.deleteFile(item1.uri);
                        }
                        else {
                            intent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", item1.uri);

                            this.startService(intent);
                        }
                    }
                }

				return true;

			// Reload and play both replay the row through playTrack.
			case MENU_GROUP_RELOAD_TRACK:
			case MENU_GROUP_PLAY:
				this.playTrack(trackIndex);

				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				return true;

            // Pause acts only on the current row of the service's playlist, and autoplay is turned
            // off first.
            case MENU_GROUP_PAUSE:
                if (this.audioService != null && this.playlist != null) {
                    final boolean samePlaylist =
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                    if ((samePlaylist && this.playlist.isCurrentIndex(trackIndex))) {
                        this.audioService.playerType = PLAYER_TYPE_LOCAL;
                        this.audioService.setAutoPlay(false);

                        this.startService(new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass()));
                    }
                }

                return true;

            // Stop follows the same rule as pause: only the current row of the service's own
            // playlist.
            case MENU_GROUP_STOP:
                if (this.audioService != null && this.playlist != null) {
                    final boolean samePlaylist =
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                    if ((samePlaylist && this.playlist.isCurrentIndex(trackIndex))) {
                        this.audioService.playerType = PLAYER_TYPE_LOCAL;
                        this.audioService.setAutoPlay(false);

                        this.startService(new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass()));
                    }
                }

                return true;

            // Reset zeroes the stored progress for the row's uri, and the list is redrawn only
            // when something changed.
            case MENU_GROUP_RESET_PROGRESS:
                {
                    if (this.audioService != null && this.playlist != null) {
                        boolean updateUI = false;
                        final boolean samePlaylist =
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                        // On this playlist, the service also stops the track. For another
                        // playlist only the stored progress is zeroed, and even that needs a bound
                        // cache service.
                        if ((samePlaylist && this.playlist.isCurrentIndex(trackIndex))) {
                            this.audioService.playerType = PLAYER_TYPE_LOCAL;
                            this.audioService.setAutoPlay(false);

                            this.audioService.stopPlayback();

                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            }

                            updateUI = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);

                            updateUI = true;
                        }

                        if (updateUI) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                return true;

			default:
				break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * The playlist is placed in the manager's static slot before SAVE is started, so the manager
	 * finds it when the request arrives.
	 */
	private void savePlaylist() {
        final Intent intent = new Intent("com.ixlevan.usanews.Radio99694.PlaylistManager.action.SAVE",
                null, this, Radio99694_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio99694_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

	/**
	 * Applies the mode to the local and service playlists and persists it under PLAYLIST_MODE,
	 * which getPlaylistMode reads first on later builds.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        final Playlist servicePlaylist = this.audioService != null ?
                this.audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Uses the named preferences file from getPreferences5, not the per-activity file used for
        // list position.
        final SharedPreferences preferences = this.getPreferences5();

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // The enum name is stored, so getPlaylistMode can turn it back with valueOf;
                // commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    } // setShuffleMode

    /**
     * Sets the repeat mode on the service and the local playlist and persists it under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        final SharedPreferences preferences = this.getPreferences5();

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    } // setRepeatMode

    /**
     * Sound files need mounted external storage.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, not a live stream, phone
     * capability for ringtones; each failure shows a toast naming the problem.
     */
    private void setRingtoneForItem(int rowId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                // An out-of-range row gives null and the "could not get item" message.
                AudioItem item = this.playlist.isValidIndex(rowId) ? this.playlist.getItem(rowId) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without phone capability; only the
                    // ringtone type is refused.
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set the ringtone in a service
                    final Intent intent = new Intent(this, SetRingtoneService.class);

                    // SetRingtoneService receives the item, the playlist folder and the
                    // RingtoneManager type.
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    } // setRingtoneForItem

	/**
	 * Maps a RingtoneManager type to its display name; every caller passes one of the three types
	 * below.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringId);
	}

	/**
	 * Looks the time view up only when not yet resolved; a layout without it ignores the text.
	 */
	private void setCurrentTimeText(String timeText) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeText);
		}
	}

	/**
	 * Selects the row locally, then, when the adapter has an item there and a service is known,
	 * hands this playlist to the service and sends PLAY for the index.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		// The item is taken through the adapter, so a row with no adapter item plays nothing.
		final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = PLAYER_TYPE_LOCAL;
			this.audioService.setAutoPlay(false);

			final Intent intent = new Intent(this.audioService.getPlayAction(),
					null, this, this.audioService.getClass());
			intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);

            // Clearing the cached title view makes updatePlaybackUi write the now-playing text
            // again.
            this.trackTitleView = null;

            // If the connection is gone, the play intent is also used to bind again, and
            // onServiceConnected refreshes the screen.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlaybackUi();
            }
		}
	}

	/**
	 * Keeps the text in statusText so it can be saved and shown again after re-creation.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * A fixed preferences file name holds the shuffle and repeat modes, separate from the
	 * per-activity file used by saveListState.
	 */
	private SharedPreferences getPreferences5() {
		return this.getSharedPreferences("com.ixlevan.usanews.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * The saved mode wins; without one the local playlist's mode, then the service's, then
     * SEQUENTIAL is used.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final String savedMode = this.getPreferences5().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index
     * when a playlist exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            // Just in case it returns NO_POSITION if there are no elements
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    // restoreListPosition reads back only this value; the other two entries are
                    // only written here.
                    editor.putInt("listIndex", position);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 if none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

	// Clients

    private boolean isPlayingThisPlaylist() {
        // False while the service or playlist is missing; receivers and UI updates use this to
        // ignore playback of other playlists.
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

	private android.content.ServiceConnection playbackConnection = new ServiceConnection() {
		// The service object comes from the binder's reference; the bound flag and UI update
		// follow at once.
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			updatePlaybackUi();

			// If the service is paused on this playlist, the time view starts blinking right away.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}

			// Reconciles playlists: an empty service receives this one, a matching one is adopted
			// here, and a different non-empty one is left alone.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_LOCAL;
                    audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_LOCAL;
                    audioService.setAutoPlay(false);

					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit AutoPlayTrack index takes precedence over the first-track autoplay.
				// Both are cleared once used, so reconnecting does not start playback again. As in
				// refreshPlaylistAdapter, autoplay runs only when the service is stopped, or when it
				// is paused on another playlist.
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Idle means stopped, or paused on another playlist; paused on this playlist is
				// not idle, so a paused track is never replaced by autoplay.
				final boolean idle = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrackIndex >= 0) {
					if (idle) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (idle) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; the service reference is kept for later UI calls.
		@Override public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			cacheServiceBound = true;

			// Selects the shared cache file, then merges this screen's own cache file into it and
			// deletes that file.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache(CACHE_FILENAME);
		}

		// A lost cache connection also drops any pending dialog task.
		@Override public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingDialogTask = null;
		}
	};

    /**
     * Updates title, time, progress loop and buttons, but only when the service is playing this
     * playlist.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                // Set the track title if the title view has not been resolved yet
                if (this.trackTitleView == null) {
                    // Only a freshly resolved title view receives the now-playing text.
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                // -1 is shown as 0:00.
                final int position = this.audioService.getPosition();

                if (position != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    this.setCurrentTimeText("0:00");
                }

                if (this.audioService.isPlaying()) {
                    if (this.currentTimeView != null) {
                        // Any pending run is removed first, so only one loop runs.
                        this.currentTimeView.removeCallbacks(this.progressUpdater);
                        this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                    }
                }
            } // has track
            else {
                this.setCurrentTimeText("0:00");
            }

            // Buttons follow the service's playing state.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        } // if (this.audioService != null && this.isPlayingThisPlaylist())

    } // updatePlaybackUi

    /**
     * When the refresh item does not exist yet, the request is only recorded for
     * onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        this.startProgressWhenReady = this.refreshMenuItem == null;

        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    /**
     * Collapses the refresh action view and drops any recorded request.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    // Hands a newly loaded or expanded playlist to the audio service, keeping its current track
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist oldPlaylist = this.audioService.getPlaylist();

            // A service with no playlist simply receives the new one.
            if (oldPlaylist != null) {

                // Callers assign this.playlist before calling, so this compares the service's
                // previous playlist with the new one.
                if (!oldPlaylist.equals((Object) this.playlist)) {
                    // A different playlist playing in the service is left untouched.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old index is kept when it still points at the service's current item;
                    // otherwise the new list is searched by item, then by uri.
                    int trackIndex = oldPlaylist.getCurrentIndex();

                    // Example: old index 3 holds the current item, so the new list selects index
                    // 3; if that item now sits at 5, indexOf returns 5.
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(oldPlaylist.getItem(trackIndex),
                                this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                // Falls back to matching by uri when the items are not the same
                                // object.
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's selection unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // Simply set the current index
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playback state is copied whenever it already had a playlist.
                newPlaylist.playerState = this.audioService.getState();
            }

            // The new playlist replaces the service's, and playback is marked local.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = PLAYER_TYPE_LOCAL;
        }
    }

    // Receivers

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    } // class AudioCacheServiceReceiver

    /**
     * Handles the five audio service broadcasts registered in onStart; state changes also redraw
     * the list so rows can show their state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only respond to audio service events originating
            // while playing this playlist
            if (!isPlayingThisPlaylist()) {
                    // Broadcasts about another playlist are ignored entirely.
                    return;
            }

            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                // Update UI to indicate playing or paused state
                final String state = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                final int playerType = intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState name, turned back into the enum with
                // valueOf.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Pausing shows play and starts the time view blinking.
                    case Paused:
                        {
                            updatePlayPauseButtons(false);

                            // While paused, the time view blinks
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }

                        break;

                    // Playing refreshes the time and restarts the progress loop through
                    // updatePlaybackUi, then stops the blink.
                    case Playing:
                        {
                            updatePlaybackUi();

                            updatePlayPauseButtons(true);

                            // On start or resume from pause, the view blinking stops
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    // Preparing shows the new title, shows pause, stops blinking and resets the
                    // time and seek bar.
                    case Preparing:
                        {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // On start or resume from pause, the view blinking stops
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            // Reset time view
                            setCurrentTimeText("0:00");
                        }

                        break;

                    // Stopped resets time, seek bar and buttons, stops blinking and clears the
                    // title.
                    case Stopped:
                        {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            // When stopped, reset the time view
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            // When stopped, the view blinking stops
                            if (blinkHelper != null && currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;

                        default:
                            break;
                } // switch

                // Have the RecyclerView adapter refresh its content
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Redraws every row so their playing and paused markers follow the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only when one is held; the time text is updated either way.
                if (seekBar != null) {
                    // Update seek bar
                    final int position =
                        intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    // Update time display
					final int position =
                            intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the track title with the value from the intent
                final String title =
                        intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while stopped, any other status is replaced by an
                // empty title; otherwise the new text is shown. Example: stopped with status
                // "Song" and new text "Next" gives ""; playing gives "Next".
                setTrackTitle(title != null && title.length() != 0 ?
                        statusText != null && audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                !statusText.equals(getString(R.string.no_track)) ?
                                "" : title : getString(R.string.no_track));
            }
            else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on track change
            }
            else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
                final String errorMessage =
                        intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        } // onReceive
    } // AudioServiceReceiver

    /**
     * Registered for ringtone success and error broadcasts; both are received without further
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        } // onReceive
    } // SetRingtoneReceiver

    /**
     * Applies playlists delivered by the playlist manager and keeps the refresh progress in step
     * with expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        /**
         * On LOADED the playlist is swapped in and written back; NOT_LOADED starts an expansion;
         * EXPANDED swaps in without saving here and ends progress; ERROR ends progress for
         * expansion errors.
         */
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlevan.usanews.Radio99694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when a service exists and either has no playlist
                // or holds the same playlist as the current one.
                final boolean isServiceBound =
                    (audioService != null && !(audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded playlist is taken from the manager's static slot; without one nothing
                // changes.
                final Playlist newPlaylist = Radio99694_PlaylistManager.getCurrentPlaylist();

                // Repeat is reset to OFF and shuffle taken from the saved preference for every
                // loaded playlist.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried over before the list is redrawn.
                    applyPlaylistToService(playlist);

                    refreshPlaylistAdapter();

                    // The loaded playlist is saved straight back to the playlist file.
                    savePlaylist();

                    // Re-attach an existing service to the new playlist
                    if (isServiceBound) {
                        // A service already on this playlist is pointed at the new instance.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_LOCAL;
                    }

                    // Controls are refreshed, and a paused service on this playlist resumes
                    // blinking.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.ixlevan.usanews.Radio99694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: a fresh expansion is requested.
                expandPlaylist();
            }
            else if ("com.ixlevan.usanews.Radio99694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED, made before the playlist is replaced.
                final boolean isServiceBound =
                    (audioService != null && !(audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Radio99694_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The expansion request asked the manager to save afterwards, so nothing is
                    // saved here.
                    applyPlaylistToService(playlist);

                    refreshPlaylistAdapter();

                    // Re-attach an existing service to the new playlist
                    if (isServiceBound) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_LOCAL;
                    }
                }

                // Progress ends whether or not a playlist was delivered.
                stopRefreshProgress();
            }
            else if ("com.ixlevan.usanews.Radio99694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.ixlevan.usanews.Radio99694.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything.
                final String message = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");

                if (message != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(message);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        } // onReceive
    } // PlaylistManagerReceiver

    /**
     * Brings the cache state of each playlist item in line with the files
     * present in the AudioCacheService and with the current playback state.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Radio99694 owner;

        /**
         * Returns a Boolean telling onPostExecute whether any cache state changed; each loop stops
         * at the next row once the task is cancelled.
         */
        @Override protected Object doInBackground(Object[] objects) {
            // Becomes true when any row's cache state or completeness is changed.
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both flags come from the same connectivity check, so completeness and queued
                // downloads depend on being connected.
                final boolean wifi = NetworkState.isConnected();
                final boolean downloads = NetworkState.isConnected();
                String path;
                int count;
                AudioItem item, currentItem;
                boolean isCurrent, isSamePlaylist;

                // With a service, running and paused states are also reconciled; without one only
                // completeness is checked.
                if (owner.audioService != null) {
                    isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // For another playlist the current item is the empty item and isSamePlaylist
                    // is false, so no row is flagged as current.
                    currentItem = isSamePlaylist ?
                        owner.audioService.getCurrentItem() : AudioItem.empty();

                    count = owner.playlist.size();

                    // Row count is read once, before the loop.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        item = owner.playlist.getItem(i);

                        if (item != null) {
                            path = item.uri;
                            isCurrent = item.isSameAs(currentItem);

                            // Untracked items have no cache record and are only considered for the
                            // current-row flag.
                            if (owner.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem =
                                        owner.audioCacheService.getCacheItem(path);

                                // A complete item stays complete only while connected and while its
                                // cached file exists; otherwise it is marked incomplete.
                                if (cacheItem.complete) {
                                    // Connected with an existing named file keeps the item
                                    // complete; anything else marks it incomplete.
                                    if (!(wifi && owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.
                                                getFilePath(cacheItem.fileName)).exists())) {
                                        owner.audioCacheService.setComplete(path, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // A finished download stays complete only if the file is still
                                    // there (checked while connected); otherwise its state returns to
                                    // NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Check that the file is still in the cache
                                        if (wifi && owner.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(owner.audioCacheService.
                                                    getFilePath(cacheItem.fileName)).exists()) {
                                            owner.audioCacheService.setComplete(path, true);
                                        }
                                        else {
                                            owner.audioCacheService.setCacheState(path, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // The state is read from the record fetched above, before any
                                // updates made to it in this pass.
                                final CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only when the network is
                                // connected.
                                if (downloads && state == CacheItem.CacheState.QUEUED) {
                                    // Queued items start downloading only if downloadable and not
                                    // live streams.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    } // if
                                } // if (downloads && state == CacheState.QUEUED)
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row marked playing or streaming that is no longer the
                                    // service's current item is set to STOPPED.
                                    if (!isSamePlaylist || !isCurrent) {
                                        owner.audioCacheService.setCacheState(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }

                                }

                            } // if (owner.audioCacheService.isTracked(...))

                            // Flag the currently playing and paused item
                            if (isSamePlaylist && isCurrent) {
                                // The current row is marked STREAMING or PLAYING while playing, or
                                // PAUSED while paused.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setCacheState(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setCacheState(path, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setCacheState(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }

                            } // if (isSamePlaylist && isCurrent)

                        } // if (item != null)
                    } // for
                } // if (owner.audioService != null)
                else {
                    // Without a service, only the completeness rules above are applied.
                    count = owner.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        item = owner.playlist.getItem(i);

                        if (item != null) {
                            path = item.uri;

                            if (owner.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem =
                                        owner.audioCacheService.getCacheItem(path);

                                // Same rule as above: a complete item stays complete only while
                                // connected with its file present.
                                if (cacheItem.complete) {
                                    if (!(wifi && owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.
                                                getFilePath(cacheItem.fileName)).exists())) {
                                        owner.audioCacheService.setComplete(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check that the file is still in the cache
                                    if (wifi && owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.
                                                getFilePath(cacheItem.fileName)).exists()) {
                                        owner.audioCacheService.setComplete(path, true);
                                    }
                                    else {
                                        owner.audioCacheService.setCacheState(path, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                            } // if (owner.audioCacheService.isTracked(...))

                        } // if (item != null)
                    } // for
                } // else
            } // if (owner.playlist != null && owner.audioCacheService != null)
            else if (owner.playlist != null) {
                final AudioCacheService cacheService = owner.audioCacheService;
            }

            // Boxed to Boolean, which onPostExecute casts back.
            return changed;
        } // doInBackground

        /**
         * Runs on the main thread and redraws the list only when the pass changed something and
         * was not cancelled.
         */
        @Override protected void onPostExecute(Object o) {
            final Boolean changed = (Boolean)o;

            if (!this.isCancelled()) {
                if (changed) {
                    if (owner.recyclerView != null) {
                        final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override protected void onCancelled() {

        }
    } // PlaylistCacheTask

    /**
     * Stores a freshly built playlist in the manager's static slot, then asks the manager to fill
     * it from the four resource arrays and save it to PLAYLIST_FILENAME; refresh progress shows
     * until EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixlevan.usanews.Radio99694.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio99694_PlaylistManager.class);

        // The shell has the same folder, modes and class-name id as the playlist built in
        // onCreate, so both count as the same playlist.
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.folder = "Radio99694/radio_playlist_38";

        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();

        // Set before the EXPAND service starts, so the manager finds it when the request arrives.
        Radio99694_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Tracks are passed as resource ids for the manager to read, not added here.
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99694_track_files);

        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99694_track_titles);

        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99694_track_descriptions);

        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio99694_track_types);

        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Save the playlist once it has been expanded
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The request goes to the manager, and the result arrives by broadcast.
        this.startService(intent);

        // The refresh spinner shows now, or is recorded until the menu exists.
        this.startRefreshProgress();
    } // expandPlaylist
   
    /**
     * Attaches or updates the adapter, restores the scroll position, then runs pending autoplay if
     * the service is already connected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its click and context-menu listener;
        // later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, this.playlist, R.layout.audio_list_row_radio99694));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Uses the position saved by saveListState.
        this.restoreListPosition();

        // Autoplay needs both playlist and service; otherwise the flags stay set for
        // onServiceConnected to handle.
        if (this.playlist != null && this.audioService != null) {
            // An explicit AutoPlayTrack index is tried first and cleared whether or not it played.
            if (this.autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // Autoplay runs only when the service is stopped, or when it is paused on another
                // playlist.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    // Plays only when idle, as in onServiceConnected: stopped, or paused on
                    // another playlist.
                    this.playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            } else if (this.autoPlayPending) {
                // Without an explicit index a fresh start plays track 0 under the same idle rule.
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0); // first track
                }
            }

            // Cleared so neither a later adapter refresh nor a reconnect starts playback again.
            this.autoPlayPending = false;
        }
    } // refreshPlaylistAdapter



}
