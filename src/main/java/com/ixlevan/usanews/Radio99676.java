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
 * Implements both PlaylistAdapter listener interfaces, so the adapter reports row taps through
 * onItemClick and long presses through onCreateItemContextMenu; View.OnClickListener serves the
 * control buttons wired in onCreate and any other view that passes this activity as its listener.
 */
public class Radio99676
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Context menu groups
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    /**
     * Groups 1 to 3 are also used as runtime-permission request codes: requestSetSoundPermission
     * passes the group as the requestCode, and onRequestPermissionsResult switches on these same
     * values to pick the sound type.
     */
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE_TRACK = 4;
    /**
     * Selecting this group stores the item in gettingTrackInfoItem and opens the
     * TRACK_INFO_DIALOG_ID progress dialog, whose onPrepareDialog starts the info fetch.
     */
    private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
    // Dialog ids
    private static final int MITT_DIALOG_ID = 2;
    /**
     * TRACK_INFO_DIALOG_ID is the indeterminate progress dialog shown while info is fetched;
     * MITT_DIALOG_ID is the alert dialog that shows the result. onCreateDialog builds both.
     */
    private static final int TRACK_INFO_DIALOG_ID = 3;

    /**
     * Returned by getActivityTypeForAnalytics and lowercased by getEventName, giving
     * "radio_event".
     */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";

    private static boolean ready = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Replaced by the playlist manager receivers, by the service connection when the service
     * already holds the same list, and by the direct build in onCreate; may be null until one of
     * these runs.
     */
    private Playlist playlist;  // Current playlist
    /**
     * Set in onServiceConnected and cleared in onDestroy; most methods check it for null because
     * broadcasts and clicks can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection; the cache calls below test audioCacheService
     * itself rather than this flag.
     */
    private boolean cacheServiceBound;

    /**
     * When non-null, cache actions call the service directly; when null, the context menu sends
     * the matching AudioCache intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private CacheConnectionState cacheConnectionState;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; every receiver here is registered with this local manager in onStart
     * and unregistered from it in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels this task with interruption and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // The view shown in the track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after a recreate.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, saved and restored through the instance
     * state bundle, and read by onPrepareDialog when it renders MITT_DIALOG_ID.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from the moment track info is requested until showTrackInfo or a cancel clears it;
     * it is saved as a parcelable so a recreated activity knows a fetch was pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The info task currently running; the progress dialog's cancel listener and onDestroy cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with each live-stream uri in isNewHtml and carried across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBad7Html;

    /**
     * Declared but does nothing with any intent it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // An AsyncTask for refreshing the disk state of the cache
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose fields the task reads and writes; doInBackground dereferences it at
         * once, so it has to be set before execute.
         */
        Radio99676 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            // Returns a Boolean telling onPostExecute whether any cache entry changed. With a
            // bound audio service, cache states also follow playback; without one, only the
            // complete flag and DOWNLOADED state are reconciled with the files on disk.
            Playlist currentPlaylist = owner.playlist;
            boolean qq = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                boolean isNetworkUp = NetworkState.isConnected();
                boolean isWifiUp = NetworkState.isConnected();
                // This branch runs when audioService is non-null; the else branch below handles
                // the unbound case.
                if (owner.audioService != null) {
                    // Update disk states
                    boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // current item, so isSameAs has a non-null item to compare against.
                    AudioItem current = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    qq = false;
                    // isCancelled is part of the loop test so onStop's cancel(true) ends the scan
                    // between items instead of finishing the whole list.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            // Cache entries are keyed by the item's uri.
                            String cacheId = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (owner.audioCacheService.isTracked(cacheId)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(cacheId);
                                // A complete entry keeps its flag only while isNetworkUp is true
                                // and cachedFileExists finds the file; otherwise the flag is
                                // cleared and a refresh is requested.
                                if (cacheItem.complete) {
                                    if (!(isNetworkUp && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setComplete(cacheId, false);
                                        qq = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isNetworkUp && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setComplete(cacheId, true);
                                    } else {
                                        owner.audioCacheService.setCacheState(cacheId, CacheItem.CacheState.NONE);
                                    }
                                    qq = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries begin downloading through downloadFile, skipping
                                // items that are not downloadable and live streams.
                                if (isWifiUp && state == CacheItem.CacheState.QUEUED) {
                                    // Use WiFi to start queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                // Items that are no longer current are marked as stopped
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrent)) {
                                    owner.audioCacheService.setCacheState(cacheId, CacheItem.CacheState.STOPPED);
                                    qq = true;
                                }
                            }
                            // Update progress
                            if (isPlayingThisPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setCacheState(cacheId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setCacheState(cacheId, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setCacheState(cacheId, CacheItem.CacheState.PAUSED);
                                }
                                qq = true;
                            }
                        }
                    }
                } else {
                    // Synchronize with state of cache
                    int n = owner.playlist.size();
                    qq = false;
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String cacheId = item.uri;
                            if (owner.audioCacheService.isTracked(cacheId)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(cacheId);
                                // A complete entry is left alone when the network check passes and
                                // the file exists; otherwise its complete flag is cleared.
                                if (cacheItem.complete) {
                                    if (isNetworkUp && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setComplete(cacheId, false);
                                } else {
                                    // Incomplete entries are handled only when in the DOWNLOADED
                                    // state; any other state is skipped without marking a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isNetworkUp && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setComplete(cacheId, true);
                                    } else {
                                        owner.audioCacheService.setCacheState(cacheId, CacheItem.CacheState.NONE);
                                    }
                                }
                                qq = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cache = owner.audioCacheService;
            }
            // qq is boxed to Boolean here and unboxed again by the cast in onPostExecute.
            return qq;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast unboxes the Boolean that doInBackground always returns.
            boolean needRefresh = (boolean)result;
            // The adapter is redrawn only for a task that was not cancelled, that found a change,
            // and whose owner has a list view.
            if (!isCancelled() && needRefresh && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // A receiver for handling AudioService messages
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the five AudioService actions; each branch updates part of
            // the playback UI.
            String action = intent.getAction();
            // Only messages for the playlist of this activity are handled
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // stateName has to be the exact name of an AudioService.PlaybackState constant;
                // Enum.valueOf throws for any other value, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button at once and resets the seek bar and time
                    // text to the start, before the first position update arrives.
                    case Preparing:
                        if (Radio99676.this.audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (Radio99676.this.seekBar != null) {
                            Radio99676.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop, the title is cleared unless it already shows the no_track text, so
                    // a stopped player does not keep showing a stale track name.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (Radio99676.this.statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi refreshes the time text and, while playing, starts the
                    // once-per-second progressUpdater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking of the elapsed-time
                    // label that stopBlinking ends.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Update state on all list items
                RecyclerView.Adapter adapter = Radio99676.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio99676.this.seekBar != null) {
                    // The position defaults to 0 when the extra is missing; TimeFormatter turns it
                    // into the text shown in the time label.
                    int seekTo = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    Radio99676.this.seekBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormatter.format(seekTo));
                } else {
                    int seekTo = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekTo));
                }
            } else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (Radio99676.this.audioService != null && Radio99676.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio99676.this.statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Keep the title cleared while playback is stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for track changes
            } else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title unchanged.
                String errorText = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * True when the playlist comes from the playlist manager; it chooses between loading and
     * building in onCreate and enables the save in onStop and the reload in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification; consumed
     * once, by onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none; it takes
     * priority over autoPlayFirstTrack and is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // This receiver handles messages from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch takes the result of a load, expand or save request sent to
            // Radio99676_PlaylistManager.
            String action = intent.getAction();
            if ("com.ixlevan.usanews.Radio99676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the service's list is
                // compared with the old list; a service with no playlist counts as playing this
                // one, so it receives the loaded list.
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if (playingPlaylist == null || playingPlaylist.isSamePlaylist(Radio99676.this.playlist)) {
                        isPlayingThisPlaylist = true;
                    }
                }
                // Repeat mode is reset to OFF on every load, while shuffle comes from
                // getPlaylistMode, which prefers the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the loaded list back through its static field; null means
                // nothing usable was loaded and the screen is left as it is.
                Playlist loadedPlaylist = Radio99676_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio99676.this.playlist = loadedPlaylist;
                    Radio99676.this.playlist.repeatMode = repeatMode;
                    Radio99676.this.playlist.shuffleMode = shuffleMode;
                    // The new list goes to the service first, then the adapter is refreshed and
                    // the list saved back through the manager.
                    syncPlayingPlaylist(Radio99676.this.playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        // Update the playing playlist to the reloaded list.
                        audioService.setPlaylist(Radio99676.this.playlist);
                        audioService.playerType = 3;
                    }
                    // Redraws the controls for the reloaded list; a paused service also gets the
                    // blinking time label.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Show paused state
                        startBlinking();
                    }
                }
            } else if ("com.ixlevan.usanews.Radio99676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it gets expanded instead
                requestPlaylistExpand();
            } else if ("com.ixlevan.usanews.Radio99676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but with no save here, since
                // requestPlaylistExpand asks the manager to save after expanding.
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if (playingPlaylist == null || playingPlaylist.isSamePlaylist(playlist)) {
                        isPlayingThisPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio99676_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayingPlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlayingThisPlaylist) {
                        // Update the playing playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops whether or not an expanded list came back.
                stopRefreshAnimation();
            } else if ("com.ixlevan.usanews.Radio99676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usanews.Radio99676.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses the PlaylistManager prefix without the Radio99676 segment
                // used by the actions; PlaylistStatus.valueOf throws if it holds an unknown name.
                String playlistStatus = intent.getStringExtra(
                        "com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        // Only a failed expansion changes the screen, by stopping the refresh
                        // animation that requestPlaylistExpand started.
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

    // Intent receiver for setting ringtones
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone-service actions are matched, and neither branch changes the screen.
            String action = intent.getAction();
            if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Assigned in onCreate; its adapter is created on the first refreshPlaylistView call and
     * reused afterwards.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh action once onCreateOptionsMenu has found it; null before that, and when
     * the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    // When this flag is true, the refresh animation starts once the action item exists.
    private boolean startProgressWhenActionReady;
    // This indicates whether the refresh action item is shown
    private boolean needRefreshAction;
    // True when track info is showing
    boolean showingTrackInfo;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Resource id of the app name, looked up in onCreate; share texts use it when no track text is
     * available.
     */
    int fallbackTitleId = -1;
    /**
     * The pending pair holds the menu group and row awaiting a permission answer; -1 in either
     * means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;
    /**
     * A single Toast is reused, so a new message replaces the one showing instead of queueing
     * behind it.
     */
    private Toast toast = null;
    // Accent color of the playback controls
    private int accentColor = -536870913;
    // Dim color derived from the accent color
    private int dimColor = -536870913;
    /**
     * Background of the controls bar, set from the toolbar swatch.
     */
    private int controlsBackgroundColor;
    /**
     * Binding is set when bindService is called and bound when the connection arrives; onStop
     * unbinds if either is true and clears both, and onStart skips a new bind while either is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * The ringtone, notification and alarm entries appear in the context menu only when their flag
     * is true, and onContextItemSelected checks the same flag before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Gates the per-track share entry, while shareActionEnabled gates the toolbar share action.
     */
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The last text passed to setTrackTitle; saved in the instance state and shown again on
     * recreation.
     */
    private String statusText;
    /**
     * Flips on every blink tick so the time label alternates between shown and hidden.
     */
    private boolean blinkShowing = false;
    /**
     * The view fields are looked up lazily; onStop clears trackTitleText and seekBar so the next
     * use looks them up again.
     */
    private TextView trackTitleText;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created with the activity, so posted runnables run on the thread that built it;
     * showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    // Service connection which binds to the audio service and initializes the player.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read out of the ServiceBinder's reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            updatePlaybackUi();
            // A service that is paused on this playlist gets the blinking time label right away.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Show paused state
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this playlist, its instance
                // replaces ours so both share the current index and state; if it holds nothing or
                // an empty list, our playlist is given to it.
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(playingPlaylist)) {
                        // Use the AudioService version of the playlist
                        playlist = playingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    // We set the AudioService playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play may start only when the service is stopped, or paused on a different
                // playlist. Example: paused on this same playlist gives false, so reopening the
                // screen does not restart the track.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A requested track wins over autoPlayFirstTrack; both are cleared even when
                // mayAutoPlay blocked playback, so each launch triggers at most one attempt.
                if (autoPlayTrack >= 0) {
                    // Play the requested track
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }
                if (autoPlayFirstTrack) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The shared audio_cache.dat file is selected before the activity's own
            // Radio99676_cache.dat is passed to mergeAndDeleteCache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio99676_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The connection state is dropped along with the bound flag.
            cacheConnectionState = null;
        }
    };
    /**
     * Each tick sets the visibility from blinkShowing and then flips it, so the time label
     * alternates between visible and invisible while the timer runs.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                if (blinkShowing) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkShowing = !blinkShowing;
            }
        }
    });
    /**
     * Shows the service position and re-posts itself 1000 ms later only while the service is
     * playing, so it stops by itself on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Update the visible time once per second while playing
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The re-post goes through whichever view is present, the seek bar or the
                        // time label.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Set the state of the playing and pausing buttons.
     *
     * @param playing True when playback is running.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The play button shows unless the service is playing this playlist, and the pause button
        // shows in exactly the opposite case.
        boolean isPlaying = (playing && isPlayingThisPlaylist());
        if (Radio99676.this.playButton == null) {
            Radio99676.this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (Radio99676.this.playButton != null) {
            if (isPlaying) {
                Radio99676.this.playButton.setVisibility(View.GONE);
            } else {
                Radio99676.this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (Radio99676.this.pauseButton == null) {
            Radio99676.this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (Radio99676.this.pauseButton != null) {
            if (isPlaying) {
                Radio99676.this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                Radio99676.this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(String fileName) {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // cache service's path exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewHtml(String html) {
        // True for a non-null value that differs from lastBad7Html. Example: with lastBad7Html
        // null, any non-null uri counts as new.
        return html != null && !html.equals(lastBad7Html);
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding the shuffle and repeat modes, separate from the
        // activity-private preferences that hold the list position.
        return getSharedPreferences(
                "com.ixlevan.usanews.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the "listIndex" value that saveListPosition stored, or to 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that case is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    // Store first visible track
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Player state and current track are stored with the list index; commit
                        // writes synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // The label is made visible after stopping, so a stop that falls on a hidden phase does
        // not leave it blank.
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * @return True if the audio service is playing this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // False while the service is unbound or no playlist exists; otherwise the playlist's own
        // isSamePlaylist decides.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * @return Always true before Android M. From Android M on, the user must allow
     * the application to modify system settings.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite exists from API 23, so the check runs only on M and later.
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void resetSeekBar() {
        // Looks up the seek bar if needed and resets it and the time label to the start.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * @return True unless the device reports that it has no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Start the animation used by the refresh menu option. If the menu item
     * does not exist yet, the animation starts once it is created.
     */
    private void startRefreshAnimation() {
        // With no refresh item yet, the request is remembered in startProgressWhenActionReady and
        // replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Stop the animation used by the refresh menu option.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also cancels a start that was waiting for the menu.
        startProgressWhenActionReady = false;
    }

    private void setCurrentTimeText(String timeText) {
        // The label is looked up once and cached; a layout without it makes this a no-op.
        if (timeCurrentText == null) {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(timeText);
        }
    }

    /**
     * Start playback of a particular track, allowing the AudioService
     * to track the state of the current playlist.
     *
     * @param position
     */
    private void playTrack(int position) {
        // The index is set before anything else, so the adapter and the service see the chosen
        // track as current. Nothing is sent unless the adapter returns an item and the service is
        // bound.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play action is sent as a started-service intent carrying the track index.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi set the title again, since it
            // writes the title only while that field is null.
            trackTitleText = null;
            // With no binding yet, the same play intent is used to bind, and onServiceConnected
            // then updates the UI.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context
                        .BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is stored even when the view is missing, so onSaveInstanceState still keeps
        // the text.
        statusText = trackTitle;
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(trackTitle);
        }
    }

    private String getSoundTypeName(int type) {
        int id = 0;
        // Maps sound type 1, 2 or 4 to its display name. The default label matches any other
        // value, though it is written first, so type 3 throws IllegalArgumentException.
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
        }
        return getString(id);
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service is bound and playing this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the cached view field is null, which is the case
                // after playTrack or onStop has cleared it.
                if (trackTitleText == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Starts the one-second progressUpdater loop while playing; without the time label
                // no loop starts.
                if (audioService.isPlaying()) {
                    if (timeCurrentText != null) {
                        timeCurrentText.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // The audio is neither playing nor paused
                setCurrentTimeText("0:00");
            }
            // Buttons follow the service's playing flag, filtered again by isPlayingThisPlaylist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private static String getEventName() {
        // Example: "Radio".toLowerCase() + "_event" gives "radio_event".
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Ask the playlist manager to expand the playlist.
     */
    private void requestPlaylistExpand() {
        // Starts an EXPAND request; the result comes back to PlaylistManagerReceiver as
        // PLAYLIST_EXPANDED or ERROROR status.
        Intent intent = new Intent(
                "com.ixlevan.usanews.Radio99676.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio99676_PlaylistManager.class);
        // The manager receives the configured, still unfilled playlist through the static
        // setLoadedPlaylist. The resource arrays and the file name travel as intent extras.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
        // The same folder and class-name id are used by the direct build in onCreate.
        e.folder = "Radio99676/radio_playlist_20";
        e.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        e.shuffleMode = getPlaylistMode();
        e.repeatMode = Playlist.RepeatMode.OFF;
        e.id = getClass().getName();
        Radio99676_PlaylistManager.setLoadedPlaylist(e.build());
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio99676_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio99676_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99676_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio99676_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99676_playlist.json");
        // Asks the manager to save the expanded list, which is why the PLAYLIST_EXPANDED handler
        // does not save.
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Update the playlist view to show changes. This should be called by
     * any handler that indicates that the playlist changed.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as all three listeners; later calls
            // only swap in the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Radio99676.this, this, Radio99676.this, playlist, R.layout
                        .audio_list_row_radio99676));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The saved scroll position is reapplied after every refresh.
            restoreListPosition();
            if (playlist != null && audioService != null) {
                // Same auto-play rule as onServiceConnected: only when the service is stopped, or
                // paused on another playlist, and only when the service is already bound.
                if (autoPlayTrack >= 0) {
                    // Play the requested track
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayFirstTrack) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing to auto-play, the method returns before the autoPlayFirstTrack
                    // reset below.
                    return;
                }
                autoPlayFirstTrack = false;
            }
        }
    }

    /**
     * Get the shuffle mode associated with this activity.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Order of precedence: the saved PLAYLIST_MODE preference, then the current playlist's
        // mode, then the service's mode, then SEQUENTIAL. A saved value that names no ShuffleMode
        // constant makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Check the storage permission and set the sound once it is granted.
     *
     * @param type     One of the sound context menu groups
     * @param position Position of the selected item
     */
    private void requestSetSoundPermission(int type, int position) {
        // The group and row are stored first, because the rationale dialog and
        // onRequestPermissionsResult read them later.
        pendingPermissionType = type;
        pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest
                .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, a confirm dialog asks first; OK requests the permission
                // with the stored group as request code, and cancel or dismissal clears the
                // pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio99676.this, new String[] { Manifest
                                        .permission
                                        .WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                });
            } else {
                // No explanation needed, so simply request permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest
                        .permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // The user has already granted permission. Go ahead and perform the action.
            switch (type) {
                // Menu groups map to sound types: 1 gives 1, 2 gives 2, and 3 gives 4, the values
                // setItemAsSound and getSoundTypeName expect.
                case CONTEXT_MENU_SET_RINGTONE:
                    setItemAsSound(position, 1);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    setItemAsSound(position, 2);
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    setItemAsSound(position, 4);
                    break;
                default:
                    break;
            }
            // The pending pair is cleared once the action has run directly.
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    private void requestPlaylistLoad(long expirationInMillisecs) {
        // A LOAD request with a maximum age; the result arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.ixlevan.usanews.Radio99676.PlaylistManager.action.LOAD", null, this,
                Radio99676_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
                "Radio99676_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationInMillisecs);
        startService(intent);
    }

    /**
     * Show the track info dialog for an audio item, filled in from
     * stream info if there is any.
     *
     * @param current
     * @param trackInfo
     */
    void showTrackInfo(final AudioItem current, final TrackInfo2 trackInfo) {
        // Clearing the task and item first marks the fetch as finished, so a later cancel or save
        // does not treat it as still pending.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted through the handler, so it runs on the handler's thread
            // after the current callback returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed and the info fields set before MITT_DIALOG_ID
                    // is shown, because onPrepareDialog reads those fields.
                    removeDialog(TRACK_INFO_DIALOG_ID);
                    setTrackInfo(current, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(MITT_DIALOG_ID);
                    isNewHtml(current.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem current, TrackInfo2 trackInfo) {
        String shoutcastText;
        // TrackInfo2.empty() is compared by identity, so only the exact object it returns counts as
        // having no info.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            // Example: title "News" and description "Live" give "News" + separator + separator +
            // "Live"; an empty description leaves the title alone.
            String nl = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getDescription().length() > 0
                    ? current.title + nl + nl + trackInfo.getDescription() : current.title;
            StringBuilder sb = new StringBuilder();
            // A non-zero status selects the online text, zero the offline text; listener counts
            // and bitrate follow, one per line.
            sb.append(getString(trackInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline));
            sb.append(nl);
            sb.append(getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners));
            sb.append(nl);
            sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            sb.append(nl);
            sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            sb.append(nl);
            sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
            shoutcastText = sb.toString();
        } else {
            trackInfoTitle = current.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always emptied here, so onPrepareDialog hides those rows for
        // this info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = current.description;
    }

    /**
     * Hand the reloaded playlist to the audio service, keeping the playing
     * track and playback state of the service's current playlist.
     */
    private void syncPlayingPlaylist(Playlist newPlaylist) {
        // Nothing happens while the service is unbound or the new list is null.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                // When the service's list equals the activity's playlist field, the index search
                // is skipped and only the state is copied; a different list that is not the same
                // playlist ends the method without handing anything over.
                if (!playingPlaylist.equals((Object) playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playingIndex = playingPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the service's current
                    // item; otherwise that item is looked up in the new list, first as an item and
                    // then by uri.
                    if (playingIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingIndex = newPlaylist.indexOf(currentItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which value; the cancel
        // listener covers back-press or an outside tap.
        AlertDialog.Builder builder = new AlertDialog.Builder(Radio99676.this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static boolean isExternalStorageMounted() {
        // Compares the external storage state with MEDIA_MOUNTED; any other state returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Ask the user to allow modifying system settings, and remember the
     * pending action.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        // The pending pair survives the trip to system settings and is read again in
        // onActivityResult.
        pendingPermissionType = type;
        pendingPermissionPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open appropriate panel
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app.
                                intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                                // Request code 50 is the one onActivityResult matches to resume
                                // the pending action.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    private void showToast(String format) {
        // Empty or null text shows nothing.
        if (format != null && format.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(format);
                toast.show();
            }
        }
    }

    /**
     * Apply the toolbar colors to the playback controls.
     *
     * @param defaultColor The color to use, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int defaultColor) {
        int resID;
        // -1 means take the primary color from the toolbar theme; if that attribute does not
        // resolve, accentColor keeps its previous value.
        if (defaultColor == -1) {
            resID = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resID != 0) {
                defaultColor = ThemeUtils.getPrimaryColor
                        (this, resID);
                accentColor = defaultColor;
            }
        } else {
            // We use color from the swatch.
            accentColor = defaultColor;
        }
        // Compute dim color
        dimColor = accentColor;
        resID = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resID != 0) {
            dimColor = ThemeUtils.getAccentColor
                    (this, resID, accentColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN, and the title and time texts are
        // colored with the same accent.
        ImageView buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        buttonView = (ImageView)findViewById(R.id.stop);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Use a track as ringtone, notification sound or alarm sound.
     *
     * @param itemId The position of the track
     * @param type   1 for ringtone, 2 for notification sound, 4 for alarm sound
     */
    private void setItemAsSound(int itemId, int type) {
        // Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
        // telephony for ringtones; each failure shows its own toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live audio cannot be used as a sound
                        Toast.makeText(Radio99676.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the ringtone, which needs a phone radio.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(Radio99676.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type; its broadcasts go to SetRingtoneReceiver.
                    Intent intent2 = new Intent(Radio99676.this, SetRingtoneService.class);
                    intent2.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
                    intent2.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent2.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent2);
                } else {
                    Toast.makeText(Radio99676.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio99676.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio99676.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlevan.usanews.Radio99676.PlaylistManager.action.SAVE", null, this, Radio99676_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99676_playlist.json");
        // The manager reads the list handed over through the static setLoadedPlaylist, so it is set
        // before the SAVE intent is sent.
        Radio99676_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Handle item click to play item at given position
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Show context menu for an item when it is long-clicked
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The row index becomes the menu item id, and the group names the action;
        // onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                String trackTitle = item.title;
                menu.setHeaderTitle(trackTitle);
                menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, index, Menu.NONE, R.string
                        .audio_context_menu_track_info);
            } else {
                // An index that is valid but has no item gets a generic header and no track-info
                // entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, matching the check in
            // setItemAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, index, Menu.NONE, R.string
                        .audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index, Menu.NONE, R.string
                        .audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, index, Menu.NONE, R.string
                        .audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(CONTEXT_MENU_SHARE_TRACK, index, Menu.NONE, R.string
                        .audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99676_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" key to the shared static helper.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings page opened by
        // requestWriteSettingsPermission.
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    // Resume the pending action
                    if (pendingPermissionType != -1 &&
                            pendingPermissionPosition != -1) {
                        requestSetSoundPermission(pendingPermissionType, pendingPermissionPosition);
                    }
                } else {
                    // Clear the fields
                    pendingPermissionType = -1;
                    // When write access was not granted, the pending action is dropped.
                    pendingPermissionPosition = -1;
                }
                break;
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click on a playback control
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; a null view is ignored.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this activity's playlist to the service and starts it at the
                    // playlist's current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent to the service without a playlist check, so they act on
                // whatever it is playing.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // If the service plays this playlist, we defer to it
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService
                            .getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio99676.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // If the service plays this playlist, we defer to it
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null, this, audioService
                            .getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio99676.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else { // shuffle button
                if (id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    // Only SEQUENTIAL turns shuffle on; any other mode turns it off.
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        // Shuffle disabled
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) { // repeat
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; with no playlist or a null
                    // mode the cycle starts from OFF and goes to ONE_TRACK.
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
                                    .repeating_all_songs));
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
    }

    /**
     * Handle an item selected from the track context menu.
     *
     * @param item
     * @return boolean
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id holds the row index set in onCreateItemContextMenu; -1 marks an item
        // that is not a track action and goes to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int intentAction = item.getGroupId();
        Intent intent = null;
        switch (intentAction) {
            // Each sound action checks its enable flag, then asks for write-settings access if
            // needed, then goes through the storage-permission step.
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        requestSetSoundPermission(CONTEXT_MENU_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSystemSettings()) {
                        requestSetSoundPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSystemSettings()) {
                        requestSetSoundPermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE_TRACK:
                if (shareTrackEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            String shareText = describeItem(item1);
                            // describeItem returns an empty string when the item has neither title
                            // nor uri; the app name then fills the listening_to text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(Radio99676
                                                .this, fallbackTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                break;
            case CONTEXT_MENU_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        // The item is stored before showDialog because onPrepareDialog reads
                        // gettingTrackInfoItem to decide what to fetch.
                        gettingTrackInfoItem = item1;
                        showDialog(TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            case 11:
                // Download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem targetItem = playlist.getItem(position);
                    if (targetItem != null && targetItem.isDownloadable() && !(targetItem.type
                            .isLiveStream())) {
                        // The two PendingIntents use separate codes from RequestCodes.next, so the
                        // play intent and the playlist load intent cannot match each other.
                        int resultCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String titleForSmallLens = targetItem.title;
                        // Create a pending intent to play this item
                        Intent playIntent = new Intent(
                                "com.ixlevan.usanews.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", position);
                        // The play intent carries the track index, playlist id, manager prefix and
                        // title, so it can start playback later without this activity.
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio99676_PlaylistManager.getPrefix());
                        if (titleForSmallLens != null && !titleForSmallLens
                                .isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usanews.extra.TITLE",
                                    titleForSmallLens);
                        }
                        // The nested load intent lets the play request reload this playlist file
                        // through the manager.
                        Intent intent2 = Radio99676_PlaylistManager
                                .createLoadIntent(this, "Radio99676_playlist.json");
                        PendingIntent playlistIntent =
                                PendingIntent.getService(this,
                                        RequestCodes.next(), intent2, 0);
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                playlistIntent);
                        PendingIntent intent1 = PendingIntent
                                .getService
                                        (this, resultCode, playIntent, 0);
                        if (intent1 != null) {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent with the autoplay flag and intent is sent to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(targetItem.uri, false, true, intent1);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI",
                                        targetItem.uri);
                                cacheIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", intent1);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !(item1.type.isLiveStream())) {
                        // With no bound cache service, the download goes out as an intent with
                        // AUTOPLAY false; otherwise downloadFile is called directly.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI",
                                    item1.uri);
                            cacheIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(item1.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause acts only when the service plays this playlist and the chosen row is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18: {
                // The saved progress of the chosen row is reset to 0; if that row is the one
                // playing, playback stops first. The list is redrawn only when something changed.
                boolean cacheChanged = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        cacheChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        cacheChanged = true;
                    }
                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        // Deletion goes through the bound cache service when present, or as a
                        // DELETE intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item1.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI",
                                    item1.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group, including ones whose checks failed, reports the item as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager has to exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99676_activity_title);
        // inflate music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 lets the inflated layout keep the id declared in
            // radio_controls.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a check, so the layout has to contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackTitleId == -1) {
            fallbackTitleId = AppUtils.getAppNameResId(this);
        }
        // True when track info was showing or being fetched
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Track-info state is restored first, because it decides below whether the saved
            // playlist may be reused.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                // A saved in-progress item counts as pending track info even when the dialog flag
                // was false.
                trackInfoPending = true;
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
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean handledRestart = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // Example: a launch with "AutoPlayTrack" 3 and no saved state sets autoPlayTrack 3 and
            // autoPlayFirstTrack true, and onServiceConnected plays track 3 and clears both.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            handledRestart = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track happens only on a fresh start not opened from a
        // notification.
        autoPlayFirstTrack = (savedInstanceState == null && !handledRestart);
        // If the manager is idle, an expandable list is loaded from its saved file and any other
        // list is built directly; if it is busy, its coming broadcast will deliver the list.
        if (!Radio99676_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio99676_track_types,
                    R.array.Radio99676_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Saved playlists are reused for up to 24 hours
                long allowedMillis = 86400000L;
                // When track info was showing or pending, the load request passes a maximum age of
                // 0 instead of the default.
                if (showingTrackInfo || trackInfoPending) {
                    allowedMillis = 0L;
                }
                requestPlaylistLoad(allowedMillis);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio99676/radio_playlist_20";
                Playlist.PlaylistExpander filled = expander.addTracks(this,
                        R.array.Radio99676_track_files,
                        R.array.Radio99676_track_titles,
                        R.array.Radio99676_track_descriptions,
                        R.array.Radio99676_track_types);
                filled.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.id = getClass().getName();
                // The direct build has no manager round-trip, so the adapter is filled at once.
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the flags already came from the saved bundle, so expandability is
            // computed only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio99676_track_types,
                        R.array.Radio99676_track_files);
            }
            if (Radio99676_PlaylistManager.isExpanding(this)) {
                // The manager is currently expanding the playlist
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the tint from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Each id is built once, and the prepare callback fills it every time it is shown.
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case MITT_DIALOG_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo, so a later recreate
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                AlertDialog dialog1 = builder.create();
                dialog = dialog1;
                break;
            case TRACK_INFO_DIALOG_ID:
                final ProgressDialog dlg2 = new ProgressDialog(this);
                dialog = dlg2;
                dlg2.setMessage(getString(R.string.getting_track_info));
                dlg2.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog so
                // the next request builds a fresh one.
                dlg2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled, the share item is shown as an always-visible action with the
        // share icon; otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the list is expandable; a start requested before the
        // menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancel track info
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // handled marks items fully dealt with here; the others fall through to super.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved before the expand so refreshPlaylistView can scroll
                // back to it.
                saveListPosition();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // The repeat items act only when a playlist exists and pass no label, so no
                    // toast is shown.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            case R.id.share: {
                String shareText = "";
                // Share text comes from the service's now-playing text plus a shareable uri;
                // failing that, from the playlist's current item; failing that, from the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle
                            .equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, fallbackTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so super also sees them after the mode
                // changes.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored each time the activity pauses.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Each showing of the progress dialog starts a fetch for the stored item; a live
            // stream gets a stream query, a bundled asset a tag read, and anything else a remote
            // tag read.
            final AudioItem infoItem = gettingTrackInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    // A new stream uri starts a StreamInfoTask; otherwise the info dialog opens at
                    // once with empty stream info.
                    if (isNewHtml(infoItem.uri)) {
                        // Query the stream server for its status
                        gettingTrackInfoItem = infoItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio99676StreamInfoListener(this, infoItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { infoItem.uri });
                        return;
                    }
                    showTrackInfo(infoItem, TrackInfo2.empty());
                    return;
                }
                gettingTrackInfoItem = infoItem;
                TrackInfoCallback tagListener = new Radio99676TrackInfoCallback(this, infoItem);
                if (infoItem.isAsset()) {
                    // Read the tags of a bundled asset file
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = infoItem.uri;
                        String folder = playlist != null ? playlist.folder : "Radio99676/radio_playlist_20";
                        // Example: folder "Radio99676/radio_playlist_20" and uri "a.mp3" give
                        // "Radio99676/radio_playlist_20/a.mp3"; an empty or null folder leaves the
                        // uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and a posted
                        // runnable takes over for the item instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio99676ShowTrackInfoRunnable(this, infoItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { infoItem.uri });
                return;
            }
            // No item is recorded, so there is nothing to fetch: the progress dialog is removed
            // and a toast tells the user.
            if (handler != null) {
                handler.post(new Radio99676ErrorRunnable(this));
            }
        } else if (id == MITT_DIALOG_ID) {
            // Filled only while showingTrackInfo is set and the view exists; each section below is
            // shown when its text is non-empty and hidden, with heading and divider, otherwise.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView field = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (field != null) {
                // An empty title falls back to track_has_no_title.
                field.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            View labelView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            field = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (field != null) {
                    field.setText(trackInfoArtist);
                    field.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (field != null) {
                    field.setVisibility(View.GONE);
                }
            }
            labelView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            field = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (field != null) {
                    field.setText(trackInfoAlbum);
                    field.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (field != null) {
                    field.setVisibility(View.GONE);
                }
            }
            labelView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            field = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (field != null) {
                    field.setText(trackInfoYear);
                    field.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (field != null) {
                    field.setVisibility(View.GONE);
                }
            }
            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            field = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (field != null) {
                    field.setText(trackInfoShoutcast);
                    field.setVisibility(View.VISIBLE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (field != null) {
                    field.setVisibility(View.GONE);
                }
            }
            labelView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            field = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (field != null) {
                    field.setText(trackInfoDescription);
                    field.setVisibility(View.VISIBLE);
                    // Restore the scroll position
                    final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        // The scroll is posted so it runs after the view has been laid out with
                        // the new text.
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (field != null) {
                    field.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The request code is the menu group; the sound type is mapped as in
        // requestSetSoundPermission, and a cancelled request delivers an empty results array,
        // which skips the action.
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE: {
                // If request is cancelled, the result
                // arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionPosition, 1);
                }
            }
            break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionPosition, 2);
                }
            }
            break;
            case CONTEXT_MENU_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionPosition, 4);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Clear the fields
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the list is expandable, the manager's stored status picks what happens: EXPANDED
        // re-expands, SAVED reloads with the same one-day window as onCreate, and any other status
        // does nothing.
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio99676_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read back in onCreate.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                // The scroll offset is taken from the live view at save time, and only while the
                // info dialog is showing.
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is reread at every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bound and binding flags stop a second bind while one is in progress;
        // BIND_AUTO_CREATE creates the service if needed.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register receiver for broadcasts from AudioService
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Watch for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usanews.Radio99676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99676.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // If the service is not bound yet, this does nothing, and onServiceConnected updates the
        // UI instead.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistIsExpandable) {
            if (!Radio99676_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, and both flags are cleared so the next
        // onStart binds again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached view references are dropped, so the next use looks them up again.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Apply the toolbar swatch colors to the playback controls.
     *
     * @param dominantSwatchColor  Background color for the controls, or -1 if there is none.
     * @param dominantSwatchLetter Color for the control buttons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantSwatchColor, int
            dominantSwatchLetter) {
        // -1 means no swatch color; the background is left alone but the letter color is still
        // applied.
        if (dominantSwatchColor != -1) {
            controlsBackgroundColor = dominantSwatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(dominantSwatchLetter);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The activity uses the audio_main layout, which onCreate searches for the controls stub
        // and list.
        setContentView(R.layout.audio_main);
    }

    // Build the "listening to" text for an item.
    private String describeItem(AudioItem item) {
        // Example: title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". Album
        // alone gives "Song (Album)". A shareable URL follows after a space. With no title, the
        // uri is used. A non-empty result goes through the listening_to string.
        String result = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artistName = item.artist;
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                String albumName = item.album;
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                String trackYear = item.year;
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                // The parentheses are added only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artistName;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + albumName;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else {
                        if (hasAlbum) {
                            trackTitle = trackTitle + albumName;
                            if (hasYear) {
                                trackTitle = trackTitle + ", " + trackYear;
                            }
                        } else if (hasYear) {
                            trackTitle = trackTitle + trackYear;
                        }
                    }
                    trackTitle += ")";
                }
                // A shareable uri is appended after a space; the title is non-empty here, so the
                // space always comes before the uri.
                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                result = trackTitle;
            } else {
                // Fall back on the uri
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string; otherwise the caller gets an
        // empty string and picks its own fallback.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String label) {
        // The mode is set on both this activity's playlist and the service's playlist, which may
        // be different instances.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playingPlaylist;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        } else {
            playingPlaylist = null;
        }
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE, the key getPlaylistMode reads first.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String label) {
        // The service, the local playlist and the REPEAT_MODE preference are all updated; a null
        // or empty label shows no toast.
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
        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }
}
