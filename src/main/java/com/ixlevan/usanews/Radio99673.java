/*
 * Shows a radio playlist, plays it through a bound AudioService and keeps a small control bar
 * (title, elapsed time, seek bar, play/pause/stop buttons) in step with what the service reports.
 * When the track resources are expandable, the playlist is loaded or expanded by
 * Radio99673_PlaylistManager, which returns its result through a static current-playlist slot and
 * a local broadcast handled by PlaylistManagerReceiver. Otherwise it is built straight from
 * resource arrays. AudioServiceReceiver turns service broadcasts into UI updates, but only while
 * the service holds this activity's playlist. onStart binds the service and registers the
 * receivers, and onStop undoes both, so service-driven updates only arrive between those two
 * calls. Per-track context menu entries set a track as a system sound behind permission checks,
 * share text about it, or fetch track info that is shown through managed dialogs 2 and 3.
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
 * Handles taps on the control buttons itself, and gets row clicks and row context-menu requests
 * from PlaylistAdapter. Most view fields are caches filled lazily with findViewById, and several
 * are cleared in onStop so they are looked up again after a restart.
 */
public class Radio99673 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static and shared by every instance; only isParentReachable uses it, passing this activity
     * and the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAppNameResId, and the value is
     * later handed to AppUtils.getAppName when share text needs a fallback.
     */
    int themeColor = -1;
    /**
     * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) of a sound request that
     * is waiting on a permission, or -1 when nothing is waiting.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name, this holds the playlist index of the track for the waiting sound request,
     * as requestWriteSettingsPermission and setSoundWithPermission store it; -1 means none, and it
     * is cleared together with permissionRequestCode.
     */
    private int pendingRingtoneType = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private int swatchColor;
    /**
     * Starting tint only; applyThemeColor overwrites it in onCreate when the toolbar theme
     * resolves, and it is what the play, pause and stop icons and the title and time texts are
     * tinted with.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Display rotation read once in onCreate; it stays -1 if no default display was returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by
     * whichever of onServiceConnected or refreshPlaylistView first sees both a playlist and the
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True while track-info dialog 2 is meant to be on screen; saved in instance state so onCreate
     * can pass it to showingShownOrRestored and the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what onPrepareDialog writes into dialog 2; showTrackInfo fills
     * them, and an empty or null value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as a Parcelable
     * so a recreated activity can restart the fetch, and it is cleared by showTrackInfo, by
     * cancelling the dialog, or by onDestroy.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is written from outside the main thread by code that reports fetch
     * results; differsFromLastBadHtml compares a stream URI against it so a stream that failed
     * before is not fetched again.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTrackTitle; the stop handling compares it with the no_track string to
     * decide whether to blank the title, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * True when the track resources call for the playlist manager; it decides whether onStop saves
     * and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set only on a fresh launch that did not come from a notification, so recreating the activity
     * does not start playback again; cleared once used.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when a configuration change retains this instance and cleared in onPause.
     */
    private boolean configRetained;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioService audioService;
    /**
     * audioBound turns true only in onServiceConnected, while audioBindRequested marks a
     * bindService call still waiting; checking both keeps onStart from binding twice and lets
     * onStop unbind a binding that has not connected yet.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshSpinner runs before the options menu exists, so onCreateOptionsMenu can
     * start the spinner once the refresh item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Toggled on every blink tick; when false the tick hides the time text, when true it shows it,
     * so the elapsed time flashes while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Started when the service reports Paused and stopped, with the time forced visible, on
     * Playing, Stopped and Preparing, so the text is never left hidden after the pause ends.
     */
    private BlinkTimer timeBlinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Created when the activity is constructed, so it posts to the main thread; track-info results
     * use it to touch dialogs and fields from task callbacks.
     */
    final private Handler handler = new Handler();

    /**
     * Receives the audio service's local broadcasts and maps each action onto the control bar;
     * LocalBroadcastManager delivers them on the main thread, so views can be changed directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist, or arriving while the service is not connected,
            // are ignored, because isPlayingThisPlaylist is false whenever audioService or
            // playlist is null.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked only while the service is Stopped and the shown status is something
                // other than no_track; for example, status "Song A" plus a Stopped service turns
                // incoming "Song B" into "".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                // Read and discarded; the player type does not affect how the state is handled
                // here.
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the extra is missing, so the service must
                // always send a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((timeBlinkTimer != null) && (currentTimeView != null)) {
                            timeBlinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinkTimer != null) {
                            timeBlinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset
                        // to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((timeBlinkTimer != null) && (currentTimeView != null)) {
                            timeBlinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows no_track, so the
                        // "no track" message stays visible.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Preparing:
                        // During Preparing the title comes from the service directly, since no
                        // NOW_PLAYING_TEXT_CHANGED may have arrived yet for the new track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((timeBlinkTimer != null) && (currentTimeView != null)) {
                            timeBlinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows so per-row indicators follow the playback
                // state; recyclerView is assumed set, which onCreate guarantees.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String status = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Receives nothing useful: its onReceive has an empty body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Accepts both SetRingtoneService results, but neither branch does anything, so success and
     * failure look the same to the user here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Intent received after the ringtone is set.
            } else if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the results of Radio99673_PlaylistManager. The manager hands over the playlist
     * through its static getCurrentPlaylist rather than through the intent, so the broadcast only
     * signals which outcome happened.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.Radio99673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old local list; it is true when the service has no playlist or
                // holds the same logical one, and false when the service plays something else,
                // which is then left alone.
                boolean updateService = audioService != null
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // A loaded list always starts with repeat OFF, while shuffle follows the saved
                // preference through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio99673_PlaylistManager.getCurrentPlaylist();
                // A null manager playlist means nothing to apply, and the current list and view
                // stay as they were.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // tweakPlayer runs before refreshPlaylistView so the new list already carries
                    // the service's current index and player state when the rows are bound.
                    tweakPlayer(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved straight back through the manager; the
                    // PLAYLIST_SAVED broadcast this causes is ignored.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        // The value 3 is the same player type this class writes everywhere it
                        // hands a playlist to the service or starts it.
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this list, the blinking time display is
                    // restarted, since this activity may have missed the Paused broadcast while
                    // the list was loading.
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (timeBlinkTimer != null) {
                            timeBlinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usanews.Radio99673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays by expanding instead.
                expandPlaylist();
            } else if ("com.ixlevan.usanews.Radio99673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except nothing is saved here, because
                // expandPlaylist asked the manager to save after expanding, and the spinner is
                // stopped even when no playlist came back.
                boolean updateService = audioService != null
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio99673_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    tweakPlayer(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.ixlevan.usanews.Radio99673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Intent received after the playlist is saved.
            } else if ("com.ixlevan.usanews.Radio99673.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name, so the manager must send a
                    // PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only an expansion error stops the refresh spinner; other error statuses
                        // leave the UI unchanged.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background task that reconciles the cache service's record of every playlist item with the
     * files on disk and with what the audio service is doing, and returns a Boolean telling
     * onPostExecute whether any record changed and the rows need rebinding.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio99673 activity;

        protected final Object doInBackground(Object[] objectArgs) {
            Playlist currentList = activity.playlist;
            boolean changed = false;
            // Nothing is reconciled without both a playlist and a connected cache service; the
            // result is then false.
            if ((currentList != null) && (activity.cacheService != null)) {
                boolean wifi = NetworkState.isConnected();
                boolean connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing some other list, the rows are compared with
                    // AudioItem.empty() rather than the service's item, so no row here is treated
                    // as the current one.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item so onStop's cancel(true) ends the
                    // work early; changed then reflects only the items already visited.
                    for (int i = 0; (i < n) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A record marked complete is demoted to incomplete unless the
                                // check passes and its cached file still exists, so the rows stop
                                // offering a file that is gone.
                                if (cacheItem.complete) {
                                    if (!(wifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(url, true);
                                    } else {
                                        activity.cacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only while connected, and never for
                                // live streams or items that report they cannot be downloaded.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && ((!playingThisList) || (!isCurrent))) {
                                    activity.cacheService.setCacheState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when it is neither, the row is
                            // skipped with continue and changed is not set.
                            if (playingThisList && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setCacheState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; playback states in the
                    // records are left untouched.
                    int n = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < n) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(url, true);
                                    } else {
                                        activity.cacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            // Returned as an autoboxed Boolean, which onPostExecute unboxes.
            return changed;
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are rebound only when the task was not cancelled and at
         * least one record changed.
         */
        protected final void onPostExecute(Object objectArg) {
            Boolean changed = (Boolean) objectArg;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    private CacheConnectionState cacheBinding;
    private boolean cacheBound;

    /**
     * Connection to AudioService. The binder must be a ServiceBinder, whose reference gives the
     * service object; the reference can return null, which every later use guards against.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            // The UI is synced first, so the title, time and buttons reflect the service before
            // any playlist handover or auto-play below.
            updatePlaybackUi();
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinkTimer != null) {
                        timeBlinkTimer.start();
                    }
                }
            }
            // Three cases: a service with no or an empty list is given this list; a service
            // holding the same logical list replaces the local object with its own, so both share
            // one current index and state, and the adapter is pointed at it; a service playing a
            // different non-empty list is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist listInService = audioService.getPlaylist();
                if ((listInService == null) || (listInService.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(listInService)) {
                        playlist = listInService;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listInService);
                        }
                    }
                }
                // Auto-play may start only over silence or a pause in another list. For example,
                // paused on another station gives true, paused on this list gives false, and
                // playing anything gives false.
                boolean mayAutoPlay = (audioService.isStopped())
                        || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())));
                // An explicit track from the intent wins over autoPlayOnStart; both flags are
                // cleared whether or not playback started, so auto-play is attempted once per
                // launch.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        if (mayAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the cache file "audio_cache.dat"
     * first and only then calls mergeAndDeleteCache with "Radio99673_cache.dat", so the merge
     * works against the selected file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio99673_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping cacheBinding on disconnect leaves nothing pointing at the old binding.
            cacheBinding = null;
        }
    };

    /**
     * Updates the elapsed time, and the seek bar when one is cached, from the service position,
     * then reposts itself after 1000 ms while the service keeps playing; once playback stops it is
     * not reposted, so the loop ends by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads "0:00", and
                    // the seek bar receives -1, which ProgressBar clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through whichever view is present, the seek bar or
                        // otherwise the time text, since View.postDelayed needs a view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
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

    /**
     * Worked example: title "T", album "A", artist "B" gives "T (A, B)". Artist "B" with year "Y"
     * and no album gives "T (B, Y)". For a stream item the URL is appended after a space. With no
     * title, the URL alone is used and no details are added. A null item gives an empty string.
     * A non-empty result is passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            // With no title, the URI alone becomes the text and nothing about album, artist, year
            // or a shareable URI is added.
            if ((trackTitle == null) || (trackTitle.length() == 0)) {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            } else {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                // The details are joined with ", " in the fixed order album, artist, year,
                // skipping the empty ones.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = "";
                    if (hasAlbum) {
                        details = details + trackAlbum;
                        if (hasArtist) {
                            details = details + ", " + trackArtist;
                        }
                        if (hasYear) {
                            details = details + ", " + trackYear;
                        }
                    } else {
                        if (hasArtist) {
                            details = details + trackArtist;
                            if (hasYear) {
                                details = details + ", " + trackYear;
                            }
                        } else {
                            if (hasYear) {
                                details = details + trackYear;
                            }
                        }
                    }
                    trackTitle = trackTitle + " (" + details + ")";
                }
                nowPlayingText = trackTitle;
                // The URI is appended only when hasShareableUri is true, separated from the title
                // by one space.
                if (audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
        }
        // An empty result stays empty rather than being formatted, so callers can test its length
        // and choose their own fallback.
        nowPlayingText = (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
        return nowPlayingText;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission passes to the system
     * write-settings screen. On return, a granted permission resumes the waiting sound request
     * with the stored group and track index, and a refusal drops it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingRingtoneType != -1)) {
                        setSoundWithPermission(permissionRequestCode, pendingRingtoneType);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control-bar buttons. Each one sends an intent to the service class using the
     * service's own action strings, and each does nothing while the service is not connected,
     * except prev and next, which can still move the local list.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands the whole list to the service, then starts it at the list's
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, prev is passed on to it; otherwise only
                // the local cursor moves and the rows rebind, without starting playback.
                if (isPlayingThisPlaylist()) {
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
                // Next mirrors prev and marks the local move as a MANUAL advance.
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
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With
                // no playlist it counts as OFF, so a tap sets ONE_TRACK on the service and in
                // preferences.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    /**
     * Context menu items carry the playlist index as their item id, as added by
     * onCreateItemContextMenu, and the group id picks the action; an id of -1 is passed to the
     * superclass unhandled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6, the track-info entry, remembers the item and shows progress dialog 3;
        // onPrepareDialog for that dialog starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound, each allowed
            // only by its flag. Without write-settings permission the user is asked first and the
            // request resumes in onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Sharing builds the text with buildNowPlayingText and, when that is empty, falls
                // back to the listening_to string filled with the app name.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Group 11 downloads the item and plays it when the download finishes. A PLAY
            // PendingIntent carries the track index, player type, playlist id, manager action
            // prefix, optional title, and a nested PendingIntent that reloads the saved playlist
            // file, so the service can rebuild the list later.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        // Separate codes from RequestCodes.next keep the two PendingIntents
                        // distinct; with flags 0, a PendingIntent matching an existing one by
                        // request code and intent would be reused with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                        if (currentList != null) {
                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99673_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio99673_PlaylistManager.createLoadIntent(this, "Radio99673_playlist.json");
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound, the download is queued directly;
                            // otherwise a DOWNLOAD intent carrying the same autoplay PendingIntent
                            // starts AudioCacheService.
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            String eventName = getAnalyticsEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without auto-play, directly or through a service intent, and
            // skips live streams and items that cannot be downloaded.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download only when the cache service is bound; otherwise nothing
            // happens.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both just play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            // Pause and stop (groups 16 and 17) act only on the service's current track of this
            // same list, so a menu opened on another row does nothing.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Group 18 resets the saved progress of the item to 0. On the currently playing track
            // of this list it also stops playback, and rows rebind only if something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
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
            // Group 19 deletes the cached file, directly when the cache service is bound,
            // otherwise through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups fall through to the superclass; every handled group reports true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the menu for one row. The position is used as each item's id so onContextItemSelected
     * can fetch the same track, and the group ids added here (6, 1, 2, 3, 4) select the actions
     * there. Invalid positions get an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, matching the check setTrackAsSound
            // makes later.
            if ((ringtoneAllowed) && (hasTelephony())) {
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

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99673_activity_title);
    }

    /**
     * Fixed type string; getAnalyticsEventName builds "radio_event" from the same word.
     */
    protected String getActivityTypeForAnalytics() {return "Radio";}

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Uses the static parentChecker with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the controls, the list and the playlist source, restores saved state, and reads
     * auto-play requests from the launching intent; the order matters because the buttons only
     * exist after the stub is inflated.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99673_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps whatever id the inflated radio_controls root declares, instead of
            // forcing one onto it.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once per instance, since it stays -1 until this point.
        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameResId(this);
        }
        boolean savedTrackInfo = false;
        boolean gotTrackInfo = false;
        // Restores the track-info state and title; a saved pending item means a track-info fetch
        // was under way, which later forces a fresh playlist load.
        if (savedInstanceState != null) {
            savedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gotTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent casterIntent;
        boolean fromNotification = false;
        if ((casterIntent = getIntent()) != null) {
            // An explicit "AutoPlayTrack" index, or -1, and whether the launch came from a
            // notification.
            autoPlayTrack = casterIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = (casterIntent.getBooleanExtra("fromNotification", false));
        }
        // Only a fresh launch that did not come from a notification auto-plays; a recreated
        // activity or a return from the notification leaves playback alone.
        autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);
        // When the manager is idle, an expandable list is loaded from its saved JSON file, and a
        // fixed list is built right here from the resource arrays.
        if (!Radio99673_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99673_track_types, R.array.Radio99673_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 86400000L; // 24 hours
                // If track info was showing or being fetched before recreation, the maximum age
                // passed to the manager becomes 0 instead of 24 hours.
                if (showingShownOrRestored(showingTrackInfo, gotTrackInfo)) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // The fixed list is built synchronously, so refreshPlaylistView can bind it and
                // attempt auto-play at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio99673/radio_playlist_17";
                expander = expander.addTracks(this, R.array.Radio99673_track_files, R.array.Radio99673_track_titles, R.array.Radio99673_track_descriptions, R.array.Radio99673_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is already loading or expanding, this instance waits for its
            // broadcast; a fresh launch still works out expandability, and the spinner is shown if
            // an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio99673_track_types, R.array.Radio99673_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio99673_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColor take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Returns true when either flag is set, so it works as a plain logical OR.
     */
    private static boolean showingShownOrRestored(boolean my, boolean yours) {
        if (my) {
            return true;
        }
        if ((yours)) {
            return true;
        }
        return false;
    }

    /**
     * Managed dialogs: id 2 shows track info and id 3 shows progress while it is fetched. The
     * framework calls this once per id until removeDialog, and onPrepareDialog before every show.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(Radio99673.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is not recreated after
                // the next configuration change.
                dialog = new AlertDialog.Builder(Radio99673.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog( Radio99673.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes dialog 3, so
                // the next showDialog(3) builds a new one and starts a new fetch; with no task the
                // dialog is just dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is shown in the toolbar with its icon when shareVisible is set,
        // otherwise it is removed from the menu.
        if (shareVisible) {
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
        // The refresh item is kept only when a refresh is possible. A spinner requested before the
        // menu existed, through startProgressWhenReady, starts now that the item can be expanded.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Cancels any track-info fetch and drops the service reference and pending item before the
     * superclass tears down.
     */
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (timeBlinkTimer != null) {
            timeBlinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the overflow menu. Repeat, go-to-current, refresh, stop and share set handled; the
     * shuffle items do not, so for them super.onOptionsItemSelected decides the return value.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        // Each repeat choice applies only when a playlist exists; otherwise handled stays false
        // and the superclass gets the item.
        if (itemId == R.id.repeat_mode_off) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }  else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved first so the rebuilt list can scroll back to it in
            // refreshPlaylistView.
            saveListPosition();
            expandPlaylist();
            String eventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else if (itemId == R.id.share) {
            String shareText = "";
            if ((audioService != null) && (audioService.hasCurrentTrack())) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && (audioItem.hasShareableUri())) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if ((this.playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem audioItem = playlist.getCurrentItem();
                shareText = buildNowPlayingText(audioItem);
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
        }
        if ((handled) || (super.onOptionsItemSelected(item))) {
            return true;
        }
        return false;
    }

    /**
     * Negative positions, such as a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    public void onPause() {
        super.onPause();
        // The scroll position and the playlist state are saved on every pause, and
        // restoreScrollPosition reads them back when the list is bound again.
        saveListPosition();
        configRetained = false;
    }

    /**
     * Fills the two managed dialogs before each show: dialog 2 gets the current track-info
     * strings, and dialog 3 starts the fetch for pendingTrackItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Content is written only while showingTrackInfo is set and the dialog view has
                // been inflated by onCreateDialog.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (trackInfoText != null) {
                            // An empty title shows the track_has_no_title string instead of a
                            // blank line.
                            trackInfoText.setText((trackInfoTitle == null) || (trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                        }
                        View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView trackInfoLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Artist, album, year, stream statistics and description follow one rule:
                        // empty text hides the heading, divider and text together, and non-empty
                        // text shows all three.
                        if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.GONE);
                            }
                            if (trackInfoLabel != null) {
                                trackInfoLabel.setVisibility(View.GONE);
                            }
                        } else {
                            if (trackInfoHeading != null) {
                                trackInfoHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLine != null) {
                                trackInfoLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLabel != null) {
                                trackInfoLabel.setText(trackInfoArtist);
                                trackInfoLabel.setVisibility(View.VISIBLE);
                            }
                        }
                        View trackInfoHeading2 = trackInfoView.findViewById(R.id.album_heading);
                        View trackInfoLine2 = trackInfoView.findViewById(R.id.album_line);
                        TextView trackInfoLabel2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                            if (trackInfoHeading2 != null) {
                                trackInfoHeading2.setVisibility(View.GONE);
                            }
                            if (trackInfoLine2 != null) {
                                trackInfoLine2.setVisibility(View.GONE);
                            }
                            if (trackInfoLabel2 != null) {
                                trackInfoLabel2.setVisibility(View.GONE);
                            }
                        } else {
                            if (trackInfoHeading2 != null) {
                                trackInfoHeading2.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLine2 != null) {
                                trackInfoLine2.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLabel2 != null) {
                                trackInfoLabel2.setText(trackInfoAlbum);
                                trackInfoLabel2.setVisibility(View.VISIBLE);
                            }
                        }
                        View trackInfoHeading3 = trackInfoView.findViewById(R.id.year_heading);
                        View trackInfoLine3 = trackInfoView.findViewById(R.id.year_line);
                        TextView trackInfoLabel3 = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                            if (trackInfoHeading3 != null) {
                                trackInfoHeading3.setVisibility(View.GONE);
                            }
                            if (trackInfoLine3 != null) {
                                trackInfoLine3.setVisibility(View.GONE);
                            }
                            if (trackInfoLabel3 != null) {
                                trackInfoLabel3.setVisibility(View.GONE);
                            }
                        } else {
                            if (trackInfoHeading3 != null) {
                                trackInfoHeading3.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLine3 != null) {
                                trackInfoLine3.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLabel3 != null) {
                                trackInfoLabel3.setText(trackInfoYear);
                                trackInfoLabel3.setVisibility(View.VISIBLE);
                            }
                        }
                        View trackInfoHeading4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View trackInfoLine4 = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView trackInfoLabel4 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                            if (trackInfoHeading4 != null) {
                                trackInfoHeading4.setVisibility(View.GONE);
                            }
                            if (trackInfoLine4 != null) {
                                trackInfoLine4.setVisibility(View.GONE);
                            }
                            if (trackInfoLabel4 != null) {
                                trackInfoLabel4.setVisibility(View.GONE);
                            }
                        } else {
                            if (trackInfoHeading4 != null) {
                                trackInfoHeading4.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLine4 != null) {
                                trackInfoLine4.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLabel4 != null) {
                                trackInfoLabel4.setText(trackInfoShoutcast);
                                trackInfoLabel4.setVisibility(View.VISIBLE);
                            }
                        }
                        View trackInfoHeading5 = trackInfoView.findViewById(R.id.description_heading);
                        View trackInfoLine5 = trackInfoView.findViewById(R.id.description_line);
                        TextView trackInfoLabel5 = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                            if (trackInfoHeading5 != null) {
                                trackInfoHeading5.setVisibility(View.GONE);
                            }
                            if (trackInfoLine5 != null) {
                                trackInfoLine5.setVisibility(View.GONE);
                            }
                            if (trackInfoLabel5 != null) {
                                trackInfoLabel5.setVisibility(View.GONE);
                            }
                        } else {
                            if (trackInfoHeading5 != null) {
                                trackInfoHeading5.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLine5 != null) {
                                trackInfoLine5.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoLabel5 != null) {
                                trackInfoLabel5.setText(trackInfoDescription);
                                trackInfoLabel5.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog has laid
                                    // out; scrolling earlier would be clamped against an
                                    // unmeasured view.
                                    scrollView.post(new Runnable() {
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            case 3:
                // Reads the item into a final local so the task callbacks capture this item even
                // if the field changes.
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null) {
                    final TrackInfoCallback taskCallback = new Radio99673TrackInfoCallback(this, pendingItem);
                    // Live streams are queried with StreamInfoTask unless the URI matches
                    // lastBadHtml, in which case empty info is shown at once without touching the
                    // network.
                    if (pendingItem.type.isLiveStream()) {
                        if (differsFromLastBadHtml(pendingItem.uri)) {
                            pendingTrackItem = pendingItem;
                            final StreamInfoTask.Listener taskCallback2 = new Radio99673StreamInfoListener(this, pendingItem);
                            final StreamInfoTask task2 = new StreamInfoTask(taskCallback2);
                            trackInfoTask = task2;
                            task2.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = pendingItem;
                        // Bundled assets are read with AssetInfoTask through a file descriptor;
                        // any other item is fetched with RemoteInfoTask using its URI.
                        if (pendingItem.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(taskCallback);
                            trackInfoTask = task;
                            try {
                                String uri = pendingItem.uri;
                                // Asset paths are prefixed with the playlist folder, or the
                                // default folder when there is no playlist; an empty folder leaves
                                // the URI unchanged.
                                String folder = (playlist != null) ? playlist.folder : "Radio99673/radio_playlist_17";
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio99673ShowTrackInfoRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            final RemoteInfoTask task3 = new RemoteInfoTask(taskCallback);
                            trackInfoTask = task3;
                            task3.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Radio99673ErrorRunnable(this));
                }
                break;
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context-menu group passed to requestPermissions: 1 and 2 map to
     * sound types 1 and 2, and group 3 maps to type 4, the alarm entry in getSoundTypeName. The
     * pending index and group are cleared afterwards in every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists, onRestart refreshes ads and, based on the manager's last recorded
     * status, re-expands (EXPANDED) or reloads from the saved file with a 24-hour maximum age
     * (SAVED); any other status changes nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio99673_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L; // 24 hours
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is being kept across a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the title and the flags onCreate reads back; the dialog's scroll
     * offset is captured only while the dialog is showing and its scroll view exists.
     */
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the three local receivers. The null checks mean a
     * second onStart without an onStop does not register or bind twice; each onStart ends with a
     * UI sync.
     */
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!this.audioBound) && (!audioBindRequested)) {
            audioBindRequested = true;
            // The bind intent carries the START action and the player type.
            Intent service = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            this.bindService(service, this.audioConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.Radio99673.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99673.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99673.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    public void onStop() {
        super.onStop();
        // An expandable list is saved through the manager unless it is already saving or
        // expanding, which would write it anyway.
        if (playlistExpandable) {
            if (!Radio99673_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The cache task is cancelled so it does not keep working against an activity that is
        // stopping.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding that was requested but has not connected yet is unbound too, so onStart can
        // bind again cleanly.
        if ((this.audioBound) || (audioBindRequested)) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            audioBindRequested = false;
        }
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
        // Cached views are dropped so later updates look them up again; updatePlaybackUi relies on
        // a null trackTitleView to refresh the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 means none was found, and the controls keep their background; the theme color
     * is applied either way.
     */
    protected void onToolbarSwatchReady(int swatch, int themeColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = ((LinearLayout) findViewById(R.id.music_controls));
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(themeColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 asks for the toolbar theme's primary color, and primaryColor is left unchanged if that
     * theme attribute does not resolve. secondaryColor becomes the theme accent, or the primary
     * color when there is no theme.
     */
    private void applyThemeColor(int themeColor1) {
        if (themeColor1 == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor1 = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                primaryColor = themeColor1;
            }
        } else {
            primaryColor = themeColor1;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(this, toolbarTheme, primaryColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = ((TextView) findViewById(R.id.track_title));
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = ((TextView) findViewById(R.id.time_current));
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns false for a null URI and for the URI that last returned bad HTML, so neither is
     * fetched; every other URI gives true.
     */
    private boolean differsFromLastBadHtml(String url) {
        if (url == null) {
            return false;
        } else if (url.equals(lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved path exists on
     * disk.
     */
    private boolean cachedFileExists(String filename) {
        return (cacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. The expander seeded as the
     * manager's current playlist has no tracks added, only folder, modes and id, and the manager
     * gets the array ids and saves the result itself.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99673.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio99673_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio99673/radio_playlist_17";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist currentPlaylist = expander.build();
        Radio99673_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99673_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99673_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99673_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99673_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99673_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives, or onStop stops
        // it.
        startRefreshSpinner();
    }

    /**
     * Lower-cases the type word, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        String activityType = "Radio".toLowerCase();
        return activityType + "_event";
    }

    /**
     * Shuffle mode comes from the saved preference first, then the local playlist, then the
     * service, and finally defaults to SEQUENTIAL. A stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
        }
        return typeName;
    }

    /**
     * A device without a phone radio gives false; every other phone type, or an unavailable
     * TelephonyManager, gives true.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    return false;
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                    break;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so this is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        } else {
            return true;
        }
    }

    /**
     * Stores the group and track index, then asks the user. OK opens the system write-settings
     * screen for this package with request code 50, and the answer comes back in onActivityResult;
     * cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        permissionRequestCode = type;
        pendingRingtoneType = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEUTRAL:
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(externalStorageState)) ? true : false;
    }

    /**
     * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99673.PlaylistManager.action.LOAD", null, this, Radio99673_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99673_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Plays one row: the local list's current index is set first so the service starts from it.
     * The item is read through the adapter, so nothing happens without an adapter or a connected
     * service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the new title from the
            // service.
            trackTitleView = null;
            // If the service object is known but the binding has been lost, it binds again with
            // the play intent and leaves the UI update to onServiceConnected.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, restores the saved scroll
     * position, and then runs the same one-time auto-play check as onServiceConnected when the
     * service is already connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99673));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            boolean isPlayingThisPlaylist;
            if (autoPlayTrack >= 0) {
                isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingThisPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingThisPlaylist))) {
                    playTrack(0);
                }
            } else {
                // Without an auto-play request nothing else is done.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Reads the first fully visible row saved by saveListPosition from the activity's own
     * preferences, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current track, with a synchronous commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        // playlist.playerState must be set here, since name() is called on it.
                        AudioService.PlaybackState playerState = playlist.playerState;
                        editor.putString("playerState", playerState.name());
                        int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager reads the list from its static current-playlist slot, so it is set before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99673.PlaylistManager.action.SAVE", null, this, Radio99673_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99673_playlist.json");
        Radio99673_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the repeat mode to the service and the local list and stores it under REPEAT_MODE;
     * the message, when non-empty, is shown as a toast. Playlists built in this class start with
     * OFF rather than the stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }

    /**
     * Applies the shuffle mode to the local list and to whatever list the service holds, which may
     * be the same object, and saves it under PLAYLIST_MODE, where getPlaylistMode reads it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist listInService = null;
        if (audioService != null) {
            listInService = audioService.getPlaylist();
        }
        if (listInService != null) {
            listInService.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((messageText != null) && (messageText.length() > 0)) {
            showToast(messageText);
        }
    }

    /**
     * Looks the time view up lazily because onStop clears cached views and broadcasts can arrive
     * before any other lookup.
     */
    private void setTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Hands the track to SetRingtoneService after checks that each end with a toast: external
     * storage mounted, a valid index, not a live stream, and a phone radio for ringtones (type 1).
     * The item, the playlist folder and the sound type go in the intent.
     */
    private void setTrackAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if ((!hasTelephony())&&(type == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", audioItem);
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
     * statusText is updated even when the view is missing, so the text is saved and reapplied
     * after recreation.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Needs write access to external storage before setting a sound. The group doubles as the
     * permission request code, so onRequestPermissionsResult can map it back; if access is already
     * granted, the sound is set at once and the pending state is cleared.
     */
    private void setSoundWithPermission(int permissionRequestCode, int index) {
        this.permissionRequestCode = permissionRequestCode;
        pendingRingtoneType = index;
        // A non-zero result is anything other than PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(Radio99673.this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android says a rationale should be shown, the user confirms first; OK then
            // requests the permission, and any other answer clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio99673.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                Radio99673.this.permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio99673.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio99673.this.permissionRequestCode);
                                break;
                            case Dialog.BUTTON_NEUTRAL:
                            default:
                                Radio99673.this.permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface d) {
                        Radio99673.this.permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio99673.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
            }
        } else {
            switch (permissionRequestCode) {
                case 1:
                    setTrackAsSound(index, 1);
                    break;
                case 2:
                    setTrackAsSound(index, 2);
                    break;
                case 3:
                    // Group 3 becomes sound type 4, the same mapping onRequestPermissionsResult
                    // uses.
                    setTrackAsSound(index, 4);
                    break;
            }
            this.permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Called when a track-info fetch finishes. It clears the fetch state at once and posts the
     * dialog work to the main thread, where the progress dialog is removed and dialog 2 is shown
     * with the new text.
     */
    void showTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem audioItem1 = audioItem;
            final TrackInfo2 trackInfo2 = trackInfo;
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // Without info, only the item title is shown and the stream section is empty.
                    if ((trackInfo2 == null) || (trackInfo2 == TrackInfo2.empty())) {
                        trackInfoTitle = audioItem1.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A non-empty description follows the title after a blank line. For
                        // example, title "News" with description "Live" shows "News", an empty
                        // line, then "Live".
                        if (trackInfo2.getDescription().length() > 0) {
                            trackInfoTitle = audioItem1.title + newline + newline + trackInfo2.getDescription();
                        } else {
                            trackInfoTitle = audioItem1.title;
                        }
                        String onlineText;
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow, one per line.
                        if (trackInfo2.status != 0) {
                            onlineText = getString(R.string.metadata_status_online);
                        } else {
                            onlineText = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = onlineText + newline + getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + newline + getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + newline + getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem1.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(audioItem1.uri);
                }
            });
        }
    }

    /**
     * Reuses one Toast so a quick series of mode changes replaces the message instead of queueing
     * several.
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
     * Expands the refresh item's action view if the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean startWhenActionReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenActionReady = false;
        }
        startProgressWhenReady = startWhenActionReady;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start a spinner that is no
     * longer wanted.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the control bar with the service, but only when it holds this playlist. The title is
     * fetched only when no title view is cached, and the progress updater is started after one
     * second while playing.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && (isPlayingThisPlaylist())) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // With no current track the time shows "0:00" and the title is left as it is.
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when the service is connected, a playlist exists, and the service's list is the
     * same logical playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
            return true;
        }
        return false;
    }

    /**
     * The pause button is shown, and play hidden, only while playing this list; in every other
     * case play is visible and pause gone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = ((playing)&&(isPlayingThisPlaylist()));
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usanews.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Hands a freshly loaded list to the service while keeping its place. If the service holds a
     * different object for the same logical list, the current index moves over to the new list; if
     * it holds an unrelated list, the method returns without touching it.
     */
    private void tweakPlayer(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist previousList = audioService.getPlaylist();
            if (previousList != null) {
                // When the service already holds this activity's own list object, no index is
                // copied; the state is copied and the list is set again.
                if (!previousList.equals((Object) playlist)) {
                    if (!previousList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = previousList.getCurrentIndex();
                    // The service list's index is kept when its item still matches the service's
                    // current item. Otherwise the current item is searched in the new list by
                    // identity and then by URI; for example, an item now at position 5 sets index
                    // 5, and a miss gives -1.
                    if (currentIndex == -1 || !AudioItem.areSame(previousList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied whenever the service had a list, so saveListPosition
                // finds it set when it calls name().
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

}
