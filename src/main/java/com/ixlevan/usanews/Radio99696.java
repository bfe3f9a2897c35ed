/*
 * Shows this screen's radio playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService that plays it. The playlist comes from the playlist
 * manager service: a LOAD or EXPAND request goes out, a local broadcast comes back, and
 * PlaylistManagerReceiver stores the result in the playlist field, passes it to the audio service
 * and refreshes the list. Clicks and context-menu actions send intents to AudioService or
 * AudioCacheService, and the service's state, position and title broadcasts update the seek bar,
 * time text, buttons and title. onStart binds the service and registers the three receivers, and
 * onStop unbinds them, saves the playlist and stops the progress and blink loops. Track info uses
 * two dialogs: showDialog(3) starts a fetch in onPrepareDialog, and its callback reaches
 * showTrackInfo, which fills the fields and opens dialog 2.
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
 * Displays a list of audio tracks and an audio playback UI.
 */
public class Radio99696 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the audio service's local broadcasts. onStart registers it for STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR, and onStop unregisters
     * it. Each action has its own branch, and the branch returns once it has updated the views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this activity's playlist,
            // so playback started from another screen cannot move this seek bar or title. The
            // check is also false before binding finishes, while audioService is still null.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no AudioService.PlaybackState.
                // The service must send one of the enum names exactly.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading. The title comes from the service, and the pause
                    // button is requested (it shows only if the playlist matches). The time view
                    // stops blinking and stays visible, and the progress restarts from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On stop, the title is cleared unless it already holds the no_track text, so
                    // that message stays on screen. For example, a title of "Listening to X"
                    // becomes "", while the no_track text is left as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi restarts the once-a-second progress loop, because
                    // progressUpdater stops rescheduling itself as soon as isPlaying turns false.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // While paused, the elapsed time blinks. This continues until a later
                    // Preparing, Stopped or Playing state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change, the rows are rebound so the adapter can redraw them from
                // the new service state. recyclerView is set in onCreate before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position extra defaults to 0 when missing. Without a seek bar, only the
            // time text moves. The seekBar field is filled lazily by resetProgress and cleared in
            // onStop.
            if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            // A missing or empty text shows the no_track string. When the service is stopped and
            // the title is not the no_track text, a non-empty text is replaced by "", so a stopped
            // player keeps a blank title instead of showing the last track again.
            if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR reaches the body. A non-null message replaces the track title and is kept
            // in statusText, so it survives a rotation through onSaveInstanceState.
            if (!"com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's local broadcasts, registered in onStart for PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED, PLAYLIST_SAVED, PLAYLIST_EXPANDED and ERROR. The manager hands the
     * playlist over through its static getCurrentPlaylist, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;

            if ("com.ixlevan.usanews.Radio99696.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The audio service keeps its own playlist when there is no service, or when it
                // already holds a playlist that isSamePlaylist says differs from the current one.
                // Loading this screen's list then cannot replace playback that another playlist
                // started.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // A freshly loaded playlist always starts with repeat OFF. Its shuffle mode comes
                // from the saved PLAYLIST_MODE preference, falling back to the previous playlist's
                // mode through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio99696_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList. That way, refreshList's
                    // autoplay check compares against the playlist the service now holds, and the
                    // service keeps its current track index when the track also exists in the new
                    // list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is written back straight away. The EXPANDED branch skips
                    // this step, because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        // audioService cannot be null here, because updateService is set to false
                        // whenever the service is missing.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A rebind or reload while paused has to restart the blinking, since the
                    // Paused broadcast was sent before this screen was listening.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so the playlist is rebuilt from the track
            // resource arrays. The result comes back as PLAYLIST_EXPANDED.
            if ("com.ixlevan.usanews.Radio99696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like PLAYLIST_LOADED but without saving. The refresh spinner is hidden even
            // when the manager has no playlist, so a failed expansion does not leave it spinning.
            if ("com.ixlevan.usanews.Radio99696.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio99696_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
                return;
            }
            // Only ERROR reaches the body. valueOf throws if the STATUS extra is not a
            // PlaylistStatus name. Only ERROR_EXPANDING has an effect: it hides the refresh
            // spinner that expandPlaylist showed.
            if (!"com.ixlevan.usanews.Radio99696.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usanews.Radio99696.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!"com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean enabled = true;
    /**
     * Shared helper used by isParentReachable to decide whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared against the no_track string by the receivers.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected and cleared in onDestroy. Until
     * the service connects it is null, and most callers check for that first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Cache service set by cacheConnection. Without it, downloads and deletes are sent as intents
     * to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task. onStop cancels it so it does not run on after the
     * screen is gone.
     */
    private PrepareCacheTask prepareTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved and restored across recreation, and
     * reset to 0 for each new dialog in showTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by setTrackInfoFields, shown by onPrepareDialog, and
     * saved under matching keys in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), and cleared by
     * showTrackInfo, by cancelling the progress dialog, by a failed asset open and in onDestroy.
     * While set, it is saved as GettingTrackInfo so onCreate knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch for pendingTrackItem. Cancelling the progress dialog or destroying the
     * activity cancels it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewTrackInfo and saved under LastBad7Html. It is volatile because it may be
     * read from a background thread.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when the track resources make the playlist expandable. In that case the playlist goes
     * through the manager's load, save and expand cycle instead of being built directly in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. Whichever of refreshList and
     * onServiceConnected first has both a playlist and a service consumes it, and plays track 0
     * when the service is idle.
     */
    private boolean autoPlayPending;
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu calls showRefreshSpinner again when this is set.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean refreshActionNeeded;
    /**
     * True while the track info dialog is open. It is cleared by the OK button or by cancelling,
     * and saved so the dialog's state survives rotation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It may be replaced by the service's own instance in
     * onServiceConnected so both sides share one current index.
     */
    private Playlist playlist;
    private CacheConnectionState cacheBinder;
    /**
     * Found lazily by resetProgress and cleared in onStop. While it is null, progress updates
     * change only the time text.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText. Besides showing the time, it is the view that progressUpdater
     * is posted to and removed from.
     */
    private TextView timeView;
    /**
     * Cleared by playTrack and onStop. The next setTrackTitle looks the view up again, and
     * updatePlaybackUi refreshes the title from the service only while this field is null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset. onCreate fills it from AppUtils.getAppNameResId, and both share actions pass
     * it to AppUtils.getAppName.
     */
    int themeColor = -1;
    /**
     * Request code of the pending ringtone action (1 ringtone, 2 notification, 3 alarm), or -1
     * when none is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist position of the chosen item, because both permission request methods
     * store their position argument here. -1 means none.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the playback controls and texts. applyToolbarColor replaces it with the given
     * colour or the theme's primary colour.
     */
    private int controlColor = -536870913;
    private int controlSecondaryColor = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. onStop unbinds when
     * this or bindingInProgress is set, so a bind still in progress is undone too.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * These flags gate both which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Current phase of the blink: true when the last tick hid the time view.
     */
    private boolean timeHidden = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from fetch callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1. It wins over autoPlayPending and is
     * reset to -1 once it has been tried.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. A null result leaves audioService
            // null, which every check below allows for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds this same playlist, its instance is adopted so the list
            // and the service share one current index. If the service holds a different non-empty
            // playlist, it is left alone. If it holds none or an empty one, it receives this
            // playlist without autoplay.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track requested through the AutoPlayTrack extra takes precedence over the
                // default autoplay of track 0. Both requests are consumed here so refreshList does
                // not repeat them. playTrack replaces the service's playlist even if another one
                // was loaded.
                // As in refreshList, autoplay starts only if the service is stopped, or paused on
                // another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag changes. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Stores the cache service, then selects audio_cache.dat before calling
            // mergeAndDeleteCache with this screen's cache file name. The selection comes first so
            // the merge has its target set.
            Radio99696.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio99696.this.cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio99696_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Radio99696.this.cacheBound = false;
            // Both the bound flag and cacheBinder are dropped when the cache service goes away.
            cacheBinder = null;
        }
    };

    // Toggles the elapsed time text while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible. timeHidden records the
            // phase so the next tick inverts it.
            if (timeView != null) {
                timeView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Refreshes the seek bar and time once a second. It reschedules itself only while isPlaying is
     * true, so the loop ends on its own when playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * True only for MEDIA_MOUNTED. A read-only mount reports a different state and counts as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Gives "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * With a title, non-empty artist, album and year are appended in brackets, joined by ", ". For
     * example, title "Song", artist "Band" and album "Live" give "Song (Band, Live)". A remote
     * item then gets " " and its uri appended. With no title, the uri is used alone. The text is
     * wrapped in listening_to, or is empty when there is none.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example with only a year: title "Song" and year "1999" give "Song (1999)". With
                // no artist, album or year, the title is used without brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder details = new StringBuilder();
                    if (hasArtist) {
                        details.append(artist);
                    }
                    if (hasAlbum) {
                        if (details.length() > 0) {
                            details.append(", ");
                        }
                        details.append(album);
                    }
                    if (hasYear) {
                        if (details.length() > 0) {
                            details.append(", ");
                        }
                        details.append(year);
                    }
                    title = title + " (" + details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the playlist manager to load the saved playlist file. MAX_AGE_MILLISECS is 86400000 (24
     * hours) from onCreate and onRestart, or 0 when track info was pending. The reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99696.PlaylistManager.action.LOAD", null, this,
                Radio99696_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99696_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a fetch finishes, possibly off the UI thread. The task and pending item are
     * cleared at once, and the dialog work is posted to the handler. There, the progress dialog
     * (3) is removed, the fields are filled, the scroll is reset, and dialog 2 is shown with
     * showingTrackInfo set so a rotation restores it.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoFields(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * The stream details are shown only for real metadata; the check compares against the
     * TrackInfo2.empty() instance by reference. With a stream title, the title becomes item
     * title, two line separators, then the stream title. A status other than 0 counts as
     * online. Artist, album and year are always reset to "", so onPrepareDialog hides those
     * sections.
     */
    private void setTrackInfoFields(AudioItem item, TrackInfo2 metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getDescription().length() > 0
                    ? item.title + separator + separator + metadata.getDescription()
                    : item.title;
            // The stream block has five lines in this order: online status, current and unique
            // listeners, peak listeners, maximum listeners, bitrate. For example, status 1 picks
            // the online string and status 0 picks offline.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The mode is set on both the local playlist and the service's playlist, which may be the same
     * object. It is then stored as PLAYLIST_MODE, which getPlaylistMode reads first. The menu
     * items pass null and switch silently, while the shuffle indicator passes a message that is
     * shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through setRepeatMode instead of a field write. The mode is
     * also stored under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist. For example, playing true while the service plays another
     * playlist still shows play. Missing buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks that the file exists at the
     * path the service builds for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the audio service, keeping the track that is currently playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service already holds an object equal to the current playlist field, the
                // index search is skipped. If the service's playlist differs in identity according
                // to isSamePlaylist, the method returns without giving the service anything.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the service's current item.
                    // Otherwise the current item is searched in the new playlist, first as an item
                    // and then by uri. For example, a track whose uri moved from position 2 to 5
                    // ends at index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end, leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state, so savePlaylistState
                // records the real state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True for a non-null value that differs from lastTrackInfoHtml. For example, with
     * lastTrackInfoHtml null, any stream uri counts as new, and a null uri never does.
     */
    private boolean isNewTrackInfo(String html) {
        boolean b = (html != null && (!html.equals(lastTrackInfoHtml)));
        return b;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String s = getString(R.string.Radio99696_activity_title);
        return s;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        boolean b = helper.isParentReachable(this, "material");
        return b;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * From Android M on, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite. Earlier releases need no runtime check, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True when there is no TelephonyManager or when the phone type is not NONE. A Wi-Fi-only
     * tablet reports PHONE_TYPE_NONE and gets false, which blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its result
     * code is not used. Instead, canWrite is checked again, and when it passes with a request
     * still pending, the flow continues with the storage permission step. Otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * OK and Cancel share one listener that tells them apart by which. The cancel listener covers
     * back presses and taps outside, so every exit path reaches the caller.
     */
    private void showPermissionDialog(
            final String message,
            final DialogInterface.OnClickListener choiceListener,
            final DialogInterface.OnCancelListener cancelListener
    ) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, choiceListener)
                .setNegativeButton(android.R.string.cancel, choiceListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The request is stored before the dialog appears so onActivityResult can resume it. OK opens
     * the system write-settings page for this package with request code 50. Cancel or dismiss
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettings =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettings.setData(Uri.parse("package:com.ixlevan.usanews"));
                                startActivityForResult(writeSettings, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound: storage write permission. If it is missing, the request goes
     * either through a rationale dialog or straight to the system. The request code (1, 2 or 3)
     * comes back in onRequestPermissionsResult. If it is already granted, the action runs now and
     * the pending request is cleared.
     */
    private void requestRingtonePermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                showPermissionDialog( getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingPermissionRequest is used as the
                                        // request code, so onRequestPermissionsResult sees the
                                        // same 1, 2 or 3.
                                        ActivityCompat.requestPermissions(
                                                Radio99696.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionRequest);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(final DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * One Toast is reused, so quick messages replace each other's text instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * -1 means resolve the colour from the toolbar theme's primary colour. If the theme has no
     * such attribute, controlColor keeps its previous value. The resulting colour tints the play,
     * pause and stop icons, the title and the time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        controlSecondaryColor = controlColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlSecondaryColor = ThemeUtils.getAccentColor(this, toolbarTheme,
                    controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid item, not a live stream,
     * and telephony when setting a ringtone. Each failure shows a long toast and stops. On
     * success, SetRingtoneService receives the item, the playlist folder and the ringtone type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use. Until it exists, text is silently dropped.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * The local index is set first. The service is started only if the adapter has an item at
     * index and the service is known. The playlist is pushed without autoplay, and a play intent
     * names the track.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the view reference makes the next updatePlaybackUi take the title from the
            // service. If the service is not bound, binding with the same intent lets
            // onServiceConnected refresh the UI later.
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * The text is stored even when the view cannot be found, so it can still be saved and
     * restored.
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
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * The manager's current playlist is seeded with an empty playlist that has this screen's
     * folder, id, shuffle mode and repeat OFF. The EXPAND intent then names the resource arrays
     * for files, titles, descriptions and types, and asks for a save afterwards. The spinner shows
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99696.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio99696_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio99696/radio_playlist_40";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio99696_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio99696_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio99696_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99696_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio99696_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99696_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The adapter is created on the first call and only gets the new playlist afterwards. The list
     * then scrolls to the saved position. Autoplay is tried only when both a playlist and a
     * service exist. Otherwise the request stays pending for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio99696));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A requested track wins over default autoplay. Both requests are cleared after one
            // attempt, even if the service was busy and nothing was played.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file shared by the shuffle and repeat settings. Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usanews.AudioActivity", 0);
    }

    /**
     * The saved preference wins, and valueOf throws if the stored text is not a ShuffleMode name.
     * Without a saved value, the mode comes from the current playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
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

    /**
     * Uses this activity's own preferences file. Position 0 is used when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's player state and current index. Writing the state calls name() on playerState, so
     * it must not be null here.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Does nothing until the time view has been found. Once stopped, the time is forced visible so
     * it is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeView != null) {
            blinkTask.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * False when the service or the playlist is missing. Otherwise it compares identities with
     * isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request so onCreateOptionsMenu can replay it.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshProgressPending = pending;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Acts only when the service is on this playlist. The title is refreshed only while
     * trackTitleView is null, for example right after playTrack or onStop cleared it, because
     * setTrackTitle then finds the view again.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    // Any pending run is removed first, so only one loop runs.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes to the manager through its static holder before SAVE starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99696.PlaylistManager.action.SAVE", null, this,
                Radio99696_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99696_playlist.json");
        Radio99696_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play always pushes this playlist to the service and starts from its current index, or
        // index 0 without a playlist, so it also takes playback over from another playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        Radio99696.this, audioService.getClass());
                startIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX",
                        playlist != null
                                ? playlist.getCurrentIndex()
                                : 0);
                startIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getPauseAction(), null,
                        Radio99696.this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null,
                        Radio99696.this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, it moves tracks itself. Otherwise only the
            // local current index moves, and the list is redrawn to show it.
            if (isPlayingCurrentPlaylist()) {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null,
                        Radio99696.this, audioService.getClass());
                startService(startIntent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(Radio99696.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null,
                        Radio99696.this, audioService.getClass());
                startService(startIntent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(Radio99696.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or a null mode
            // counts as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode
                    : Playlist.RepeatMode.OFF;
            switch  (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // onCreateItemContextMenu uses the playlist position as each entry's item id, and the
        // group id selects the action. Handled groups return true. Other groups, and id -1, go to
        // the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // The item is stored first because showDialog(3) reaches onPrepareDialog, which
                // reads pendingTrackItem to start the fetch.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Two permission steps in order: write settings first when it is not yet granted,
                // then storage. Each step resumes the next, carrying the request code and the
                // position.
                case 1:
                    // Set as ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareAllowed) {
                        // The share text comes from buildNowPlayingText for the chosen row. When
                        // that is empty, listening_to with the app name is used instead.
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(itemId);
                            if (item1 != null) {
                                String message = buildNowPlayingText(item1);
                                if (message.length() == 0) {
                                    String appName = AppUtils.getAppName(this, themeColor);
                                    message = getString(R.string.listening_to, appName);
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast toast = Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // Builds a PLAY intent for this row with the player type, playlist id, manager
                // prefix, optional title, and a pending intent that reloads the playlist. It is
                // wrapped in a PendingIntent for the cache service to fire once the download is
                // done. Each PendingIntent gets a fresh request code, so two downloads do not
                // share one.
                case 11:
                    // Download the track and play it once it is cached
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio99696_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio99696_PlaylistManager.createLoadIntent(this,
                                    "Radio99696_playlist.json");
                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With a bound cache service the download is queued directly.
                                // Otherwise a DOWNLOAD intent carries the uri, the autoplay flag
                                // and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same eligibility as the entry above (downloadable and not a live stream), but
                // without autoplay.
                case 12:
                    // Download the track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                        null,
                                        Radio99696.this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. Without it, nothing happens.
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play
                    playTrack(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so another playlist's playback cannot be paused from here.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Radio99696.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Radio99696.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // For the current track, playback stops before the saved progress goes back to 0.
                // For any other track, only the progress is reset. The list is redrawn only if
                // something changed.
                case 18:
                    // Reset the track's progress
                    if (audioService != null && playlist != null) {
                        boolean statusChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            statusChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            statusChanged = true;
                        }
                        if (statusChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache service, or sends a DELETE intent to
                // AudioCacheService when it is not bound.
                case 19:
                    // Delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE",
                                        null,
                                        Radio99696.this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99696_activity_title);

        // The radio controls layout is inflated into the stub. NO_ID lets the inflated root keep
        // the id from its own layout. If inflation gives nothing, the stub is hidden.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            View controls = musicStub.inflate();
            if (controls == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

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

        // The list and its layout manager are set up before any playlist arrives, because
        // refreshList and the receivers expect recyclerView to exist.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoFetched = false;

        // On recreation, the dialog state, the pending info item, the title and the refresh flags
        // come back. A pending item sets trackInfoFetched, which later drops the playlist load's
        // maximum age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoFetched = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        boolean fromNotification = false;

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is requested only on a fresh launch that did not come from a notification.
        // Recreating after a rotation never starts playback on its own.
        autoPlayPending = false;

        if (savedInstanceState == null) {
            if (!fromNotification) {
                autoPlayPending = true;
            }
        }

        // While the manager is already loading, no second load starts. On a fresh create, the
        // expandable flags are still computed, and the spinner shows if the manager is expanding.
        if (Radio99696_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                                R.array.Radio99696_track_types,
                                R.array.Radio99696_track_files);
            }

            if (Radio99696_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // Expandable playlists are loaded asynchronously with a 24-hour maximum age, or 0 when
            // track info was pending or showing. Other playlists are built right here from the
            // resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Radio99696_track_types,
                            R.array.Radio99696_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;

                long max = !trackInfoFetched && !showingTrackInfo
                        ? 86400000L
                        : 0L;
                startPlaylistLoad(max);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio99696/radio_playlist_40";
                Playlist.PlaylistExpander resourceBuilder = builder
                        .addTracks(this,
                                R.array.Radio99696_track_files,
                                R.array.Radio99696_track_titles,
                                R.array.Radio99696_track_descriptions,
                                R.array.Radio99696_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                resourceBuilder.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.repeatMode = repeatMode;
                String name = Radio99696.this.getClass().getName();
                resourceBuilder.id = name;
                Playlist build = resourceBuilder.build();
                playlist = build;
                refreshList();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        Radio99696.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info, and its OK button and cancel both clear showingTrackInfo. Dialog
     * 3 is an indeterminate progress dialog. Cancelling it stops the running fetch and removes the
     * dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override public void onClick(
                                            final DialogInterface dialogInterface,
                                            final int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
                dialog = getTrackInfoDialog;
                getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                getTrackInfoDialog.setIndeterminate(true);
                getTrackInfoDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(final DialogInterface dialogInterface) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown as an action with the share
        // icon. Otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Its reference is stored so the
        // spinner can expand it, and a spinner requested earlier is shown now.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean b = super.onCreateOptionsMenu(menuInflater, menu, false);
        return b;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * The fetch is cancelled and references dropped so late callbacks find no item or service.
     */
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
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        Intent share = null;
        int itemID = item.getItemId();
        switch (itemID) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG);
                toast.show();
                result = true;
                break;
            // The list position is saved before expanding, because the reload calls refreshList,
            // which scrolls to the saved position.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.share:
                String message = "";
                // With a track in the service, the text is listening_to with its now-playing text
                // (unless that is the no_track string), then a space and the uri when it can be
                // shared. For example, "Listening to News" plus a stream uri gives both, separated
                // by one space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (message.length() > 0) {
                                message = message + " ";
                            }
                            message = message + audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // Without a service track, the text is built from the playlist's current item.
                    // If that text is also empty, the app name is used.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    String appName = AppUtils.getAppName(this, themeColor);
                    message = getString(R.string.listening_to, appName);
                }
                share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio99696.this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            // These leave result false, so the superclass still handles the item after the mode
            // changes.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }

        if (result) {
            return result;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so restoreListPosition has
        // a value on the next refresh.
        savePlaylistState();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream details, description) shows its heading, rule
        // and text only when its string is non-empty. A missing title shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoTitleView.setText(trackInfoTitle);
                    } else {
                        String text = getString(R.string.track_has_no_title);
                        trackInfoTitleView.setText(text);
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                String str = trackInfoDescription;
                if (str == null || str.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text. Scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

            }
        } else if (id == 3) {
            // Runs on every showDialog(3), so each request starts a new fetch. A stream uri is
            // fetched only when isNewTrackInfo says so; otherwise the dialog opens at once with
            // empty metadata.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream is fetched with StreamInfoTask. When isNewTrackInfo is false, the
                    // dialog opens with TrackInfo2.empty(), which setTrackInfoFields treats as
                    // having no stream details.
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.Listener listener = new Radio99696StreamInfoListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Radio99696TrackInfoCallback(this, item);
                    // An asset is opened under the playlist folder, or under this screen's default
                    // folder without a playlist. For example, "a.mp3" becomes
                    // "Radio99696/radio_playlist_40/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : "Radio99696/radio_playlist_40";
                            final boolean haveFolder = (audioFolder != null) && (!"".equals(audioFolder));
                            if (haveFolder) {
                                uri = audioFolder + "/" + uri;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});

                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog is shown through the posted fallback runnable, so the
                            // progress dialog does not stay up.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio99696ShowTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    } else {
                        // A non-asset file is read by RemoteInfoTask from its uri.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending item, for example after a recreation that lost it, the error
                // runnable is posted instead.
                handler.post(new Radio99696ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults
    ) {
        // Request codes 1 to 3 match those from requestRingtonePermission. pendingRingtoneType
        // supplies the playlist position. A denial or an empty result does nothing, and the
        // pending request is cleared after any result.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh on return. An EXPANDED status from the manager expands
        // again, and a SAVED status loads the saved file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status =
                    Radio99696_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. The next onPause
        // resets the mark.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreate reads back. The scroll offset is captured
        // only while the track info dialog is showing. Otherwise the last stored value is kept.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding starts once per start cycle, guarded by both flags, with the START action and
        // the player type extra. onServiceConnected completes the setup.
        if (!serviceBound) {
            if (!bindingInProgress) {
                bindingInProgress = true;
                Intent serviceIntent = new Intent("com.ixlevan.usanews.audio.action.START",
                        null, Radio99696.this, AudioService.class);
                serviceIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only if onStop cleared it, so repeated starts do not
        // register it twice.
        if (audioReceiver == null) {
            IntentFilter mediaFilter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            mediaFilter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mediaFilter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            mediaFilter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            mediaFilter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, mediaFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.ixlevan.usanews.Radio99696.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.usanews.Radio99696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.usanews.Radio99696.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.usanews.Radio99696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.usanews.Radio99696.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Runs before the service connects too. With audioService null, it does nothing until
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Radio99696_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (prepareTask != null) {
            prepareTask.cancel(true);
            prepareTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, and both flags are reset so the
        // next onStart binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinking and the progress updates stop while the screen is away. onStart and
        // onServiceConnected start them again through updatePlaybackUi and the paused check.
        stopBlinking();
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }

        // The title and seek bar references are dropped so they are looked up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int rgb, final int textColor) {
        // -1 keeps the controls' background. The text colour always goes to applyToolbarColor,
        // where -1 falls back to the theme colour.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        String title;
        // Entries are added only for a valid position, each with the position as its item id. The
        // ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's no-position value of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache state of every playlist item in line with the cached files and the player.
     */
    final class PrepareCacheTask extends AsyncTask {
        /**
         * Activity whose playlist and services are reconciled. It must be set before execute,
         * because doInBackground reads it without a check.
         */
        Radio99696 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and network availability are read once per run and applied to every
                // item.
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item counts only when the service is on this playlist. Otherwise
                    // AudioItem.empty() stands in, so no row counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A complete entry whose file is gone, or whose storage is
                                // unmounted, is marked incomplete. A DOWNLOADED entry is marked
                                // complete if its file exists, and reset to NONE if not.
                                if (cacheItem.complete) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only while the network is connected, and
                                // only for downloadable items that are not live streams.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets the live state: STREAMING or PLAYING while
                            // playing, PAUSED while paused. In any other service state, its cache
                            // state is left as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setCacheState(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only file completeness is reconciled, because there is no
                    // playback state to copy.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the run changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
