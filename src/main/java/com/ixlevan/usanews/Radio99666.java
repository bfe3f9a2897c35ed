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
 *
 * Activity that plays the Radio99666 playlist.
 *
 */
public class Radio99666 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled; static { enabled = true; }

    // Decides whether the parent activity can be reached
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    // Requested permissions
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * Codes 1 to 3 serve as pendingRequestType values and also as the requestCode given to
     * ActivityCompat.requestPermissions. onRequestPermissionsResult switches on the same constants
     * to choose the RingtoneManager type (ringtone, notification or alarm) for
     * setRingtoneFromTrack.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult matches it to resume the ringtone flow once the user returns from that
     * screen.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Dialog identifiers
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * Showing PROGRESS_DIALOG_ID is what starts a track info fetch; showTrackInfo later removes it
     * and shows TRACK_INFO_DIALOG_ID.
     */
    private static final int PROGRESS_DIALOG_ID = 3;

    // Request type that is pending WRITE_SETTINGS permission request
    private int pendingRequestType = -1;
    /**
     * -1 in either field means nothing is pending. pendingRequestCode holds the playlist index
     * picked in the context menu, not an Android request code. Both are set before a permission
     * dialog, read back in onActivityResult or onRequestPermissionsResult, and reset to -1 on
     * every path that ends the request.
     */
    private int pendingRequestCode = -1;

    /**
     * Resource id handed to AppUtils.getAppName for the fallback share text; -1 until onCreate
     * fills it from AppUtils.getAppNameResId.
     */
    int defaultArtRes = -1;

    // Stream type
    private PlayerType streamType = PlayerType.STREAM;

    // Toast notifications
    private Toast toast = null;

    // Local broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop. The null check is what prevents a second
     * registration of the same receiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Used for setting up local broadcast receivers
    private LocalBroadcastManager localBroadcastManager;

    // Toolbar color management (set to special value so not mistaken for valid color)
    private int themeColor = -536870913;
    /**
     * Both start at a sentinel value; applyToolbarColor overwrites themeColor and then derives
     * accentColor from it.
     */
    private int accentColor = -536870913;
    /**
     * Set by onToolbarSwatchReady when the swatch primary is not -1, and used there as the control
     * panel background.
     */
    private int toolbarColor;

    // Audio service connection state
    private boolean serviceBound = false;
    /**
     * serviceBinding is raised as soon as bindService is called, and serviceBound only once
     * onServiceConnected runs. onStart checks both so a bind already in flight is not issued
     * twice, and onStop unbinds if either flag is set.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the ServiceBinder in onServiceConnected and cleared in onDestroy. It is null
     * until the first connection, which is why nearly every caller checks it first.
     */
    private AudioService audioService;

    // Audio cache service connection, etc.
    private boolean cacheBound;
    private CacheConnectionState pendingTask;
    /**
     * Non-null only while cacheConnection is connected. The download and delete branches of
     * onContextItemSelected fall back to starting AudioCacheService with an intent when it is
     * null, while cancelling a download needs it.
     */
    private AudioCacheService cacheService;

    // Context menu features
    private boolean ringtoneEnabled = false;
    /**
     * These flags choose which optional entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected will carry out; only sharing starts enabled. The ringtone entry
     * additionally requires hasPhoneService.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    // Share action visibility
    private boolean shareVisible = true;

    // Blinky time widget
    private boolean timeBlinkState = false;

    // Text shown in the track title view
    private String statusText;

    // Display rotation when the activity was created
    private int lastRotation = -1;

    // Playback control buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // UI text views (cached for performance reasons)
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * The seek bar is looked up only in the Stopped branch of AudioServiceReceiver. While it is
     * null, progressUpdater and POSITION_CHANGED update just the time text.
     */
    private SeekBar seekBar;

    // View of the track info dialog
    private View trackInfoView;

    // These are non-null while track info is being fetched.
    TrackInfoTask trackInfoTask;
    /**
     * pendingTrackItem names the item whose info is being fetched. It is saved in
     * onSaveInstanceState so a recreated activity can retry, and it is cleared by showTrackInfo,
     * by cancelling the spinner or by an asset open failure.
     */
    AudioItem pendingTrackItem;

    // These are used to cache the data for our track info dialog.
    volatile String lastBadHtml;
    /**
     * The track info fields are written under fixed Bundle keys in onSaveInstanceState and read
     * back in onCreate, so an open info dialog reappears with the same text after rotation.
     * onPrepareDialog shows each section only when its string is non-empty.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView. It is captured in onSaveInstanceState, reapplied
     * through a post in onPrepareDialog, and reset to 0 for each new item in showTrackInfo.
     */
    int trackInfoScrollY;

    // If this is set to a value other than -1, the specified track will be played when service
    // first connects.
    private int autoPlayTrack = -1;

    // True when the first track should start playing once the service and playlist are ready.
    private boolean autoPlayPending;

    // Set to true if the activity is to be retained for an orientation change
    private boolean retainingInstance;

    // RecyclerView
    protected RecyclerView recyclerView;
    /**
     * saveListPosition and restoreListPosition use the layout manager to store and reapply the
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // True when the playlist is expanded asynchronously by the playlist manager.
    private boolean playlistExpandable;

    // Refresh action state
    private MenuItem refreshMenuItem;
    /**
     * refreshPending records a request to show the spinner made before the options menu existed,
     * and onCreateOptionsMenu replays it. refreshAvailable decides whether the refresh item is
     * kept in the menu at all. Both survive rotation through the Bundle.
     */
    private boolean refreshPending;
    private boolean refreshAvailable;

    // The playlist for this activity
    private Playlist playlist;

    // Cache synchronization task
    private CacheSyncTask syncTask;

    // Runnable that updates the UI with the current position (updates itself
    // every 1000 milliseconds while playing).
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater is first posted by updatePlaybackUi and reposts itself every 1000 ms
            // only while the service reports playing, so a pause or stop ends the chain after one
            // last update. A position of -1 shows 0:00. It posts on the seek bar when there is
            // one, otherwise on currentTimeView.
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
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater,1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater,1000);
                }
            }
        }
    };

    // Posts UI work from callbacks
    private final Handler handler = new Handler();

    // Blinking time widget while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible; BlinkTimer sets the
            // rate. Every place that stops the timer also sets the view VISIBLE, because the last
            // tick may have left it hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder and the service comes from its serviceReference.
            // The later steps still check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // updatePlaybackUi only acts when the service already holds this playlist, so on a
            // first connection with an empty service it may leave the controls as they are.
            updatePlaybackUi();

            // Start blinking time display when already paused when switching to activity
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Playlists are reconciled here. An empty service receives this activity's list. A
            // service holding the same playlist keeps its own instance, and the activity and
            // adapter adopt it so both share one current index and player state. A service holding
            // a different playlist is left alone, so that playback keeps running.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Take over the service's instance of the same playlist.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit AutoPlayTrack index wins over the default first-track start. Both
                // are cleared after one use, so a later reconnect (onStop unbinds, onStart binds
                // again) does not restart playback. As in refreshPlaylistAdapter, it only starts
                // when the service is stopped, or paused on a different playlist.
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: if the service is paused on this same playlist, canAutoPlay is false
                // and the user's pause stands. If it is paused on another playlist it is true, and
                // if it is stopped it is true whatever it holds.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist);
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

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            // selectFile is called before mergeAndDeleteCache, so the merge is issued against the
            // file that was just selected.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio99666_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // pendingTask is cleared along with cacheBound, so no cache state outlives the
            // connection.
            pendingTask = null;
        }
    };

    /**
     * Called when the activity is first created. This is where you should do all of your normal
     * static set up: create views, bind data to lists, and so on. This method is passed a Bundle
     * object containing the activity's previous state, if that state was captured.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being
     *                           shut down then this Bundle contains the data it most recently
     *                           supplied in onSaveInstanceState(Bundle). Note: Otherwise it is
     *                           null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity's title
        setToolbarTitle(R.string.Radio99666_activity_title);

        // Inflate the audio control panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control panel is a ViewStub replaced by radio_controls. With NO_ID the inflated root
        // keeps the id from its own layout file, and the panel is hidden if inflation yields
        // nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Set up the buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // A button field is only looked up while it is null, so a view already found is reused.
        // The activity itself is the click listener and tells the buttons apart by id in onClick.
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

        // Set up the recycler view to display the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The findViewById result is used without a null check, so the audio_main layout must
        // contain R.id.recycler. playTrack and the receivers rely on recyclerView as well.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 check keeps a value that was already set; otherwise the app name resource becomes
        // the share fallback.
        if (defaultArtRes == -1)
            defaultArtRes = AppUtils.getAppNameResId(this);

        boolean refreshRequiredByInstanceState = false;

        if (savedInstanceState != null) {
            // Restore the track info state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Becomes true when the info dialog was open or a fetch was pending. Further down it
            // forces the playlist reload to accept only a list of age 0.
            refreshRequiredByInstanceState = refreshRequiredByInstanceState || showingTrackInfo;
            // The key LastBad7Html has to match the spelling used in onSaveInstanceState exactly,
            // or the value comes back null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            refreshRequiredByInstanceState =
                    refreshRequiredByInstanceState || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is shown at once, so the title is not blank until the service
            // sends its next broadcast.
            if (statusText != null)
                setTrackTitle(statusText);

            // Restore refresh action status
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean handled = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so a rotation does not replay the
            // track, and fromNotification suppresses the default first-track start. Example: a
            // launch with AutoPlayTrack=4 that did not come from the notification gives
            // autoPlayTrack 4 and autoPlayPending true. Whichever of onServiceConnected or
            // refreshPlaylistAdapter first sees both a playlist and the service plays index 4 and
            // clears both.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            handled = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh start that didn't come from the notification.
        autoPlayPending = savedInstanceState == null && !handled;

        // There are three paths. If the manager is busy, the activity waits for its broadcast. If
        // the list is expandable, it asks the manager to load the saved JSON. Otherwise it builds
        // the list synchronously from resource arrays and fills the adapter immediately.
        if (!Radio99666_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio99666_track_types, R.array.Radio99666_track_files);

            if (playlistExpandable) {
                refreshAvailable = true;

                // Reload at once when restoring track info, otherwise accept a list up to a day old.
                long maxAgeMillis = showingTrackInfo || refreshRequiredByInstanceState ? 0 :
                        86400000L;
                // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
                // PlaylistManagerReceiver, and the second reply falls back to
                // loadPlaylistFromResources.
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // Build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The folder must match the one in loadPlaylistFromResources and the asset
                // fallback in onPrepareDialog, because asset tracks are opened as folder plus "/"
                // plus uri.
                expander.folder = "Radio99666/radio_playlist_11";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio99666_track_files, R.array.Radio99666_track_titles,
                        R.array.Radio99666_track_descriptions, R.array.Radio99666_track_types);
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is used as the id, the same id loadPlaylistFromResources sets, so
                // lists built on either path carry one id.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // List is already being handled by the playlist manager.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio99666_track_types, R.array.Radio99666_track_files);
                refreshAvailable = playlistExpandable;
            }

            // Show the refresh progress while expanding.
            if (Radio99666_PlaylistManager.isExpanding(this)) {
                // Before the options menu exists, showRefreshItem only sets refreshPending, and
                // onCreateOptionsMenu then expands the item.
                showRefreshItem();
            }
        }

        // Set volume control stream type for the activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add content ads if appropriate
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation of the default display at creation, stored in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the theme colors
        applyToolbarColor(-1);
    }

    // Refresh the recycler view contents with the current playlist and start auto-play if pending.
    private void refreshPlaylistAdapter() {

        // Do nothing if this method is called and view hasn't been created yet.
        if (recyclerView == null)
            return;

        // Create adapter and set it for the recycler view.
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with the activity as both the item-click and the
            // context-menu listener. Later calls only swap its playlist.
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio99666);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore desired playlist position
        restoreListPosition();

        // Auto-play the requested track if the player is stopped or paused on another playlist.
        if (playlist != null && audioService != null) {
            // The one-shot rule matches onServiceConnected. The first of the two to run with both
            // a playlist and a connected service consumes autoPlayTrack and autoPlayPending, so a
            // launch starts a track at most once. Without the service nothing is consumed yet.
            if (autoPlayTrack >= 0) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Have the playlist manager expand the playlist from resources
    private void loadPlaylistFromResources() {

        // Setup an Intent for Playlist Manager
        Intent intent = new Intent("com.ixlevan.usanews.Radio99666.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio99666_PlaylistManager.class);

        // Create the playlist and store it so Playlist Manager can work with it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio99666/radio_playlist_11";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio99666_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio99666_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio99666_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99666_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio99666_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
                "Radio99666_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist itself.
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start expanding playlist
        this.startService(intent);

        // Show spinner while loading
        showRefreshItem();
    }

    // Launch Playlist Manager service to load current playlist
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        // Only the file name and max age travel in the intent. The loaded list is read from
        // Radio99666_PlaylistManager.getCurrentPlaylist when PLAYLIST_LOADED arrives.
        Intent intent = new Intent("com.ixlevan.usanews.Radio99666.PlaylistManager.action.LOAD",
                null, this, Radio99666_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
                "Radio99666_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    // Have the playlist manager save the current playlist
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99666.PlaylistManager.action.SAVE",
                null, this, Radio99666_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
                "Radio99666_playlist.json");
        // The list to save is handed over through the static setCurrentPlaylist before the service
        // starts. onStop calls this only while the manager is not already saving.
        Radio99666_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called when a playlist entry is tapped.
     *
     * @param position The index of the entry.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative indices are ignored. playTrack then sets the current index and, with the
        // service connected, starts playback.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called to fill the context menu of a playlist entry.
     *
     * @param menu     The context menu.
     * @param position The index of the entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id as the action code (6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and the row index as its item id, and onContextItemSelected reads both
        // back. The info entry is added only when the item exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when an item of a playlist entry's context menu is selected.
     *
     * @param item The selected item; its id is the entry's index.
     * @return True if the selection was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 can never be a row index, so such items go to the superclass.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // pendingTrackItem must be set before showDialog, because preparing PROGRESS_DIALOG_ID in
        // onPrepareDialog is what starts the fetch for it.
        if (groupId == 6) {
            // Get the track info for display
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(PROGRESS_DIALOG_ID);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Without WRITE_SETTINGS the user is first sent to the system screen, and
                // onActivityResult resumes with requestSavePermission using the stored type and
                // index. With it, the storage permission step runs at once.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestSavePermission(RINGTONE_PERMISSION_REQUEST, itemId);
                    else
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestSavePermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestSavePermission(ALARM_PERMISSION_REQUEST, itemId);
                    else
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
                }
                break;

            case 4:
                if (shareEnabled) {
                    // getListeningToText returns empty for an item with neither a title nor a uri,
                    // and the app name then fills the listening_to string instead.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningTo = getListeningToText(audioItem);
                            if (listeningTo.length() == 0)
                                listeningTo = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, defaultArtRes));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            // onCreateItemContextMenu does not add groups 11 to 19. Any menu that uses them must
            // also put the row index in the item id, as this switch expects.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play intent carries the playlist id, the manager action prefix and a
                        // PendingIntent that reloads Radio99666_playlist.json, so whoever fires it
                        // later can find the list again. Each PendingIntent gets its own
                        // RequestCodes.next() value, since intents differing only in extras would
                        // otherwise match an existing PendingIntent and reuse its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio99666_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                        Intent loadIntent = Radio99666_PlaylistManager.createLoadIntent(this,
                                "Radio99666_playlist.json");
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If the PendingIntent cannot be created, a toast reports it and no
                        // download is queued.
                        if (service != null) {
                            // A connected cache service gets the PendingIntent through
                            // queueDownload. Otherwise AudioCacheService is started with a
                            // DOWNLOAD intent that carries the same PendingIntent as
                            // AUTOPLAY_INTENT.
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same connected-or-intent choice as group 11, but without any play action
                        // afterwards; live streams and items that are not downloadable are
                        // skipped.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the connected cache service; without it the selection is
                // swallowed and the method still returns true.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Both groups simply play the row, the same as tapping it.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause acts only when the row is the service's current track in this same
                // playlist, so playback of another list is never paused from here.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Same guard as pause: stop applies only to the service's current track of this
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Cached progress for the row is reset to 0. If the row is the track playing,
                // playback is stopped first. The rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        // Release the player before removing the track it uses
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deleting follows the same pattern: a direct call on the connected cache
                        // service, or a DELETE intent to AudioCacheService.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Called when any of the widgets in the audio panel are clicked.
     *
     * @param v The widget that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            // The service is given this playlist before the PLAY intent, so the button moves
            // playback to this activity's list at its current index, or at 0 without a playlist.
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (v.getId() == R.id.prev) {
                // When the service is playing this list, the service skips. Otherwise only the
                // local list's index moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, and a toast
                // confirms the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing
                // playlist or a null mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    // Play the track at the given index of the playlist.
    private void playTrack(int index) {
        // The current index is set even when playback cannot start, so the list highlight and the
        // currentTrack saved by saveListPosition follow the tap.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        // The item comes from the adapter, so a tap before the adapter exists, or with an index
        // the adapter lacks, starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // trackTitleView is dropped so that updatePlaybackUi, which sets the title only while
            // that view is null, writes the new track's text. If the service is not bound yet, the
            // PLAY intent also binds the connection and the UI updates on connect.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Show status text in the track title view.
    private void setTrackTitle(String s) {
        // statusText is stored even when the view is missing, so onSaveInstanceState still has it.
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    // Set the current time text
    private void setCurrentTimeText(String text) {
        if (currentTimeView ==  null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    // Apply a toolbar color to the player controls. -1 takes the color from the toolbar theme.
    private void applyToolbarColor(int toolbarColor) {
        int theme;

        // -1 means the color is taken from the toolbar_theme attribute. If that attribute resolves
        // to 0, themeColor keeps its previous value, which is the sentinel before any successful
        // call.
        if (toolbarColor == -1) {
            theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(this, theme);
                themeColor = toolbarColor;
            }
        } else {
            themeColor = toolbarColor;
        }

        // Determine the accent color from the toolbar theme, if there is one.
        accentColor = themeColor;
        theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0)
            accentColor = ThemeUtils.getAccentColor(this, theme, themeColor);

        // Play, pause and stop icons are tinted with SRC_IN, so only their shapes take the color;
        // the title and time text are set to the same color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(themeColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(themeColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called when the options menu is about to be created.
     *
     * @param menu The menu that will hold the options.
     * @return True to have the menu created and displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show share menu item if we haven't been instructed otherwise
        if (shareVisible) {
            // When shareVisible is set, the share action is pinned to the toolbar with its own
            // icon; otherwise it is removed from the inflated menu.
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

        // Keep the refresh item only when the playlist can be refreshed.
        if (refreshAvailable) {
            // refreshMenuItem is kept so showRefreshItem and hideRefreshItem can expand or
            // collapse its action view, and a spinner requested before the menu existed is shown
            // now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Set the play order according to the specified shuffleMode and store it. The optional
    // toastMessage (if not null) will be displayed in a Toast notification.
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The mode is applied to both the local and the service's playlist, since they can be
        // separate instances. It is then stored so getPlaylistMode returns it next time; commit
        // writes synchronously.
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    // Get the current playlist shuffle mode
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // Enum.valueOf throws IllegalArgumentException for a stored name matching no constant;
        // setShuffleMode writes only constant names. Without a stored value the local playlist
        // decides, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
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

    // Set the repeat mode and store it. The optional toastMessage
    // (if not null) will be displayed in a Toast notification.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service and the local playlist are set separately, and the choice is stored under
        // REPEAT_MODE in the shared audio preferences.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    // Preferences shared by the audio activities
    private SharedPreferences getAudioPreferences() {
        // A fixed file name shared across audio activities, unlike getPreferences in
        // saveListPosition, which is private to this activity class.
        return getSharedPreferences("com.ixlevan.usanews.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Called to handle selected items in the options menu.
     * @param item The selected item
     * @return True if the action was processed. False otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistAdapter can restore it
                // when the expanded list arrives.
                saveListPosition();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share: {
                // Get the text to send in the share intent, preferring the
                // now playing text.
                String listeningTo = "";
                // The service's now-playing text is preferred, skipping the no_track placeholder,
                // and the current item's uri is appended when shareable. Next comes the local
                // list's current item, then the app name. Example: now playing "Song" with a
                // shareable uri gives the listening_to string for "Song", a space, then the uri.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningToText(playlist.getCurrentItem());
                }

                // Fall back on the default name
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppUtils.getAppName(this, defaultArtRes));
                }

                // Send the intent
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // Only a toast is shown; no scrolling happens.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // The repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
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

            // The shuffle items do not set handled, so the superclass also receives them after the
            // mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    public void onDestroy() {

        // Cancel loading of track info if there is one
        if (trackInfoTask != null) {
            // The running info task is cancelled and the references dropped before the superclass
            // tears the activity down.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Content view callback method for the AndromoActivity parent class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99666_activity_title);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Sync the playback controls with the audio service
    void updatePlaybackUi() {
        // Does nothing unless the service is playing this activity's playlist. The title is set
        // only while trackTitleView is null, which happens on the first call or after playTrack or
        // onStop dropped it, and broadcasts keep it current after that. A playing service starts
        // the once-a-second progressUpdater.
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);
                } else {
                    setCurrentTimeText("0:00");
                }

                // Update play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares by isSamePlaylist rather than by instance, so a reloaded copy of the same list
        // still counts as current.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Display or hide play/pause buttons
    private void updatePlayPauseButtons(boolean playing) {

        // When both buttons exist, exactly one is visible: pause while this playlist is playing,
        // play otherwise.
        boolean canResume = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (canResume) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (canResume) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called when the activity is about to become visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Ensure that stream type is current
        streamType = PodcastPreferences.getPlayerType(this);

        // Connect to audio service
        if (!serviceBound && !serviceBinding) {
            // The START action with the player type is only used for binding; BIND_AUTO_CREATE
            // creates the service if needed, and the result arrives in playerConnection.
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen to audio service's state changes
        if (audioServiceReceiver == null) {
            // The five AudioService actions are received by one receiver, which first ignores
            // everything not about this playlist.
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Listen to ringtone setting events
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Listen to playlist manager events
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ixlevan.usanews.Radio99666.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99666.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99666.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Make sure all playlist UI elements are in sync with playback status.
        updatePlaybackUi();
    }

    /**
     * Called when the system is about to start resuming a previous
     * activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pausing saves the scroll row and player state, so restoreListPosition can reapply them
        // after the next playlist refresh.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Called after the activity has been stopped, just prior to it
     * being started again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload the playlist if it is expandable
        if (playlistExpandable) {
            // This applies only to expandable lists after a stop. An EXPANDED status expands again
            // from resources, and a SAVED status reloads the JSON if it is under a day old. Other
            // statuses do nothing.
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Radio99666_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity is retained across a configuration change.
     *
     * @return An object containing the data that should be available to the new instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is raised here for a configuration change and cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Used to save the state of the activity so it can be restored later.
     *
     * @param outState The Bundle into which we can put our saved state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The scroll is read from the live dialog view only while it is shown. Otherwise no scroll
        // key is written, and onCreate reads the default 0.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the user presses the Back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist that hasn't been saved yet
        if (playlistExpandable && !Radio99666_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop syncing cache
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Disconnect from audio service
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind that has not connected yet. Both flags are reset so the
            // next onStart binds afresh.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop blinking; onServiceConnected starts it again after the next onStart binds
        if (blinkTimer != null && currentTimeView != null) {
            // The view is forced visible, since the last blink may have hidden it while the timer
            // was stopped mid-cycle.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Stop looking for audio status messages
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop looking for ringtone set messages
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop looking for playlist manager messages
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drop cached views
        trackTitleView = null;
        seekBar = null;

        // Remove the refresh progress
        hideRefreshItem();
    }

    // Show a loading animation in Toolbar
    private void showRefreshItem() {
        // Expanding the action view shows the spinner. If the menu item does not exist yet, the
        // request waits in refreshPending.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;  // add when menu item ready
        }
    }

    // Hide the loading animation (if present)
    private void hideRefreshItem() {
        // Collapsing also clears refreshPending, so a spinner requested before the menu existed is
        // not shown later.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    // Show a toast, reusing the same one
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast instance is reused, so a new message replaces the one on screen instead of
            // waiting behind it.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Save the player state and current list index for this playlist
    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0. restoreListPosition reads back listIndex.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Restore the list position for this playlist
    private void restoreListPosition() {
        // Scrolls to the stored row, or to 0 when nothing was stored.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    // Analytics event name for this activity type
    private static String getEventName() {
        // Lower-cases the type name and adds a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Get formatted text describing what is playing to include in email, text message, etc.
    private String getListeningToText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // If we have metadata, we have something like
                //    SONG TITLE (ARTIST, ALBUM, YEAR)
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";
                    if (haveArtist) {
                        trackTitle += artist;
                        if (haveAlbum)
                            trackTitle += ", " + album;
                        if (haveYear)
                            trackTitle += ", " + year;
                    } else if (haveAlbum) {
                        trackTitle += album;
                        if (haveYear)
                            trackTitle += ", " + year;
                    } else if (haveYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                // Append the web address if there is one
                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
                listeningTo = trackTitle;
            } else {
                // Track title is missing. Use the media Uri if we have one. Otherwise, leave empty.
                String mediaUri = item.uri;
                if (mediaUri != null && mediaUri.length() > 0)
                    listeningTo = item.uri;
            }
        }
        // A non-empty result is wrapped in the listening_to string; with no title or uri it stays
        // empty.
        return listeningTo.length() == 0 ? "" : getString(R.string.listening_to, listeningTo);
    }

    // Receive notifications from the ringtone service.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Handles results from the ringtone service
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both outcomes are received, but neither changes the UI.
            if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // Ringtone was set successfully

            } else if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action)) {

                // No ringtone was set.

            }
        }
    }

    // Receive notifications from AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles state transition notifications from the Audio Service
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist's playback are dropped, so this screen never
            // mirrors playback of a different list.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);

                // Synchronize the UI with the player state
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the seek bar and time, shows play, makes the time solid, and
                    // clears the title unless it already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        // Show play and hide pause buttons
                        updatePlayPauseButtons(false);

                        // Make sure time widget is solid instead of blinking
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Preparing shows the track text and the pause button early, before any audio
                    // plays, and zeroes the time.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Show pause and hide play buttons
                        updatePlayPauseButtons(true);

                        // Make sure time widget is solid instead of blinking
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset indicators
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Playing goes through updatePlaybackUi, which also restarts the once-a-second
                    // position updates.
                    case Playing:

                        // Show Now Playing status
                        updatePlaybackUi();

                        // Show pause and hide play buttons
                        updatePlayPauseButtons(true);

                        // Make sure time widget is solid instead of blinking
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused starts the blinking time; Playing, Preparing and Stopped stop it
                    // again.
                    case Paused:

                        // Show play and hide pause buttons
                        updatePlayPauseButtons(false);

                        // Make time widget blink
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change, so their state indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();  // update the state indicators
            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra and defaults to 0 when absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String trackTitle = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                String displayText;
                // An empty text shows no_track. A non-empty text arriving while stopped blanks the
                // title unless it shows the placeholder, as the Stopped branch does.
                if ((trackTitle != null) && trackTitle.length() != 0) {
                    displayText = trackTitle;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            displayText = "";
                    }
                } else {
                    displayText = getString(R.string.no_track);
                }
                setTrackTitle(displayText);
            } else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do here.

            } else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Show the dialog displaying information about the selected track.
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        // The fields are cleared at once, and the UI work is posted to the handler, which was
        // created on the main thread and so runs it there.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Remove progress spinner and show info dialog
                    removeDialog(PROGRESS_DIALOG_ID);

                    String title = item.title;
                    // TrackInfo2.empty() is compared by reference, so only that instance, or null,
                    // counts as no info.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = title;
                        trackInfoShoutcast = "";
                    } else {
                        // With info, the server description follows the title after a blank line.
                        // The stream section lists online status, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        String newline = System.getProperty("line.separator");
                        String serverTitle = info.getDescription();
                        if (serverTitle.length() > 0)
                            trackInfoTitle = title + newline + newline + info.getDescription();
                        else
                            trackInfoTitle = title;
                        String alive = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = alive + newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked, so values from an earlier item are
                    // hidden in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
        // -1 as the primary means no swatch color. The accent still goes to applyToolbarColor,
        // where -1 falls back to the theme.
        if (colorPrimary != -1) {

            toolbarColor = colorPrimary;

            // Give the control panel the toolbar's color
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(colorAccent);
    }

    /**
     * Called as part of the activity lifecycle when an activity receives a result from its call to
     * startActivityForResult().
     *
     * @param requestCode The unique request code associated with the intent that was fired.
     * @param resultCode  The integer result code returned by the child activity through its
     *                    setResult().
     * @param data        An Intent that can return result data to the caller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {

            // Returning from the system screen, the permission is checked again instead of relying
            // on resultCode.
            if (canWriteSettings()) {

                // We have permission to WRITE_SETTINGS
                if (pendingRequestType != -1 && pendingRequestCode != -1) {
                    requestSavePermission(pendingRequestType, pendingRequestCode);
                }

            } else {

                // We don't have permission to WRITE_SETTINGS, so we give up.
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called to create managed dialogs.
     *
     * @param id The identifier of the dialog to create.
     * @return The created dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // views. Both OK and cancel clear showingTrackInfo, so a rotation does not reopen
                // the dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case PROGRESS_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch, and removeDialog drops the cached
                // dialog so the next showDialog prepares it anew.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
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

    /**
     * Called to prepare managed dialogs before each time they are shown.
     *
     * @param id     The identifier of the dialog to create.
     * @param dialog The instance to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Artist, album, year, stream and description each show their heading, line and
                // text only when the string is non-empty. Example: after showTrackInfo, artist,
                // album and year are empty, so only the title, any stream info and the description
                // appear.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        boolean validTitle = trackInfoTitle != null &&
                                trackInfoTitle.length() > 0;
                        title.setText(validTitle ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.
                            findViewById(R.id.artist_heading);
                    View line = trackInfoView.
                            findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.
                            findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.
                            findViewById(R.id.album_heading);
                    line = trackInfoView.
                            findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.
                            findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.
                            findViewById(R.id.year_heading);
                    line = trackInfoView.
                            findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.
                            findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.
                            findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.
                            findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.
                            findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.
                            findViewById(R.id.description_heading);
                    line = trackInfoView.
                            findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.
                            findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.
                                            findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll restore is posted so it runs after the ScrollView has
                                // laid out the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;

            case PROGRESS_DIALOG_ID:
                // Preparing the spinner starts the fetch. Live streams query stream info, asset
                // items are read through an AssetFileDescriptor, and other items are fetched
                // remotely; each reports back through its callback class.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // A live stream whose uri equals lastBadHtml skips the query and shows empty
                    // info at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(
                                    new Radio99666StreamInfoListener(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback completed = new Radio99666TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(completed);
                            trackInfoTask = assetTask;
                            try {
                                // Build the asset path from the playlist folder
                                String filename = item.uri;
                                // Example: folder "Radio99666/radio_playlist_11" and uri
                                // "track.mp3" give "Radio99666/radio_playlist_11/track.mp3". A
                                // null or empty folder leaves the uri unchanged.
                                String folderName = playlist != null ? playlist.folder :
                                        "Radio99666/radio_playlist_11";
                                if (folderName != null && !"".equals(folderName)) {
                                    filename = folderName + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task and item are dropped and
                                // the info dialog is shown from a posted runnable instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // The info dialog is posted, so it runs after the current
                                // preparation instead of during it.
                                if (handler != null) {
                                    handler.post(new Radio99666ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(completed);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, an error runnable is posted instead of starting a
                    // fetch.
                    handler.post(new Radio99666ErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Called right before the menu is shown, every time it is shown.
     *
     * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
     * @return The return value of the superclass method.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isNewHtml(String html) {
        // True for a non-null uri that differs from lastBadHtml; null counts as not new.
        return (html != null && !html.equals(lastBadHtml));
    }

    // Ask for a confirmation with OK and Cancel buttons
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both OK and Cancel and tells them apart by its which argument;
        // dismissing without a button goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    // True if the app may write system settings (always true before Android 6.0)
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // True unless the device has no phone
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means the
        // device has none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Display name of a ringtone type
    private String getRingtoneTypeName(int type) {
        int resId;
        // Any type other than alarm, ringtone or notification throws IllegalArgumentException. The
        // callers here pass only those three RingtoneManager constants.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void requestSavePermission(int requestType, int requestCode) {

        // requestType is RINGTONE, NOTIFICATION or ALARM.
        this.pendingRequestType = requestType;
        this.pendingRequestCode = requestCode;
        // Without storage permission, the code either explains first and requests on OK, or
        // requests directly, with the type as the request code, and onRequestPermissionsResult
        // finishes. With the permission already granted, the ringtone is set now and the pending
        // state cleared.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type is used as the request code, so
                                        // onRequestPermissionsResult can map it back to a ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Radio99666.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestCode = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {

            // Permission already granted
            switch (requestType) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtoneFromTrack(requestCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtoneFromTrack(requestCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setRingtoneFromTrack(requestCode, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestCode = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestType, int requestCode) {

        // requestType is RINGTONE, NOTIFICATION or ALARM.
        pendingRequestType = requestType;
        pendingRequestCode = requestCode;

        // Ask for permission to write to settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                 // Opens the write-settings screen for this package;
                                 // onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION resumes
                                 // the flow.
                                 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                 intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                                 startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                    }
                });
    }

    // Called with the result of the permission request.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // grantResults is empty when the request is interrupted, hence the length check
                // before reading index 0.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingRequestCode, RingtoneManager.TYPE_ALARM);
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared after any result, whether granted or not.
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    // Set a track chosen from the context menu as a ringtone
    private void setRingtoneFromTrack(int trackIndex, int type) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and for the ringtone type a phone on the device. Each failure shows its own
        // toast; notification and alarm sounds do not need a phone.
        if (isExternalStorageMounted()) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    track = playlist.getItem(trackIndex);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (track != null) {
                if (!track.type.isLiveStream()) {
                    if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The item, the playlist folder and the type travel in the intent, and the
                        // outcome comes back as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    }
                } else {
                    String typeName = getRingtoneTypeName(type);
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Brings the cache state of the playlist's items in line with the stored files and
    // the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Owning activity; doInBackground reads its playlist and services through this field, so
         * it must be set before execute.
         */
        Radio99666 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // Walks each playlist item the cache tracks. A complete item whose file is gone is
            // marked incomplete. An incomplete DOWNLOADED item becomes complete if its file
            // exists, or NONE if not. Queued downloads start when online. PLAYING or STREAMING
            // items that are not current become STOPPED.
            Playlist currentPlaylist = activity.playlist;
            boolean somethingChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageReady = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item is used only while it plays this list; otherwise
                    // AudioItem.empty() is compared against each row.
                    AudioItem currentItem = playingActivePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each item, so onStop's cancel(true) ends
                        // the walk early.
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(fromUri);
                                if (item.complete) {
                                    boolean valid = storageReady && activity.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(item.fileName)).exists();
                                    if (!valid) {
                                        activity.cacheService.setComplete(fromUri, false);
                                        somethingChanged = true;
                                    }
                                } else {

                                    // Manage an existing file
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {

                                        boolean valid = storageReady && activity.cacheService != null &&
                                                item.fileName != null &&
                                                item.fileName.length() > 0 &&
                                                (new File(activity.cacheService.
                                                        getFilePath(item.fileName)).exists());
                                        if (!valid) {
                                            activity.cacheService.setCacheState(fromUri, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.cacheService.setComplete(fromUri, true);
                                        }
                                        somethingChanged = true;
                                    }
                                }

                                // Start queued downloads when allowed
                                CacheItem.CacheState state = item.state;
                                // Only downloadable items that are not live streams start, and
                                // only while the network is connected.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.cacheService.downloadFile(audioItem.uri);
                                }

                                // Stop items that are no longer playing
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // An item marked as playing is stopped when the service plays
                                    // another list or another track.
                                    if (!playingActivePlaylist || !isCurrent) {
                                        activity.cacheService.setCacheState(fromUri, CacheItem.CacheState.STOPPED);
                                        somethingChanged = true;
                                    }
                                }
                            }

                            // Reflect the player state on the current item
                            if (isCurrent && playingActivePlaylist) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING;
                                } else {
                                    // When the player is neither playing nor paused, the current
                                    // item's cache state is left unchanged.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setCacheState(fromUri, state);
                                somethingChanged = true;
                            }
                        }
                    }
                } else {

                    // Without the audio service only the stored files are checked.
                    int count = activity.playlist.size();
                    // Without the audio service only stored files are checked; queued downloads
                    // and play states are not touched.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(fromUri);
                                if (item.complete) {
                                    boolean valid = storageReady && activity.cacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            (new File(activity.cacheService.
                                                    getFilePath(item.fileName)).exists());
                                    if (!valid) {
                                        activity.cacheService.setComplete(fromUri, false);
                                        somethingChanged = true;
                                    }
                                } else {

                                    // Manage an existing file
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {

                                        boolean valid = storageReady && activity.cacheService != null &&
                                                item.fileName != null &&
                                                item.fileName.length() > 0 &&
                                                (new File(activity.cacheService.
                                                        getFilePath(item.fileName)).exists());
                                        if (!valid)
                                            activity.cacheService.setCacheState(fromUri, CacheItem.CacheState.NONE);
                                        else
                                            activity.cacheService.setComplete(fromUri, true);
                                        somethingChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return somethingChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. The list is redrawn only when a state changed and the task
            // was not cancelled.
            boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Hand a newly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist managerList) {
        // If the service holds another instance of the same playlist, the new list's current index
        // follows the service's track. The service list's index is kept if it still points at that
        // track; otherwise the track is searched in the new list by item, then by uri. A service
        // playing a different playlist returns early.
        if (audioService != null && managerList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.equals((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(managerList))
                        return;

                    // Prefer the service's current track for the position in the new list.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = managerList.indexOf(currentTrack);
                            if (index == -1)
                                index = managerList.indexOfUri(currentTrack.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (managerList.isValidIndex(index)) {
                        managerList.setCurrentIndex(index);
                    }
                }
                // The new list inherits the player state, so a reloaded list still shows the track
                // as playing or paused.
                managerList.playerState = audioService.getState();
            }
            audioService.setPlaylist(managerList);
            audioService.playerType = 3;
        }
    }

    // Receive notifications from the playlist manager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles notifications from the Playlist Manager Service
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playingActiveTrack is computed before playlist is replaced, so it compares the
            // service against the old list.
            if ("com.ixlevan.usanews.Radio99666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Load state and set up for playback
                boolean playingActiveTrack = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Every load resets repeat to OFF and reloads shuffle from preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio99666_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // The adapter refresh also fires any pending auto-play, and the loaded list is
                    // then saved back through the manager.
                    refreshPlaylistAdapter();
                    savePlaylist();

                    // Tell the audio service about the new playlist.
                    if (playingActiveTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Make sure time widget is blinking if that's appropriate
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usanews.Radio99666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the playlist from resources instead
                loadPlaylistFromResources();
            } else if ("com.ixlevan.usanews.Radio99666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Load state and set up for playback
                boolean playingActiveTrack = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Like PLAYLIST_LOADED but without savePlaylist. The spinner is hidden even when
                // no list arrived.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio99666_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Tell the audio service about the new playlist.
                    if (playingActiveTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Hiding here ends the spinner shown by loadPlaylistFromResources.
                hideRefreshItem();
            } else if ("com.ixlevan.usanews.Radio99666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Playlist has been saved. Nothing to do here.

            } else if ("com.ixlevan.usanews.Radio99666.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws for an unknown status name. Only ERROR_EXPANDING changes
                // anything, by hiding the spinner.
                String status = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Avoid hanging in loading state after failing to expand.
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Handles notifications from the Audio Cache Service
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
