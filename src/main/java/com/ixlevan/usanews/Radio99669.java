/*
 * Shows a radio station list in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService. onCreate either builds the playlist straight from
 * resource arrays or asks the Radio99669_PlaylistManager service to load or expand one. The
 * manager's replies arrive as local broadcasts in PlaylistManagerReceiver, which adopts the
 * manager's static current playlist, lines its current index up with the service through
 * mergePlaylists, and rebuilds the list through refreshTrackList. onStart binds the audio service
 * and registers three local receivers, and onStop undoes both, so the playback UI tracks service
 * broadcasts only while the activity is visible. Context menu entries open a track-info dialog
 * pair (ids 2 and 3), run a two-stage permission flow for ringtones, share a track, or send
 * cache-service requests.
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
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's row-click
 * and context-menu listener. Many of the fields it shares between callbacks are declared further
 * down the class, near the methods that use them.
 */
public class Radio99669 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    static private boolean featureEnabled = true;
    /**
     * Static, so one helper serves every instance; isParentReachable is the only shown user.
     */
    static private AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // general state data
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The receiver fields are non-null only between onStart and onStop, and onStart and onStop use
     * null as the "not registered" flag, so a receiver is never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart registers receivers through it, so all three receivers
     * hear only broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    // playlist data
    private Playlist playlist;

    /**
     * shareEnabled gates the share entry in the row context menu and its handler; shareVisible
     * decides whether the toolbar share action is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Keeps its initial value unless applyTheme resolves a toolbar theme color or is handed a
     * color other than -1.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Set only when onToolbarSwatchReady gets a primary color other than -1, and then used as the
     * control bar's background.
     */
    private int toolbarColor;

    /**
     * Builds the toolbar menu and captures the refresh item in mRefreshItem, so
     * startRefreshProgress and stopRefreshProgress can later expand or collapse its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Standard options menu creation from resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is visible the share item is forced into the toolbar as an icon instead of
        // the overflow menu.
        if (shareVisible) {
            // Make the share action button show in the toolbar as an icon
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share action
            menu.removeItem(R.id.share);
        }

        // needsRefresh is set only for expandable playlists. If a refresh was requested before
        // this menu existed, refreshInProgress is still true and the progress view is started now.
        if (needsRefresh) {
            mRefreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            // Clearing mRefreshItem makes the later expand and collapse calls skip the menu item
            // when no refresh action exists.
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here. The shuffle cases leave result false, so those items
     * are also offered to the superclass after the mode is changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Saves the list scroll position first, then asks the manager to rebuild the playlist
            // from resources. The reply comes back as PLAYLIST_EXPANDED and ends the refresh
            // progress.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Picks the share text in priority order: the service's now-playing text plus a
            // shareable URI, then the local playlist's selected item through describeTrack, then a
            // generic line with the app name.
            case R.id.share:
                String text = "";
                // Do we have a currently-playing track to share?
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // Skips the no_track placeholder, so a share never reads as listening to the
                    // "no track" text itself.
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeTrack(audioItem);
                }

                // Example: with no service track and no selection, text is still empty here and
                // becomes listening_to filled with the app name looked up through themeIndex.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                // A plain ACTION_SEND intent with a text/plain body, started directly without a
                // chooser.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOnMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleOnMode, null);
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOffMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleOffMode, null);
                break;

            // The repeat cases report the item as handled only when a playlist exists. Otherwise
            // the item falls through to the superclass.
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

            // Stop goes to the service as a start intent built from its own stop action and class,
            // so it reaches the service's onStartCommand. The item counts as handled even when no
            // service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
        }

        // Short-circuit: the superclass sees the item only when none of the cases above marked it
        // handled.
        result = result || super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * Resolves the theme color and tints the playback controls with it. An argument of -1 means
     * "read it from the toolbar_theme attribute". If that attribute does not resolve, themeColor
     * keeps its previous value.
     */
    private void applyTheme(int theme) {
        int toolbarThemeStyle;
        // onCreate calls this with -1, and onToolbarSwatchReady passes the swatch's dark color,
        // which can also be -1 and then takes this branch.
        if (theme == -1) {
            toolbarThemeStyle = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeStyle != 0) {
                theme = ThemeUtils.getPrimaryColor(this, toolbarThemeStyle);
                themeColor = theme;
            }
        } else {
            themeColor = theme;
        }

        // By default, just use the theme color
        accentColor = themeColor;

        // Try to use the accent from the theme
        toolbarThemeStyle = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeStyle != 0) {
            accentColor = ThemeUtils.getAccentColor(this, toolbarThemeStyle, themeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape but replaces its own color with themeColor.
            imageView.setColorFilter(themeColor , PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs when the toolbar swatch is known. A primary color of -1 leaves the control bar
     * background alone; the dark color always goes through applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int darkColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout buttonView = (LinearLayout)findViewById(R.id.music_controls);
            if (buttonView != null) {
                buttonView.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(darkColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both read the manager's static current
     * playlist, apply modes, merge it with the service's playlist and rebuild the list. NOT_LOADED
     * starts an expansion instead, and an ERROR_EXPANDING status ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usanews.Radio99669.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // If we're playing this playlist, preserve the current
                // item from the old playlist.
                boolean played = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        played = true;
                    } else {
                        if (servicePlaylist.isSamePlaylist(playlist)) {
                            played = true;
                        }
                    }
                }
                // Repeat mode is reset to OFF on every load, while shuffle comes from
                // getPlaylistMode, which prefers the stored preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio99669_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the old playlist and the list untouched.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergePlaylists runs before refreshTrackList, so the current index copied
                    // from the service is in place before the adapter and the autoplay check read
                    // it.
                    mergePlaylists(playlist);
                    refreshTrackList();

                    // Writes the loaded playlist back through the manager: savePlaylist sets the
                    // manager's static slot to this playlist and then starts a SAVE request.
                    savePlaylist();
                    // played can only be true when audioService was non-null above, so the service
                    // calls here have a service to reach.
                    if (played) {
                        // We want this new playlist to play, so we have to push it to
                        // the service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Start blinking if we're paused.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.ixlevan.usanews.Radio99669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the playlist is rebuilt from resources.
                // expandPlaylist also shows the refresh progress until PLAYLIST_EXPANDED or an
                // error arrives.
                expandPlaylist();
            } else if ("com.ixlevan.usanews.Radio99669.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // If we're playing this playlist, preserve the current
                // item from the old playlist.
                boolean played = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        played = true;
                    } else {
                        if (servicePlaylist.isSamePlaylist(playlist)) {
                            played = true;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio99669_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylists(playlist);
                    refreshTrackList();

                    // We want this new playlist to play, so we have to push it to
                    // the service.
                    if (played) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager's playlist is null, so the progress view never stays
                // up after an EXPANDED reply.
                stopRefreshProgress();
            } else if ("com.ixlevan.usanews.Radio99669.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.usanews.Radio99669.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name turned back into the enum with
                // valueOf. Only ERROR_EXPANDING has a response: it ends the refresh progress.
                String statusString = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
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
     * Mirrors the service's broadcasts onto the controls. Each broadcast is dropped unless the
     * service holds this activity's playlist, so playback of another playlist does not change this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name for valueOf to parse.
                String state = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinker();
                        break;
                    // Preparing means a new track is starting. The title is taken from the
                    // service, the pause button is shown, and the seek bar and time are reset to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinker();

                        // Always reset the progress UI.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinker();
                        break;
                    // onStop clears the seekBar field, so it is looked up again here before being
                    // reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinker();

                        // For radio, clear the NPT
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws all rows so each row's playing indicator follows the
                // service. mRecyclerView is the view found in onCreate.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");

                // If the text is zero-length, substitute a "no track" string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // If playback is stopped, clear the text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // For Radio, clear the NPT.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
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
     * Background pass that brings the cache service's records in line with the files on disk and
     * the current playback, returning whether any record changed. doInBackground works through the
     * activity field, which has to be set before execute; onPostExecute redraws the list when
     * something changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio99669 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // For each tracked item: a complete item whose file is missing, or that runs while
            // disconnected, is marked incomplete. A DOWNLOADED item is marked complete when its
            // file exists and reset to NONE otherwise. A QUEUED item starts downloading, and a
            // stale PLAYING or STREAMING item becomes STOPPED.
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both flags come from the same connectivity check, so while disconnected complete
                // items are demoted and queued downloads are not started.
                boolean wifi = NetworkState.isConnected();
                boolean download = NetworkState.isConnected();
                if (activity.audioService != null) {

                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, each item is compared against an
                    // empty item instead of the service's current one.
                    AudioItem audioItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    // Checks isCancelled before each item, so a cancel from onStop ends the loop
                    // between items rather than finishing the whole list.
                    for (int i = 0; i < len && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.isSameAs(audioItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    // Example: a complete item whose cached file was deleted fails
                                    // isFileAvailableLocally, is set incomplete, and marks the
                                    // pass as modified.
                                    if (! wifi || ! isFileAvailableLocally(cacheItem)) {
                                        activity.audioCacheService.setComplete(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = wifi && isFileAvailableLocally(cacheItem);
                                    if (available) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                // Download queued files if we can
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued files start downloading only with connectivity, and only
                                // for downloadable items that are not live streams.
                                if (download && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Example: an item left in PLAYING after the user started
                                    // another playlist, or another track, is set to STOPPED.
                                    if (! isSamePlaylist || ! sameTrack) {
                                        activity.audioCacheService.setCacheState(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // Now update the state if necessary
                            if (isSamePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheState(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    if (! wifi || ! isFileAvailableLocally(cacheItem)) {
                                        activity.audioCacheService.setComplete(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = wifi && isFileAvailableLocally(cacheItem);
                                    if (available) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return modified;
        }

        /**
         * A cache item counts as available only when the cache service is bound, the item has a
         * non-empty file name, and the path from getFilePath exists on disk. Every other case
         * returns false.
         */
        private boolean isFileAvailableLocally(CacheItem cacheItem) {
            if (activity.audioCacheService != null) {
                if (cacheItem != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                    File file = new File(fullPath);
                    return file.exists();
                }
            }
            return false;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean, boxed into the Boolean read here. The redraw is
            // skipped after a cancel or when nothing changed.
            final Boolean modified = (Boolean) result;
            if (! isCancelled() && modified && activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void setContentView() {
        // Uses the shared audio_main layout; the radio controls are inflated into its
        // music_controls stub in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99669_activity_title);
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
     * pendingRequestCode and pendingRingtoneType carry one ringtone request through the permission
     * dialogs and the system settings screen, with -1 meaning nothing pending. pendingRingtoneType
     * holds the track index that requestRingtoneSet and requestWriteSettingsPermission receive as
     * trackIndex.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each tick of the timer flips the elapsed-time view between visible and invisible.
     * blinkVisible holds the state to apply on the next tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Second stage of a ringtone request, after the write-settings check: needs the external
     * storage write permission. Request codes 1, 2 and 3 mean ringtone, notification sound and
     * alarm sound. The pending fields are stored first so the permission callbacks can finish the
     * job.
     */
    private void requestRingtoneSet(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        // Three outcomes: permission missing with a rationale to show, permission missing without
        // one, or already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String explanation = getString(R.string.file_save_permission_request);
                // The rationale dialog calls this one listener for both buttons. OK requests the
                // permission with the stored request code; Cancel and any other button clear the
                // pending request.
                showPermissionDialog(explanation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio99669.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult under the same request code,
                // which then calls setRingtone.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With the permission already granted, the ringtone is set at once and the pending
            // request is cleared. A request code other than 1, 2 or 3 is dropped silently.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Writing a ringtone file needs external storage in the MEDIA_MOUNTED state. Any other state,
     * including read-only, returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }

        return result;
    }

    /**
     * Takes RingtoneManager TYPE values, not request codes: TYPE_RINGTONE is 1, TYPE_NOTIFICATION
     * is 2 and TYPE_ALARM is 4. Example: the alarm request code 3 reaches here as TYPE_ALARM, that
     * is 4, and gives alarm_sound. Any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(resId);
    }

    /**
     * Assumes telephony when no TelephonyManager is returned. It returns false only when the phone
     * type is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks, in order, that storage is mounted, that a playlist exists, that the index is valid,
     * that the item is not a live stream, and that a phone ringtone has telephony hardware. Each
     * failure shows its own toast. On success it starts SetRingtoneService, whose outcome comes
     * back as SetRingtoneReceiver broadcasts.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (! item.type.isLiveStream()) {
                        // Make sure we have the necessary hardware capabilities to set this kind of ringtone.
                        if (ringtoneType != RingtoneManager.TYPE_RINGTONE || hasTelephony()) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
                            // The playlist folder is passed along with the item, so the service
                            // can locate the item's file relative to that folder.
                            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio99669.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same click listener serves both buttons, so callers switch on the button id. The cancel
     * listener covers the back key and taps outside the dialog.
     */
    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(explanation)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create();
        dialog.show();
    }

    /**
     * First stage of a ringtone request when the app cannot write system settings. After an
     * explanation dialog, OK opens the system write-settings screen for this package. The user's
     * return is handled in onActivityResult under request code 50, which resumes the request from
     * the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        String explanation = getString(R.string.write_settings_permission_request);
        showPermissionDialog(explanation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request the user grant the permission for this app.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * The write-settings permission only applies from API 23; earlier versions report true without
     * asking.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * For request code 50 the permission is checked again, because the user can return from the
     * settings screen without granting it. If granted, the stored request moves on to the storage
     * permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestRingtoneSet(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only request codes 1 to 3 come from the ringtone flow. An empty grantResults array, which
     * comes from an interrupted request, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Runs after every result, including the default case, so a stale request cannot be
        // resumed later.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, since it sets the content view whose views are looked up
        // below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99669_activity_title);

        // The music_controls stub is filled with the radio controls layout. Setting NO_ID as the
        // inflated id lets the inflated root keep whatever id its own layout gives it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Specify the layout to inflate
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // Inflate the resource of stub if available
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button may already be cached from an earlier lookup. This activity is registered as
        // the click listener, and onClick tells the buttons apart by view id.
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

        // The recycler view is used without a null check here and in later calls, so audio_main
        // must contain R.id.recycler.
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // themeIndex is resolved once and later used to look up the app name for share text.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getAppNameResId(this);
        }

        boolean showTrackInfo = false, gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote: the track-info dialog contents, the title text
        // and the refresh flags. The key names must match the ones written there.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


            // Restore the NPTs
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // If a refresh was running, this flag makes onCreateOptionsMenu restart the progress
            // view once the menu exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean autoplayFound = false;

        // AutoPlayTrack is read only on a fresh start, so a rotation does not replay a track. A
        // launch from a notification turns off the general autoplay. Example: a fresh launch
        // without extras gives autoPlayTrack -1 and autoPlayPending true, so track 0 starts once a
        // stopped service is bound.
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            autoplayFound = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && ! autoplayFound);

        // If the manager is already loading, this activity waits for its broadcast. Otherwise an
        // expandable playlist is loaded from the saved file, and a fixed one is built here
        // directly.
        if (! Radio99669_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio99669_track_types,
                    R.array.Radio99669_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // A maximum age of 0 is used while track info is showing or being fetched;
                // otherwise it is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays. Its
                // folder and id match the ones expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio99669/radio_playlist_14";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio99669_track_files,
                        R.array.Radio99669_track_titles,
                        R.array.Radio99669_track_descriptions,
                        R.array.Radio99669_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                // No manager broadcast follows this path, so the list is built and the autoplay
                // check runs right away.
                refreshTrackList();
            }
        } else {
            // The flags are only recomputed on a fresh start; after a rotation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio99669_track_types,
                        R.array.Radio99669_track_files);
            }

            // An expansion already under way shows its progress view again, which is deferred
            // until the menu exists if needed.
            if (Radio99669_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Make the volume buttons control the music stream and not the phone
        // ringer, system, or the alarm. I.e., use the correct stream for music!
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is recorded in displayRotation.
            displayRotation = display.getRotation();
        }

        // Runs last so the controls inflated above exist and can be tinted.
        applyTheme(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here records the scroll position and playback index each time the activity leaves
        // the foreground.
        savePlaylistState();

        // Cleared here and set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves into this activity's own preferences, separate from getPrefs: the top fully visible
     * row, the playlist's player state and its current index. restoreListScroll reads listIndex
     * back.
     */
    private void savePlaylistState() {
        if (mLayoutManager != null) {
            // Remember the track that we were looking at.
            int topItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row the position is NO_POSITION, which is stored as 0 so the
            // list reopens at the top.
            if (topItem == RecyclerView.NO_POSITION) {
                topItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this call
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(state);

        // The item whose info was being fetched is saved, so onCreate can tell that a fetch was
        // under way and load the playlist with a maximum age of 0.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Each key here is read back under the same name in onCreate.
        state.putBoolean("StartProgressWhenActionReady", refreshInProgress);

        state.putBoolean("NeedRefreshAction", needsRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the player type, binds the audio service if neither bound nor already binding,
     * registers the three local receivers, and refreshes the controls. The binding flag stops a
     * second bindService before onServiceConnected arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! playerBound && ! playerBinding) {
            playerBinding = true;
            // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent startIntent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Registers for all five audio service actions that AudioServiceReceiver checks.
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
            // Registers for the five manager actions that PlaylistManagerReceiver checks.
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.Radio99669.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99669.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99669.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is already bound from before, this refreshes the controls right away; a
        // first bind refreshes them later in onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache pass, unbinds the service, stops blinking, unregisters the receivers, and
     * drops the cached title and seek bar views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Radio99669_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also runs while a bind is still pending, since bindService was already called
        // for the connection.
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        // onServiceConnected starts the blinker again after the next onStart binds.
        stopBlinker();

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

        // A null titleView makes updatePlaybackUi set the title again from the service after the
        // next onStart.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels a track-info fetch still running, so its callback does not arrive after
        // destruction. The service reference is dropped because onStop has already unbound it.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as start
     * intents; previous and next go to the service only while it holds this playlist, and
     * otherwise just move the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The local playlist is pushed to the service first, so the PLAY intent's
                    // track index refers to this playlist. Without a playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Example: while another playlist is playing, Prev just moves this list's
                // selection back one row and redraws, without touching playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio99669.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio99669.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles based on the stored mode, so the button follows the last saved choice
                // even before a playlist exists, and the toast names the new mode.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
                // current mode counts as OFF, so the first tap selects ONE_TRACK.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * refreshInProgress, so onCreateOptionsMenu starts the progress later. Example: a refresh
     * requested from onCreate, before the menu is built, starts spinning when the menu appears.
     */
    private void startRefreshProgress() {
        if (mRefreshItem != null) {
            MenuItemCompat.expandActionView(mRefreshItem);
        }

        refreshInProgress = (mRefreshItem == null);
    }

    /**
     * Collapses the action view if present and always clears the deferred request.
     */
    private void stopRefreshProgress() {
        if (mRefreshItem != null) {
            MenuItemCompat.collapseActionView(mRefreshItem);
        }

        refreshInProgress = false;
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // Stops blinking and leaves the current time visible.
    private void stopBlinker() {
        // The blinker is stopped only when the time view is known, and the view is then left
        // visible so the time is not stuck hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String text) {
        // Null or empty texts are ignored, so callers can pass a null toast text to change a mode
        // silently.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private ImageButton playButton, pauseButton, stopButton;

    /**
     * The pause button shows only when the service is playing and holds this playlist; otherwise
     * the play button shows. Example: with another playlist playing, isPlaying true still shows
     * the play button here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Are we playing this playlist?
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Updates the controls only while the service holds this playlist. The title is set only when
     * titleView is null, that is after onStop or playTrack cleared it. A position of -1 shows
     * "0:00", and while playing the progressUpdater loop starts one second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The item whose info is being fetched and the task fetching it. Both are cleared when the
     * info arrives or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * volatile makes a write from one thread visible to readers on another. hasNewHtml compares a
     * URI against it, and it is saved and restored with the instance state.
     */
    volatile String lastHtml;

    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;

    /**
     * True only for a non-null string that differs from lastHtml.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && ! html.equals(lastHtml));
    }

    /**
     * Receives the fetched info, possibly off the UI thread, and posts the dialog work to handler
     * so it runs on the main thread. It closes the progress dialog, fills the track-info fields,
     * and shows dialog 2, whose contents onPrepareDialog sets from those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress dialog
                    removeDialog(3);

                    // info is compared by identity with the TrackInfo2.empty() value, which marks
                    // "no info".
                    if (info != null && info != TrackInfo2.empty()) {
                        String sep = System.getProperty("line.separator");

                        // Example: title T and description D give T, two line separators, then D.
                        // An empty description leaves just T.
                        trackInfoTitle = info.getDescription().length() > 0 ?
                                item.title + sep + sep + info.getDescription() :
                                item.title;

                        // Builds five lines from the stream info: the online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared, so those sections of the dialog
                    // are hidden; the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Track info dialog
                    showDialog(2);

                    hasNewHtml(item.uri);

                }
            });
        }
    }

    private void setCurrentTime(String timeString) {
        // The time view is looked up on first use and cached. Without it the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text is still saved in the
        // instance state and compared with the placeholder.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Selects the index locally, hands this playlist to the service with autoplay off, and sends
     * PLAY for that index. The item is read through the adapter, so without an adapter or service
     * nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title makes the next updatePlaybackUi set the title from the
            // service.
            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then refreshes the controls. Otherwise they are refreshed now.
            if (! playerBound) {
                playerBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Progress handler to update the seekbar and time.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar and time from the service position, with -1 shown as "0:00".
            // While the service is playing it schedules itself again one second later on whichever
            // view is present, and it stops scheduling once playback ends.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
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
     * Builds "title (album, artist, year)" with missing parts left out, then a space and the URL,
     * all wrapped in listening_to. Example: title T, artist R and year Y with no album give "T (R,
     * Y)" before the URL. Without a title, the URL alone is used; with neither, the text stays
     * empty and is not wrapped.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // Do we have track, album, and artist?
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                            if (hasYear) {
                                text = text + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text = text + ", " + year;
                            }
                        }
                    } else {
                        if (hasArtist) {
                            text = text + artist;
                            if (hasYear) {
                                text = text + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text = text + year;
                            }
                        }
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }

        return text;
    }

    /**
     * Returns "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * autoPlayTrack is a requested start index, with -1 meaning none. autoPlayPending asks for
     * track 0 on a fresh launch. Both are consumed by whichever of refreshTrackList or
     * onServiceConnected first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private boolean autoPlayPending;

    /**
     * Cached views looked up on first use. onStop drops titleView and seekBar so they are looked
     * up again after restart.
     */
    private TextView currentTimeView, titleView;
    private SeekBar seekBar;

    /**
     * The last text put in the title, compared with the no_track placeholder and saved in the
     * instance state.
     */
    private String statusText;

    /**
     * True when the resource track list needs expanding by the manager. It decides between loading
     * and building the playlist directly, and whether onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;

    private boolean retainingInstance;

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be a
     * different object, and stores it under PLAYLIST_MODE in the shared audio preferences.
     * getPlaylistMode reads that value back on later loads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Prefers the stored preference, then the local playlist's mode, then the service's mode, then
     * SEQUENTIAL. A stored value must be a ShuffleMode name for valueOf to accept it.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String storedMode = prefs.getString("PLAYLIST_MODE", null);
            if (storedMode != null) {
                result = Playlist.ShuffleMode.valueOf(storedMode);
            }
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Sets the repeat mode on the service and the local playlist, and stores it under REPEAT_MODE
     * in the shared audio preferences. The toast is shown only for a non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Puts an empty playlist with this activity's folder, id and modes into the manager's static
     * slot, then sends EXPAND with the four resource array ids, the playlist file name and a
     * save-after-expanding flag. The reply arrives as PLAYLIST_EXPANDED or ERROR, and progress
     * shows until then.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.ixlevan.usanews.Radio99669.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99669_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio99669/radio_playlist_14";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio99669_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99669_track_files);
        serviceIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99669_track_titles);
        serviceIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99669_track_descriptions);
        serviceIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99669_track_types);
        serviceIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshProgress();
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAgeMillis. The
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.ixlevan.usanews.Radio99669.PlaylistManager.action.LOAD", null, this, Radio99669_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.ixlevan.usanews.Radio99669.PlaylistManager.action.SAVE", null, this, Radio99669_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The static slot is set before the service starts, so the SAVE request writes this
        // activity's current playlist.
        Radio99669_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    // Carries the service's current position over to the new playlist and hands it to the service.
    private void mergePlaylists(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds a different
        // playlist, the method returns early and leaves the service's playlist alone. Otherwise
        // the new playlist is handed to the service, which also happens when the service has no
        // playlist at all.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist equals the activity's old playlist, the index
                // transfer is skipped and only the player state is copied.
                if (! servicePlaylist.equals((Object) playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is searched for in the new
                    // playlist, first as an item and then by URI. Example: the service is on item
                    // X at index 2 and X sits at index 5 in the new list, so 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index not found, -1, fails the validity check, so the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new playlist records whether the service is
                // playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter once, with this activity as row-click and context-menu listener, and
     * later just swaps in the new playlist. It then restores the saved scroll position and runs
     * any pending autoplay, which needs both a playlist and a bound service.
     */
    private void refreshTrackList() {
        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null) {
            PlaylistAdapter mAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99669);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist apServicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = (playlist.isSamePlaylist(apServicePlaylist));
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. Either way the request is consumed, so it fires at most once.
                if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist livePlaylist = audioService.getPlaylist();
                boolean playSame = (playlist.isSamePlaylist(livePlaylist));
                if (audioService.isStopped() || (audioService.isPaused() && ! playSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A shared preferences file used by the shuffle and repeat modes, separate from the
     * activity-private preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usanews.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved the list scrolls to row 0.
            int indexOnTop = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(indexOnTop);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index means no row, and is ignored.
        if (index >= 0) {
            playTrack(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id of each entry names the action and the item id carries the row index.
     * onContextItemSelected reads both back. The track-info entry is added only when the row has
     * an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Create the context menu
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only offer the ringtone item on devices with telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            // Track info dialog
            case 2:
                // When no track info is being shown, the dialog keeps whatever content it had.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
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

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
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

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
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

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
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

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the saved scroll offset is applied after the new
                                    // description text has been laid out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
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
                }
                break;
            // Progress dialog while fetching track info
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Example: a stream URI equal to lastHtml skips the fetch and shows the
                        // dialog with empty info; any other URI starts a StreamInfoTask for it.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            final StreamInfoTask.Listener taskNotifier = new Radio99669StreamInfoListener(this, item);
                            StreamInfoTask radioTask = new StreamInfoTask(taskNotifier);
                            pendingTask = radioTask;
                            radioTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoCallback taskNotifier = new Radio99669TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(taskNotifier);
                            pendingTask = assetTask;
                            try {
                                String subPath = item.uri;
                                // Example: folder "Radio99669/radio_playlist_14" and a URI of
                                // "a.mp3" open "Radio99669/radio_playlist_14/a.mp3". A null or
                                // empty folder leaves the URI as the asset path.
                                String folder = (playlist != null) ? playlist.folder : "Radio99669/radio_playlist_14";
                                if (folder != null && ! "".equals(folder)) {
                                    subPath = folder + "/" + subPath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(subPath);

                                // Use the AssetFileDescriptor to fetch info
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch(IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio99669ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(taskNotifier);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, the progress dialog is removed on a later handler
                    // turn, and a toast reports that no track info was found.
                    if (handler != null) {
                        handler.post(new Radio99669ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {

            // Track info dialog
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                });
                result = builder.create();
                break;
            // Progress dialog while fetching track info
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch. The dialog is then removed, so
                // the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row index from onCreateItemContextMenu and the group id selects the
        // action. An id of -1, and any unlisted group, goes to the superclass; every listed group
        // returns true.
        int index = item.getItemId();
        if (index != -1) {
            int caseNum = item.getGroupId();
            boolean progressReset = false;
            switch (caseNum) {

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The progress dialog starts the fetch in onPrepareDialog, which reads
                            // the item from pendingItem.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Each sound type first checks the write-settings permission. If granted, it
                    // goes straight to the storage step; otherwise the settings screen is opened
                    // first.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share text comes from describeTrack. Without enough data it falls back to
                    // listening_to with the app name, as in the toolbar share.
                    Intent intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                // Download-then-play. A PLAY intent for AudioService carries the index, player
                // type, playlist id, manager prefix, title and a PendingIntent that reloads the
                // playlist file. It is wrapped in a PendingIntent that the cache service fires
                // after the download, and each wrapper gets its own request code from
                // RequestCodes.next().
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                // Download the item and play it once it is cached.
                                final int requestCode = RequestCodes.next();
                                Playlist playlist1 = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                                if (playlist1 != null) {
                                    playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", playlist1.id);
                                }

                                // Tell AudioService how to reload this playlist
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99669_PlaylistManager.getPrefix());

                                if (title != null && ! title.isEmpty()) {
                                    playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio99669_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                // The cache service fires this to start playback.
                                PendingIntent actionPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (actionPendingIntent != null) {
                                    // A bound cache service is called directly. Otherwise a
                                    // DOWNLOAD intent carrying the same autoplay PendingIntent
                                    // starts the cache service.
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(audioItem.uri, false, true, actionPendingIntent);
                                    } else {
                                        Intent cacheDownloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheDownloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                        cacheDownloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                        cacheDownloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", actionPendingIntent);
                                        startService(cacheDownloadIntent);
                                    }

                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Download only, with no autoplay, and only for downloadable items that are not
                // live streams.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent intent2 = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                    intent2.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                                    startService(intent2);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; there is no intent
                    // fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when this row is the current track of the playlist the service
                // holds; any other row does nothing.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {

                        if (playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(actionIntent);
                        }
                    }
                    break;
                // Stops only under the same condition as pause.
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(actionIntent);
                        }
                    }
                    break;
                case 18:
                    // Resetting progress on the playing row first stops playback; on any other row
                    // only the cache service's progress is reset. The list is redrawn only when a
                    // reset actually happened.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            progressReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            progressReset = true;
                        }

                        if (progressReset) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                case 19:
                    // Deletes the cached file through the bound cache service, or with a DELETE
                    // intent when the service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent actionIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                startService(actionIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Radio99669_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Null when the menu has not been built yet or the refresh action was removed.
     */
    private MenuItem mRefreshItem;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * playerBound is true from onServiceConnected until onStop or a disconnect. playerBinding is
     * true from bindService until onStop. cacheBound follows the cache connection in the same way.
     */
    private boolean playerBound = false, playerBinding = false, cacheBound;

    /**
     * refreshInProgress is a progress request waiting for the menu; needsRefresh decides whether
     * the menu keeps a refresh action.
     */
    private boolean refreshInProgress, needsRefresh;

    /**
     * Created during construction on the main thread, so the runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    private CacheSyncTask cacheTask;

    private CacheConnectionState pendingRequest;

    private boolean blinkVisible = false;
    /**
     * The file name used for every load, save and expand request, and for the reload intent built
     * for the download-then-play action.
     */
    private static final String PLAYLIST_FILENAME = "Radio99669_playlist.json";

    int themeIndex = -1;

    /**
     * All three start false, which hides the ringtone, notification and alarm entries and makes
     * their handlers skip the request.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * On connect, takes the service from the binder's reference and refreshes the controls,
     * blinking if this playlist is paused. It then reconciles playlists: an empty service gets the
     * local playlist, and a service holding the same playlist has its instance adopted. Finally it
     * runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the audio service, cast the IBinder and get the service.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            playerBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // If we have no current playlist, then set the newly-loaded one to
                    // the audio service.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // After adopting the service's own playlist object, the activity and the
                        // adapter read the same current index that the service moves.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // Update the playlist adapter to reflect any changes in index
                            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Autoplay here makes the same loading/paused checks as refreshTrackList.
                    // Whichever path runs first with both a playlist and a service consumes the
                    // request.
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: with the service paused on another playlist, canAutoPlay is true
                    // and the requested track starts; paused on this playlist, it is false and the
                    // request is dropped.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist);
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // On connect, keeps the cache service, points it at the shared audio_cache.dat file, and
        // calls mergeAndDeleteCache with this activity's own cache file name.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the cache service, cast the IBinder and get the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Choose the file
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio99669_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and drops any pending cache request.
            cacheBound = false;

            pendingRequest = null;

        }
    };

}
