/*
 * Runs a radio-station list screen: it shows a playlist in a RecyclerView and drives playback
 * through a bound AudioService. onCreate either builds the playlist straight from resource arrays
 * or asks Radio99689_PlaylistManager to load or expand it, and PlaylistManagerReceiver then takes
 * the manager's result, hands it to the service through syncServicePlaylist and refreshes the
 * list. onStart binds the service and registers the local broadcast receivers, and onStop unbinds
 * and unregisters them, so the two calls must stay paired. AudioServiceReceiver turns service
 * broadcasts into play/pause button, elapsed-time and title updates, while progressUpdater and
 * blinkHelper animate the time text. Row context-menu actions pass through write-settings and
 * storage permission steps for ringtones, and the track-info dialog starts a background fetch
 * chosen by the item's type.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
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
 * Besides being the screen, the activity is its own click listener for the control buttons, its
 * own row-click listener and the builder of each row's context menu, so PlaylistAdapter reports
 * list events straight back into these methods.
 */
public class Radio99689 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code passed to startActivityForResult for the system write-settings screen;
     * onActivityResult matches on it to resume the ringtone request held in pendingRequestType and
     * pendingItemIndex.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * One helper shared by every instance; isParentReachable asks it, together with
     * installParentActivityName, whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();

    static final String installParentActivityName = "material";

    /**
     * Dialog ids for showDialog: DLG_TRACK_INFO shows the collected track fields, and DLG_PROGRESS
     * is the spinner whose onPrepareDialog step starts the info fetch.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_PROGRESS = 3;

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must exist before the first onStart, which the activity lifecycle
     * guarantees.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Sent as the file name with every LOAD, SAVE and EXPAND intent to the playlist manager, and
     * with the load intent built for DOWNLOAD_AND_PLAY.
     */
    static final String PLAYLISTS_FILENAME = "Radio99689_playlist.json";

    /**
     * Null until onCreate builds it directly or a manager broadcast delivers it, which is why
     * nearly every handler checks it before use.
     */
    private Playlist playlist;
    /**
     * Taken from the binder's serviceReference in onServiceConnected and cleared in onDestroy; the
     * get() result can itself be null, so callers test it rather than playerBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by cacheConnection; download and delete actions fall back to sending intents to
     * AudioCacheService when it is null, while cancel-download and reset-progress then do nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so no reconciliation result lands after the screen has gone
     * away.
     */
    private CacheRefreshTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private int toolbarColor;

    /**
     * A value of -1 means not yet resolved; onCreate replaces it with the app-name resource id,
     * which the share actions use to build their fallback text.
     */
    int defaultArtResId = -1;
    /**
     * These two hold one ringtone request while the user visits the write-settings screen or a
     * permission dialog; -1 means nothing is pending, and every outcome resets both.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * ARGB defaults with alpha 0xDF; applyThemeColors replaces themeColor and accentColor as soon
     * as onCreate runs.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * playerBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested keeps onStart from calling bindService a second time while a bind is still
     * pending, and onStop unbinds when either flag is set.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;

    /**
     * Gates for the context-menu entries and their handlers; ringtone, notification and alarm
     * start false, so those entries are not offered unless these fields are changed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private TextView timeCurrentView;

    private TextView trackTitleView;
    private SeekBar seekBar;

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    private static boolean initialFlag = true;

    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * autoPlayPending is true on a fresh launch that did not come from a notification.
     * onServiceConnected and refreshList each consume both, whichever first has a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * True when the track resources need expansion by the playlist manager; it decides whether
     * onStop saves the list and whether onRestart reloads it, and it is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Set when the framework asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Bundle keys for the track-info dialog state, written in onSaveInstanceState and read back in
     * onCreate so the dialog or its pending fetch survives recreation.
     */
    private static final String TRACK_INFO_ACTIVE = "ShowingTrackInfo";
    private static final String TRACK_INFO_PENDING = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle key under which lastHtml is kept across recreation.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";

    /**
     * Keys for the refresh menu state and the expandability flag, so a refresh that was running
     * when the screen was recreated shows its progress again.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATUS_TEXT = "StatusText";

    /**
     * refreshMenuItem is found in onCreateOptionsMenu only when needRefresh is set.
     * refreshInProgress remembers a request to show refresh progress made before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefresh;

    /**
     * Reads the service position on each run and reschedules itself one second later only while
     * the service is playing, so the loop ends by itself once playback pauses or stops. A position
     * of -1 shows "0:00". Without a seek bar the repeat is posted on the time view instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int value = audioService.getPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    } else {
                        seekBar.setProgress(value);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int value = audioService.getPosition();
                    if (value != -1) {
                        setCurrentTimeText(TimeFormatter.format(value));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs while playback is paused. Each tick flips the elapsed-time text between visible and
     * invisible. blinkVisible holds the visibility to apply on the next tick.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible?View.VISIBLE:View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Volatile so a value written on another thread is seen by isNewHtml on the main thread;
     * restored from the bundle in onCreate.
     */
    volatile String lastHtml;

    /**
     * Looks the time view up lazily and caches it, so calls made before the view exists, or on a
     * layout without it, do nothing.
     */
    private void setCurrentTimeText(String time) {
        View view = timeCurrentView;
        if (view == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
            view = timeCurrentView;
        }
        if (view != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so onSaveInstanceState can keep it
     * and the receivers can compare it against the no_track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        TextView view = trackTitleView;
        if (view == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
            view = trackTitleView;
        }
        if (view != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Registered in onStart for the service's state, position, now-playing, track and error
     * broadcasts, and applies them to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // another playlist's playback never changes this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is absent or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Paused starts the blinking of the elapsed time; the other states stop it and
                // force the text visible so it is not left hidden halfway through a blink.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkHelper != null && timeCurrentView != null) {
                        blinkHelper.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Stopped resets the seek bar and time, and blanks the title unless it already
                // shows the no_track text.
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null && timeCurrentView != null) {
                        blinkHelper.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                }
                // Preparing already shows the pause button and zeroes the progress, before any
                // Playing broadcast arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkHelper != null && timeCurrentView != null) {
                        blinkHelper.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                default:
                    break;
                }
                // Each state change redraws every row so the adapter can reflect the new state;
                // recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                } else {
                    int value = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            } else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                // The condition above reduces to the ERROR action; TRACK_CHANGED changes nothing
                // here. An error message replaces the title, and a null message leaves it.
                String message = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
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
     * Handles the playlist manager's results, which are handed over through
     * Radio99689_PlaylistManager's current playlist and not inside the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.Radio99689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist field before it is replaced: false when no
                // service is bound or the service holds a different non-null playlist, so the
                // direct setPlaylist below is skipped in those cases.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Each loaded list starts with repeat OFF and with the shuffle mode from
                // getPlaylistMode, whatever the stored list held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio99689_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // The order matters: the service is synced before the list redraws, so rows
                    // see the copied playerState, and the save goes through the manager in
                    // savePlaylist.
                    refreshList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // updatePlaybackUi does not start blinking, so a paused player needs it
                    // started here.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
                return;
            }
            // When no saved list could be loaded, the list is rebuilt from the resource arrays
            // through a full expansion.
            if ("com.ixlevan.usanews.Radio99689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handling as a load, without the save, because expandPlaylist already asked the
            // manager to save after expanding; the refresh spinner is closed even when no playlist
            // came back.
            if ("com.ixlevan.usanews.Radio99689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio99689_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED is not acted on. For ERROR only ERROR_EXPANDING closes the spinner,
            // and a status string that is not a PlaylistStatus name makes valueOf throw.
            if (!"com.ixlevan.usanews.Radio99689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usanews.Radio99689.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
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

    /**
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * service's playback state, off the main thread, and then redraws the list if any record
     * changed.
     */
    final class CacheRefreshTask extends AsyncTask {

        /**
         * doInBackground and onPostExecute read everything through this field, so it must be set
         * before execute is called.
         */
        Radio99689 outerActivity;

        @Override
        protected Object doInBackground(Object[] arrobject) {
            boolean dirty;

            // Without a playlist or a bound cache service there is nothing to reconcile, and FALSE
            // tells onPostExecute not to redraw.
            if (outerActivity.playlist == null || outerActivity.audioCacheService == null) {
                if (outerActivity.playlist != null) {
                    AudioCacheService cacheService = outerActivity.audioCacheService;
                }
                return Boolean.FALSE;
            } else {
                // Both flags come from NetworkState.isConnected(). While it reports false, every
                // complete item counts as unavailable and is marked incomplete, and every
                // DOWNLOADED item is reset to NONE.
                boolean wifi = NetworkState.isConnected();
                boolean autoDownload = NetworkState.isConnected();
                // With a bound service, the loop also keeps the PLAYING, STREAMING and PAUSED
                // states in step with the service's current item.
                if (outerActivity.audioService != null) {
                    boolean isPlaylist = outerActivity.playlist.isSamePlaylist(outerActivity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isPlaylist ? outerActivity.audioService.getCurrentItem() : AudioItem.empty();
                    int n_items = outerActivity.playlist.size();
                    dirty = false;
                    // The loop checks isCancelled on every item so onStop's cancel ends the scan
                    // early; null items are skipped.
                    for (int i = 0; i < n_items && !this.isCancelled(); i++) {
                        AudioItem audioItem = outerActivity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (outerActivity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = outerActivity.audioCacheService.getCacheItem(url);
                            boolean isAvail;
                            // A complete item whose cache file name is empty, whose file no longer
                            // exists under getFilePath, or which fails the connection check is
                            // marked incomplete.
                            if (cacheItem.complete) {
                                isAvail = wifi && outerActivity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(outerActivity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!isAvail) {
                                    outerActivity.audioCacheService.setComplete(url, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                isAvail = wifi && outerActivity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(outerActivity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (isAvail) {
                                    outerActivity.audioCacheService.setComplete(url, true);
                                } else {
                                    outerActivity.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only while connected and only when
                            // they are downloadable and not live streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable()) {
                                    boolean isStream = audioItem.type.isLiveStream();
                                    if (!isStream) {
                                        outerActivity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A record still marked PLAYING or STREAMING that is not the
                                // service's current item is set to STOPPED.
                                if (!isPlaylist || !isCurrentItem) {
                                    outerActivity.audioCacheService.setCacheState(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }
                        // Only the current item of this playlist gets past here; its record
                        // mirrors the service as STREAMING, PLAYING or PAUSED, and a stopped
                        // service leaves the record unchanged.
                        if (!isPlaylist || !isCurrentItem) continue;
                        AudioCacheService cacheService = null;
                        CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                        if (outerActivity.audioService.isPlaying()) {
                            if (outerActivity.audioService.isStreaming()) {
                                cacheService = outerActivity.audioCacheService;
                                newState = CacheItem.CacheState.STREAMING;
                            } else {
                                cacheService = outerActivity.audioCacheService;
                                newState = CacheItem.CacheState.PLAYING;
                            }
                        } else if (outerActivity.audioService.isPaused()) {
                            cacheService = outerActivity.audioCacheService;
                            newState = CacheItem.CacheState.PAUSED;
                        } else continue;
                        cacheService.setCacheState(url, newState);
                        dirty = true;
                    }
                } else {
                    // Without a service only the file checks run: complete items are verified and
                    // DOWNLOADED items are promoted or reset, with the same rules as above.
                    int n_items = outerActivity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < n_items && !this.isCancelled(); i++) {
                        AudioItem audioItem = outerActivity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.uri;
                        if (!outerActivity.audioCacheService.isTracked(url)) continue;
                        CacheItem cacheItem = outerActivity.audioCacheService.getCacheItem(url);
                        if (cacheItem.complete) {
                            boolean isAvail = wifi && outerActivity.audioCacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 && new File(outerActivity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!isAvail) {
                                outerActivity.audioCacheService.setComplete(url, false);
                            } else continue;
                            dirty = true;
                            continue;
                        }
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                        boolean isAvail = wifi && outerActivity.audioCacheService != null && cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0 && new File(outerActivity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                        if (isAvail) {
                            outerActivity.audioCacheService.setComplete(url, true);
                        } else {
                            outerActivity.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
                        }
                        dirty = true;
                    }
                }
            }
            return dirty;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled task never touches the views, and the list redraws only when some record
         * changed.
         */
        @Override
        protected void onPostExecute(Object dirty) {
            if (this.isCancelled()) return;
            if (((Boolean)dirty).booleanValue() && outerActivity.recyclerView != null) {
                RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Fills the track-info fields and opens DLG_TRACK_INFO. The UI work is posted to the
     * activity's handler, so a fetch callback can call this from any thread. The pending task and
     * track are cleared first, so a later progress cancel finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_PROGRESS);
                    // shoutCast stays "" unless real info arrived, which hides the stream-details
                    // section in onPrepareDialog.
                    String shoutCast = "";
                    // An info object that is the very instance returned by TrackInfo2.empty()
                    // counts as no info.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a description the title becomes the item title, two line
                        // separators, then the description; without one it is the bare title.
                        trackInfoTitle = info.getDescription().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + info.getDescription() :
                                item.title;
                        // The details block is five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        StringBuilder builder = new StringBuilder();
                        String status = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        builder.append(status);
                        builder.append(lineSeparator);
                        builder.append(listeners);
                        builder.append(lineSeparator);
                        builder.append(peakListeners);
                        builder.append(lineSeparator);
                        builder.append(maxListeners);
                        builder.append(lineSeparator);
                        builder.append(bitrate);
                        shoutCast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutCast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The progress dialog was removed above, before this one is shown, so the two
                    // dialogs never appear together.
                    showDialog(DLG_TRACK_INFO);
                    Radio99689.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * pendingTrack and pendingTask are set when DLG_PROGRESS starts a fetch and cleared by
     * showTrackInfo, by cancelling the progress dialog, or in onDestroy; pendingTrack is also
     * saved across recreation.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionState pendingCallback;

    /**
     * True only for a non-null string that differs from lastHtml; a null argument gives false, so
     * a live stream with a null uri shows basic info without a fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Links the activity to AudioService: on connect it refreshes the controls, aligns the
     * service's playlist with this screen's and runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            playerBound = true;
            updatePlaybackUi();
            // updatePlaybackUi does not start the blinking, so a service found paused on this
            // playlist needs it started here.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                // Ensure our playlist matches.
                Playlist oldPlaylist = audioService.getPlaylist();
                // An empty service gets this playlist. When both hold the same list, the screen
                // adopts the service's object so index and state are shared. A different non-empty
                // service playlist is left as it is.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(oldPlaylist)) {
                    playlist = oldPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }

                // If we have an explicit track to start playing, start it.
                int track = autoPlayTrack;
                // Autoplay runs only when a playlist exists. If the list is still loading,
                // refreshList consumes the pending autoplay later. As there, it plays only when the
                // service is stopped, or paused on a different playlist.
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || audioService.isPaused() && !isSame;
                // An explicit track takes priority over the generic autoplay. Both flags are
                // cleared even when the service is busy, so autoplay is tried at most once per
                // launch.
                if (track >= 0) {
                    if (idle) {
                        playTrack(track);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag drops; audioService keeps its last value until onDestroy clears it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio99689_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnection drops pendingCallback, so nothing keeps waiting on the lost service.
            cacheBound = false;
            Radio99689.this.pendingCallback = null;
        }
    };

    private boolean cacheBound;

    /**
     * The SAVE intent carries only the file name, so the playlist itself is handed over by
     * publishing it as the manager's current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99689.PlaylistManager.action.SAVE", null, this, Radio99689_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLISTS_FILENAME);
        Radio99689_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to load the saved list, passing maxAgeMillis as MAX_AGE_MILLISECS; onCreate
     * passes 24 hours, or 0 when the track-info dialog was open, and onRestart passes 24 hours.
     */
    private void schedulePlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99689.PlaylistManager.action.LOAD", null, this, Radio99689_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLISTS_FILENAME);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, carrying over the current track and playback state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or without a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The playlist field already points at newPlaylist when the receivers call this. A
                // service list that is another object and not the same list is left untouched.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first as an
                    // item and then by uri: if the current track's uri sits at index 2 of the new
                    // list, index 2 is used; if neither search finds it, the index is -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the service already holds this screen's
                // list, so rows can show playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list replaces the service's playlist also when the service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action id as its group and the track index as its item id;
     * onContextItemSelected reads them back the same way. Only track info, ringtone, notification,
     * alarm and share entries are added here.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An absent playlist or an out-of-range index leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(index)) return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, since setRingtoneFromItem refuses ringtones
        // without it.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Always returns "radio_event".
     */
    static private String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full expansion: a playlist carrying only folder, modes and id is built with no
     * addTracks call, published to the manager, and the resource array ids travel in the intent.
     * The manager is asked to save afterwards, and the result comes back as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99689.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99689_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_KEY;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio99689_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99689_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99689_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99689_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99689_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLISTS_FILENAME);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner now, or flags it for when the menu is created.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position and runs any pending autoplay once a service is bound. Without a
     * RecyclerView nothing happens.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99689);
            if (adapter != null) {
                recyclerView.setAdapter(adapter);
            }
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Determine where we are in the playlist, and if we are currently playing.
        if (playlist != null && audioService != null) {
            Playlist oldPlaylist;
            boolean isSame;
            // An explicit autoplay track is tried first, and then the generic autoplay, which
            // starts from track 0.
            if (autoPlayTrack >= 0) {
                oldPlaylist = audioService.getPlaylist();
                isSame = playlist.isSamePlaylist(oldPlaylist);
                // && binds tighter than ||: this plays when the service is stopped, or when it is
                // paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                oldPlaylist = audioService.getPlaylist();
                isSame = playlist.isSamePlaylist(oldPlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so autoPlayPending is left as it is.
                return;
            }
            // Cleared on both autoplay paths, so a later call or a service connect does not start
            // playback again.
            autoPlayPending = false;
        }
    }

    /**
     * Used as the expander folder both when building the list directly in onCreate and when asking
     * for an expansion.
     */
    static final String PLAYLIST_KEY = "Radio99689/radio_playlist_33";

    /**
     * The last text passed to setTrackTitle, kept so it can be saved and restored and compared
     * with no_track.
     */
    private String statusText;

    /**
     * Holds the "PLAYLIST_MODE" and "REPEAT_MODE" keys written by the mode setters.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.ixlevan.usanews.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored "PLAYLIST_MODE" wins; without it the playlist's mode is used, then the service's,
     * and finally SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (stored != null) {
            mode = Playlist.ShuffleMode.valueOf(stored);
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

    /**
     * Scrolls to the "listIndex" row from this activity's own preferences, defaulting to the first
     * row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int prevIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(prevIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, together with the
     * playlist's state name and current index; commit writes synchronously, before onPause
     * returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == RecyclerView.NO_POSITION) {
                lastIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);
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
     * True only when a service is bound, a playlist exists and the service's playlist is the same
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package and onActivityResult resumes the request; Cancel, back or any other button
     * drop it.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * These values are both context-menu group ids and, for RINGTONE, NOTIFICATION_SOUND and
     * ALARM_SOUND, permission request codes, so onRequestPermissionsResult can tell which sound to
     * set.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_ONLINE = 14;
    private static final int PLAY_OFFLINE = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int RESET_DOWNLOAD_PROGRESS = 18;
    private static final int DELETE_OFFLINE_TRACK = 19;

    /**
     * The ringtone request resumes only if writing is now allowed and both pending values are set;
     * when writing is still denied the request is dropped. The superclass always sees the result
     * too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case WRITE_SETTINGS_REQUEST:
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
            break;

        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a read-write mount counts; a read-only mount gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Sets the sound at once if storage permission is held. Otherwise it shows a rationale or asks
     * directly, with the sound type as request code, and returns with the pending values still set
     * for onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet(int type, int index) {
        pendingRequestType = type;
        pendingItemIndex = index;
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio99689.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;

                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Permission request handled via callback
            return;
        }

        // Only the three sound types act; any other type just clears the pending request.
        switch (type) {
        case RINGTONE:
            setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
            break;

        case NOTIFICATION_SOUND:
            setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case ALARM_SOUND:
            setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * The request code is the sound type chosen in the menu and the track is taken from
     * pendingItemIndex; an empty result array, from a cancelled request, sets nothing. The pending
     * values are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case NOTIFICATION_SOUND:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case ALARM_SOUND:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }


    /**
     * The item id carries the track index and the group id the action. An id of -1 goes to the
     * superclass, and every handled group returns true even when its flag leaves it doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        case RINGTONE:
            if (ringtoneEnabled) {
                // Write-settings access is needed before storage permission, so a missing grant
                // first sends the user to the settings screen.
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(RINGTONE, index);
                }
            }
            break;
        case NOTIFICATION_SOUND:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(NOTIFICATION_SOUND, index);
                } else {
                    requestWriteSettingsPermission(NOTIFICATION_SOUND, index);
                }
            }
            break;

        case ALARM_SOUND:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(ALARM_SOUND, index);
                } else {
                    requestWriteSettingsPermission(ALARM_SOUND, index);
                }
            }
            break;

        // The share text comes from describeItem; when that is empty it becomes listening_to with
        // the app name.
        case SHARE: {
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        String description = describeItem(track);
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to, AppUtils.getAppName(Radio99689.this, Radio99689.this.defaultArtResId));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        }
        break;

        // Pause acts only on the track the service is currently playing from this playlist.
        case PAUSE:
            if (audioService != null && playlist != null) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isPlaylist && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            break;

        case DOWNLOAD: {
            if (playlist != null) {
                AudioItem selectedTrack = playlist.getItem(index);
                // Absent, non-downloadable and live-stream items are not downloaded.
                if (selectedTrack == null || !selectedTrack.isDownloadable() || selectedTrack.type.isLiveStream()) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(selectedTrack.uri);
                } else {
                    // Without a bound cache service the download goes through an intent with
                    // AUTOPLAY false.
                    Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", selectedTrack.uri);
                    intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
            }
        }
        break;

        // Deletion goes straight to a bound cache service, otherwise through a DELETE intent.
        case DELETE_OFFLINE_TRACK:
            if (playlist != null) {
                AudioItem selectedTrack = playlist.getItem(index);
                if (selectedTrack != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(selectedTrack.uri);
                    } else {
                        Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", selectedTrack.uri);
                        this.startService(intent);
                    }
                }
            }
            break;

        // Cancelling needs a bound cache service; there is no intent fallback.
        case CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
                AudioItem selectedTrack = playlist.getItem(index);
                if (selectedTrack != null) {
                    audioCacheService.cancelDownload(selectedTrack.uri);
                }
            }
            break;

        case RESET_DOWNLOAD_PROGRESS: {
            if (audioService != null && playlist != null) {
                boolean didAction = false;
                // The playing track of this playlist is stopped first and then its progress
                // zeroed; any other track is only zeroed, and only with a bound cache service. The
                // list redraws only when something was done.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    }
                    didAction = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(index), 0);
                    didAction = true;
                }
                if (didAction) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        break;

        // Both play variants start the track the same way through playTrack.
        case PLAY_ONLINE:
        case PLAY_OFFLINE: {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        break;

        case STOP: {
            if (audioService != null && playlist != null) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isPlaylist && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
        }
        break;

        // Queues a download that starts playback when it finishes, via a PendingIntent for
        // AudioService's PLAY action.
        case DOWNLOAD_AND_PLAY: {
            if (playlist != null) {
                AudioItem selectedTrack = playlist.getItem(index);
                if (selectedTrack == null || !selectedTrack.isDownloadable() || selectedTrack.type.isLiveStream()) {
                    break;
                }

                // A fresh request code keeps this PendingIntent distinct, since Android treats
                // intents differing only in extras as equal and would otherwise reuse an earlier
                // PendingIntent.
                int requestCode = RequestCodes.next();
                Playlist playlist2 = playlist;
                String title = selectedTrack.title;
                Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                if (playlist2 != null) {
                    playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", playlist2.id);
                }
                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99689_PlaylistManager.getActionPrefix());
                if (title != null) {
                    if (!title.isEmpty()) {
                        playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                    }
                }

                // A second PendingIntent, wrapping a load of the saved playlist, travels inside
                // the play intent, so the service can load the list when the download completes.
                Intent loadIntent = Radio99689_PlaylistManager.createLoadIntent(this, PLAYLISTS_FILENAME);
                PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);


                PendingIntent pendingPlayIntent;
                pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                if (pendingPlayIntent != null) {
                    if (audioCacheService != null) {
                        // A bound cache service queues the download with the play intent attached;
                        // otherwise the intent sets AUTOPLAY true and carries the play intent.
                        audioCacheService.queueDownload(selectedTrack.uri, false, true, pendingPlayIntent);
                    } else {
                        Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", selectedTrack.uri);
                        intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                        intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                        this.startService(intent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
        }
        break;

        // Only records the track and opens the spinner; onPrepareDialog for DLG_PROGRESS picks and
        // starts the fetch.
        case TRACK_INFO:
            if (playlist != null) {
                AudioItem selectedTrack = playlist.getItem(index);
                if (selectedTrack != null) {
                    pendingTrack = selectedTrack;
                    this.showDialog(DLG_PROGRESS);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the share text. For example, title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)", and a streamable item then gets " " plus its URL. Without a title the URL alone is
     * used. The result is wrapped in the listening_to string, or empty when there is no text.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Artist, album, year
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title);
                    builder.append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * With the menu item present the spinner shows now and the flag clears; otherwise the flag
     * stays set so onCreateOptionsMenu shows it, and onSaveInstanceState keeps it across
     * recreation.
     */
    private void showRefreshProgress() {
        refreshInProgress = true;
        MenuItem item = refreshMenuItem;
        if (item != null) {
            MenuItemCompat.expandActionView(item);
            refreshInProgress = false;
        }
    }

    /**
     * The flag is cleared even when no menu item exists.
     */
    private void hideRefreshProgress() {
        MenuItem item = refreshMenuItem;
        if (item != null)
            MenuItemCompat.collapseActionView(item);
        refreshInProgress = false;
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
     * telephony for the ringtone type; each failure shows its own toast. Then SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        boolean isExternalStorageAvailable = isExternalStorageMounted();
        if (!isExternalStorageAvailable) {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedTrack = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (selectedTrack != null) {
                if (selectedTrack.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

        // Any other type throws; callers here pass only the three RingtoneManager types.
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Marks the index as current, then starts the service's PLAY action with that index. The item
     * is read through the adapter, so nothing plays before refreshList has created it, and nothing
     * plays without a bound service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedTrack = adapter != null ?
                (AudioItem)adapter.getItem(index) : null;
        if (selectedTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Dropping the cached title view makes updatePlaybackUi look it up again and write the
            // new now-playing text, since it sets the title only when no view is cached.
            trackTitleView = null;
            // Starting the service and binding use the same intent, so a not-yet-bound screen
            // binds here and onServiceConnected refreshes the controls.
            if (!playerBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Acts only while the service plays this playlist. It sets the title once after the title view
     * was dropped, shows the position or "0:00", restarts the one-second progress loop while
     * playing and sets the buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int value = audioService.getPosition();
                if (value != -1) {
                    setCurrentTimeText(TimeFormatter.format(value));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Any pending run is removed first, so only one update loop runs.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; otherwise the
     * play button shows. If the service plays another playlist, isPlaying is true but show is
     * false, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingThisPlaylist();
        ImageButton view = playButton;
        if (view == null) {
            playButton = (ImageButton)findViewById(R.id.play);
            view = playButton;
        }
        if (view != null) {
            view.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        view = pauseButton;
        if (view == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
            view = pauseButton;
        }
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The repeat mode goes to the service, the playlist and the "REPEAT_MODE" preference, and a
     * non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Also updates the service's playlist object, which may be a different object from this
     * screen's; the mode is stored under "PLAYLIST_MODE", which getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A white background is ignored, keeping the controls' existing background; the accent color
     * goes on to applyThemeColors, where white means to use the theme.
     */
    private void setToolbarColors(int toolbarColor, int accentColor) {
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * White makes the color come from the toolbar theme's primary color when the attribute
     * resolves, otherwise the given color is used. The accent starts equal to it and is replaced
     * by the theme's accent when available. Play, pause, stop, title and time are tinted.
     */
    private void applyThemeColors(int statusBarColor) {
        if (statusBarColor == Color.WHITE) {
            int v = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (v != 0) {
                v = ThemeUtils.getPrimaryColor(this, v);
                this.themeColor = v;
            }
        } else {
            this.themeColor = statusBarColor;
        }
        this.accentColor = this.themeColor;
        int v = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (v != 0) {
            this.accentColor = ThemeUtils.getAccentColor(this, v, this.themeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so quick repeated mode changes replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The dialog's content fields, filled by showTrackInfo or the bundle and read by
     * onPrepareDialog; showingTrackInfo is cleared when the dialog is dismissed with OK or
     * cancelled.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99689_activity_title);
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
        return andromoHelper.isParentReachable(this, installParentActivityName);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        setToolbarColors(backgroundColor, foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist. Prev and next go to the service when it plays this playlist,
     * otherwise they only move the local index and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                Intent intent;
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                Radio99689.getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                this.playlist.moveToPrevious();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (v.getId() == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
            case OFF:
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            case ONE_TRACK:
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            case ALL_TRACKS:
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                return;
            default:
                return;
            }
        }
    }

    /**
     * Creates the two dialogs once. The track-info view is kept in trackInfoView so
     * onPrepareDialog can fill it, and cancelling the spinner cancels a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DLG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog dialog = builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            return dialog;

        case DLG_PROGRESS:
            ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancel async task
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrack = null;
                        removeDialog(DLG_PROGRESS);
                    }
                }
            });
            return dlg;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the track-info dialog each time it is shown, and for DLG_PROGRESS starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DLG_TRACK_INFO:
            // Nothing is filled when the dialog is not meant to be visible or the view was never
            // inflated.
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }

            // An empty title falls back to track_has_no_title.
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = trackInfoTitle;
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textBlock = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section, made of heading, divider and text, appears only when its field is
            // non-empty and is otherwise hidden entirely; the same rule repeats for album, year,
            // stream details and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textBlock != null) {
                    textBlock.setText(trackInfoArtist);
                    textBlock.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textBlock != null) {
                    textBlock.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textBlock = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textBlock != null) {
                    textBlock.setText(trackInfoAlbum);
                    textBlock.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textBlock != null) {
                    textBlock.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textBlock = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textBlock != null) {
                    textBlock.setText(trackInfoYear);
                    textBlock.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textBlock != null) {
                    textBlock.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textBlock = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textBlock != null) {
                    textBlock.setText(trackInfoShoutcast);
                    textBlock.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textBlock != null) {
                    textBlock.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textBlock = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textBlock != null) {
                    textBlock.setText(trackInfoDescription);
                    textBlock.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout, when the description has
                        // its height; it restores the position saved across recreation.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textBlock != null) {
                    textBlock.setVisibility(View.GONE);
                }
            }
            break;

        // Starts the fetch. A live stream uses StreamInfoTask, unless its URL equals lastHtml, in
        // which case basic info is shown directly. An asset uses AssetInfoTask on a file
        // descriptor, and anything else uses RemoteInfoTask. With no pending track, the dialog is
        // closed and a toast shown.
        case DLG_PROGRESS:
            AudioItem it = pendingTrack;
            if (it != null) {
                if (it.type.isLiveStream()) {
                    if (isNewHtml(it.uri)) {
                        pendingTrack = it;
                        StreamInfoTask task = new StreamInfoTask(new PlaylistLoadListener(this, it));
                        pendingTask = task;
                        task.execute(new String[]{it.uri});
                    } else {
                        showTrackInfo(it, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = it;
                    TrackInfoCallback handler = new TrackInfoLoadCallback(this, it);
                    if (it.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(handler);
                        pendingTask = task;
                        try {
                            String path = it.uri;
                            String folder = this.playlist.folder;
                            // With a folder, an asset uri "a.mp3" in folder
                            // "Radio99689/radio_playlist_33" opens
                            // "Radio99689/radio_playlist_33/a.mp3"; without one the uri is used as
                            // it is.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor desc = this.getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{desc});
                        } catch (IOException exc) {
                            // When the asset cannot be opened, the pending fetch is dropped and
                            // Radio99689ShowTrackInfoTask is posted for the item.
                            exc.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio99689ShowTrackInfoTask(this, it));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(handler);
                        pendingTask = task;
                        task.execute(new String[]{it.uri});
                    }
                }
            } else {
                // With no pending track, Radio99689ErrorTask is posted.
                if (this.handler != null) {
                    this.handler.post(new Radio99689ErrorTask(this));
                }
            }
        }
    }

    /**
     * Share is shown as an action with its icon or removed. The refresh item is kept only when
     * needRefresh is set, and a spinner requested earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the options menu; found decides whether the superclass still sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = false;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
        case R.id.stop:
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
            found = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            found = true;
            break;

        case R.id.refresh: {
            this.saveListPosition();
            this.expandPlaylist();
            Radio99689.getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        found = true;
        break;

        // The shuffle items return found false, so the superclass also receives them after the
        // mode is set.
        case R.id.shuffle_mode_on:
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            found = false;
            break;

        case R.id.shuffle_mode_off:
            Playlist.ShuffleMode shuffleOffMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleOffMode, null);
            found = false;
            break;

        // Repeat items count as handled only when a playlist exists.
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                this.setRepeatMode(repeatMode, null);
                found = true;
                break;
            }
            found = false;
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                this.setRepeatMode(repeatMode, null);
                found = true;
                break;
            }
            found = false;
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                this.setRepeatMode(repeatMode, null);
                found = true;
                break;
            }
            found = false;
            break;

        // Prefers the service's now-playing text, unless it is no_track, plus the current item's
        // shareable uri. Without a current service track it describes this playlist's current
        // item, and an empty result becomes listening_to with the app name.
        case R.id.share: {
            Intent sendIntent = null;
            String shareText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null) {
                    if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtResId));
            }

            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
        }
        found = true;
        break;
        }

        return found || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The list position and current track are saved on every pause, not only on stop.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For an expandable list, status EXPANDED triggers a new expansion and SAVED a load with a
     * maximum age of 24 hours, 86,400,000 ms; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio99689_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                Radio99689.this.schedulePlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, fetch and refresh state read back in onCreate; the scroll offset is
     * captured only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(TRACK_INFO_PENDING, pendingTrack);
        }
        outState.putString(LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(TRACK_INFO_ACTIVE, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the service with a START action and registers each receiver only when it is absent, so
     * each start-stop cycle registers it exactly once. updatePlaybackUi then redraws the controls
     * if the service is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!playerBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent serviceIntent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
            }
        }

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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.Radio99689.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99689.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99689.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved only while the manager is not already saving or expanding.
        if (playlistExpandable && !Radio99689_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unlink from Services
        if (playerBound || bindRequested) {
            // Unbinds also when only a bind was requested, so a bind still in flight is released.
            unbindService(playbackConnection);
            playerBound = false;
            bindRequested = false;
        }

        // Unlink from receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        // The time text is forced visible, so the screen does not come back with the text hidden
        // mid-blink.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Cached title and seek bar views are dropped so the next updates look them up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and its pending flag cleared, so it is not shown again on
        // return.
        hideRefreshProgress();
    }

    /**
     * Cancels a running info fetch so its callback does not reach a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Sets up the views, restores saved dialog and refresh state, reads the autoplay extras and
     * then either builds the playlist at once or has the manager load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio99689_activity_title);
        // Inflate the player controls into the ViewStub
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated controls under the ids from radio_controls, so later
            // lookups by R.id.play and the others find them.
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Initialize most UI elements
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolves the app-name resource once, for the share fallback texts.
        if (this.defaultArtResId == -1) {
            this.defaultArtResId = AppUtils.getAppNameResId(this);
        }

        // Set up state
        boolean showingTrackInfo2 = false;
        Bundle initState = savedInstanceState;
        if (initState != null) {
            showingTrackInfo2 = initState.getBoolean(TRACK_INFO_ACTIVE);
            this.showingTrackInfo = showingTrackInfo2;
            this.lastHtml = initState.getString(LAST_BAD7_HTML);
            this.pendingTrack = (AudioItem)initState.getParcelable(TRACK_INFO_PENDING);
            // A saved pending fetch counts as showing the dialog, which makes the playlist load
            // below use a maximum age of 0.
            if (this.pendingTrack != null) {
                showingTrackInfo2 = true;
            }
            this.trackInfoTitle = initState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = initState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = initState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = initState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = initState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = initState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = initState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // A restored title is written back so the controls do not start blank.
            this.statusText = initState.getString(STATUS_TEXT);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshInProgress = initState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.needRefresh = initState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = initState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Set up other parts of the page based on intent extras
        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is only for a fresh launch not opened from a notification; recreation or a
        // notification tap leaves playback alone.
        this.autoPlayPending = initState == null && !fromNotification;

        // While the manager is busy loading or expanding, the screen waits for its broadcast;
        // otherwise an expandable list is loaded and a plain one is built at once.
        if (!Radio99689_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio99689_track_types, R.array.Radio99689_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The maximum age is 24 hours, 86,400,000 ms, unless the track-info dialog was
                // open or its fetch pending, in which case 0 is passed.
                this.schedulePlaylistLoad(!this.showingTrackInfo && !showingTrackInfo2 ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A non-expandable list is built directly from the four resource arrays with the
                // same folder, modes and id that expandPlaylist uses, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio99689_track_files, R.array.Radio99689_track_titles, R.array.Radio99689_track_descriptions, R.array.Radio99689_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                // Create the playlist
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // On a fresh start the expandability is computed here; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio99689_track_types, R.array.Radio99689_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // The spinner is shown only while the manager is expanding.
            if (Radio99689_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The volume keys then control the music stream while this screen is in front.
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White makes applyThemeColors take the toolbar theme's primary color for the controls.
        applyThemeColors(Color.WHITE);
    }
}
