/*
 * Runs a radio playlist screen: a RecyclerView of tracks above inflated play, pause and stop
 * controls. Playback is handed to an AudioService bound through playerConnection, and downloads go
 * to an AudioCacheService, either directly through cacheConnection when it is connected or through
 * start intents otherwise. The playlist is either built straight from resource arrays in onCreate
 * or, when Playlist.isExpandable says so, loaded, expanded and saved by the
 * Radio99665_PlaylistManager service, whose results arrive as local broadcasts and are read from
 * its static loaded-playlist slot. onStart binds the player and registers three local receivers,
 * and onStop undoes both, so the handlers check audioService for null before using it. The
 * playlist field is shared with the service, and onServiceConnected and syncPlaylistWithService
 * decide which instance wins before handing it over.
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
 * Activity that also serves as the PlaylistAdapter's click and context-menu listener;
 * refreshPlaylistView passes this for both, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu, each with the row position.
 */
public class Radio99665 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * The three REQUEST_SET_* values serve twice: as the request code given to
     * ActivityCompat.requestPermissions, and as the selector that requestRingtonePermission and
     * onRequestPermissionsResult map to a RingtoneManager type, so 1 ends as TYPE_RINGTONE, 2 as
     * TYPE_NOTIFICATION and 3 as TYPE_ALARM.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult acts only on this value.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Group ids for context menu items. onCreateItemContextMenu puts the row position in the item
     * id, so onContextItemSelected reads the group to pick the action and the item id to pick the
     * track. This class adds groups 1, 2, 3, 4 and 6, and onContextItemSelected also dispatches
     * groups 11 to 19.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int MENU_GROUP_START = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Player preferences file, read and written through getPlayerPrefs for the PLAYLIST_MODE and
     * REPEAT_MODE keys; it is separate from the activity-private getPreferences file that holds
     * listIndex, playerState and currentTrack.
     */
    private static final String FILENAME_PREFS = "com.ixlevan.usanews.AudioActivity";
    /**
     * FILENAME_PLAYLIST is the file name passed to the playlist manager for LOAD, SAVE and EXPAND,
     * and to createLoadIntent. FILENAME_CACHE is merged into FILENAME_AUDIO_CACHE and deleted as
     * soon as cacheConnection connects.
     */
    private static final String FILENAME_PLAYLIST = "Radio99665_playlist.json";
    private static final String FILENAME_CACHE = "Radio99665_cache.dat";
    private static final String FILENAME_AUDIO_CACHE = "audio_cache.dat";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key must stay
     * paired with the same field on both sides, or a restored dialog or status line comes back
     * empty.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * START_PROGRESS_WHEN_ACTION_READY carries refreshPending and NEED_REFRESH_ACTION carries
     * refreshVisible, so a refresh action requested before a rotation is replayed once the new
     * options menu exists.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle.
     * LOADING_DIALOG shows a progress dialog while track info is fetched, and TRACK_INFO_DIALOG
     * shows the fetched fields.
     */
    private static final int LOADING_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    private static boolean enabledFlag = true;

    /**
     * Static, so one helper serves every instance; in this class only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * -1 means not yet resolved. onCreate replaces it with AppUtils.getAppNameResId, and both
     * share paths pass it to AppUtils.getAppName for their fallback text.
     */
    int iconIndex = -1;

    /**
     * toolbarColor keeps the last swatch colour from onToolbarSwatchReady. applyToolbarColors,
     * which onCreate calls with -1, always reassigns toolbarTextColor, but replaces the initial
     * toolbarThemeColor only when the toolbar_theme attribute resolves.
     */
    private int toolbarColor;
    private int toolbarThemeColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * audioService is set from the binder in onServiceConnected and cleared only in onDestroy.
     * Binding is asynchronous, so the paths that send player commands check it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * onStop cancels the task with interruption and clears the field.
     */
    private CacheSyncTask cacheTask;

    private View trackInfoView;
    /**
     * Becomes true in showTrackInfo and false again when the dialog's OK button or a cancel fires.
     * onPrepareDialog fills the dialog only while it is true, and the value survives recreation
     * through SHOWING_TRACK_INFO.
     */
    boolean showingTrackInfo;
    private String statusText;
    /**
     * These fields are copied into the track info dialog by onPrepareDialog; showTrackInfo writes
     * them, and onSaveInstanceState stores them so the dialog can be rebuilt after recreation.
     * trackInfoScrollY restores the description's scroll offset.
     */
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose info is being fetched. It is set before
     * showDialog(LOADING_DIALOG), read in onPrepareDialog to start the fetch, saved as a
     * Parcelable under GETTING_TRACK_INFO, and cleared by showTrackInfo, by the loading dialog's
     * cancel and by onDestroy. pendingTask is the running fetch, cancelled with interruption on
     * cancel or destroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with a track uri by isNewTrackHtml; a live stream whose uri equals it skips the
     * stream query and shows empty info. Declared volatile, so a write from any thread is visible
     * to the next read.
     */
    volatile String lastBadHtml;

    /**
     * refreshPending remembers a showRefreshAction call made before refreshMenuItem existed.
     * refreshVisible decides whether onCreateOptionsMenu keeps the refresh item.
     * playlistExpandable selects the playlist manager path in onCreate, onRestart and onStop.
     */
    private boolean refreshPending;
    private boolean refreshVisible;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. refreshPlaylistView or
     * onServiceConnected consumes it once both the playlist and the service exist, starting track
     * 0 if the player is free.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    private MenuItem refreshMenuItem;

    /**
     * -1 in either field means no sound request is pending. Despite its name, pendingRingtoneType
     * holds the track index: requestRingtonePermission and requestWriteSettingsPermission store
     * the index there, and onRequestPermissionsResult passes it to setAsRingtone as the track.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    /**
     * Reloaded from PodcastPreferences.getPlayerType on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * showToast creates one Toast lazily and then reuses it, so quick repeated mode taps replace
     * the text of the visible toast instead of queuing new ones.
     */
    private Toast toast = null;

    private Playlist playlist;
    private CacheConnectionState playlistLoadTask;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBinding becomes true when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only if both are false, and onStop unbinds if either is true, which
     * keeps bind and unbind calls paired.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped on each blinker tick to alternate the elapsed time text between visible and
     * invisible.
     */
    private boolean timeBlinkState = false;
    /**
     * The no-argument Handler attaches to the Looper of the thread that constructs the activity;
     * showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * displayRotation is read from the default display in onCreate. autoPlayTrack holds the
     * AutoPlayTrack intent extra, with -1 meaning none, until a play attempt consumes it.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it adopts or supplies the playlist, restores the
     * paused blink and runs any pending auto-play. Auto-play is tried both here and in
     * refreshPlaylistView because either the playlist or the service may become ready first.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder exposes a reference to the service through serviceReference, so the cast
            // assumes the bound service returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // updatePlaybackUi needs audioService, so it runs again here once the service is
            // known.
            updatePlaybackUi();
            // A service already paused on this playlist restarts the blink here, because onStop
            // stopped the blinker and left the time text visible.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles playlists. If the service already holds a non-empty playlist that
            // isSamePlaylist as this one, the service's instance replaces the local one, with its
            // current index and state, and the adapter is pointed at it. If the service holds
            // nothing, the local playlist is handed over. A non-empty service playlist of a
            // different station is left alone, and this screen keeps its own list.
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();

                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(loadedPlaylist)) {
                        playlist = loadedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack extra wins. Clearing autoPlayOnStart as well stops
                // track 0 from also being started. As in refreshPlaylistView, either one starts
                // only when the service is stopped, or paused on another playlist.
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared here; the audioService field itself is cleared only in
        // onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it selects the shared audio cache file and
     * folds this screen's older cache file into it; on disconnect it clears cacheBound and
     * playlistLoadTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile(FILENAME_AUDIO_CACHE);
            audioCacheService.mergeAndDeleteCache(FILENAME_CACHE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    // toggles the elapsed time text on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Tick trace: timeBlinkState starts false, so the first tick hides the text and sets
            // the state to true, the second tick shows it and sets it back to false, and so on.
            // Ticks that arrive before the time view is found are skipped.
            if (timeCurrentView != null) {
                int visibility = (timeBlinkState) ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Self-rescheduling ticker. Each run copies the service position to the seek bar, when one is
     * cached, and to the time text. It then posts itself one second later only while the service
     * reports playing, so pausing or stopping ends the chain. The post goes through the seek bar
     * when one exists, otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // A position of -1 means the service has none; the text then shows 0:00 while
                    // the bar still receives -1.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99665_activity_title);
    }

    /**
     * Returns "radio_event", built from the lower-cased literal and a fixed suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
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
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style string.
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Negative positions, such as -1, are dropped before playTrack could use them as an index.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row, with the row position as each item's id, which
     * onContextItemSelected reads back as the track index. Out-of-range positions or a missing
     * playlist give an empty menu. A null track at a valid index gets the generic title and no
     * track info item, but the sound and share items still follow their flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);

                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item needs both the flag and a phone radio; hasTelephony is false only
            // for PHONE_TYPE_NONE.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the return from the system write-settings screen. If writing is now allowed and a
     * request with its track index is still stored, the flow resumes at the storage permission
     * step. If writing is still not allowed, the stored request is dropped. super receives this
     * code and every other one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A swatch colour of -1 means none: the controls bar keeps its background and toolbarColor
     * keeps its old value. The contrasting text colour is applied either way, and -1 there makes
     * applyToolbarColors fall back to the theme's primary colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
            int contrastingTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(contrastingTextColor);
    }

    /**
     * Routes taps on the control bar. Play, pause and stop go as intents through startService,
     * using the action strings the bound service supplies, so they do nothing before audioService
     * is known. Play hands this playlist to the service first and starts at its current index, or
     * at 0 without a playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService
                            .getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it holds this playlist. Otherwise only
                // the local current index moves and the list redraws to show the new selection,
                // without starting playback; with no playlist, a toast reports it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the mode getShuffleMode returns, so a saved preference decides the
                // starting point. The new mode is stored in both playlists and the preferences,
                // and a toast confirms it.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing
                // playlist or a null mode counted as OFF. For example, a first tap from OFF
                // selects ONE_TRACK and shows repeating_current_song.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu. An id of -1 and unknown
     * groups go to super, and every group handled here returns true, even when its guards skipped
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
        // Only stores the track and shows the loading dialog; onPrepareDialog starts the actual
        // fetch for pendingItem.
        case MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    pendingItem = track;
                    showDialog(LOADING_DIALOG);
                }
            }
            break;
        // Sound actions need two grants. When system settings can't be written yet, the request
        // and track are stored and the user is sent to the write-settings screen first;
        // onActivityResult then continues with requestRingtonePermission, which handles the
        // storage permission. The notification and alarm groups below follow the same pattern.
        case MENU_GROUP_RINGTONE:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_SET_RINGTONE, trackIndex);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                }
            }
            break;
        case MENU_GROUP_NOTIFICATION_SOUND:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                }
            }
            break;
        case MENU_GROUP_ALARM_SOUND:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                } else {
                    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                }
            }
            break;
        // Share text comes from buildTrackText for the chosen row; if that yields nothing,
        // listening_to is filled with the app name. The intent is started only when a track was
        // found; otherwise a toast explains why.
        case MENU_GROUP_SHARE:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String shareText;
                        String trackText = buildTrackText(track);
                        if (trackText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                AppUtils.getAppName(this, iconIndex));
                        } else {
                            shareText = trackText;
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        // Download-then-play for downloadable tracks that are not live streams. A PLAY intent for
        // this track index and playlist is wrapped in a PendingIntent and handed to the cache, so
        // playback can start after the download. It carries a second PendingIntent for reloading
        // the saved playlist. Each PendingIntent gets its own RequestCodes.next() value, because
        // PendingIntents with the same request code and filter-equal intents resolve to one, and
        // extras alone don't tell them apart.
        case MENU_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    final int requestCode = RequestCodes.next();

                    Playlist currentPlaylist = playlist;
                    String title = track.title;
                    Intent loadIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this,
                        AudioService.class);

                    loadIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", trackIndex);
                    loadIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);

                    if (null != currentPlaylist) {
                        loadIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    loadIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio99665_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        loadIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                    }

                    // the service reloads the saved playlist before playing
                    Intent serviceIntent = Radio99665_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);

                    loadIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(),
                                    serviceIntent, 0));
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, requestCode, loadIntent, 0);

                    if (null != loadPendingIntent) {
                        // With the cache service connected, the download is queued directly.
                        // Otherwise the same request goes as a DOWNLOAD intent with AUTOPLAY set
                        // and the PendingIntent as AUTOPLAY_INTENT.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(track.uri, false, true,
                                    loadPendingIntent);
                        } else {
                            Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", track.uri);
                            intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT",
                                loadPendingIntent);
                            startService(intent);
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
        // Plain download without autoplay, using the same two routes: a direct call when the cache
        // service is connected, a DOWNLOAD intent with AUTOPLAY false otherwise. Live streams and
        // non-downloadable tracks are skipped.
        case MENU_GROUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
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
        // Cancelling works only through a connected cache service; this case has no intent route.
        case MENU_GROUP_STOP_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    audioCacheService.cancelDownload(track.uri);
                }
            }
            break;
        case MENU_GROUP_START:
        case MENU_GROUP_PLAY:
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when the chosen row is the current track of the playlist the
        // service holds; on any other row they do nothing. Auto-play is switched off before the
        // command is sent.
        case MENU_GROUP_PAUSE:
        case MENU_GROUP_STOP:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent;
                if (groupId == MENU_GROUP_PAUSE) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                } else {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                }
                startService(intent);
            }
            break;
        // For the playing track, the position reset stops playback first and then zeroes the
        // cached progress. For any other track only the cached progress is zeroed, which needs the
        // cache service. The list redraws only if something was reset, so with no cache service
        // and a non-current track nothing changes.
        case MENU_GROUP_RESET_POSITION:
            if (audioService != null && playlist != null) {
                boolean positionReset = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    // the track is playing: reset the player, then the cached position
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }
                    positionReset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    positionReset = true;
                }

                if (positionReset) {
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deleting a download uses the connected cache service when there is one, and a DELETE
        // intent otherwise.
        case MENU_GROUP_DELETE_DOWNLOAD:
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null,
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

    /**
     * Builds the screen. It inflates the controls, wires the buttons and the list, restores saved
     * dialog and status state, and reads launch extras. It then either starts a playlist manager
     * load or builds the playlist from resources; binding the player is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99665_activity_title);

        // The controls layout is inflated into the stub; with View.NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields, so updatePlayPauseButtons reuses the same views instead of
        // looking them up again.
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

        if (iconIndex == -1) {
            iconIndex = AppUtils.getAppNameResId(this);
        }
        // trackInfoPending is true when a track info dialog was showing, or an info fetch was in
        // flight, at save time; it makes the playlist load below pass a maximum age of 0 instead
        // of one day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // A restored status line is written straight back to the title view, so the text
            // survives rotation before any broadcast arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshVisible = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh creation, so a recreated activity doesn't
            // start the same track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 applies only to a first launch; a restored instance or a launch
        // from the notification leaves playback as it is.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Chooses the playlist source only when the manager isn't already loading or expanding.
        // Expandable playlists are loaded from FILENAME_PLAYLIST with a maximum age of 24 * 60 *
        // 60 * 1000 = 86,400,000 ms, one day, and PlaylistManagerReceiver handles the
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer.
        if (!Radio99665_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99665_track_types,
                    R.array.Radio99665_track_files);

            if (playlistExpandable) {
                refreshVisible = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // Otherwise the playlist is built synchronously from the four resource arrays
                // under the Radio99665/radio_playlist_10 asset folder, with the saved shuffle
                // mode, repeat OFF and the class name as id, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);

                expander.folder = "Radio99665/radio_playlist_10";

                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Radio99665_track_files,
                        R.array.Radio99665_track_titles, R.array.Radio99665_track_descriptions,
                        R.array.Radio99665_track_types);
                tracksExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh instance recomputes expandability, and a restored
            // one keeps its saved flags. The refresh action is shown if an expansion is running,
            // and the running job's broadcast delivers the playlist.
            if (savedInstanceState == null) {
                refreshVisible = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio99665_track_types, R.array.Radio99665_track_files);
            }

            if (Radio99665_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors use theme colours until onToolbarSwatchReady supplies a
        // contrasting colour.
        applyToolbarColors(-1);
    }

    /**
     * Creates each managed dialog once per id. The track info view is kept in trackInfoView so
     * that onPrepareDialog can fill it each time the dialog is shown, and both OK and cancel end
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case TRACK_INFO_DIALOG: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setTitle(
                R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        }
        case LOADING_DIALOG: {
            ProgressDialog pd = new ProgressDialog(this);

            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the loading dialog stops a running fetch with interruption and removes
            // the dialog, so the next showDialog(LOADING_DIALOG) builds a fresh one. Without a
            // pending task, the cancel only dismisses it.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (null != pendingTask) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(LOADING_DIALOG);
                    }
                }
            });

            dialog = pd;
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu and trims it. Share is removed unless shareVisible is set, and
     * refresh unless refreshVisible is set. refreshMenuItem is kept for showRefreshAction, and a
     * refresh requested before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (refreshVisible) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an info fetch that is still running and drops the item and service references before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The repeat items are handled only when a playlist exists; otherwise super gets them. The
     * shuffle items set the mode but leave handled false, so super also receives them. Stop sends
     * the stop action when the service is known.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);

            handled = false;
            break;
        }
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);

            handled = false;
            break;
        }
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        // Refresh saves the scroll and playback state, then asks the manager to rebuild the
        // playlist; the result arrives as PLAYLIST_EXPANDED.
        case R.id.refresh: {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
            break;
        }
        // Share from the menu prefers the service's now-playing text, skipping the no_track text,
        // followed by the current item's uri when it is shareable; for example, "Morning Show"
        // with uri u gives listening_to("Morning Show") + " " + u. Without a current service
        // track, buildTrackText describes the local current item, and an empty result falls back
        // to the app name.
        case R.id.share:
            String trackText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    trackText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackText = buildTrackText(playlist.getCurrentItem());
            }
            String shareText;
            if (trackText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    AppUtils.getAppName(this, iconIndex));
            } else {
                shareText = trackText;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(shareIntent);

            handled = true;
            break;
        default:
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves list scroll, player state and current track whenever the screen leaves the foreground,
     * and clears configChanging.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }

    /**
     * Runs before each display of a managed dialog. For the loading dialog it starts the info
     * fetch that fits the track; for the track info dialog it copies the trackInfo fields into the
     * inflated view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case LOADING_DIALOG:
            if (pendingItem != null) {
                final AudioItem track = pendingItem;
                // Streams query stream info, bundled assets read their own file, and other tracks
                // are fetched remotely. Each path ends in the track info dialog.
                if (track.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml, or is null, skips the query and
                    // goes straight to showTrackInfo with TrackInfo2.empty(), which shows only the
                    // title and description.
                    if (isNewTrackHtml(track.uri)) {
                        pendingItem = track;
                        StreamInfoTask.Listener listener = new Radio99665StreamInfoListener(this, track);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = track;
                    TrackInfoCallback listener = new Radio99665TrackInfoCallback(this, track);
                    // Bundled assets are opened from the path populateAssetPath builds from the
                    // playlist folder. If openFd throws, the fetch state is cleared and a
                    // Radio99665ShowTrackInfoRunnable for the track is posted to the handler, and
                    // no task is started.
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);

                        pendingTask = assetTask;

                        try {
                            String filename = track.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetPath = populateAssetPath(filename, assetFolder);

                            AssetFileDescriptor descriptor = getAssets().openFd(
                                    assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio99665ShowTrackInfoRunnable(this, track));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // No pending item, as after a restore without one, closes the loading dialog with a
                // toast that no track info could be read.
                if (handler != null) {
                    handler.post(new Radio99665ErrorRunnable(this));
                }
            }
            break;

        // Fills the view only while showingTrackInfo is set. The title falls back to
        // track_has_no_title. Artist, album, year, stream metadata and description each have a
        // heading, a line view and a text view, all three shown for a non-empty value and set to
        // GONE otherwise.
        case TRACK_INFO_DIALOG:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackInfoTitleView;

                    trackInfoTitleView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        trackInfoTitleView.setText(title);
                    }

                    View artistHeadingView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, so scrollTo runs
                            // after the view is laid out with its new text. trackInfoScrollY comes
                            // from onSaveInstanceState, or is 0 after showTrackInfo.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request. A grant sets the stored track, kept in
     * pendingRingtoneType, as the sound type that matches the request code; a denial does nothing.
     * The pending pair is cleared in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On a return from the stopped state, an expandable playlist follows the manager's last
     * status: EXPANDED triggers a new expansion, and SAVED triggers a load with a one-day maximum
     * age. Any other status leaves the current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio99665_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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

    /**
     * Marks a configuration change in progress before delegating to super.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores dialog, status and refresh state for recreation. pendingItem is written only when
     * present. The description scroll offset is read from the live dialog view only while it
     * shows, so with no dialog up the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshVisible);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the player service unless it is already bound or binding, and registers three local
     * receivers for player, ringtone and playlist manager broadcasts. Each registration is skipped
     * while its field is still set, and onStop clears the fields, so each receiver is registered
     * once per start.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.usanews.Radio99665.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.ixlevan.usanews.Radio99665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99665.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Draws nothing until audioService is known and holds this playlist.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels a cache task, unbinds, resets the blinking time to visible, unregisters
     * all three receivers and collapses the refresh action.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio99665_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onServiceConnected starts the blinker again after the next onStart binds.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // updatePlaybackUi sets the title only when trackTitleView is null, so dropping the cached
        // view makes it rewrite the now-playing text after the next start. seekBar is looked up
        // again only when the next Stopped broadcast arrives.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share line for one track. With a title, any non-empty artist, album and year go
     * in parentheses, in that order and comma-separated: title "News", artist "Anchor" and album
     * "Live" give "News (Anchor, Live)", and a year value Y alone gives "News (Y)". A shareable
     * uri is appended after a space. Without a title the uri alone is used, and with neither the
     * result is empty.
     */
    private String buildTrackText(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = track.hasShareableUri()
                        ? (title.length() > 0 ? title + " " : title) + track.uri
                        : title;
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    text = track.uri;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to string; empty text stays empty.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Joins folder and file with a slash: file a.mp3 in folder Radio99665/radio_playlist_10 gives
     * Radio99665/radio_playlist_10/a.mp3. A null or empty folder leaves the file name unchanged.
     */
    private static String populateAssetPath(String filename, String assetFolder) {
        String assetPath = filename;
        if (assetFolder != null && !"".equals(assetFolder)) {
            assetPath = assetFolder + "/" + filename;
        }

        return assetPath;
    }

    /**
     * Starts a track by position. The local index is set first, so the list can mark the row even
     * without a service. The track is then read from the adapter, and a play intent with its index
     * is sent. If the service is not bound, the same intent is also used to bind, and
     * onServiceConnected then refreshes the UI in place of this method.
     */
    private void playTrack(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackPosition) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", trackPosition);
            startService(intent);

            // Clearing trackTitleView lets updatePlaybackUi write the new track's title.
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
     * True only when the service is known and holds a playlist that isSamePlaylist as this
     * screen's; AudioServiceReceiver ignores broadcasts while it is false.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False without a connected cache service or without a file name; otherwise checks the path
     * that the cache service resolves for the name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Storage permission step for setting a sound. It stores the request and track first. With the
     * permission held, it sets the sound at once. Without it, a rationale dialog is shown when the
     * platform asks for one, and its OK requests the permission with the stored code.
     * onRequestPermissionsResult completes the flow, and declining or cancelling clears the
     * pending pair.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener okButtonClicked = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio99665.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        };

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    okButtonClicked, cancelHandler);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService, after
     * checks in this order: external storage mounted, playlist present, index valid, track not a
     * live stream, and, for ringtones only, a phone radio. Each failed check shows its own toast,
     * and the service receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem itemToUse = null;
                if (playlist.isValidIndex(trackIndex)) {
                    itemToUse = playlist.getItem(trackIndex);
                }

                if (itemToUse != null) {
                    if (itemToUse.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", itemToUse);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings for toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeString = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeString;
    }

    /**
     * Writes the first fully visible row as listIndex, or 0 when no row is fully visible, and
     * restoreScrollPosition reads it back. The player state and current track are added when a
     * playlist exists, and commit writes synchronously.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int firstItemToShow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemToShow == RecyclerView.NO_POSITION) {
                firstItemToShow = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", firstItemToShow);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(FILENAME_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins, then the local playlist's mode, then the service's mode, then
     * SEQUENTIAL. Playlist.ShuffleMode.valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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
     * Applies the mode to the local playlist and to the playlist the service holds, which may be a
     * different object. It persists the mode under PLAYLIST_MODE and shows a toast only for a
     * non-empty message, so the options menu's null message changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist loadedPlaylist = (audioService != null) ? audioService
                .getPlaylist() : null;
        if (loadedPlaylist != null) {
            loadedPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String keyName = "PLAYLIST_MODE";
                String value = shuffleMode.name();
                editor.putString(keyName, value);
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode through the service, on the local playlist and under REPEAT_MODE,
     * showing a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String keyName = "REPEAT_MODE";
                String value = repeatMode.name();
                editor.putString(keyName, value);
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is created with empty text on first use, then given the new text and shown again
     * on each call.
     */
    private void showToast(String toastMessage) {

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * The same click listener handles OK and Cancel and tells them apart by the which argument; a
     * cancel by back press or outside tap goes to cancelHandler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okButtonClicked,
        DialogInterface.OnCancelListener cancelHandler) {

        new AlertDialog.Builder(this).setMessage(
                message).setPositiveButton(android.R.string.ok, okButtonClicked).setNegativeButton(
                android.R.string.cancel, okButtonClicked).setOnCancelListener(
                cancelHandler).create().show();
    }

    /**
     * Ends an info fetch and shows the result. Pending state is cleared at once, and the dialog
     * work is posted to the handler. Info that is non-null and not TrackInfo2.empty() appends its
     * description to the title after two line separators and builds status, listener, peak,
     * maximum and bitrate lines; otherwise only the title and the item description are shown.
     * Artist, album and year are blanked, so onPrepareDialog hides their rows.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(LOADING_DIALOG);

                    String metadataText;

                    if (info != null && info != TrackInfo2.empty()) {
                        String nv = System.getProperty("line.separator");

                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + nv + nv +
                                info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // info.status 0 selects metadata_status_offline, and any other value
                        // selects metadata_status_online.
                        metadataText = getString(info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                                nv + getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + nv +
                                getString(
                                    R.string.metadata_peak_listeners,
                                    info.peakListeners) +
                                nv + getString(
                                    R.string.metadata_max_listeners,
                                    info.maxListeners) + nv +
                                getString(
                                        R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metadataText = "";
                    }

                    trackInfoShoutcast = metadataText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    // copies the playing position of the service's playlist into a freshly loaded one
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service's playlist equals the playlist field, only the player state is copied. If
        // it is a different instance of the same station, the play position is carried over. If it
        // is another station, the method returns early and leaves the service untouched. With no
        // service playlist, only the hand-over at the end runs.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the item at that index matches the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list with indexOf, then with indexOfUri; for example, uri u found at
                    // position 5 gives index 5, and a miss gives -1, which leaves the index unset.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; false only for PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);

        if (manager != null) {
            int phoneType = manager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * True for non-null text that differs from lastBadHtml; a null lastBadHtml makes any non-null
     * text new.
     */
    private boolean isNewTrackHtml(String htmlText) {
        boolean isNew = (htmlText != null) && !htmlText.equals(lastBadHtml);

        return isNew;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before that, refreshPending
     * records the request so onCreateOptionsMenu can replay it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if the menu exists, and always clears refreshPending, so the next
     * menu build does not replay an old request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Places the playlist in the manager's static setLoadedPlaylist slot, then starts the SAVE
     * action with FILENAME_PLAYLIST.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.ixlevan.usanews.Radio99665.PlaylistManager.action.SAVE", null,
            this, Radio99665_PlaylistManager.class);

        saveIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);

        Radio99665_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Starts a manager expansion. A seed playlist with the same folder, modes and id as onCreate's
     * direct build goes into the manager's static slot, and the intent carries the four resource
     * array ids, the file name and SAVE_AFTER_EXPANDING. The refresh action stays expanded until
     * PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, hides it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.ixlevan.usanews.Radio99665.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio99665_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
            this);

        expander.folder = "Radio99665/radio_playlist_10";

        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio99665_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99665_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99665_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio99665_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99665_track_types);

        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);

        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Colours the control bar. -1 takes the primary colour of the toolbar_theme attribute, and the
     * previous value is kept if the attribute doesn't resolve; any other value is used directly.
     * Icons are tinted with SRC_IN, which keeps their shape and replaces their colour, and the
     * title and time text take the same colour.
     */
    private void applyToolbarColors(int contrastingTextColor) {
        if (contrastingTextColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarThemeColor = ThemeUtils.getPrimaryColor(this, themeResId);
            }
        } else {
            toolbarThemeColor = contrastingTextColor;
        }

        toolbarTextColor = toolbarThemeColor;

        // toolbarTextColor takes the theme's accent colour, with toolbarThemeColor passed as the
        // fallback value.
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(this, themeResId, toolbarThemeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarThemeColor);
        }

        TextView playTime = (TextView) findViewById(R.id.time_current);

        if (playTime != null) {
            playTime.setTextColor(toolbarThemeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23 no write-settings grant is needed, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Starts the manager's LOAD action for FILENAME_PLAYLIST with maxPlaylistAgeMillis as
     * MAX_AGE_MILLISECS. PlaylistManagerReceiver adopts a PLAYLIST_LOADED result and answers
     * PLAYLIST_NOT_LOADED with expandPlaylist.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis) {
        Intent loadIntent = new Intent("com.ixlevan.usanews.Radio99665.PlaylistManager.action.LOAD", null, this,
                Radio99665_PlaylistManager.class);

        loadIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        loadIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);

        startService(loadIntent);
    }

    /**
     * First step for setting a sound when settings can't be written. It stores the request and
     * track, then shows a confirm dialog. OK opens the system write-settings screen for this
     * package under REQUEST_MANAGE_WRITE_SETTINGS; Cancel, any other button, or a dismissal clears
     * the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ixlevan.usanews"));

                    startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelHandler);
    }

    /**
     * Looks the time view up on first use and skips the write while it is missing.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is stored even without a view, so onSaveInstanceState keeps it and onCreate can
     * restore it.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Pause shows only when the service is playing this playlist; otherwise play shows, so when
     * both views exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Attaches the playlist to the list. The first call creates the adapter with this activity as
     * both listeners, and later calls swap its playlist. After scroll is restored, a pending
     * AutoPlayTrack, or auto-play of track 0, starts only if the service is stopped or paused on
     * another playlist. Without a service, both flags wait for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio99665));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Scrolls to the listIndex saved by savePlaybackState, or to the top when nothing is saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int lastPositionToShow = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastPositionToShow);
            }
        }
    }

    /**
     * Syncs title, time and buttons with the service, but only when it holds this playlist. The
     * title is written only when no title view is cached, and a playing service also schedules
     * progressUpdater one second ahead.
     */
    private void updatePlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                String timeString;

                if (seekPosition != -1) {
                    timeString = TimeFormatter.format(seekPosition);
                } else {
                    timeString = "0:00";
                }

                setCurrentTimeText(timeString);

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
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
     * Applies playlist manager results. LOADED and EXPANDED both take the manager's playlist,
     * reset repeat to OFF, reapply the saved shuffle mode, sync the play position with the service
     * and redraw; LOADED also saves the list and restores the playback UI. NOT_LOADED starts an
     * expansion, and an ERROR whose status is ERROR_EXPANDING hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlevan.usanews.Radio99665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoAdvance is decided before playlist is replaced, because it compares the
                // service's playlist with the old list. When the service holds nothing or this
                // station, the new list is pushed to it below.
                boolean autoAdvance = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio99665_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    // Saving right after a load writes the synced playlist back to
                    // FILENAME_PLAYLIST.
                    savePlaylist();
                    if (autoAdvance) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usanews.Radio99665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlevan.usanews.Radio99665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoAdvance = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio99665_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    if (autoAdvance) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.ixlevan.usanews.Radio99665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usanews.Radio99665.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // PlaylistStatus.valueOf throws for a status string that is not a constant
                    // name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts, and ignores every broadcast while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // A STATE extra that is not a PlaybackState name makes valueOf throw
                // IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                // Preparing shows the pause button at once, stops blinking, resets the bar and the
                // time to 0:00, and shows the service's now-playing text.
                case Preparing:
                    if (null != audioService) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (null != seekBar) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // Stopped resets the bar, the time and the buttons; the title is blanked unless it
                // already reads no_track.
                case Stopped:

                    if (null == seekBar) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (null != seekBar) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {

                        setTrackTitle("");
                    }
                    break;

                // Playing refreshes the UI, which also restarts the one-second progress ticks, and
                // ends any blinking.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused keeps the last time and starts blinking it.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }

                // The list redraws after every state change, so rows bound from the playlist
                // follow the new player state.
                RecyclerView.Adapter<?> adapter = recyclerView
                        .getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing, and the bar is updated
                // only if one is cached.
                if (null != seekBar) {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String timeString = TimeFormatter.format(position);

                    setCurrentTimeText(timeString);
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(position);

                    setCurrentTimeText(timeString);
                }
            } else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title doesn't already read no_track; for example, a stopped
                // service reporting "Station X" over an older title leaves the title empty.
                String text = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {

                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                // Shows the error message in the title line when one is present.
                String errorMessage = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the download cache states in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads every field through it.
         */
        Radio99665 activity;

        /**
         * Runs on a worker thread, walks the playlist, stops early when cancelled, and returns
         * whether any cache state changed. With a player service it also syncs the playing state;
         * without one it only checks files.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean playlistOrAdapterChanged = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReadable = isExternalStorageMounted();
                // Queued tracks are downloaded only while NetworkState.isConnected() reports a
                // connection.
                boolean autoDownload = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current track.
                    AudioItem currentTrack = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);

                                // File checks. An item marked complete whose file is missing, or
                                // whose storage is not mounted, is marked incomplete. A DOWNLOADED
                                // item is marked complete if its file exists and reset to NONE if
                                // not. For example, a complete item with storage unmounted gets
                                // setComplete(false).
                                if (item.complete) {
                                    if (!(storageReadable && activity.cacheFileExists(item.fileName))) {
                                        activity.audioCacheService.setComplete(url, false);
                                        playlistOrAdapterChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cacheFileExists(item.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(url,
                                            CacheItem.CacheState.NONE);
                                    }
                                    playlistOrAdapterChanged = true;
                                }
                                CacheItem.CacheState cacheState = item.state;

                                // Queued downloadable non-live tracks start downloading while
                                // connected, and a track still marked PLAYING or STREAMING that is
                                // not the service's current track is set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setCacheState(url,
                                            CacheItem.CacheState.STOPPED);
                                    playlistOrAdapterChanged = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheState(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheState(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    playlistOrAdapterChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheState(url,
                                            CacheItem.CacheState.PAUSED);
                                    playlistOrAdapterChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the complete and DOWNLOADED file checks run, and rows
                    // with nothing to correct continue without flagging a change.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);

                                if (item.complete) {
                                    if (storageReadable && activity.cacheFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cacheFileExists(item.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(url,
                                            CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistOrAdapterChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return playlistOrAdapterChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread, and redraws the list only if the task wasn't cancelled and
         * doInBackground reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistOrAdapterChanged = (Boolean) result;
            if (!isCancelled() && playlistOrAdapterChanged && activity.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
