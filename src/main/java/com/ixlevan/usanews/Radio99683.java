/*
 * Runs a radio screen that lists tracks, plays them through a bound AudioService and shows
 * playback in a bar of music controls. The playlist is either built straight from resource arrays
 * or, when expandable, loaded, expanded and saved as JSON by a separate playlist manager service.
 * That manager answers with local broadcasts, and the same mechanism carries state, position,
 * title and error updates from the audio service. Binding in onStart and unbinding in onStop
 * bracket everything that talks to the service, and once connected the activity may swap its list
 * for the service's own copy. Context-menu actions set a track as a ringtone, notification or
 * alarm sound after write-settings and storage permission steps; they also share a track,
 * download, cancel or delete its cached file, or fetch track info for a dialog.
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
 * Serves as the click listener for its own control buttons and as both listeners the playlist
 * adapter needs, so row taps and row context menus come back to methods of this class.
 */
public class Radio99683 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Equals 86,400,000 ms; the int product stays below the int limit of about 2.1 billion before
     * it widens to long. A normal onCreate passes it to loadPlaylist, and so does onRestart when
     * the manager reports a saved list.
     */
    private static final long PLAYLIST_EXPIRATION_TIME = 1000 * 60 * 60 * 24;	// 24 hours in milliseconds

    /**
     * getEventName lowercases this and appends "_event", so "Radio" yields "radio_event".
     */
    private static final String PLAYER_EVENT_CAT = "Radio";  // Should not contain any space

    /**
     * Extra key for the track position on play intents sent to the audio service; playTrack, the
     * play button and the autoplay-on-download intent all set it.
     */
    static final String TRACK_INDEX = "com.ixlevan.usanews.extra.TRACK_INDEX";

    // Request codes
    static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These codes equal SET_RINGTONE_REQUEST, SET_NOTIFICATION_SOUND_REQUEST and
     * SET_ALARM_SOUND_REQUEST (1, 2, 3). setRingtoneWithPermission passes the menu group as the
     * permission request code, and onRequestPermissionsResult maps that code back to a ringtone
     * type, so the two sets must stay equal.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;

    // Dialog id
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for showDialog: DIALOG_TRACK_INFO shows fetched track info, and this one shows an
     * indeterminate progress dialog whose onPrepareDialog starts the fetch.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int SET_RINGTONE_REQUEST = 1;
    /**
     * Context menu group ids. onContextItemSelected switches on the group, and each added item's
     * id holds the list position of its track, so the group picks the action and the id picks the
     * track.
     */
    private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int SET_ALARM_SOUND_REQUEST = 3;
    private static final int SHARE_TRACK_REQUEST = 4;
    private static final int TRACK_INFO_REQUEST = 6;
    private static final int AUTOPLAY_ON_DOWNLOAD_REQUEST = 11;
    private static final int DOWNLOAD_REQUEST = 12;
    private static final int CANCEL_DOWNLOAD_REQUEST = 13;
    private static final int PLAY_TRACK_REQUEST = 14;
    private static final int PLAY_TRACK_AND_ADJUST_PLAYLIST_REQUEST = 15;
    private static final int PAUSE_TRACK_REQUEST = 16;
    private static final int STOP_TRACK_REQUEST = 17;
    private static final int STOP_AND_DELETE_REQUEST = 18;
    private static final int DELETE_REQUEST = 19;

    // Other constants
    static final String LAST_URL_HTML_BAD7 = "LastBad7Html";
    /**
     * Keys in the activity's private preferences: saveListPosition writes all three, while
     * restoreListPosition reads only LIST_INDEX.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";

    private static boolean logEnabled = true;
    /**
     * Static, so one helper serves every instance of the activity; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    // Controls colors
    private int controlsBackgroundColor;			// from DynamicToolbarColor
    /**
     * Holds -1 until onCreate stores the value of AppUtils.getAppNameResId here; both share paths
     * pass it to AppUtils.getAppName to build the default share text.
     */
    int themeColor = -1;
    /**
     * Default tint until applyThemeColors replaces it, first with the toolbar theme color during
     * onCreate and later with the palette text color from onToolbarSwatchReady.
     */
    private int controlColor = 0xdfffffff;
    private int controlAccentColor = 0xdfffffff;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected and onStop leave the last reference in place, so nearly every caller
     * tests for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true only when the connection arrives, while serviceBindRequested marks a
     * bind already in flight so onStart and playTrack do not bind twice. onStop unbinds when
     * either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each flag gates both a context menu entry in onCreateItemContextMenu and the matching action
     * in onContextItemSelected; the initial values enable only the share entry.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundMenuEnabled = false;
    private boolean alarmSoundMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionShown = true;

    /**
     * Blink phase toggled by timeBlinker: false makes the next tick hide the time, and true makes
     * it show the time.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private Playlist playlist;

    /**
     * Created with the activity on the main thread; track info results are posted through it so
     * the dialog code touches views on that thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track position from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once by onServiceConnected or refreshPlaylistView, whichever first finds both the
     * service and the playlist ready.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved in
     * instance state and compared with R.string.no_track when playback stops.
     */
    private String statusText;

    // Music Controls
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    // Cache service
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheConnectionState cacheServiceHolder;

    // Pending ringtone request
    private int pendingRingtoneType = -1;
    /**
     * Ringtone request waiting on a permission step, with both values -1 when there is none. They
     * are set together and cleared together once the request runs, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Track info dialog
    View trackInfoView;
    /**
     * Scroll offset of the dialog's description. It is saved in instance state and reapplied by
     * onPrepareDialog, and showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. onPrepareDialog hides any row whose value is null or
     * empty, and all of them survive recreation through instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown and saved as
     * a parcelable, so a recreated activity restarts the fetch; it is cleared once a result or a
     * failure arrives.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewUrl compares against this to decide whether a live stream's info must be fetched again;
     * volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastLoadedUrl;
    /**
     * True when the resource arrays describe a list the playlist manager must expand. It selects
     * the load, expand and save handling in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh start that did not come from a notification. The first of
     * onServiceConnected or refreshPlaylistView that has both a service and a playlist then tries
     * to play track 0 and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    private MenuItem refreshItem;

    /**
     * Records that startRefreshAnimation ran before the menu existed, so onCreateOptionsMenu can
     * start the animation once it finds the refresh item; it also survives recreation through
     * instance state.
     */
    private boolean refreshPending;

    /**
     * Whether the refresh action stays in the options menu; it is true for expandable lists.
     */
    private boolean refreshAvailable;
    /**
     * True while the track info dialog should be shown. onPrepareDialog fills the view only when
     * it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Connection for the binds made in onStart and playTrack; Android delivers its callbacks on
     * the main thread, so they may touch views directly.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the steps below still test
            // audioService for null before they use it.
            Radio99683.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            // Remember binding state
            serviceBound = true;

            // Show state of the music controls
            updateMusicControls();
            // A paused track of this activity's list blinks the time display.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlinker();
            }

            // Push the playlist to the service
            if (playlist != null && audioService != null) {
                // Three cases: the service already holds a non-empty copy of this same list, so
                // the activity adopts that instance and both share its current index and state;
                // the service holds nothing, so it receives this list; or it holds a different
                // non-empty list, which is left alone.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Use the service's copy of the list
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter must point at the adopted instance too, or the rows would
                        // keep showing the discarded copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Check if a track should be playing
                // As in refreshPlaylistView, a track starts only when the service is stopped, or
                // paused on another playlist.
                boolean mayPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // A track requested by the intent takes precedence over the fresh-start autoplay
                // of track 0. Both flags are cleared even when mayPlay is false, so the request is
                // not retried later.
                if (autoPlayTrack >= 0) {
                    // An intent has asked to start a specific track
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio99683.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            // Remember binding state
            cacheServiceBound = true;

            // Specify the cache file and merge the activity's own cache file into it
            audioCacheService.selectFile("audio_cache.dat");
            // Order matters: the shared cache file is selected first, and only then is the
            // per-activity file merged into it and deleted.
            audioCacheService.mergeAndDeleteCache("Radio99683_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The flag and the holder are dropped, but audioCacheService keeps its last reference.
            Radio99683.this.cacheServiceBound = false;
            cacheServiceHolder = null;
        }
    };

    // Toggles the visibility of the current time
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility: since timeBlinkVisible starts false, the first tick
            // hides the time, the next shows it, and so on at the pace BlinkTimer sets.
            // stopTimeBlinker forces the view visible again.
            if (Radio99683.this.currentTimeView != null) {
                currentTimeView.setVisibility(Radio99683.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio99683.this.timeBlinkVisible = !Radio99683.this.timeBlinkVisible;
            }
        }
    });

    // Updates the seek bar and current time every second while playing
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            // While the service plays, each run repaints the position and reposts itself one
            // second later, on the seek bar when there is one and on the time view otherwise. Once
            // playback stops, the chain ends. A position of -1 means there is none and shows
            // "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio99683.this.positionUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio99683.this.positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the now-playing text for one item and wraps it in R.string.listening_to. Example:
     * title "Song", album "Live", artist "Band", year "1999" gives "Song (Live, Band, 1999)". With
     * only a year it gives "Song (1999)". A null item, or one with neither title nor url, gives an
     * empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    // Compile all info for the track in a single string
                    StringBuilder builder = new StringBuilder();
                    builder.append(title);
                    builder.append(" (");
                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ");
                            builder.append(artist);
                        }
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else {
                        if (hasArtist) {
                            builder.append(artist);
                            if (hasYear) {
                                builder.append(", ");
                                builder.append(year);
                            }
                        } else {
                            if (hasYear) {
                                builder.append(year);
                            }
                        }
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                // A shareable uri is appended after the title with a space, so the shared text
                // ends with the track's address.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                // With no title the text is the uri alone, and the shareable-uri step above is
                // skipped, so the uri is never added twice.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // Only non-empty text is wrapped in listening_to; an empty result lets the share callers
        // fall back to a message built around the app name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * The request is recorded first because the rationale and permission flows finish in callbacks
     * that read only the pending fields. With storage permission already granted, the sound is set
     * at once. Otherwise the request code is the menu group itself, which
     * onRequestPermissionsResult turns back into a ringtone type.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // Save the type and index of the pending request
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // Check if we have permission to save files
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We need to request permission to save files
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // We need to show a rationale for requesting the permission
                final String message = getString(R.string.file_save_permission_request);
                // One listener serves both buttons: OK requests the permission, and any other
                // button drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field rather than the parameter as the request
                                // code; both hold the same group value unless another request
                                // replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Radio99683.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Leaving the dialog with Back or by touching outside clears the pending request,
                // just as Cancel does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // We can just request the permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // We already have the permission
            switch (ringtoneType) {
                // Group constants map to RingtoneManager types here. Any other value does nothing,
                // but the pending request is still cleared below.
                case SET_RINGTONE_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset the pending request
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list. The answer arrives later as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter triggers
     * expandPlaylist. maxAge is passed through unchanged; the manager decides what an expired or
     * zero age means.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99683.PlaylistManager.action.LOAD", null, this,
                Radio99683_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99683_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called with fetched stream info, or with TrackInfo2.empty() from onPrepareDialog. It clears
     * the pending fields at once, then posts the dialog work so it runs on the handler's thread
     * after the current call returns.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Reset pending variables
        pendingPlaceholderReset();

        // Post the code for displaying the track info to the activity queue
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is removed rather than dismissed, so the next
                            // fetch creates a fresh one and onPrepareDialog runs again.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            final String lineSeparator = System.getProperty("line.separator");
                            // The test is by reference, so only the exact instance returned by
                            // TrackInfo2.empty() counts as no info. With info present, a non-empty
                            // description is placed under the title after a blank line.
                            if ((info != null) && (info != TrackInfo2.empty())) {
                                if (info.getDescription().length() > 0) {
                                    trackTitle = item.title + lineSeparator + lineSeparator +
                                            info.getDescription();
                                } else {
                                    trackTitle = item.title;
                                }
                                // Compile the stream status
                                int resId = (info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                                // Builds five lines: online or offline (a non-zero status means
                                // online), then current and unique listeners, peak listeners,
                                // maximum listeners and bitrate. For example, status 1 with 12
                                // current, 10 unique, 40 peak, 100 maximum and 128 bitrate gives
                                // the online line followed by those four formatted counts.
                                StringBuilder builder = new StringBuilder();
                                builder
                                        .append(getString(resId))
                                        .append(lineSeparator)
                                        .append(getString(R.string.metadata_current_listeners,
                                                Integer.valueOf(info.currentListeners),
                                                Integer.valueOf(info.uniqueListeners)))
                                        .append(lineSeparator)
                                        .append(getString(R.string.metadata_peak_listeners,
                                                Integer.valueOf(info.peakListeners)))
                                        .append(lineSeparator)
                                        .append(getString(R.string.metadata_max_listeners,
                                                Integer.valueOf(info.maxListeners)))
                                        .append(lineSeparator)
                                        .append(getString(R.string.metadata_bitrate,
                                                Integer.valueOf(info.bitrate)));
                                trackShoutcast = builder.toString();
                            } else {
                                trackTitle = item.title;
                                trackShoutcast = "";
                            }
                            // The remaining info is not available
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            trackDescription = item.description;
                            // Reset the description scroll position
                            trackInfoScrollY = 0;
                            // Show dialog
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            boolean newUrl = (isNewUrl(item.uri));
                        }
                    }
            );
        }
    }

    /**
     * Drops the fetch bookkeeping without cancelling the task; showTrackInfo calls it once a
     * result has arrived.
     */
    private void pendingPlaceholderReset() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be the same
     * object after onServiceConnected adopted it. It then saves the enum name under PLAYLIST_MODE,
     * where getShuffleMode reads it back with valueOf. commit writes synchronously, and a null
     * message, as the menu actions pass, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save in preferences
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display toast if requested
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }

    }

    /**
     * Same pattern as setShuffleMode, but the service is updated through its setRepeatMode, and
     * the saved name goes under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save in preferences
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display toast if requested
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }

    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument;
     * cancelListener covers leaving the dialog without pressing a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only when playing is true and the service is playing this activity's list; in
     * every other case play shows. For example, while the service plays another screen's list,
     * ready is false and play stays visible. The buttons are looked up on first use if onCreate
     * did not find them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean ready = playing && isPlayingCurrentPlaylist();
        {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                if (ready) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        }
        {
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                if (ready) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * True for any non-null url that differs from lastLoadedUrl. While lastLoadedUrl is still
     * null, every non-null url counts as new, and a null url never does.
     */
    private boolean isNewUrl(String url) {
        return ((url != null) && !url.equals(lastLoadedUrl));
    }

    /**
     * Needs the bound cache service to turn the stored name into a path. Without the service, or
     * with a null or empty name, the file counts as not cached.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Null or empty messages are ignored, so callers may pass an unset message freely.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Starts the write-settings path, used when canWriteSettings is false. OK opens the system
     * screen for this package with REQUEST_WRITE_SETTINGS. onActivityResult then retries
     * setRingtoneWithPermission with the pending values if the permission now holds, or clears
     * them if it does not.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Save request type and index
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Replaces the playlist in the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new list exist. When the service's list
        // equals the activity's current list, the index matching is skipped. When it is some other
        // list, the new list goes to the service only if isSamePlaylist says both describe the
        // same playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.equals((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if its item matches the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item and then by uri. For example, index 3 pointing at a moved
                    // track gives way to that track's new position, while a result of -1 leaves
                    // the new list's index alone.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Set the state in the new playlist to match the state in the old playlist
                newPlaylist.playerState = audioService.getState();
            }

            // Give the new playlist to the audio service
            audioService.setPlaylist(newPlaylist);
            // Player type 3 goes with every hand-off of a list to the service in this class, as in
            // playTrack, onClick and onServiceConnected.
            audioService.playerType = 3;
        }
    }

    /**
     * Looks the view up on first use; if the layout has no such view, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Also caches the seek bar it finds, which positionUpdater and the POSITION_CHANGED handler
     * then use; onStop clears the field again.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Does nothing without the time view, so a blink requested before the view is found never
     * runs.
     */
    private void startTimeBlinker() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stopping also makes the time visible again, because the last tick may have left it hidden.
     */
    private void stopTimeBlinker() {
        if (timeBlinker != null) {
            timeBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Text and text controls colors
    private void applyThemeColors(int swatchTextColor) {
        // A swatch color of -1 means there is no palette text color, so controlColor comes from
        // the toolbar theme's primary color; if the theme attribute resolves to 0, the earlier
        // value stays. The accent starts equal to controlColor and is replaced by the theme accent
        // when the theme resolves. Play, pause, stop, the title and the time are then tinted with
        // controlColor.
        int toolbarTheme;

        // A value of -1 means the color comes from the toolbar theme
        if (swatchTextColor == -1) {
            toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            }
        } else {
            // Use the text color resulting from the palette
            controlColor = swatchTextColor;
        }
        // Set the color for accents
        controlAccentColor = controlColor;
        toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlAccentColor = ThemeUtils.getAccentColor(this, toolbarTheme,
                    controlColor);
        }
        // Controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Status text and time
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        // Stop icon
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, an item that is not a live stream, and telephony available when the type is the phone
     * ringtone. Each failure shows a long toast and stops. Success hands the item, the list's
     * folder and the type to SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {

        // Check if the storage is mounted
        if (isExternalStorageMounted()) {

            Playlist theList = this.playlist;
            if (theList != null) {

                AudioItem item = null;
                if (theList.isValidIndex(trackIndex)) {
                    item = theList.getItem(trackIndex);
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        // Found a live stream - abort
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                        .show();
                        return;
                    }

                    // Check if possible to set as ringtone
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Found valid item - set ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", theList.folder);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                } else {
                    // Error getting item
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                    .show();
                }

            } else {

                // No playlist found
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                .show();
            }

        } else {
            // External storage not mounted - report error
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
            .show();
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives in instance state even
     * when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks the track as current in the activity's list, then reads the item back from the
     * adapter. A null item or a missing service leaves the index change as the only effect.
     */
    private void playTrack(int trackIndex) {

        // Set the requested track as the current in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Do nothing if get item failed
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {

            // Give the service the playlist and the player type
            audioService.setPlaylist(playlist);
            // The service receives this list every time, so tapping a row also moves the service
            // away from another screen's list.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // startService delivers the play action together with the index. The same intent then
            // serves for binding if no connection exists yet.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX, trackIndex);

            // Let the service know it should start a new track
            startService(intent);

            // Clearing the cached view makes updateMusicControls call setTrackTitle again with the
            // service's new now-playing text, since it sets the title only when this field is
            // null.
            trackTitleView = null;

            // Without a connection, onServiceConnected refreshes the controls later, so the method
            // returns here.
            if (!serviceBound) {
                // Request a service bind
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateMusicControls();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int inType) {
        int resId;
        switch (inType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + inType);
        }
        return getString(resId);
    }

    private static String getEventName() {
        return PLAYER_EVENT_CAT.toLowerCase() + "_event";
    }

    /**
     * Publishes an empty builder's list as the manager's current list through a static setter,
     * then sends EXPAND with the four resource array ids and the JSON file name, asking the
     * manager to save after expanding. The manager answers with PLAYLIST_EXPANDED or ERROR, and
     * both stop the refresh animation started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.ixlevan.usanews.Radio99683.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio99683_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio99683/radio_playlist_27";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the class name as the list id, the same id onCreate gives the list it builds
        // directly.
        expander.id = getClass().getName();

        Radio99683_PlaylistManager.setCurrentPlaylist(expander.build());

        // Load the track list
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio99683_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio99683_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99683_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio99683_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99683_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start the animation and wait for the expansion to complete
        startRefreshAnimation();
    }

    /**
     * Refreshes the playlist view from the current playlist.
     */
    private void refreshPlaylistView() {
        // Creates the adapter on the first call and swaps the list into it afterwards, then
        // scrolls to the saved position. Autoplay needs the service: without it nothing is
        // cleared, and onServiceConnected handles the pending start. A track plays only if the
        // service is stopped, or paused on another list, so a session of this list is never
        // interrupted.
        if (recyclerView == null) {
            return;
        }

        // Set the adapter for the list
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio99683));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A track requested by the intent wins over the fresh-start autoplay of track 0.
            if (autoPlayTrack >= 0) {
                boolean selectedList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !selectedList) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean selectedList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !selectedList) {
                    playTrack(0);
                }
            }
            // Reached only when the service and the list both exist and an autoplay request was
            // handled, whether or not it played.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.ixlevan.usanews.AudioActivity", MODE_PRIVATE);
    }

    /**
     * @return the shuffle mode set for the activity, or else the one of the current playlist
     * or of the audio service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Looks first at the saved preference, then at the activity's list, then at the service,
        // and falls back to SEQUENTIAL. For example, with no preference and no list but a service
        // set to SHUFFLE, the result is SHUFFLE. valueOf throws if the saved name matches no
        // constant.
        SharedPreferences preferences = getPlaylistPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Restores the list to the position saved by saveListPosition.
     */
    private void restoreListPosition() {
        // Reads the index stored by saveListPosition, defaulting to 0 so a first visit starts at
        // the top.
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int index = state.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the position of the list and the playlist state as preferences.
     */
    private void saveListPosition() {
        // Saves the first fully visible row. When no row is fully visible,
        // findFirstCompletelyVisibleItemPosition returns NO_POSITION and 0 is stored. The player
        // state name and current index are saved with it whenever a list exists, and nothing is
        // written before layoutManager exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's list is the same playlist as this one, as
     * Playlist.isSamePlaylist judges it; most control and broadcast handling depends on this
     * check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return !(telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Until onCreateOptionsMenu sets refreshItem the animation cannot start, so refreshPending
     * records the request for later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        refreshPending = (refreshItem == null);
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Shows the now playing text and current time if this activity's playlist is playing.
     */
    private void updateMusicControls() {
        // Does nothing unless the service plays this list. With a current track it shows the time
        // ("0:00" for -1) and, while playing, starts the once-per-second positionUpdater; without
        // one it just zeroes the time. The title is set only when trackTitleView is null, as it is
        // after playTrack or onStop clear it.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the playlist to JSON.
     */
    private void savePlaylist() {
        // The list is handed over through a static setter before the SAVE intent starts, since the
        // intent carries only the file name.
        Intent intent = new Intent("com.ixlevan.usanews.Radio99683.PlaylistManager.action.SAVE", null, this,
                Radio99683_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99683_playlist.json");
        Radio99683_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_REQUEST, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone item if enabled and device supports ringtones
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(SET_RINGTONE_REQUEST, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundMenuEnabled) {
                menu.add(SET_NOTIFICATION_SOUND_REQUEST, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundMenuEnabled) {
                menu.add(SET_ALARM_SOUND_REQUEST, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SHARE_TRACK_REQUEST, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99683_activity_title);
    }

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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // A request that was cleared in the meantime is not retried.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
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
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play gives the service this list and resumes at its current index, or at 0 without a
        // list, whichever list the service held before.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list, previous and next go to the service. Otherwise
            // only the list's current index moves and the rows are redrawn, so the change takes
            // effect at the next play.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles the mode: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // each with its toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // The mode cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the
            // playlist's current mode.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu. An id of -1 marks an
        // item this menu did not add and goes to the base class, as do unknown groups.
        int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case TRACK_INFO_REQUEST:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null) {
                        // Only the item is stored here; showing the progress dialog calls
                        // onPrepareDialog, which starts the fetch for it.
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case SET_RINGTONE_REQUEST:
                if (ringtoneMenuEnabled) {
                    // Write-settings is checked first; the storage permission step runs only once
                    // it holds.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_RINGTONE_REQUEST, trackPosition);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST, trackPosition);
                    }
                }
                break;
            case SET_NOTIFICATION_SOUND_REQUEST:
                if (notificationSoundMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_NOTIFICATION_SOUND_REQUEST, trackPosition);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, trackPosition);
                    }
                }
                break;
            case SET_ALARM_SOUND_REQUEST:
                if (alarmSoundMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_ALARM_SOUND_REQUEST, trackPosition);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST, trackPosition);
                    }
                }
                break;
            case SHARE_TRACK_REQUEST:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackPosition);
                        if (track != null) {
                            String nowPlaying = getNowPlayingText(track);
                            // An empty now-playing text falls back to listening_to built around
                            // the app name.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }

                            // Compile share intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case AUTOPLAY_ON_DOWNLOAD_REQUEST:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Builds a play intent that starts this track once its download finishes.
                        // It carries the position, player type 3, the list id, the manager's
                        // preferences prefix, the title when present and a PendingIntent that
                        // reloads the JSON list. Each PendingIntent gets its own code from
                        // RequestCodes.next(), so one request's intent does not match another's.
                        int tag = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = track.title;

                        // Intent that plays the track once it is downloaded
                        Intent intent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra(TRACK_INDEX, trackPosition);
                        intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio99683_PlaylistManager.getPrefsName());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.ixlevan.usanews.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio99683_PlaylistManager.createLoadIntent(this, "Radio99683_playlist.json");
                        intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent startIntent = PendingIntent.getService(this, tag, intent, 0);
                        if (startIntent != null) {
                            // A bound cache service queues the download directly with the autoplay
                            // intent; otherwise a DOWNLOAD intent with AUTOPLAY set to true
                            // carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(track.uri, false, true, startIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", startIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                            .show();
                        }
                    }
                }
                break;
            case DOWNLOAD_REQUEST:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Only downloadable tracks that are not live streams are fetched, through
                        // the cache service directly when it is bound and through a DOWNLOAD
                        // intent otherwise.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_REQUEST:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case PLAY_TRACK_REQUEST:
            // Both groups play the chosen track the same way.
            case PLAY_TRACK_AND_ADJUST_PLAYLIST_REQUEST:
                playTrack(trackPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_TRACK_REQUEST:
                // Pause and stop act only on the service's current track of this same list, so
                // choosing them on any other row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case STOP_TRACK_REQUEST:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case STOP_AND_DELETE_REQUEST:
                // If the row is the service's current track of this list, playback stops and its
                // stored progress resets to 0. Any other row only has its progress reset, which
                // needs the cache service. The rows are redrawn whenever either happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DELETE_REQUEST:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackPosition);
                    if (track != null) {
                        // Deletion goes through the bound cache service when available, and
                        // otherwise through a DELETE intent.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Register a broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Radio99683_activity_title);

        // Inflate the music controls into the view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);

            // Prevent an id from being set so the ids in the inflated layout stay in effect
            stub.setInflatedId(View.NO_ID);

            // inflate returns the new view; a null result hides the stub.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set handlers for the music controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the recycler that changes to its items do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            this.themeColor = AppUtils.getAppNameResId(this);
        }

        // Restore the track info state
        boolean dontPlaylistNow;
        // dontPlaylistNow becomes true when the dialog was showing or a fetch was pending; the
        // load below then passes a max age of 0 instead of 24 hours.
        if (savedState != null) {

            dontPlaylistNow = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = dontPlaylistNow;
            lastLoadedUrl = savedState.getString(LAST_URL_HTML_BAD7);

            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                dontPlaylistNow = true;
            }

            trackTitle = savedState.getString("TrackInfoTitle");
            trackAlbum = savedState.getString("TrackInfoAlbum");
            trackArtist = savedState.getString("TrackInfoArtist");
            trackYear = savedState.getString("TrackInfoYear");
            trackShoutcast = savedState.getString("TrackInfoShoutcast");
            trackDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // Track title
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh action
            refreshPending = savedState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedState.getBoolean("NeedRefreshAction");

            // Playlist
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            dontPlaylistNow = false;
        }

        Intent configurationIntent = getIntent();
        boolean autoStartRequested;
        if (configurationIntent != null) {
            autoPlayTrack = configurationIntent.getIntExtra("AutoPlayTrack", -1);
            autoStartRequested = configurationIntent.getBooleanExtra("fromNotification", false);
        } else {
            autoStartRequested = false;
        }

        // For example, a fresh launch not from a notification gives true, and track 0 starts once
        // the service and the list are ready; a recreation or a launch from a notification gives
        // false.
        autoPlayPending = (savedState == null && !autoStartRequested);

        // While the manager is already loading, no new load is sent, and the running one answers
        // through PlaylistManagerReceiver. Expandability is recomputed only on a fresh start,
        // since a restore has already read it from the bundle.
        if (Radio99683_PlaylistManager.isLoading(this)) {

            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio99683_track_types, R.array.Radio99683_track_files);
                refreshAvailable = playlistExpandable;
            }

            if (Radio99683_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio99683_track_types,
                    R.array.Radio99683_track_files);

            if (playlistExpandable) {

                // Load the saved playlist, reloading it if it has expired
                refreshAvailable = true;
                // A plain start passes 86,400,000 ms as the max age; a restore with the dialog up
                // or a pending fetch passes 0.
                loadPlaylist(!showingTrackInfo && !dontPlaylistNow ? PLAYLIST_EXPIRATION_TIME : 0L);

            } else {

                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable list needs no manager. It is built from the four resource
                // arrays with the saved shuffle mode, repeat OFF and the class name as id, then
                // shown at once.
                expander.folder = "Radio99683/radio_playlist_27";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio99683_track_files,
                        R.array.Radio99683_track_titles,
                        R.array.Radio99683_track_descriptions,
                        R.array.Radio99683_track_types);
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        }

        // Set the volume buttons for the audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad container; onDelayedAdLoad repeats this call.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the toolbar theme colors until the palette is ready
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                }
            }
            )
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }
            )
            .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch only when a task is running; the dialog is then
                    // removed, so it is rebuilt next time.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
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

        if (this.shareActionShown) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh action
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class overload that takes the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        // Clear any async task working on track info dialog
        if (pendingTask != null) {
            // Cancels any running fetch, allowing interruption.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The service reference is dropped here; onStop has already unbound it.
        audioService = null;
        stopTimeBlinker();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemSelected;

        switch (item.getItemId()) {

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemSelected = true;
            break;

        case R.id.refresh:
            // The list position is saved before the expansion, so refreshPlaylistView scrolls back
            // to it when PLAYLIST_EXPANDED arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            itemSelected = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemSelected = true;
                break;
            }
            itemSelected = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemSelected = true;
                break;
            }
            itemSelected = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemSelected = true;
                break;
            }
            itemSelected = false;
            break;

        case R.id.share: {
                // The text comes first from the service's now-playing text, unless it equals
                // R.string.no_track, plus the current item's shareable uri; failing that, from
                // this list's current item; failing that, from a message with the app name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                // Use a default message if there is nothing to share
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                // Compile share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
            }
            itemSelected = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemSelected = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemSelected = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            itemSelected = true;
            break;

        default:
            itemSelected = false;
            break;
        }

        return itemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position and playlist state
        saveListPosition();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
                showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
                showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
                showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // An empty description hides its heading, divider and text, the same way
                // showTrackInfoRow hides other rows.
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the description
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio99683.this.trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A fetch starts each time the progress dialog is prepared, including after a restore.
            // Live streams use StreamInfoTask, assets use AssetInfoTask and anything else uses
            // RemoteInfoTask. Streams report through showTrackInfo, files through Radio99683TrackInfoCallback.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream is fetched only when isNewUrl says its url differs from
                // lastLoadedUrl; otherwise the dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio99683StreamInfoListener(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback callback = new Radio99683TrackInfoCallback(this, item);
                // An asset is opened from the app's assets under the list's folder, and any other
                // item is fetched by url.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio99683/radio_playlist_27";
                        // Example: folder "Radio99683/radio_playlist_27" and url "a.mp3" give
                        // "Radio99683/radio_playlist_27/a.mp3". A null or empty folder leaves the
                        // url as it is. Without a playlist the folder of this activity's list is used.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened lands here, and the pending state is
                        // cleared before the dialog shows without info.
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        // The empty-info dialog is posted so it runs after this prepare call
                        // returns and the progress dialog is up. Radio99683ShowTrackInfoRunnable then removes the
                        // progress dialog.
                        if (handler != null) {
                            handler.post(new Radio99683ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(callback);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after a restore without one, the progress dialog
            // is removed on the next loop pass instead of staying open, and a toast says so.
            if (handler != null) {
                handler.post(new Radio99683ErrorRunnable(this));
            }
        }
    }

    /**
     * Shows the heading, divider and text for a non-empty value and hides all three otherwise;
     * views missing from the layout are skipped. trackInfoView must already exist.
     */
    private void showTrackInfoRow(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission. An empty grantResults array means the
        // request was cancelled, and like a denial it sets nothing.
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // If request is canceled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Always reset the pending values
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // Check expansion status
            PlaylistStatus status = Radio99683_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_EXPIRATION_TIME);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change and cleared again in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being fetched
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString(LAST_URL_HTML_BAD7, lastLoadedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the track info
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Refresh action
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);

        // Playlist
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // START with player type 3, bound with BIND_AUTO_CREATE, creates the service if
            // needed; the connection callback finishes the setup.
            Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Register the broadcast receiver for the service messages
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the broadcast receiver for the set ringtone messages
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the broadcast receiver for the playlist manager messages
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.Radio99683.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99683.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99683.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateMusicControls();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Radio99683_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel the cache task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // An established or pending connection is unbound.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        // Unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Reset some subviews
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            controlsBackgroundColor = toolbarColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        int layoutId = R.layout.audio_main;

        this.setContentView(layoutId);
    }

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
     * Handles the manager's replies. A loaded or expanded list replaces the activity's list, keeps
     * the current shuffle mode with repeat OFF, and is synced into the service. A failed load
     * starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usanews.Radio99683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Remember if the service is playing this playlist
                boolean inPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // inPlaylist was computed above against the old list, before the replacement: it
                // is true when the service has no list or holds the same playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace playlist
                Playlist loaded = Radio99683_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order is: sync the new list into the service while keeping its current
                    // track, redraw the rows (which may autoplay), save the JSON, then hand the
                    // list to the service again if it was playing this one.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    if (inPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateMusicControls();
                    // A paused session of this list restarts the time blinker after the controls
                    // have been refreshed.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlinker();
                    }
                }
            } else if ("com.ixlevan.usanews.Radio99683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.ixlevan.usanews.Radio99683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Remember if the service is playing this playlist
                boolean inPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace playlist
                Playlist expanded = Radio99683_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same replacement as for a loaded list, but without a save, since the expand
                    // request already asked the manager to save.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (inPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Enable the refresh button
                stopRefreshAnimation();

            } else if ("com.ixlevan.usanews.Radio99683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.usanews.Radio99683.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra holds an enum name parsed with valueOf, and only
                // ERROR_EXPANDING has an effect.
                String statusText = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives messages from the AudioService indicating the current state and position
    // of the player
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is ignored unless the service plays this activity's list, so another
            // screen's playback leaves these controls alone.
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing this activity's playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);

                // The STATE extra holds a PlaybackState name. Preparing shows the new title and
                // zeroes the progress; Stopped resets the progress and clears the title; Playing
                // restarts the position updates; Paused shows play and blinks the time. The rows
                // are redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlinker();
                        // For example, after a stop a title such as the listening_to text is
                        // blanked, while one that already equals no_track stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateMusicControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlinker();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlinker();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek bar exists only after resetProgress has found it, so without it only
                // the time text moves.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives while the service is
                // stopped blanks the title instead, unless the title already reads no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Syncs the cache states of the playlist items with the cache and audio services
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads every field through it.
         */
        Radio99683 owner;

        @Override
        protected Object doInBackground(Object[] unused) {
            // Becomes true when any cache state changes, so onPostExecute redraws the rows.
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null) {

                // Both flags come from NetworkState.isConnected; wifiConnected gates the
                // cached-file checks, and isOnline gates queued downloads.
                boolean wifiConnected = NetworkState.isConnected();
                boolean isOnline = NetworkState.isConnected();

                if (owner.audioService != null) {

                    // Determine if the service is playing this list
                    Playlist subset = owner.playlist;
                    boolean isCurrentPlaylist = subset.isSamePlaylist(owner.audioService.getPlaylist());

                    // For another list, the current item is AudioItem.empty(), and each row's
                    // isSameAs is tested against it.
                    AudioItem currentItem = (isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());

                    AudioCacheService service = owner.audioCacheService;

                    int count2 = owner.playlist.size();
                    int i2;
                    for (i2 = 0; i2 < count2 && !isCancelled(); i2++) {

                        AudioItem item2 = owner.playlist.getItem(i2);
                        if (item2 != null) {

                            String url2 = item2.uri;
                            boolean isCurrentItem2 = item2.isSameAs(currentItem);

                            // Only tracked urls are reconciled. A complete entry whose file is no
                            // longer found, or that is checked while not connected, becomes
                            // incomplete. A DOWNLOADED but incomplete entry becomes complete when
                            // the file is there and the device is connected, and NONE otherwise.
                            if (service.isTracked(url2)) {

                                CacheItem cacheItem2 = service.getCacheItem(url2);

                                if (cacheItem2.complete) {
                                    if (wifiConnected && owner.isCachedFile(cacheItem2.fileName)) {
                                        // Still cached - no change
                                    } else {
                                        service.setComplete(url2, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (wifiConnected && owner.isCachedFile(cacheItem2.fileName)) {
                                            service.setComplete(url2, true);
                                        } else {
                                            service.setCacheState(url2, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem2.state;

                                // A queued entry starts downloading when the device is online,
                                // unless the item is a live stream or cannot be downloaded.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    // Download the file
                                    if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                        service.downloadFile(item2.uri);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on any row that is not the
                                    // service's current track of this list is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem2) {
                                        // Stop if playing but not the current track
                                        service.setCacheState(url2, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Set the state of the current item from the audio service
                            if (isCurrentPlaylist && isCurrentItem2) {

                                // The current row copies the service's state: STREAMING or PLAYING
                                // while playing, PAUSED while paused; a stopped service leaves the
                                // row unchanged.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service.setCacheState(url2, CacheItem.CacheState.STREAMING);
                                    } else {
                                        service.setCacheState(url2, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;

                                } else if (owner.audioService.isPaused()) {
                                    service.setCacheState(url2, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }

                        }

                    }

                } else {

                    // Without the audio service only the complete and DOWNLOADED reconciliation
                    // runs, and play states are left as they are.
                    int count2 = owner.playlist.size();
                    int i2;
                    for (i2 = 0; i2 < count2 && !isCancelled(); i2++) {

                        AudioItem item2 = owner.playlist.getItem(i2);
                        if (item2 != null) {

                            String url2 = item2.uri;

                            if (owner.audioCacheService.isTracked(url2)) {

                                CacheItem cacheItem2 = owner.audioCacheService.getCacheItem(url2);

                                if (cacheItem2.complete) {
                                    if (wifiConnected && owner.isCachedFile(cacheItem2.fileName)) {
                                        // Still cached - no change
                                    } else {
                                        owner.audioCacheService.setComplete(url2, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (wifiConnected && owner.isCachedFile(cacheItem2.fileName)) {
                                            owner.audioCacheService.setComplete(url2, true);
                                        } else {
                                            owner.audioCacheService.setCacheState(url2, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }

                        }

                    }

                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;

            }

            // Return true if any cache states have changed
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {

            // Refresh the view if anything changed and not cancelled
            Boolean changed = (Boolean) result;
            // The Boolean result is unboxed here, and a cancelled task never redraws the rows.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
