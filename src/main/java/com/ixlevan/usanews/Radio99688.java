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
 * The activity itself is the click and context-menu listener for its list rows.
 * refreshPlaylistView hands it to PlaylistAdapter as this, so row taps come back as onItemClick
 * and row long-presses come back as onCreateItemContextMenu with the row index.
 */
public class Radio99688
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity because it is static. isParentReachable delegates
     * to it with the "material" key.
     */
    private static AndromoActivity.ActivityHelper sParentReachability = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not yet filled. onCreate fills it from AppUtils.getAppNameResId. The share actions
     * pass it to AppUtils.getAppName to build the fallback share text when no track text is
     * available.
     */
    int accentColor = -1;

    private int toolbarColor;
    /**
     * Holds the kind of ringtone action waiting for a permission: 1 is ringtone, 2 is notification
     * sound and 3 is alarm sound. It doubles as the request code given to requestPermissions. It
     * is -1 when nothing is waiting.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist index of the row whose ringtone action is waiting for a permission, or
     * -1. It is set together with pendingPermissionRequest, and every path that ends or abandons
     * the request resets both fields to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * Compared with a live stream's uri by isDifferentFromLastHtml. When the two are equal,
     * onPrepareDialog skips the network fetch and shows empty stream info. It is volatile, so a
     * write from another thread is seen here, and it is saved under the "LastBad7Html" key across
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * Starts as STREAM and is overwritten in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Keeps this initial value when applyToolbarTheme cannot resolve the toolbar theme attribute.
     * The same holds for toolbarColorSecondary below.
     */
    private int toolbarColorPrimary = 0xdfffffff;
    private int toolbarColorSecondary = 0xdfffffff;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. playTrackAt reads
     * it to decide whether it still has to bind.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. This stops onStart from
     * binding a second time, and lets onStop unbind a connection that has been requested but has
     * not yet connected.
     */
    private boolean bindingRequested = false;
    /**
     * These flags gate the context menu items. As initialised here, ringtone, notification and
     * alarm are off and sharing is on. onCreateItemContextMenu checks them when it builds the
     * menu, and onContextItemSelected checks them again when it handles a choice.
     */
    private boolean ringtoneAllowed  = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * The current blink phase. Each blink tick applies it to the time text's visibility and then
     * flips it.
     */
    private boolean timerToggle = false;
    /**
     * Created while the activity is being constructed, so the runnables posted to it run on the
     * activity's main looper on a later pass.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate. It stays -1 if there is no default display.
     */
    private int displayRotation = -1;
    /**
     * The track index to start on launch, taken from the "AutoPlayTrack" intent extra. -1 means
     * none. It is reset to -1 once used so that a later reconnect does not replay it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can save it and onCreate can put it back.
     */
    private String statusText;
    /**
     * True only on a fresh start that did not come from a notification. It asks for track 0 to
     * play once the playlist and the service are both present.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu then expands it, and the flag is saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * can be expanded.
     */
    private boolean refreshAvailable;
    /**
     * Whether the track arrays describe a playlist that the manager must load or expand. When it
     * is false, onCreate builds the playlist in place and onStop and onRestart skip the manager.
     */
    private boolean playlistExpandable;
    /**
     * The playlist on screen. It is replaced by loaded or expanded playlists, and by the player's
     * own instance when onServiceConnected finds that the player already holds the same playlist.
     */
    private Playlist playlist;
    private CacheConnectionState cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The player found through the binder. onStop does not clear it; only onDestroy sets it to
     * null, so every use checks for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Raised and lowered by cacheConnection. Callers in this class check audioCacheService for
     * null instead.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * The inflated body of the track-info dialog, created once in onCreateDialog(2).
     * onPrepareDialog and onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * The vertical scroll of the track-info dialog. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is saved as a parcelable so that a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. It is saved so that
     * the dialog's fields can be restored.
     */
    boolean showingTrackInfo;
    /**
     * The running details fetch. The wait dialog's cancel, onDestroy and showTrackInfo cancel or
     * drop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Builds the share text for a track. Title "Song" with artist "A" and year "2001" gives "Song
     * (A, 2001)". With only an album "B" it gives "Song (B)". The parentheses are omitted when all
     * three are empty. A remote item gets its uri appended after a space. An item without a title
     * uses its uri alone. It is wrapped in listening_to, or empty when there is no text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String temp = item.title;
            if (temp != null && temp.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The three parts always join in the order artist, album, year, separated by ", ".
                // For example, an album "B" and a year "2001" with no artist give "Song (B,
                // 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    temp += " (";
                    if (haveArtist) {
                        temp += artist;
                        if (haveAlbum) {
                            temp += ", " + album;
                        }
                        if (haveYear) {
                            temp += ", " + year;
                        }
                    } else if (haveAlbum) {
                        temp += album;
                        if (haveYear) {
                            temp += ", " + year;
                        }
                    } else if (haveYear) {
                        temp += year;
                    }
                    temp += ")";
                }
                title = temp;
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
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
     * Ignores negative indexes, which come from rows that have no adapter position. Otherwise it
     * plays the tapped row.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each added item's id is the row index and its group id is the action. onContextItemSelected
     * reads them back the same way. Rows outside the playlist get no menu at all. A null item gets
     * the generic header and no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || ! playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony. hasTelephony reports true when no
        // TelephonyManager is available.
        if (ringtoneAllowed && hasTelephony()) {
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

    /**
     * Receives the player once bindService connects. It unwraps the service object from the
     * binder, refreshes the controls, and restarts the blink when the player is paused on this
     * playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlaybackActive()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Hands over playlists. A player with no playlist or an empty one gets this activity's
            // playlist. A player already holding the same playlist keeps it, and this activity and
            // its adapter switch to that instance so that they share its cursor and state. A
            // player busy with another non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playerPlaylist)) {
                    playlist = playerPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }

                // An explicit track index wins over the generic autoplay flag. Both are cleared so
                // a later reconnect does not play again. As in refreshPlaylistView, a player that
                // is active on this playlist is not restarted.
                boolean playlistChanged = ! (playlist.isSamePlaylist(audioService.getPlaylist()));
                // For example, a stopped player counts as idle. A player paused on some other
                // playlist is idle too. A player paused on this playlist is not idle, so its
                // paused track is not replaced.
                boolean playerIdle = audioService.isStopped() || (audioService.isPaused() && playlistChanged);
                if (autoPlayTrackIndex >= 0) {
                    if (playerIdle) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (playerIdle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only lowers the flag. audioService keeps its old reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. It selects "audio_cache.dat" first and then passes this
     * activity's own cache file name to mergeAndDeleteCache, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio99688_cache.dat");
        }

        // Drops the bound flag and cacheBinding. audioCacheService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Runs while playback is paused. Each tick flips the visibility of the current-time text, so
     * the time blinks. It does nothing until that view has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timerToggle ? View.VISIBLE : View.INVISIBLE);
                timerToggle = ! timerToggle;
            }
        }
    });

    // Refreshes the playback position once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // A position of -1 from the service is passed to the bar as -1 and shows "0:00".
                // The loop reschedules itself only while the service reports playing, so a pause
                // or stop ends it until updatePlaybackUi posts it again.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, the same loop runs on the time text view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeText.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Reuses a single Toast, so a quick series of mode changes replaces the visible message
     * instead of queueing several. Null or empty messages show nothing.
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

    /**
     * Sends the playlist to the manager through its static setCurrentPlaylist, not through the
     * intent; only the file name travels as an extra. The manager's PLAYLIST_SAVED reply needs no
     * handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlevan.usanews.Radio99688.PlaylistManager.action.SAVE",
                null,
                this,
                Radio99688_PlaylistManager.class
        );
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99688_playlist.json");
        Radio99688_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist file no older than maxAgeMillis. 86400000
     * milliseconds is 24 hours. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the second one makes PlaylistManagerReceiver expand the playlist afresh.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.ixlevan.usanews.Radio99688.PlaylistManager.action.LOAD",
                null,
                this,
                Radio99688_PlaylistManager.class
        );
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99688_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to build the playlist from the four track resource arrays and to save it
     * afterwards. It passes an empty playlist template with the folder and modes through
     * setCurrentPlaylist, and starts the refresh spinner. PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status stops the spinner again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlevan.usanews.Radio99688.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio99688_PlaylistManager.class
        );

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.folder = "Radio99688/radio_playlist_32";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the same id as the playlist built directly in onCreate, so a playlist built either
        // way carries this class name as its id.
        builder.id = getClass().getName();

        Radio99688_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99688_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99688_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99688_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99688_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99688_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshMenu();
    }

    /**
     * Attaches or updates the adapter and restores the saved scroll. It then consumes the autoplay
     * request only if the service is already connected; otherwise the request stays for
     * onServiceConnected. For example, with AutoPlayTrack 2, a playlist that arrives before the
     * service leaves index 2 pending, and the connection later plays it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio99688
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            boolean playlistReady = true;
            boolean playlistChanged;

            // A player paused on this same playlist is left paused. Either autoplay branch clears
            // autoPlayPending through playlistReady, but only the explicit-index branch resets the
            // index.
            if (autoPlayTrackIndex >= 0) {
                Playlist playerPlaylist = audioService.getPlaylist();
                playlistChanged = ! (playlist.isSamePlaylist(playerPlaylist));

                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                Playlist playerPlaylist = audioService.getPlaylist();
                playlistChanged = ! (playlist.isSamePlaylist(playerPlaylist));

                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrackAt(0);
                }
            } else {
                playlistReady = false;
            }

            if (playlistReady) {
                autoPlayPending = false;
            }
        }

    }

    /**
     * Builds the screen in this order: controls stub, buttons, list, saved state, launch intent,
     * then the playlist source. The playlist source must come last because refreshPlaylistView and
     * the autoplay decision depend on the list and the flags set before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager  = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99688_activity_title);

        // Inflates the radio controls layout into the stub. With the inflated id set to -1
        // (View.NO_ID), the inflated root keeps the id from its own layout. The stub is hidden if
        // nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View result = stub.inflate();
            if (result == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when the field is still null. updatePlayPauseButtons
        // repeats the same lazy lookup.
        if (playButton == null ) {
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

        // The layout must contain R.id.recycler, since the result is used without a null check
        // here and in several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoPending;
        boolean needLoadOrExpand;

        // A recreated activity restores the track-info fields and the menu flags. trackInfoPending
        // becomes true when the dialog was showing or a fetch was under way, and this changes the
        // maximum age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            // Puts the saved title back, but only when one was saved.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean preview = false;
        if (intent != null) {
            // An explicit track index is always honoured. A launch from a notification only
            // suppresses the generic play-first-track request.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            preview = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a first launch from the launcher gives true. A rotation gives false because
        // the bundle is present, so rotating the screen does not start playback again.
        autoPlayPending = (savedInstanceState == null && ! preview);

        // When the manager is idle, an expandable playlist is loaded with a one-day maximum age,
        // or 0 while track info is being restored. Any other playlist is built here from the
        // resource arrays and shown at once. When the manager is busy, its pending broadcast will
        // deliver the playlist, and only the flags and spinner are set here.
        if (! Radio99688_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99688_track_types, R.array.Radio99688_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                needLoadOrExpand = ! showingTrackInfo && ! trackInfoPending;
                loadPlaylist(needLoadOrExpand ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.folder = "Radio99688/radio_playlist_32";
                builder = builder.addTracks(
                        this,
                        R.array.Radio99688_track_files,
                        R.array.Radio99688_track_titles,
                        R.array.Radio99688_track_descriptions,
                        R.array.Radio99688_track_types
                );
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio99688_track_types, R.array.Radio99688_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Radio99688_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the toolbar theme attribute.
        applyToolbarTheme(-1);

    }

    /**
     * Builds the two managed dialogs. Dialog 2 is the track-info sheet; its view is inflated here
     * and kept in trackInfoView, and both OK and cancel clear showingTrackInfo so it is not
     * restored. Dialog 3 is the indeterminate wait shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
            case 3:
                ProgressDialog waitDialog = new ProgressDialog(this);
                result = waitDialog;
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and drops the pending item. removeDialog
                // discards the dialog, so the next showDialog(3) builds a fresh one and
                // onPrepareDialog starts a new fetch.
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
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
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Loads the content ad again when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the player with a START action, registers each receiver once by checking for null, and
     * refreshes the controls. audioService survives onStop, so after a restart updatePlaybackUi
     * can act before the new connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent(
                    "com.ixlevan.usanews.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.Radio99688.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99688.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99688.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio99688.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll and the current track to preferences each time the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainedInstance = false;
    }

    /**
     * An expandable playlist is saved here unless the manager is already saving or expanding it.
     * Unbinding runs whenever a bind was requested, including one that never connected.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Radio99688_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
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
        // onServiceConnected start them again through updatePlaybackUi and the paused check.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.removeCallbacks(progressUpdater);
            currentTimeText.setVisibility(View.VISIBLE);
        }

        // Dropping the cached title view makes updatePlaybackUi rewrite the title from the service
        // on the next start. The seek bar is looked up again when it is needed.
        trackTitleText = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * Cancels any details fetch and drops the item and player references before the superclass
     * tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid row, a non-live item,
     * and telephony for the ringtone type. It then hands the item, the playlist folder and the
     * RingtoneManager type to SetRingtoneService. ringtoneTypeLabel throws for any other type, and
     * it is reached only on the storage and live-stream error paths.
     */
    private void setRingtoneFromItem(int index, int which) {
        if (! isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeLabel(which)
                    ),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(
                        this,
                        getString(
                                R.string.unable_to_set_live_stream,
                                ringtoneTypeLabel(which)
                        ),
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            if (! hasTelephony() && which == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG
                ).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", which);
            startService(intent);
        } else {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
            ).show();
        }

    }

    /**
     * The menu item id is the playlist row and the group id is the action. Ringtone-type actions
     * run as a chain: the write-settings screen, then onActivityResult(50), then
     * requestStoragePermission, then onRequestPermissionsResult, then setRingtoneFromItem. Each
     * step is skipped when its permission is already held.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;

        int index = menuItem.getItemId();

        if (index != -1) {
            Intent intent = null;
            switch (menuItem.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // share
                    if (shareAllowed) {
                        // Falls back to listening_to with the app name when the item yields no
                        // text.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String message = buildNowPlayingText(item);
                                if (message.length() == 0) {
                                    message =
                                            getString(
                                                    R.string.listening_to,
                                                    AppUtils.getAppName(this,
                                                            accentColor)
                                            );
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                case 6: // track info
                    // Stores the item and opens the wait dialog. onPrepareDialog(3) then starts
                    // the matching fetch.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Queues a download that starts playback when it finishes. The PLAY intent,
                // carrying the index, playlist id, manager prefix, title and a nested
                // playlist-load PendingIntent, is wrapped in a PendingIntent. Each PendingIntent
                // gets a fresh request code from RequestCodes.next(), because with flags 0 a
                // matching code and an equal intent would return the existing PendingIntent
                // instead of a new one.
                case 11: // download with autoplay
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                            int code = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;

                            Intent playIntent = new Intent(
                                    "com.ixlevan.usanews.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            playIntent.putExtra(
                                    "com.ixlevan.usanews.extra.TRACK_INDEX",
                                    index
                            );
                            playIntent.putExtra(
                                    "com.ixlevan.usanews.extra.PLAYER_TYPE",
                                    3
                            );
                            if (currentPlaylist != null) {
                                playIntent.putExtra(
                                        "com.ixlevan.usanews.extra.PLAYLIST_ID",
                                        currentPlaylist.id
                                );
                            }

                            playIntent.putExtra(
                                    "com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio99688_PlaylistManager.getPrefix()
                            );
                            if (title != null && ! title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio99688_PlaylistManager.buildLoadIntent(
                                    this,
                                    "Radio99688_playlist.json"
                            );
                            playIntent.putExtra(
                                    "com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0
                                    )
                            );

                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this,
                                    code,
                                    playIntent,
                                    0
                            );
                            // Goes straight to the cache service when its reference is set.
                            // Otherwise it sends a DOWNLOAD intent carrying the same uri and
                            // autoplay intent.
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(
                                            item.uri,
                                            false,
                                            true,
                                            autoPlayIntent
                                    );
                                } else {
                                    intent = new Intent(
                                            "com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra(
                                            "com.ixlevan.usanews.extra.FROM_URI",
                                            item.uri
                                    );
                                    intent.putExtra(
                                            "com.ixlevan.usanews.extra.AUTOPLAY",
                                            true
                                    );
                                    intent.putExtra(
                                            "com.ixlevan.usanews.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent
                                    );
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
                // Same download path, without autoplay. Live streams and non-downloadable items
                // are ignored.
                case 12: // queue download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri);
                            } else {
                                intent = new Intent(
                                        "com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.ixlevan.usanews.extra.FROM_URI",
                                        item.uri
                                );
                                intent.putExtra(
                                        "com.ixlevan.usanews.extra.AUTOPLAY",
                                        false
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Needs the cache service reference. No intent fallback is sent.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14: // play item
                case 15: // play item
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the player holds this playlist and this row is its current
                // track. Otherwise the choice does nothing.
                case 16: // pause item
                    if (audioService != null && playlist != null) {
                        boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (playlistMatch && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop item
                    if (audioService != null && playlist != null) {
                        boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistMatch && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    break;
                // For the player's current track on this playlist, this stops playback and then
                // zeroes the stored progress. For any other row it only zeroes the progress, and
                // only when the cache service is set. The list is redrawn only when something
                // changed.
                case 18: // reset progress
                    if (audioService != null && playlist != null) {
                        boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean changed = false;
                        if (playlistMatch && playlist.isCurrentIndex(index)) {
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
                // Deletes through the bound cache service, or through a DELETE intent when its
                // reference is null.
                case 19: // delete file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(item.uri);
                            } else {
                                intent = new Intent(
                                        "com.ixlevan.usanews.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.ixlevan.usanews.extra.FROM_URI",
                                        item.uri
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups, and items with id -1, go to the superclass, and its answer
                // becomes the return value.
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Dispatches the control buttons. Play hands this playlist to the service and plays its
     * current index, or 0 when there is no playlist. Previous and next ask the service when it is
     * playing this playlist; otherwise they move the local cursor and redraw the list without
     * starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent;

                intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                intent.putExtra(
                        "com.ixlevan.usanews.extra.TRACK_INDEX",
                        (playlist != null ?
                                playlist.getCurrentIndex() : 0)
                );
                intent.putExtra(
                        "com.ixlevan.usanews.extra.PLAYER_TYPE",
                        3
                );
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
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
            if (isPlaybackActive()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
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
            // getPlaylistMode reads the saved preference first. For example, a saved "SHUFFLE"
            // makes a click store SEQUENTIAL and show the shuffle-off toast. Any mode other than
            // SEQUENTIAL switches back to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        } else if (id == R.id.indicator_repeat) {
            // A null playlist or a null mode counts as OFF, so the cycle runs OFF, then ONE_TRACK,
            // then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes the keys that onCreate reads back, and the names must match on both sides. The dialog
     * scroll is captured live only while the info dialog is showing. Otherwise TrackInfoScrollY is
     * absent and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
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
     * Fills the managed dialogs on each showDialog call. For dialog 2, each section with an empty
     * value is hidden together with its heading and rule line, and a missing title is shown as
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView info = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (info != null) {
                    info.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View label = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                info = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoArtist);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (info != null) info.setVisibility(View.GONE);
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                info = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoAlbum);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (info != null) info.setVisibility(View.GONE);
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                info = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoYear);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (info != null) info.setVisibility(View.GONE);
                }
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoShoutcast);
                        info.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (info != null) info.setVisibility(View.GONE);
                }
                label = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                info = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (info != null) {
                        info.setText(trackInfoDescription);
                        info.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so that it runs after the new text has been laid
                            // out. ScrollView clamps scrollTo to its content size, so an earlier
                            // call could not reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (info != null) info.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Starts the fetch behind dialog 3. Live streams use StreamInfoTask unless their uri
            // equals lastBadHtml, in which case empty info is shown directly. Asset items open a
            // file descriptor, and other items use RemoteInfoTask with the uri.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackItem = item;

                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // Asset paths are folder-relative. For example, folder
                            // "Radio99688/radio_playlist_32" and uri "a.mp3" give
                            // "Radio99688/radio_playlist_32/a.mp3". An empty folder leaves the uri
                            // alone.
                            String folder = playlist != null ? playlist.folder : "Radio99688/radio_playlist_32";
                            String path = folder != null && ! "".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ClearTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to fetch: the wait dialog is removed and a toast shown on a later loop
                // pass, not from inside onPrepareDialog.
                if (handler != null) {
                    handler.post(new Radio99688ErrorTask(this));
                }
            }
        }

    }

    /**
     * Re-syncs an expandable playlist when the screen returns. After EXPANDED it expands again,
     * and after SAVED it reloads with a one-day maximum age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio99688_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentReachability.isParentReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that this instance is passing retained state to its replacement. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Empty on purpose here, so the superclass's leave-hint handling does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, with the playlist's
     * player state name and current index, in this activity's private preferences. commit writes
     * synchronously. For example, with row 2 cut off at the top and rows 3 to 8 whole, it stores
     * 3. Only "listIndex" is read back, by restoreListScroll.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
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

    /**
     * Scrolls to the row stored by saveListState, or to row 0 when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Reconciles the cache records of this playlist's items with the files on disk and with the
     * player's current item. doInBackground runs on a worker thread and returns whether any record
     * changed. The activity field must be set before execute, since it is dereferenced without a
     * check.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio99688 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // Only QUEUED items are started, and only while this reports a connection.
                boolean wifi = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player holds another playlist, the comparison target is
                    // AudioItem.empty(). isCurrent is only acted on together with
                    // isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked complete whose file is missing becomes
                                // incomplete. A DOWNLOADED record becomes complete if its file
                                // exists, and is reset to NONE if not.
                                if (cacheItem.complete) {
                                    boolean fileExists =
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (! fileExists) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (wifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (! (isCurrentPlaylist && isCurrent)) {
                                        activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }

                            }
                            // The player's current item gets STREAMING, PLAYING or PAUSED to match
                            // the service. A stopped player leaves the record as it is.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run. Records that need no change skip
                    // the changed flag through continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete) {
                                    boolean fileExists =
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        continue;
                                    }

                                    activity.audioCacheService.setComplete(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        /**
         * Runs on the main thread. It redraws the list only when a change was reported and the
         * task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object value) {
            Boolean changed = (Boolean) value;

            if (! isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    // Carries the player's current track and state over to a freshly loaded playlist
    private void syncWithPlayerPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                // When the player's playlist is the object this activity already holds, its index
                // is not copied. A player holding a different playlist id returns early, before
                // setPlaylist.
                if (! playerPlaylist.equals((Object) playlist)) {
                    if (! playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Uses the player's index when it points at the player's current item.
                    // Otherwise it searches the new playlist, first by item and then by uri. For
                    // example, a player at index -1 whose item sits at row 6 of the new list sets
                    // the new list's index to 6.
                    int index = playerPlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the player had no playlist or matched the new one, so the service
            // adopts the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Turns the manager's broadcasts into playlist changes. playlistMatches is computed before the
     * playlist field is replaced, so it reflects the player's relation to the old playlist. Loaded
     * and expanded playlists start with repeat OFF and the stored shuffle mode.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.Radio99688.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistMatches = (
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)
                                )
                );

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio99688_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithPlayerPlaylist(playlist);

                    // refreshPlaylistView consumes any pending autoplay against the new playlist.
                    // savePlaylist then writes the loaded copy back.
                    refreshPlaylistView();
                    savePlaylist();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaybackActive()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlevan.usanews.Radio99688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.ixlevan.usanews.Radio99688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatches = (
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)
                                )
                );

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio99688_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithPlayerPlaylist(playlist);

                    // There is no savePlaylist call here, because expandPlaylist already asked the
                    // manager to save after expanding.
                    refreshPlaylistView();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshMenu();
            } else if ("com.ixlevan.usanews.Radio99688.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlevan.usanews.Radio99688.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, since valueOf throws for any
                // other value. Only ERROR_EXPANDING stops the spinner.
                String value  = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (value != null) {
                    status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A stored "PLAYLIST_MODE" always wins, and an unknown stored name makes valueOf throw.
     * Without one, the mode falls back to the playlist's, then the service's, and then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * A fixed-name preference file for the audio modes, separate from the per-activity file that
     * saveListState uses.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usanews.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores it as "REPEAT_MODE".
     * PlaylistManagerReceiver still resets repeat to OFF on each load and expand.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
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
     * Sets the mode on both this playlist and the player's, which may be the same object. The
     * stored preference then decides what getPlaylistMode returns from now on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist p = (audioService != null ? audioService.getPlaylist() : null);
        if (p != null) {
            p.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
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
     * Expands the spinner when the menu item exists. Otherwise it defers the request to
     * onCreateOptionsMenu through refreshPending.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending= true;
        }
    }

    /**
     * Collapses the spinner if the menu item exists, and always drops any deferred request.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Updates the controls from player broadcasts, and ignores every broadcast while the player is
     * not on this playlist. The STATE extra must be a PlaybackState name, since valueOf throws on
     * null or unknown values. After any state change the list is redrawn so that rows can show the
     * new state.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlaybackActive()) {
                return;
            }
            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Preparing shows the pause button early, stops the blink and resets the
                    // position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi restarts the once-a-second progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeText != null) {
                            blinkTimer.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION uses the same units as getPosition and defaults to 0 when missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While stopped, a title showing something other
                // than no_track is cleared instead of updated.
                String title = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if (! "com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Finds the time view on first use. The call does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(value);
        }
    }

    /**
     * Records the text before touching the view, so the saved status stays right even when the
     * view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Moves the playlist cursor before asking the adapter for the item at the same index. If there
     * is no item or no service, nothing is sent but the cursor has still moved. The recycler view
     * must exist.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
            startService(intent);
            // Forgetting the title view makes updatePlaybackUi take the new track's text from the
            // service.
            trackTitleText = null;

            // Before the connection exists, it binds using the play intent so that
            // onServiceConnected refreshes the controls. Once bound, it refreshes them directly.
            if (! serviceBound) {
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Acts only while the player holds this playlist. The title is written only when the title
     * view has not been cached yet, so a title shown by broadcasts is not overwritten.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeText != null) {
                    // Any pending run is removed first, so only one update loop runs.
                    currentTimeText.removeCallbacks(progressUpdater);
                    currentTimeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The gate used throughout: a service, a playlist, and the service holding the same playlist.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Playing is forced false when the player is on another playlist, so this screen then shows
     * its play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! "com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A colour of -1 means the primary colour comes from the toolbar theme attribute. If that
     * attribute does not resolve, the previous primary colour stays. The secondary colour is
     * derived as the theme's accent from the primary. Play, pause and stop are tinted with SRC_IN,
     * which replaces their colour but keeps their alpha, and the title and time texts take the
     * primary colour.
     */
    private void applyToolbarTheme(int color) {
        int resId;

        if (color == -1) {
            resId =  ThemeUtils.resolveThemeAttr(
                    this,
                    R.attr.toolbar_theme
            );
            if (resId != 0) {
                color = ThemeUtils.getPrimaryColor(
                        this,
                        resId
                );
                toolbarColorPrimary = color;
            }
        } else {
            toolbarColorPrimary = color;
        }

        toolbarColorSecondary = toolbarColorPrimary;

        resId =  ThemeUtils.resolveThemeAttr(
                this,
                R.attr.toolbar_theme
        );
        if (resId != 0) {
            toolbarColorSecondary = ThemeUtils.getAccentColor(
                    this,
                    resId,
                    toolbarColorPrimary
            );
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarColorPrimary, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarColorPrimary, PorterDuff.Mode.SRC_IN);
        }
        TextView info = (TextView) findViewById(R.id.track_title);
        if (info != null) {
            info.setTextColor(toolbarColorPrimary);
        }
        info = (TextView) findViewById(R.id.time_current);
        if (info != null) {
            info.setTextColor(toolbarColorPrimary);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarColorPrimary, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. textValue goes to
     * applyToolbarTheme, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchValue, int textValue) {
        if (swatchValue != -1) {
            toolbarColor = swatchValue;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textValue);
     }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Share is pinned to the action bar with its icon. The refresh item is kept only when
     * refreshAvailable is true, and a refresh requested before the menu existed is expanded here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshMenu();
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

    /**
     * Refresh saves the scroll position and then re-expands the playlist. The shuffle items leave
     * handled false, so the superclass also receives them after the mode is stored. The repeat
     * items do nothing without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        switch (id) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null
                );
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null
                );
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null
                    );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null
                    );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null
                    );
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                Intent shareIntent = null;

                // Share prefers the player's now-playing text, unless it is the no_track text, and
                // appends a shareable uri. Otherwise it uses the current row of this playlist, and
                // finally the app name.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item2= audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.hasShareableUri()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += item2.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99688_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A null uri counts as not different, so it never triggers a fetch. While lastBadHtml is null,
     * any non-null uri counts as different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        if (html == null) {
            return false;
        }
        return ! html.equals(lastBadHtml);
    }

    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler. There the wait
     * dialog is removed and dialog 2 is shown. Stream info is recognised by identity against
     * TrackInfo2.empty(), and artist, album and year are always left blank.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast;
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        final String BREAK = System.getProperty("line.separator");

                        String description = item.title;
                        String temp = trackInfo.getDescription();
                        if (temp.length() > 0) {
                            description += BREAK + BREAK + temp;
                        }
                        trackInfoTitle = description;
                        // A nonzero status gives the online line. The listener, peak, maximum and
                        // bitrate lines follow, each after the platform line separator.
                        temp = (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        temp += BREAK;
                        temp += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        temp += BREAK;
                        temp += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        temp += BREAK;
                        temp += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        temp += BREAK;
                        temp += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        shoutcast = temp;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The request code is the ringtone kind from 1 to 3, and the row comes from
     * pendingPermissionType. A denial does nothing. Both pending fields are reset afterwards in
     * every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int index;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = pendingPermissionType;
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = pendingPermissionType;
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    index = pendingPermissionType;
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Stores the kind and row first, so the dialog callback and the permission result can find
     * them. With the permission missing, a rationale dialog may come first, and its OK requests
     * with the stored kind as the code. With the permission held, it acts at once and clears the
     * pending fields.
     */
    private void requestStoragePermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio99688.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    index = pendingPermissionType;
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    index = pendingPermissionType;
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    index = pendingPermissionType;
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which. Dismissing the dialog goes
     * to cancelListener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 (M) the write-settings permission comes with installation, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * OK opens the system write-settings page for this package with request code 50.
     * onActivityResult then continues with the stored kind and row. The package in the uri must
     * match the application id.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionType = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                }
        );

    }

    /**
     * resultCode is not consulted. The permission is read again with canWrite, and on success the
     * parked request moves on to the storage step. Otherwise the parked request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean temp;
        if (requestCode == 50) {
            temp = canWriteSettings();
            if (temp) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its label, and throws for any other value.
     */
    private String ringtoneTypeLabel(int which) {
        String result;

        switch (which) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(which));
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

}
