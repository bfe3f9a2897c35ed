/*
 * Shows one radio playlist as a list and controls its playback through a bound AudioService,
 * keeping the title, elapsed time, play and pause buttons and a blinking paused time in step with
 * that service. The playlist is either built here from resource arrays or, when those arrays call
 * for expansion, loaded, expanded and saved by Radio99698_PlaylistManager, whose results return as
 * local broadcasts. onStart binds the service and registers the receivers, and onStop undoes both,
 * so broadcasts reach the screen only while it is started. The playlist field, the service
 * reference and the pending-request fields are shared by the callbacks, dialogs, permission steps
 * and background tasks below.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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

public class Radio99698 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sharedFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it, with the "material" key, whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
    /**
     * Holds the last usable toolbar swatch color, which onToolbarSwatchReady paints on the
     * music_controls layout. A swatch of -1 leaves the previous value in place.
     */
    private int toolbarColor;
    /**
     * Obtained once in onCreate. Each receiver is registered with it in onStart and unregistered
     * in onStop, so only broadcasts sent through this local manager inside the process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 until onCreate resolves it through AppUtils. It supplies the share text when
     * nothing else is available.
     */
    int fallbackTitleRes = -1;
    /**
     * Last text given to setTrackTitle, kept even when no title view is found. It is saved as
     * StatusText, restored in onCreate, and compared with the no_track string by
     * AudioServiceReceiver to decide whether a stopped player should blank the title.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the platform asks for a non-configuration instance, and cleared again on every
     * onPause.
     */
    private boolean configurationRetained;
    /**
     * Ringtone request waiting on a permission step. It holds the context-menu group (1 ringtone,
     * 2 notification, 3 alarm), not the ringtone type, with -1 meaning none.
     * requestWriteSettingsPermission and requestStoragePermission set it; onActivityResult and
     * onRequestPermissionsResult read it back and reset it to -1.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position paired with pendingRingtoneType; the two are always set and reset
     * together.
     */
    private int pendingTrackIndex = -1;
    /**
     * True only for a fresh launch that did not come from the notification. The first of
     * onServiceConnected or updateTrackList to see it with a bound service plays track 0 if the
     * service is idle, then resets it. As a result, this start happens at most once per launch.
     */
    private boolean startPlayback;
    /**
     * Whether the resource arrays describe a playlist that needs the manager service. It decides
     * whether onStop saves and whether onRestart reloads or re-expands, and it survives recreation
     * under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * The screen's playlist. onServiceConnected can replace it with the service's own instance
     * when that list isSamePlaylist. PlaylistManagerReceiver can replace it with the manager's
     * loaded list. Each time, the adapter is pointed at the replacement.
     */
    private Playlist playlist;
    /**
     * The bound service, null until the first connection and again after onDestroy.
     * onServiceDisconnected and onStop leave the reference set and only change the bound flags.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * One Toast is created lazily by showToast and reused, so successive messages go through the
     * same Toast object.
     */
    private Toast toast = null;
    /**
     * cacheBound and audioCacheService are set by cacheConnection. When audioCacheService is null,
     * the context-menu cache actions start AudioCacheService with an intent instead, or do
     * nothing.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheConnectionState cacheSession;
    /**
     * Tint for the control icons, title and time. applyThemeColors replaces the starting value;
     * alternateTintColor takes the theme accent color there, or the tint when no toolbar theme
     * resolves.
     */
    private int tintColor = -536870913;
    private int alternateTintColor = -536870913;
    /**
     * serviceBindRequested is set as soon as bindService is called, before the connection arrives,
     * so onStart and playTrack do not bind twice. onStop unbinds when either flag is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the context-menu entries and their handlers. Only share is on, so the
     * ringtone, notification and alarm entries are not offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The refresh menu item, or null when the menu has not been created yet or refreshNeeded
     * removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh-spinner request made before refreshItem existed; onCreateOptionsMenu
     * starts the spinner when it is set. It is saved as StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the menu and is true only for expandable playlists. It is saved as
     * NeedRefreshAction.
     */
    private boolean refreshNeeded;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Visibility the next blink tick applies to the time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the thread that built the activity.
     * Track-info results and error toasts are posted through it before any dialog is touched.
     */
    private final Handler handler = new Handler();
    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing the progress
     * dialog is what starts a track-info fetch for pendingItem.
     */
    protected static final int TRACK_INFO_DIALOG = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True from the moment showTrackInfo opens the info dialog until OK or cancel. It is saved, so
     * a recreated screen knows the dialog was open and loads the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text. onSaveInstanceState reads it from the scroll
     * view, onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for each
     * new track.
     */
    int trackInfoScrollY;
    /**
     * Contents of the info dialog, filled by setTrackInfo, saved and restored with the instance
     * state, and read by onPrepareDialog. An empty or null field other than the title hides its
     * section; an empty title shows track_has_no_title instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched, or were just requested through the context menu. It is
     * saved as a parcelable, and a non-null value on restore counts like an open dialog when
     * choosing the playlist load age. showTrackInfo, a failed asset open, the progress dialog's
     * cancel and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * Running detail fetch, kept so that the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask loadTask;
    /**
     * URI compared by isNewHtml: a live stream whose URI equals it gets no fetch and opens with
     * empty metadata. Being volatile, a write on any thread is seen by the UI thread's reads. It
     * is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation captured in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It outranks
     * startPlayback and is reset after its first use in onServiceConnected or updateTrackList.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService. On connect it refreshes the controls and blinks the time if
     * this playlist is paused. It then reconciles the two playlists and serves any pending
     * autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose reference may yield null; the code below checks
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // A service paused on this playlist restarts the blinking that onStop turned off.
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            // When the service holds a non-empty list that isSamePlaylist matches, the screen
            // adopts the service's instance, so both share one current index and state. A null or
            // empty service list receives this playlist instead. A different non-empty list is
            // left untouched, so opening this screen does not replace another list's playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack from the launching intent takes priority over the fresh-launch
                // start at track 0. Both requests are consumed here, so a later reconnect does not
                // play again. As in updateTrackList, a track plays only when the service is
                // stopped, or paused on another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    if (idle) {
                        playTrack(0);
                    }
                    startPlayback = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService, stored in audioCacheService. On connect the service is
     * pointed at audio_cache.dat and then asked to merge and delete Radio99698_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio99698_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping cacheSession here means a later connection starts without the old session
            // object.
            cacheSession = null;
        }
    };
    /**
     * Blink tick for a paused player: each run toggles the time view between visible and
     * invisible. stopBlinking stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Progress loop. Each run reads the service position, shows it on the seek bar if one is held
     * and as text, then reposts itself 1000 ms later only while the service reports playing, so
     * the loop ends once playback stops. A position of -1 shows as 0:00; the seek bar gets -1, and
     * ProgressBar clamps progress to its range.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        long delayMillis = 1000;
                        // The repost goes through the seek bar here and through the time view in
                        // the other branch, whichever view this run used.
                        seekBar.postDelayed(progressUpdater, delayMillis);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        long delayMillis = 1000;
                        currentTimeView.postDelayed(progressUpdater, delayMillis);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Receives the toolbar's palette colors. A swatch of -1 keeps the old background. The text
     * color, even -1, goes to applyThemeColors, which resolves a theme color for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99698_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, and the
     * recycler view and its layout manager exist before any playlist build calls updateTrackList.
     * Saved state and the intent are read before the load decision, because the load age and
     * startPlayback depend on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99698_activity_title);
        // The ViewStub is swapped for radio_controls. An inflated id of -1, View.NO_ID, leaves the
        // inflated root with the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            int controlsId = -1;
            controlsStub.setInflatedId(controlsId);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not yet held, and it reports clicks to this activity's
        // onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackTitleRes == -1) {
            this.fallbackTitleRes = AppUtils.getAppNameResId(this);
        }
        boolean startPlaybackPos = false;
        boolean savedInstancePlaying = false;
        // savedInstancePlaying ends true when the info dialog was showing or a detail fetch was
        // pending. Either makes the later playlist load use a zero maximum age instead of one day.
        if (savedInstanceState != null) {
            boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            savedInstancePlaying = showingTrackInfo;
            // Each key here matches one written in onSaveInstanceState; a missing key yields null,
            // false or the given default of 0.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                savedInstancePlaying = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            int defaultScrollY = 0;
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", defaultScrollY);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status goes straight to the title view, so the last text shows before the
            // service reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // These three flags are restored before the load decision below, which recomputes
            // playlistExpandable whenever the manager is idle.
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Example: a fresh launch from the launcher gives startPlayback true and autoPlayTrack -1,
        // so track 0 plays once the service is idle. A launch with fromNotification true, or any
        // recreation with saved state, gives false.
        Intent launchingIntent = getIntent();
        boolean launchedFromNotification = false;
        if (launchingIntent != null) {
            this.autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = launchingIntent.getBooleanExtra("fromNotification", false);
        }
        if (savedInstanceState == null && !launchedFromNotification) {
            startPlaybackPos = true;
        }
        this.startPlayback = startPlaybackPos;
        // While the manager is already loading or expanding, nothing new starts here and the
        // receiver picks up its result; on a fresh creation only the flags are recomputed.
        // Otherwise an expandable playlist is loaded from Radio99698_playlist.json, and any other
        // playlist is built here from the resource arrays and shown at once.
        if (!Radio99698_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio99698_track_types, R.array.Radio99698_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86,400,000 ms is one day. Example: a plain start loads with a one-day age, and a
                // restore with the info dialog open loads with 0.
                long msMaxAge = (!this.showingTrackInfo && !savedInstancePlaying) ? 86400000L : 0L;
                loadPlaylist(msMaxAge);
            } else {
                // The playlist takes its tracks from four parallel arrays under the
                // Radio99698/radio_playlist_42 folder. It uses automatic expansion, the stored
                // shuffle mode and repeat off. The class name serves as its id, the same id
                // expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                Playlist.PlaylistExpander configuredExpander = expander;
                String rootFolder = "Radio99698/radio_playlist_42";
                configuredExpander.folder = rootFolder;
                configuredExpander = configuredExpander.addTracks(this, R.array.Radio99698_track_files, R.array.Radio99698_track_titles, R.array.Radio99698_track_descriptions, R.array.Radio99698_track_types);
                Playlist.ExpansionMode expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                configuredExpander.expansionMode = expansionMode;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                configuredExpander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                configuredExpander.repeatMode = repeatMode;
                String ownerTag = getClass().getName();
                configuredExpander.id = ownerTag;
                // The built playlist is handed to updateTrackList, which creates the adapter and
                // may autoplay.
                this.playlist = configuredExpander.build();
                updateTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio99698_track_types, R.array.Radio99698_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // The spinner starts only for an expansion in progress, not for a plain load.
            if (Radio99698_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Share is shown with its icon when showShareAction is set and removed otherwise. The refresh
     * item is kept only when refreshNeeded is set. A spinner request that arrived before the menu
     * existed is replayed now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                int showIfRoom = 2;
                shareItem.setShowAsAction(showIfRoom);
                if (shareItem != null) {
                    shareItem.setShowAsAction(showIfRoom);
                    int shareIcon = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(shareIcon);
                }
            }
        } else {
            int shareItemId = R.id.share;
            menu.removeItem(shareItemId);
        }
        if (this.refreshNeeded) {
            int refreshId = R.id.refresh;
            this.refreshItem = menu.findItem(refreshId);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            int refreshId = R.id.refresh;
            menu.removeItem(refreshId);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // When the service has a current track, the share text is listening_to around its
            // now-playing text, unless that text is empty or no_track, followed by the item URI
            // when shareable. Otherwise the screen's current item goes through
            // buildNowPlayingText. Example: empty now-playing text plus a shareable URI sends just
            // the URI; with no text at all, the app name is wrapped in listening_to.
            case R.id.share:
                String shareText = "";
                String trackName;
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    if ((trackName = audioService.getNowPlayingText()) != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The URI is appended only when the current item reports it as shareable, with
                    // a space after any text before it.
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            String space = " ";
                            shareText = shareText + space;
                        }
                        String urlString = currentItem.uri;
                        shareText = shareText + urlString;
                    }
                } else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        AudioItem nowPlayingItem = this.playlist.getCurrentItem();
                        shareText = buildNowPlayingText(nowPlayingItem);
                    }
                }
                String submessage = "";
                if (shareText.length() == 0) {
                    shareText = AppUtils.getAppName(this, fallbackTitleRes);
                    submessage = getString(R.string.listening_to, shareText);
                } else {
                    submessage = shareText;
                }
                // A plain-text ACTION_SEND intent is started directly, without a chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                String textMimeType = "text/plain";
                shareIntent.setType(textMimeType);
                String extraSubject = Intent.EXTRA_TEXT;
                shareIntent.putExtra(extraSubject, submessage);
                startActivity(shareIntent);
                handled = true;
                break;
            // The list position is saved first, so updateTrackList can scroll back to it after the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                String eventName = Radio99698.getAnalyticsEventName();
                String title = getActivityTitleForAnalytics();
                break;
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.no_current_track, duration).show();
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String shuffleMessage = null;
                setShuffleMode(shuffleMode, shuffleMessage);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                shuffleMessage = null;
                setShuffleMode(shuffleMode, shuffleMessage);
                break;
            // Each repeat choice applies only when a playlist exists, and passes no message, so no
            // toast is shown.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String repeatMessage = null;
                    setRepeatMode(repeatMode, repeatMessage);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String repeatMessage = null;
                    setRepeatMode(repeatMode, repeatMessage);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String repeatMessage = null;
                    setRepeatMode(repeatMode, repeatMessage);
                    handled = true;
                    break;
                }
                break;
            // The stop request is sent only with a bound service, but the item counts as handled
            // either way.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState then records
                // the dialog as closed.
                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                });
                infoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                });
                dialog = infoBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog with a task running cancels the task with
                // interruption allowed and clears the pending item. It also removes the dialog, so
                // the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * For the info dialog, each section shows with its heading and divider only when its text is
     * non-empty. For the progress dialog, this is where the fetch starts, driven by pendingItem. A
     * new fetch therefore begins whenever that dialog is prepared with an item pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows track_has_no_title rather than hiding the title.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                int descriptionTextId = R.id.description_text;
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(descriptionTextId);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    // 0 and 8 are View.VISIBLE and View.GONE, the same values the other sections
                    // use by name.
                    int viewId = 0;
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(viewId);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(viewId);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(viewId);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout has been done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio99698.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    int viewId = 8;
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(viewId);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(viewId);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(viewId);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch stream metadata unless their URI equals lastBadHtml, in which
            // case the info dialog opens at once with TrackInfo2.empty(). Asset items read their
            // file descriptor, and any other item fetches from its URI. Each task is built around
            // a listener or callback that holds the item.
            AudioItem targetItem = pendingItem;
            if (targetItem != null) {
                if (targetItem.type.isLiveStream()) {
                    String htmlOrError = targetItem.uri;
                    if (isNewHtml(htmlOrError)) {
                        pendingItem = targetItem;
                        Radio99698TrackLoadListener loadListener = new Radio99698TrackLoadListener(this, targetItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(loadListener);
                        loadTask = streamInfoTask;
                        String[] pageParams = new String[] { htmlOrError };
                        streamInfoTask.execute(pageParams);
                        return;
                    }
                    showTrackInfo(targetItem, TrackInfo2.empty());
                    return;
                }
                pendingItem = targetItem;
                TrackInfoCallback infoCallback = new ShowTrackInfoCallback(this, targetItem);
                // Asset items open a file descriptor from the app's assets under the playlist
                // folder and hand it to AssetInfoTask.
                if (targetItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                    loadTask = assetInfoTask;
                    try {
                        String assetName = targetItem.uri;
                        // Example: folder Radio99698/radio_playlist_42 and URI song.mp3 open
                        // Radio99698/radio_playlist_42/song.mp3. A null or empty folder opens the
                        // URI as given, and without a playlist the default folder is used.
                        String rootPath = playlist != null ? playlist.folder : "Radio99698/radio_playlist_42";
                        String assetFilePath = assetName;
                        if (rootPath != null && !"".equals(rootPath)) {
                            assetFilePath = rootPath + "/" + assetName;
                        }
                        AssetManager assetManager = getAssets();
                        AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetFilePath);
                        AssetFileDescriptor[] trackInfoParams = new AssetFileDescriptor[] { assetFileDescriptor };
                        assetInfoTask.execute(trackInfoParams);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        loadTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            TrackInfoFallback trackInfoFallback = new TrackInfoFallback(this, targetItem);
                            handler.post(trackInfoFallback);
                        }
                        return;
                    }
                }
                // Any other item passes its URI to RemoteInfoTask.
                String remoteUrl = targetItem.uri;
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoCallback);
                loadTask = remoteInfoTask;
                String[] remoteParams = new String[] { remoteUrl };
                remoteInfoTask.execute(remoteParams);
                return;
            }
            // Reached only when no item is pending, so an error toast is posted instead of
            // fetching.
            if (handler != null) {
                TrackInfoErrorToast infoErrorToast = new TrackInfoErrorToast(this);
                handler.post(infoErrorToast);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. Example: with lastBadHtml null, any
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once. Then, on the handler's thread, it closes the progress
     * dialog, fills the fields and resets the scroll to the top. It sets showingTrackInfo before
     * showDialog, so onPrepareDialog sees the flag and fills the views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // 2 is TRACK_INFO_DIALOG.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track-info fields from an item and its optional stream metadata. Metadata is
     * compared by reference with TrackInfo2.empty(), so only that exact instance counts as no
     * metadata. With a song title present, the dialog title is the item title, a blank line, then
     * the song title. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getDescription() : item.title;
            // A non-zero status reads as online. Listener counts, peak, maximum and bitrate
            // follow, each on its own line.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The keys here match those read in onCreate. pendingItem is written only when set, and the
     * scroll offset only from a showing dialog's scroll view; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (this.pendingItem != null) {
            AudioItem pendingItem = this.pendingItem;
            String key = "GettingTrackInfo";
            savedState.putParcelable(key, pendingItem);
        }
        savedState.putString("LastBad7Html", this.lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        int scrollViewId;
        View scrollView;
        if (this.showingTrackInfo && this.trackInfoView != null && (scrollView = this.trackInfoView.findViewById(scrollViewId = R.id.scrollview)) != null) {
            int scrollY = scrollView.getScrollY();
            this.trackInfoScrollY = scrollY;
            String key = "TrackInfoScrollY";
            savedState.putInt(key, scrollY);
        }
        savedState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedState.putString("TrackInfoYear", this.trackInfoYear);
        savedState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", this.trackInfoDescription);
        String key = "StartProgressWhenActionReady";
        boolean progressWhenReady = this.progressWhenReady;
        savedState.putBoolean(key, progressWhenReady);
        key = "NeedRefreshAction";
        boolean refreshNeeded = this.refreshNeeded;
        savedState.putBoolean(key, refreshNeeded);
        key = "PlaylistIsExpandable";
        boolean playlistExpandable = this.playlistExpandable;
        savedState.putBoolean(key, playlistExpandable);
        key = "StatusText";
        String statusText = this.statusText;
        savedState.putString(key, statusText);
    }

    /**
     * The list position, player state and current index are written on every pause, so a later
     * updateTrackList can restore the scroll.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.configurationRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Applies only to expandable playlists: the ad is refreshed and the manager's recorded status
     * decides the action. EXPANDED re-expands from the resources, and SAVED reloads the file with
     * a one-day age. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        boolean playlistExpandable = this.playlistExpandable;
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio99698_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * The START intent carries player type 3, and the bind uses flag 1, Context.BIND_AUTO_CREATE,
     * so the service is created for the binding. Each receiver is registered only when its field
     * is null, and onStop nulls them, so no receiver is registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent startIntent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, audioConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter bindFilter8 = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            String nowPlayingAction = "com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED";
            bindFilter8.addAction(nowPlayingAction);
            String positionChangedAction = "com.ixlevan.usanews.broadcast.POSITION_CHANGED";
            bindFilter8.addAction(positionChangedAction);
            String trackChangedAction = "com.ixlevan.usanews.broadcast.TRACK_CHANGED";
            bindFilter8.addAction(trackChangedAction);
            String errorAction = "com.ixlevan.usanews.broadcast.ERROR";
            bindFilter8.addAction(errorAction);
            bindFilter8.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            AudioServiceReceiver audioServiceReceiver = this.audioServiceReceiver;
            if (audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, bindFilter8);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            String ringtoneErrorAction = "com.ixlevan.usanews.SetRingtoneService.ERROR";
            filter.addAction(ringtoneErrorAction);
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            SetRingtoneReceiver ringtoneReceiver = this.ringtoneReceiver;
            if (ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlevan.usanews.Radio99698.PlaylistManager.broadcast.PLAYLIST_LOADED");
            String action = "com.ixlevan.usanews.Radio99698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            playlistFilter.addAction(action);
            action = "com.ixlevan.usanews.Radio99698.PlaylistManager.broadcast.PLAYLIST_SAVED";
            playlistFilter.addAction(action);
            action = "com.ixlevan.usanews.Radio99698.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            playlistFilter.addAction(action);
            action = "com.ixlevan.usanews.Radio99698.PlaylistManager.broadcast.ERROR";
            playlistFilter.addAction(action);
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            PlaylistManagerReceiver playlistReceiver = this.playlistReceiver;
            if (playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // onStop keeps audioService, so the controls refresh here from the previous reference
        // before the new connection arrives.
        updatePlaybackUi();
    }

    /**
     * The playlist is saved only when the manager is not already saving or expanding. An unbind
     * also follows a request whose connection has not arrived yet, because bindService was already
     * issued.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio99698_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Any running cache pass is cancelled and dropped.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The blinking and the progress updates stop while the screen is away. onStart and
        // onServiceConnected start them again through updatePlaybackUi and the paused check.
        stopBlinking();
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(progressUpdater);
        }

        // Dropping the held title view and seek bar forces fresh lookups. A null trackTitleView
        // also makes the next updatePlaybackUi copy the service's now-playing text.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running fetch and drops the pending item and the service reference before the
     * superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    // Service-related methods

    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist. The title is copied from the service
        // only when trackTitleView is null, which playTrack and onStop arrange; otherwise
        // broadcasts keep it current. The time shows the position, or 0:00 for -1 or for no
        // current track, and the progress loop restarts while playing.
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        if (currentTimeView != null) {
                            long delayMillis = 1000;
                            // Any pending run is removed first, so only one loop runs.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, delayMillis);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                updatePlayButtons(playing);
            }
        }
    }

    /**
     * Asks the manager service to load Radio99698_playlist.json, passing msMaxAge.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies, the
     * latter by expanding.
     */
    private void loadPlaylist(long msMaxAge) {
        String playlistFilename = "Radio99698_playlist.json";
        Intent loadIntent = new Intent("com.ixlevan.usanews.Radio99698.PlaylistManager.action.LOAD", null, this, Radio99698_PlaylistManager.class);
        loadIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", msMaxAge);
        startService(loadIntent);
    }

    /**
     * The playlist does not travel in the intent; it is handed to the manager through
     * setLoadedPlaylist just before the SAVE request starts.
     */
    private void savePlaylist() {
        String playlistFilename = "Radio99698_playlist.json";
        Intent saveIntent = new Intent("com.ixlevan.usanews.Radio99698.PlaylistManager.action.SAVE", null, this, Radio99698_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", playlistFilename);
        Radio99698_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Unlike the build in onCreate, the expander gets no tracks here; the four resource ids go in
     * the intent, with SAVE_AFTER_EXPANDING set. The template playlist reaches the manager through
     * setLoadedPlaylist. The spinner starts right away and is stopped by the EXPANDED or
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlevan.usanews.Radio99698.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99698_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        Playlist.PlaylistExpander configuredExpander = expander;
        String rootFolder = "Radio99698/radio_playlist_42";
        configuredExpander.folder = rootFolder;
        Playlist.ExpansionMode expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        configuredExpander.expansionMode = expansionMode;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        configuredExpander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        configuredExpander.repeatMode = repeatMode;
        String ownerTag = getClass().getName();
        configuredExpander.id = ownerTag;
        Playlist builtPlaylist = configuredExpander.build();
        Radio99698_PlaylistManager.setLoadedPlaylist(builtPlaylist);
        int filesResId = R.array.Radio99698_track_files;
        expandIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", filesResId);
        int titlesResId = R.array.Radio99698_track_titles;
        expandIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        int descriptionsResId = R.array.Radio99698_track_descriptions;
        expandIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        int typesResId = R.array.Radio99698_track_types;
        expandIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        String playlistFilename = "Radio99698_playlist.json";
        expandIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", playlistFilename);
        boolean saveAfterExpand = true;
        expandIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpand);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then restores the
     * saved scroll. Autoplay follows the same rule as onServiceConnected, but only with a bound
     * service; without one the requests wait for onServiceConnected. Example: autoPlayTrack 3 with
     * a stopped service plays track 3 and clears both requests, while a service paused on this
     * same playlist plays nothing.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter playlistAdapter;
        if (recyclerView.getAdapter() == null) {
            int defaultLayoutResId = R.layout.audio_list_row_radio99698;
            playlistAdapter = new PlaylistAdapter(this, this, this, playlist, defaultLayoutResId);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                int trackIndex;
                boolean samePlaylist;
                if (autoPlayTrack >= 0) {
                    trackIndex = autoPlayTrack;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(trackIndex);
                    }
                    autoPlayTrack = -1;
                } else if (!startPlayback) {
                    return;
                } else {
                    trackIndex = 0;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(trackIndex);
                    }
                }
                startPlayback = false;
            }
        }
    }

    /**
     * Moves this playlist's cursor, then looks the item up through the adapter; an index the
     * adapter has no item for ends here. The service gets the playlist and a PLAY request with the
     * index, and dropping the title view makes the next refresh reload the title. Without a
     * binding, the same PLAY intent is used to bind, and the UI refresh waits for
     * onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        Playlist newPlaylist = playlist;
        if (newPlaylist != null) {
            newPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                String startAction = audioService.getPlayAction();
                Intent startIntent = new Intent(startAction, null, this, audioService.getClass());
                String indexExtra = "com.ixlevan.usanews.extra.TRACK_INDEX";
                startIntent.putExtra(indexExtra, trackIndex);
                startService(startIntent);
                trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceBindRequested = true;
                    bindService(startIntent, audioConnection, 1);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist and the service's playlist, then stores it by name under
     * PLAYLIST_MODE; commit writes synchronously. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences localPreferences = getPlayerPreferences();
        if (localPreferences != null) {
            SharedPreferences.Editor editor = localPreferences.edit();
            if (editor != null) {
                String str3 = "PLAYLIST_MODE";
                String name = shuffleMode.name();
                editor.putString(str3, name);
                editor.commit();
            }
        }
        boolean hasMessage = false;
        if (message != null) {
            hasMessage = message.length() > 0;
        }
        if (hasMessage) {
            showToast(message);
        }
    }

    /**
     * One preferences file, opened in private mode (0), holds both PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.ixlevan.usanews.AudioActivity", 0);
    }

    /**
     * A stored name wins. Otherwise the mode comes from this playlist, then from the service, and
     * finally SEQUENTIAL. Example: nothing stored, no playlist and no service give SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences localPreferences = getPlayerPreferences();
        String storedMode = localPreferences != null ? localPreferences.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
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
     * Reads listIndex from this activity's own preferences, 0 when absent, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences listPreferences = getPreferences(0);
        if (listPreferences != null) {
            int listIndex = listPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, and stores -1 (no row fully visible) as 0. The
     * playlist's player-state name and current index go into the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences listPreferences = getPreferences(0);
            if (listPreferences != null) {
                SharedPreferences.Editor editor = listPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * statusText is updated even when no title view is found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            int id = R.id.track_title;
            trackTitleView = (TextView) findViewById(id);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The lookup is lazy and the view is kept. onStop nulls the title view and seek bar but not
     * this one.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            int timeViewId = R.id.time_current;
            currentTimeView = (TextView) findViewById(timeViewId);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Looks up the seek bar if none is held, zeroes it and shows 0:00. This is the only place the
     * seek bar is looked up, so it stays null until the first Stopped state.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = Radio99698.getAnalyticsEventName();
        String title = getActivityTitleForAnalytics();
    }

    /**
     * Each added entry uses the row position as its id and a group as its action: 6 info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads both
     * back. Info is offered only for a non-null item, and ringtone also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // Positions outside the playlist get no menu entries at all.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    String title = item.title;
                    menu.setHeaderTitle(title);
                    int group = 6;
                    int order = 0;
                    int trackInfoTitleRes = R.string.audio_context_menu_track_info;
                    menu.add(group, position, order, trackInfoTitleRes);
                } else {
                    int trackTitleRes = R.string.audio_context_menu_title;
                    menu.setHeaderTitle(trackTitleRes);
                }
                if (ringtoneEnabled) {
                    boolean telephonyPresent = hasTelephony();
                    if (telephonyPresent) {
                        int group = 1;
                        int order = 0;
                        int ringtoneTitleRes = R.string.audio_context_menu_ringtone;
                        menu.add(group, position, order, ringtoneTitleRes);
                    }
                }
                if (notificationEnabled) {
                    int group = 2;
                    int order = 0;
                    int notificationTitleRes = R.string.audio_context_menu_notification_sound;
                    menu.add(group, position, order, notificationTitleRes);
                }
                if (alarmEnabled) {
                    int group = 3;
                    int order = 0;
                    int alarmTitleRes = R.string.audio_context_menu_alarm_sound;
                    menu.add(group, position, order, alarmTitleRes);
                }
                if (shareEnabled) {
                    int group = 4;
                    int order = 0;
                    int shareTitleRes = R.string.audio_context_menu_share;
                    menu.add(group, position, order, shareTitleRes);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 means no row and goes to the superclass. The
        // group selects the action, and every handled group returns true even when its
        // preconditions fail.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Groups 1 to 3 take the write-settings step first when that permission is
                    // missing, then the storage step. requestStoragePermission finishes by setting
                    // the sound.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                // Sharing a row uses buildNowPlayingText, and an empty result shares listening_to
                // around the app name instead.
                case 4:
                    if (shareEnabled) {
                        Intent startIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String menuTitle = buildNowPlayingText(shareItem);
                                String shareTitle;
                                if (menuTitle.length() == 0) {
                                    String fallbackTitle = AppUtils.getAppName(this, fallbackTitleRes);
                                    shareTitle = getString(R.string.listening_to, fallbackTitle);
                                } else {
                                    shareTitle = menuTitle;
                                }
                                startIntent = new Intent(Intent.ACTION_SEND);
                                String textMime = "text/plain";
                                startIntent.setType(textMime);
                                startIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (startIntent != null) {
                            startActivity(startIntent);
                        }
                    }
                    return true;
                // Records the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            pendingItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                // Download with autoplay, for downloadable items that are not live streams. A PLAY
                // intent carries the index, player type 3, playlist id, manager prefix, optional
                // title and a PendingIntent that reloads Radio99698_playlist.json. It is wrapped
                // in its own PendingIntent and goes to the bound cache service, or otherwise in a
                // DOWNLOAD intent. Each PendingIntent gets its own code from RequestCodes.next().
                case 11:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist overridePlaylist = playlist;
                            String trackTitle = cacheItem.title;
                            Intent trackIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                            trackIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", position);
                            trackIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                            if (overridePlaylist != null) {
                                trackIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", overridePlaylist.id);
                            }
                            trackIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99698_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                trackIntent.putExtra("com.ixlevan.usanews.extra.TITLE", trackTitle);
                            }
                            Intent playlistLoadIntent = Radio99698_PlaylistManager.createLoadIntent(this, "Radio99698_playlist.json");
                            trackIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, trackIntent, 0);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(cacheItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", cacheItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                Radio99698.getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                // Download without autoplay, under the same item checks as group 11.
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(downloadItem.uri);
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(position);
                        if (cancelItem != null) {
                            String uri = cancelItem.uri;
                            audioCacheService.cancelDownload(uri);
                        }
                    }
                    return true;
                // Both groups play the row.
                case 14:
                case 15:
                    playTrack(position);
                    Radio99698.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current index.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean pausable = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position);
                        if (pausable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean stoppable = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position);
                        if (stoppable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;
                // For the current row, playback stops and the saved position resets to 0. For any
                // other row only the position resets, which needs the bound cache service. The
                // list is redrawn when either one happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean stoppable = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position);
                        boolean listChanged = false;
                        if (!stoppable) {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                listChanged = true;
                            }
                        } else {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            listChanged = true;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the row's cached file through the bound service, or with a DELETE intent
                // when none is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            if (audioCacheService == null) {
                                String deleteAction = "com.ixlevan.usanews.AudioCache.action.DELETE";
                                Intent deleteIntent = new Intent(deleteAction, null, getApplicationContext(), AudioCacheService.class);
                                String downloadUri = deleteItem.uri;
                                deleteIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", downloadUri);
                                startService(deleteIntent);
                            } else {
                                String downloadUri2 = deleteItem.uri;
                                audioCacheService.deleteFile(downloadUri2);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their labels, and any other value throws. Example: 3 gives
     * "Invalid type: 3", which is why menu group 3 is turned into type 4 before it reaches here.
     */
    private String getRingtoneTypeLabel(int type) {
        int titleRes;
        if (type == 1) {
            titleRes = R.string.ringtone;
        } else if (type == 2) {
            titleRes = R.string.notification_sound;
        } else if (type == 4) {
            titleRes = R.string.alarm_sound;
        } else {
            String illegalArgumentExceptionStr = "Invalid type: ".concat(String.valueOf(type));
            throw new IllegalArgumentException(illegalArgumentExceptionStr);
        }
        return getString(titleRes);
    }

    /**
     * Play hands this playlist to the service and requests its current index; pause and stop only
     * forward requests. Prev and next go to the service when it holds this playlist, and otherwise
     * only move the local cursor and redraw the list. Shuffle toggles, and repeat cycles through
     * OFF, ONE_TRACK and ALL_TRACKS, each change with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    String indexExtra = "com.ixlevan.usanews.extra.TRACK_INDEX";
                    // Without a playlist the index sent is 0; otherwise it is the playlist's
                    // current index as is.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(indexExtra, trackIndex);
                    playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    String eventName = Radio99698.getAnalyticsEventName();
                    String title = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String pauseAction = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying is true only with a bound service, so the service is non-null
                // in these branches.
                if (isPlaylistPlaying()) {
                    String prevAction = audioService.getPreviousAction();
                    Intent prevIntent = new Intent(prevAction, null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int errorMessageResId = R.string.error_no_playlist;
                        Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    String nextAction = audioService.getNextAction();
                    Intent nextIntent = new Intent(nextAction, null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                        playlist.moveToNext(advanceReason);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int dialogTitleRes = R.string.error_no_playlist;
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, dialogTitleRes, duration).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on and switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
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
     * The service is updated before the playlist. The mode is stored by name under REPEAT_MODE
     * with a synchronous commit, and a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences localPreferences = getPlayerPreferences();
        if (localPreferences != null) {
            SharedPreferences.Editor editor = localPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        boolean hasMessage = false;
        if (message != null) {
            hasMessage = message.length() > 0;
        }
        if (hasMessage) {
            showToast(message);
        }
    }

    /**
     * Acts only when the time view is known; it then leaves the time visible, whatever phase the
     * blink was in.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Wraps the title in listening_to, adding any non-empty album, artist and year in
     * parentheses and the URI when it is shareable. Example: title "Jazz", album "Blue", no
     * artist and year "1959" give "Jazz (Blue, 1959)" before wrapping. An item
     * without a title uses its URI. A null item, or one with neither title nor URI, gives an
     * empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String tempTitle = item.title;
            if (tempTitle != null && tempTitle.length() > 0) {
                String bitrateOrChannels = item.album;
                String sampleRate = item.artist;
                String frequency = item.year;
                boolean hasBitrate = bitrateOrChannels != null && bitrateOrChannels.length() > 0;
                boolean hasChannels = sampleRate != null && sampleRate.length() > 0;
                boolean hasFrequency = frequency != null && frequency.length() > 0;
                if (hasBitrate || hasChannels || hasFrequency) {
                    String open = " (";
                    tempTitle = tempTitle + open;
                    if (hasBitrate) {
                        tempTitle = tempTitle + bitrateOrChannels;
                        if (hasChannels) {
                            String separator = ", ";
                            tempTitle = tempTitle + separator;
                            tempTitle = tempTitle + sampleRate;
                        }
                        if (hasFrequency) {
                            String separator2 = ", ";
                            tempTitle = tempTitle + separator2;
                            tempTitle = tempTitle + frequency;
                        }
                    } else {
                        if (hasChannels) {
                            tempTitle = tempTitle + sampleRate;
                            if (hasFrequency) {
                                String separator3 = ", ";
                                tempTitle = tempTitle + separator3;
                                tempTitle = tempTitle + frequency;
                            }
                        } else {
                            if (hasFrequency) {
                                tempTitle = tempTitle + frequency;
                            }
                        }
                    }
                    String close = ")";
                    tempTitle = tempTitle + close;
                }
                if (item.hasShareableUri()) {
                    if (tempTitle.length() > 0) {
                        String space = " ";
                        tempTitle = tempTitle + space;
                    }
                    String urlString = item.uri;
                    tempTitle = tempTitle + urlString;
                }
                title = tempTitle;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions the check is skipped and true
     * is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If the permission is
        // now granted and a request is pending, the storage step continues it; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                int requestedRingtoneType = pendingRingtoneType;
                if (requestedRingtoneType != -1) {
                    int requestedTrackIndex = pendingTrackIndex;
                    if (requestedTrackIndex != -1) {
                        requestStoragePermission(requestedRingtoneType, requestedTrackIndex);
                    }
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request and shows the explanation. The positive button (-1) opens this package's
     * write-settings screen for result 50. The negative button (-2), any other button or a cancel
     * drops the request.
     */
    private void requestWriteSettingsPermission(int requestedRingtoneType, int requestedTrackIndex) {
        pendingRingtoneType = requestedRingtoneType;
        pendingTrackIndex = requestedTrackIndex;
        String permissionExplanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onOkOrCancelClicked = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface iface, int which) {
                switch (which) {
                    case -2:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        String writeSettingsAction = "android.settings.action.MANAGE_WRITE_SETTINGS";
                        Intent permissionIntent = new Intent(writeSettingsAction);
                        // The package URI opens the settings page for this application directly.
                        String packageUriString = "package:com.ixlevan.usanews";
                        Uri packageUri = Uri.parse(packageUriString);
                        permissionIntent.setData(packageUri);
                        int requestCodeWriteSettings = 50;
                        startActivityForResult(permissionIntent, requestCodeWriteSettings);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelClicked = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(permissionExplanation, onOkOrCancelClicked, onCancelClicked);
    }

    /**
     * Without storage permission, the system request is made either after a rationale dialog or at
     * once; its request code is the menu group, which onRequestPermissionsResult switches on. With
     * permission, the group maps to a ringtone type and the sound is set at once. Example: group 3
     * becomes type 4, the alarm sound.
     */
    private void requestStoragePermission(int requestedRingtoneType, int requestedTrackIndex) {
        pendingRingtoneType = requestedRingtoneType;
        pendingTrackIndex = requestedTrackIndex;
        String writePermissionString = "android.permission.WRITE_EXTERNAL_STORAGE";
        int noPermission = ContextCompat.checkSelfPermission(this, writePermissionString);
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (noPermission != 0) {
            // When the platform asks for a rationale, the explanation comes first, and its OK then
            // issues the same system request.
            boolean shouldShowPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, writePermissionString);
            String[] permissions;
            if (shouldShowPermissionRationale) {
                String permissionExplanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onOkOrCancelClicked = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface iface, int which) {
                        switch (which) {
                            case -2:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1:
                                String writePermissionString = "android.permission.WRITE_EXTERNAL_STORAGE";
                                String[] permissions = new String[] {writePermissionString};
                                int requestType = pendingRingtoneType;
                                ActivityCompat.requestPermissions(Radio99698.this, permissions, requestType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelClicked = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(permissionExplanation, onOkOrCancelClicked, onCancelClicked);
            } else {
                permissions = new String[] {writePermissionString};
                requestedRingtoneType = pendingRingtoneType;
                ActivityCompat.requestPermissions(this, permissions, requestedRingtoneType);
            }
        } else {
            int ringtoneType = 2;
            // ringtoneType starts at 2. Only groups 1 to 3 call setTrackAsRingtone, and any other
            // group only clears the request.
            switch (requestedRingtoneType) {
                case 1:
                    int ringtoneWriteSettingsType = 1;
                    setTrackAsRingtone(requestedTrackIndex, ringtoneWriteSettingsType);
                    break;
                case 2:
                    ringtoneType = 2;
                    setTrackAsRingtone(requestedTrackIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = 4;
                    setTrackAsRingtone(requestedTrackIndex, ringtoneType);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * requestCode is the menu group from requestStoragePermission. A first result of 0 means
     * granted, and groups 1, 2 and 3 set types 1, 2 and 4. The pending request is cleared
     * afterwards for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                boolean permissionGranted = grantResults.length > 0 && grantResults[0] == 0;
                if (permissionGranted) {
                    int ringtoneWriteSettingsType = 1;
                    int ringtoneTrackPosition = pendingTrackIndex;
                    setTrackAsRingtone(ringtoneTrackPosition, ringtoneWriteSettingsType);
                }
                break;
            case 2:
                permissionGranted = grantResults.length > 0 && grantResults[0] == 0;
                if (permissionGranted) {
                    int ringtoneWriteSettingsType = 2;
                    int ringtoneTrackPosition = pendingTrackIndex;
                    setTrackAsRingtone(ringtoneTrackPosition, ringtoneWriteSettingsType);
                }
                break;
            case 3:
                permissionGranted = grantResults.length > 0 && grantResults[0] == 0;
                if (permissionGranted) {
                    int ringtoneWriteSettingsType = 4;
                    int ringtoneTrackPosition = pendingTrackIndex;
                    setTrackAsRingtone(ringtoneTrackPosition, ringtoneWriteSettingsType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the button index.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onOkOrCancelClicked, DialogInterface.OnCancelListener onCancelClicked) {
        AlertDialog.Builder permissionBuilder = new AlertDialog.Builder(this);
        permissionBuilder.setMessage(message).setPositiveButton(android.R.string.ok, onOkOrCancelClicked).setNegativeButton(android.R.string.cancel, onOkOrCancelClicked).setOnCancelListener(onCancelClicked).create().show();
    }

    /**
     * Returns true when no TelephonyManager is available or its phone type is not 0,
     * PHONE_TYPE_NONE. Example: a device without a radio reporting PHONE_TYPE_NONE gives false,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        String phoneServiceName = "phone";
        TelephonyManager tm = (TelephonyManager) getSystemService(phoneServiceName);
        boolean hasTelephony = tm == null || tm.getPhoneType() != 0;
        return hasTelephony;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony when the type is 1. Each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
        boolean externalStorageMounted = isExternalStorageMounted();
        if (externalStorageMounted) {
            AudioItem currentItem = null;
            if (playlist != null) {
                boolean foundItem = playlist.isValidIndex(trackIndex);
                if (foundItem) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (currentItem != null) {
                    // A live stream cannot be set as a sound; the toast names the requested type
                    // through getRingtoneTypeLabel.
                    boolean rememberExtGroup = currentItem.type.isLiveStream();
                    if (rememberExtGroup) {
                        String type = getRingtoneTypeLabel(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, type);
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, message, duration).show();
                    } else {
                        boolean telephony = hasTelephony();
                        // Only the ringtone, type 1, needs telephony; notification and alarm
                        // sounds go ahead on any device.
                        if (!telephony && ringtoneType == 1) {
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            String itemExtra = "com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM";
                            setRingtoneIntent.putExtra(itemExtra, currentItem);
                            String folderExtra = "com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER";
                            String audioFolder = playlist.folder;
                            setRingtoneIntent.putExtra(folderExtra, audioFolder);
                            String typeExtra = "com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE";
                            setRingtoneIntent.putExtra(typeExtra, ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    int errorRes = R.string.error_could_not_get_selected_item;
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, errorRes, duration).show();
                }
            } else {
                int errorRes = R.string.error_no_playlist;
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, errorRes, duration).show();
            }
        } else {
            String type = getRingtoneTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, type);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, message, duration).show();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String mounted = "mounted";
        String externalStorageState = Environment.getExternalStorageState();
        return mounted.equals(externalStorageState);
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file at the path the service
     * gives for that name.
     */
    private boolean isCachedFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and then
     * reused.
     */
    private void showToast(String message) {
        if (message != null) {
            boolean hasMessage = message.length() > 0;
            if (hasMessage) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The tint comes from textColor or, for -1, from the toolbar theme's primary color; when that
     * theme attribute does not resolve, tintColor keeps its previous value. The alternate tint is
     * the theme accent computed with the tint, falling back to the tint. The tint then colors the
     * play, pause and stop icons and the title and time texts.
     */
    private void applyThemeColors(int textColor) {
        if (textColor != -1) {
            tintColor = textColor;
        } else {
            int toolbarThemeAttrRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrRes != 0) {
                textColor = ThemeUtils.getPrimaryColor(this, toolbarThemeAttrRes);
                tintColor = textColor;
            }
        }
        alternateTintColor = tintColor;
        int toolbarThemeAttrRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttrRes != 0) {
            textColor = ThemeUtils.getAccentColor(this, toolbarThemeAttrRes, tintColor);
            alternateTintColor = textColor;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(tintColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(tintColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Compares playlists only. It is true whenever the service holds a list that isSamePlaylist
     * matches, whether that list is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                playing = true;
            }
        }
        return playing;
    }

    /**
     * Pause shows and play hides only when playing is true and the service holds this playlist;
     * every other case shows play and hides pause. Buttons not yet held are looked up first.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playingAndPlaylist = playing && isPlaylistPlaying();
        if (playButton == null) {
            int id = R.id.play;
            playButton = (ImageButton) findViewById(id);
        }
        if (playButton != null) {
            int visibility = 8;
            if (playingAndPlaylist) {
                playButton.setVisibility(visibility);
            } else {
                int visibility1 = 0;
                playButton.setVisibility(visibility1);
            }
        }
        if (pauseButton == null) {
            int checkId = R.id.pause;
            pauseButton = (ImageButton) findViewById(checkId);
        }
        if (pauseButton != null) {
            if (playingAndPlaylist) {
                int visibility = 0;
                pauseButton.setVisibility(visibility);
            } else {
                int visibility = 8;
                pauseButton.setVisibility(visibility);
            }
        }
    }

    /**
     * Expands the refresh action view when the item exists; otherwise the request is parked in
     * progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The parked request is cleared in every case, so a spinner requested before the menu existed
     * is dropped too.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activeService = audioService.getPlaylist();
            if (activeService != null) {
                // The identity test is against the field playlist, which both receiver callers
                // have already set to newPlaylist before calling here. When the service already
                // holds that very object, the index search is skipped and only the playback state
                // is copied across.
                if (!activeService.equals((Object) playlist)) {
                    // When the service's list is a different playlist, the method returns here and
                    // the service's playlist stays unchanged.
                    if (!activeService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise that item is searched in the new list by indexOf,
                    // then by URI. Example: an item at index 4 of the old list and index 2 of the
                    // new one sets index 2. An item that cannot be found leaves the new list's
                    // index as it was.
                    int newIndex = activeService.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(activeService.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            newIndex = newPlaylist.indexOf(currentAudioItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes the service's playback state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns manager broadcasts into screen updates. LOADED and EXPANDED adopt the manager's
     * playlist with repeat off and the stored shuffle mode, reconcile it with the service and
     * redraw the list; LOADED also saves it again. NOT_LOADED starts an expansion, an ERROR with
     * ERROR_EXPANDING stops the spinner, and SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String actionPlaylistLoaded = "com.ixlevan.usanews.Radio99698.PlaylistManager.broadcast.PLAYLIST_LOADED";
            boolean playlistLoadedResult = actionPlaylistLoaded.equals(action);
            // otherId stays 1 only when a service is bound and holds either no playlist or this
            // same playlist; the service is then given the new list directly. Example: a service
            // playing another screen's list sets it to 0, so that list is left alone.
            int otherId = 1;
            if (playlistLoadedResult) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    otherId = 0;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio99698_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    savePlaylist();
                    if (otherId != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap the controls refresh, and the time blinks if the service is
                    // paused on this list.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // A playlist that could not be loaded is rebuilt from the resources through an
            // expansion.
            if ("com.ixlevan.usanews.Radio99698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlevan.usanews.Radio99698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    otherId = 0;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newExpandedPlaylist = Radio99698_PlaylistManager.getLoadedPlaylist();
                if (newExpandedPlaylist != null) {
                    playlist = newExpandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    if (otherId != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED passes through with nothing to do; only ERROR reads the STATUS extra.
            if (!"com.ixlevan.usanews.Radio99698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usanews.Radio99698.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = "com.ixlevan.usanews.PlaylistManager.extra.STATUS";
                String playlistStatusString = intent.getStringExtra(statusName);
                if (playlistStatusString != null) {
                    // Only ERROR_EXPANDING stops the spinner; other error statuses change nothing
                    // on screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every service broadcast unless the service holds this playlist. STATE_CHANGED
     * updates buttons, blinking and progress for each state and redraws the list. POSITION_CHANGED
     * moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean inPlaylist = isPlaylistPlaying();
            if (!inPlaylist) {
                return;
            }
            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button early, clears the progress and takes the
                    // title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the progress and blanks the title, unless the title already
                    // reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the progress loop through updatePlaybackUi and ends any
                    // blinking; Paused shows the play button and starts blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn, so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only when one is held; the time text is set either way.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text is blanked while the
                // service is stopped, unless the title already reads no_track, so a stopped player
                // does not show the last track name.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED passes through with nothing to do, and an ERROR with a null message
            // leaves the title as is.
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
     * Background pass that reconciles cache records with the playlist and the files on disk, and
     * returns true when any record changed. It reaches the playlist and services through the
     * activity field, which has to be set before execute. onPostExecute redraws the list only for
     * an uncancelled run that changed something.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio99698 activity;

        @Override
        protected final Object doInBackground(Object[] paramsArray) {
            Playlist parentPlaylist = activity.playlist;
            boolean updated = false;
            if (parentPlaylist != null && activity.audioCacheService != null) {
                // Both flags read the same connectivity state: a file counts as usable only while
                // connected, and queued downloads start only then.
                boolean cacheAvailable = NetworkState.isConnected();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // playingThis decides whether the service's current item is compared;
                    // otherwise items are compared with AudioItem.empty(), so no row counts as the
                    // current one.
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    updated = false;
                    // Cancellation is checked before each item, so a cancelled pass stops between
                    // items.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean sameTrack = item.isSameAs(playItem);
                            // For a tracked item, a complete record whose file is not usable
                            // becomes incomplete. A DOWNLOADED record becomes complete if its file
                            // is usable and NONE otherwise. A QUEUED downloadable non-live item
                            // starts downloading, and a PLAYING or STREAMING record that is not
                            // the service's current item becomes STOPPED.
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.complete) {
                                    if (!(cacheAvailable && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !sameTrack)) {
                                    activity.audioCacheService.setCacheState(fromUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused. Example: a paused current item ends
                            // PAUSED and sets updated.
                            if (playingThis && sameTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState nextState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        nextState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        nextState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A service that is neither playing nor paused leaves the
                                    // current item's record untouched.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    nextState = CacheItem.CacheState.PAUSED;
                                }
                                service.setCacheState(fromUri, nextState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the completeness rules run, and playback
                    // states are not touched.
                    int numItems = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A complete record with a usable file is skipped, and so is a
                                // record that is neither complete nor DOWNLOADED.
                                if (cacheItem.complete) {
                                    if (cacheAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // result is the Boolean returned by doInBackground.
            Boolean updated = (Boolean) result;
            boolean cancelled = isCancelled();
            // Nothing is redrawn for a cancelled pass, for an unchanged one, or when the list view
            // is gone.
            if (!cancelled && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
