/*
 * Drives a screen that lists a radio playlist and controls its playback through AudioService.
 * onStart binds AudioService and registers three local broadcast receivers; onStop undoes this and
 * saves an expandable playlist. When the service connects, the screen's playlist and the service's
 * playlist are reconciled and any pending autoplay runs. Expandable playlists are loaded or
 * expanded by the Radio99682_PlaylistManager service, whose broadcasts replace the playlist and
 * redraw the list. Context menu choices are dispatched by group id to track info dialogs,
 * permission-gated sound setting, sharing and audio cache actions. Dialog, track info and refresh
 * progress state is written in onSaveInstanceState and read back in onCreate.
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
 * Serves as click listener for its own control buttons and as item-click and context-menu listener
 * for PlaylistAdapter, so refreshList passes this activity to the adapter in both roles.
 */
public class Radio99682 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Group id of the track info context menu entry. onContextItemSelected switches on group ids,
     * and the other groups use the literals 1 to 4 and 11 to 19, so this value must not collide
     * with them.
     */
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. The three
     * codes below are also the type argument of setAudioAsSound, whose switch maps each to a
     * RingtoneManager type.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;

    /**
     * Same file name for load, save and expand requests, so the manager reads back what it wrote.
     */
    private static final String PLAYLIST_FILENAME = "Radio99682_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as the max age when loading a saved
     * playlist.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    private static final String APP_EVENT_PREFIX = "Radio";
    /**
     * Intent extra read in onCreate: index of a track to start at once, with -1 meaning none.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so a rotation keeps dialog
     * and refresh state.
     */
    protected static final String BLOG7_LAST_HTML = "LastBad7Html";
    protected static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    protected static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    protected static final String NEED_REFRESH = "NeedRefreshAction";
    protected static final String PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    protected static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    protected static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    protected static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    protected static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    protected static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    protected static final String TRACK_INFO_YEAR = "TrackInfoYear";
    protected static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    protected static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static boolean enabled = true;
    private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    protected View trackInfoView;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastHtml;

    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not started from a notification. It asks for track 0 to play
     * once both the playlist and the service exist, and is cleared by whichever of refreshList and
     * onServiceConnected gets there first.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnectionState pendingCache;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    int defaultIconIndex = -1;
    /**
     * Request code of a sound-setting flow in progress, or -1 when none. It is kept in a field
     * because the result comes back later through a dialog, onActivityResult or
     * onRequestPermissionsResult.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, holds the playlist index of the chosen item; startSetRingtoneService uses
     * it as an index. -1 when no flow is pending.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playbackType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * These start values are replaced when applyToolbarColor resolves a theme color or receives a
     * text color.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarIconColor = -536870913;

    /**
     * serviceBinding is set before bindService returns, so a second onStart does not bind again
     * and onStop can unbind even before the connection callback has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Flipped on each blink tick, so the time view alternates between visible and invisible.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Bound to the thread that constructs the activity. Track info callbacks post their UI work
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent, consumed once by refreshList or onServiceConnected
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service object out of the binder's reference; the null checks below allow
            // for it being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the title, time and buttons first, so the controls match the service
            // before the playlists are compared.
            updateNowPlaying();

            // A paused track of this playlist makes the elapsed time blink, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist with the same identity, that
                // object is adopted so both sides share one current index and state. When it holds
                // none or an empty one, ours is handed over. A different non-empty playlist is
                // left alone.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // Each place that gives the service a playlist also sets playerType to 3,
                        // the same value sent as the PLAYER_TYPE extra in onStart, and turns off
                        // the service's own autoplay.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over the default autoplay of
                // track 0. Both flags are cleared so refreshList does not start playback a second
                // time. As in refreshList, a track starts only when the service is stopped, or
                // paused on another playlist.
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // For example, launched with AutoPlayTrack 3 while the service is stopped: track 3
                // plays, and the early return keeps autoPlayPending from also starting track 0.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs once the cache service is bound; cacheBound tells the rest of the class the
            // service is reachable.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;
            // File selection comes first, so the merge that follows applies to the selected cache
            // file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio99682_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingCache is dropped along with the connection.
            pendingCache = null;
        }
    };

    /**
     * Drives the blinking elapsed time while paused. It is started on Paused and stopped on
     * Preparing, Playing and Stopped, where the time view is also made visible again so it never
     * stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service for the elapsed position and reschedules itself every 1000 ms only while
     * the service is playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known: the seek bar gets -1 and the text
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Only a playing service keeps the loop going; one tick after pause leaves the
                    // last value displayed.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on the time view.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and now-playing line. With a title and any of artist, album and year, they
     * are bracketed, for example "Song (Artist, Album, 1999)" or "Song (1999)". Without a title
     * the URL is used. Direct items also get their URL appended after a space. A non-empty result
     * is wrapped in the listening_to format string; with neither title nor URL it is empty.
     */
    private String buildNowPlayingText(AudioItem current) {
        String nowPlayingText = "";
        if (current != null) {
            String trackTitle = current.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String url = current.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = current.uri;
                }
            } else {
                String trackArtist = current.artist;
                String trackAlbum = current.album;
                String trackYear = current.year;

                // A field counts only when non-null and non-empty, so an empty artist string is
                // treated like a missing one.
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = trackTitle + " (";
                    if (hasArtist) {
                        nowPlayingText += trackArtist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += trackAlbum;
                        if (hasYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlayingText += trackYear;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = trackTitle;
                }
                // This URL append runs only in the titled branch; an untitled item already shows
                // its URL alone.
                if (current.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += current.uri;
                }
            }
        }
        // The formatted string is applied only to non-empty text, so callers test for "" and pick
        // their own fallback.
        return nowPlayingText.length() > 0
                ? getString(com.ixlevan.usanews.R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Records the request and the item index first, because the rationale dialog's listener and
     * onRequestPermissionsResult read them later. Missing storage permission with a rationale
     * shows a confirm dialog, missing without one goes straight to the system request with type as
     * request code, and granted permission starts the service now.
     */
    private void setAudioAsSound(int type, int selected) {
        pendingPermissionRequest = type;
        pendingRingtoneType = selected;
        // Only WRITE_EXTERNAL_STORAGE is checked here; write-settings access has been checked or
        // obtained by the caller beforehand.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(com.ixlevan.usanews.R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK asks for the permission under the stored request code; Cancel and any
                        // other button clear the pending pair, so a later result cannot act on a
                        // stale index.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio99682.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                // Back or a touch outside the dialog also abandons the flow.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };
                // The dialog's OK and Cancel buttons share one listener, which tells them apart by
                // the which argument.
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // Asynchronous, the result comes to onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already available
            switch (type) {
                // Maps the request code to a RingtoneManager type. An unknown code starts nothing,
                // yet the pending pair is still cleared below.
                case REQUEST_PERMISSION_RINGTONE:
                    startSetRingtoneService(selected, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    startSetRingtoneService(selected, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM_SOUND:
                    startSetRingtoneService(selected, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Builds "radio_event" by lower-casing the prefix "Radio" and adding a suffix.
     */
    private static String getEventName()
    {
        return APP_EVENT_PREFIX.toLowerCase() + "_event";
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and fails
     * this test.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the playlist manager service to load the saved file. The answer comes back
     * asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long expirationDifference) {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99682.PlaylistManager.action.LOAD",
                null, this, Radio99682_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationDifference);
        startService(intent);
    }

    /**
     * Called back when a track info fetch ends, possibly off the main thread. The pending task and
     * item are cleared at once so a save or cancel does not restart the fetch, and the dialog work
     * is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        // Inside the posted runnable, showingTrackInfo is set and the values stored before
        // showDialog, because onPrepareDialog fills the view from these fields and does so only
        // while the flag is true.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so its cached instance is
                    // dropped and the next request builds a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields read by onPrepareDialog. Artist, album and year are set to empty strings,
     * so their sections are hidden for every item shown this way.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        // The shared empty() instance is compared by reference, so it is treated like null and
        // gives the plain title with no statistics.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // With a description the title reads: item title, two line separators, then the
            // description. An empty description leaves the item title alone.
            trackInfoTitle = trackInfo.getDescription().length() > 0
                    ? item.title + separator + separator + trackInfo.getDescription() : item.title;
            // Five lines joined by the line separator: online or offline, current and unique
            // listeners, peak, maximum and bitrate. Any non-zero status counts as online.
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? com.ixlevan.usanews.R.string.metadata_status_online
                            : com.ixlevan.usanews.R.string.metadata_status_offline)).append(separator)
                    .append(getString(com.ixlevan.usanews.R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners),
                            Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
                    .append(getString(com.ixlevan.usanews.R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners)))
                    .append(separator)
                    .append(getString(com.ixlevan.usanews.R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners)))
                    .append(separator)
                    .append(getString(com.ixlevan.usanews.R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate)))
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
     * Negative ids, which carry no playlist position, are ignored; any other id is used as the
     * playlist index to play.
     */
    @Override
    public void onItemClick(int id) {
        if (id < 0) {
            return;
        }
        playTrack(id);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        // The menu is built only for a valid index. Every entry carries the index as its item id
        // and its action as its group id, and onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, id, 0, com.ixlevan.usanews.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.ixlevan.usanews.R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check
            // startSetRingtoneService makes again later.
            if (canSetRingtone && isPhoneCapable()) {
                menu.add(1, id, 0,
                        com.ixlevan.usanews.R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, id, 0,
                        com.ixlevan.usanews.R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, id, 0,
                        com.ixlevan.usanews.R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, id, 0,
                        com.ixlevan.usanews.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.ixlevan.usanews.R.string.Radio99682_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return APP_EVENT_PREFIX;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from a string array resource.
        return getResources().getStringArray(com.ixlevan.usanews.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // One static helper, shared by every instance of this screen, answers the lookup for the
        // "material" style.
        return parentLookup.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Gives the display name used in the error toasts of startSetRingtoneService.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.ixlevan.usanews.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.ixlevan.usanews.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.ixlevan.usanews.R.string.alarm_sound);
            // Any type other than the three RingtoneManager constants throws; the callers in this
            // class pass only those three.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Handles the return from the system write-settings screen. If access is now granted and a
     * request is pending, setAudioAsSound resumes it and moves on to the storage permission check;
     * otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int which, Intent data) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Can write settings now. Carry out saved request
                    if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                        setAudioAsSound(pendingPermissionRequest, pendingRingtoneType);
                    }
                } else {
                    // Could not get permission
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        // All request codes, the handled one included, are also passed to the superclass.
        super.onActivityResult(requestCode, which, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and asks it to play at the playlist's current index,
     * or 0 with no playlist. Pause and stop do nothing until the service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == com.ixlevan.usanews.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // With no playlist the service is asked for index 0.
                int currentIndex = 0;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.ixlevan.usanews.R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == com.ixlevan.usanews.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == com.ixlevan.usanews.R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.ixlevan.usanews.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == com.ixlevan.usanews.R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.ixlevan.usanews.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == com.ixlevan.usanews.R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap there switches back to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.ixlevan.usanews.R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.ixlevan.usanews.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.ixlevan.usanews.R.id.indicator_repeat) {
            // The radio playlist always starts from repeat off
            Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each tap moves on from the current mode: OFF, ONE_TRACK, ALL_TRACKS, then OFF.
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.ixlevan.usanews.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.ixlevan.usanews.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.ixlevan.usanews.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the playlist index and the group id selects the action. Groups 11 to 19 act
     * on the audio cache and on playback; unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog reads
                        // pendingItem to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1:
                if (canSetRingtone) {
                    // On API 23 and up, without write-settings access, the system screen is opened
                    // first and the flow resumes in onActivityResult with the same request code
                    // and index.
                    if (canWriteSettings()) {
                        setAudioAsSound(REQUEST_PERMISSION_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, id);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setAudioAsSound(REQUEST_PERMISSION_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setAudioAsSound(REQUEST_PERMISSION_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, id);
                    }
                }
                break;
            // Sharing builds text from the chosen item, not from the current track. If that text
            // is empty, the app name goes into the listening_to string instead.
            case 4:
                if (canShare) {
                    Intent shareIntent = null;
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(id);
                        if (current != null) {
                            shareText = buildNowPlayingText(current);
                            if (shareText.length() == 0) {
                                shareText = getString(com.ixlevan.usanews.R.string.listening_to,
                                        com.ixlevan.usanews.AppUtils.getAppName(this, defaultIconIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, com.ixlevan.usanews.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.ixlevan.usanews.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Queues a download of a non-live item, together with a PendingIntent that tells
            // AudioService to play this index of this playlist once the download finishes.
            case 11:
                // Download the item and play it once the download is complete
                if (playlist != null) {
                    AudioItem current = playlist.getItem(id);
                    if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                        // A new request code keeps this PendingIntent from matching an earlier one
                        // with the same intent, which would otherwise be reused with its old
                        // extras.
                        int code = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = current.title;
                        Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio99682_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for a load of the same
                        // playlist file, under its own request code.
                        Intent loadIntent = Radio99682_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // With flags 0 an existing matching PendingIntent is returned as it
                        // stands; the fresh request code above avoids a match.
                        PendingIntent intent = PendingIntent.getService(this, code, playIntent, 0);
                        if (intent != null) {
                            // A bound cache service gets the download queued directly; otherwise
                            // the cache service is started with the URI and the autoplay intent as
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(current.uri, false, true, intent);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", current.uri);
                                cacheIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.ixlevan.usanews.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with no autoplay, direct when the cache service is bound and by
            // starting it when not.
            case 12:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(id);
                    if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", current.uri);
                            intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(current.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; without it this does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem current = playlist.getItem(id);
                    if (current != null) {
                        audioCacheService.cancelDownload(current.uri);
                    }
                }
                break;
            // Both groups play the item, as a tap on the row does.
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this index is the service's current track of the same
            // playlist, so they cannot stop a different station.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the stored progress of the item to 0. The current track is stopped first, and
            // the list is redrawn only when a reset actually ran.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean result = false;
                    // A track that is not current has its progress reset only when the cache
                    // service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        result = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        result = true;
                    }
                    if (result) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the item's cached file, directly or through a DELETE intent when the service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(id);
                    if (current != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", current.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(current.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass; every handled group falls through to return
            // true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the controls, finds the buttons and list, restores saved state, reads the launch
     * intent and then gets the playlist by one of three paths: wait for a load already running,
     * load a saved file, or build from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.ixlevan.usanews.R.string.Radio99682_activity_title);

        // The controls stub must be inflated before the findViewById calls for play, pause and
        // stop below, or they would return null.
        ViewStub stub = (ViewStub) findViewById(com.ixlevan.usanews.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.ixlevan.usanews.R.layout.radio_controls);
            // NO_ID makes the inflated layout keep the id given in its own layout file.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already set, and get a click listener only if
        // found.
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

        // setHasFixedSize tells the RecyclerView that item changes do not change its own size.
        recyclerView = (RecyclerView)findViewById(com.ixlevan.usanews.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource id is resolved once; the share fallbacks use it through
        // AppUtils.getAppName.
        if (defaultIconIndex == -1) {
            defaultIconIndex = com.ixlevan.usanews.AppUtils.getAppNameResId(this);
        }

        boolean needTrackInfo = false;
        // A saved pendingItem means a track info fetch was cut off by recreation; needTrackInfo
        // then affects the max age of the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(BLOG7_LAST_HTML);

            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                needTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The last status line is shown again at once; onStart later overwrites it if the
            // service reports a current track.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // A launch from the notification does not autoplay track 0, though an explicit
        // AutoPlayTrack index still applies.
        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A recreated activity has savedInstanceState and gets no default autoplay.
        autoPlayPending = (savedInstanceState == null && !startedFromNotification);

        // If the manager is already loading, for example after a rotation, no second load is sent;
        // the running one answers through the receiver. Progress is shown only while it is
        // expanding.
        if (Radio99682_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.ixlevan.usanews.R.array.Radio99682_track_types, com.ixlevan.usanews.R.array.Radio99682_track_files);
                needRefresh = playlistExpandable;
            }
            // The refresh spinner is shown now, or flagged for onCreateOptionsMenu when the menu
            // item does not exist yet.
            if (Radio99682_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            // Expandable playlists go through the manager service; a refresh menu item is kept for
            // them by setting needRefresh.
            playlistExpandable = Playlist.isExpandable(this,
                    com.ixlevan.usanews.R.array.Radio99682_track_types, com.ixlevan.usanews.R.array.Radio99682_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillisecs = DEFAULT_MAX_AGE_MILLISECS;
                // A max age of 0 instead of one day is passed when the track info dialog is open
                // or a fetch is pending.
                if (showingTrackInfo || needTrackInfo) {
                    maxAgeMillisecs = 0L;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays under
                // the asset folder and shown at once through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio99682/radio_playlist_26";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        com.ixlevan.usanews.R.array.Radio99682_track_files,
                        com.ixlevan.usanews.R.array.Radio99682_track_titles,
                        com.ixlevan.usanews.R.array.Radio99682_track_descriptions,
                        com.ixlevan.usanews.R.array.Radio99682_track_types);
                // Shuffle comes from the saved preference and repeat always starts OFF. The class
                // name serves as the playlist id.
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout addContent = (LinearLayout) findViewById(com.ixlevan.usanews.R.id.contentAdLayout);
        AdHelper.loadAd(this, addContent);

        // The default display's rotation is stored in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch text color is known yet, so applyToolbarColor takes the color from
        // the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * The track info view is inflated once and kept in trackInfoView, where onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll. OK and cancel both clear showingTrackInfo, so a
     * later save does not reopen the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is inflated without a parent; the AlertDialog takes it through setView.
                trackInfoView = LayoutInflater.from(this).inflate(com.ixlevan.usanews.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(com.ixlevan.usanews.R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            // An indeterminate progress dialog is shown while a fetch runs; the fetch itself
            // starts in onPrepareDialog.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackInfo = new ProgressDialog(this);
                dialog = gettingTrackInfo;
                gettingTrackInfo.setMessage(getString(com.ixlevan.usanews.R.string.getting_track_info));
                gettingTrackInfo.setIndeterminate(true);
                gettingTrackInfo.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running task and forgets the item. The
                                // dialog is removed so the next request builds and prepares a
                                // fresh one.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is forced into the toolbar, and refresh is kept only when
     * needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.ixlevan.usanews.R.menu.radio_list_options_menu, menu);
        // When the share action is disabled the entry is removed altogether.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(com.ixlevan.usanews.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.ixlevan.usanews.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.ixlevan.usanews.R.id.share);
        }
        // A refresh progress requested before the menu existed starts here, now that
        // refreshMenuItem is available.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(com.ixlevan.usanews.R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.ixlevan.usanews.R.id.refresh);
        }
        // Passes false to the superclass's own three-argument variant after this menu is inflated.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout addContent = (LinearLayout) findViewById(com.ixlevan.usanews.R.id.contentAdLayout);
        AdHelper.loadAd(this, addContent);
    }

    /**
     * Cancels any running info fetch, drops the service reference and stops blinking before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The reference is dropped here and not in onStop or onServiceDisconnected, so other code
        // can still reach the service between those callbacks.
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Shuffle items do not set handled, so the superclass also sees them. Repeat items act only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.ixlevan.usanews.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.ixlevan.usanews.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case com.ixlevan.usanews.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // No track lookup is done; only a toast is shown.
            case com.ixlevan.usanews.R.id.goto_current_track:
                Toast.makeText(this, com.ixlevan.usanews.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Scroll position is saved before the playlist is replaced, so refreshList can restore
            // it when PLAYLIST_EXPANDED arrives.
            case com.ixlevan.usanews.R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.ixlevan.usanews.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Prefers the service's now-playing text, then the local current item, then the app
            // name.
            case com.ixlevan.usanews.R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    AudioItem current;
                    String trackTitle = audioService.getNowPlayingText();
                    // The placeholder no_track string is not worth sharing, so it is skipped and
                    // may leave only the URL.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(com.ixlevan.usanews.R.string.no_track))) {
                        shareText = getString(com.ixlevan.usanews.R.string.listening_to, trackTitle);
                    }
                    current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += current.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the service has no current track; the local playlist's
                    // current item gives the text.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Every path ends with non-empty text, falling back to the app name.
                if (shareText.length() == 0) {
                    shareText = getString(com.ixlevan.usanews.R.string.listening_to,
                            com.ixlevan.usanews.AppUtils.getAppName(this, defaultIconIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        // Unhandled items go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and current track on each pause, so a later restoreListPosition
     * finds them.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Records the first fully visible row, and the playlist's player state and index when a
        // playlist exists.
        saveListState();
        configRetained = false;
        return;
    }

    /**
     * Refills the track info dialog from the stored fields each time it is shown, or starts the
     * fetch for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while showingTrackInfo is set; otherwise it keeps its
            // previous content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View view;

                // A missing title shows the track_has_no_title string.
                text = (TextView)trackInfoView.findViewById(com.ixlevan.usanews.R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(com.ixlevan.usanews.R.string.track_has_no_title));
                    }
                }

                // Each of the five sections follows one rule: heading, divider and text are all
                // shown with a non-empty value and all hidden (GONE) without one.
                view = trackInfoView.findViewById(com.ixlevan.usanews.R.id.artist_heading);
                View lineView = trackInfoView.findViewById(com.ixlevan.usanews.R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(com.ixlevan.usanews.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(com.ixlevan.usanews.R.id.album_heading);
                lineView = trackInfoView.findViewById(com.ixlevan.usanews.R.id.album_line);
                text = (TextView)trackInfoView.findViewById(com.ixlevan.usanews.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(com.ixlevan.usanews.R.id.year_heading);
                lineView = trackInfoView.findViewById(com.ixlevan.usanews.R.id.year_line);
                text = (TextView)trackInfoView.findViewById(com.ixlevan.usanews.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // The listener statistics built in setTrackInfo appear here; an empty string hides
                // them.
                view = trackInfoView.findViewById(com.ixlevan.usanews.R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(com.ixlevan.usanews.R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(com.ixlevan.usanews.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(com.ixlevan.usanews.R.id.description_heading);
                lineView = trackInfoView.findViewById(com.ixlevan.usanews.R.id.description_line);
                text = (TextView)trackInfoView.findViewById(com.ixlevan.usanews.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after layout, once the description's
                        // height is known; before that scrollTo would have nothing to scroll.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(com.ixlevan.usanews.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the fetch by item kind: stream info for live streams, asset metadata for
            // packaged files, remote metadata otherwise. Each task is kept in pendingTask so
            // cancel and onDestroy can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream a fetch runs only when hasNewHtml is true for its URI;
                // otherwise the dialog opens with empty info.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio99682StreamInfoListener(this, item));
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new Radio99682TrackInfoCallback(this, item);
                    // An asset's path is resolved inside the playlist folder and opened as a file
                    // descriptor for AssetInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String url = item.uri;
                            // For example, folder "Radio99682/radio_playlist_26" and URI "a.mp3"
                            // give "Radio99682/radio_playlist_26/a.mp3". A null or empty folder
                            // leaves the URI unchanged.
                            String folder = playlist != null ? playlist.folder : "Radio99682/radio_playlist_26";
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio99682ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other item has its URI fetched by RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch. Removal and the toast are posted
                // so they run after the dialog has finished being shown.
                if (handler != null) {
                    handler.post(new Radio99682ErrorRunnable(this));
                }
            }
            return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ok = super.onPrepareOptionsMenu(menu);
        return ok;
    }

    /**
     * The request code is the type given to setAudioAsSound. A grant starts the service with the
     * stored index; a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int which, String[] permissions, int[] results) {
        // The RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND codes are 1, 2 and 3; codes not listed
        // here go to the superclass.
        switch (which) {
            case REQUEST_PERMISSION_RINGTONE:{
                 // If request is cancelled, the result arrays are empty.
                 if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                     startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                 // If request is cancelled, the result arrays are empty.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(which, permissions, results);
                break;
        }
        // The pending pair is cleared for every code, the superclass case included.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable playlists react on restart: ads are refreshed, and the playlist is
     * re-expanded or reloaded depending on the status the manager last reported.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // A playlist built from resources in onCreate needs no reload.
        if (!playlistExpandable) {
            return;
        }
        AdHelper.refresh();
        // EXPANDED expands again, SAVED loads the file with the one-day max age, and any other
        // status leaves the playlist as it is.
        PlaylistStatus status = Radio99682_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            long maxAgeMillisecs = DEFAULT_MAX_AGE_MILLISECS;
            loadPlaylist(maxAgeMillisecs);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being carried across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info, dialog flag, refresh flags and status line under the keys read back
     * in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in flight is saved as its item, so onCreate can note that track info is still
        // wanted.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(BLOG7_LAST_HTML, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll is taken from the live view only while the dialog shows; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.ixlevan.usanews.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Refresh state is saved so a recreated menu can show the spinner again and keep the
        // refresh item.
        outState.putBoolean(PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);

        return;
    }

    /**
     * Binds AudioService, registers the receivers and then brings the controls up to date.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start, so changes made elsewhere apply.
        playbackType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while bound or while a bind is already in progress.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered through LocalBroadcastManager, so only broadcasts sent inside
        // this app reach them. The null checks prevent a second registration; onStop nulls them
        // again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            filter.
                    addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Receives the SetRingtoneService outcome broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            filter.
                    addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's load, save, expand and error broadcasts for this screen.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usanews.Radio99682.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99682.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Bind callbacks come later, so this refresh uses the service from an earlier binding if
        // one remains.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist, stops background work, unbinds and unregisters, then drops
     * cached views, so the next onStart starts from a clean state.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving, so two saves of the same file do
        // not overlap.
        if (playlistExpandable) {
            if (!Radio99682_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled before the service is unbound, since it works on the
        // services.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether or not the connection arrived; both flags are reset so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled, which lets onStart register a new one.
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

        // Cached views are dropped so they are looked up again; a null trackTitleView also makes
        // updateNowPlaying set the title again.
        trackTitleView = null;
        seekBar = null;

        // Collapses a refresh spinner and clears the deferred-start flag.
        stopRefreshProgress();
    }

    /**
     * Colors the controls background from the image swatch and passes the text color on to
     * applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch was found, and the background is left as it is.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(com.ixlevan.usanews.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.ixlevan.usanews.R.layout.audio_main);
    }

    /**
     * True for any non-null value that differs from lastHtml; null returns false.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * A missing TelephonyManager counts as capable; only a reported PHONE_TYPE_NONE returns false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions need no runtime grant, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Builds and shows a two-button confirm dialog; the caller's listener tells the buttons apart.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Stores the pending request before asking, since the answer arrives later in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(int which, int selected) {
        pendingPermissionRequest = which;
        pendingRingtoneType = selected;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // OK opens the system write-settings screen for this package; its result comes
                    // back under REQUEST_PERMISSION_WRITE_SETTINGS.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(com.ixlevan.usanews.R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * One Toast is reused, so a rapid series of mode changes replaces the message instead of
     * queuing toasts. Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and then retexted for each message.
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
     * The time view is looked up on first use and cached; callers need not check that it exists.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.ixlevan.usanews.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps the line.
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
     * Exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this playlist; the service playing another station still
        // shows play here.
        boolean showPause = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.ixlevan.usanews.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.ixlevan.usanews.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With -1 the primary color of the toolbar theme is used; any other value is taken as is. The
     * icon color is then derived from that color and the theme's accent.
     */
    private void applyToolbarColor(int textColor) {
        /*
         * toolbarThemeColor is the color of the music controls.
         * toolbarIconColor is derived from it through the toolbar theme.
         */
        if (textColor == -1) {
            int controlThemeId = ThemeUtils.resolveThemeAttr(this, com.ixlevan.usanews.R.attr.toolbar_theme);
            if (controlThemeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(this, controlThemeId);
                toolbarThemeColor = textColor;
            }
        } else {
            toolbarThemeColor = textColor;
        }
        // The icon color starts from the theme color and is replaced by the accent when a toolbar
        // theme resolves.
        toolbarIconColor = toolbarThemeColor;
        int controlThemeId = ThemeUtils.resolveThemeAttr(this, com.ixlevan.usanews.R.attr.toolbar_theme);
        if (controlThemeId != 0) {
            toolbarIconColor = ThemeUtils.getAccentColor(this, controlThemeId,
                    toolbarThemeColor);
        }

        // Play, pause and stop are tinted with SRC_IN, which keeps their shape and takes only the
        // color; the title and time texts get the same color.
        ImageView image = (ImageView)findViewById(com.ixlevan.usanews.R.id.play);
        if (image != null) {
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(com.ixlevan.usanews.R.id.pause);
        if (image != null) {
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(com.ixlevan.usanews.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }

        textView = (TextView)findViewById(com.ixlevan.usanews.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }

        image = (ImageView)findViewById(com.ixlevan.usanews.R.id.stop);
        if (image != null) {
            image.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index, an item that is not a live
     * stream, and a phone radio for ringtones. It then starts SetRingtoneService with the item,
     * its folder and the RingtoneManager type.
     */
    private void startSetRingtoneService(int pendingRingtoneType, final int type) {
        // The storage check comes first, so an unmounted card reports that error even when no
        // playlist exists.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(pendingRingtoneType)) {
                    item = playlist.getItem(pendingRingtoneType);
                }
                if (item != null) {
                    // A live stream has no file to copy, so the type name is named in the toast
                    // instead.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                com.ixlevan.usanews.R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without a phone radio can still get notification and alarm
                        // sounds but not a ringtone.
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    com.ixlevan.usanews.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The folder travels with the item, so the service can resolve an asset's
                        // path as onPrepareDialog does.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            com.ixlevan.usanews.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.ixlevan.usanews.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.ixlevan.usanews.R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist cursor first, then starts the track at that index on the service. Nothing
     * is sent when the adapter has no item there or the service is not yet bound.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            // The cursor moves even when nothing can be played, so the list still shows the
            // selection.
            playlist.setCurrentIndex(index);
        }

        // The item is read from the adapter, which holds the same playlist object that refreshList
        // gave it.
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (listAdapter != null) ? (AudioItem) listAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying set the title again, since it
            // writes the title only when this view is null.
            trackTitleView = null;

            // If the connection dropped, it binds again with the play intent, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The playlist to save is handed over through a static slot on the manager before the service
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99682.PlaylistManager.action.SAVE",
                null, this, Radio99682_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // This static slot is shared with expandPlaylist and read back by the receiver with
        // getCurrentPlaylist.
        Radio99682_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One private preferences file holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usanews.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the mode stored under PLAYLIST_MODE, then the one of the local playlist, then the
     * service's, and otherwise SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        // Enum.valueOf throws IllegalArgumentException on a stored name that is not a constant of
        // ShuffleMode.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * different object, then saves it so getPlaylistMode returns it next time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newMode;
        }
        // commit writes synchronously and returns only after the preference is stored.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist and stores its name; loaded and
     * built playlists still start at OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The stored name is written here; the load and expand paths in this class set
                // repeat to OFF instead of reading it.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Scrolls to the row index stored by saveListState, or to 0 when none is stored.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        // getPreferences uses a file private to this activity, separate from the shared audio
        // preferences.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves where the list is scrolled, plus the playlist's player state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            int firstViewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstViewPosition == RecyclerView.NO_POSITION) {
                firstViewPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstViewPosition);
                    if (playlist != null) {
                        // playerState must be non-null here, because name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts the refresh spinner by expanding the menu item's action view.
     */
    private void startRefreshProgress() {
        boolean progressSet = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressSet = true;
        }
        // Without the menu item yet, start the progress once the menu is created
        progressWhenReady = !progressSet;
    }

    /**
     * Collapses the spinner and clears the deferred flag, so a later onCreateOptionsMenu does not
     * restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Puts the current playlist into the list, restores the scroll position and then runs any
     * pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, which keeps the
        // RecyclerView's adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.ixlevan.usanews.R.layout.audio_list_row_radio99682));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Each refresh scrolls back to the saved row, including after a reload or expansion.
        restoreListPosition();

        // Autoplay needs both a playlist and a service. Until the service connects, both flags are
        // kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            // A track starts only if the service is stopped, or paused on another playlist, so
            // playback already running is not interrupted.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Default autoplay of track 0 follows the same rule as the explicit track.
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither flag set nothing is pending, so the clearing below is skipped.
                return;
            }
            // Cleared whether or not a track started, so autoplay is tried only once.
            autoPlayPending = false;
        }
    }

    /**
     * Refreshes the title, elapsed time and buttons, but only while the service plays this
     * playlist.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the cached view is null, that is on the first
                // refresh after onStop or playTrack cleared it. Later titles arrive through
                // NOW_PLAYING_TEXT_CHANGED broadcasts.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String time = "0:00";
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }
                setTimeText(time);
                // Starts the one-second polling loop while the service is playing.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when both sides exist and the service's playlist has this playlist's identity as
     * decided by isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Asks the manager to build this playlist from the resource arrays and save it after
     * expanding. The result arrives as PLAYLIST_EXPANDED or as ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99682.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio99682_PlaylistManager.class);
        // This shell carries the folder, modes and id; the manager takes it from its static slot
        // and fills in the tracks from the resource ids below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio99682/radio_playlist_26";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Must be set before startService, because the manager reads the slot when it handles the
        // intent.
        Radio99682_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
                com.ixlevan.usanews.R.array.Radio99682_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
                com.ixlevan.usanews.R.array.Radio99682_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.ixlevan.usanews.R.array.Radio99682_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.ixlevan.usanews.R.array.Radio99682_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expansion creates the file a later load reads, so the next launch can skip
        // expansion.
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the expanded or error broadcast stops it.
        startRefreshProgress();
    }

    /**
     * Gives the service a replacement playlist while keeping its place. If the service holds a
     * different object for the same playlist, the new one gets the service's current track and
     * player state; if it holds another playlist entirely, nothing changes.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // When the service holds this very object, no index needs transferring; only the
                // player state is copied.
                if (!audioPlaylist.equals((Object) playlist)) {
                    // A different playlist playing in the service is left untouched, and this
                    // method returns without calling setPlaylist.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The old index is kept only if it is set and its item is the service's
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first as an item and then by URI.
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // For example, a current item with URI X at index 2 before and index 4
                            // after a refresh gives currentIndex 4.
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1) {
                                // Lookup by URI catches an entry whose other fields changed, so it
                                // is no longer equal as an item but keeps its URI.
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state, so the list shows the right
                // row state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService; it only reads the action and changes
     * no state.
     */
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
     * Applies playlists delivered by the manager service and keeps the refresh spinner in step
     * with its broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist replaces the local one, is reconciled with the service, shown,
            // saved again, and the now-playing controls are refreshed.
            if ("com.ixlevan.usanews.Radio99682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when a service exists and
                // has no playlist or one with this identity, so audioService is non-null wherever
                // it is used below.
                boolean playingPlaylist = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // Radio-specific
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Repeat is reset to OFF and shuffle taken from the saved preference, overriding
                // whatever the loaded file held.
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio99682_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // applyPlaylist moves the service's current track into the new playlist before
                    // refreshList draws it.
                    applyPlaylist(playlist);
                    refreshList();
                    // The reconciled playlist is written back to the same file.
                    savePlaylist();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usanews.Radio99682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, one is built from resources.
                expandPlaylist();
            } else if ("com.ixlevan.usanews.Radio99682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except no save is requested here; the expand request
                // already asked the manager to save.
                boolean playingPlaylist = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // Radio-specific
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio99682_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylist(playlist);
                    refreshList();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.ixlevan.usanews.Radio99682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usanews.Radio99682.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; other error statuses leave it as is.
                String status = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException on a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Updates the controls from AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so a different station playing in the
            // service does not change this screen.
            if (!isPlayingPlaylist()) {
                return;
            }

            // Each state sets the buttons, the blink and the time; the list is then redrawn so
            // rows show the new state.
            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be present and a valid PlaybackState name; null
                // or an unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows pause at once and resets progress to 0:00 before playback
                    // begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped is the only place the seek bar is looked up, so progress updates
                    // reach it only after a first stop.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(com.ixlevan.usanews.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title line is blanked unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) && !statusText.equals(getString(com.ixlevan.usanews.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A pause keeps the position shown and starts blinking it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // The row states come from the service, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the broadcast, with 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                }
            } else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder.
                String title = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(com.ixlevan.usanews.R.string.no_track);
                } else {
                    // While stopped, a new text is replaced by a blank line unless the line
                    // already shows the placeholder, matching the Stopped case.
                    if (((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped)) &&
                            ((statusText != null) &&
                             !statusText.equals(getString(com.ixlevan.usanews.R.string.no_track)))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                // Service errors appear in the title line; a broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Brings the cache service's records for this playlist in line with the files on disk, the
     * network and the service's playback, in the background. The owner field must be set before
     * execute. The result says whether anything changed, and the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reads the activity's playlist and services; set by the creator before execute.
         */
        Radio99682 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object updated) {
            // doInBackground returns a Boolean, which is unboxed here.
            Boolean listChanged = (Boolean) updated;

            // A cancelled task does not touch the UI.
            if (!isCancelled() && listChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the playlist and adjusts the cache record of each tracked URI. When the service is
         * bound it also syncs playing, streaming and paused states. The loop checks isCancelled on
         * every item.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service the task reports no change.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both flags come from the same connectivity check.
                boolean onWifi = NetworkState.isConnected();
                boolean isOnline = NetworkState.isConnected();
                if (owner.audioService != null) {
                    // Matching against the service's current item counts only when the service
                    // plays this playlist.
                    boolean playingPlaylist = owner.playlist.isSamePlaylist(
                            owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used in place
                    // of a current item for the isSameAs test.
                    AudioItem audioItem = (playingPlaylist) ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    final int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isAudioItem = item.isSameAs(audioItem);
                            // Only URIs the cache service already tracks are adjusted in this
                            // block.
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                // A complete record is marked incomplete when there is no
                                // connection, no file name or no file at the stored path.
                                if (cacheItem.complete) {
                                    if (!onWifi || (owner.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).
                                                    exists())) {
                                        owner.audioCacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record with a missing file or no connection
                                    // goes back to NONE; otherwise it is marked complete. Either
                                    // way it counts as a change.
                                    if (!onWifi || (owner.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).
                                                    exists())) {
                                        owner.audioCacheService.setCacheState(url,
                                                CacheItem.CacheState.NONE);
                                    } else {
                                        owner.audioCacheService.setComplete(url, true);
                                    }
                                    changed = true;
                                }
                                // The state read before the changes above still decides the queued
                                // and playing checks.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only while online, and only for
                                // downloadable items that are not live streams.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        ((!playingPlaylist || !isAudioItem))) {
                                    // A record still marked playing or streaming for an item the
                                    // service is not playing is set to STOPPED.
                                    owner.audioCacheService.setCacheState(url,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED when paused. This runs even for URIs the cache service
                            // does not track.
                            if (playingPlaylist && isAudioItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setCacheState(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setCacheState(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setCacheState(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the completeness checks run, and playback
                    // states are left alone.
                    final int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    if (!onWifi || (owner.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).
                                                    exists())) {
                                        owner.audioCacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (!onWifi || (owner.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).
                                                    exists())) {
                                        owner.audioCacheService.setCacheState(url,
                                                CacheItem.CacheState.NONE);
                                    } else {
                                        owner.audioCacheService.setComplete(url, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }
    }
}
