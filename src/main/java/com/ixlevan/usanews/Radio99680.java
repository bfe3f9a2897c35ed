/*
 * Runs a playlist screen for a radio station. It builds or loads the playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, skip and row context-menu commands to a bound
 * AudioService as intents. Loading, expanding and saving the playlist happen in
 * Radio99680_PlaylistManager, which hands the result over through its static current playlist and
 * reports back by local broadcast to PlaylistManagerReceiver. AudioServiceReceiver mirrors
 * playback state into the title, the time text and the play/pause buttons. The playlist field is
 * shared with the service and kept aligned by the player connection and syncServicePlaylist.
 * onStart binds and registers receivers, and onStop unbinds, unregisters and saves the playlist.
 */
package com.ixlevan.usanews;

import android.Manifest;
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
 * Acts as the click listener for its own control buttons and for playlist rows, and as the row
 * context-menu listener. refreshPlaylistAdapter passes this same instance to PlaylistAdapter in
 * all three roles, so the adapter's row callbacks arrive at onItemClick and
 * onCreateItemContextMenu here.
 */
public class Radio99680 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
	
	// --- Static section ---

    private static boolean enabled = true;
	
	/**
	 * Request code for the system write-settings screen. It is kept apart from the permission
	 * request codes 1 to 3, so onActivityResult can tell that screen's return apart and continue a
	 * pending ringtone, notification or alarm request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. It is passed as the maximum age for a
	 * playlist load. onCreate passes 0 instead while a track info dialog is open or pending.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 24L * 60L * 60L * 1000L;
	/**
	 * Managed dialog ids, shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog
	 * calls. The first shows track info. The second is the progress dialog whose preparation
	 * starts the info fetch.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * A single static helper, shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	
	/**
	 * Applied to each playlist delivered by the playlist manager. Loaded and expanded playlists
	 * therefore start with this repeat mode, whatever mode the delivered playlist carried.
	 */
	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Created when the activity object is constructed, so it posts to the looper of that thread.
	 * showTrackInfo and onPrepareDialog post through it so that dialog changes run as separate
	 * messages rather than inline.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private View trackInfoView;
	/**
	 * The running info fetch. It is cancelled from the progress dialog's cancel listener and from
	 * onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The dialog text fields below are filled by showTrackInfo and read by onPrepareDialog. They
	 * are saved and restored across recreation so the info dialog can be rebuilt with the same
	 * content.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. onSaveInstanceState writes it only when it is
	 * non-null, and onCreate treats its presence as a fetch still in progress.
	 */
	AudioItem pendingTrackItem;
	int trackInfoScrollY;
	/**
	 * Compared with a live stream's uri by isNewTrackInfoHtml, to decide whether stream info is
	 * fetched again. It is persisted under the "LastBad7Html" key.
	 */
	volatile String lastTrackInfoHtml;
	private String statusText;
	/**
	 * True when the track resources call for a managed playlist, meaning one that is loaded,
	 * expanded and saved through Radio99680_PlaylistManager rather than built directly in
	 * onCreate.
	 */
	private boolean playlistExpandable;
    private boolean wasRetained;
    /**
     * Set when showRefreshItem runs before the options menu exists. onCreateOptionsMenu replays
     * the request once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. It is saved and restored with the
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed by the
     * first autoplay check, either in refreshPlaylistAdapter or in the player connection.
     */
    private boolean autoPlayOnStart;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * The permission flow's pending state. The code is 1, 2 or 3 for ringtone, notification or
	 * alarm, and the item is a playlist position. Both are -1 when nothing is pending, and every
	 * end of the flow resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestItem = -1;
	private AudioService audioService;
	/**
	 * Read from PodcastPreferences in onStart. Commands sent to the service in this class always
	 * use the player type 3 instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Created once on first use and then reused. Each message replaces the text of the same Toast
	 * object instead of making a new one.
	 */
	private Toast toast = null;
	private MenuItem refreshMenuItem;
	/**
	 * applyToolbarTheme overwrites both colors when onCreate calls it. toolbarColorSecondary is
	 * derived from themeColor.
	 */
	private int themeColor = -536870913;
	private int toolbarColorSecondary = -536870913;

	private int toolbarColor;
	/**
	 * -1 means not set yet, and onCreate fills it. It is passed to AppUtils.getAppName when a
	 * share has no track text.
	 */
	int accentColor = -1;
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called and before the connection arrives. onStart uses it to
	 * avoid binding twice, and onStop uses it to unbind even when the connection has not been made
	 * yet.
	 */
	private boolean bindingRequested = false;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra. -1 means none, and it
	 * is reset to -1 once consumed.
	 */
	private int autoPlayTrack = -1;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds.
	 * onContextItemSelected checks them again before acting. Ringtone, notification and alarm are
	 * off; share is on.
	 */
	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	private PlaylistCacheTask cacheTask;
	private AudioCacheService audioCacheService;
	private CacheConnectionState cachedInfo;
	private boolean cacheBound;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean blinkVisible = false;
	/**
	 * Toggles the time text on and off at a pace set by BlinkTimer. It is started while this
	 * playlist is paused and stopped on other states and in onStop.
	 */
	private BlinkTimer blinker;
	private int rotation = -1;
	/**
	 * Self-rescheduling runnable that refreshes the position once a second while the service
	 * reports playing.
	 */
	private Runnable progressUpdater;

	// --- Non-static section ---

	public Radio99680() {
		// Once connected, the activity reconciles playlists. If the service has no tracks, it is
		// given this playlist. If the service holds the same list, the activity adopts the
		// service's instance so that both share one current index and state. Then any pending
		// autoplay runs.
		playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder holds a reference to the service, and get() may return null. Every
                // later use in this callback checks audioService first.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                updatePlaybackUi();
                // Resuming onto a service that is paused on this playlist restarts the blinking
                // time, just as the Paused broadcast would.
                if ((audioService != null) && Radio99680.this.isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinker != null) blinker.start();
                }
				if ((playlist != null) && (audioService != null)) {
					Playlist playlist2 = audioService.getPlaylist();
					// Example: right after the service starts, getPlaylist is null or has size 0,
					// so the service is given this playlist with autoplay off and player type 3.
					if ((playlist2 == null) || (0 == playlist2.size())) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else if (playlist.isSamePlaylist(playlist2)){
						// The field now points at the service's own object, so later index changes
						// by either side are seen by both. The adapter is switched to the same
						// object.
						playlist = playlist2;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
					}
                    // A track index from the launching intent takes precedence over start-of-list
                    // autoplay. Both flags are cleared so playback starts at most once per launch.
                    // As in refreshPlaylistAdapter, a track starts only when the service is
                    // stopped, or paused on another playlist.
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist);
                    if (autoPlayTrack >= 0) {
                        if (mayPlay) playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (mayPlay) playTrackAt(0);
                        autoPlayOnStart = false;
                    }
				}
			}

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared here; audioService keeps its last value.
                serviceBound = false;
            }
        };

        // Connection to the cache service. On connect it selects the shared "audio_cache.dat"
        // file, then calls mergeAndDeleteCache with this screen's own "Radio99680_cache.dat", in
        // that order. On disconnect it clears cachedInfo.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Radio99680_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                cachedInfo = null;
            }
        };

        // Each tick applies blinkVisible and then flips it. Starting from false, the first tick
        // hides the time text, the second shows it, and so on. onStop and the non-paused states
        // force it visible again.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Each run reads the service position and shows it. -1 means no position and shows "0:00".
        // The runnable reposts itself 1000 ms later only while isPlaying is true, so pausing or
        // stopping ends the loop after at most one more tick. Without a seek bar it posts through
        // currentTimeView.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();

                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(formatTime(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int position = audioService.getPosition();

                        if (position != -1) {
                            setTimeText(formatTime(position));
                        } else {
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }
	
	/**
	 * Builds share text in the form "title (album, artist, year)", leaving out empty parts.
	 * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". A
	 * shareable uri is appended after a space. An item with no title falls back to its uri alone.
	 */
	private String describeTrack(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					String text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
					title = text;
				}
				trackText = title;
				if (item.hasShareableUri()) {
					if (trackText.length() > 0) trackText += " ";
					trackText += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				trackText = item.uri;
			}
		}
		// Non-empty text passes through the listening_to format; for a null item, or one with
		// neither title nor url, the result is empty.
		return (trackText.length() > 0) ? getString(R.string.listening_to, trackText) : "";
	}

    /**
     * The request code and position are stored first, because granting the permission finishes in
     * onRequestPermissionsResult, which reads pendingRequestItem. The same code, 1 to 3, doubles
     * as the permission request code. When the permission is already held, the code maps to a
     * RingtoneManager type at once.
     */
    private void requestStoragePermissionThenSet(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestItem = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Android asks for a rationale after an earlier refusal. The system request is then
			// made only if the user accepts this dialog; declining or cancelling clears the
			// pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio99680.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                });
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			// Returns without clearing the pending fields, because the permission result callback
			// still needs them.
			return;
		}
		switch (requestCode) {
			case 1:
				setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
			case 2:
				setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
			case 3:
				setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
			default:
                break;
        }
		pendingRequestCode = -1;
		pendingRequestItem = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAgeMillis. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver answers by expanding from resources.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent intent = new Intent("com.ixlevan.usanews.Radio99680.PlaylistManager.action.LOAD", null, this, Radio99680_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99680_playlist.json");
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
		return;
	}

	/**
	 * Finishes an info fetch. The task references are cleared at once, and the dialog work is
	 * posted to the handler. That posted work drops the progress dialog, fills the text fields and
	 * shows the info dialog, whose content is set in onPrepareDialog. Artist, album and year are
	 * blanked so those sections are hidden.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler == null) return;
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// With no info, meaning null or the very object TrackInfo2.empty() returns, only
				// the item title is shown and the stream status section is left empty, which hides
				// it.
				if ((info == null) || (info == TrackInfo2.empty())) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				} else {
					String lineSeparator = System.getProperty("line.separator");
					// Example: with a description present, the title becomes title, blank line,
					// description, separated by the platform line separator. Without one, it is
					// the item title alone.
					trackInfoTitle = (info.getDescription().length() > 0) ? ((item.title + lineSeparator) + lineSeparator + info.getDescription()) : item.title;
					// Stream status as five lines: online or offline (online when status is not
					// 0), current and unique listeners, peak listeners, max listeners, and
					// bitrate.
					trackInfoShoutcast = (((((((getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator) + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)) + lineSeparator) + getString(R.string.metadata_peak_listeners, info.peakListeners)) + lineSeparator) + getString(R.string.metadata_max_listeners, info.maxListeners)) + lineSeparator) + getString(R.string.metadata_bitrate, info.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_SHOW_TRACK_INFO);
				isNewTrackInfoHtml(item.uri);
			}
		});
		return;
	}
	
	/**
	 * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be
	 * the same object, and then persists the enum name with a synchronous commit.
	 * getPlaylistShuffleMode reads that name back first. A toast appears only for a non-empty
	 * message, so menu selections pass null and stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist playlist2 = null;
		if (audioService != null) playlist2 = audioService.getPlaylist();
		if (playlist2 != null) playlist2.shuffleMode = mode;
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PROPERTY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) showToast(message);
		return;
	}

	/**
	 * Same pattern as setPlaylistMode. The service gets the repeat mode through its own setter,
	 * the activity's playlist field is updated, and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PROPERTY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) showToast(message);
		return;
	}

	private boolean cacheFileExists(String filePath) {
		// The cache entry's file name is resolved through the cache service, so the result is
		// false whenever that service is not connected or the name is empty.
		return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0) && new File(audioCacheService.getFilePath(filePath)).exists();
	}
	
	private boolean isNewTrackInfoHtml(String html) {
		// A null lastTrackInfoHtml makes every non-null uri count as new. A null uri never does.
		return (html != null) && ! html.equals(lastTrackInfoHtml);
	}
	
	/**
	 * The same click listener serves both buttons and tells them apart by the which argument. Back
	 * or an outside touch goes to the cancel listener instead.
	 */
	private void showPermissionRationale(String rationale, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}
		
	/**
	 * Hide controls that don't apply to what we're playing
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while the service is playing this playlist. Playback of
		// another playlist shows play here. The button views are looked up once and then cached in
		// the fields.
		boolean playingThisPlayList = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(playingThisPlayList ? View.GONE : View.VISIBLE);
		
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(playingThisPlayList ? View.VISIBLE : View.GONE);
		
		return;
	}
	
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// Made with empty text and shown only after setText, so no blank toast appears.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
		return;
	}

	/**
	 * Needed from API 23 on, where writing system settings requires the user to switch it on in
	 * system settings. The positive button opens this app's page. The return arrives in
	 * onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which then continues with the storage
	 * step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestItem = position;
		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlevan.usanews"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestItem = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestItem = -1;
			}
		});
	}
	
	private void setTimeText(String timeText) {
		// The view is looked up lazily, because the controls come from a ViewStub and onStop does
		// not clear this cached view.
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeText);
	}

	/**
	 * A color of -1 means the toolbar theme's primary color. If that theme attribute does not
	 * resolve, themeColor keeps its previous value. The secondary color defaults to themeColor and
	 * is replaced by the theme accent when the theme resolves. The play, pause and stop icons are
	 * tinted with SRC_IN, and the title and time text are colored.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColor = ThemeUtils.getPrimaryColor(this, themeId);
			}
		} else {
			themeColor = color;
		}
		toolbarColorSecondary = themeColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarColorSecondary = ThemeUtils.getAccentColor(this, themeId, themeColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setTextColor(themeColor);
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setTextColor(themeColor);
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks run in a fixed order: external storage mounted, playlist present, valid index, not a
	 * live stream, and a phone for ringtones. Each failure shows its own toast and stops. The
	 * actual work runs in SetRingtoneService, which is given the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setItemAsSound(int position, int type) {
		if (! isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item;
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		} else {
			item = null;
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// isCellularPhone is false only when the telephony manager exists and reports
		// PHONE_TYPE_NONE. Only the ringtone type is refused on such devices.
		if (! isCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
		return;
	}

    private void setTrackTitle(String title) {
        // statusText is kept in addition to the view text. It is saved in the instance state and
        // compared with the no_track text when playback stops.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Sets the current index even when nothing plays. Playback needs both an adapter item at that
     * position and a service reference. The playlist is handed over before the play intent, so the
     * index refers to this list. trackTitleView is cleared so that updatePlaybackUi fetches the
     * new title, because it sets the title only when that view is null.
     */
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if ((item != null) &&
            (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // The play intent doubles as the bind intent when the service is not bound yet. The
            // connection callback then updates the UI.
            if (! serviceBound) {
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException. Every shown caller passes one of the three.
	 */
	private String soundTypeName(int type) {
		int titleId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				titleId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				titleId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				titleId = R.string.alarm_sound;
				break;
			default:
                throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(titleId);
	}

	private static String analyticsEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

    /**
     * A playlist template carrying only the folder, modes and id is placed in the manager's static
     * slot before the service starts. The service then gets the resource ids of the track arrays
     * and builds from them, saving the result because SAVE_AFTER_EXPANDING is set. Completion
     * comes back as PLAYLIST_EXPANDED or ERROR, and the refresh indicator stays expanded until one
     * of them arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99680.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99680_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio99680/radio_playlist_24";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio99680_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99680_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99680_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99680_track_descriptions);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99680_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99680_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners. Later calls
     * swap the playlist into the existing adapter. The saved scroll position is applied either
     * way. Autoplay is tried here only when the service is already connected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99680));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListScrollPosition();
        if (playlist != null) {
            // Returning here skips the clearing of autoPlayOnStart below, so both autoplay flags
            // stay set for the connection callback.
            if (audioService == null) return;
            // The service connection starts the track if the service is not bound yet
            if (autoPlayTrack >= 0) {
                // A track starts here only when audioService.isStopped() is true, or when the
                // service is paused on some other playlist. A service paused on this same playlist
                // keeps its position. autoPlayTrack is cleared in every case.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist))
                    playTrackAt(0);
            }
            // Cleared on every path that reaches here. Example: a fresh launch with the service
            // paused on this playlist plays nothing and clears the flag, so later refreshes never
            // start playback.
            autoPlayOnStart = false;
        }
    }

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}
	
	/**
	 * Keys in the "com.ixlevan.usanews.AudioActivity" preferences. The values are enum names
	 * written with name() and read back with valueOf.
	 */
	private static final String PROPERTY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PROPERTY_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Lookup order: the saved preference, then the playlist's own mode, then the service's mode,
	 * then SEQUENTIAL. A saved string that is not a ShuffleMode name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			String savedMode = settings.getString(PROPERTY_PLAYLIST_MODE, null);
			if (savedMode != null) mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private SharedPreferences getAudioPreferences() {
		// Mode 0 is MODE_PRIVATE. Unlike getPreferences below, this named file does not depend on
		// the activity class.
		return getSharedPreferences("com.ixlevan.usanews.AudioActivity", 0);
	}

	private void restoreListScrollPosition() {
        // Per-activity preferences, where saveListState stores "listIndex". With nothing stored,
        // the list scrolls to 0.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        return;
    }

	private void saveListState() {
        if (layoutManager != null) {
			// -1 means no row is fully visible, for example one tall row on a short screen, and is
			// stored as 0.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) firstVisibleItem = 0;
	        SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						// Player state and current track are written under the same commit as the
						// scroll index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
		return;
	}

	private boolean isPlayingThisPlaylist() {
		// False whenever the service or the playlist is missing. Otherwise it compares list
		// identity through isSamePlaylist rather than object identity.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 on. Before that, the permission is granted
		// with the app, so true is returned.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * While the menu is not built yet, only the flag is set, and onCreateOptionsMenu calls back
	 * here once refreshMenuItem exists.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

    /**
     * Does nothing unless the service is on this playlist. The title is fetched only when
     * trackTitleView is null, which happens after onStop or playTrackAt. A missing position shows
     * "0:00", and the progress loop starts only while playing.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText((position != -1) ? formatTime(position) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // Save follows the same handoff as expand: the playlist goes into the manager's static
        // slot, then the SAVE intent starts the service. The result comes back as PLAYLIST_SAVED.
        Intent intent = new Intent("com.ixlevan.usanews.Radio99680.PlaylistManager.action.SAVE", null, this, Radio99680_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99680_playlist.json");
        Radio99680_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	// Aligns the given playlist with the service's playlist and hands it to the service
	private void syncServicePlaylist(Playlist activityPlaylist) {
		// When the service holds another object for the same list, its current track is found in
		// the activity's list. The service's index is used while its item there matches the
		// service's current item. Otherwise the item is looked up by equality and then by uri. A
		// result that is not a valid index leaves the activity's index unchanged. A different list
		// returns early, so the service keeps its own.
		if ((audioService != null) && (activityPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Callers pass the playlist field itself, so this compares the service's list with
				// the argument.
				if (! servicePlaylist.equals(playlist)) {
					if (! servicePlaylist.isSamePlaylist(activityPlaylist)) return;
					int position = servicePlaylist.getCurrentIndex();
					if ((position == -1) || ! AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							position = activityPlaylist.indexOf(item);
							if (position == -1) position = activityPlaylist.indexOfUri(item.uri);
						} else {
							position = -1;
						}
					}
					if (activityPlaylist.isValidIndex(position)) activityPlaylist.setCurrentIndex(position);
				}
				// The player state is copied whenever the service has a playlist, even when that
				// playlist is this same object.
				activityPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(activityPlaylist);
			audioService.playerType = 3;
		}
	}

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        return;
    }

    /**
     * The menu group id names the action and the item id carries the row position;
     * onContextItemSelected switches on the group. Track info is offered for any non-null item.
     * Ringtone also requires a phone, and each other entry depends on its show flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info); // Always show
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Gets the activity title used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99680_activity_title);
    }
    /**
     * Gets the activity type used for analytics.
     */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
	public String[] getParentClassNamesArray() {
		// The base class gets the allowed parent activity class names from this array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Returns whether or not the parent activity is reachable.
     * @return True if it's reachable
     */
    @Override
	protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }
    /**
     * Returns whether or not the activity supports the toolbar.
     * @return True if it's supported, false if it's not
     */
	@Override
	protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * The settings screen is judged by canWriteSettings, not by resultCode. When allowed, the
	 * saved code and position move on to the storage permission step. When refused, the pending
	 * state is dropped.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestItem != -1)) {
                	requestStoragePermissionThenSet(pendingRequestCode, pendingRequestItem);
                }
            } else {
            	pendingRequestCode = -1;
            	pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

	@Override
	public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts at its current index, or at 0 with no
     * playlist. Pause and stop act on whatever the service is doing. Prev and next go to the
     * service only while it plays this playlist; otherwise they move the local cursor and redraw
     * the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL counts as shuffled, so the toggle goes to
                // SEQUENTIAL from it.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatOption;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a missing mode
                // counting as OFF. Example: OFF becomes ONE_TRACK and shows
                // repeating_current_song.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatOption = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatOption, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatOption = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatOption, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatOption = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatOption, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built, so -1 skips the group
        // handling.
        int itemId = item.getItemId();
        if (itemId != -1) {
            boolean itemHandled = false;
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 go straight to the storage permission step when write settings
                    // is allowed; otherwise they open the system settings screen first.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    itemHandled = true;
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    itemHandled = true;
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    itemHandled = true;
                    break;
                case 4:
                    if (showShareOption) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // An empty description falls back to listening_to with the app
                                // name, so the share text is never empty.
                                String trackText = this.describeTrack(audioItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) this.startActivity(intent);
                    }
                    itemHandled = true;
                    break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Only records the item and shows the progress dialog. The fetch
							// itself starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					itemHandled = true;
					break;
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if ((cacheItem != null)) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    itemHandled = true;
                    break;
                case 12:
                    if ((playlist != null)) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        // Live streams are never queued. Without a connected cache service, the
                        // download request goes to the service by intent with autoplay off.
                        if ((cacheItem != null) && cacheItem.isDownloadable()) {
                            if (!cacheItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(cacheItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", cacheItem.uri);
                                    cacheIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                                    this.startService(cacheIntent);
                                }
                            }
                        }
                    }
                    itemHandled = true;
                    break;
                case 11:
                    if ((playlist != null)) {
                        AudioItem item1 = playlist.getItem(itemId);

                        if (item1 != null) {
                            if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent from being merged
                                // with an earlier one, because PendingIntent treats intents that
                                // differ only in extras as the same.
                                int requestCode1 = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String itemTitle = item1.title;
                                // Start playback when download completes
                                Intent intent1 = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                                intent1.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", itemId);
                                intent1.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    intent1.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                intent1.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99680_PlaylistManager.getActionPrefix());
                                if ((itemTitle != null) && ! itemTitle.isEmpty()) {
                                    intent1.putExtra("com.ixlevan.usanews.extra.TITLE", itemTitle);
                                }
                                // The play intent also carries a pending intent that reloads this
                                // playlist's JSON through the manager, so playback can start with
                                // the playlist loaded. The playlist id and the manager's action
                                // prefix are carried along as well.
                                Intent loadPlaylistIntent = Radio99680_PlaylistManager.createLoadIntent(this, "Radio99680_playlist.json");
                                PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                                intent1.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode1, intent1, 0);

                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(item1.uri, false/*resume*/, true/*playAfterDownload*/, pendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", item1.uri);
                                        cacheIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", pendingIntent);
                                        this.startService(cacheIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    itemHandled = true;
                    break;
                case 14:
                case 15:
                    playTrackAt(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    itemHandled = true;
                    break;
                case 16:
                    // Pause and stop apply only when the service is on this playlist and this row
                    // is its current index; other rows do nothing.
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    itemHandled = true;
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    itemHandled = true;
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean setProgress = false;

						// Resetting the current row stops playback first. Either way, the cached
						// progress for the row's uri goes to 0 when the cache service is
						// connected, and the rows are redrawn only if something was reset.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            setProgress = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            setProgress = true;
                        }

                        if (setProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    itemHandled = true;
                    break;
                case 19:
                    if ((playlist != null)) {
                        AudioItem item1 = playlist.getItem(itemId);

                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(item1.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", item1.uri);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    itemHandled = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every case above sets itemHandled, so true is returned for them; only the default
            // case consults the superclass.
            return itemHandled || super.onContextItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99680_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id rather than replacing it.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) viewStub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }
        boolean savedTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running. That counts like an open dialog when
            // choosing the load age below.
            if (pendingTrackItem != null) savedTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back before any broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launcher start gives true; recreation after rotation, with a saved state,
        // gives false; a start from a notification gives false.
        autoPlayOnStart = ((savedInstanceState == null) && ! fromNotification);
        if (! Radio99680_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99680_track_types, R.array.Radio99680_track_files);
			if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is used while track info was showing or pending, instead of the
                // one-day limit.
                loadPlaylistWithMaxAge((! showingTrackInfo && ! savedTrackInfo) ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio99680/radio_playlist_24";
                expander = expander.addTracks(this, R.array.Radio99680_track_files, R.array.Radio99680_track_titles, R.array.Radio99680_track_descriptions, R.array.Radio99680_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
			// On a fresh start during a running load, both flags are set together from the
			// resources. A recreated activity keeps its restored values.
			if (savedInstanceState == null) needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio99680_track_types, R.array.Radio99680_track_files);
			if (Radio99680_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Routes the hardware volume keys to the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
		// -1 selects the theme's primary color until onToolbarSwatchReady supplies another.
		applyToolbarTheme(-1);
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog also cancels the fetch and removes the
						// dialog, so the next request builds it anew.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// The value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for managed playlists. Its reference is kept for
		// showRefreshItem and hideRefreshItem.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshItem();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh); // Not refreshing non-refreshable playlist
		}
        return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items report handled only with a playlist. Shuffle items apply the mode and then
        // fall through to the superclass. Refresh saves the scroll position before re-expanding,
        // so refreshPlaylistAdapter can restore it.
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
				return true;
            case R.id.stop:
                if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
                }
                return true;
            case R.id.share:
				// The share text prefers the service's now-playing text unless it is the no_track
				// placeholder, adding a shareable uri. Without a service track, the playlist's
				// current item is described. An empty result falls back to the app name.
				String trackText = "";
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && ! title.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					if ((track != null) && track.hasShareableUri()) {
						if (trackText.length() > 0) trackText += " ";
						trackText += track.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					trackText = describeTrack(playlist.getCurrentItem());
				}
				if (trackText.length() == 0) {
					trackText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
				startActivity(i);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
	public void onPause() {
        super.onPause();
        // Saves the scroll position while the list is still laid out.
        saveListState();
        wasRetained = false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleTextView.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the new text has been laid
								// out. An immediate scrollTo would be clamped to the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}
				return;
			case DIALOG_GETTING_TRACK_INFO: {
				// A null pendingTrackItem closes the progress dialog with a toast. The removal is
				// posted because onPrepareDialog runs inside showDialog.
				final AudioItem item = pendingTrackItem;
				if (item == null) {
					if (handler != null) {
						handler.post(new Radio99680ErrorRunnable(this));
					}
					return;
				}
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastTrackInfoHtml skips the fetch and shows the
                    // dialog at once with empty info.
                    if (isNewTrackInfoHtml(item.uri)) {
                        pendingTrackItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoLoadListener(this, item));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
					return;
				}
				pendingTrackItem = item;
				TrackInfoCallback callback = new Radio99680ResultCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					trackInfoTask = assetInfoTask;
					try {
						String url = item.uri;
						String audioFolder = (playlist != null) ? playlist.folder : "Radio99680/radio_playlist_24";
						// Example: folder "Radio99680/radio_playlist_24" and uri "track.mp3" open
						// "Radio99680/radio_playlist_24/track.mp3" from the assets.
						if ((audioFolder != null) && ! "".equals(audioFolder)) url = audioFolder + "/" + url;
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						// Inside this switch, break leaves onPrepareDialog just as return would.
						if (handler == null) break;
						handler.post(new ShowTrackInfoRunnable(this, item));
					}
					return;
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[] { item.uri });
				return;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setItemAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setItemAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setItemAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

	@Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are revisited. A manager status of EXPANDED reruns expansion,
        // SAVED reloads with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio99680_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            final Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for service broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Register for ringtone set broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // Register for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.Radio99680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99680.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Refreshes the controls at once in case the service is already bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio99680_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinker != null) blinker.stop();
        // Forced visible so the time text is not left hidden by a stopped blink.
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

	@Override
	protected void onToolbarSwatchReady(int darkColor, int accentColor) {
		if (darkColor != -1) {
			toolbarColor = darkColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	/**
	 * Ignores every broadcast unless the service is on this playlist. Any state change redraws the
	 * rows after updating the title, time, buttons and blinking. STATE_CHANGED must carry a
	 * PlaybackState name, because valueOf throws on null or on an unknown name.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio99680.this.setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio99680.this.setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping blanks the title unless it already shows the no_track text.
                        if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    Radio99680.this.setTimeText(formatTime(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    Radio99680.this.setTimeText(formatTime(seekPosition));
                }
            } else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A non-empty text that arrives
                // while the service is stopped is blanked instead, unless the title already reads
                // no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // Clear the title while playback is stopped
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
				if (message != null) {
                    setTrackTitle(message);
				}
			}
		}
		
	}
	
	/**
	 * Runs in the background to reconcile cache entries with the files on disk and with playback.
	 * It returns whether any entry changed, and onPostExecute redraws the rows only then. activity
	 * must be assigned before execute, because doInBackground dereferences it without a check.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
		Radio99680 activity;
		
		@Override
		protected final Object doInBackground(Object... args) {
			boolean didChange = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				final boolean cacheAllowed = NetworkState.isConnected();
				final boolean downloadAllowed = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is used as the
					// comparison item for the current-row tests below.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int index = 0; (index < size) && ! isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A complete entry is marked incomplete if the device is offline
								// or its file is missing. A DOWNLOADED entry becomes complete when
								// its file exists; otherwise it is reset to NONE.
								if (cacheItem.complete) {
									if (! (cacheAllowed && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setComplete(url, false);
										didChange = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setComplete(url, true);
									} else {
										activity.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
									}
									didChange = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloadable, non-stream items start downloading when
								// connected. A row still marked PLAYING or STREAMING that is no
								// longer the current row of this playlist becomes STOPPED.
								if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if (! playingThisPlaylist || ! isCurrentItem) {
										activity.audioCacheService.setCacheState(url, CacheItem.CacheState.STOPPED);
										didChange = true;
									}
								}
							}
							/* Playing so set state accordingly */
							if (playingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setCacheState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setCacheState(url, CacheItem.CacheState.PLAYING);
									}
									didChange = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setCacheState(url, CacheItem.CacheState.PAUSED);
									didChange = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run and playback states are left
					// untouched.
					int size = activity.playlist.size();
					for (int index = 0; (index < size) && ! isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.complete) {
									if (! (cacheAllowed && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setComplete(url, false);
										didChange = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setComplete(url, true);
									} else {
										activity.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
									}
									didChange = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return Boolean.valueOf(didChange);
		}
		
		@Override
		protected final void onCancelled() {}
		
		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast holds.
			boolean haveChanges = ((Boolean) result).booleanValue();
			if (! isCancelled() && haveChanges && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		
	}
	
	/**
	 * LOADED and EXPANDED both adopt the manager's static current playlist, apply the default
	 * repeat mode and the saved shuffle mode, sync with the service and refresh the list. LOADED
	 * also saves the playlist and restores the playback UI. NOT_LOADED falls back to expansion,
	 * and EXPANDED or an expansion error hides the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usanews.Radio99680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, against the previous playlist. A service
                // with no playlist counts as playing this one, so it is handed the new list below.
                boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist playlist2 = Radio99680_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null){
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
                    // Saved again at once, so the stored copy reflects the modes just applied.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) blinker.start();
                    }
                }
			} else if ("com.ixlevan.usanews.Radio99680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			    expandPlaylist();
			} else if ("com.ixlevan.usanews.Radio99680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist playlist2 = Radio99680_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null){
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Hidden even when the manager delivered no playlist, so the indicator does not
                // stay expanded.
                hideRefreshItem();
            } else if ("com.ixlevan.usanews.Radio99680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlevan.usanews.Radio99680.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status that is not a PlaylistStatus name. Only
					// ERROR_EXPANDING changes the UI.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
		
	}
}
