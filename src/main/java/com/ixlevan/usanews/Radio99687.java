/*
 * Shows a radio playlist in a list and drives playback through a bound AudioService, keeping play,
 * pause, time and title in step with the service's local broadcasts. Commands leave as intents
 * started on the service. State, position, now-playing text and errors come back through
 * AudioServiceReceiver, which acts only while the service holds a playlist that isSamePlaylist
 * with this activity's. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by Radio99687_PlaylistManager, which hands the result back
 * through a static current playlist and broadcasts read by PlaylistManagerReceiver. onStart binds
 * the service and registers the receivers and onStop undoes both, so the broadcast handlers only
 * run between those two calls.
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
 * Acts as click listener for the transport buttons and as item-click and context-menu listener for
 * PlaylistAdapter, which is given this activity for all three roles when the adapter is created.
 */
public class Radio99687 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Maps the audio service's local broadcasts onto the controls. Each action is dropped unless
     * the service currently holds this activity's playlist, so playback started from another
     * playlist never moves this screen's time or title. STATE_CHANGED redraws buttons, blinker and
     * time for the new state and then rebinds the rows so the highlight follows the service;
     * TRACK_CHANGED passes the filter but has no effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react when the service is playing this activity's playlist.

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state from the intent, and update button visibility, etc.

                String stateString = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the extra is absent, so the sender has to
                // supply a valid state name with every STATE_CHANGED.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing: the title comes from the service rather than from the broadcast,
                    // the pause button is shown before any audio starts, and the seek bar and time
                    // are reset to zero for the track about to begin.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stop the blink handler and make sure the current
                        // time is displayed.

                        if (blinkHandler != null && Radio99687.this.currentTimeView != null) {
                            // The blinker may have been stopped on its hidden phase, so the time
                            // view is forced visible right after stopping it; without this a
                            // resumed track could show no time at all.
                            blinkHandler.stop();
                            Radio99687.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the position UI.

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing: updatePlaybackUi reads the real position from the service and,
                        // because the service now plays, posts progressUpdater, which keeps the
                        // time ticking once a second from here on.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        // Stop the blink handler and make sure the current
                        // time is displayed.

                        if (blinkHandler != null && Radio99687.this.currentTimeView != null) {
                            blinkHandler.stop();
                            Radio99687.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: the play button comes back and the blinker starts toggling the time
                    // view, which is the only visual sign of the paused state here.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start the blink handler.

                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    case Stopped:
                        // Clear the position UI.

                        if (seekBar == null) {
                            // Stopped may arrive before the seek bar was ever looked up, so it is
                            // fetched here; when the layout has no seekbar view only the time text
                            // is reset.
                            seekBar = (SeekBar) findViewById(com.ixlevan.usanews.R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        // Stop the blink handler and make sure the current
                        // time is displayed.

                        if (blinkHandler != null && Radio99687.this.currentTimeView != null) {
                            blinkHandler.stop();
                            Radio99687.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Update the status text.

                        if (Radio99687.this.statusText != null &&
                                !Radio99687.this.statusText.equals(getString(com.ixlevan.usanews.R.string.no_track))) {
                            // The title is blanked only when it shows something other than the
                            // no_track placeholder, so the placeholder stays on screen after a
                            // stop while an old track name or error is removed.
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Refresh RecyclerView to make sure the correct track is highlighted.

                RecyclerView.Adapter adapter = Radio99687.this.recyclerView.getAdapter();
                // notifyDataSetChanged rebinds every row so the adapter can move its highlight to
                // the service's current track; it runs after every STATE_CHANGED, including states
                // that fall into the default case.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek bar and time text both follow the SEEK_POSITION extra; a broadcast without
                // it counts as position 0, and without a seek bar only the text is updated.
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
                // A missing or empty text becomes the no_track placeholder. With the service
                // stopped, a real text is turned into an empty title unless the title already
                // shows the placeholder, which keeps this branch consistent with the Stopped
                // handling above. Example: stopped service, title "Song A", incoming text "Song
                // B": the title becomes empty.
                if (text == null || text.length() == 0) {
                    text = getString(com.ixlevan.usanews.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Radio99687.this.statusText != null &&
                            !Radio99687.this.statusText.equals(getString(com.ixlevan.usanews.R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
                // Not handled.
            } else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");

                // An error broadcast without a message leaves the current title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receiver with an empty body; any broadcast it is given is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Accepts the ringtone service's RINGTONE_SET and ERROR broadcasts and ignores both, so no
     * feedback reaches the user from this screen when setting a sound succeeds or fails.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's static
     * current playlist, reapply shuffle with repeat OFF, push it to the service and rebind the
     * list; NOT_LOADED starts an expansion, so a first launch with no saved playlist goes load,
     * then expand, then EXPANDED. Only LOADED saves again from here, and only EXPANDED and an
     * ERROR carrying ERROR_EXPANDING end the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usanews.Radio99687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded from disk.
                boolean isPlaying = Radio99687.this.audioService != null &&
                        (Radio99687.this.audioService.getPlaylist() == null ||
                                Radio99687.this.audioService.getPlaylist().isSamePlaylist(Radio99687.this.playlist));
                // isPlaying, computed above, is decided before this.playlist is replaced: it is
                // true when a service is bound and it either has no playlist yet or holds the
                // playlist this screen showed until now. Repeat is set to OFF on every load.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Shuffle is taken from getPlaybackMode, so a stored PLAYLIST_MODE choice carries
                // over into the loaded playlist, while the repeat mode set above does not depend
                // on any stored value.
                Playlist.ShuffleMode shuffle = getPlaybackMode();

                // getCurrentPlaylist is a static hand-off from the manager; a null result leaves
                // the old playlist, the adapter and the service untouched.
                Playlist playlist = Radio99687_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio99687.this.playlist = playlist;
                    Radio99687.this.playlist.repeatMode = repeat;
                    Radio99687.this.playlist.shuffleMode = shuffle;

                    // The field already holds the new playlist here, which syncServicePlaylist
                    // relies on when comparing it with the service's playlist; the service's
                    // current index and player state are copied into the new object so the list
                    // highlights the track really playing.
                    syncServicePlaylist(Radio99687.this.playlist);

                    // Rebinding the adapter also consumes any pending auto-play request, so a
                    // launch that asked for a track starts it once the loaded list is in place and
                    // the service is known.
                    refreshPlaylistAdapter();

                    // Save the playlist.

                    savePlaylist();

                    if (isPlaying) {
                        // Replace the current service playlist with the new one.

                        Radio99687.this.audioService.setPlaylist(Radio99687.this.playlist);
                        // Each setPlaylist call in this activity is followed by setting playerType
                        // to 3, the same value sent as PLAYER_TYPE by the play button and by the
                        // START intent used for binding.
                        Radio99687.this.audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Start the paused state blinker if needed.

                    if (Radio99687.this.audioService != null && isPlayingThisPlaylist()
                            && Radio99687.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A reload while the service is paused on this list restarts the blinker
                        // here, since otherwise the paused look depends on a Paused broadcast or a
                        // fresh service connection.
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usanews.Radio99687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist file was found. Expand the playlist automatically.
                expandPlaylist();
            } else if ("com.ixlevan.usanews.Radio99687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded.
                boolean isPlaying = Radio99687.this.audioService != null &&
                        (Radio99687.this.audioService.getPlaylist() == null ||
                                Radio99687.this.audioService.getPlaylist().isSamePlaylist(Radio99687.this.playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackMode();

                Playlist playlist = Radio99687_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio99687.this.playlist = playlist;
                    Radio99687.this.playlist.repeatMode = repeat;
                    Radio99687.this.playlist.shuffleMode = shuffle;

                    syncServicePlaylist(Radio99687.this.playlist);

                    refreshPlaylistAdapter();

                    // Unlike LOADED, the expanded playlist is not saved from this branch;
                    // expandPlaylist already asked the manager to save after expanding.
                    if (isPlaying) {
                        // Replace the current service playlist with the new one.

                        Radio99687.this.audioService.setPlaylist(Radio99687.this.playlist);
                        Radio99687.this.audioService.playerType = 3;
                    }
                }

                // Stop animating the refresh icon.
                hideRefreshAction();
            } else if ("com.ixlevan.usanews.Radio99687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.ixlevan.usanews.Radio99687.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Failures carry a STATUS extra naming a PlaylistStatus; only ERROR_EXPANDING has
                // an effect, ending the refresh animation that expandPlaylist started. valueOf
                // throws on a name that is not a constant of the enum.
                String status = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Static Fields
     */

    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();
    private static boolean enabledByDefault = true;

    /**
     * Fields
     */

    AudioItem trackInfoItem;
    /**
     * The running info fetch for the details dialog, or null. trackInfoItem, declared above, is
     * the item it fetches; both are cleared by showTrackInfo when results arrive, by cancelling
     * the progress dialog and in onDestroy, and a non-null trackInfoItem is saved so the fetch
     * restarts after recreation.
     */
    TrackInfoTask preparingTask;
    /**
     * The last stream uri whose status page was judged bad; isNewTrackInfo compares against it and
     * it is saved with the instance state. volatile makes a write from another thread visible to
     * the main thread's reads.
     */
    volatile String lastBadHtml;

    private CacheConnectionState pendingTask;
    /**
     * Cancelled and set to null in onStop; once cancelled, its onPostExecute skips the list
     * refresh.
     */
    private PlaylistCacheTask syncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All three receivers register with this manager, so only broadcasts sent through
     * LocalBroadcastManager inside this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy; a disconnect
     * leaves the reference in place, so code here checks it for null rather than consulting
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; code using it falls back to starting AudioCacheService
     * with an intent while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * The list shown in the RecyclerView. It can be the very object the service plays:
     * onServiceConnected adopts the service's instance when both are the same playlist, so index
     * and state changes then show in both places.
     */
    private Playlist playlist;
    /**
     * Looked up lazily, only in the Stopped branch, and set to null in onStop; code that uses it
     * checks for null and then updates the time text alone.
     */
    private SeekBar seekBar;
    /**
     * Set to null in onStop and in playTrack; a null value makes updatePlaybackUi rewrite the
     * title from the service, so clearing it forces a title refresh on the next update.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text passed to setTrackTitle; saved and restored with the instance state and compared
     * with the no_track placeholder by the service receiver.
     */
    private String statusText;
    /**
     * A single Toast reused by showToast, created on first use.
     */
    private Toast toast = null;

    /**
     * Created in onCreate; restoreListPosition and saveListState do nothing while it is null.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // The requested ringtone type and track while a permission is requested.

    private int pendingRequestType = -1;
    /**
     * Holds the playlist position of the track whose sound is being set, paired with
     * pendingRequestType; -1 in both means no request is pending, and onActivityResult resumes
     * only when both are set.
     */
    private int pendingRequestCode = -1;

    // Request codes for permissions requests.

    private static final int WRITE_STORAGE_RINGTONE = 1;
    /**
     * These three values serve twice: as the type argument that selects the sound kind, and as the
     * request code passed to requestPermissions, which is how onRequestPermissionsResult knows
     * which kind the grant was for.
     */
    private static final int WRITE_STORAGE_NOTIFICATION = 2;
    private static final int WRITE_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it lies
     * outside 1 to 3, so it cannot be mistaken for a storage request.
     */
    private static final int WRITE_SETTINGS_ACCESS = 50;

    private int toolbarColor;
    /**
     * Tint for the control icons and texts; applyToolbarTheme replaces it, and keeps it unchanged
     * when the theme attribute does not resolve.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tracks cacheConnection: set on connect and cleared on disconnect.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * Marks a bindService call made and not yet undone. It stops onStart from binding twice and
     * lets onStop unbind a connection still in progress; onServiceConnected does not clear it,
     * only onStop does.
     */
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries are added and are checked again when an entry
     * is chosen; ringtone, notification and alarm start disabled, sharing enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Phase of the paused blinker; toggled on each tick and never reset, so a new blink cycle may
     * start on either phase.
     */
    private boolean timeBlinkState = false;
    /**
     * True when the track resources describe a playlist that the manager has to expand rather than
     * one built directly. It is saved across recreation and decides whether onStop saves the
     * playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;

    // A flag to cause the audio to auto-play after the playlist is ready.

    private boolean autoPlayPending;

    // Set while the instance is retained for a configuration change.

    private boolean retainingInstance;

    /**
     * Set while the details dialog is showing; its OK button and cancel clear it, and while set
     * onSaveInstanceState captures the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the details text, reset to 0 for newly fetched info and restored from the
     * bundle after recreation.
     */
    int trackInfoScrollY;

    // Menu item that shows refresh progress while the action is executing in the service.

    private MenuItem refreshMenuItem;
    private boolean refreshPending;        // a pending request to update the refresh UI
    /**
     * True when the refresh menu item should exist, which follows playlistExpandable;
     * onCreateOptionsMenu removes the item otherwise.
     */
    private boolean refreshAvailable;

    // Handler for the UI thread. Used to show the track info dialog.

    private final Handler handler = new Handler();

    // App name resource used when there is nothing else to share.
    private int fallbackTitleRes = -1;

    // Display rotation recorded when the activity was created.

    private int displayRotation = -1;

    /**
     * Replaced from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // Track to start playing when the playlist is ready. A value of -1 is "no track".
    private int autoPlayTrackIndex = -1;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible; the flag is flipped
            // after use, so a tick with the flag false hides the time and the next shows it.
            if (Radio99687.this.currentTimeView != null) {
                if (Radio99687.this.timeBlinkState) {
                    Radio99687.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio99687.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Radio99687.this.timeBlinkState = !Radio99687.this.timeBlinkState;
            }
        }
    });

    /**
     * Builds a playlist descriptor without tracks for the radio folder, stores it as the manager's
     * current playlist, then starts the manager with the four resource array ids so it can expand
     * the tracks away from this screen. The manager is told to save the result to the same json
     * name that loadPlaylist and savePlaylist use, and the refresh animation started here ends on
     * an EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        // Create a playlist and send it to the PlaylistManager for expansion.

        Intent intent = new Intent("com.ixlevan.usanews.Radio99687.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio99687_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio99687/radio_playlist_31";

        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, the same id onCreate gives a playlist built directly from
        // resources.
        expander.id = getClass().getName();
        // The static current playlist is set before startService, so it is already in place when
        // the manager receives the EXPAND intent.
        Radio99687_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
                com.ixlevan.usanews.R.array.Radio99687_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
                com.ixlevan.usanews.R.array.Radio99687_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.ixlevan.usanews.R.array.Radio99687_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.ixlevan.usanews.R.array.Radio99687_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99687_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the refresh action. It will be hidden when we are notified that the playlist was expanded.

        showRefreshAction();
    }

    /**
     * Publishes this activity's playlist as the manager's static current playlist and asks the
     * manager to write it under the shared json name; the receiver ignores the PLAYLIST_SAVED
     * broadcast that follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99687.PlaylistManager.action.SAVE", null,
                this, Radio99687_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99687_playlist.json");
        Radio99687_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or hands the existing one the current playlist, restores
     * the saved scroll position, then consumes any auto-play request. An explicit
     * autoPlayTrackIndex takes precedence over autoPlayPending, which plays track 0. While no
     * service reference exists both requests are left untouched, so onServiceConnected can act on
     * them later.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    com.ixlevan.usanews.R.layout.audio_list_row_radio99687);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                // Operator precedence makes this: stopped, or paused on another playlist. Example:
                // service paused on this same list and launched with AutoPlayTrack 3: nothing
                // plays, yet the index is still consumed and reset to -1 below.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            } else {
                // With nothing requested there is no flag to clear, so the method returns before
                // resetting autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from getPreferences,
     * which holds this activity's own list position and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.ixlevan.usanews.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the mode stored under PLAYLIST_MODE, else the playlist's, else the service's, else
     * SEQUENTIAL. The shuffle toggle and playlist builders use this value.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        // setShuffleMode stores the mode's name(), which valueOf turns back into the constant; a
        // stored name that is not a ShuffleMode constant would make valueOf throw.
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // Example: nothing stored, playlist not built yet, service bound in SHUFFLE mode: the
        // result is SHUFFLE; with no service either it is SEQUENTIAL.
        if (mode == null)
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;

        return mode;
    }

    /**
     * Scrolls to the index saved by saveListState, or to 0 when none was saved; before onCreate
     * has created the layout manager it does nothing.
     */
    private void restoreListPosition() {
        // Restore the list position.

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, and with a playlist its player state and current index,
     * in this activity's own preferences. The layout manager returns -1 when no row is fully
     * visible, which is stored as 0. commit writes synchronously, so the values are stored before
     * onPause returns.
     */
    private void saveListState() {
        // Save the list position.

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playerState has to be non-null here, since name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does. The context menu and setRingtoneFromItem use this only for the
     * ringtone kind.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * False for a null uri; any other uri counts as new unless it equals lastBadHtml, and with
     * lastBadHtml null every non-null uri is new.
     */
    private boolean isNewTrackInfo(String uri) {
        // A stream whose status page was bad last time is not fetched again.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Setting a sound is refused unless the state is exactly MEDIA_MOUNTED, so a read-only mount
     * fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The time view is looked up on first use; with no such view in the layout the call does
     * nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.ixlevan.usanews.R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * When both buttons exist exactly one is visible: pause only when the caller asks for it and
     * the service holds this playlist, play in every other case. Passing true while another
     * playlist plays therefore still shows play.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        final boolean isPlayingThis = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.ixlevan.usanews.R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThis) {
                // Playing. Hide the play button.
                playButton.setVisibility(View.GONE);
            } else {
                // Not playing. Show the play button.
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.ixlevan.usanews.R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThis) {
                // Playing. Show the pause button.
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Not playing. Hide the pause button.
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, which may be the
     * same object, then stores it under PLAYLIST_MODE, the first source getPlaybackMode consults.
     * A null or empty toastText keeps the change silent, as the options menu items do.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist tempPlaylist = null;
        if (audioService != null) {
            tempPlaylist = audioService.getPlaylist();
        }
        if (tempPlaylist != null) {
            tempPlaylist.shuffleMode = mode;
        }

        // Save here in case the service isn't running.

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat reaches the service through its setRepeatMode call, while shuffle is written straight
     * into the service's playlist; both modes are stored in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set the value in the playlist regardless in case the service isn't running.

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save here in case the service isn't running.

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so true is returned
     * without asking; from 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Records the pending sound kind and row, then asks the user to open the system write-settings
     * screen for this package. The answer returns through onActivityResult with
     * WRITE_SETTINGS_ACCESS, which continues with setRingtoneWithPermission; declining or
     * cancelling the dialog clears the pending fields so no later result acts on them.
     */
    private void requestWriteSettingsPermission(int type, int requestCode) {
        this.pendingRequestType = type;
        this.pendingRequestCode = requestCode;

        // Show a dialog with an explanation.

        showConfirmDialog(getString(com.ixlevan.usanews.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener, so the pressed button is told apart
                        // by which.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                                Radio99687.this.startActivityForResult(intent, WRITE_SETTINGS_ACCESS);
                                break;

                            default:
                                // Reset the pending properties and return.
                                Radio99687.this.pendingRequestType = -1;
                                Radio99687.this.pendingRequestCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset the pending properties and return.
                        Radio99687.this.pendingRequestType = -1;
                        Radio99687.this.pendingRequestCode = -1;
                    }
                });
    }

    /**
     * Storage step of setting a sound. With WRITE_EXTERNAL_STORAGE granted the sound is set at
     * once and the pending fields cleared. Otherwise the permission is requested with type as
     * request code, after an explanation dialog when the platform says a rationale is due, and
     * onRequestPermissionsResult finishes the job using the stored row.
     */
    private void setRingtoneWithPermission(int type, int position) {
        // If permission is needed and is not granted, initiate the request.
        this.pendingRequestType = type;
        this.pendingRequestCode = position;

        int result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user first, then request the permission.
                showConfirmDialog(getString(com.ixlevan.usanews.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type equals the type argument at this point,
                                        // so the request code is the sound kind as in the direct
                                        // request below.
                                        ActivityCompat.requestPermissions(
                                                Radio99687.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio99687.this.pendingRequestType);
                                        break;

                                    default:
                                        // Reset the pending properties and return.
                                        Radio99687.this.pendingRequestType = -1;
                                        Radio99687.this.pendingRequestCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reset the pending properties and return.
                                Radio99687.this.pendingRequestType = -1;
                                Radio99687.this.pendingRequestCode = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We have the permission.
            switch (type) {
                // Each type constant maps to the matching RingtoneManager type; any other value
                // sets nothing but still clears the pending fields.
                case WRITE_STORAGE_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case WRITE_STORAGE_NOTIFICATION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case WRITE_STORAGE_ALARM:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, row valid, not a live stream, and for
     * TYPE_RINGTONE only, a phone. Each failed check shows a long toast; success hands the item,
     * the playlist folder and the type to SetRingtoneService, which this activity listens to
     * through SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // Get the AudioItem and hand it to the service that sets the sound.
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set a live stream.
                        String message = getString(com.ixlevan.usanews.R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Setting a ringtone requires a phone.

                        boolean hasTelephony = hasTelephony();

                        // Example: a tablet without telephony can still set a notification or
                        // alarm sound; only the ringtone kind is refused there with the wifi
                        // message.
                        if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            Toast.makeText(this, com.ixlevan.usanews.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, com.ixlevan.usanews.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.ixlevan.usanews.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage.
            String message = getString(com.ixlevan.usanews.R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the display string used in the toasts; any other type throws,
     * and the callers here only pass the three RingtoneManager constants.
     */
    private String ringtoneTypeName(int type) {
        String typeName = "";

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(com.ixlevan.usanews.R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(com.ixlevan.usanews.R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(com.ixlevan.usanews.R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return typeName;
    }

    /**
     * Reuses one Toast object, so quick successive messages replace the text of the toast on
     * screen instead of queueing; null or empty text shows nothing.
     */
    private void showToast(String text) {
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

    /**
     * Title followed by the non-empty details in order album, artist, genre. For example, title
     * "Song", album "A", genre "G" gives "Song (A, G)". A remote item adds a space and its uri.
     * With no title, the uri alone is used. A non-empty result is wrapped in listening_to; with
     * neither title nor uri the result is empty.
     */
    private String describeItem(AudioItem item) {
        // Build the "listening to" text for an item: title, optional details and the uri of a stream.

        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            // The third detail slot is filled from item.year.
            String genre = item.year;

            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                // The nested branches join whichever details are present with ", " inside one pair
                // of parentheses. Example: title "Song", album empty, artist "B", year "1999"
                // gives "Song (B, 1999)".
                if (hasAlbum || hasArtist || hasGenre) {
                    nowPlaying = title + " (";

                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                            if (hasGenre) {
                                nowPlaying += ", " + genre;
                            }
                        } else if (hasGenre) {
                            nowPlaying += ", " + genre;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasGenre) {
                            nowPlaying += ", " + genre;
                        }
                    } else if (hasGenre) {
                        nowPlaying += genre;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                // A shareable uri is appended after a space only in the titled case; an untitled
                // item already uses its uri alone.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // No title, so use the uri.
                nowPlaying = item.uri;
            }
        }

        // listening_to is a format string taking the description; an empty description returns ""
        // so callers can put in their own fallback, as both share handlers do with the app name.
        return nowPlaying.length() > 0 ? getString(com.ixlevan.usanews.R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Receives fetched details and shows them. The dialog work is posted to the handler created
     * with this activity on the main thread, so callers on other threads can use this method.
     * Clearing preparingTask and trackInfoItem first means a later onSaveInstanceState no longer
     * records a fetch in progress. The posted step removes the progress dialog, stores the
     * details, resets the scroll and shows dialog 2, which onPrepareDialog fills.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        preparingTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields onPrepareDialog reads. Real info, meaning non-null and not the object
     * TrackInfo2.empty() returns, puts its description under the title and builds the listener
     * block. Artist, album and year are always emptied, so those dialog sections stay hidden for
     * details set here, and the description comes from the item itself.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;

        if (info != null && info != TrackInfo2.empty()) {
            String lineTerminator = System.getProperty("line.separator");

            if (info.getDescription().length() > 0) {
                trackInfoTitle = item.title + lineTerminator + lineTerminator + info.getDescription();
            } else {
                trackInfoTitle = item.title;
            }

            String listenerStatus;
            // Any non-zero status counts as online.
            if (info.status != 0) {
                listenerStatus = getString(com.ixlevan.usanews.R.string.metadata_status_online);
            } else {
                listenerStatus = getString(com.ixlevan.usanews.R.string.metadata_status_offline);
            }

            // Five lines joined by the platform line separator, without a trailing one. Example:
            // status 1, 12 current and 9 unique listeners gives the online line followed by the
            // current-listeners line formatted from 12 and 9.
            StringBuilder sb = new StringBuilder()
                    .append(listenerStatus)
                    .append(lineTerminator)

                    .append(getString(
                            com.ixlevan.usanews.R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)))
                    .append(lineTerminator)

                    .append(getString(
                            com.ixlevan.usanews.R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)))
                    .append(lineTerminator)

                    .append(getString(
                            com.ixlevan.usanews.R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)))
                    .append(lineTerminator)

                    .append(getString(
                            com.ixlevan.usanews.R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate)));

            shoutcast = sb.toString();
        } else {
            // Without real info only the item title is used and the listener block is empty, so
            // its section is hidden.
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
     * Brings the controls in line with the service, but only while the service holds this
     * playlist; otherwise the screen is left as it is. A null trackTitleView, as after onStop or
     * playTrack, triggers a title refresh from the service. While playing, progressUpdater is
     * posted for one second later and keeps rescheduling itself from then on.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update the seek position.

                int position = audioService.getPosition();
                // -1 from the service means no position is known; it is shown as 0:00.
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Guard used by the receivers and controls: false without a service reference or a playlist,
     * otherwise whatever isSamePlaylist says for the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Needs a bound cache service and a non-empty name; the path comes from the cache service and
     * the answer is whether that file exists at the time of the call.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service and carries the service's position and state into it. If
     * the service already holds another playlist object which is not the same playlist, the
     * method returns and the service keeps its own. If it is the same playlist in another
     * object, the current track is carried over: the service playlist's index is kept
     * while it still points at the service's current item; otherwise the item is looked up in
     * newPlaylist first by item and then by uri. When the service has no playlist, newPlaylist is
     * handed over unchanged.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // The index carry-over runs only when the service's playlist does not equal this
                // activity's playlist field; when called from the playlist receiver that field
                // already holds newPlaylist.
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Resume with the track that was current in the service's playlist, if it
                    // is in the new one.
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    // The service playlist's index is used only while its item matches the
                    // service's current item; otherwise the current item is looked up in
                    // newPlaylist by item, then by uri. Example: service on index 4 whose uri sits
                    // at index 2 of the new list: 2 becomes current.
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An item not found leaves -1, and isValidIndex then keeps newPlaylist's own
                    // current index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Copy the state of the current playlist to the new one.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist, in which case newPlaylist keeps its own
            // player state, and whenever the early return above was not taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Self-rescheduling ticker: each run copies the service position into the seek bar and the
     * time text and, while the service still plays, posts itself again one second later. It ends
     * by itself when playback stops, and onStop removes it from both views because it may be
     * queued on either.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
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
     * statusText is kept even when no title view exists, so it can be saved with the instance
     * state and compared with the no_track placeholder by the service receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.ixlevan.usanews.R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * OK and Cancel both call listener; back or a touch outside calls cancelListener, so callers
     * clear their pending state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Marks the row current, then, when the adapter has an item there and a service reference
     * exists, gives the service this playlist and starts it with the play action and the row
     * index. Without a service reference nothing is sent and only the current index moves. When
     * the service is known but not bound, the play intent is also used to bind and the UI update
     * is left to onServiceConnected.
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

            // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Bound from onStart, and from playTrack when not bound; unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service from the binder, updates the controls, restarts the blinker if the
            // service is paused on this list, then reconciles playlists: an empty service gets
            // this playlist, while a service already holding the same playlist has its instance
            // adopted so activity and service share one object. Auto-play requests left by
            // refreshPlaylistAdapter are then honoured with the same stopped-or-paused-elsewhere
            // rule.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // Start the paused state blinker if the service is paused on this playlist.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist that is missing or has no items counts as empty; any other
                // playlist that isSamePlaylist rejects is left in the service untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // If the adapter exists, make sure it gets updated with this playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // As in refreshPlaylistAdapter, a track starts only when the service is stopped, or
                // paused on another playlist.
                boolean mayPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: first launch, service stopped, no AutoPlayTrack extra: autoPlayPending
                // is true, so track 0 plays and the flag is cleared; after rotation neither
                // request is set and nothing starts.
                if (autoPlayTrackIndex >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old instance.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it records the service and cacheBound, then
     * calls selectFile with the shared cache name before mergeAndDeleteCache with this activity's
     * own cache name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio99687_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingTask is dropped together with the connection.
            pendingTask = null;
        }
    };

    /**
     * With the menu item present its action view is expanded, which is how progress is shown;
     * before the menu exists the request is only remembered in refreshPending, and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        // Show the refresh progress on the toolbar, or remember to do so once the menu exists.
        boolean pending = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            pending = false;
        }

        refreshPending = pending;
    }

    /**
     * Also clears refreshPending, so a later onCreateOptionsMenu does not restart the animation.
     */
    private void hideRefreshAction() {
        // Hide the refresh progress on the toolbar.

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Asks the manager to load the saved json playlist, passing a maximum age in milliseconds: one
     * day (24 × 3600 × 1000 = 86,400,000) or 0 from onCreate, and the same day as a literal from
     * onRestart. The outcome returns to PlaylistManagerReceiver as LOADED, or as NOT_LOADED, which
     * starts an expansion.
     */
    private void loadPlaylist(long maxAgeMisec) {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99687.PlaylistManager.action.LOAD", null,
                this, Radio99687_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99687_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMisec);

        startService(intent);
    }

    /**
     * Routes the transport buttons and the shuffle and repeat indicators. Play, pause and stop are
     * commands to the service and do nothing without a service reference; previous and next go to
     * the service only while it plays this list, and otherwise move this playlist's current index
     * and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();

            if (buttonId == com.ixlevan.usanews.R.id.play) {
                // Play the current track, or the first track if none is current.

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // The playlist's current index is sent, falling back to 0 when there is no
                    // playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == com.ixlevan.usanews.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == com.ixlevan.usanews.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == com.ixlevan.usanews.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // The playlist is playing. Ask the service to continue playing on the
                    // previous track.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // The playlist is stopped. Select the previous track.
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        // Force the RecyclerView to show which item is current.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.ixlevan.usanews.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == com.ixlevan.usanews.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // The playlist is stopped. Select the next track.
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                        // Force the RecyclerView to show which item is current.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.ixlevan.usanews.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == com.ixlevan.usanews.R.id.indicator_shuffle) {
                // The toggle reads getPlaybackMode, so a stored PLAYLIST_MODE decides the
                // direction even before a playlist exists.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.ixlevan.usanews.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.ixlevan.usanews.R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == com.ixlevan.usanews.R.id.indicator_repeat) {
                // Cycle through Off, One, All.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // null mode counts as OFF, so such a tap gives ONE_TRACK.
                switch (mode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.ixlevan.usanews.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.ixlevan.usanews.R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.ixlevan.usanews.R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other row is played through playTrack, which also binds
     * the service when needed.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            // This also starts the service and playback if needed.

            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Returns the fixed name "radio_event": "Radio" plus "_event", lower-cased.
     */
    private static String getEventName() {
        return new StringBuilder().append("Radio")
                .append("_event").toString().toLowerCase();
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action and the item id the
     * row position, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share. The track info entry is added only when the item exists, and
     * the ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.ixlevan.usanews.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.ixlevan.usanews.R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    // Only show the ringtone option if the device is a phone.
                    menu.add(1, position, 0, com.ixlevan.usanews.R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, com.ixlevan.usanews.R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, com.ixlevan.usanews.R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, com.ixlevan.usanews.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes action and row from the chosen entry. Item id -1 and unknown groups go to the
     * superclass; every handled group returns true. Group 6 stores the item and shows dialog 3,
     * whose preparation starts the info fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextIndex = item.getItemId();

        if (contextIndex != -1) {
            int groupId = item.getGroupId();

            if (groupId != 6) {
                boolean logEvent = false;

                switch (groupId) {
                    case 1:
                        // Sounds need two permissions in turn: write settings first, through the
                        // system screen when canWriteSettings is false, then storage in
                        // setRingtoneWithPermission.
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                setRingtoneWithPermission(WRITE_STORAGE_RINGTONE, contextIndex);
                            } else {
                                requestWriteSettingsPermission(WRITE_STORAGE_RINGTONE, contextIndex);
                            }
                        }
                        break;

                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                setRingtoneWithPermission(WRITE_STORAGE_NOTIFICATION, contextIndex);
                            } else {
                                requestWriteSettingsPermission(WRITE_STORAGE_NOTIFICATION, contextIndex);
                            }
                        }
                        break;

                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                setRingtoneWithPermission(WRITE_STORAGE_ALARM, contextIndex);
                            } else {
                                requestWriteSettingsPermission(WRITE_STORAGE_ALARM, contextIndex);
                            }
                        }
                        break;

                    case 4:
                        // Share the item.
                        if (this.shareEnabled) {
                            Intent intent = null;

                            if (this.playlist != null) {
                                AudioItem shareItem = this.playlist.getItem(contextIndex);
                                if (shareItem != null) {
                                    // Share text comes from describeItem; when the item yields
                                    // nothing, the app name fills the listening_to string instead.
                                    String nowPlaying = describeItem(shareItem);

                                    if (nowPlaying.length() == 0) {
                                        nowPlaying = getString(com.ixlevan.usanews.R.string.listening_to,
                                                AppUtils.getAppName(this, fallbackTitleRes));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                } else {
                                    Toast.makeText(this, com.ixlevan.usanews.R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.ixlevan.usanews.R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    // Download then play: a PendingIntent for the play action, carrying the row,
                    // the playlist id, the manager prefix, the title and a second PendingIntent
                    // wrapping the manager's load intent, is passed to the cache service.
                    case 11:
                        // Download the track and play it when the download is done.
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(contextIndex);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                // Fresh codes from RequestCodes.next() keep these PendingIntents
                                // apart from ones made for earlier downloads, since the platform
                                // treats PendingIntents whose intents differ only in extras and
                                // whose request codes are equal as the same one.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = selectedItem.title;

                                Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", contextIndex);
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio99687_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio99687_PlaylistManager.buildLoadIntent(this,
                                        "Radio99687_playlist.json");
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // With the cache service bound the download is queued directly;
                                // otherwise AudioCacheService is started with a DOWNLOAD intent
                                // carrying the same PendingIntent as AUTOPLAY_INTENT.
                                if (service != null) {
                                    if (cacheService != null) {
                                        cacheService.queueDownload(selectedItem.uri, false, true, service);
                                    } else {
                                        Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", service);
                                        startService(intent);
                                    }
                                    logEvent = true;
                                } else {
                                    Toast.makeText(this,
                                            com.ixlevan.usanews.R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Plain download with no auto-play: the bound cache service is used when
                    // available, else a DOWNLOAD intent with AUTOPLAY false; streams and items
                    // that are not downloadable are skipped.
                    case 12:
                        // Download the track.
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(contextIndex);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.downloadFile(selectedItem.uri);
                                }
                            }
                        }
                        break;

                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    case 13:
                        // Cancel the track's download.
                        if (this.playlist != null && cacheService != null) {
                            AudioItem selectedItem = this.playlist.getItem(contextIndex);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        playTrack(contextIndex);
                        logEvent = true;
                        break;

                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; on any other row they do nothing.
                    case 16:
                        if (audioService != null && this.playlist != null &&
                                this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(contextIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    case 17:
                        if (audioService != null && this.playlist != null &&
                                this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(contextIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    // Resets a row's progress: if the service is on this row, playback stops
                    // first, and the cache service, when bound, stores 0 for the row's uri. Rows
                    // are redrawn only if something changed. Example: row not current and no cache
                    // service: nothing happens.
                    case 18:
                        if (audioService != null && this.playlist != null) {
                            boolean changed = false;

                            boolean lastPlayingThisItem =
                                    this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                            this.playlist.isCurrentIndex(contextIndex);

                            if (lastPlayingThisItem) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                audioService.stopPlayback();

                                if (cacheService != null) {
                                    cacheService.setProgress(this.playlist.getUri(contextIndex), 0);
                                }

                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(this.playlist.getUri(contextIndex), 0);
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

                    // Deletion goes to the bound cache service, or to AudioCacheService as a
                    // DELETE intent while it is not bound.
                    case 19:
                        // Delete the downloaded track.
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(contextIndex);
                            if (selectedItem != null) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", selectedItem.uri);
                                    startService(intent);
                                } else {
                                    cacheService.deleteFile(selectedItem.uri);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }

                // logEvent is set only by the download-and-play and the play entries.
                if (logEvent) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (this.playlist != null) {
                // Show the track info dialog.
                AudioItem playlistItem = this.playlist.getItem(contextIndex);
                if (playlistItem != null) {
                    // trackInfoItem is what onPrepareDialog reads for dialog 3 to start the fetch.
                    trackInfoItem = playlistItem;
                    showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Only WRITE_SETTINGS_ACCESS is handled here. Returning from the system screen with the
     * permission lets a pending sound request continue into the storage step; without it the
     * pending fields are cleared. Every result still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_ACCESS) {
            if (canWriteSettings()) {
                // Permission granted.
                if (pendingRequestType != -1 && pendingRequestCode != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingRequestCode);
                }
            } else {
                // Permission denied.
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound kinds and pendingRequestCode supplies the row. A denied
     * or empty result sets nothing. The pending fields are cleared after every result, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Let the parent class handle this request.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs: 2 is the details dialog built around a newly inflated audio_track_info
     * view, 3 the indeterminate progress dialog shown while details are fetched. Dismissing the
     * details dialog with OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.ixlevan.usanews.R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(com.ixlevan.usanews.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Progress dialog shown while the track info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.ixlevan.usanews.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The user canceled, so cancel the task.
                        if (preparingTask != null) {
                            // Cancelling the progress dialog cancels the fetch with interruption
                            // and removes the dialog so the next showDialog(3) builds a new one;
                            // with no fetch running, cancelling does nothing more.
                            preparingTask.cancel(true);
                            preparingTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called each time a managed dialog is about to show. For 2 it copies the stored details into
     * the view, hiding each empty section; for 3 it starts the fetch that later reaches
     * showTrackInfo, so each showing of the progress dialog begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The view is filled only while showingTrackInfo is set; showTrackInfo sets it and the
            // dialog's buttons clear it.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.title_text);
                if (titleView != null) {
                    String title;

                    // An empty title falls back to track_has_no_title.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = getString(com.ixlevan.usanews.R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                // Hide the sections that have no value.

                View artistHeadingView = this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.artist_text);

                // Artist, album, year, shoutcast and description each have a heading, a divider
                // and a text; the three are shown together with the value or hidden together.
                // setTrackInfo empties artist, album and year, so those stay hidden for details it
                // sets.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the views.
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the views.
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the views.
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the views.
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.description_text);

                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll position is applied in a posted runnable so it runs after
                        // layout; trackInfoScrollY is 0 for newly fetched details and the saved
                        // offset after recreation.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio99687.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // Hide the views.
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Fetch the track info on a background task.

            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams fetch their status page with StreamInfoTask unless this uri was the
                // last one found bad, in which case empty info is shown at once without a request.
                if (item.type.isLiveStream()) {
                    // Skip the stream if its status page was bad the last time.

                    if (isNewTrackInfo(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask preparingTask = new StreamInfoTask(new Radio99687StreamInfoListener(this, item));
                        this.preparingTask = preparingTask;

                        preparingTask.execute(item.uri);
                        return;
                    }

                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                this.trackInfoItem = item;
                TrackInfoCallback listener = new Radio99687TrackInfoCallback(this, item);

                // Bundled assets are read through a file descriptor opened under the playlist
                // folder, or the default radio folder without a playlist. Example: folder
                // "Radio99687/radio_playlist_31" and uri "a.mp3" open
                // "Radio99687/radio_playlist_31/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask preparingTask = new AssetInfoTask(listener);
                    this.preparingTask = preparingTask;

                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio99687/radio_playlist_31";
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        AssetFileDescriptor af = getAssets().openFd(path);

                        preparingTask.execute(af);
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and a
                        // Radio99687ShowTrackInfoRunnable for the item is posted to the handler in
                        // place of a fetch.
                        e.printStackTrace();

                        this.preparingTask = null;
                        this.trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Radio99687ShowTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }

                // Any other item is fetched by uri with RemoteInfoTask.
                RemoteInfoTask preparingTask = new RemoteInfoTask(listener);
                this.preparingTask = preparingTask;

                preparingTask.execute(item.uri);
                return;
            }

            // No item to fetch, so the progress dialog is removed and a toast shown on a later
            // pass of the main thread.
            if (handler != null) {
                handler.post(new Radio99687ErrorRunnable(this));
            }
        }
    }

    /**
     * Sets up controls and list, restores saved state, decides auto-play, and starts the playlist:
     * a load through the manager for expandable lists, or a direct build from the resource arrays
     * otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.ixlevan.usanews.R.string.Radio99687_activity_title);

        // Inflate the radio controls.
        ViewStub stub = (ViewStub) findViewById(com.ixlevan.usanews.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.ixlevan.usanews.R.layout.radio_controls);
            // NO_ID (-1) as inflated id leaves the inflated root with the id from its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop share this activity as click listener; onClick tells them apart by
        // id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.ixlevan.usanews.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.ixlevan.usanews.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.ixlevan.usanews.R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Create the RecyclerView of AudioItems.

        recyclerView = (RecyclerView) findViewById(com.ixlevan.usanews.R.id.recycler);
        // The layout has to contain the recycler view: playTrack and the receivers call getAdapter
        // on it without checking for null.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resource id of the app name, used by the share handlers when an item yields no text.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppUtils.getAppNameResId(this);
        }

        // Restore the saved state, if any.

        boolean showTrackInfo = false;

        // A non-null bundle means the activity is being recreated. A trackInfoItem found there
        // means a fetch was in progress; it sets showTrackInfo, which later makes the playlist
        // load pass a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // If the track info was being fetched, it will be fetched again.
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }

            // Restore the track info that may be shown.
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

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for an Intent asking to auto-play a track.
        boolean instanceIsRecreated = false;

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to start once playlist and service are ready; -1, the
            // default, means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            instanceIsRecreated = intent.getBooleanExtra("fromNotification", false);
        }

        if (savedInstanceState != null) {
            instanceIsRecreated = true;
        }

        // Auto-play of track 0 is wanted only for a fresh launch: not when a bundle shows
        // recreation and not when the intent carries fromNotification. Example: after rotation the
        // bundle is present, so nothing restarts.
        autoPlayPending = !instanceIsRecreated;

        // When the manager is already working on this list, no second load is started and the
        // receiver registered in onStart handles its broadcast. Expandability is recomputed here
        // only without a bundle, since the bundle restores it otherwise.
        if (Radio99687_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.ixlevan.usanews.R.array.Radio99687_track_types,
                        com.ixlevan.usanews.R.array.Radio99687_track_files);
                refreshAvailable = playlistExpandable;
            }

            if (Radio99687_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, com.ixlevan.usanews.R.array.Radio99687_track_types,
                    com.ixlevan.usanews.R.array.Radio99687_track_files);

            if (playlistExpandable) {
                refreshAvailable = true;

                // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
                long maxAgeMillisecs = (24 * 3600) * 1000;       // 1 day
                // When track info was showing or being fetched before recreation, 0 is passed as
                // maximum age instead of a day.
                if (showingTrackInfo || showTrackInfo) {
                    // Always load the playlist.
                    maxAgeMillisecs = 0;
                }

                // The result arrives as a PlaylistManager broadcast.

                loadPlaylist(maxAgeMillisecs);
            } else {
                // Create the playlist from the track resources.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio99687/radio_playlist_31";

                // Non-expandable lists are built at once from the four resource arrays, with the
                // same folder, id, AUTOMATIC mode, stored shuffle and repeat OFF as expandPlaylist
                // uses, and bound to the adapter straight away.
                Playlist.PlaylistExpander tracks = expander
                        .addTracks(this,
                                com.ixlevan.usanews.R.array.Radio99687_track_files,
                                com.ixlevan.usanews.R.array.Radio99687_track_titles,
                                com.ixlevan.usanews.R.array.Radio99687_track_descriptions,
                                com.ixlevan.usanews.R.array.Radio99687_track_types);
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = getPlaybackMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();

                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(com.ixlevan.usanews.R.id.contentAdLayout));

        // Record the current rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the colour from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Cancels any running info fetch and drops the item and service references; onStop has already
     * unbound the service and unregistered the receivers.
     */
    @Override
    public void onDestroy() {
        if (preparingTask != null) {
            preparingTask.cancel(true);
            preparingTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The list position is saved on every pause so restoreListPosition can return to it;
     * retainingInstance is set only by onRetainCustomNonConfigurationInstance and cleared here.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; the next onPause
        // clears the mark.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Coming back from stopped, an expandable list follows the manager's status: EXPANDED starts a
     * new expansion, SAVED a load accepting a saved playlist up to one day old (86,400,000 ms),
     * and any other status does nothing. Ads refresh only for expandable lists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio99687_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Background pass that reconciles each item's cache record with the files on disk and with
     * what the service plays, returning whether any record changed. The activity field has to be
     * assigned before execute, as no constructor sets it. Both loops stop early once the task is
     * cancelled, which onStop does through syncTask.
     */
    final class PlaylistCacheTask extends
            AsyncTask<Object, Void, Object> {

        Radio99687 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // Brings the cache state of the playlist's items in line with the files and the player.

            Playlist playlist = activity.playlist;
            boolean sync = false;

            // Without a playlist or a bound cache service nothing is examined and the result is
            // false.
            if (playlist != null && activity.cacheService != null) {
                boolean networkAvailable = NetworkState.isConnected();
                boolean downloadAllowed = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean inCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // serviceItem is the service's current item only while it plays this list;
                    // otherwise AudioItem.empty() is used for the isSameAs comparison, so every
                    // row is treated as not being the service track.
                    AudioItem serviceItem = inCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceTrack = item.isSameAs(serviceItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A complete record stays complete only with a network and its
                                // file present; a record marked DOWNLOADED but not complete
                                // becomes complete when both hold, else returns to NONE. Example:
                                // complete record whose file was deleted: marked incomplete and
                                // sync becomes true.
                                if (cacheItem.complete) {
                                    if (!(networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setComplete(uri, false);
                                        sync = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                    }
                                    sync = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when connected, unless they are
                                // streams or not downloadable; PLAYING or STREAMING marks on rows
                                // the service is not on become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!inCurrentPlaylist || !isServiceTrack)) {
                                    activity.cacheService.setCacheState(uri, CacheItem.CacheState.STOPPED);
                                    sync = true;
                                }
                            }

                            // The row the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves the row's state
                            // alone.
                            if (inCurrentPlaylist && isServiceTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setCacheState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setCacheState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    sync = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setCacheState(uri, CacheItem.CacheState.PAUSED);

                                    sync = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: a complete record with network
                    // and file is skipped and otherwise marked incomplete; an incomplete record
                    // other than DOWNLOADED is skipped.
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                sync = true;
                            }
                        }
                    }
                }
            }

            return sync;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground triggers a full redraw of the rows when something
            // changed; a cancelled task or a missing list skips it.
            Boolean refresh = (Boolean) result;

            if (!this.isCancelled() && refresh && activity.recyclerView != null) {
                // Something changed, so refresh the list.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Picks the control tint: with -1 the primary colour of the toolbar theme attribute when it
     * resolves, keeping the previous themeColor when it does not; any other value is used as
     * given. The accent colour is derived from the same attribute. Play, pause and stop are tinted
     * with SRC_IN and the title and time texts coloured with themeColor.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(this, theme);
                themeColor = toolbarColor;
            }
        } else {
            themeColor = toolbarColor;
        }

        accentColor = themeColor;

        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(this, theme, themeColor);
        }

        ImageView playView = (ImageView) findViewById(com.ixlevan.usanews.R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(com.ixlevan.usanews.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(com.ixlevan.usanews.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView currentTimeView = (TextView) findViewById(com.ixlevan.usanews.R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView) findViewById(com.ixlevan.usanews.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Inflates the radio menu, pins share to the toolbar with its icon when shareVisible, and
     * keeps the refresh item only when refreshAvailable. refreshMenuItem is captured here so
     * showRefreshAction can expand it, and a request made before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.ixlevan.usanews.R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(com.ixlevan.usanews.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            item = menu.findItem(com.ixlevan.usanews.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.ixlevan.usanews.R.id.share);
        }

        if (this.refreshAvailable) {
            refreshMenuItem = menu.findItem(com.ixlevan.usanews.R.id.refresh);

            if (this.refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.ixlevan.usanews.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled items return true; anything left unhandled goes to the superclass, including the two
     * shuffle items, which do not set handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case com.ixlevan.usanews.R.id.refresh:
                // The list position is saved before expanding because the EXPANDED handler rebinds
                // the adapter, and refreshPlaylistAdapter restores that saved position.
                this.saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case com.ixlevan.usanews.R.id.share:
                String nowPlaying = "";

                // Share text priority: the service's now-playing text, ignoring the no_track
                // placeholder, plus a shareable uri of its current item; else describeItem of this
                // playlist's current track; else the app name. Example: a service on a stream with
                // no text but a shareable uri shares just the uri.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // If playing, get the Now Playing text.
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(com.ixlevan.usanews.R.string.no_track))) {
                        nowPlaying = getString(com.ixlevan.usanews.R.string.listening_to, text);
                    }

                    // If streaming, add the uri of the current station.
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Describe the current track even though nothing is playing.
                    nowPlaying = describeItem(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(com.ixlevan.usanews.R.string.listening_to,
                            AppUtils.getAppName(this, fallbackTitleRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;

            case com.ixlevan.usanews.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case com.ixlevan.usanews.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case com.ixlevan.usanews.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case com.ixlevan.usanews.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case com.ixlevan.usanews.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case com.ixlevan.usanews.R.id.goto_current_track:
                // This entry always reports that there is no current track.
                Toast.makeText(this, com.ixlevan.usanews.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case com.ixlevan.usanews.R.id.stop: {
                // The stop entry sends the service's stop action when a service reference exists
                // and counts as handled either way.
                if (this.audioService != null) {
                    Intent stopPlaybackIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(stopPlaybackIntent);
                }
            }
            handled = true;
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds to the audio service once, guarded by serviceBound and serviceBinding, and registers
     * each of the three receivers only when its field is null, which onStop resets.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not bound.

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START intent with PLAYER_TYPE 3 is used for binding only; it is not passed to
            // startService here.
            Intent startIntent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers for the local broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.Radio99687.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99687.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Has effect only when audioService is already set, as after a restart; on a first start
        // onServiceConnected updates the controls instead.
        updatePlaybackUi();
    }

    /**
     * Saves what onCreate reads back: the item whose info was being fetched, the last bad stream
     * uri, dialog state and details, refresh flags, expandability and the title text. The scroll
     * offset is read from the view only while the details dialog shows; otherwise none is saved
     * and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            // The track whose info was being fetched.
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.ixlevan.usanews.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // Save the track information.

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is mid-save, cancels the cache
     * task, unbinds, unregisters and forgets the receivers, stops the blinker and the ticker,
     * drops cached views and ends the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the expandable playlist unless the manager is already saving it.

        if (this.playlistExpandable && !Radio99687_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // A bind still in progress is unbound as well, which is why serviceBinding is checked too.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);

            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (blinkHandler != null) {
            blinkHandler.stop();
        }

        // The time view is made visible again because the blinker may have stopped while it was
        // hidden.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        // Clearing these forces a new lookup and, for the title, a refresh from the service on the
        // next update.
        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the same contentAdLayout container that onCreate uses.
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.ixlevan.usanews.R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" style name.
        return sharedHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(com.ixlevan.usanews.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the activity title resource, and the type reported below is the
        // fixed string "Radio".
        return getString(com.ixlevan.usanews.R.string.Radio99687_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        // audio_main provides the music_controls stub, the recycler and the ad layout that
        // onCreate looks up.
        setContentView(com.ixlevan.usanews.R.layout.audio_main);
    }

    /**
     * A toolbar colour other than -1 becomes the background of the control strip; the default
     * colour then goes to applyToolbarTheme for the icons and texts. Example: a swatch of -1
     * leaves the background alone and tints with defaultColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int defaultColor) {
        if (toolbarColor != -1) {
            // Use the toolbar color as the background of the media controls.

            this.toolbarColor = toolbarColor;

            LinearLayout radioControls = (LinearLayout) findViewById(com.ixlevan.usanews.R.id.music_controls);
            if (radioControls != null) {
                radioControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(defaultColor);
    }
}
