/*
 * Shows one radio playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService that it commands with intents and follows through local broadcasts.
 * The playlist is either built directly from resource arrays or, when it is expandable, loaded,
 * expanded and saved by the Radio99692_PlaylistManager service, whose results come back to
 * PlaylistManagerReceiver and replace the playlist field. The playlist and audioService fields are
 * the shared state: most handlers act only when the service holds the same playlist, as tested by
 * isPlaylistPlaying. Track context menus lead to track info dialogs filled by background tasks, to
 * sharing, to cache downloads and to setting a track as ringtone, notification or alarm sound,
 * with permission steps that keep the chosen action and track in pending fields until the system
 * answers. Binding and receiver registration happen in onStart and are undone in onStop.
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
import android.graphics.PorterDuff;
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
 * Serves as click listener for its own control buttons and as item click and context menu listener
 * for the PlaylistAdapter it creates in refreshPlaylistView, where it passes itself to the
 * adapter's constructor.
 */
public class Radio99692 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Delay in milliseconds between runs of positionUpdater while the service is playing;
     * postDelayed takes milliseconds.
     */
    private static final int UPDATE_MUSIC_INTERVAL = 1000;
    /**
     * Request codes for the storage permission request. The same values serve as context menu
     * group ids for the ringtone, notification and alarm entries and as the value held in
     * pendingPermissionCode, so onRequestPermissionsResult can tell which action to finish.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write settings screen; onActivityResult matches it and then
     * checks the permission itself instead of reading the result code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: the finished track
     * info dialog and the progress dialog shown while the info is fetched.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * String resource id of the app name, used for the "listening to" share text when a track
     * gives no text; onCreate fills it when it is still -1.
     */
    int defaultStationId = -1;
    private String statusText;
    /**
     * Action type and list position kept while a permission dialog or system screen is open; -1 in
     * both means nothing is pending, and each outcome path sets them back to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Local broadcast manager through which the three receivers below are registered in onStart
     * and unregistered in onStop; a null receiver field means that receiver is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Colours start at a fixed literal and are replaced by applyThemeColor, which onCreate calls
     * with -1 and onToolbarSwatchReady calls with the toolbar title colour.
     */
    private int textColor = -536870913;
    private int controlsColor;
    private int accentColor = -536870913;

    /**
     * Bound player service, set in onServiceConnected. onStop unbinds but leaves this reference
     * set; onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * audioBound becomes true only when the connection arrives, while audioBindRequested is set as
     * soon as bindService is called, so onStart does not bind twice and onStop unbinds even when
     * the connection has not arrived yet.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * Cache service instance and connection flag set by cacheConnection; actions that need the
     * cache start AudioCacheService with an intent instead when this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheConnected;

    /**
     * Feature switches for the track context menu; each is checked both when the menu is built and
     * again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareTrackMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Handler made on the thread that creates the activity, used to post dialog work from track
     * info callbacks back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cache check task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and a service consumes
     * it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    private static boolean enabled = true;
    /**
     * View of the track info dialog, inflated in onCreateDialog and filled in onPrepareDialog from
     * the trackInfo fields below, which showTrackInfo writes and the instance state bundle carries
     * across recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog runs, and saved as a
     * parcelable so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled and in onDestroy, cleared
     * by showTrackInfo.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URL compared by isNewTrackHtml; when a live item's URL equals it, onPrepareDialog
     * skips the stream query and shows the basic info at once. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be shown; onPrepareDialog fills the dialog only when
     * it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Shared static helper asked by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();

    /**
     * True when the playlist comes from Radio99692_PlaylistManager; then onStop saves it,
     * onRestart reloads or re-expands it, and the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch not started from a notification; the first place that sees both a
     * playlist and a service may then start track 0, and it clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained across a configuration change and reset in onPause.
     */
    private boolean retainingForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * needRefreshAction keeps the refresh item in the options menu. progressWhenReady records a
     * spinner request made before that menu item existed, so onCreateOptionsMenu can start it
     * later; both survive recreation through the bundle.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;

    /**
     * The playlist this screen shows. onServiceConnected may replace it with the service's own
     * instance of the same playlist, and PlaylistManagerReceiver replaces it with a loaded or
     * expanded one.
     */
    private Playlist playlist;

    /**
     * Connection to AudioService; on connect it shares the playlist with the service and runs any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the binder's reference; the code below still
            // checks it for null before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            updatePlaybackUi();
            // Binding while this playlist is paused mirrors the Paused broadcast: the time display
            // starts blinking.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two playlists. If the service already holds a non-empty playlist with
            // the same identity, the screen adopts the service's instance so both see the same
            // current track and state, and the adapter is pointed at it; if the service holds
            // nothing, it is given this playlist; a different non-empty playlist in the service is
            // left untouched.
            if (playlist != null && audioService != null) {
                final Playlist servicePl = audioService.getPlaylist();
                if (servicePl != null && servicePl.size() != 0) {
                    if (playlist.isSamePlaylist(servicePl)) {
                        playlist = servicePl;
                        audioService.playerType = 3;
                        // Auto-play inside the service is switched off, so whether anything starts
                        // is decided only by the checks below.
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent wins over the default auto-play. The
                // early return keeps track 0 from being started as well.
                // As in refreshPlaylistView, auto-play happens only if the service is stopped, or
                // if it is paused on a different playlist.
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on another playlist gives idle true and the launch
                // track starts; a service paused on this same playlist gives false, so a pause the
                // user made is not overridden.
                final boolean idle = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Reached only when no explicit track was given; a fresh launch starts the first
                // row when the service is idle. The flag is cleared either way, so this runs at
                // most once per launch.
                if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it points the service at the shared file
     * "audio_cache.dat", then merges in and deletes the file named after this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheConnected = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio99692_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheConnected = false;
            // Clears audioBinding along with the flag.
            audioBinding = null;
        }
    };

    /**
     * Blink timer for the elapsed time text while paused. Each tick flips timeBlinkVisible and
     * shows or hides timeCurrentView. It is started on pause and stopped on preparing, playing,
     * stopping and in onStop, where the view is made visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // The visibility applied is the value before the flip. With timeBlinkVisible
                // starting false, the first tick shows the text, the second hides it, and so on.
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private boolean timeBlinkVisible = false;
    /**
     * Polls the service position to update seek bar and time text. It reposts itself only while
     * the service reports playing, so the loop ends by itself after a pause or stop and is
     * restarted by updatePlaybackUi.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 from getPosition means no position; the text then reads 0:00 and the seek
                    // bar is given the same value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, UPDATE_MUSIC_INTERVAL);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the next run is posted
                    // on the time view.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(positionUpdater, UPDATE_MUSIC_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty. Example: title
     * "Song", artist "Band", year "1999" gives "Song (Band, 1999)". A remote item adds a space and
     * its URL. With no title the URL alone is used. The result is passed through listening_to,
     * or is empty when there is no text.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String s = item.title;
            if (s != null && s.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example with album: title "Song", album "Hits", artist "Band" and no year gives
                // "Song (Hits, Band)"; with only a year "2001" it gives "Song (2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", ";
                            s += artist;
                        }
                        if (hasYear) {
                            s += ", ";
                            s += year;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", ";
                            s += year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                // The shareable URL is appended after the bracket, separated by one space.
                if (item.hasShareableUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
                text = s;
            } else {
                String s2 = item.uri;
                if (s2 != null && s2.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0) { return; }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and its item id is the row position, which
     * onContextItemSelected decodes. An invalid position gives an empty menu; a null item at a
     * valid position gets a generic header and no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as reported by hasPhoneService.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Storage step of setting a sound, reached once write settings access is present. The type and
     * position are stored first because a dialog or a permission request may finish the work
     * later. Without WRITE_EXTERNAL_STORAGE it either shows a rationale dialog or requests the
     * permission directly with the type as request code; with the permission it starts
     * SetRingtoneService at once.
     */
    private void onCreateTrackContextMenuPermission(final int type, final int position) {
        pendingPermissionCode = type;
        pendingTrackIndex = position;
        // A result other than 0 (PackageManager.PERMISSION_GRANTED) means the storage permission
        // is not granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // -2 is the negative button and -1 the positive button of the confirm
                        // dialog. Only OK goes on to the system request, using the pending type as
                        // request code so onRequestPermissionsResult can finish the right action.
                        switch (i) {
                            case -2: {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio99692.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionCode);
                                break;
                            }
                            default: {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        } else {
            // Maps the menu type to the sound type passed on: ringtone 1 gives 1, notification 2
            // gives 2, alarm 3 gives 4, the values getSoundTypeName accepts.
            switch (type) {
                case REQUEST_PERMISSION_RINGTONE: {
                    startSetRingtoneService(position, 1);
                    break;
                }
                case REQUEST_PERMISSION_NOTIFICATION: {
                    startSetRingtoneService(position, 2);
                    break;
                }
                case REQUEST_PERMISSION_ALARM: {
                    startSetRingtoneService(position, 4);
                    break;
                }
            }
            // Pending state is cleared once the service has been started.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99692_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style name.
        return reachabilityChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write settings screen. The result code is not relied on;
     * canWriteSystemSettings is checked again. If access was granted and an action is still
     * pending, the storage permission step continues with the saved type and position; otherwise
     * the pending state is dropped. Every request code still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    onCreateTrackContextMenuPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop do nothing until the service is bound;
     * previous and next either command the service or, when it holds another playlist, only move
     * this list's selection.
     */
    @Override
    public void onClick(View v) {
        if (v == null) { return; }
        final int id = v.getId();
        if (id == R.id.play) {
            // Play gives the service this playlist and sends its play action with the playlist's
            // current index, or 0 without a playlist, through startService, so the command arrives
            // as a start request.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startService = new Intent(audioService.getPlayAction(), (Uri)null, (Context)this, (Class)audioService.getClass());
                int currentTrack = 0;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                }
                startService.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", currentTrack);
                startService.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                startService(startService);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent startService = new Intent(audioService.getPauseAction(), (Uri)null, (Context)this, (Class)audioService.getClass());
                startService(startService);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent startService = new Intent(audioService.getStopAction(), (Uri)null, (Context)this, (Class)audioService.getClass());
                startService(startService);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous track;
            // otherwise only the local current index moves and the list is redrawn, and nothing
            // starts playing.
            if (isPlaylistPlaying()) {
                Intent startService = new Intent(audioService.getPreviousAction(), (Uri)null, (Context)this, (Class)audioService.getClass());
                startService(startService);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Same split as for previous: the service skips when it holds this playlist, otherwise
            // only the local selection advances, recorded as a manual move.
            if (isPlaylistPlaying()) {
                Intent startService = new Intent(audioService.getNextAction(), (Uri)null, (Context)this, (Class)audioService.getClass());
                startService(startService);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL;
            // setPlaylistMode stores the choice and announces it.
            Playlist.ShuffleMode currentMode = getPlaylistMode();
            Playlist.ShuffleMode newMode;
            String toastText;
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                toastText = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = getString(R.string.audio_shuffle_is_off);
            }
            setPlaylistMode(newMode, toastText);
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles repeat OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist or
            // mode counts as OFF, so the first tap then sets ONE_TRACK.
            Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.RepeatMode newMode;
            String toastText;
            switch (currentMode) {
                case OFF: {
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    break;
                }
                case ONE_TRACK: {
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    break;
                }
                case ALL_TRACKS: {
                    newMode = Playlist.RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    break;
                }
                default: {
                    // A mode outside the three leaves everything unchanged and shows no toast.
                    return;
                }
            }
            setRepeatMode(newMode, toastText);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the track position and group ids carry the action, as built in
        // onCreateItemContextMenu. An id of -1 is passed to the superclass.
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs write settings access first, checked only on API 23 and
                // later, then the storage permission. When the entry is switched off, the choice
                // is consumed without action.
                case REQUEST_PERMISSION_RINGTONE: {
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            onCreateTrackContextMenuPermission(REQUEST_PERMISSION_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, index);
                        }
                        break;
                    }
                    break;
                }
                case REQUEST_PERMISSION_NOTIFICATION: {
                    if (this.notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            onCreateTrackContextMenuPermission(REQUEST_PERMISSION_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, index);
                        }
                        break;
                    }
                    break;
                }
                case REQUEST_PERMISSION_ALARM: {
                    if (this.alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            onCreateTrackContextMenuPermission(REQUEST_PERMISSION_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, index);
                        }
                        break;
                    }
                    break;
                }
                // Shares the row's description text; an item with no title and no URL falls back
                // to "listening to" plus the app name. A null item or playlist shows an error
                // toast instead of the share sheet.
                case 4: {
                    if (this.shareTrackMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem ai = this.playlist.getItem(index);
                            if (ai != null) {
                                String text = getNowPlayingText(ai);
                                if (text.length() == 0) {
                                    final String stationName = AppUtils.getAppName(Radio99692.this, defaultStationId);
                                    text = getString(R.string.listening_to, stationName);
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                        break;
                    }
                    break;
                }
                // Keeps the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog when that dialog is shown.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem ai = this.playlist.getItem(index);
                        if (ai != null) {
                            this.pendingTrackItem = ai;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                        break;
                    }
                    break;
                }
                // Download and play, only for downloadable items that are not live streams. A play
                // intent for AudioService, carrying the index, playlist id, manager prefix, title
                // and a pending intent that reloads the saved playlist file, is wrapped in a
                // PendingIntent for the cache service to fire once the download completes.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem ai = this.playlist.getItem(index);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            // With flags 0, an existing PendingIntent with the same request code
                            // and an equal intent is returned with its old extras, so the request
                            // codes taken from RequestCodes.next decide whether these two are new.
                            final int listenRC = RequestCodes.next();
                            final Playlist pl = this.playlist;
                            final String title = ai.title;
                            final Intent audioIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", (Uri)null, (Context)this, (Class)AudioService.class);
                            audioIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
                            audioIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                audioIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", pl.id);
                            }
                            audioIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99692_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                            }
                            final Intent loadIntent = Radio99692_PlaylistManager.createLoadIntent(this, "Radio99692_playlist.json");
                            final int requestCode = RequestCodes.next();
                            final PendingIntent loadPendingIntent = PendingIntent.getService((Context)this, requestCode, loadIntent, 0);
                            audioIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            final PendingIntent listenPendingIntent = PendingIntent.getService((Context)this, listenRC, audioIntent, 0);
                            if (listenPendingIntent != null) {
                                // A bound cache service queues the download directly; otherwise a
                                // DOWNLOAD command with the same URL and the autoplay intent is
                                // started.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.queueDownload(ai.uri, false, true, listenPendingIntent);
                                }
                                else {
                                    final Intent serviceIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                    serviceIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", ai.uri);
                                    serviceIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", listenPendingIntent);
                                    this.startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText((Context)this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            break;
                        }
                    }
                    break;
                }
                // Download only, with autoplay off, using the same eligibility test as download
                // and play.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem ai = this.playlist.getItem(index);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                final Intent serviceIntent2 = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                serviceIntent2.putExtra("com.ixlevan.usanews.extra.FROM_URI", ai.uri);
                                serviceIntent2.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                                this.startService(serviceIntent2);
                            } else {
                                this.audioCacheService.downloadFile(ai.uri);
                            }
                            break;
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem ai = this.playlist.getItem(index);
                        if (ai != null) {
                            this.audioCacheService.cancelDownload(ai.uri);
                        }
                        break;
                    }
                    break;
                }
                // Both groups start playback of the row and are recorded for analytics.
                case 14:
                case 15: {
                    this.playTrack(index);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when this row is the service's current track on this
                // same playlist; otherwise the choice is consumed without action.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        final Intent serviceIntent3 = new Intent(this.audioService.getPauseAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass());
                        this.startService(serviceIntent3);
                        break;
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        final Intent serviceIntent3 = new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass());
                        this.startService(serviceIntent3);
                        break;
                    }
                    break;
                }
                // Resets the stored cache progress of the track to 0. The service's current track
                // is stopped only when it holds this playlist. The list is redrawn only if
                // something was reset.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean updateView = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                            updateView = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            updateView = true;
                        }
                        if (updateView) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    break;
                }
                // Deletes the cached file for the row, directly through the bound cache service or
                // by a DELETE command when unbound.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem ai = this.playlist.getItem(index);
                        if (ai != null) {
                            if (this.audioCacheService == null) {
                                final Intent serviceIntent2 = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                serviceIntent2.putExtra("com.ixlevan.usanews.extra.FROM_URI", ai.uri);
                                this.startService(serviceIntent2);
                            } else {
                                this.audioCacheService.deleteFile(ai.uri);
                            }
                            break;
                        }
                    }
                    break;
                }
                // Unknown group ids go to the superclass; every handled group returns true.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen, restores saved dialog and menu state, reads the launch intent and starts
     * getting the playlist, either from the playlist manager or directly from resources.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99692_activity_title);

        // The stub is replaced by the radio controls layout; setInflatedId(-1), which is
        // View.NO_ID, lets the inflated view keep its own id. If inflation yields nothing, the
        // stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);

            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not yet known, and each gets this activity as click
        // listener.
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

        // The list uses a vertical linear layout manager; layoutManager is kept for saving and
        // restoring the scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultStationId == -1) { defaultStationId = AppUtils.getAppNameResId(this); }

        // True when the track info dialog was showing or being fetched before the restart
        boolean restoringTrackInfo = false;
        // Saved state is read before the playlist work below, because restoringTrackInfo changes
        // the age limit passed when loading.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is shown again at once.
            if (statusText != null) { setTrackTitle(statusText); }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means the intent named no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from a notification may auto-play track 0;
        // recreation after rotation and returns from the notification leave playback alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is sent and its
        // broadcast delivers the playlist. On a fresh start the expandable and refresh flags are
        // computed here, and a running expansion turns the spinner on.
        if (Radio99692_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio99692_track_types, R.array.Radio99692_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio99692_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // Otherwise the expandable case loads the saved file through the manager, and the
            // plain case builds the playlist at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99692_track_types, R.array.Radio99692_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: normally the file may be up to 86400000 ms, which is 24 hours, old;
                // when the track info dialog was open or being fetched before recreation, the
                // limit passed is 0.
                final long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylistFile(maxAgeMillis);
            } else {
                // Builds the playlist from the file, title, description and type arrays under the
                // folder "Radio99692/radio_playlist_36", with the stored shuffle mode, repeat off
                // and the class name as id, the same settings expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio99692/radio_playlist_36";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio99692_track_files, R.array.Radio99692_track_titles,
                        R.array.Radio99692_track_descriptions, R.array.Radio99692_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // "window" is Context.WINDOW_SERVICE; the rotation is kept in displayRotation.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to use the toolbar theme's primary colour.
        applyThemeColor(-1);
    }

    /**
     * Creates the managed dialogs. The track info dialog gets a fresh view kept in trackInfoView
     * for onPrepareDialog to fill; OK or cancel clears showingTrackInfo so it is not shown again
     * after recreation. The fetch dialog is an indeterminate spinner.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_ID_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_ID_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog((Context)this);
                dialog = progressDialog;
                progressDialog.setMessage((CharSequence)this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running task and removes the dialog, so the
                // next showDialog builds a new one; with no task set, the cancel changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            Radio99692.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is pinned to the toolbar with its icon when enabled and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set, and is
     * stored in refreshMenuItem so a spinner requested earlier can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass finishes the menu with this inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout once the delayed ad step runs.
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels a running info task and drops the pending item and the service reference; unbinding
     * has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items. Share builds text from the service's current track when it has one,
     * otherwise from this list's current item, and falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        final int id = item.getItemId();
        if (id == R.id.share) {
            String nowPlayingText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String localTrackTitle = audioService.getNowPlayingText();
                // The service's text is used unless it is empty or the no_track placeholder.
                // Example: "Song" with a shareable URL gives the listening_to text for "Song", a
                // space and the URL.
                if (localTrackTitle != null && localTrackTitle.length() > 0 && !localTrackTitle.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, localTrackTitle);
                }
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a current service track, the playlist's current item is described by
                // getNowPlayingText when its index is not -1.
                nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                final String stationName = AppUtils.getAppName(Radio99692.this, defaultStationId);
                nowPlayingText = getString(R.string.listening_to, stationName);
            }
            final Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
            startActivity(shareIntent);
            done = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent startService = new Intent(audioService.getStopAction(), (Uri)null, (Context)this, (Class)audioService.getClass());
                startService(startService);
            }
            done = true;
        }
        else if (id == R.id.goto_current_track) {
            // Always answers with the no_current_track toast.
            Toast.makeText((Context)this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            done = true;
        }
        else if (id == R.id.refresh) {
            // The scroll position is saved before expansion replaces the list, so
            // refreshPlaylistView can scroll back to it.
            saveListPosition();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            done = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            // The shuffle items leave done false, so they are also passed to the superclass.
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.repeat_mode_off) {
            // Repeat items are applied and consumed only when a playlist exists; otherwise they go
            // to the superclass.
            if (playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                done = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                done = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                done = true;
            }
        }
        return done || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row and the playback state are written on every pause.
        saveListPosition();
        retainingForConfigChange = false;
    }

    /**
     * Fills dialogs before each showing. For track info, each optional section (artist, album,
     * year, shoutcast, description) shows its heading, divider and text when its field is
     * non-empty and hides all three otherwise. For the fetch dialog it starts the matching info
     * task for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_ID_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title shows the track_has_no_title string.
                titleText.setText((CharSequence)((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : this.getString(R.string.track_has_no_title)));
            }
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText((CharSequence)this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText((CharSequence)this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText((CharSequence)this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText((CharSequence)this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText((CharSequence)this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the text has been laid out;
                        // trackInfoScrollY comes from the bundle, or is 0 for a new dialog.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Radio99692.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else {
            if (dialogId != DIALOG_ID_GETTING_TRACK_INFO) {
                return;
            }
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams: a URL equal to lastBadHtml gets empty info at once, which shows
                // title and description only; any other URL is queried by StreamInfoTask.
                if (item.type.isLiveStream()) {
                    if (!this.isNewTrackHtml(item.uri)) {
                        showTrackInfo(item, TrackInfo2.empty());
                    } else {
                        this.pendingTrackItem = item;
                        final StreamInfoTask streamTask = new StreamInfoTask(new Radio99692StreamInfoListener(this, item));
                        pendingTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
                else {
                    this.pendingTrackItem = item;
                    // Other items are read from the app's assets or from their remote URL, and
                    // both report through the same callback.
                    final TrackInfoCallback callback = new Radio99692TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "Radio99692/radio_playlist_36" and URI "a.mp3" open
                            // "Radio99692/radio_playlist_36/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }
                            // openFd throws if the asset is missing or stored compressed. The
                            // catch then clears the pending state and shows the title and
                            // description only.
                            final AssetFileDescriptor fh = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[] { fh });
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // The fallback is posted so it happens after the showDialog call
                                // that triggered this prepare has finished.
                                handler.post(new Radio99692ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                // Without a pending item, the error runnable is posted instead of starting a task.
                handler.post(new Radio99692ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a sound action after the storage permission request. An empty grantResults array,
     * which a cancelled request gives, counts as denied, and 0 is PERMISSION_GRANTED. The pending
     * fields are cleared for every request code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    // The stored position is used because the request code carries only the action
                    // type.
                    startSetRingtoneService(pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtoneService(pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtoneService(pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the stopped state refreshes the ad and, for an expandable playlist, repeats
     * the step the manager last finished: EXPANDED expands again, SAVED reloads the file with the
     * one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Radio99692_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause resets it.
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and menu state that onCreate reads back. The dialog's scroll offset is
     * read from the live view only while the dialog is showing; otherwise no offset is saved and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch item is stored only while a fetch runs, so a bundle without it means no fetch
        // was pending.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and registers the receivers. Binding uses the START action and flag 1,
     * Context.BIND_AUTO_CREATE, which creates the service if needed; the two flags prevent a
     * second bind while one is pending.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            final Intent startIntent = new Intent("com.ixlevan.usanews.audio.action.START", (Uri)null, (Context)this, (Class)AudioService.class);
            startIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, 1);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and clears them, so each onStart pairs with one onStop.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlevan.usanews.Radio99692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99692.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls from audioService, which onStop leaves set, so the screen shows
        // the last known service state before the new connection arrives.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters receivers, and stops blinking and polling.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio99692_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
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
        // The title view and seek bar are looked up again after a restart; updatePlaybackUi writes
        // the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        // The blinking and the position polling stop while the screen is away. onServiceConnected
        // starts them again when the service is rebound, and onStart restarts the polling.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(positionUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // A running spinner is collapsed; the menu item reference is kept.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchInt, int titleTextColor) {
        // -1 means no swatch colour; the controls background then stays as it is and only the text
        // colour is applied.
        if (swatchInt != -1) {
            controlsColor = swatchInt;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColor(titleTextColor);
    }

    /**
     * Empty override with no super call, so the superclass's handling does not run when the user
     * leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Colours the play, pause and stop icons, tinted with SRC_IN, and the title and time text. -1
     * takes the toolbar theme's primary colour; if the theme attribute resolves to 0, textColor
     * keeps its previous value. accentColor starts from textColor and is replaced by the theme's
     * accent when a toolbar theme exists.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                textColor = themeColor;
            }
        } else {
            textColor = themeColor;
        }
        accentColor = textColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(this, toolbarTheme, textColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Expands the refresh item as a progress view; before onCreateOptionsMenu has stored the item,
     * the request is remembered in progressWhenReady instead.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears any remembered request even when no menu item exists.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Refreshes title, time and buttons, but only when the service holds this playlist. With a
     * current track the time comes from the service and polling starts if it is playing; without
     * one the time reads 0:00.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // Any pending run is removed first, so only one polling loop runs.
                        timeCurrentView.removeCallbacks(positionUpdater);
                        timeCurrentView.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this playlist, play otherwise. Buttons are looked up if not yet known.
     */
    private void updatePlayButtons(final boolean playing) {
        final boolean isPlaylistPlaying = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to load "Radio99692_playlist.json" no older than maxAgeMillis; the
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        final Intent localIntent = new Intent("com.ixlevan.usanews.Radio99692.PlaylistManager.action.LOAD", (Uri) null, this,
                Radio99692_PlaylistManager.class);
        localIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99692_playlist.json");
        localIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(localIntent);
    }

    /**
     * Asks the manager to save the playlist to the same file; the playlist is put in the manager's
     * static holder before the command starts.
     */
    private void savePlaylistFile() {
        final Intent localIntent = new Intent("com.ixlevan.usanews.Radio99692.PlaylistManager.action.SAVE", (Uri) null, this,
                Radio99692_PlaylistManager.class);
        localIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99692_playlist.json");
        Radio99692_PlaylistManager.setCurrentPlaylist(playlist);
        startService(localIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
     * seed playlist with the same folder, shuffle mode, repeat off and class-name id as the one
     * built in onCreate is set in the manager first. The spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent localIntent = new Intent("com.ixlevan.usanews.Radio99692.PlaylistManager.action.EXPAND", (Uri) null,
                getApplicationContext(), Radio99692_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio99692/radio_playlist_36";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio99692_PlaylistManager.setCurrentPlaylist(expander.build());
        localIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99692_track_files);
        localIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99692_track_titles);
        localIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99692_track_descriptions);
        localIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99692_track_types);
        localIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99692_playlist.json");
        localIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * later, scrolls to the saved row, then applies auto-play with the same idle rule as
     * onServiceConnected. Without a service nothing plays here, and the auto-play fields are kept
     * for the connection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99692));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        this.restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit launch track takes priority over the default first track, and both
            // auto-play fields are cleared afterwards.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds tighter than ||. Auto-play happens if the service is stopped, or
                // if it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With neither an explicit track nor a pending auto-play, nothing more is done.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Private preferences file, mode 0 being MODE_PRIVATE, that holds the PLAYLIST_MODE and
     * REPEAT_MODE choices.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.usanews.AudioActivity", 0);
    }

    /**
     * Chooses the shuffle mode: the saved PLAYLIST_MODE preference first, then this playlist's
     * mode, then the service's, then SEQUENTIAL. The saved name goes through valueOf, which throws
     * IllegalArgumentException for a name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getAudioPreferences();
        final String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row stored under "listIndex" in this activity's own preferences, row 0 if
     * none was stored.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Below API 23 there is no runtime check, so access counts as given.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite((Context)this);
    }

    /**
     * Explains the need for write settings access. OK opens the system screen for this package
     * with REQUEST_WRITE_SETTINGS, whose answer comes to onActivityResult; Cancel, back or any
     * other button clears the pending action.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionCode = type;
        pendingTrackIndex = position;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case -2: {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                        Radio99692.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * A phone type other than 0, TelephonyManager.PHONE_TYPE_NONE, means the device has a phone
     * radio; when no telephony manager is returned, the device is treated as having one.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm = (TelephonyManager)getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Returns the display name for a sound type: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        int typeId = 0;
        switch (type) {
            case 1: {
                typeId = R.string.ringtone;
                break;
            }
            case 2: {
                typeId = R.string.notification_sound;
                break;
            }
            case 4: {
                typeId = R.string.alarm_sound;
                break;
            }
            default: {
                throw  new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(typeId);
    }

    /**
     * Shows a message with OK and Cancel that both call the same listener, which tells them apart
     * by the button value; dismissing by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(final String text, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder((Context)this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Starts SetRingtoneService for the row after these checks, in order: storage mounted,
     * playlist present, valid index with an item, not a live stream, and for type 1 a phone radio.
     * Each failure shows its own toast; the result comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void startSetRingtoneService(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText((Context)this, (CharSequence)this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhoneService() && type == 1) {
                        Toast.makeText((Context)this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent localIntent = new Intent((Context)this, (Class)SetRingtoneService.class);
                    localIntent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
                    localIntent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    localIntent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(localIntent);
                } else {
                    Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText((Context)this, (CharSequence)this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * View references cached on first lookup; onStop clears trackTitleView and seekBar so they are
     * looked up again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Refresh item stored by onCreateOptionsMenu, or null when the menu has none.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionState audioBinding;

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the field,
     * gets repeat off and the current shuffle mode, is handed to the service and shown; a missing
     * saved file triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlevan.usanews.Radio99692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service holds no playlist
                // or one with the same identity as the old one, so the new playlist may take its
                // place in the service.
                final boolean matchesOld = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Radio99692_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded playlist starts with repeat off and takes over the current
                    // shuffle setting instead of whatever was stored with it.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // syncServicePlaylist carries the service's current track into the new
                    // playlist before the list is redrawn and the playlist is saved.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();
                    if (matchesOld) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // As on connection, a paused service on this playlist makes the time text
                    // blink.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            // No usable saved file: the playlist is rebuilt from resources.
            if ("com.ixlevan.usanews.Radio99692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same replacement as for a loaded playlist, without a save; the spinner stops even
            // when the manager gave no playlist.
            if ("com.ixlevan.usanews.Radio99692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean matchesOld = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Radio99692_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (matchesOld) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            if ("com.ixlevan.usanews.Radio99692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.ixlevan.usanews.Radio99692.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner, and other statuses are
                // ignored. The name goes through valueOf, which throws for a name that is not a
                // PlaylistStatus constant.
                final String statusName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows AudioService broadcasts for state, position, now-playing text and errors. All are
     * ignored while the service holds another playlist, so playback of other playlists does not
     * change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the position to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets position and buttons, stops blinking and blanks the title
                    // unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes from the service, which also restarts position polling.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button and starts the blinking time.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so rows can show the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    final int pos = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    final int pos = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
                return;
            }
            if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. A non-empty text that arrives while the
                // service is stopped and the title shows something other than no_track blanks the
                // title instead, matching the Stopped handling.
                String playingText = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                if (playingText != null && playingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        playingText = "";
                    }
                } else {
                    playingText = getString(R.string.no_track);
                }
                setTrackTitle(playingText);
                return;
            }
            if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                // An error message replaces the title; without one the title stays.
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
            final String action = intent.getAction();
            if (!"com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Writes the elapsed time text, looking the view up first if needed; nothing happens without
     * the view.
     */
    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText((CharSequence)text);
        }
    }

    /**
     * Records the title in statusText even when the view is missing, so it is saved and restored
     * with the instance state.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText((CharSequence)title);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, which may be the same
     * object, stores it as PLAYLIST_MODE for getPlaylistMode, and shows the toast text when it is
     * non-empty.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        final Playlist servicePl = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePl != null) {
            servicePl.shuffleMode = mode;
        }
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist and stores it as REPEAT_MODE. The
     * toast appears only for non-empty text, so the menu items, which pass null, stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Reuses one Toast instance and replaces its text, so quick taps update the same toast instead
     * of creating new ones.
     */
    private void showToast(final String localText) {
        if (localText != null && localText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText((Context)this, (CharSequence)"", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText((CharSequence)localText);
                toast.show();
            }
        }
    }

    /**
     * Plays a row. The playlist's current index is set first so the service receives it positioned
     * on that track, then the play action is sent with the index. The item comes from the adapter;
     * nothing is sent without an item or a service.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), (Uri)null, (Context)this, (Class)audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes the next updatePlaybackUi write the new track title.
            trackTitleView = null;
            // If the service is not bound at this moment, the play intent is also used to bind,
            // and the refresh then comes from onServiceConnected.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, 1);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePl = audioService.getPlaylist();
            if (servicePl != null) {
                // The very same object needs only the player state copied. A service playlist with
                // a different identity is left alone.
                if (!servicePl.equals(playlist)) {
                    if (!servicePl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing; otherwise the item is searched in the new playlist, first as an
                    // item and then by URI. Example: the service plays a track at index 2 whose
                    // entry sits at index 5 in the new list, so 5 becomes current.
                    int currentIndex = servicePl.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePl.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or beyond the list leaves the new playlist's current index
                    // unchanged.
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
     * Shows fetched info in the track info dialog. The pending fields are cleared at once and the
     * dialog work is posted to the handler, so it may be called from a task callback. Artist,
     * album and year are always blanked, and scrolling starts at 0.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio99692.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    String shoutcastText;
                    if (info != null && info != TrackInfo2.empty()) {
                        final String eol = System.getProperty("line.separator");
                        // With description text the title becomes the item title, a blank line and
                        // the description; without it, just the title.
                        trackInfoTitle = ((info.getDescription().length() > 0) ? (item.title + eol + eol + info.getDescription()) : item.title);
                        // Builds the stream status block, one line each: online when status is
                        // non-zero, offline otherwise, then current and unique listeners, peak,
                        // maximum and bitrate.
                        shoutcastText = new StringBuilder()
                                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
                                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(eol)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(eol)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(eol)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                                .toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when a cache service is bound, the name is non-empty and a file exists at the
     * service's path for it.
     */
    static boolean isCachedFile(Radio99692 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml.
     */
    private boolean isNewTrackHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Background check that makes the cache service's records agree with the files and with
     * playback. doInBackground reads the owner's fields and returns whether any record changed;
     * onPostExecute then redraws the list. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio99692 owner;

        @Override
        protected final Object doInBackground(Object[] voids) {
            boolean anyChanged = false;
            // With no playlist or no bound cache service nothing is checked and the result is
            // false.
            if (owner.playlist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = this.owner.audioCacheService;
                }
            } else {
                boolean wifiConnected = NetworkState.isConnected();
                boolean networkAvailable = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean isThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item, and isThisPlaylist false also skips the current-track updates
                    // below.
                    AudioItem currentItem = isThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int newSize = owner.playlist.size();
                    for (int i = 0; i < newSize; ++i) {
                        if (this.isCancelled()) break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        // Only URLs the cache service tracks are reconciled; untracked items still
                        // reach the current-track step.
                        if (owner.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                            if (cacheItem.complete) {
                                // A file counts as cached only while the network is connected and the
                                // file exists. A complete item that fails this is marked incomplete.
                                boolean isCached = wifiConnected && Radio99692.isCachedFile(owner, cacheItem.fileName);
                                if (!isCached) {
                                    this.owner.audioCacheService.setComplete(url, false);
                                    anyChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = wifiConnected && Radio99692.isCachedFile(owner, cacheItem.fileName);
                                if (isCached) {
                                    this.owner.audioCacheService.setComplete(url, true);
                                } else {
                                    this.owner.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                }
                                anyChanged = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // A queued item starts downloading when the network is connected and
                            // the item can be downloaded. A playing or streaming record on
                            // anything other than the service's current track of this playlist is
                            // set to STOPPED.
                            if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.owner.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isCurrent)) {
                                this.owner.audioCacheService.setCacheState(url, CacheItem.CacheState.STOPPED);
                                anyChanged = true;
                            }
                        }
                        // The remaining steps are for the current track of this playlist: playing
                        // sets STREAMING or PLAYING by the service's mode, paused sets PAUSED, and
                        // any other state leaves the record as it is.
                        if (!isThisPlaylist || !isCurrent) continue;
                        if (owner.audioService.isPlaying()) {
                            AudioCacheService cacheService = this.owner.audioCacheService;
                            CacheItem.CacheState newState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            cacheService.setCacheState(url, newState);
                            anyChanged = true;
                            continue;
                        }
                        if (!owner.audioService.isPaused()) continue;
                        this.owner.audioCacheService.setCacheState(url, CacheItem.CacheState.PAUSED);
                        anyChanged = true;
                    }
                } else {
                    // Without a service only complete and downloaded items are checked. Playback
                    // states are left as they are.
                    final int newSize = this.owner.playlist.size();
                    for (int i = 0; i < newSize; ++i) {
                        // Each loop stops early once the task is cancelled, returning what changed
                        // so far.
                        if (this.isCancelled()) break;
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item == null) continue;
                        final String url = item.uri;
                        if (!this.owner.audioCacheService.isTracked(url)) continue;
                        CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
                        if (cacheItem.complete) {
                            boolean isCached = wifiConnected && Radio99692.isCachedFile(owner, cacheItem.fileName);
                            if (!isCached) {
                                this.owner.audioCacheService.setComplete(url, false);
                            } else continue;
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean isCached = wifiConnected && Radio99692.isCachedFile(owner, cacheItem.fileName);
                            if (isCached) {
                                this.owner.audioCacheService.setComplete(url, true);
                            } else {
                                this.owner.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
                            }
                        } else continue;
                        anyChanged = true;
                    }
                }
            }
            return anyChanged;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object o) {
            // The list is redrawn only when the task was not cancelled and at least one record
            // changed.
            Boolean changed = (Boolean)o;
            if (!this.isCancelled()) {
                if (changed && owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
