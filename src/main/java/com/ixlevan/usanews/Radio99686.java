/*
 * Presents one radio playlist as a scrolling list with a now-playing bar, and hands playback to a
 * bound AudioService so audio keeps running when the screen is gone. The playlist is either built
 * at once from four resource arrays or, when those arrays need expanding, obtained from
 * Radio99686_PlaylistManager, which loads, expands and saves a JSON file and answers through local
 * broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver and the service connection
 * keep the bar, the list rows and the shared playlist field in step with the service, and react
 * only when the service holds this same playlist. The one-shot autoplay flags set in onCreate are
 * consumed by whichever of onServiceConnected or refreshAdapter first sees both a playlist and the
 * service. Binding and receiver registration happen in onStart and are undone in onStop, while the
 * context menu drives track-info lookups, ringtone setting behind two permission checks, sharing
 * and cache actions.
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
 * The activity is its own click listener for the control buttons and the ids handled in onClick,
 * and it is also the adapter's row-click and row-context-menu listener, so the adapter created in
 * refreshAdapter gets this instance for all three roles.
 */
public class Radio99686 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the JSON file the PlaylistManager reads on LOAD and writes on SAVE or after EXPAND;
     * every intent this class sends to the manager carries it under the FILENAME extra.
     */
    private static final String PLAYLIST_FILENAME = "Radio99686_playlist.json";
    /**
     * Joined with PLAYLIST_PREFIX as "Radio99686/radio_playlist_30" to form the playlist folder,
     * and with "_cache.dat" to form the file name passed to mergeAndDeleteCache.
     */
    private static final String PLAYLIST_PARENT_FOLDER = "Radio99686";
    private static final String PLAYLIST_PREFIX = "radio_playlist_30";
    /**
     * The four array resource ids travel together: Playlist.isExpandable reads the types and files
     * arrays, addTracks takes all four, and expandPlaylist passes all four to the manager as
     * extras.
     */
    private static final int TRACKS_ARRAY_RES_ID = R.array.Radio99686_track_files;
    private static final int TITLES_ARRAY_RES_ID = R.array.Radio99686_track_titles;
    private static final int DESCRIPTIONS_ARRAY_RES_ID = R.array.Radio99686_track_descriptions;
    private static final int TYPES_ARRAY_RES_ID = R.array.Radio99686_track_types;

    /**
     * Static, so one helper serves every instance; here it only answers isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the PlaylistManager's results. It is registered in onStart and unregistered in
     * onStop, so results sent while the activity is stopped are not seen here; onRestart reads the
     * manager's stored status instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.Radio99686.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSamePlaylist must
                // compare the service's list with the list shown until now. It is true when the
                // service has no playlist or is on this one, so a reload never displaces a
                // different list the service is holding.
                boolean shouldPlay = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Every reload resets repeat to OFF and takes shuffle from getPlaylistMode, so the
                // stored shuffle choice carries over to the reloaded list while repeat does not.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded playlist comes through a static field on the manager, not through the
                // broadcast; when it is null this branch changes nothing.
                Playlist loadedPlaylist = Radio99686_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshAdapter so the current index and player state taken over
                    // from the service are already on the list the adapter draws.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // savePlaylist first puts this list back into the manager's static field and
                    // then starts the SAVE request.
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // A paused track from this list makes the elapsed-time label blink, the same
                    // cue AudioServiceReceiver gives on a Paused broadcast.
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.ixlevan.usanews.Radio99686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Sent when the manager cannot supply a stored playlist; the list is then rebuilt
                // from the resource arrays, and the result comes back as PLAYLIST_EXPANDED or
                // ERROR.
                expandPlaylist();
            }
            else if ("com.ixlevan.usanews.Radio99686.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding, and without
                // refreshing the now-playing bar.
                boolean shouldPlay = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio99686_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the spinner that expandPlaylist started
                // always ends on this broadcast.
                stopRefreshAnimation();
            }
            else if ("com.ixlevan.usanews.Radio99686.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlevan.usanews.Radio99686.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name, and valueOf throws
                // IllegalArgumentException for a name PlaylistStatus does not define. Only
                // ERROR_EXPANDING has an effect: it ends the refresh spinner, which would
                // otherwise keep turning after a failed expansion.
                String statusName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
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

    /**
     * Handles the AudioService broadcasts registered in onStart. Each one is dropped at once
     * unless the service holds this activity's playlist, so playback of a different list never
     * changes this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                int type = intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown STATE extra, so STATE_CHANGED must
                // always carry a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A new track is loading: the title is taken from the service, and the seek
                    // bar and time are reset to the start before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seek bar reference, so it is looked up again here
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it shows something other than the
                        // no-track text, so a stop leaves that placeholder in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's play state matches the
                // service. recyclerView is set in onCreate and is used here without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position goes to the seek bar and, through TimeFormatter, to the
                    // time text; without a seek bar only the text changes.
                    int seekPosition = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                // A null or empty text falls back to the no-track string, so the branch below only
                // ever sees non-empty text.
                if ((text == null) || (0 == text.length())) {
                    text = getString(R.string.no_track);
                }
                // hide our text during stop
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                // A null message leaves the title untouched.
                String errorMessage = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Set when the service connects and cleared in onDestroy. onServiceDisconnected clears only
     * serviceBound, so the code elsewhere checks this field for null rather than the bound flag.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder exposes the service through serviceReference; the cast expects an
            // AudioService, the class named by the START intent in onStart.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateNowPlayingUi();
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // Reconciles the two lists. An empty service gets this playlist without autoplay. A
            // service already on the same logical playlist keeps its own instance, and this
            // activity and its adapter adopt it so the current index matches what is playing. A
            // service on a different list is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An explicit AutoPlayTrack from the intent takes precedence over autoplay on
                // start. Both flags are cleared so refreshAdapter does not start the track a
                // second time. As in refreshAdapter, a track starts only when the service is
                // stopped, or paused on another playlist.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2
                // starts and both flags are cleared; if the service is already playing this list,
                // mayPlay is false, so the flags are cleared and nothing restarts.
                if (autoPlayTrack >= 0) {
                    if (mayPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (mayPlay)
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Connection for the cache service. Once it is set, the context-menu cache actions and
     * CacheSyncTask call the service directly through audioCacheService instead of sending
     * intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Selects "audio_cache.dat" first and then passes this activity's
            // "Radio99686_cache.dat" name to mergeAndDeleteCache, in that order.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache(PLAYLIST_PARENT_FOLDER + "_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // infoLoader is cleared together with the bound flag when the cache service goes away.
            infoLoader = null;
        }
    };

    private static boolean titleBlinkInit = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Set from Playlist.isExpandable and kept in saved state; only an expandable playlist is saved
     * in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; the first autoplay
     * attempt in onServiceConnected or refreshAdapter clears it.
     */
    private boolean autoPlayOnStart;
    private boolean pausedForRetain;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start it then; it is kept in instance state so a rotation during expansion keeps the
     * spinner.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh menu item is kept. It is set for expandable playlists and kept
     * across recreation.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    private CacheConnectionState infoLoader;

    /**
     * serviceBindRequested stops a second bindService between the call and the connection
     * callback; onStop resets both flags together with unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These hold the context-menu group (1 ringtone, 2 notification, 3 alarm) and the track index
     * while a permission dialog or the settings screen is open; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * With these initial values the context menu offers only track info and share; the ringtone,
     * notification and alarm entries, and their handlers, depend on these flags.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Track index from the AutoPlayTrack extra; -1 means no track was requested.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;
    /**
     * The colors start at this value and are replaced by applyThemeColor when the theme supplies a
     * primary color.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarSwatchColor;
    private int accentColor = 0xDFFFFFFF;
    /**
     * -1 marks the value as unset. onCreate fills it from AppUtils.getAppNameResId, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int defaultColor = -1;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the previous
     * one instead of queueing another toast.
     */
    private Toast toast = null;
    private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each tick shows or hides the elapsed-time label and flips titleBlinkVisible; while the label
     * is missing, the flag does not change.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Reads the service position once and reposts itself after 1000 ms only while the service
     * reports playing, so the loop ends by itself after a pause or stop. A position of -1 is shown
     * as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress == -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    int progress = audioService.getPosition();
                    if (progress == -1) {
                        setCurrentTimeText("0:00");
                    } else {
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The current index is set on this playlist before the list goes to the service, so the
     * service receives it already pointing at the chosen track. The item is looked up through the
     * adapter, so nothing starts when there is no adapter, no item at that position, or no service
     * yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The service is started, not only bound, with the play action and TRACK_INDEX, so it
            // keeps running after onStop unbinds it.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateNowPlayingUi call setTrackTitle
            // again, which finds the view anew and shows the new track's text.
            trackTitleView = null;
            // Without a connection, the same play intent is used to bind, and the UI update then
            // comes from onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Asks the manager to read PLAYLIST_FILENAME and passes maxAgeMillis with the request; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate normally passes
     * 86,400,000 ms (one day), and 0 while track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99686.PlaylistManager.action.LOAD", null, this, Radio99686_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * An empty playlist shell with the folder, modes and id is placed in the manager's static
     * field before the EXPAND request, which names the resource arrays to fill it from. The
     * spinner starts here and stops on PLAYLIST_EXPANDED or on an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99686.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99686_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_PARENT_FOLDER + "/" + PLAYLIST_PREFIX;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name here and in the direct build in onCreate, so both ways of
        // building the list give it the same id.
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        Radio99686_PlaylistManager.setLoadedPlaylist(playlist);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", TRACKS_ARRAY_RES_ID);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", TITLES_ARRAY_RES_ID);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_ARRAY_RES_ID);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", TYPES_ARRAY_RES_ID);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M); older releases are treated as already
     * allowing settings writes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false, and
     * that blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; every other state, including MEDIA_MOUNTED_READ_ONLY, returns
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99686_activity_title);
        // The stub is replaced by the radio_controls layout; with NO_ID as the inflated id, the
        // layout's root keeps its own id.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if it is not cached yet, and the activity's onClick
        // handles all three.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // recyclerView must exist in audio_main, because later code calls getAdapter on it without
        // a null check. A fixed size lets the RecyclerView skip measuring itself again when items
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1)
            defaultColor = AppUtils.getAppNameResId(this);
        boolean restoringTrackInfo = false;
        // The keys must match the ones written in onSaveInstanceState. restoringTrackInfo is true
        // when the info dialog was showing or a lookup was still pending, and in that case the
        // later load uses a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last title text goes back into the bar before the service has connected.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean suppressAutoPlay = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1 (none), and an intent from the notification suppresses
            // autoplay on start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            suppressAutoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a start from the launcher gives true; a recreation after rotation (saved state
        // present) or a start with fromNotification gives false.
        autoPlayOnStart = ((savedInstanceState == null) && !suppressAutoPlay);
        // If the manager is not already busy, an expandable playlist is loaded from its saved file
        // and arrives by broadcast, while a plain one is built here at once from the four arrays
        // and shown.
        if (!Radio99686_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, TYPES_ARRAY_RES_ID, TRACKS_ARRAY_RES_ID);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean wantFileCheck = !showingTrackInfo && !restoringTrackInfo;
                if (wantFileCheck)
                    loadPlaylist(86400000L);
                else
                    loadPlaylist(0);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_PARENT_FOLDER + "/" + PLAYLIST_PREFIX;
                Playlist.PlaylistExpander loaded = expander.addTracks(this, TRACKS_ARRAY_RES_ID, TITLES_ARRAY_RES_ID, DESCRIPTIONS_ARRAY_RES_ID, TYPES_ARRAY_RES_ID);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is already loading, so its result will arrive by broadcast. The flags
            // are recomputed only on a fresh start, since saved state already restored them, and
            // the spinner resumes if an expansion is running.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, TYPES_ARRAY_RES_ID, TRACKS_ARRAY_RES_ID);
            if (Radio99686_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // -1 makes applyThemeColor resolve the toolbar theme's primary color itself.
        applyThemeColor(-1);
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is read live from its
     * scroll view only while the info dialog is showing; otherwise no offset is written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The first call creates the adapter, passing this activity as context and as both listeners;
     * later calls only swap in the new playlist. The saved list position is applied again each
     * time.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99686));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // Uses the same autoplay rule as onServiceConnected, and whichever runs first with both a
        // playlist and the service consumes the flags. Example: if the playlist is ready before
        // the service connects, audioService is null here, the flags survive, and
        // onServiceConnected starts the track.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrackAt(0);
                autoPlayOnStart = false;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Shuffle and repeat modes are stored under PLAYLIST_MODE and REPEAT_MODE in this named
     * preferences file, which is separate from the activity-private file that holds the list
     * position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usanews.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Order of precedence: the stored preference, then the shown playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that ShuffleMode does not define makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        final String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null)
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The mode goes to both the shown list and the service's list, which can be different objects,
     * and is then stored with commit, which writes synchronously. A toast appears only for a
     * non-empty message; the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        final Playlist servicePlayList = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlayList != null)
            servicePlayList.shuffleMode = mode;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (0 < toastMessage.length()))
            showToast(toastMessage);
    }

    /**
     * The service and the shown playlist both get the mode, and it is stored under REPEAT_MODE.
     * The playlist-loading paths in this class set repeatMode to OFF rather than reading that key.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (0 < toastMessage.length()))
            showToast(toastMessage);
    }

    /**
     * The toast is made once with empty text; later calls only change its text with setText, so
     * all calls reuse a single Toast.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
     * with back goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pending code and track are recorded first, so the rationale dialog and
     * onRequestPermissionsResult can finish the job later. When storage permission is already
     * granted, the request code picks the sound type directly. Example: code 2 for track 5 calls
     * setRingtoneFromTrack(5, TYPE_NOTIFICATION) and then clears both pending values.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the explanation is shown first. OK then
            // makes the real request with the stored code, while Cancel or dismissal clears the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Radio99686.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                }
                                else {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // The request code is the menu group, so onRequestPermissionsResult can map it back to
            // the sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Opens the system screen that grants this package settings-write access, with request code
     * 50. onActivityResult checks that code, reads the permission again and resumes through
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                            startActivityForResult(intent, 50);
                        }
                        else {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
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

    // Carries the current track and player state over to a reloaded playlist before handing it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. equals tests for the very same object.
        // At the receiver's call sites the playlist field already points to newPlaylist, so it is
        // true only when the service already holds this object and no index mapping is needed.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals((Object) playlist)) {
                    // A service on a different logical playlist keeps its list, and newPlaylist is
                    // not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is kept while it still points at the item being played;
                    // otherwise the playing item is searched for in the new list, first as an item
                    // and then by uri. Example: the service index is 4, but the item at 4 differs
                    // from the playing one, which sits at 6 in the new list, so the new list's
                    // index becomes 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied so row drawing and saveListPosition see the same
                // state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group encodes the action and the item id encodes the row position;
     * onContextItemSelected decodes both. Nothing is added for an invalid position, the track-info
     * entry needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99686_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Produces "radio_event" from the type string used for analytics.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The list position is saved on every pause. pausedForRetain is cleared here and set again in
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        pausedForRetain = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return to a stopped activity with an expandable playlist, the manager's stored status
     * decides what happens: EXPANDED runs the expansion again, SAVED reloads the file with a
     * one-day maximum age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio99686_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds once with the START action and player type 3; both flags guard this so a bind already
     * under way is not repeated. Each receiver is registered only while its field is null, and
     * onStop unregisters and nulls them, so every start registers exactly one of each. The UI
     * update here may find no service yet, and onServiceConnected repeats it.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.Radio99686.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99686.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99686.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99686.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        updateNowPlayingUi();
    }

    /**
     * The playlist is saved unless the manager is already saving. Unbinding also covers a bind
     * that was requested but not yet connected. Cached views are dropped so the next start looks
     * them up again, and stopRefreshAnimation also clears the pending-spinner flag.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio99686_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A running track-info lookup is cancelled before the superclass tears down, and the blink
     * timer is stopped so it stops changing the time label.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinkTask != null)
            blinkTask.stop();
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isParentReachable(this, "material");
    }

    /**
     * When showShareAction is set, the share item is pinned to the action bar with its icon;
     * otherwise it is removed. The refresh item is kept only when refreshNeeded, and a spinner
     * requested while the menu did not exist starts now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to a superclass overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the refresh item exists, its action view is expanded as the spinner; otherwise
     * refreshAnimating is set so that onCreateOptionsMenu starts it later. Example: expandPlaylist
     * called from onCreate before the menu exists leaves refreshAnimating true.
     */
    private void startRefreshAnimation() {
        boolean runLater = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
            runLater = true;
        refreshAnimating = runLater;
    }

    /**
     * The flag is cleared even without a menu item, so a spinner requested earlier does not start
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Items handled here return true. The shuffle items change the mode but leave handled false,
     * so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion, because refreshAdapter restores it
                // after the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); // Repeat List
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null); // Repeat Off
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); // Repeat Single Track
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null); // Shuffle On
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null); // Shuffle Off (Sequential)
                break;
            // When a service is connected, it is started with its stop action; the item counts as
            // handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // When the service has a track, the share text is its now-playing text plus the
                // item's uri when shareable. Example: title "Song" with shareable uri U gives the
                // listening_to text for "Song", followed by a space and U.
                String status = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        status = getString(R.string.listening_to, title);
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.hasShareableUri()) {
                        if (status.length() > 0)
                            status += " ";
                        status += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Used only when the service has no track; buildNowPlayingText returns the
                    // listening_to text, or "" for an item with neither title nor uri.
                    status = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (status.length() == 0)
                    status = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));

                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(share);
                handled = true;
                break;
            default:
                break;
        }
        // Items not handled above fall through to the superclass.
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * The playlist is placed in the manager's static field before the SAVE request, which names
     * only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99686.PlaylistManager.action.SAVE", null, this, Radio99686_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio99686_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds "title (album, artist, year)" leaving out empty parts, appends the uri when
     * shareable, and wraps the result in listening_to. Example: title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)". An item without a title falls back to its uri
     * alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    String trackName = title;
                    trackName = trackName + " (";
                    if (hasAlbum) {
                        trackName = trackName + album;
                        if (hasArtist) {
                            trackName = trackName + ", " + artist;
                        }
                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackName = trackName + artist;
                        if (hasYear) {
                            trackName = trackName  + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackName = trackName + year;
                    }
                    trackName = trackName + ")";
                    title = trackName;
                }
                // The uri follows the title after a single space; the title is non-empty at this
                // point.
                if (item.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            }
            else {
                String fileName = item.uri;
                if ((fileName != null) && (fileName.length() > 0))
                    text = item.uri;
            }
        }
        // Blank text is returned as it is, so the share callers fall back to the app name.
        String nowPlayingText = (text.length() > 0) ? getString(R.string.listening_to, text) : "";
        return nowPlayingText;
    }

    /**
     * Request code 50 comes from the settings screen opened in requestWriteSettingsPermission. The
     * permission is read again through canWriteSettings instead of relying on resultCode. If it is
     * granted, the job resumes only when both pending values are still set, and the storage
     * permission is checked next.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            boolean hasPermission = canWriteSettings();
            if (hasPermission) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 are the menu groups used as request codes, and only the first result is
     * checked. A denial only clears the pending values, which are cleared for every code,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Gives the label inserted into the failure toasts; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    /**
     * The checks run in order: mounted storage, a playlist, a valid index with an item, not a live
     * stream, and, for the ringtone type only, telephony. Example: an alarm sound on a device
     * without telephony passes, while a ringtone there shows the unable_to_set_ringtone_on_wifi
     * toast. The service receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneMode) {
        boolean mounted = isExternalStorageMounted();
        if (!mounted) {
            String typeName = getRingtoneTypeName(ringtoneMode);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            boolean indexOk = playlist.isValidIndex(trackIndex);
            if (indexOk) item = playlist.getItem(trackIndex);
            if (item != null) {
                boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    String typeName = getRingtoneTypeName(ringtoneMode);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else {
                    boolean hasPhone = hasTelephony();
                    if ((ringtoneMode != RingtoneManager.TYPE_RINGTONE) || hasPhone) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringtoneMode);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id is the row position and the group is the action set in onCreateItemContextMenu;
     * an id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Only records the track and shows the progress dialog; the lookup itself starts in
            // onPrepareDialog.
            case 6: // track info
                if (playlist != null) {
                    AudioItem trackForInfo = playlist.getItem(index);
                    if (trackForInfo != null) {
                        pendingTrack = trackForInfo;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1: // ringtone
                // There are two permission layers. Without settings-write access the settings
                // screen comes first, and setRingtoneWithPermission then checks the storage
                // permission.
                if (ringtoneEnabled) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        setRingtoneWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        setRingtoneWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        setRingtoneWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem itemForText = playlist.getItem(index);
                        if (itemForText != null) {
                            String songText = buildNowPlayingText(itemForText);
                            if (songText.length() == 0)
                                songText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, songText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Example: a downloadable, non-live item produces a PLAY intent for its index, wrapped
            // in a PendingIntent handed to the cache service. Each PendingIntent gets its own code
            // from RequestCodes.next, because PendingIntents with the same code and an equal
            // intent resolve to one token that keeps the first one's extras.
            case 11: // play through the cache
                if (playlist != null) {
                    AudioItem trackToPlay = playlist.getItem(index);
                    if ((trackToPlay != null) && trackToPlay.isDownloadable() && !trackToPlay.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist tempList = playlist;
                        String title = trackToPlay.title;
                        Intent intent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
                        intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                        if (tempList != null) {
                            intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", tempList.id);
                        }
                        intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99686_PlaylistManager.getPackagePrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                        }
                        // Lets the AudioService ask the PlaylistManager to load this playlist itself
                        Intent loadIntent = Radio99686_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent intent2 = PendingIntent.getService(this, requestCode, intent, 0);
                        if (intent2 != null) {
                            // With the cache service bound, queueDownload is called directly with
                            // streamIfNotCached false and startIfCached true; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent.
                            if (audioCacheService != null) {
                                boolean streamIfNotCached = false;
                                boolean startIfCached = true;
                                audioCacheService.queueDownload(trackToPlay.uri, streamIfNotCached, startIfCached, intent2);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", trackToPlay.uri);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", intent2);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    // Live streams and items that cannot be downloaded are skipped. The bound
                    // service is used directly when present; otherwise a DOWNLOAD intent with
                    // AUTOPLAY false is sent.
                    if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadFile(downloadItem.uri);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling only happens through the bound cache service.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem localItem = playlist.getItem(index);
                    if (localItem != null)
                        audioCacheService.cancelDownload(localItem.uri);
                }
                break;
            case 14:
            // Groups 14 and 15 both start the row's track.
            case 15:
                playTrackAt(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Acts only on the row that is the current track of the playlist the service
                // holds; other rows are ignored.
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // For the current track, playback is stopped and the cache progress is reset to 0;
                // for any other row only the progress is reset, which needs the cache service.
                // Rows are redrawn only when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete download
                // Deletes through the bound cache service, or with a DELETE intent when that
                // service is not bound.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteFile(deleteItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above returns true, even when no action was possible.
        return true;
    }

    /**
     * The running lookup task. The progress dialog's cancel and onDestroy cancel it, and it is
     * cleared once results are shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Track awaiting a lookup. It is saved as a parcelable, so onPrepareDialog can start the
     * lookup again after recreation.
     */
    AudioItem pendingTrack;
    private View trackInfoView;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The dialog contents are kept in fields and saved in instance state, so a recreated activity
     * draws the dialog again without fetching.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * isNewHtml compares a track uri against this value, which is saved and restored under
     * "LastBad7Html"; volatile makes writes visible across threads.
     */
    volatile String lastHtml;

    /**
     * Clears the pending state at once and posts the dialog work to handler, which was created
     * with the activity on the main thread, so callers on other threads can use this method.
     * Example: with non-empty info and a description, the title becomes the track title, two line
     * breaks, then that description, and the statistics lines fill the second section.
     */
    void showTrackInfo(final AudioItem trackToShow, final TrackInfo2 info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null)
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title = "";
                    String shoutcast = "";
                    // TrackInfo2.empty() marks the absence of stream data, so only real results
                    // add the status, listener and bitrate lines.
                    boolean showShoutcast = ((info != null) && (info != TrackInfo2.empty()));
                    String eol = System.getProperty("line.separator");
                    if (showShoutcast) {
                        if (info.getDescription().length() > 0) {
                            title = trackToShow.title + eol + eol + info.getDescription();
                        } else {
                            title = trackToShow.title;
                        }
                        // A status of 0 reads as offline; any other value reads as online.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = trackToShow.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackToShow.description;
                    trackInfoScrollY = 0;
                    // Setting showingTrackInfo makes onPrepareDialog fill the view and
                    // onSaveInstanceState keep the scroll offset.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(trackToShow.uri);
                }
            });
    }

    /**
     * The lookup starts whenever the progress dialog is prepared, using pendingTrack, which may
     * have been restored from saved state.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem track = pendingTrack;
                if (track != null) {
                    final boolean isStream = track.type.isLiveStream();
                    if (isStream) {
                        // A live stream is fetched only when its uri differs from lastHtml;
                        // otherwise the dialog opens at once with empty info.
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio99686StreamInfoListener(this, track));
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrack = track;
                        final TrackInfoCallback callback = new Radio99686TrackInfoCallback(this, track);
                        // Tracks that are not live streams use a remote lookup when they are not
                        // assets, and bundled assets are read through a file descriptor.
                        if (!track.isAsset()) {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{track.uri});
                        } else {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                String trackUri = track.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : PLAYLIST_PARENT_FOLDER + "/" + PLAYLIST_PREFIX;
                                // Example: folder "Radio99686/radio_playlist_30" and uri "a.mp3"
                                // give "Radio99686/radio_playlist_30/a.mp3"; an empty folder gives
                                // "a.mp3" alone.
                                final String fileName = (assetFolder != null) && !"".equals(assetFolder) ? assetFolder + "/" + trackUri : trackUri; // avoid a leading slash
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup is dropped and a
                                // runnable built for this track is posted to the handler.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                    handler.post(new Radio99686ShowTrackInfoRunnable(this, track));
                            }
                        }
                    }
                }
                else if (handler != null)
                    handler.post(new Radio99686ErrorRunnable(this));
                break;
            }
            case DIALOG_SHOW_TRACK_INFO: {
                // Each section's heading, divider and text are shown only for non-empty content
                // and are set to GONE otherwise, so empty sections take no space. An empty title
                // shows track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known; scrolling earlier could be clamped to a shorter
                            // content height.
                            if (scrollview != null)
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Cancelling the progress dialog aborts the lookup; the dialog is removed only when a task
     * existed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog p = new ProgressDialog(this);
                dialog = p;
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_SHOW_TRACK_INFO: {
                // The view is inflated once, when the dialog is first created, and kept in
                // trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                    // restored after recreation.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * True only for a non-null name that differs from lastHtml. Example: with lastHtml null, "x"
     * gives true and null gives false.
     */
    private boolean isNewHtml(final String fileName) {
        boolean result = false;
        if ((fileName != null) && !fileName.equals(lastHtml))
            result = true;
        return result;
    }

    /**
     * Needs the bound cache service and a non-empty name; whether the file exists is checked on
     * disk at the path the service gives.
     */
    private boolean isCacheFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The label is found on first use and then cached; onStop does not clear this reference.
     */
    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Pause shows only when playing and the service holds this playlist; otherwise play shows.
     * Example: with a different list playing, playing is true but showPause is false.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void startBlinking() {
        if (blinkTask != null)
            blinkTask.start();
    }

    /**
     * Stops only when the label exists, and forces it visible so that a stop during a blink does
     * not leave it hidden.
     */
    private void stopBlinking() {
        if ((blinkTask != null) && (timeCurrentView != null)) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless the service holds this playlist. The title is set only when the cached
     * title view is null, which happens on first use and after playTrackAt or onStop clear it.
     * While playing, progressUpdater takes over after 1000 ms.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            int progress = 0;
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                progress = audioService.getPosition();
                if (progress == -1) {
                    setCurrentTimeText("0:00");
                }
                else {
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                if (audioService.isPlaying())
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is stored even without a view, so onSaveInstanceState keeps the latest text.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reads the activity-private preferences written by saveListPosition; when nothing was saved,
     * 0 scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, with -1 turned into 0, along with the playlist's player
     * state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) // RecyclerView.NO_POSITION
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * -1 means no swatch color, which leaves the controls' background unchanged; the theme color
     * is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarSwatchColor);
        }
        applyThemeColor(themeColor);
    }

    /**
     * -1 resolves the primary color of the toolbar theme attribute; if the attribute is missing,
     * toolbarColor keeps its previous value. The accent color is derived from it, and play, pause,
     * stop and the title and time texts are tinted with toolbarColor.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(this, themeId);
                toolbarColor = themeColor;
            }
        }
        else
            toolbarColor = themeColor;
        accentColor = toolbarColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            accentColor = ThemeUtils.getAccentColor(this, toolbarThemeId, toolbarColor);
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView timeCurrent = (TextView) findViewById(R.id.track_title);
        if (timeCurrent != null)
            timeCurrent.setTextColor(toolbarColor);
        TextView timeLabel = (TextView) findViewById(R.id.time_current);
        if (timeLabel != null)
            timeLabel.setTextColor(toolbarColor);
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names are read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * play sends the playlist's current index, or 0 without a playlist, together with player type
     * 3 in the intent.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            switch (id) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist); // Always force playlist to the AudioService
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // isCurrentPlaylistPlaying implies a connected service, so the service handles
                    // prev and next for its own list. Otherwise only the shown list's cursor moves
                    // and the rows are redrawn, without playing anything.
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between the two modes starting from the effective mode, so a stored
                    // SHUFFLE turns off on the first tap.
                    Playlist.ShuffleMode shuffle = getPlaylistMode();
                    if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; no playlist or a null
                    // mode counts as OFF.
                    Playlist.RepeatMode repeat = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeat) {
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
                    break;
            }
        }
    }

    /**
     * True whenever the service holds the same logical playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isCurrent = ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
        return isCurrent;
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback, reading the
     * activity's fields from a background thread. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio99686 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Both settings come from NetworkState.isConnected, so the checks below depend on
                // the connection state.
                boolean autoCacheEnabled = NetworkState.isConnected();
                boolean autoDownloadEnabled = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // For each item: a complete record whose file is gone becomes incomplete; a
                    // DOWNLOADED record becomes complete if its file exists, and NONE otherwise; a
                    // QUEUED record starts downloading when connected; PLAYING or STREAMING on an
                    // item that is not current becomes STOPPED. isCancelled is checked before each
                    // item.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another list is playing, so no row counts as
                    // current.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int total = activity.playlist.size();
                    for (int index = 0; index < total; ++index) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isItemCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem localItem = activity.audioCacheService.getCacheItem(uri);
                                if (localItem.complete) {
                                    boolean cached = autoCacheEnabled && activity.isCacheFilePresent(localItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (localItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean streamIfNotCached = autoCacheEnabled && activity.isCacheFilePresent(localItem.fileName);
                                        if (streamIfNotCached)
                                            activity.audioCacheService.setComplete(uri, true);
                                        else
                                            activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = localItem.state;
                                if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        String location = item.uri;
                                        activity.audioCacheService.downloadFile(location);
                                    }
                                }
                                else {
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!(isCurrent && isItemCurrent)) {
                                            activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item then takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; otherwise its state stays
                            // as it is.
                            if (isCurrent && isItemCurrent) {
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setCacheState(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run.
                    int total = activity.playlist.size();
                    for (int index = 0; index < total; ++index) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem localItem = activity.audioCacheService.getCacheItem(uri);
                                if (localItem.complete) {
                                    boolean cached = autoCacheEnabled && activity.isCacheFilePresent(localItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (localItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean streamIfNotCached = autoCacheEnabled && activity.isCacheFilePresent(localItem.fileName);
                                        if (streamIfNotCached)
                                            activity.audioCacheService.setComplete(uri, true);
                                        else
                                            activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }
        @Override
        protected void onPostExecute(Object result) {
            // The rows are redrawn only when an uncancelled run changed something; the result is
            // the boxed boolean from doInBackground.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
