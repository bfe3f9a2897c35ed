/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and plays tracks
 * through a bound AudioService. The playlist is either built at once from resource arrays or
 * loaded and expanded by Radio99659_PlaylistManager, which reports back through local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the audio service and registers three
 * receivers, and onStop unbinds and unregisters them, so service updates reach the UI only between
 * those two calls. The callbacks share the playlist, the service reference, the one-shot auto-play
 * fields, the pending Set As request pair that spans permission dialogs, and the trackInfo fields
 * that feed dialog 2 and are kept in the saved-instance Bundle. Context menu groups select the
 * actions: Set As sound, share, cache download or delete, player commands, and track info through
 * dialogs 3 and 2.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * An activity for playing the radio playlist
 **/
public class Radio99659 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares it; the shown code reads it only in
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;

    // UI layout elements
    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and carried across recreation in the Bundle.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Stays -1 until onCreate resolves it with AppUtils.getAppNameResId; it is then used to fetch
     * the app name for the default share text.
     */
    int appId = -1;

    // Layout manager for the list
    protected LinearLayoutManager layoutManager;

    // Variables to track which Set [something] As action was selected until the
    // permission request completes.
    private int pendingRequestType = -1;
    /**
     * Both stay -1 when no request is pending. The type is the context menu group (1 ringtone, 2
     * notification, 3 alarm) and the code is the track index the menu was opened on.
     */
    private int pendingRequestCode = -1;

    // An object that holds track info for each track in the list.
    private Playlist playlist;
    /**
     * Overwritten in onStart from PodcastPreferences, so STREAM holds only until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast instance is created lazily and reused, so showToast swaps its text and shows it
     * again instead of building a new toast each time.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, even when the view was missing. It is saved in the Bundle
     * and compared with the no_track string by the service receiver.
     */
    private String statusText;
    private int swatchColor;
    /**
     * Starting value only; applyToolbarColor at the end of onCreate replaces it with the theme or
     * toolbar color.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Set when bindService is called and cleared only in onStop. onStart binds only when this flag
     * and audioBound are both false, so repeated starts never bind twice.
     */
    private boolean audioBinding = false;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean audioBound = false;
    /**
     * Filled from the binder on connection and cleared in onDestroy, but kept across onStop.
     * Nearly every caller checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioStateReceiver;

    /**
     * cacheBound and cacheService are set by cacheConnection. While cacheService is null, the
     * cache actions in onContextItemSelected start AudioCacheService with an intent instead of
     * calling it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheConnectionState serviceRef;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. It selects
     * the loading path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    // Variables to hold the position and contents of the track info pop-up dialog.
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2) and filled in onPrepareDialog(2); onSaveInstanceState reads
     * its scroll view to keep the scroll position.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Track whose info is being fetched. It is set by the track-info menu item and cleared when a
     * result or failure arrives. It is saved as a Parcelable so a recreated activity knows a fetch
     * was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewUrl and kept in the Bundle under LastBad7Html. Declared volatile, so a
     * write is visible to every thread that reads it.
     */
    volatile String lastFetchedUrl;

    /**
     * One-shot auto-play requests. autoPlayTrack comes from the AutoPlayTrack extra, and
     * autoPlayPending asks for track 0. Whichever of onServiceConnected and updateList first runs
     * with both a service and a playlist consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * These flags decide which Set As and Share entries onCreateItemContextMenu adds and which
     * ones onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Flipped on each blink tick, so the elapsed time alternates between visible and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so the runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    // Current display rotation
    private int displayRotation = -1;

    // Task that brings the cache state of the tracks up to date.
    private CacheSyncTask cacheTask;

    /**
     * On connection it stores the service, refreshes the now-playing display and resumes blinking
     * if the service is paused on this playlist. It then reconciles playlists: an empty service
     * list gets this one, the same playlist is adopted from the service, and a different non-empty
     * list is left alone. Last it consumes any auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the null checks on
            // audioService further down cover a get() that returns null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null) {
                AudioService audioService = Radio99659.this.audioService;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service has nothing loaded, so this playlist is handed over with
                    // auto-play off and player type 3.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Auto-play may start only when the service is stopped or paused on another
                    // list. Example: paused on this same playlist gives false, so the paused track
                    // is not restarted.
                    boolean canPlay = audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // A specific track takes priority over the track-0 request. Both are cleared
                    // even when canPlay is false, so a later updateList doesn't start playback
                    // again.
                    if (autoPlayTrack >= 0) {
                        if (canPlay) playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canPlay) playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only audioBound is cleared; audioBinding stays true, so onStart doesn't bind again
            // until onStop has unbound and reset both flags.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Sets the cache fields that cachedFileExists and the cache menu actions use.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared audio_cache.dat is selected first, and the per-activity file is then
            // passed to mergeAndDeleteCache.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio99659_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the cache connection state reference along with the bound flag.
            serviceRef = null;
        }
    };

    // Blinks the elapsed time display
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick sets the visibility from blinkVisible and then flips it; stopBlinking
            // forces VISIBLE afterwards so the time never stays hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Keeps the progress bar and timer updated while the audio player
     * view is visible
     **/
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Posts itself again every 1000 ms only while the service reports playing, so the
            // chain ends by itself on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the progress bar and elapsed time display
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the display then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Update the elapsed time display
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The localized activity title serves as the analytics name.
        String title = getString(R.string.Radio99659_activity_title);
        return title;
    }

    @Override
    protected void setContentView() {
        // The music_controls stub in this layout is inflated with radio_controls in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Provides a descriptive string for use when sharing a track
     **/
    private String describeTrack(AudioItem audioItem) {
        // A null item or an item without title or URI yields an empty string, and the empty string
        // is returned without wrapping. Example: title "Song" with only album "Hits" gives "Song
        // (Hits)", and a shareable URI adds " <uri>" after it.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // If we have a title, include the artist, album and year metadata (if it's
                // available)
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Include any optional metadata that's available
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        // If we have an artist, include that and then add the album and year if they
                        // exist
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        // No artist, so include the album, and then add the year if it exists
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        // No artist or album, so include the year if it's available
                        text += year;
                    }
                    text += ")";
                }
                // If the track includes a URL, add that after the other metadata
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // No valid title, so use the URL if there is one
                String url = audioItem.uri;
                // Without a title the URI is used whether or not hasShareableUri holds.
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // A non-empty result is wrapped in listening_to; an empty one stays empty. For example,
        // title "Song", artist "Band" and year "1999" give "Song (Band,
        // 1999)" before wrapping.
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    private void setAsSound(int requestType, int requestCode) {
        // The pair is stored first because the rationale dialog and the permission callback carry
        // only the request type, and onRequestPermissionsResult reads the track index back from
        // pendingRequestCode.
        pendingRequestType = requestType;
        pendingRequestCode = requestCode;

        // Request the storage permission if we don't have that
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the confirm dialog explains the storage request first.
            // Cancel, back or any other button clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener, so which tells them apart.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestCode = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request type doubles as the permission request code,
                                        // which is why onRequestPermissionsResult switches on 1, 2
                                        // and 3.
                                        ActivityCompat.requestPermissions(Radio99659.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestCode = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Maps the request type to the ringtone type: 1 to 1, 2 to 2 and 3 to 4, the only
            // values ringtoneTypeName accepts. Any other type does nothing and only clears the
            // pending pair.
            switch (requestType) {
                case 1:
                    startSetSoundService(requestCode, 1);
                    break;
                case 2:
                    startSetSoundService(requestCode, 2);
                    break;
                case 3:
                    startSetSoundService(requestCode, 4);
                    break;
                default:
                    break;
            }
            // Reset the pending request type and code since we just succeeded
            pendingRequestType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist
     **/
    private void loadPlaylist(long maxAge) {
        // Starts the manager's LOAD action on the saved JSON file; the result arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAge is in milliseconds: callers pass 86400000
        // (24 hours), and onCreate passes 0 when track info was showing or being fetched.
        Intent intent = new Intent("com.ixlevan.usanews.Radio99659.PlaylistManager.action.LOAD", null,
                this, Radio99659_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99659_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The fetch has ended, so the task and item are cleared at once, before the posted UI work
        // runs.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to the UI handler, so this may be called off the UI
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title = "";
                    String shoutcast = "";
                    // TrackInfo2.empty() is compared by reference. Example: title "Station" with
                    // description "Jazz" gives "Station", two line separators, then "Jazz"; an
                    // empty description leaves just "Station".
                    if (info != null && info != TrackInfo2.empty()) {
                        String NL = System.getProperty("line.separator");
                        title = info.getDescription();
                        if (title.length() > 0) {
                            title = item.title + NL + NL + info.getDescription();
                        } else title = item.title;
                        // A nonzero status reads as online. The listener counts and bitrate follow
                        // on their own lines.
                        int status = (info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast = getString(status) + NL +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + NL +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + NL +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + NL +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else title = item.title;

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows; only
                    // title, stream details and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to the activity's list, the service's list (which may be the same object)
        // and the PLAYLIST_MODE preference. getShuffleMode reads that preference first, so it
        // decides the mode of later lists.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        // commit writes synchronously. The toast is skipped for the menu paths, which pass null.
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applied to the service, the activity's list and the REPEAT_MODE preference.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener; the cancel listener covers back and taps outside
        // the dialog.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only when the service is playing and holds this playlist; in every other
        // case play shows. Button views are looked up lazily.
        boolean isPlayingList = (playing && isPlayingPlaylist());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingList) {
                // If we're playing, hide the play button
                playButton.setVisibility(View.GONE);
            } else {
                // Otherwise, make it visible
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingList) {
                // If we're playing, show the pause button
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Otherwise, hide it
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares the URL to the last fetched URL
     **/
    private boolean isNewUrl(String url) {
        // A null URL is never new. Example: lastFetchedUrl "a" gives true for "b" and false for
        // "a".
        return (url != null && !url.equals(lastFetchedUrl));
    }

    /**
     * Returns whether the cached file at the given path exists
     **/
    private boolean cachedFileExists(String filePath) {
        // Null service, null path or empty path gives false before the file system is touched;
        // otherwise the name is resolved through the cache service and checked with File.exists on
        // the calling thread.
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    private void requestWriteSettings(int requestType, int requestCode) {

        // Stores the pair so onActivityResult can replay setAsSound after the user returns from
        // the system screen.
        pendingRequestType = requestType;
        pendingRequestCode = requestCode;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package with
                                // request code 50, which onActivityResult matches.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                    }
                });
    }

    /**
     * Syncs the service's playlist with the given playlist and hands it to the service
     **/
    private void syncServicePlaylist(Playlist newList) {
        // With no service or no new list nothing happens. A service with no list just receives
        // newList. When the service list differs from the activity's list and is a different
        // playlist, the method returns without handing newList over.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the activity's list object, only the player state
                // is copied before the hand-over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // The change is minor, so just update the track index and status
                    int servicePos = servicePlaylist.getCurrentIndex();
                    // The service index is kept when its entry matches the service's current item.
                    // Otherwise the current item is looked up in newList, first as an item and
                    // then by URI. Example: service index -1 and current URI X at position 4 of
                    // newList gives index 4.
                    if (servicePos == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(servicePos),
                            audioService.getCurrentItem())) {
                        // Set index to the new position
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            servicePos = newList.indexOf(serviceItem);
                            // Try again with just the URL
                            if (servicePos == -1) {
                                servicePos = newList.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            servicePos = -1;
                        }
                    }
                    // An index of -1, or one outside newList, leaves newList's current index
                    // unchanged.
                    if (newList.isValidIndex(servicePos)) {
                        newList.setCurrentIndex(servicePos);
                    }
                }
                // Whenever the service has a list, its playback state is copied so the rows draw
                // the right state.
                newList.playerState = audioService.getState();
            }
            // Hands the list over with player type 3.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows a status message using a Toast with a LENGTH_SHORT time period
     **/
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Null or empty messages are ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the player controls with the given color, or with the toolbar theme's color if -1
     **/
    private void applyToolbarColor(int color) {
        // -1 means use the toolbar theme's primary color; if the theme attribute doesn't resolve,
        // iconColor keeps its earlier value. onCreate passes -1 and onToolbarSwatchReady passes
        // the title text color.
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                iconColor = ThemeUtils.getPrimaryColor(this, themeAttr);
            }
        } else {
            iconColor = color;
        }
        // accentColor starts equal to iconColor and takes the theme accent when a toolbar theme
        // exists.
        accentColor = iconColor;
        // Derive the highlight color from the toolbar theme if one is specified
        int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            accentColor = ThemeUtils.getAccentColor(this, themeAttr, iconColor);
        }
        // The icons are tinted with SRC_IN, so only their shapes take the color; the title and
        // time text use it directly.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Sets the ringtone to the selected sound file
     **/
    private void startSetSoundService(int index, int ringtoneType) {
        // ringtoneType here is 1, 2 or 4, not the request type. Checks run in order: storage
        // mounted, playlist present, valid index, not a live stream, and telephony when setting a
        // ringtone; each failure shows a long toast.
        if (isStorageMounted()) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        // Only the ringtone (type 1) needs telephony; notification and alarm
                        // sounds are allowed without it.
                        if (hasTelephony() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            // A ringtone can't be set on a device without telephony
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        // ringtoneTypeName throws for anything but 1, 2 and 4.
                        String errorMessage = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the track elapsed time display
     **/
    private void setCurrentTime(String time) {
        // The view is looked up on demand; if the layout lacks it, the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Plays the selected track
     **/
    private void playTrack(int index) {
        // The index is set on the activity's playlist and the item is read from the adapter at the
        // same index. Nothing is sent unless the adapter has that item and the service is bound.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // The service gets the playlist, and a play intent with TRACK_INDEX starts it. When not
        // yet bound, the same intent is used to bind.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Context context = this;
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    context, audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
            // Start the audio service playing the selected track
            startService(intent);
            // Clearing the cached view makes updateNowPlaying rewrite the title, since it updates
            // the title only while this field is null.
            trackTitleView = null;
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Sets the track title display
     **/
    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so it still reaches the Bundle.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns the short label of the [something] As action
     **/
    private String ringtoneTypeName(int requestType) {
        String name = null;
        // Accepts the ringtone types 1, 2 and 4; request type 3 must be mapped to 4 first, and
        // anything else throws IllegalArgumentException.
        switch (requestType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + requestType);
        }
        return name;
    }

    private void refreshPlaylist() {
        // Starts the manager's EXPAND action with the track resource arrays and asks it to save
        // after expanding. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and
        // both stop the animation started here.
        Context context = getApplicationContext();
        Intent intent = new Intent("com.ixlevan.usanews.Radio99659.PlaylistManager.action.EXPAND", null,
                context, Radio99659_PlaylistManager.class);
        // The playlist shell carries the folder, modes and id; only the resource arrays travel in
        // the intent.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        // Must stay identical to the folder and id used in onCreate for
        // non-expandable lists.
        playlistBuilder.folder = "Radio99659" + "/" + "radio_playlist_4";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Playlist newContents = playlistBuilder.build();
        // The shell is handed over through the manager's static slot before the service starts, so
        // it is in place when EXPAND runs.
        Radio99659_PlaylistManager.setLoadedPlaylist(newContents);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio99659_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio99659_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99659_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio99659_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99659_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the playlist in the list and starts any pending auto-play
     **/
    private void updateList() {
        // Without the list view there is nothing to show and no auto-play is attempted.
        if (recyclerView == null) return;
        // Select a custom layout for the audio list rows
        int rowLayout = R.layout.audio_list_row_radio99659;
        // The adapter is created once and later only receives new playlists, so its listeners stay
        // attached.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    rowLayout));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the index saved by saveListPosition.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Uses the same auto-play rule as onServiceConnected. Example: autoPlayTrack 2 with
            // the service stopped plays track 2 and clears both requests.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**************************************************************************
     * Functions for saving and restoring the state of the list activity
     **************************************************************************/

    private SharedPreferences getAudioPrefs() {
        // A named file kept apart from the per-activity getPreferences file that holds the list
        // position.
        return getSharedPreferences("com.ixlevan.usanews.AudioActivity", Context.MODE_PRIVATE);
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Always OFF; the load and expand handlers apply it to each new playlist.
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved mode is used first; without one, the list's or the service's mode is used.
        Playlist.ShuffleMode mode = null;
        // valueOf throws IllegalArgumentException if the saved name isn't a ShuffleMode constant.
        String saved = getAudioPrefs().getString("PLAYLIST_MODE", null);
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        // Falls back to index 0 when nothing was saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION falls back to 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // If no item is completely visible, use the first item
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state and current index are stored too, under playerState and
                    // currentTrack.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True when the service holds this same playlist, whether it is playing, paused or
        // stopped.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 no runtime check is needed, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        // Missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int type = telephony.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private static boolean isStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only and unmounted states give false.
        boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        return storageMounted;
    }

    /**
     * Starts the rotating refresh icon on the refresh menu item.
     */
    private void startRefreshAnimation() {
        // Without the menu item yet, the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the rotating refresh icon, typically once the
     * refresh is complete.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stops blinking the elapsed time and leaves it visible
     **/
    private void stopBlinking() {
        // The time is forced visible after the timer stops, so blinking can't leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the elapsed time
     **/
    private void startBlinking() {
        // Started when the service is paused on this list; stopped on play, stop, prepare and
        // onStop.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Resets the progress bar and the elapsed time display
     **/
    private void resetProgress() {
        // Used on Stopped: the bar goes to 0 and the time to 0:00.
        if (seekBar == null) {
            seekBar = ((SeekBar) findViewById(R.id.seekbar));
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateNowPlaying() {
        // Does nothing unless the service holds this playlist.
        if (audioService != null && isPlayingPlaylist()) {
            // Update the track title
            if (audioService.hasCurrentTrack()) {
                // The title is rewritten only when the cached view is null, which playTrack and
                // onStop arrange.
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                // Update the time display
                int position = audioService.getPosition();
                String time = "0:00";
                // -1 shows as 0:00; any other value goes through TimeFormatter.
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }
                setCurrentTime(time);
                // Starts the progress chain, which stops itself once playback stops.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist goes into the manager's static slot first, and the SAVE action then writes
        // it to the JSON file.
        Context context = this;
        Intent intent = new Intent("com.ixlevan.usanews.Radio99659.PlaylistManager.action.SAVE", null,
                context, Radio99659_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99659_playlist.json");
        Radio99659_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called when an item is clicked
     **/
    @Override
    public void onItemClick(int i) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (i < 0) return;
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when a context menu is requested on an item
     **/
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action and the item id the track index; onContextItemSelected
        // decodes both.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        // Set the context menu title to the item for reference
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when an item exists at the index.
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Add menu items to the context menu
        if (ringtoneEnabled && hasTelephony()) {
            // Ringtone also requires telephony, matching startSetSoundService.
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 comes from requestWriteSettings. If the permission is now granted, setAsSound is
        // replayed, and it may still ask for storage permission; otherwise the pending pair is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestCode != -1) {
                    setAsSound(pendingRequestType, pendingRequestCode);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts it at the list's current index, or
            // 0 without a list, with player type 3.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent whatever list the service holds.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list it moves tracks; otherwise only the list's
                // current index moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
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
            } else if (id == R.id.indicator_shuffle) {
                // getShuffleMode reads the saved preference first, so the toggle flips the saved
                // mode when there is one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the repeat modes
                switch (playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // The repeat mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // starting from the playlist's current mode.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 marks an item not built by this menu and goes to the
        // superclass.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        int group = item.getGroupId();
        // Group 6 stores the item and shows progress dialog 3; onPrepareDialog(3) starts the
        // fetch.
        if (group == 6) {
            // Track info
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
        } else {
            Intent intent = null;
            // Groups 1 to 3 are Set As ringtone, notification and alarm. Each checks its flag,
            // then either goes straight to setAsSound or first asks for write-settings access.
            switch (group) {
                case 1:
                    // See if setting the ringtone is allowed
                    if (ringtoneEnabled) {
                        // Now see if we can write to Settings
                        if (canWriteSettings()) {
                            setAsSound(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    // See if setting the notification sound is allowed
                    if (notificationEnabled) {
                        // Now see if we can write to Settings
                        if (canWriteSettings()) {
                            setAsSound(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    // See if setting the alarm sound is allowed
                    if (alarmEnabled) {
                        // Now see if we can write to Settings
                        if (canWriteSettings()) {
                            setAsSound(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        String shareText = "";
                        if (playlist != null) {
                            // Get the audio item
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                shareText = describeTrack(audioItem);
                                // When describeTrack returns nothing, the share text uses the app
                                // name instead.
                                if (shareText.length() == 0) {
                                    String appName = AppUtils.getAppName(this, appId);
                                    shareText = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                String errorMessage = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String errorMessage = getString(R.string.error_no_playlist);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; with none this does nothing.
                case 13:
                    // Cancel the download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only downloadable non-stream items are fetched; with no bound cache
                            // service an intent with AUTOPLAY false asks AudioCacheService to
                            // download.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code. PendingIntents
                                // that match on action, component and request code are reused with
                                // their old extras, so a shared code could replay an earlier track
                                // index.
                                int requestId = RequestCodes.next();
                                Playlist list = playlist;
                                String title = audioItem.title;
                                // The play intent carries the track index, player type 3, the
                                // playlist id, the manager prefix, the title when present, and a
                                // PendingIntent built from buildLoadIntent for the saved JSON
                                // file, so it holds what is needed to load this playlist.
                                Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                                if (list != null) {
                                    playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", list.id);
                                }
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio99659_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                                }
                                Intent pendingIntent = Radio99659_PlaylistManager.buildLoadIntent(this,
                                        "Radio99659_playlist.json");
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(),
                                                pendingIntent, 0));
                                PendingIntent playTrackPendingIntent = PendingIntent.getService(this,
                                        requestId, playIntent, 0);

                                // The download is queued with the play PendingIntent attached;
                                // with no bound cache service the same PendingIntent travels in a
                                // DOWNLOAD intent with AUTOPLAY true.
                                if (playTrackPendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.queueDownload(audioItem.uri, false, true,
                                                playTrackPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT",
                                                playTrackPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Both groups just play the selected track.
                case 14:
                case 15:
                    // Play the track
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null) {
                        // See if the player is playing the selected item
                        boolean canMatch = false;
                        // Pause, stop and reset act on the player only when the service holds this
                        // playlist and the selected row is its current index.
                        if (playlist != null) {
                            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isSamePlaylist) {
                                canMatch = playlist.isCurrentIndex(index);
                            }
                            if (canMatch) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Context context = this;
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                        context, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null) {
                        // See if the player is playing the selected item
                        boolean canMatch = false;
                        if (playlist != null) {
                            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isSamePlaylist) {
                                canMatch = playlist.isCurrentIndex(index);
                            }
                            if (canMatch) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Context context = this;
                                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                        context, audioService.getClass());
                                // Stop the audio service
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                case 18:
                    // Reset
                    if (audioService != null) {
                        // changed records whether a row's progress was altered, so the list is
                        // redrawn only then.
                        boolean changed = false;
                        // See if the player is playing the selected item
                        boolean canMatch = false;
                        if (playlist != null) {
                            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isSamePlaylist) {
                                canMatch = playlist.isCurrentIndex(index);
                            }
                            // The current track is stopped and its cached progress zeroed; the
                            // progress reset needs a bound cache service.
                            if (canMatch) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                changed = true;
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                }
                            } else {
                                // Notify the cache service directly without using the audio service
                                if (cacheService != null) {
                                    // For a track the service isn't playing, only the cached
                                    // progress is zeroed.
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                    changed = true;
                                }
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Called on the first creation of the activity
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons are looked up, the list
        // view exists before updateList can run, and the Bundle is read before the playlist path
        // uses needStart and showingTrackInfo.
        super.onCreate(savedInstanceState);

        // Get a broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99659_activity_title);
        // Inflates radio_controls into the stub; if inflation yields nothing the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            View playerLayout = null;
            // It's a ViewStub, so inflate it
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            playerLayout = viewStub.inflate();
            if (playerLayout == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The three control buttons all route to onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once, because appId is -1 only on first creation.
        if (appId == -1) appId = AppUtils.getAppNameResId(this);
        // Get the state information
        boolean needStart = false;
        // A non-null pendingItem in the Bundle means a fetch was under way, which sets needStart
        // and forces a fresh load with maxAge 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFetchedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) needStart = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The previous title is shown again at once.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // See if we need to start playing the selected track after the playlist loads
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            if (savedInstanceState == null) {
                // Read only on fresh creation, so recreation after rotation doesn't replay the
                // request.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification",
                    false);
        }
        // Defer playing until the list and playlist are ready
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // Set up the playlist if the manager is not loading the data
        if (!Radio99659_PlaylistManager.isLoadingOrExpanding(this)) {
            // Runs only when the manager is idle. Expandable lists are loaded in the background
            // and shown by the broadcast handler; the others are built here from resources and
            // shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio99659_track_types,
                    R.array.Radio99659_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the playlist as well
                long maxAge = (showingTrackInfo || needStart ? 0 : 86400000L);
                // Example: when track info was showing or pending, maxAge is 0; otherwise it is
                // 86400000, or 24 hours.
                loadPlaylist(maxAge);
            } else {
                // The folder and id set here must match refreshPlaylist so the two lists count as
                // the same playlist.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // The folder and id must match those set in refreshPlaylist().
                // Otherwise the built list and the expanded list would not be recognised as the
                // same playlist.
                playlistBuilder.folder = "Radio99659" + "/" + "radio_playlist_4";
                Playlist.PlaylistExpander tracksBuilder = playlistBuilder
                        .addTracks(this,
                                R.array.Radio99659_track_files,
                                R.array.Radio99659_track_titles,
                                R.array.Radio99659_track_descriptions,
                                R.array.Radio99659_track_types);
                tracksBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                updateList();
            }
        } else {
            // The manager is busy, so the result arrives by broadcast once onStart registers the
            // receiver. A restored activity keeps playlistExpandable from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio99659_track_types,
                        R.array.Radio99659_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress gets its refresh animation back.
            if (Radio99659_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make the volume control buttons change the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into the content ad layout.
        AdHelper.loadAd(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display =
                windowManager.getDefaultDisplay();
        if (display != null) {
            // Records the current rotation.
            displayRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColor(-1);
    }

    /**
     * Called to create one of the activity's dialog boxes
     **/
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog ids are 3 for the indeterminate progress shown during a fetch and 2 for the track
        // info; other ids go to the superclass.
        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the task, clears the pending item and removes dialog 3 so its
                // next request builds a new one. With no task running, the cancel does nothing
                // extra.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (infoTask != null) {
                            // Cancel the task
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it on
                // each show.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                AlertDialog.Builder alertBuilder =
                        new AlertDialog.Builder(this);
                AlertDialog.Builder
                        dialogBuilder =
                        alertBuilder
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface d, int which) {
                                                // OK and cancel both clear showingTrackInfo, so
                                                // onSaveInstanceState stops reopening the dialog.
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface d) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = dialogBuilder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called to fill the static options menu items
     **/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ok = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shown, share is forced into the toolbar as an action with the share icon; otherwise
        // the item is removed.
        if (showShareAction) {
            // Set the menu item as an action
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconId = R.drawable.ic_share_black_24dp;
                    item.setIcon(iconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keep a reference to the refresh item
        if (needRefreshAction) {
            // The refresh item is kept only for expandable playlists. A deferred animation request
            // starts now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Remove the refresh menu item if it isn't needed
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload also gets the inflater and false.
        ok = super.onCreateOptionsMenu(inflater, menu, false);
        return ok;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and references dropped, so no result is applied to a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when an item in the options menu is selected
     **/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answered with the no_current_track toast.
            case R.id.goto_current_track:
                String errorMessage = getString(R.string.no_current_track);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before refreshing so updateList can restore it once
                // the expansion arrives.
                saveListPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // The service's current track is preferred whatever list the service holds, with
                // its now-playing text unless that is the no_track string, plus a shareable URI.
                // Without one the playlist's current item is described, and failing both the app
                // name is used.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Get the title of the current track
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    // If there's a URL, include that too
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int pos = playlist.getCurrentIndex();
                    if (pos != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = describeTrack(audioItem);
                    }
                }
                // Use a default message if we don't have one
                if (shareText.length() == 0) {
                    String appName = AppUtils.getAppName(this, appId);
                    shareText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Context context = this;
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            context, audioService.getClass());
                    // Stop the audio service
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so the superclass also receives them
                // after the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            default:
                break;
        }
        if (handled) {
            return handled;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track each time the activity leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Called when a dialog is prepared
     **/
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Called on each show of a dialog. For 2 each row is shown only when its field is
        // non-empty; for 3 the fetch starts.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set the contents of the dialog
                TextView textView = null;
                // First the title
                textView = ((TextView) trackInfoView.findViewById(R.id.title_text));
                if (textView != null) {
                    CharSequence title = null;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                // Show or hide the artist data
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                // The same show-or-hide rule covers artist, album, year, stream details and
                // description: heading, divider and text share one visibility.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // Show or hide the album data
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = ((TextView) trackInfoView.findViewById(R.id.album_text));
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // Show or hide the year data
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = ((TextView) trackInfoView.findViewById(R.id.year_text));
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // Show or hide the shoutcast data
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // Show or hide the description data
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = ((TextView) trackInfoView.findViewById(R.id.description_text));
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scroll to the previous Y position
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted so the scroll runs after layout, when the content
                                    // height is known.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream uses the stream info task, an asset uses the asset task, and anything
            // else the remote task; each result reaches showTrackInfo through the listener.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Create and run a stream query task
                    if (isNewUrl(audioItem.uri)) {
                        // A live stream is queried only when its URL differs from the last one
                        // that could not be read. Repeating the request for that URL shows the
                        // dialog without stream details.
                        pendingItem = audioItem;
                        // The stream listener is tied to this activity and item.
                        StreamInfoTask task = new StreamInfoTask(new Radio99659StreamInfoListener(this, audioItem));
                        infoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    // Create and run a remote or asset task
                    pendingItem = audioItem;
                    // Asset and remote fetches share one callback type.
                    TrackInfoCallback listener = new Radio99659TrackInfoCallback(this, audioItem);
                    // Create the appropriate task and display the results
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            // Put together the full path
                            String filename = audioItem.uri;
                            // The asset path is the playlist folder joined to the URI. Example:
                            // folder "music" and URI "a.mp3" give "music/a.mp3"; an empty or
                            // missing folder leaves just "a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String path;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + filename;
                            } else {
                                path = filename;
                            }
                            // Start the task
                            AssetManager assets = getAssets();
                            AssetFileDescriptor fileDescriptor = null;
                            // openFd throws IOException when the asset can't be opened as a file
                            // descriptor; the catch then shows the dialog without info.
                            fileDescriptor = assets.openFd(path);
                            task.execute(fileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Discard the task and show the dialog without info
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio99659ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Any URI that is neither a stream nor an asset is fetched remotely.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item, for example after the request was cancelled, the progress
                // dialog is removed and a toast is shown. This is posted so it runs after the
                // current show call completes.
                if (handler != null) {
                    handler.post(new Radio99659ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ok = super.onPrepareOptionsMenu(menu);
        return ok;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the Set As request type from setAsSound, and the index comes from
        // pendingRequestCode. Type 3 maps to alarm type 4. A denied or empty result does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Now try setting the sound again:
                    startSetSoundService(pendingRequestCode, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Now try setting the sound again:
                    startSetSoundService(pendingRequestCode, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Now try setting the sound again:
                    startSetSoundService(pendingRequestCode, 4);
                }
                break;
            default:
                // Pass other requests to the original method
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the pending request types and codes after every request
        pendingRequestType = -1;
        // Cleared after every request, including those passed to the superclass.
        pendingRequestCode = -1;

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload: EXPANDED expands again and SAVED loads the file if it
        // is at most 24 hours old.
        if (playlistExpandable) {
            AdHelper.refresh();
            // Load the playlist
            PlaylistStatus state = Radio99659_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                // Playlist is in storage, so load it and use it
                loadPlaylist(86400000L);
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
        // Marks a configuration-change restart; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item goes in only when a fetch is under way, so onCreate can tell from its presence.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo",
                pendingItem);
        // Saved even when null, so restoring gives null too.
        outState.putString("LastBad7Html", lastFetchedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save the vertical scroll position as well if it's visible
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll position is captured only while the dialog shows; otherwise the last
                // stored value is written.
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
        // Save the refresh menu item state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds to the audio service unless bound or binding, registers each receiver only if it
        // isn't registered already, and finally refreshes the now-playing display.
        super.onStart();
        // Retrieve the player type from the preferences
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service if not already bound or binding
        if (!audioBound && !audioBinding) {
            // The START action with player type 3 is the bind intent; BIND_AUTO_CREATE creates the
            // service if needed.
            audioBinding = true;
            Context context = this;
            Intent audioIntent = new Intent("com.ixlevan.usanews.audio.action.START", null,
                    context, AudioService.class);
            audioIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for broadcasts
        if (audioStateReceiver == null) {
            // Receives playback state, now-playing text, position, track and error broadcasts.
            IntentFilter audioStateFilter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            audioStateFilter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioStateFilter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            audioStateFilter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            audioStateFilter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            audioStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) broadcastManager.registerReceiver(
                    audioStateReceiver, audioStateFilter);
        }
        // Receives ringtone results.
        if (ringtoneReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            saveFilter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(
                    ringtoneReceiver, saveFilter);
        }
        // Receives playlist load, no-load, save, expand and error broadcasts.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usanews.Radio99659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.usanews.Radio99659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.usanews.Radio99659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.usanews.Radio99659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.usanews.Radio99659.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(
                    playlistReceiver, playlistFilter);
        }
        // Refresh the UI in case there was an update while the activity was stopped
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // cancels the sync task, unbinds, stops blinking and unregisters every receiver.
        super.onStop();
        // Save the playlist and all its data
        if (playlistExpandable && !Radio99659_PlaylistManager.isSavingOrExpanding(this)) {
            // Saves the playlist through the manager's SAVE action.
            savePlaylist();
        }
        // The task reads activity fields, so it is cancelled and dropped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind the audio service
        if (audioBound || audioBinding) {
            // Unbinding also undoes a bind that is still pending. Both flags are cleared so that
            // onStart binds again.
            unbindService(audioConnection);
            // Unbinding also undoes a bind still pending, so both flags are reset for the next
            // onStart.
            audioBound = false;
            audioBinding = false;
        }
        // onServiceConnected starts blinking again after the next onStart binds.
        stopBlinking();
        // Unregister from broadcasts
        if (audioStateReceiver != null) {
            // Each receiver field is nulled so onStart registers a new one.
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next updateNowPlaying look the title view up again
        // and rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Also clears any deferred animation request.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // Use the swatch color as the background of the controls
        if (swatchColor != -1) {
            // -1 means no swatch, and the background is then left as it is.
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        // The title text color also tints the controls.
        applyToolbarColor(titleTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label for analytics.
        String activityType = "Radio";
        return activityType;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper using the "material" theme name.
        boolean reachable = themeHelper.isParentReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean enabled = false;
        return enabled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean enabled = false;
        return enabled;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /***************************************************************************
     * Inner classes
     ***************************************************************************/

    /**
     * A broadcast receiver class for handling service state changes
     **/
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts unless the service is playing this activity's playlist
            boolean isSeparateList = (!isPlayingPlaylist());
            // Broadcasts are ignored unless the service holds this playlist, so playback of
            // another list doesn't touch these controls.
            if (isSeparateList) {
                return;
            }
            // See what type of message we have for this activity
            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                // Update the UI
                String state = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Playing refreshes the title and time, shows pause and stops blinking.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    // Stopped resets progress, shows play and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // Only reset the status text if it isn't the "no track" text
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            // Blank out the status message
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the title at once, shows pause and zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so the row indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing position extras count as 0.
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title =
                        intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and the current title isn't no_track. Example: stopped with title "Song"
                // and new text "Next" gives "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // When stopped, blank the title unless it's the "no track" text
                    boolean isStopped = (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped);
                    boolean currentTitleIsNotEmpty = (statusText != null
                            && !statusText.equals(getString(R.string.no_track)));
                    if (isStopped && currentTitleIsNotEmpty) {
                        // Use the empty string
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for track changes
            } else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; null messages are ignored.
                String message = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                // Set the status message
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * An AsyncTask that brings the cache states of the playlist's tracks in line
     * with the cached files and the player
     **/
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it on a background thread.
         */
        Radio99659 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] arg) {
            // The task runs only with a playlist and a bound cache service; updated records any
            // change for onPostExecute.
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.cacheService != null) {
                boolean hasWiFi = NetworkState.isConnected();
                boolean isOnline = NetworkState.isConnected();
                // With a service, each tracked item has its completeness checked against the file
                // system, a QUEUED download started when online, and a stale PLAYING or STREAMING
                // state reset. The selected item then takes its state from the service.
                if (activity.audioService != null) {
                    // See if we're playing the playlist
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Get the selected track if we're playing the playlist, or create an empty one
                    AudioItem selected = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Reads activity.playlist on each pass, so a list swapped while the task runs
                    // is seen by later items.
                    int count = activity.playlist.size();
                    // Checks for cancellation before each item, so a cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            // When the service isn't on this list, selected is AudioItem.empty()
                            // and the isPlaylist checks keep the selected-track updates off every
                            // item.
                            boolean isSelected = audioItem.isSameAs(selected);
                            // If the URL is in the local database, evaluate its cache item
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                // A complete item is reset to incomplete when there is no
                                // connection or its file is missing.
                                if (item.complete) {
                                    if (!(hasWiFi && activity.cachedFileExists(item.fileName))) {
                                        // Reset the item to incomplete
                                        activity.cacheService.setComplete(url, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item becomes complete when connected with the
                                    // file present; otherwise its state goes back to NONE.
                                    if (hasWiFi && activity.cachedFileExists(item.fileName)) {
                                        // Set the state to complete
                                        activity.cacheService.setComplete(url, true);
                                    } else {
                                        // Reset the state to none
                                        activity.cacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The state comes from the cache item read before the updates
                                // above, so a state just reset is judged by its earlier value.
                                CacheItem.CacheState state = item.state;
                                // See if we need to start a queued download
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    // Queued items start downloading only when downloadable and
                                    // not a live stream.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isSelected)) {
                                    // A PLAYING or STREAMING item that isn't the service's current
                                    // item on this list is set to STOPPED.
                                    activity.cacheService.setCacheState(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // Now, update the selected track if we're playing the current track
                            if (isPlaylist && isSelected) {
                                // The selected track becomes STREAMING or PLAYING while the
                                // service plays, or PAUSED when paused; a stopped service leaves
                                // it alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setCacheState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setCacheState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setCacheState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completeness checks run, and the per-item loop
                    // skips any item that needs no change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem item = activity.cacheService.getCacheItem(url);
                                if (item.complete) {
                                    if (hasWiFi && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    // Reset the item to incomplete
                                    activity.cacheService.setComplete(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasWiFi && activity.cachedFileExists(item.fileName)) {
                                        // Set the state to complete
                                        activity.cacheService.setComplete(url, true);
                                    } else {
                                        // Reset the state to none
                                        activity.cacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boolean is autoboxed into the Object result for onPostExecute.
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The rows are redrawn only when the task finished uncancelled and changed something.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A broadcast receiver class for handling ringtone save results
     **/
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A load and an expansion both replace the playlist, apply the modes, sync it into the
            // service and show it. A load also saves the list back and refreshes the now-playing
            // display; an expansion stops the refresh animation.
            if ("com.ixlevan.usanews.Radio99659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. A service holding no
                // list also counts, so it receives the new list below.
                boolean isPlayingPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlayingPlaylist = true;
                    }
                }
                // Save the loaded contents
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat is always OFF; shuffle follows the saved preference.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in the static slot; null means nothing to apply.
                Playlist newContents = Radio99659_PlaylistManager.getLoadedPlaylist();
                // Use the new data set if there is one
                if (newContents != null) {
                    playlist = newContents;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first carries the service's current index and player state into the
                    // new list before the rows draw it.
                    syncServicePlaylist(playlist);
                    // Display the new data
                    updateList();
                    // Writes the loaded list back through the manager's SAVE action.
                    savePlaylist();
                    // Let the service know about the new data if it's playing
                    if (isPlayingPlaylist) {
                        // Hands the new instance to the service when it was holding this playlist
                        // or nothing.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Update the UI
                    updateNowPlaying();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlevan.usanews.Radio99659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist was loaded; expand it again
                refreshPlaylist();
            } else if ("com.ixlevan.usanews.Radio99659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as a load, without the save or the now-playing refresh.
                boolean isPlayingPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlayingPlaylist = true;
                    }
                }
                // Save the expanded contents
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newContents = Radio99659_PlaylistManager.getLoadedPlaylist();
                // Use the new data set if there is one
                if (newContents != null) {
                    playlist = newContents;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Set up the UI
                    updateList();
                    // Let the service know about the new data if it's playing
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped even when no contents arrived, so the spinner never stays on.
                stopRefreshAnimation();
            } else if ("com.ixlevan.usanews.Radio99659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usanews.Radio99659.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING stops the
                // refresh animation.
                String statusName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(statusName);
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
