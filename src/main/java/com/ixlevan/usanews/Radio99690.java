/*
 * Shows a radio playlist and drives playback of its tracks through a bound AudioService.
 * Broadcasts from that service keep the title, time, seek bar and play/pause buttons in step. The
 * playlist is either built in place from resource arrays or, when it is expandable, loaded,
 * expanded and saved through Radio99690_PlaylistManager. That manager's results come back as local
 * broadcasts that replace the shared playlist field. Binding and receiver registration happen in
 * onStart and are undone in onStop, so service updates reach the screen only while it is started.
 * Track context-menu actions lead to ringtone setting after permission checks, sharing, a
 * track-info dialog filled by background tasks, and AudioCacheService download, delete and
 * progress calls.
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
 * Serves as its own button, row-click and row-context-menu listener, so control buttons and
 * playlist rows all feed handlers that read and write the single playlist field and the single
 * audioService reference.
 */
public class Radio99690 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Base name of the saved playlist file; every load, expand and save request passes it with
     * ".json" appended, giving "Radio99690_playlist.json".
     */
    private static final String PLAYLIST_ID = "Radio99690_playlist";
    /**
     * Asset folder for the built or expanded playlist; the asset track-info lookup also falls back
     * to it when no playlist exists yet.
     */
    private static final String PLAYLIST_FOLDER = "Radio99690/radio_playlist_34";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the age limit for a normal playlist load; onCreate
     * passes 0 instead when track info was showing or being fetched.
     */
    private static final long PLAYLIST_LOAD_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000; // 1 day

    private static boolean showProgressBar = true;
    /**
     * One helper shared by every instance; isParentReachable delegates to it with the "material"
     * argument.
     */
    private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();

    /**
     * These three request codes also serve as the context-menu group ids 1, 2 and 3, so
     * onContextItemSelected can switch on the group id and pass it straight on as the permission
     * request code.
     */
    private static final int REQUEST_CHECK_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_CHECK_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_CHECK_PERMISSION_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it to resume
     * the pending ringtone request.
     */
    private static final int REQUEST_CHECK_SYSTEM_PERMISSION = 50;
    /**
     * Dialog ids used with showDialog; onCreateDialog builds each dialog and onPrepareDialog fills
     * or starts it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO        = 2;
    private static final int DIALOG_REQUEST_TRACK_INFO = 3;

    /**
     * Set from the toolbar palette in onToolbarSwatchReady and then applied as the background of
     * the music controls.
     */
    private int toolbarColor;

    // Message to display in the song-title area of the screen
    private String statusText;

    /**
     * Null until audioConnection delivers the service and again after onDestroy; every method here
     * checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled in by cacheConnection; download, delete and progress actions use it directly when it
     * is non-null and otherwise fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for the track-info dialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView; // The info we display
    
    /**
     * Scroll offset of the track-info text, restored from saved state, reset to 0 for fresh info,
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it survives recreation through saved state, and a
     * non-null value on restore makes onCreate reload the playlist with no age limit.
     */
    AudioItem pendingItem;
    /**
     * Running info task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewTrackUrl to decide whether a live stream needs a fresh info request; it is
     * saved and restored under the "LastBad7Html" key.
     */
    volatile String lastTrackUrl;  // Used to avoid redundant requests to site
    /**
     * Chooses between managed loading and building the playlist from resources in onCreate, and
     * gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; onServiceConnected and
     * refreshPlaylistView clear it once they have decided whether to play track 0.
     */
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu applies it once
     * the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be on screen; the dialog's OK button and cancel
     * listener clear it, and it is kept across recreation.
     */
    boolean showingTrackInfo;

    // Used to display the track currently playing
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionState cacheHandle;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Holds the value from AppUtils.getAppNameResId, not a color; it is later passed to
     * AppUtils.getAppName. -1 means it has not been set yet.
     */
    int accentColor = -1;
    /**
     * Both pending values use -1 for "nothing pending". pendingRingtoneType receives the value
     * passed as ringtoneType to the request methods, which onContextItemSelected fills with the
     * track row index, and it later reaches setRingtone as the index argument.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick successive messages replace the text shown instead
     * of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xDF (223 of 255); applyToolbarTheme replaces it when the toolbar
     * theme resolves to a color.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * audioBound is true only after a connection arrives, while bindRequested is true as soon as a
     * bind is issued. Checking both stops onStart from binding twice while a connection is still
     * pending, and lets onStop unbind in either case.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the paused-time blink; each blinker tick shows or hides the time and then
     * flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so posts from background info callbacks run
     * dialog and view work on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to play on start, taken from the "AutoPlayTrack" intent extra; -1 means none and it is
     * reset to -1 after its single attempt.
     */
    private int autoPlayIndex = -1;

    /**
     * Adopts the service when it connects, syncs the controls, blinks the time if this playlist is
     * paused, reconciles the playlists of the screen and the service, and runs any pending
     * autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            // The binder holds the service through binder.serviceReference.get(), which may return null.
            // The code below therefore checks audioService again before using it.
            ServiceBinder binder = (ServiceBinder) localBinder;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            // syncPlayerUi acts only when the service already holds this screen's playlist, so a
            // fresh service with no playlist leaves the controls as they are.
            syncPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciliation waits until both exist; if the playlist is still loading, the
            // PLAYLIST_LOADED handler does this work later.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // An empty service takes this screen's playlist without starting playback.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Radio99690.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (Radio99690.this.playlist.isSamePlaylist(playlist)) {
                    Radio99690.this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Any pending autoplay runs only once both the playlist and the service exist. The
                // flags are cleared afterwards so a later reconnect does not restart the track. As
                // in refreshPlaylistView, it starts only when the service is stopped, or is paused
                // on another playlist.
                boolean difference = Radio99690.this.playlist.isSamePlaylist(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !difference);
                if (autoPlayIndex >= 0) {
                    if (idle) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };
    /**
     * Receives the cache service, selects the shared cache file and merges this screen's own cache
     * file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            ServiceBinder binder = (ServiceBinder) localBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio99690_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Started while playback is paused so the time flashes. Each place that stops it also sets the
     * time view VISIBLE, because stopping could leave it hidden mid-blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// With blinkOn false the first tick hides the time; every following tick
				// alternates between visible and hidden.
				int visibility = (blinkOn) ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkOn = !blinkOn;
			}
		}
	});
    
    /**
     * Polls the service position once a second and shows it on the seek bar (when present) and in
     * the time label; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    }
                    else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    // The loop re-posts itself only while playing, so a pause or stop ends it;
                    // syncPlayerUi starts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int seconds = audioService.getPosition();
                    if (seconds != -1) {
                        setCurrentTime(TimeFormatter.format(seconds));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    // Without a seek bar the loop is driven from the time view instead, with the
                    // same one-second period.
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Called when the activity is first created. */
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first and installs the content view, so the findViewById calls below
        // can see the layout.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio99690_activity_title);

        // The control strip comes from a ViewStub inflated with radio_controls; NO_ID keeps the
        // inflated root's own id, and the stub is hidden when inflation yields no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
            	stub.setVisibility(View.GONE);
            }
        }
        
        // The buttons are looked up only if not already set, the same lazy pattern that
        // updatePlayButtons uses.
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

        // The layout must contain the recycler; it is used without a null check here and in
        // playTrack and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first assignment runs, because -1 marks the field as not yet set.
        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }

        // Becomes true if the dialog was showing or an info fetch was still pending; in either
        // case a playlist load skips the one-day age limit.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            
            lastTrackUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // The saved status text goes back into the title view right away, before the service
            // reconnects and updates it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Extras from the launching intent: a row to auto-play and whether the launch came
            // from a notification.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: rotating the screen restores state, so autoPlayFirst is false and track 0 is
        // not restarted; a fresh launch from the launcher sets it true.
        autoPlayFirst = (savedInstanceState == null && !fromNotification);
        
        // If the manager is already busy, no second request is started; the result broadcast will
        // deliver the playlist. Only a fresh start computes the expandable flag here, since
        // restores read it from saved state.
        if (Radio99690_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio99690_track_types, R.array.Radio99690_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio99690_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // When the manager is idle, expandable playlists are loaded in the background and the
            // rest are built at once from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio99690_track_types, R.array.Radio99690_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: with track info showing the limit is 0, which forces a fresh load;
                // otherwise it is 86,400,000 ms.
                long maxAgeMillis = (showingTrackInfo || restoringTrackInfo) ? 0 : PLAYLIST_LOAD_MAX_AGE_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // The folder is set on the builder before addTracks runs, and the expander it
                // returns is then given automatic expansion, the saved shuffle mode and repeat
                // OFF.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Radio99690_track_files,
                        R.array.Radio99690_track_titles,
                        R.array.Radio99690_track_descriptions,
                        R.array.Radio99690_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id.
                expander.id = getClass().getName();
                playlist = expander.build();
                // This installs the adapter and, if the service is already bound, runs any pending
                // autoplay; otherwise onServiceConnected handles it.
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 means the text and icon color come from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Asks the playlist manager service to load the saved JSON file if it is no older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which in
     * turn triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99690.PlaylistManager.action.LOAD", null,
                this, Radio99690_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_ID + ".json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes a playlist skeleton (folder, modes, id) through the manager's static setter, then
     * asks the manager to fill it from the resource arrays and save it afterwards. The refresh
     * spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99690.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio99690_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = PLAYLIST_FOLDER;
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The skeleton must be set before the service starts, since the EXPAND request carries
        // only resource ids and a file name, not the playlist.
        Radio99690_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99690_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99690_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99690_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99690_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_ID + ".json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through its static setter, then requests a save to
     * the JSON file; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99690.PlaylistManager.action.SAVE", null,
                this, Radio99690_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_ID + ".json");
        Radio99690_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, restores the
     * saved scroll position, then decides on autoplay when both playlist and service are present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio99690));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Without a bound service the pending flags stay set, and onServiceConnected applies the
        // same rules later.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean difference = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or is paused on another
                // playlist, so it never interrupts other audio that is already playing.
                if (audioService.isStopped() || (audioService.isPaused() && !difference)) {
                    playTrack(autoPlayIndex);
                }
                // The index is cleared whether or not the track started, so a requested autoplay
                // is tried only once.
                autoPlayIndex = -1;
            } else if (autoPlayFirst) {
                boolean difference = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !difference)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending there is nothing to clear.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Scrolls to the row saved under "listIndex" in this activity's private preferences, or to row
     * 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Records the first fully visible row together with the playlist's player state and current
     * track. When no row is fully visible, NO_POSITION (-1) becomes 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause returns
                    // or before the refresh expansion begins.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the share text, wrapped in the listening_to string. Title "Song" with album "A" and
     * year "1999" gives "Song (A, 1999)"; with a share URL the URL follows after a space. With no
     * title the URL alone is used, and with neither the text is empty.
     */
    private String buildTrackText(AudioItem item) {
        String name = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean showAlbum = (album != null && album.length() > 0);
            boolean showArtist = (artist != null && artist.length() > 0);
            boolean showYear = (year != null && year.length() > 0);
            // Example: no album, artist "Band", year "1999" gives "Song (Band, 1999)"; with only a
            // year it gives "Song (1999)".
            if (showAlbum || showArtist || showYear) {
                title = item.title + " (";
                if (showAlbum) {
                    title += album;
                    if (showArtist) {
                        title += ", " + artist;
                    }
                    if (showYear) {
                        title += ", " + year;
                    }
                } else if (showArtist) {
                    title += artist;
                    if (showYear) {
                        title += ", " + year;
                    }
                } else if (showYear) {
                    title += year;
                }
                title += ")";
            } else {
                title = item.title;
            }
            if (item.hasShareableUri()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
            name = title;
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            name = item.uri;
        }
        return name.length() > 0 ? getString(R.string.listening_to, name) : "";
    }

    /**
     * Checks for mounted external storage, a playlist, a valid index, a non-live track and, for
     * ringtones only, telephony. It then hands the item, folder and type to SetRingtoneService;
     * each failed check shows a toast instead.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // Live streams cannot become ringtone, notification or alarm sounds; the toast names
            // the requested kind.
            if (item.type.isLiveStream()) {
                String typeName = getRingtoneTypeName(ringtoneType);
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                        Toast.LENGTH_LONG).show();
            } else {
                boolean hasPhoneService = hasPhoneService();
                // Devices without telephony can still set notification and alarm sounds, but not a
                // ringtone.
                if (!hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the shuffle mode to the screen's playlist and to the service's playlist, which may
     * be a different object, stores it under "PLAYLIST_MODE", and shows the message if one is
     * given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Prefers the stored mode, then the screen's playlist, then the service, and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A named preferences file shared by the shuffle and repeat settings, separate from the
     * per-activity preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usanews.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Pushes the repeat mode to the service and the screen's playlist and stores it under
     * "REPEAT_MODE"; a later playlist load or expansion resets the playlist's repeat mode to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True only when both exist and the service holds the same logical playlist; most UI updates
     * and every service broadcast are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Installs a freshly loaded playlist in the service, carrying over the playing position when
     * the service holds another copy of the same playlist. If the service is on a different
     * logical playlist, it is left untouched.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // When the service already holds the screen's current playlist object, no index
                // search is needed; only the player state is copied across.
                if (!current.equals(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: the service plays an item that sits at index 4 of its copy but at
                    // index 6 of the new list; the item lookup, or failing that the URI lookup,
                    // finds 6, which becomes the new current index.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state so the rows show the
                // right indicator.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is reloaded into the same content ad layout that onCreate uses.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99690_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds each row's context menu. The group id says which action was chosen, and the item id
     * carries the row index for onContextItemSelected. Groups 1 to 3 match the permission request
     * codes, 4 is share and 6 is track info; each entry is gated by its allowed flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Set context menu for each track.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Only rows with a real item get the track-info entry; the rest get a generic
                // header.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check inside setRingtone.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The repeat items count as handled only when a playlist exists. The shuffle items leave
     * handled false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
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
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before the playlist is expanded again, so
            // restoreListPosition can return to it.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Builds share text from the service's now-playing text and shareable URI when it has
            // a current track, or else from the playlist's current item. Example: now-playing
            // "Live Show" with a shareable URI gives the listening_to text followed by a space and
            // the URI.
            case R.id.share: {
                String name = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is treated as having no title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))){
                        name = getString(R.string.listening_to, title);
                    }
                    AudioItem stream = audioService.getCurrentItem();
                    if (stream != null && stream.hasShareableUri()) {
                        if (name.length() > 0) {
                            name += " ";
                        }
                        name += stream.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    name = buildTrackText(track);
                }
                // With nothing to share, the text names the app, looked up with the resource id
                // held in accentColor.
                if (name.length() == 0) {
                    String activityName = AppUtils.getAppName(this, accentColor);
                    name = getString(R.string.listening_to, activityName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, name);

                startActivity(intent);
                handled = true;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Updates the controls from service broadcasts, but only while the service holds this screen's
     * playlist; all other broadcasts are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (!isPlayingThisPlaylist()) {
        		return;
        	}
        	if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name and is turned back into PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    // Preparing shows the pause button, stops the blink, and resets progress to 0
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                        	blinker.stop();
                        	currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                        	blinker.stop();
                        	currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared after a stop unless it already shows the no_track
                        // text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // syncPlayerUi restarts the one-second progress loop and refreshes the
                        // time.
                        syncPlayerUi();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                        	blinker.stop();
                        	currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
	                    updatePlayButtons(false);
	                    if (blinker != null) {
	                       	blinker.start();
	                    }
	                    break;
                    default:
                }
                // Rows are redrawn on every state change so their playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                // Seeks report their position in an extra, defaulting to 0; the time label updates
                // even when no seek bar exists.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track label. When playback is stopped, non-empty text
                // is blanked unless the title already shows no_track. Example: stopped with title
                // "" and text "News" shows "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                // An error without a message leaves the title as it is.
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
     * Applies playlist manager results: a loaded or expanded playlist replaces the screen's
     * playlist and is pushed to the service, a missing saved file triggers expansion, and
     * expansion errors hide the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.Radio99690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so the check compares against the
                // old playlist. It is true when the service exists and holds no playlist or the
                // same logical one; a null service gives false, so the call below never sees null.
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio99690_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Repeat is reset to OFF and shuffle taken from preferences, so the file's
                    // stored modes are not used.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The freshly loaded playlist is saved right away.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usanews.Radio99690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the playlist is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.ixlevan.usanews.Radio99690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio99690_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    // No save is requested here, because the expand request already asked the
                    // manager to save after expanding.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even if no expanded playlist was delivered.
                hideRefreshAction();
            } else if ("com.ixlevan.usanews.Radio99690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usanews.Radio99690.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion failure changes the screen; other statuses are ignored.
                    switch (PlaylistStatus.valueOf(status)) {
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
    
    @Override 
    public void onStart() {
        super.onStart();
        
        // playerType is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start. The START action carries player type 3, and
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        //  Register to receive messages from the audio service.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usanews.Radio99690.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99690.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99690.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from whatever service reference is still held, before any new
        // connection arrives.
        syncPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio99690_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind that was requested but not yet connected.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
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
        // onServiceConnected start them again through syncPlayerUi and the paused check.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The view references are dropped; setTrackTitle and the Stopped handler look them up
        // again, and a null trackTitleView makes syncPlayerUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // The spinner is collapsed; startProgressWhenReady is cleared as well.
        hideRefreshAction();
    }

    /**
     * Expands the refresh item as a progress view if the menu exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText mirrors the title so it can be saved and restored, and the Stopped and
     * text-changed handlers compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Acts only when the service holds this playlist. It rewrites the title only when
     * trackTitleView is null, as after onStop or playTrack, then shows the position, restarts the
     * progress loop while playing, and sets the buttons.
     */
    private void syncPlayerUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                int position = RecyclerView.NO_POSITION;
                String text = "";
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }
                    // A position of -1 means none is known and is shown as "0:00".
                    position = audioService.getPosition();
                    if (position != -1) {
                        text = TimeFormatter.format(position);
                    } else {
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Any pending run is removed first, so only one update loop runs.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTime("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The pause button shows only while this playlist is playing; otherwise the play button shows,
     * so exactly one of the two is visible when both exist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isVisible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = isVisible ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = isVisible ? View.VISIBLE: View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Moves the playlist cursor to index, and if the adapter has an item there and the service
     * exists, hands the playlist to the service and sends a PLAY request for that index. Without a
     * service only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes the following syncPlayerUi fetch and show the new
            // track's text.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then syncs the controls.
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    /**
     * Ignores null or empty messages.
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

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            switch (id) {
	            case R.id.play:
	                if (audioService != null) {
	                    // Play sends the playlist's current index, or 0 when there is no playlist,
	                    // together with player type 3.
	                    audioService.setPlaylist(playlist);
	                    audioService.playerType = 3;
	                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                    intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX",
	                            (playlist != null ? playlist.getCurrentIndex() : 0));
	                    intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
	                    startService(intent);

	                    getEventName();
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
	                // When the service is on this playlist, previous and next go to the service.
	                // Otherwise only the local cursor moves, and the rows redraw to show it
	                // without starting playback.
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
	                break;
	            case R.id.next:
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
	                break;
	            case R.id.indicator_shuffle: {
	            	// Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
	            	// with a toast naming the new state.
	            	Playlist.ShuffleMode mode = getPlaylistMode();
	            	if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
	            		int resId = R.string.audio_shuffle_is_on;
	            		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(resId));
	            	} else {
	            		int resId = R.string.audio_shuffle_is_off;
	            		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(resId));
	            	}
	            	break;
	            }
	            case R.id.indicator_repeat: {
	            	// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no
	            	// playlist the cycle starts from OFF.
	            	Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	            	switch (mode) {
		            	case OFF: {
		            		int resId = R.string.repeating_current_song;
		            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(resId));
		            		break;
		            	}
		            	case ONE_TRACK: {
		            		int resId = R.string.repeating_all_songs;
		            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(resId));
		            		break;
		            	}
	            		case ALL_TRACKS: {
		            		int resId = R.string.repeat_is_off;
	            			setRepeatMode(Playlist.RepeatMode.OFF, getString(resId));
	            			break;
	            		}
	            		default:
	            	}
	            	break;
	            }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override 
    public void onResume() {
        super.onResume();
    }
    
    @Override 
    public void onPause() {
        super.onPause();

        // Saves the scroll position whenever the screen leaves the foreground, and resets the
        // configuration-change flag.
        saveListState();
        configChanging = false;
    }

    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Show the share action only if sharing is allowed.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override 
    public void onDestroy() {
        // Cancels any info fetch and drops the pending item and service reference before the base
        // teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        
        super.onDestroy();
    }

    /**
     * True for a non-null URL that differs from lastTrackUrl. It only compares; it does not store
     * trackUrl.
     */
    private boolean isNewTrackUrl(String trackUrl) {
        return (trackUrl != null && !trackUrl.equals(lastTrackUrl));
    }

    /**
     * Receives fetched info, possibly off the UI thread, and posts the dialog update to the
     * handler. It clears the task and pending item first so a new request can begin.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so it is built fresh
                    // next time.
                    removeDialog(DIALOG_REQUEST_TRACK_INFO);

                    String newShoutcastText = "";
                    // The shared empty instance, matched by identity, counts as no information;
                    // only the plain title is shown then.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0) {
                            // Example: title "Morning" with description "News" gives "Morning", a
                            // blank line, then "News".
                            trackInfoTitle = item.title + newline + newline + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status;
                        // A non-zero status counts as online.
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        newShoutcastText = status + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = newShoutcastText;
                    // Artist, album and year are blanked, which hides their sections in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * Runs before each showing of a dialog. For track info it fills the title and hides any
     * section whose text is empty; for the request dialog it starts the matching background fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text.
                        String string = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(string);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {

                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the text
                                // height is known and the offset can take effect.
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
                break;
            case DIALOG_REQUEST_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are queried for stream info only when the URL differs from
                    // lastTrackUrl; otherwise the dialog shows the item with empty info.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackUrl(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask infoTask = new StreamInfoTask(new Radio99690StreamInfoListener(this, item));
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                            break;
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                            break;
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new Radio99690TrackInfoCallback(this, item);
                        // Asset tracks are read through a file descriptor under the playlist
                        // folder; other tracks are fetched by URI with a remote task.
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(listener);
                            trackInfoTask = infoTask;
                            try {
                                String url = item.uri;
                                String folder = (playlist != null) ? playlist.folder : PLAYLIST_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    // Example: folder "Radio99690/radio_playlist_34" and uri
                                    // "a.mp3" open "Radio99690/radio_playlist_34/a.mp3".
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor desc = getAssets().openFd(url);
                                infoTask.execute(desc);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio99690ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                        break;
                    }
                } else if (handler != null) {
                    // Without a pending item, an error runnable is posted instead.
                    handler.post(new Radio99690ErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the
     * service is playing, and returns whether any record changed so onPostExecute can redraw the
     * rows. The loops check isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio99690 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist == null || activity.audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                // When external storage is not mounted, every cached file counts as missing:
                // complete items are marked incomplete and downloaded ones drop to NONE.
                boolean performClean = isExternalStorageMounted();
                boolean hasInternet = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The empty item stands in when the service is on another playlist.
                    AudioItem item = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int last = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < last && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String streamUrl = playlistItem.uri;
                            boolean matches = playlistItem.isSameAs(item);
                            if (activity.audioCacheService.isTracked(streamUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUrl);
                                if (cacheItem.complete) {
                                    boolean exists = performClean && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setComplete(streamUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = performClean && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setComplete(streamUrl, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(streamUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when online, and only if
                                // downloadable and not live.
                                if (hasInternet && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !matches)) {
                                    activity.audioCacheService.setCacheState(streamUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused.
                            if (isPlaying && matches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheState(streamUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheState(streamUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheState(streamUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; download queuing and play-state
                    // marks are skipped.
                    int last = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < last && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String streamUrl = playlistItem.uri;
                            if (activity.audioCacheService.isTracked(streamUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUrl);
                                if (cacheItem.complete) {
                                    if (performClean && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(streamUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (performClean && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(streamUrl, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(streamUrl, CacheItem.CacheState.NONE);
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows redraw only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the cache service exists, the name is non-empty and the file at the service's
     * path exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A grant for one of the three ringtone codes calls setRingtone with the stored value as its
     * index and the code's type. Pending values are cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CHECK_PERMISSION_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CHECK_PERMISSION_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CHECK_PERMISSION_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings permission to check, so this is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having phone service; PHONE_TYPE_NONE marks
        // devices without it.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the pending request and asks the user to open the system write-settings screen for
     * this package; the result comes back in onActivityResult. Declining or cancelling clears the
     * pending values.
     */
    private void requestSettingsPermission(int code, final int ringtoneType) {
        pendingRequestCode = code;
        pendingRingtoneType = ringtoneType;
        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                        startActivityForResult(intent, REQUEST_CHECK_SYSTEM_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(title, clickListener, cancelListener);
    }

    /**
     * Records the pending request; if storage permission is already granted it sets the sound at
     * once, otherwise it shows a rationale dialog first when the system asks for one, then
     * requests permission, with the result arriving in onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int code, final int ringtoneType) {
        pendingRequestCode = code;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio99690.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(title, clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
        } else {
            // The permission is already held, so the sound is set directly and the pending values
            // are cleared.
            switch (code) {
                case REQUEST_CHECK_PERMISSION_SET_RINGTONE:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CHECK_PERMISSION_SET_NOTIFICATION:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CHECK_PERMISSION_SET_ALARM:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Positive and negative buttons share one listener, which tells them apart by the which
     * argument.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, a granted permission moves the pending request on to the
        // storage check; a refusal drops it.
        if (requestCode == REQUEST_CHECK_SYSTEM_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }
 
    @Override 
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload on restart: an EXPANDED status leads to another
        // expansion and a SAVED status to a load within the one-day limit; other statuses do
        // nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio99690_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_LOAD_MAX_AGE_MILLIS);
            }
        }
    }

    @Override 
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }
 
    /**
     * Keys here must match those read in onCreate. The dialog scroll is captured only while the
     * dialog is showing and its view exists.
     */
    @Override 
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastTrackUrl);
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
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
 
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is inflated with each new dialog and kept in trackInfoView so
                // onPrepareDialog can fill it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_REQUEST_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next request builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_REQUEST_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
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
    protected void onToolbarSwatchReady(int background, int color) {
        // A background of -1 leaves the controls' color as it was; the text color is applied in
        // both cases.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(color);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 takes the text color from the toolbar theme. Any other value is
     * used as given. The play, pause and stop icons, the title and the time are then tinted with
     * it.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                // The chained assignment updates both the parameter and the field. When the theme
                // attribute does not resolve, the field keeps its previous value, starting at
                // 0xDFFFFFFF.
                textColor = this.textColor = ThemeUtils.getPrimaryColor(this, resId);
            }
        } else {
            this.textColor = textColor;
        }
        tintColor = this.textColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getAccentColor(this, resId, this.textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.textColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set when the menu was built; -1 goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem track;
        Intent intent;
        switch (item.getGroupId()) {
	        // Each sound entry first checks the write-settings permission, then the storage
	        // permission. The row index goes in the ringtoneType slot and later reaches
	        // setRingtone as the index.
	        case REQUEST_CHECK_PERMISSION_SET_RINGTONE:
	            if (ringtoneAllowed) {
	                if (canWriteSettings()) {
	                    requestStoragePermission(REQUEST_CHECK_PERMISSION_SET_RINGTONE, index);
	                } else {
	                    requestSettingsPermission(REQUEST_CHECK_PERMISSION_SET_RINGTONE, index);
	                }
	            }
	            break;
	        case REQUEST_CHECK_PERMISSION_SET_NOTIFICATION:
	            if (notificationAllowed) {
	                if (canWriteSettings()) {
	                    requestStoragePermission(REQUEST_CHECK_PERMISSION_SET_NOTIFICATION, index);
	                } else {
	                    requestSettingsPermission(REQUEST_CHECK_PERMISSION_SET_NOTIFICATION, index);
	                }
	            }
	            break;
        	case REQUEST_CHECK_PERMISSION_SET_ALARM:
	            if (alarmAllowed) {
	                if (canWriteSettings()) {
	                    requestStoragePermission(REQUEST_CHECK_PERMISSION_SET_ALARM, index);
	                } else {
	                    requestSettingsPermission(REQUEST_CHECK_PERMISSION_SET_ALARM, index);
	                }
	            }
	            break;
        	case 4:
	            if (shareAllowed) {
	                intent = null;
	                if (playlist == null) {
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                } else {
	                    track = playlist.getItem(index);
	                    if (track != null) {
	                        String body = buildTrackText(track);
	                        // If the track gives no text, the share names the app instead.
	                        if (body.length() == 0) {
	                            int activityId = accentColor;
	                            String activityName = AppUtils.getAppName(this, activityId);
	                            body = getString(R.string.listening_to, activityName);
	                        }
	                        intent = new Intent(Intent.ACTION_SEND);
	                        intent.setType("text/plain");
	                        intent.putExtra(Intent.EXTRA_TEXT, body);
	                    } else {
	                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                    }
	                }
	                if (intent != null) {
	                    startActivity(intent);
	                }
	            }
	            break;
        	case 6:
	            if (playlist != null) {
	                track = playlist.getItem(index);
	                if (track != null) {
	                    // Setting pendingItem before showDialog lets onPrepareDialog start the
	                    // fetch for this track.
	                    pendingItem = track;
	                    showDialog(DIALOG_REQUEST_TRACK_INFO);
	                }
	            }
	            break;
	        case 11:
	            if (playlist != null) {
	                track = playlist.getItem(index);
	                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
	                    // Separate request codes keep the play PendingIntent and the load
	                    // PendingIntent from matching each other.
	                    int requestCode = RequestCodes.next();
	                    Playlist playlist0 = playlist;
	                    String title0 = track.title;
	                    Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null,
	                            this, AudioService.class);
	                    playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
	                    playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
	                    if (playlist0 != null) {
	                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", playlist0.id);
	                    }
	                    playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
	                            Radio99690_PlaylistManager.getPrefix());
	                    if (title0 != null && !title0.isEmpty()) {
	                        playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title0);
	                    }
	                    // A PendingIntent for the manager's load intent for the same JSON file
	                    // travels with the play intent.
	                    Intent parentIntent = Radio99690_PlaylistManager.createLoadIntent(this,
	                            PLAYLIST_ID + ".json");
	                    playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
	                            PendingIntent.getService(this, RequestCodes.next(), parentIntent, 0));

	                    PendingIntent playPIntent = PendingIntent.getService(this,
	                            requestCode, playIntent, 0);
	                    if (playPIntent != null) {
	                        // A bound cache service queues the download directly with the play
	                        // PendingIntent; otherwise a DOWNLOAD intent carries the URI, the
	                        // autoplay flag and the same PendingIntent.
	                        if (audioCacheService != null) {
	                            audioCacheService.queueDownload(track.uri, false, true, playPIntent);
	                        } else {
	                            intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
	                                    getApplicationContext(), AudioCacheService.class);
	                            intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", track.uri);
	                            intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
	                            intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", playPIntent);
	                            startService(intent);
	                        }
	                        getEventName();
	                        getActivityTitleForAnalytics();
	                    } else {
	                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                    }
	                }
	            }
	            break;
	        case 12:
	            if (playlist != null) {
	                track = playlist.getItem(index);
	                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
	                    // Downloads the file without autoplay, through the bound service when
	                    // present and through a DOWNLOAD intent otherwise.
	                    if (audioCacheService == null) {
	                        intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
	                                getApplicationContext(), AudioCacheService.class);
	                        intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", track.uri);
	                        intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
	                        startService(intent);
	                    } else {
	                        audioCacheService.downloadFile(track.uri);
	                    }
	                }
	            }
	            break;
	        case 13:
	            // Cancelling a download needs the bound cache service; without it nothing happens.
	            if (playlist != null && audioCacheService != null) {
	                track = playlist.getItem(index);
	                if (track != null) {
	                    audioCacheService.cancelDownload(track.uri);
	                }
	            }
	            break;
	        case 14:
	        case 15:
	            playTrack(index);
	            getEventName();
	            getActivityTitleForAnalytics();
	            break;
	        case 16:
	            // Pause and stop act only when the service holds this playlist and the row is its
	            // current track.
	            if (audioService != null && playlist != null
	                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	                audioService.playerType = 3;
	                audioService.setAutoPlay(false);
	                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	            }
	            break;
	        case 17:
	            if (audioService != null && playlist != null
	                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	                audioService.playerType = 3;
	                audioService.setAutoPlay(false);
	                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	            }
	            break;
	        case 18: {
	            if (audioService != null && playlist != null) {
	                boolean changed = false;
	                // For the current track, playback stops before its stored progress resets to
	                // 0; other rows only have their progress reset, and the rows redraw whenever
	                // something changed.
	                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	                    audioService.playerType = 3;
	                    audioService.setAutoPlay(false);
	                    audioService.stopPlayback();
	                    if (audioCacheService != null) {
	                        audioCacheService.setProgress(playlist.getUri(index), 0);
	                    }
	                    changed = true;
	                } else if (audioCacheService != null) {
	                    audioCacheService.setProgress(playlist.getUri(index), 0);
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
	        }
	        case 19:
	            if (playlist != null) {
	                track = playlist.getItem(index);
	                if (track != null) {
	                    // Deletes the cached file, through the bound service when present and
	                    // through a DELETE intent otherwise.
	                    if (audioCacheService == null) {
	                        intent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null,
	                                getApplicationContext(), AudioCacheService.class);
	                        intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", track.uri);
	                        startService(intent);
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

}
