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

import com.ixlevan.usanews.Playlist.RepeatMode;
import com.ixlevan.usanews.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity implements the click listener for its own player buttons and both PlaylistAdapter
 * listener interfaces, so row taps and row context menus from the adapter come straight back to
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio99691 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //region AsyncTasks
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * doInBackground reads the playlist and both services through this reference, so it has to
         * be set before the task is executed.
         */
        Radio99691 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Reconciles each playlist item's cache entry with the files on storage and with the
         * player's state, and returns a Boolean telling onPostExecute whether any entry changed.
         * Two loops do the same file checks; the first also rewrites playing, streaming and paused
         * states, which needs the audio service.
         */
        @Override
        protected final Object doInBackground(Object... params) {

            Radio99691 activity = this.activity;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            boolean changed = false;

            if ((playlist != null) && (cacheService != null)) {
                // Get access rights
                boolean exists;
                // Reading a cached file needs mounted external storage, and starting a queued
                // download needs a network connection; with storage unmounted every file check
                // below fails, so persistent entries are cleared.
                boolean readAllowed = isStorageMounted();
                boolean writeAllowed = NetworkState.isConnected();

                // The bound service decides which loop runs: with it, stale playing and streaming
                // states are corrected and the current track gets the player's live state; without
                // it, only the file checks are made.
                if (activity.audioService != null) {
                    // Connected to AudioService
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player holds another playlist the empty item is used for
                    // comparison, and the current-track branch further down also requires
                    // isCurrentPlaylist before it writes any state.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    String uri;

                    // The loop also checks isCancelled on each pass, so the cancel issued from
                    // onStop ends the scan early and the partial result is then discarded by
                    // onPostExecute.
                    for (int i = 0, size = activity.playlist.size(); (i < size) && !this.isCancelled(); i++) {
                        // Loop through playlist items
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            if (cacheService.isTracked(uri)) {
                                // This item has a cache entry
                                CacheItem item = cacheService.getCacheItem(uri);

                                // A complete entry is a prefetched file meant to persist; it is
                                // kept only if its file name is non-empty and the file still
                                // exists at the service's path for that name.
                                if (item.complete) {
                                    // This is a persistent (prefetched) item
                                    exists = false;

                                    if (readAllowed) {
                                        // The file name is checked for null and length before
                                        // building the path, so an entry with no file name counts
                                        // as missing rather than pointing at the cache folder
                                        // itself.
                                        exists = (cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && (new File(cacheService.getFilePath(item.fileName))).exists();
                                    }
                                    // A missing file clears the persistent flag so the row no
                                    // longer shows a kept download, and the changed flag makes the
                                    // list redraw.
                                    if (!exists) {
                                        // Permissions are not OK or file no longer exists, reset to defaults
                                        cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // This is a temporary (streamed or downloaded) item
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Only deal with items that are in the downloaded state
                                        exists = false;
                                        // Only entries in the DOWNLOADED state reach this check;
                                        // temporary entries in any other state are left for the
                                        // state handling below.
                                        if (readAllowed) {
                                            exists = (cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && (new File(cacheService.getFilePath(item.fileName))).exists();
                                        }
                                        // A downloaded temporary file that still exists is
                                        // promoted to a persistent entry, while a vanished one
                                        // goes back to NONE; both outcomes change the row, hence
                                        // the flag set after this branch.
                                        if (exists) {
                                            // Enable persistence
                                            cacheService.setComplete(uri, true);
                                        } else {
                                            // Reset to defaults
                                            cacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Get item cache state (may have changed above)
                                CacheItem.CacheState cacheState = item.state;

                                // A queued entry starts downloading only while online, and only
                                // for items that are downloadable and not live streams; a live
                                // stream stays queued because it has no end to download.
                                if (writeAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Queued, start the download
                                        cacheService.downloadFile(audioItem.uri);
                                    }
                                } else {
                                    // PLAYING and STREAMING may be left over from an earlier
                                    // session; an entry is moved to STOPPED unless it is the
                                    // current track of the playlist the player holds right now.
                                    if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                        // Playing/streaming state may be stale
                                        if (!isCurrentPlaylist || !isCurrentTrack) {
                                            cacheService.setCacheState(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track takes its state from the player. For example, with
                            // the player paused on this playlist's third item, that item becomes
                            // PAUSED and the list is marked changed.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // Current track, set state
                                if (activity.audioService.isPlaying()) {
                                    // Currently playing
                                    if (activity.audioService.isStreaming()) {
                                        // Streaming
                                        cacheService.setCacheState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        // Play from local storage
                                        cacheService.setCacheState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // Paused
                                    cacheService.setCacheState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // entry as it is, and continue skips the changed flag below.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Not connected to AudioService
                    String uri;

                    // Without the audio service no row can be current, so this loop only
                    // reconciles files and never touches playing, streaming or paused states.
                    for (int i = 0, size = activity.playlist.size(); (i < size) && !this.isCancelled(); i++) {
                        // Loop through playlist items
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            uri = audioItem.uri;

                            if (cacheService.isTracked(uri)) {
                                // This item has a cache entry
                                CacheItem item = cacheService.getCacheItem(uri);

                                if (item.complete) {
                                    // This is a persistent (prefetched) item
                                    exists = false;

                                    if (readAllowed) {
                                        exists = (cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && (new File(cacheService.getFilePath(item.fileName))).exists();
                                    }
                                    // A persistent entry whose file is still there needs no
                                    // change, so the item is skipped without setting the flag.
                                    if (exists) {
                                        continue;
                                    }
                                    // Permissions are not OK or file no longer exists, reset to defaults
                                    cacheService.setComplete(uri, false);
                                } else {
                                    // This is a temporary (streamed or downloaded) item
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Only deal with items that are in the downloaded state
                                        continue;
                                    }
                                    // From here on a DOWNLOADED temporary entry is either promoted
                                    // or reset, and both paths end at the changed flag below.
                                    exists = false;

                                    if (readAllowed) {
                                        exists = (cacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && (new File(cacheService.getFilePath(item.fileName))).exists();
                                    }
                                    if (exists) {
                                        // Enable persistence
                                        cacheService.setComplete(uri, true);
                                    } else {
                                        // Reset to defaults
                                        cacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every tracked item that reaches this line was rewritten by one
                                // of the branches above, so the list must redraw.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean is boxed into the Object result that onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {

            // A cancelled run or an unchanged cache leaves the list alone; otherwise the whole
            // adapter redraws because the task does not record which rows changed.
            if (!this.isCancelled() && ((Boolean) result).booleanValue() && (activity.playlistView != null)) {
                // Need to refresh
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion AsyncTasks

    //region Receivers
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the local broadcasts from the audio service that onStart registers for: state
     * changes, position updates, now-playing text, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;

            String action = intent.getAction();

            // Every broadcast is dropped while the player holds a different playlist, so another
            // screen's playback cannot change these buttons, the time text or the title.
            if (!Radio99691.this.isPlayingThisPlaylist()) {
                // Ignore broadcasts while another playlist is playing
                return;
            }

            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);

                // The state extra must be the name of a PlaybackState constant; valueOf throws for
                // null or for any other text.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While a track prepares, the title takes the now-playing text, the pause
                    // button shows, blinking stops with the time left visible, and the seek bar
                    // and time both restart from zero.
                    case Preparing:
                        if (Radio99691.this.audioService != null) {
                            Radio99691.this.setTitleText(Radio99691.this.audioService.getNowPlayingText());
                        }
                        Radio99691.this.updatePlayButtons(true);

                        if (Radio99691.this.blinkTimer != null && Radio99691.this.currentTimeView != null) {
                            Radio99691.this.blinkTimer.stop();
                            Radio99691.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio99691.this.seekBar != null) {
                            Radio99691.this.seekBar.setProgress(0);
                        }
                        Radio99691.this.setCurrentTimeText("0:00");
                        break;

                    // Pause shows the play button and starts blinking the time text, which onStop,
                    // Playing, Preparing and Stopped all stop again.
                    case Paused:
                        Radio99691.this.updatePlayButtons(false);

                        if (Radio99691.this.blinkTimer != null) {
                            Radio99691.this.blinkTimer.start();
                        }
                        break;

                    // syncPlayerUi restarts the one-second progress polling, which the polling
                    // itself ends whenever the player stops playing.
                    case Playing:
                        Radio99691.this.syncPlayerUi();
                        Radio99691.this.updatePlayButtons(true);

                        if (Radio99691.this.blinkTimer != null && Radio99691.this.currentTimeView != null) {
                            Radio99691.this.blinkTimer.stop();
                            Radio99691.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // The seek bar is looked up again because onStop clears the field, and a stop
                    // can arrive after the screen came back.
                    case Stopped:
                        if (Radio99691.this.seekBar == null) {
                            Radio99691.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Radio99691.this.seekBar != null) {
                            Radio99691.this.seekBar.setProgress(0);
                        }
                        Radio99691.this.setCurrentTimeText("0:00");
                        Radio99691.this.updatePlayButtons(false);

                        if (Radio99691.this.blinkTimer != null && Radio99691.this.currentTimeView != null) {
                            Radio99691.this.blinkTimer.stop();
                            Radio99691.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared after a stop unless it already shows the no_track
                        // text, which is kept so the empty state stays readable.
                        if (Radio99691.this.statusText != null && !Radio99691.this.statusText.equals(Radio99691.this.getString(R.string.no_track))) {
                            Radio99691.this.setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Row state changes with every playback state, so the whole list is redrawn after
                // any state broadcast.
                adapter = Radio99691.this.playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates move the seek bar when it is known, and always update the time
                // text through TimeFormatter.
                if (Radio99691.this.seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);

                    Radio99691.this.seekBar.setProgress(position);
                    Radio99691.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);

                    Radio99691.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else {
                // An empty or missing now-playing text is shown as the no_track string.
                if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");

                    // Empty text means there is no track
                    if (message == null || message.length() == 0) {
                        message = Radio99691.this.getString(R.string.no_track);
                    } else {
                        // When the player is stopped and the title already shows real text, the
                        // incoming text is replaced by an empty title.
                        if ((Radio99691.this.audioService != null) && (Radio99691.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio99691.this.statusText != null) && !Radio99691.this.statusText.equals(Radio99691.this.getString(R.string.no_track))) {
                            // Not meant for this client
                            message = "";
                        }
                    }
                    Radio99691.this.setTitleText(message);
                } else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a broadcast without a message changes
                    // nothing.
                    String message = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");

                    if (message != null) {
                        Radio99691.this.setTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces this
     * screen's playlist and is handed to the player, a failed load starts an expansion from
     * resources, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlevan.usanews.Radio99691.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if I would be playing the same tracks
                boolean isPlaying = (Radio99691.this.audioService != null) && ((Radio99691.this.audioService.getPlaylist() == null) || Radio99691.this.audioService.getPlaylist().isSamePlaylist(Radio99691.this.playlist));
                // Apply the repeat and shuffle modes
                RepeatMode repeat = RepeatMode.OFF;
                // Repeat always restarts at OFF, while shuffle follows the saved preference, then
                // the playlist, then the service, as currentShuffleMode orders them.
                ShuffleMode shuffle = Radio99691.this.currentShuffleMode();
                // Get current playlist
                Playlist playlist = Radio99691_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    // Load is successful
                    Radio99691.this.playlist = playlist;
                    Radio99691.this.playlist.repeatMode = repeat;
                    Radio99691.this.playlist.shuffleMode = shuffle;

                    // Syncing comes before the adapter refresh so the rows are drawn with the
                    // current index taken from the track the player is on.
                    this.syncWithPlayer(Radio99691.this.playlist);

                    Radio99691.this.refreshAdapter();
                    // The loaded playlist is saved again at once, so the stored copy carries the
                    // modes just applied.
                    Radio99691.this.savePlaylist();

                    if (isPlaying) {
                        // playerType is set to 3 each time this activity hands over a playlist,
                        // the same value it sends as the PLAYER_TYPE extra in its play intents.
                        Radio99691.this.audioService.setPlaylist(Radio99691.this.playlist);
                        Radio99691.this.audioService.playerType = 3;
                    }
                    Radio99691.this.syncPlayerUi();

                    // A player already paused on this playlist gets the blinking time text back,
                    // since nothing else restarts it after a reload.
                    if (Radio99691.this.audioService != null && Radio99691.this.isPlayingThisPlaylist() && Radio99691.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio99691.this.blinkTimer != null) {
                            Radio99691.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usanews.Radio99691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, a fresh one is built by expanding the
                // resource arrays, and the answer comes back as PLAYLIST_EXPANDED or ERROR.
                Radio99691.this.refreshPlaylist();
            } else if ("com.ixlevan.usanews.Radio99691.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if I'm playing the same tracks
                boolean isPlaying = (Radio99691.this.audioService != null) && ((Radio99691.this.audioService.getPlaylist() == null) || Radio99691.this.audioService.getPlaylist().isSamePlaylist(Radio99691.this.playlist));
                // Apply the repeat and shuffle modes
                RepeatMode repeat = RepeatMode.OFF;
                ShuffleMode shuffle = Radio99691.this.currentShuffleMode();
                // Get current playlist
                Playlist playlist = Radio99691_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    // Expansion is successful
                    Radio99691.this.playlist = playlist;
                    Radio99691.this.playlist.repeatMode = repeat;
                    Radio99691.this.playlist.shuffleMode = shuffle;

                    this.syncWithPlayer(Radio99691.this.playlist);

                    Radio99691.this.refreshAdapter();

                    if (isPlaying) {
                        Radio99691.this.audioService.setPlaylist(Radio99691.this.playlist);
                        Radio99691.this.audioService.playerType = 3;
                    }
                }
                // The refresh progress is hidden whether or not the manager returned a playlist,
                // so a failed expansion does not leave it spinning.
                Radio99691.this.hideRefreshItem();
            } else if ("com.ixlevan.usanews.Radio99691.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlevan.usanews.Radio99691.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; valueOf throws on any
                // other text, and a missing extra skips the switch.
                String statusName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio99691.this.hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Carries the player's position into a newly loaded playlist and then gives that playlist
         * to the service. When the service holds a different playlist with another id it returns
         * early and the service keeps its own.
         */
        private void syncWithPlayer(Playlist playlist) {

            if ((Radio99691.this.audioService != null) && (playlist != null)) {
                Playlist current = Radio99691.this.audioService.getPlaylist();

                if (current != null) {

                    // Nothing needs carrying over when the service already holds this activity's
                    // playlist object.
                    if (!current.equals(Radio99691.this.playlist)) {
                        if (!current.isSamePlaylist(playlist)) {
                            return;
                        }
                        // Keep the track the player is on
                        int index = current.getCurrentIndex();

                        // The service playlist's index is trusted only if its item matches the
                        // item the player reports; otherwise the item is searched in the new list,
                        // first as an item and then by URI. For example, a player on item B at
                        // index 1 of the old list, with B at index 3 of the new one, moves the new
                        // list to 3.
                        if ((index == -1) || !AudioItem.areSame(current.getItem(index), Radio99691.this.audioService.getCurrentItem())) {
                            AudioItem item = Radio99691.this.audioService.getCurrentItem();

                            if (item != null) {
                                index = playlist.indexOf(item);
                                if (index == -1) {
                                    index = playlist.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1 or one outside the new list leaves the new playlist's own
                        // current index as it was.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // The new playlist also records the player's state so the rows can show it.
                    playlist.playerState = Radio99691.this.audioService.getState();
                }
                // The service receives the new playlist both after a matched sync and when it had
                // no playlist at all.
                Radio99691.this.audioService.setPlaylist(playlist);
                Radio99691.this.audioService.playerType = 3;
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both actions are accepted and
     * no action follows.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action) || "com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }
    //endregion Receivers

    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private static boolean enabled = true;

    //region Locals
    private int autoPlayTrack = -1;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification, and cleared once
     * auto play has been tried in onServiceConnected or refreshAdapter, so the first track starts
     * at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retaining a configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view shows refresh progress; null until the options menu is created,
     * and kept null when the playlist cannot be refreshed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh progress request made before the menu existed, so onCreateOptionsMenu
     * can show it once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is true for expandable
     * playlists and restored across recreation.
     */
    private boolean needRefresh;
    /**
     * True when the track arrays hold entries that need expanding, which makes onStop save and
     * onRestart reload or refresh the playlist.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Running cache sync task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private int toolbarColor;
    /**
     * ARGB color with alpha 0xdf over white, used for the control icons and texts until a theme or
     * toolbar color replaces it.
     */
    private int textColor = 0xdfffffff; // Default text color
    /**
     * Text color meant for the toolbar, derived from textColor and the toolbar theme's accent in
     * applyToolbarColor.
     */
    private int toolbarTextColor = 0xdfffffff;
    /**
     * Last text given to setTitleText, kept even while the title view is missing and saved in the
     * instance state so the title survives recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /* Playback buttons */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /* Service stuff */
    private AudioService audioService;
    /**
     * True from onServiceConnected of the cache connection until its disconnect callback.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheConnectionState cacheHandle;

    /* Receivers */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /* Track info texts */
    String trackInfoTitle;
    /**
     * These track info texts are filled by showTrackInfo, read by onPrepareDialog for dialog 2,
     * and saved in onSaveInstanceState so a recreated activity shows the same dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /* Track info dialog */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved only while the dialog shows and reset to 0
     * for each new track.
     */
    int trackInfoScrollY;

    /* Playback dialogs */
    AudioItem pendingTrack;
    /**
     * Running info fetch for pendingTrack; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    /* Page change detection */
    volatile String lastPageHtml;

    /* Service connection state */
    private boolean serviceBound = false;
    /**
     * True while a bindService call awaits its connection, so onStart and playTrack do not bind a
     * second time; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /* Local callbacks */
    private Runnable progressUpdater = new Runnable() {
        // Polls the player's position once a second while it plays. Each run updates the seek bar
        // when present and the time text, then posts itself again only while the player is still
        // playing, so polling ends on its own after a pause or stop.
        @Override
        public final void run() {

            if (Radio99691.this.audioService != null) {

                if (Radio99691.this.seekBar != null) {

                    int position = Radio99691.this.audioService.getPosition();

                    // A position of -1 means the player has none, and the time text then falls
                    // back to 0:00.
                    if (position != -1) {
                        // Update UI
                        Radio99691.this.seekBar.setProgress(position);
                        Radio99691.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // Reset UI
                        Radio99691.this.seekBar.setProgress(position);
                        Radio99691.this.setCurrentTimeText("0:00");
                    }

                    // The next run is posted on the seek bar's handler queue, so removing the
                    // callbacks from currentTimeView in onStop may not reach a run posted here.
                    if (Radio99691.this.audioService.isPlaying()) {
                        // Continue checking
                        Radio99691.this.seekBar.postDelayed(Radio99691.this.progressUpdater, 1000);
                    }
                } else {

                    // Without a seek bar only the time text is updated, and the next poll is
                    // posted through the time view instead.
                    int position = Radio99691.this.audioService.getPosition();

                    if (position != -1) {
                        // Update UI
                        Radio99691.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // Reset UI
                        Radio99691.this.setCurrentTimeText("0:00");
                    }

                    if (Radio99691.this.audioService.isPlaying()) {
                        // Continue checking
                        Radio99691.this.currentTimeView.postDelayed(Radio99691.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Request code of the ringtone action in progress: 1 for ringtone, 2 for notification sound, 3
     * for alarm sound, and -1 when nothing is pending. It survives the write-settings screen and
     * the permission dialog so that either can finish the action.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist position for the pending action, reset to -1 together with pendingPermissionCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the old one rather than queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Resource id used to name the app in share texts; -1 until onCreate fills it from AppUtils.
     */
    int stationIconRes = -1;
    /**
     * These flags decide which context menu entries are added and which context actions are
     * carried out; the ringtone, notification and alarm actions stay off unless their flags are
     * set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Visibility to apply on the next blink tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from the track info
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick toggles the time text between visible and invisible, which makes the time blink
     * while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {

            if (Radio99691.this.currentTimeView != null) {
                Radio99691.this.currentTimeView.setVisibility(Radio99691.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio99691.this.blinkVisible = !Radio99691.this.blinkVisible;
            }
        }
    });
    /**
     * Display rotation captured in onCreate, or -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * Connection to the audio service. Its connect callback takes the service from the binder,
     * syncs the UI, settles which playlist object both sides use and then carries out any pending
     * auto play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // The binder carries a reference to the service object; if that reference is empty,
            // audioService stays null and the playlist handover below is skipped.
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            Radio99691.this.audioService = (AudioService) serviceBinder.serviceReference.get();
            Radio99691.this.serviceBound = true;
            // The UI is synced before the playlist handover, so a player already on this playlist
            // shows its state at once.
            Radio99691.this.syncPlayerUi();

            // A player paused on this playlist gets the blinking time text back after the screen
            // returns.
            if (Radio99691.this.audioService != null && Radio99691.this.isPlayingThisPlaylist() && Radio99691.this.audioService.getState() == AudioService.PlaybackState.Paused) {

                if (Radio99691.this.blinkTimer != null) {
                    Radio99691.this.blinkTimer.start();
                }
            }

            // Hand the playlist to the audio service, then auto play if requested
            if (Radio99691.this.playlist != null && Radio99691.this.audioService != null) {
                // The service may still hold a playlist from an earlier screen or session.
                final Playlist playlist = Radio99691.this.audioService.getPlaylist();

                // A service with a non-empty playlist of the same id wins: this screen adopts the
                // service's object so both share one current index. With another id the service
                // keeps its playlist, and this one is only given to it when a track is played.
                if (playlist != null && playlist.size() != 0) {
                    // AudioService has another playlist
                    if (Radio99691.this.playlist.isSamePlaylist(playlist)) {
                        // Same tracks, use the service's playlist
                        Radio99691.this.playlist = playlist;
                        Radio99691.this.audioService.playerType = 3;
                        Radio99691.this.audioService.setAutoPlay(false);

                        // playlistView is set in onCreate before any binding starts, so the
                        // adapter lookup can run here.
                        RecyclerView.Adapter adapter = Radio99691.this.playlistView.getAdapter();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // No playlist in AudioService, set it
                    Radio99691.this.audioService.setPlaylist(Radio99691.this.playlist);
                    // A service with no playlist or an empty one simply takes this activity's
                    // playlist.
                    Radio99691.this.audioService.playerType = 3;
                    Radio99691.this.audioService.setAutoPlay(false);
                }

                // Auto play is initiated here, only when the player is idle or paused on another playlist
                boolean isCurrentPlaylist = Radio99691.this.playlist.isSamePlaylist(Radio99691.this.audioService.getPlaylist());
                // The player counts as idle when it is stopped, or paused on a different playlist.
                // For example, paused on this playlist is not idle, so an auto play request is
                // dropped and the paused track is left alone.
                boolean isIdle = Radio99691.this.audioService.isStopped() || (Radio99691.this.audioService.isPaused() && !isCurrentPlaylist);
                // An explicit track from the launching intent wins over the default auto play, and
                // both requests are cleared even when the player was busy, so each fires at most
                // once.
                if (Radio99691.this.autoPlayTrack >= 0) {
                    if (isIdle) {
                        Radio99691.this.playTrack(Radio99691.this.autoPlayTrack);
                    }
                    Radio99691.this.autoPlayTrack = -1;
                    Radio99691.this.autoPlayPending = false;
                } else if (Radio99691.this.autoPlayPending) {
                    if (isIdle) {
                        // A default auto play starts the first track of the list.
                        Radio99691.this.playTrack(0);
                    }
                    Radio99691.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {

            // Only the bound flag is cleared; the audioService reference stays set until
            // onDestroy.
            Radio99691.this.serviceBound = false;
        }
    };
    /**
     * Connection to the audio cache service; on connect it selects the shared cache file and folds
     * this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            Radio99691.this.cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            Radio99691.this.cacheBound = true;
            // The shared file is selected first so that merging the per-activity file, which is
            // then deleted, puts its entries into the shared file.
            Radio99691.this.cacheService.selectFile("audio_cache.dat");
            Radio99691.this.cacheService.mergeAndDeleteCache("Radio99691_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {

            Radio99691.this.cacheBound = false;
            // The cache handle is dropped together with the bound flag.
            Radio99691.this.cacheHandle = null;
        }
    };

    /**
     * Builds the share text for an item: the title, then album, artist and year in parentheses,
     * then the URI if it is sharable. Example: title News, album Live and artist Band give "News
     * (Live, Band)" inside the listening_to string. Without a title only the URI is used, and a
     * null item, or one with neither title nor URI, gives an empty string.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        // Create track title
        String nowPlayingText = "";

        if (audioItem != null) {

            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                // Normal title
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parentheses are added only when at least one of album, artist and year is
                // present, and the fields are joined with commas in that fixed order. For example,
                // an artist Band with no album or year gives News (Band).
                if (hasAlbum || hasArtist || hasYear) {
                    // Append available metadata items
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI is appended after a space only when the item says it can be shared.
                if (audioItem.hasShareableUri()) {
                    // Append the track URI
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            } else {
                // No title, just use the URI
                String uri = audioItem.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // The text is wrapped in the listening_to string only when it is non-empty.
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Runs a ringtone, notification or alarm action once external storage writing is allowed. The
     * code and index are stored first so the rationale dialog or the permission result can finish
     * or cancel the action; with the permission already granted the action runs now and the
     * pending values are cleared.
     */
    private void saveTrackWithPermission(int requestCode, int index) {

        this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = index;

        // Write permission requires a runtime request
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted, need permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Give user some context
                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code becomes the request code, so
                                        // onRequestPermissionsResult can map 1, 2 or 3 back to the
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Radio99691.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio99691.this.pendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel or any button other than OK clears the pending
                                    // action, so a later permission result cannot run it.
                                    default:
                                        Radio99691.this.pendingPermissionCode = -1;
                                        Radio99691.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {

                                Radio99691.this.pendingPermissionCode = -1;
                                Radio99691.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types, the same numbers
            // used as context menu group ids.
            switch (requestCode) {
                case 1:
                    this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    this.setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.pendingPermissionCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and
     * maxAge in milliseconds is passed so a saved playlist older than it can be treated as
     * expired.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.ixlevan.usanews.Radio99691.PlaylistManager.action.LOAD", null, this, Radio99691_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99691_playlist.json");
        // Expire playlist if requested
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Takes a fetched TrackInfo2 for an item and shows it in dialog 2. Task and pending track are
     * cleared at once so a later save does not restart the fetch, and the dialog work is posted
     * through the handler so it runs on the UI thread whatever thread called this.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {

        this.trackInfoTask = null;
        this.pendingTrack = null;

        if (this.handler != null) {

            this.handler.post(new Runnable() {
                @Override
                public final void run() {

                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stay open together.
                    Radio99691.this.removeDialog(3);

                    String trackInfoShoutcast;
                    // Both null and the shared empty TrackInfo2 instance mean no metadata; the
                    // comparison is by identity.
                    if (trackInfo != null && TrackInfo2.empty() != trackInfo) {
                        // Get localized line separator
                        String separator = System.getProperty("line.separator");
                        // Track title and song title
                        Radio99691.this.trackInfoTitle = trackInfo.getDescription().length() > 0 ? audioItem.title + separator + separator + trackInfo.getDescription() : audioItem.title;
                        // Status
                        trackInfoShoutcast = Radio99691.this.getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + separator;
                        // Listener counts
                        trackInfoShoutcast += Radio99691.this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + separator;
                        // Peak listeners
                        trackInfoShoutcast += Radio99691.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + separator;
                        // Maximum listeners
                        trackInfoShoutcast += Radio99691.this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + separator;
                        // Bitrate
                        trackInfoShoutcast += Radio99691.this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                    } else {
                        // No results
                        Radio99691.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    Radio99691.this.trackInfoShoutcast = trackInfoShoutcast;

                    // Artist, album and year are emptied so onPrepareDialog hides those three
                    // sections.
                    Radio99691.this.trackInfoArtist = "";
                    Radio99691.this.trackInfoAlbum = "";
                    Radio99691.this.trackInfoYear = "";
                    Radio99691.this.trackInfoDescription = audioItem.description;
                    // Each new track info opens scrolled to the top.
                    trackInfoScrollY = 0;
                    Radio99691.this.showingTrackInfo = true;
                    showDialog(2);
                    Radio99691.this.isNewPage(audioItem.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; dismissing
     * the dialog by other means goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while playing this screen's playlist, and the play button shows
     * in every other case. Both buttons are looked up lazily because this can run before onCreate
     * has found them.
     */
    private void updatePlayButtons(boolean isPlaying) {

        boolean isPlayingUi = isPlaying && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isPlayingUi ?
                    View.GONE :
                    View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this
                    .findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlayingUi ?
                    View.VISIBLE :
                    View.GONE);
        }
    }

    /**
     * Asks the user to allow changing system settings. OK opens the system page for this package
     * with request code 50, which onActivityResult checks before resuming the pending action; any
     * other answer clears the pending values.
     */
    private void requestWriteSettings(int requestCode, int index) {

        // Set these values up front:
        this.pendingPermissionCode = requestCode;
        this.pendingTrackIndex = index;

        // Ask the user to allow changing system settings
        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int id) {

                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI sends the user straight to this app's entry on
                                // the settings page.
                                intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                                Radio99691.this.startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio99691.this.pendingPermissionCode = -1;
                                Radio99691.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {

                        Radio99691.this.pendingPermissionCode = -1;
                        Radio99691.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * True for a non-null value that differs from lastPageHtml; null always counts as not new.
     */
    private boolean isNewPage(String html) {

        return (html != null) && (!html.equals(this.lastPageHtml));
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {

        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                // Create a Toast reference to use for all messages.
                this.toast = Toast.makeText(Radio99691.this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                // Set the text and show it
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Chooses the color for the control icons and texts and applies it. Opaque white 0xffffffff is
     * the value meaning no color given, and it takes the toolbar theme's primary color when a
     * toolbar theme resolves. toolbarTextColor then takes the theme's accent color for contrast.
     */
    private void applyToolbarColor(int color) {

        if (color == 0xffffffff) {
            // Check if toolbar is enabled
            int toolbar_theme_id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (toolbar_theme_id != 0) {
                // Use the toolbar theme's text color
                this.textColor = ThemeUtils.getPrimaryColor(this, toolbar_theme_id);
            }
        } else {
            // Use the given color
            this.textColor = color;
        }
        this.toolbarTextColor = this.textColor;
        // Check if toolbar is enabled
        int toolbar_theme_id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        // Without a toolbar theme toolbarTextColor stays equal to textColor.
        if (toolbar_theme_id != 0) {
            // Toolbar is enabled, alter text color to provide some contrast
            this.toolbarTextColor = ThemeUtils.getAccentColor(this, toolbar_theme_id, this.textColor);
        }
        // Play button
        ImageView playButton = (ImageView) this.findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        // Pause button
        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        // Title text view
        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }
        // Time text view
        TextView timeView = (TextView) this.findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        // Stop button
        ImageView stopButton = (ImageView) this.findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts a fresh expansion of the playlist from the resource arrays. A track-less playlist
     * with this activity's id and modes is placed in the manager first, then the EXPAND intent
     * asks the service to fill it and save it, and the result arrives as PLAYLIST_EXPANDED or
     * ERROR while the refresh item shows progress.
     */
    private void refreshPlaylist() {

        // Get a new playlist from the Playlist Manager
        Intent intent = new Intent("com.ixlevan.usanews.Radio99691.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio99691_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.folder = "Radio99691/radio_playlist_35";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.currentShuffleMode();
        playlistBuilder.repeatMode = RepeatMode.OFF;
        // The class name is the playlist id, and isSamePlaylist compares ids, so every playlist
        // built by this activity counts as the same playlist.
        playlistBuilder.id = this.getClass().getName();
        Playlist playlist = playlistBuilder.build();
        // Set the expanded playlist directly in the manager pending save
        Radio99691_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99691_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99691_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99691_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99691_track_types);
        // Go ahead and save it
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99691_playlist.json");
        // The expanded playlist is saved to the same file that loadPlaylist reads.
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Puts the current playlist into the list, restores the saved scroll position and, when the
     * audio service is bound, performs any pending auto play. An explicit track wins over the
     * default first track; if nothing is pending the method returns before clearing anything.
     */
    private void refreshAdapter() {

        // Inject new playlist into adapter
        if (this.playlistView == null) {
            // Nothing is done before onCreate has found the list view.
            return;
        }

        if (this.playlistView.getAdapter() == null) {
            // Initialize new adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio99691);
            this.playlistView.setAdapter(adapter);
        } else {
            // Replace playlist in existing adapter
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();

        if ((this.playlist != null) && (this.audioService != null)) {

            if (this.autoPlayTrack >= 0) {
                // Auto play the requested track
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // Same idle rule as onServiceConnected: stopped, or paused on a different
                // playlist.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    // Player is idle or paused on another playlist
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    // Player is idle or paused on another playlist
                    this.playTrack(0);
                }
            } else {
                return;
            }
            // Both auto play branches reach here, so the default request is cleared even when the
            // player was busy.
            this.autoPlayPending = false;
        }
    }

    private void restoreScrollPosition() {

        // Scroll position lives in this activity's own preferences, not the shared app
        // preferences.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // Restore the scroll position, if available
            int listIndex = preferences.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {

        if (this.layoutManager != null) {

            // -1 means no row is fully visible, for example during layout, and the top row is
            // saved instead.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                // Not available; use top item instead
                listIndex = 0;
            }
            // Save configuration
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // Player state and current index are saved next to the scroll position
                        // whenever a playlist exists.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares the playlists' ids rather than object identity, so an equal playlist held by the
     * service counts as this one.
     */
    private boolean isPlayingThisPlaylist() {

        // True if the audio service has this playlist
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Picks the shuffle mode in this order: the saved PLAYLIST_MODE preference, the current
     * playlist, the audio service, and finally SEQUENTIAL. A saved name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private ShuffleMode currentShuffleMode() {

        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = this.getAppPreferences();

        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                shuffleMode = ShuffleMode.valueOf(modeName);
            }
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Preferences shared under one fixed name; PLAYLIST_MODE and REPEAT_MODE are stored here.
     */
    private SharedPreferences getAppPreferences() {

        return this.getSharedPreferences("com.ixlevan.usanews.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Before API 23 apps did not need the user's grant to change system settings, so writing is
     * assumed allowed.
     */
    private boolean canWriteSettings() {

        return (Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(Radio99691.this);
    }

    /**
     * A missing telephony manager is treated as a phone; only an explicit PHONE_TYPE_NONE counts
     * as no telephony.
     */
    private boolean hasTelephony() {

        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {

        // The literal matches Environment.MEDIA_MOUNTED, the state for readable and writable
        // external storage.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Lowercases "Radio" and appends "_event", giving radio_event.
     */
    private static String getEventName() {

        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu is not created yet, the
     * request is remembered in progressWhenReady.
     */
    private void showRefreshItem() {

        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            progressWhenReady = false;
        } else {
            // Menu not ready yet, apply once it is created
            progressWhenReady = true;
        }
    }

    private void hideRefreshItem() {

        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        // The pending request is cleared even when the menu does not exist yet, so a later
        // onCreateOptionsMenu will not show stale progress.
        this.progressWhenReady = false;
    }

    /**
     * Brings the title, time text, progress polling and play buttons in line with the player, but
     * only while it holds this screen's playlist.
     */
    private void syncPlayerUi() {

        if ((this.audioService != null) && this.isPlayingThisPlaylist()) {

            if (this.audioService.hasCurrentTrack()) {
                // We know for sure the track is loaded or loading

                if (this.titleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }

                int trackPosition = this.audioService.getPosition();

                // -1 means the player has no position yet, shown as 0:00.
                if (trackPosition != -1) {
                    String progressText = TimeFormatter.format(trackPosition);
                    this.setCurrentTimeText(progressText);
                } else {
                    this.setCurrentTimeText("0:00");
                }

                if (this.audioService.isPlaying() && (this.currentTimeView != null)) {
                    // Starts the one-second polling in progressUpdater. Any pending run is removed
                    // first, so only one polling loop runs.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            // The buttons follow the player whether or not a track is loaded.
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Saves this activity's playlist through the manager service. The playlist is placed in the
     * manager before the SAVE intent starts, since the intent itself carries only the file name.
     */
    private void savePlaylist() {

        // Save the selected list
        Intent intent = new Intent("com.ixlevan.usanews.Radio99691.PlaylistManager.action.SAVE", null, this, Radio99691_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99691_playlist.json");
        Radio99691_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts SetRingtoneService for the item at the position after checking, in order, storage,
     * playlist, index, live stream and telephony; each failed check shows a long toast naming the
     * problem. The service reports back through broadcasts that SetRingtoneReceiver receives.
     */
    private void setRingtone(int position, int type) {

        if (isStorageMounted()) {

            // Check the selected item
            if (this.playlist != null) {
                // An index outside the playlist gives a null item and the could-not-get-item
                // toast.
                AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;

                if (audioItem != null) {
                    // Is this a live audio stream?
                    if (audioItem.type.isLiveStream()) {
                        // Show a warning
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Devices without telephony can't use ringtones
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Looks compatible, but may still fail
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    // Selected item is null
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist (not even default)
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {

        // The view is looked up lazily because onStop clears related references and broadcasts can
        // arrive before the layout is found.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Plays the track at a position: the playlist's current index is set, the playlist is handed
     * to the service, and a play intent with the index is started. Nothing is sent while the
     * service is not bound, and the adapter must hold an item at that position.
     */
    private void playTrack(int position) {

        if (this.playlist != null) {
            // Make sure the current track is really set
            this.playlist.setCurrentIndex(position);
        }
        // playlistView is assumed present, as it is found in onCreate.
        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;

        if (audioItem != null) {

            if (this.audioService != null) {
                // Set the playlist
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                // Auto play is turned off because this intent names the exact track to start.
                this.audioService.setAutoPlay(false);
                // Send intent
                Intent intent = new Intent(this.audioService.getPlayAction(), null, Radio99691.this, this.audioService.getClass());
                intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", position);
                this.startService(intent);

                // Clearing titleView makes the next syncPlayerUi refill the title with the new
                // now-playing text.
                this.titleView = null;
                // If the connection was lost the same play intent is used to bind again; otherwise
                // the UI is synced straight away.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
                } else {
                    // If already bound, can directly sync
                    this.syncPlayerUi();
                }
            }
        }
    }

    /**
     * Stores the text in statusText first, so it is saved and restored even when the view is not
     * found.
     */
    private void setTitleText(String text) {

        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Sets the mode on both this playlist and the service's playlist, which can differ, then
     * stores the mode name under PLAYLIST_MODE so currentShuffleMode finds it first next time. A
     * non-empty message is shown as a toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String userMessage) {

        // Set mode
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Remember the mode
        SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                editor.commit();
            }
        }
        if ((userMessage != null) && (userMessage.length() > 0)) {
            this.showToast(userMessage);
        }
    }

    /**
     * Sends the repeat mode to the player and this playlist and stores its name under REPEAT_MODE;
     * the loaders above still start every playlist at OFF.
     */
    private void setRepeatMode(RepeatMode repeatMode, String userMessage) {

        // Update player
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        // Set mode
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // Remember the mode
        SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Show message if set
        if ((userMessage != null) && (userMessage.length() > 0)) {
            this.showToast(userMessage);
        }
    }

    /**
     * Returns the localized name for the ringtone, notification or alarm type; any other type
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {

        int messageId;
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        typeName = this.getString(messageId);
        return typeName;
    }

    //region Ad support
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        // The ad goes into the contentAdLayout container of the content view.
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    //endregion Ad support

    //region AndromoActivity overrides
    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // The helper judges reachability of the parent screen using the "material" value.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {

        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return this.getString(R.string.Radio99691_activity_title);
    }

    @Override
    protected void setContentView() {

        // The content layout is audio_main, whose music_controls stub onCreate inflates.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    //endregion AndromoActivity overrides

    //region Activity Override
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {

        // Opaque white 0xffffffff means the toolbar color is unknown, so the control panel keeps
        // its own background; the text color is applied in either case.
        if (primaryColor != 0xffffffff) {
            // Activity color is known
            this.toolbarColor = primaryColor;
            // Set panel color
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    /**
     * Inflates the player controls, wires the buttons, sets up the list and restores saved state,
     * then either requests the playlist from the manager or builds it directly from resources, and
     * finally colors the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio99691_activity_title);

        // The stub is replaced by radio_controls; with an inflated id of NO_ID the inflated view
        // keeps the id from its own layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);

        if (stub != null) {
            // Create the player controls
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();

            // Make sure the player controls were created successfully
            if (controls == null) {
                // Player controls could not be created, hide stub
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop all report to onClick, which tells them apart by view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
        // The list uses a vertical linear layout, and fixed size lets the RecyclerView skip
        // relayout when only items change.
        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        if (this.stationIconRes == -1) {
            this.stationIconRes = AppUtils.getAppNameResId(this);
        }
        // Restore saved state, if it exists
        boolean doRefresh = false;

        if (savedInstanceState != null) {
            // Get stored info about the track info dialog
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keep the last page loaded
            this.lastPageHtml = savedInstanceState.getString("LastBad7Html");
            // Track whose info was being fetched
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            // A track whose info was being fetched means the saved playlist is loaded with max age
            // 0 below.
            if (pendingTrack != null) {
                doRefresh = true;
            }
            // Restore track info
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Status text
            this.statusText = savedInstanceState.getString("StatusText");

            // The restored title is put back on screen at once, before the service connects.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Instruct the AudioService to play a particular track in the list by its index
        Intent intent = this.getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // Track to play automatically
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Check if autoplay is pending (used in ServiceConnection#onServiceConnected)
        this.autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // While the manager is busy a broadcast will still arrive, so neither a new load nor a
        // direct build is started.
        if (Radio99691_PlaylistManager.isLoading(this) == false) {
            // No attempt to load the playlist is in progress

            // Check if this playlist supports expansion
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio99691_track_types,
                    R.array.Radio99691_track_files);

            if (this.playlistExpandable) {
                // This playlist may need refreshing on resume
                this.needRefresh = true;
                // Don't expire the saved playlist while track info is shown or pending
                loadPlaylist(this.showingTrackInfo || doRefresh ? 0 : 86400000); // Default to 24 hours
            } else {
                // Use array directly
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // The folder prefixes the asset path of each track when its info is read.
                playlistBuilder.folder = "Radio99691/radio_playlist_35";

                // Tracks come from four parallel resource arrays, with files, titles, descriptions
                // and types at matching indices.
                Playlist.PlaylistExpander trackBuilder = playlistBuilder.addTracks(this,
                        R.array.Radio99691_track_files,
                        R.array.Radio99691_track_titles,
                        R.array.Radio99691_track_descriptions,
                        R.array.Radio99691_track_types);
                trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.currentShuffleMode();
                trackBuilder.repeatMode = RepeatMode.OFF;
                trackBuilder.id = this.getClass().getName();
                this.playlist = trackBuilder.build();

                // No broadcast follows a direct build, so the list is filled here.
                this.refreshAdapter();
            }
        } else {
            // Playlist is either loading or expanding
            if (savedInstanceState == null) {

                // Determine whether the playlist is expandable
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio99691_track_types,
                        R.array.Radio99691_track_files);
            }

            // An expansion still running gets its refresh progress back after recreation.
            if (Radio99691_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        // Hardware volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Show ad layout
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation is read once here, when the activity is created.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.rotation = display.getRotation();
        }
        // Opaque white means no color given, so the theme's color is used until
        // onToolbarSwatchReady supplies one.
        this.applyToolbarColor(0xffffffff);
    }

    /**
     * Creates the two managed dialogs: id 3 is the indeterminate progress shown while track info
     * is fetched, and id 2 is the track info dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        ProgressDialog pd;
        AlertDialog.Builder builder;

        switch (id) {
            case 3:
                pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and forgets the pending
                        // track, so no info dialog follows; the dialog is removed so it is built
                        // afresh next time.
                        if (Radio99691.this.trackInfoTask != null) {
                            Radio99691.this.trackInfoTask.cancel(true);
                            Radio99691.this.trackInfoTask = null;
                            Radio99691.this.pendingTrack = null;
                            Radio99691.this.removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public final void onClick(DialogInterface dialog, int id) {

                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                Radio99691.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public final void onCancel(DialogInterface dialog) {

                                Radio99691.this.showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins or removes the share item, and keeps the refresh item only
     * when the playlist can be refreshed, showing any progress requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareVisible) {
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
        // refreshItem is captured here because showRefreshItem and hideRefreshItem need it.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            // Playlist can't be refreshed, remove refresh item
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    //endregion Activity Override

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // 50 is the request code used by requestWriteSettings; on return the permission is checked
        // again, and the pending action resumes only when both its code and index are set.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingPermissionCode != -1) && (this.pendingTrackIndex != -1)) {
                    this.saveTrackWithPermission(this.pendingPermissionCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //region OnClickListener Members
    @Override
    public void onClick(View view) {

        // Player buttons send intents to the audio service rather than calling it, and every
        // button except previous, next, shuffle and repeat does nothing until the service is
        // bound.
        if (view != null) {

            int itemId = view.getId();

            // Play hands over this playlist and starts its current index, or index 0 when there is
            // no playlist, with player type 3.
            if (itemId == R.id.play) {
                if (this.audioService != null) {
                    // Set the playlist and add the file
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, Radio99691.this, this.audioService.getClass());
                    intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    // Play in this activity
                    intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                    this.startService(intent);

                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, Radio99691.this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, Radio99691.this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (itemId == R.id.prev) {
                // Previous and next go to the player only while it holds this playlist; otherwise
                // they move this list's selection and redraw it.
                boolean isPlayingThisPlaylist = this.isPlayingThisPlaylist();

                if (isPlayingThisPlaylist) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, Radio99691.this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                boolean isPlayingThisPlaylist = this.isPlayingThisPlaylist();

                if (isPlayingThisPlaylist) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, Radio99691.this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                ShuffleMode shuffleMode = this.currentShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                // when there is no playlist or mode.
                RepeatMode repeat = ((this.playlist != null) && (this.playlist.repeatMode != null)) ? this.playlist.repeatMode : RepeatMode.OFF;

                switch (repeat) {
                    default:
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }
    //endregion OnClickListener Members

    //region ItemClickListener members
    @Override
    public void onItemClick(int position) {

        // Negative positions, which mark no row, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);

        this.getEventName();
        this.getActivityTitleForAnalytics();
    }
    //endregion ItemClickListener members

    //region ContextMenuListener members
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {

        // Builds a row's context menu. Each entry uses its group id as the action code and its
        // item id as the row position, which is how onContextItemSelected finds both.
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);

                // Track info
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check setRingtone makes.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                // Ringtone
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                // Notification sound
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                // Alarm sound
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                // Share
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion ContextMenuListener members

    //region ListView Overrides
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id carries the row position and the group id carries the action; -1 means no
        // row, and such items go to the superclass.
        int position = menuItem.getItemId();

        if (position != -1) {
            int groupId = menuItem.getGroupId();

            // Context menu
            switch (groupId) {
                // Deleting a cached file works with or without the cache service; without it the
                // request travels as an intent the service handles when started.
                case 19:
                    // Delete cached file
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                // Service is available, use it
                                this.cacheService.deleteFile(audioItem.uri);
                            } else {
                                // Service is not available, pass it an intent for later
                                Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    // Download
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        // Only downloadable items that are not live streams can be downloaded.
                        if ((audioItem != null) && audioItem.isDownloadable()) {
                            // Track must be downloadable and it must be finite
                            if (!audioItem.type.isLiveStream()) {
                                if (this.cacheService == null) {
                                    // Service is not available, pass it an intent for later
                                    Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                } else {
                                    // Service is available, use it
                                    this.cacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                case 11:
                    // Download and play
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isDownloadable()) {
                            // Track must be downloadable and it must be finite
                            if (!audioItem.type.isLiveStream()) {
                                // Construct play intent first as a PendingIntent for later
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String cacheTitle = audioItem.title;
                                Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, Radio99691.this, AudioService.class);

                                playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99691_PlaylistManager.getPreferencesName());

                                if ((cacheTitle != null) && !cacheTitle.isEmpty()) {
                                    playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", cacheTitle);
                                }
                                // Intent that loads the playlist before playing
                                Intent loadIntent = Radio99691_PlaylistManager.createLoadIntent(this, "Radio99691_playlist.json");
                                // The load intent travels inside the play intent, so the playlist
                                // can be loaded before the queued track is played after its
                                // download.
                                PendingIntent loadPending = PendingIntent.getService(Radio99691.this, RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT", loadPending);
                                PendingIntent playPending = PendingIntent.getService(Radio99691.this, requestCode, playIntent, 0);

                                // A null PendingIntent shows the unable-to-start-service toast and
                                // no download is queued.
                                if (playPending != null) {
                                    // Pass play intent to AudioCacheService
                                    if (this.cacheService == null) {
                                        // Service is not available, pass it an intent for later
                                        Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", playPending);
                                        this.startService(intent);
                                    } else {
                                        // Service is available, queue a play intent
                                        this.cacheService.queueDownload(audioItem.uri, false, true, playPending);
                                    }
                                    this.getEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    // Shouldn't happen
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Remove from cache
                    if ((this.cacheService != null) && (this.playlist != null)) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Track info sets the pending track and shows progress dialog 3; onPrepareDialog
                // then starts the matching info task.
                case 6:
                    if ((this.playlist != null)) {
                        // Get selected track item
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null) {
                            this.pendingTrack = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play the track
                    this.playTrack(position);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 3:
                    // Alarm, notification and ringtone actions first need permission to write
                    // settings, then go through saveTrackWithPermission with the same code as the
                    // group id.
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.saveTrackWithPermission(3, position);
                        } else {
                            this.requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.saveTrackWithPermission(2, position);
                        } else {
                            this.requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.saveTrackWithPermission(1, position);
                        } else {
                            this.requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 16:
                    // Pause
                    if ((this.audioService != null) && (this.playlist != null) && this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, Radio99691.this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                case 17:
                    // Stop
                    if ((this.audioService != null) && (this.playlist != null) && this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, Radio99691.this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                // Resetting a row sets its cache progress to 0; if the row is the track playing
                // now, playback is stopped first. Only a change made here redraws the list.
                case 18:
                    // Reset the cache entry, stopping the track first if it is playing
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean changed = false;

                        if (this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 4:
                    // Sharing builds the text from the row's item; with an empty result it falls
                    // back to listening_to with the app's name.
                    if (this.shareAllowed) {
                        Intent intent;

                        if ((this.playlist != null)) {
                            AudioItem audioItem = this.playlist.getItem(position);

                            if (audioItem != null) {
                                String nowPlayingText = Radio99691.this.formatNowPlaying(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = Radio99691.this.getString(R.string.listening_to, AppUtils.getAppName(Radio99691.this, stationIconRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                default:
                    // Group ids not listed above go to the superclass.
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }
    //endregion ListView

    //region Option menu / Context menu overrides
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handles the options menu. Items that set handled stay here; the rest, including the
        // shuffle items, also go to the superclass.
        boolean handled = false;
        ShuffleMode shuffleMode = null;
        RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio99691.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before refreshing so the new list can return to it.
                this.saveScrollPosition();
                this.refreshPlaylist();

                this.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String nowPlayingText = "";

                // With a current track on the player the share text uses the service's now-playing
                // text and item; otherwise it uses this playlist's current item.
                if ((this.audioService != null) && this.audioService.hasCurrentTrack()) {
                    // Title text
                    String title = this.audioService.getNowPlayingText();

                    // The no_track text is not shared as a title.
                    if ((title != null) && (title.length() > 0) && (!title.equals(this.getString(R.string.no_track)))) {
                        nowPlayingText = Radio99691.this.getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri()) {
                        // Append the track URI
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    nowPlayingText = Radio99691.this.formatNowPlaying(audioItem);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppUtils.getAppName(Radio99691.this, stationIconRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The shuffle and repeat cases fall through on purpose: each item sets its mode, and
            // later cases fill the mode only while it is still null. For example,
            // repeat_mode_single sets ONE_TRACK, falls into the all case, and keeps ONE_TRACK
            // there.
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                // No break; fall through
            case R.id.shuffle_mode_off:
                if (shuffleMode == null) {
                    // R.id.shuffle_mode_off
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
                this.setShuffleMode(shuffleMode, null);
                // The mode is set here, and the item still goes to the superclass because handled
                // stays false.
                handled = false;
                break;

            case R.id.repeat_mode_off:
                repeatMode = RepeatMode.OFF;
                // No break; fall through
            case R.id.repeat_mode_single:
                if (repeatMode == null) {
                    // R.id.repeat_mode_single
                    repeatMode = RepeatMode.ONE_TRACK;
                }
                // No break; fall through
            case R.id.repeat_mode_all:
                if (repeatMode == null) {
                    // R.id.repeat_mode_all
                    repeatMode = RepeatMode.ALL_TRACKS;
                }

                // Repeat modes are applied only when a playlist exists; otherwise the item goes to
                // the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            default:
                break;
        }

        if (!handled) {
            // Not handled here, call parent
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }
    //endregion Option menu / Context menu overrides

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields: each section's heading, line and text are
        // shown when its text is non-empty and hidden otherwise, and the title falls back to
        // track_has_no_title.
        if (id == 2) {
            // Populate fields
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                // Title
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    textView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ?
                            this.trackInfoTitle :
                            this.getString(R.string.track_has_no_title));
                }
                // Artist and line
                View view = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Album and line
                view = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Year and line
                view = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast metadata
                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Description
                view = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio99691.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog starts the fetch for the pending track: live streams
            // use StreamInfoTask, assets AssetInfoTask and other files RemoteInfoTask, each
            // reporting back through a listener that ends in showTrackInfo.
            final AudioItem audioItem = this.pendingTrack;
            if (audioItem != null) {
                // A live stream is fetched only when its URI differs from lastPageHtml; the same
                // page shows the info with no stream metadata.
                if (audioItem.type.isLiveStream()) {
                    // Live stream
                    if (this.isNewPage(audioItem.uri)) {
                        // New stream, get info
                        this.pendingTrack = audioItem;
                        StreamInfoTask.Listener listener = new Radio99691StreamInfoListener(this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                    } else {
                        // Same page as before, show without metadata
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrack = audioItem;
                    TrackInfoCallback listener = new Radio99691TrackInfoCallback(Radio99691.this, audioItem);

                    // Asset paths get the playlist folder as a prefix; for example, folder
                    // Radio99691/radio_playlist_35 and URI a.mp3 open
                    // Radio99691/radio_playlist_35/a.mp3.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            AssetFileDescriptor afd;
                            String resourceId = audioItem.uri;
                            String audioFolder = playlist.folder;

                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                resourceId = audioFolder + "/" + resourceId;
                            }
                            afd = this.getAssets().openFd(resourceId);
                            assetTask.execute(afd);
                        } catch (IOException ioException) {
                            ioException.printStackTrace();

                            Radio99691.this.trackInfoTask = null;
                            Radio99691.this.pendingTrack = null;

                            if (Radio99691.this.handler != null) {
                                Radio99691.this.handler.post(new Radio99691ShowTrackInfoRunnable(Radio99691.this, audioItem));
                            }
                        }
                    } else {
                        // Remote file
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(audioItem.uri);
                    }
                }
            } else if (this.handler != null) {
                // With no pending track the progress dialog is closed and a toast shown. This is
                // posted so it runs after the current showDialog call has finished.
                this.handler.post(new Radio99691ErrorRunnable(this));
            }
        }
    }

    /**
     * Finishes the pending ringtone action when the storage permission was granted; codes 1, 2 and
     * 3 are the ones saveTrackWithPermission used. The pending values are cleared in every case,
     * so a refused request drops the action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, an EXPANDED status runs a fresh expansion and a SAVED
     * status reloads the saved playlist with a 24-hour max age.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio99691_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours

                // 24 × 60 × 60 × 1000 is 86,400,000 ms, the same limit onCreate uses.
                loadPlaylist(maxAge);
            }
        }
    }

    //region Android Lifecycle Overrides
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that a configuration instance is being retained; onPause clears it again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the fetch in progress, the refresh flags and the title
     * text that onCreate restores under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastPageHtml);
        // Track info dialog
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read only while the dialog shows; otherwise the field keeps its
        // last value.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Action buttons
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // Status text
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service once, registers the three local receivers and syncs the UI,
     * mirroring what onStop undoes.
     */
    @Override
    public void onStart() {

        super.onStart();

        // The player type is read again on each start.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
        }
        // Register player receiver
        if (this.audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new Radio99691.AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, broadcastFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, broadcastFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.ixlevan.usanews.Radio99691.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.ixlevan.usanews.Radio99691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.ixlevan.usanews.Radio99691.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.ixlevan.usanews.Radio99691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.ixlevan.usanews.Radio99691.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, broadcastFilter);
            }
        }
        // Sync UI state
        this.syncPlayerUi();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * The scroll position is saved each time the screen pauses.
     */
    @Override
    public void onPause() {

        super.onPause();

        this.saveScrollPosition();
        this.retainingConfig = false;
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds the service, unregisters the
     * receivers and stops the blinking and polling, then drops the view references that are looked
     * up again later.
     */
    @Override
    public void onStop() {

        super.onStop();

        // Save the expandable playlist
        if (this.playlistExpandable) {

            // A save is not started while the manager is already saving.
            if (!Radio99691_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding also covers a bind still in progress, so a connection cannot arrive after the
        // screen has stopped.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The blinking and the progress updates stop while the screen is away. onStart and
        // onServiceConnected start them again through syncPlayerUi and the paused check.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // Release references
        this.titleView = null;
        // The seek bar is dropped here and found again by the Stopped broadcast handler when
        // needed.
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * Cancels any info fetch so its callback cannot show a dialog on a destroyed activity, then
     * drops the pending track and the service reference.
     */
    @Override
    public void onDestroy() {

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;

        super.onDestroy();
    }
    //endregion Android Lifecycle Overrides
}
