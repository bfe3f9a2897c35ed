/*
 * Runs a radio playlist screen that lists tracks, drives playback through a bound AudioService,
 * and mirrors that service's state in the play, pause and stop buttons and the time and title
 * text. On create it either builds the playlist straight from resource arrays or asks
 * Radio99702_PlaylistManager to load the saved JSON file or expand the resources; the manager
 * answers with local broadcasts, and PlaylistManagerReceiver stores the result in the shared
 * playlist field. onStart binds the service and registers three receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so receiver callbacks only arrive between those two
 * calls. Setting a track as a system sound goes through a write-settings check, then a storage
 * permission check, then SetRingtoneService, with pendingRequestType and pendingRequestCode
 * carrying the request across the dialogs and the settings screen. Track info uses dialog 3 while
 * a fetch runs and dialog 2 to show the result.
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

public class Radio99702 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                 PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one helper serves every instance of this screen; only isParentReachable uses it
     * here.
     */
    private static AndromoActivity.ActivityHelper themeHelper =
            new AndromoActivity.ActivityHelper();

    private static boolean enabled = true;

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is decided by the shared helper, which gets the theme name "material"
        // along with this activity.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // The layout must hold the recycler, the music_controls stub, the contentAdLayout and the
        // time and title views that onCreate and the helpers look up by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String [] getParentClassNamesArray() {
        // The possible parent screens come from a string array resource rather than from code.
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is set on the toolbar in onCreate, so the analytics title and the
        // visible title stay equal.
        return getString(R.string.Radio99702_activity_title);
    }

    /**
     * First gate for setting a sound: the type (context menu group 1, 2 or 3) and the list
     * position are stored first, so onActivityResult can resume the request after the system
     * settings screen returns. A positive answer opens that screen; any other answer or a cancel
     * resets both values to -1, which onActivityResult reads as "nothing pending".
     */
    private void requestWriteSettingsPermission(int type, int code) {
        pendingRequestType = type;
        pendingRequestCode = code;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This action string is the one behind
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS, and the package URI makes
                                // the screen open on this app's own entry.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                                // Request code 50 is the only code onActivityResult acts on; it
                                // has to match there.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // The negative button shares this branch with any other button value,
                            // so every answer but OK drops the pending request.
                            default:
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                    }
                });
    }

    /**
     * Second gate: checks WRITE_EXTERNAL_STORAGE. If it is missing, either a rationale dialog is
     * shown first or the permission is requested directly, using the type as request code so
     * onRequestPermissionsResult can tell the three sound kinds apart. If it is already granted
     * the sound is set at once and the pending values are cleared. The pending values stay set
     * while a request is open because onRequestPermissionsResult reads the position from
     * pendingRequestCode.
     */
    private void setSoundWithPermission(int type, int code) {
        pendingRequestType = type;
        pendingRequestCode = code;

        int permissionStatus = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType serves as the request code here; it
                                        // equals the type stored at the top of this method unless
                                        // another request has replaced it in the meantime.
                                        ActivityCompat.requestPermissions(Radio99702.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                            }
                        });
            }
            else {
                // No rationale is needed, which covers the first request and the case where the
                // system shows nothing; the answer comes back in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Maps the menu type to the sound type that setSoundFor and getSoundTypeName expect: 1
            // stays 1 (ringtone), 2 stays 2 (notification sound), and 3 becomes 4 (alarm sound).
            // Any other type sets nothing.
            switch (type) {
                case 1:
                    setSoundFor(code, 1);
                    break;
                case 2:
                    setSoundFor(code, 2);
                    break;
                case 3:
                    setSoundFor(code, 4);
                    break;
            }

            pendingRequestType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the types sent by setSoundWithPermission, mapped to sound types 1,
     * 2 and 4 the same way. The list position was not part of the request, so it comes from
     * pendingRequestCode. An empty grantResults array, as when the request is interrupted, counts
     * as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFor(pendingRequestCode, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFor(pendingRequestCode, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFor(pendingRequestCode, 4);
                }
                break;
            default:
                // Codes this screen did not send are passed to the base class unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Runs for every code, so the pending sound request is dropped even when the result
        // belonged to the base class.
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    /**
     * Only request code 50, from the write-settings screen, is handled. The grant is read again
     * through canWriteSettings instead of from resultCode. When granted and both pending values
     * are set, the request restarts at setSoundWithPermission, which then checks the storage
     * permission. The base class always receives the result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            boolean permissionGranted = canWriteSettings();
            if (permissionGranted) {
                if (pendingRequestType != -1 && pendingRequestCode != -1)
                    setSoundWithPermission(pendingRequestType, pendingRequestCode);
            }
            else {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Listens to Radio99702_PlaylistManager. LOADED and EXPANDED both adopt the manager's current
     * playlist, force repeat OFF, take the stored shuffle mode, sync with the service and redraw
     * the list. Only LOADED saves the playlist again; expandPlaylist asks the manager to save
     * after expanding, and only EXPANDED stops the refresh spinner. NOT_LOADED falls back to
     * expanding from resources, which later ends in EXPANDED or in ERROR.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.Radio99702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the same playlist as the old one. Only then is the service
                // switched to the new list below, so playback of a different playlist keeps
                // running untouched.
                boolean wasPlayerService = (audioService != null)
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode prefers the stored preference, so a shuffle choice made earlier
                // survives a reload.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Radio99702_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // make sure the loaded playlist and the repeat/shuffle modes match
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current index and playback state are copied into the new
                    // playlist before the list is drawn, so the playing row shows at once.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Writes the adopted playlist back through the manager under the same file
                    // name used for loading.
                    saveCurrentPlaylist();

                    if (wasPlayerService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateSeekProgress();

                    // A load that arrives while this playlist is paused in the service restarts
                    // the blinking time display, which onStop stopped.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.ixlevan.usanews.Radio99702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was usable, so the playlist is rebuilt from the resource arrays;
                // this also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.ixlevan.usanews.Radio99702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayerService = (audioService != null)
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Radio99702_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // make sure the loaded playlist and the repeat/shuffle modes match
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (wasPlayerService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the spinner whether or not the manager had a playlist to hand over.
                stopRefreshProgress();
            }
            else if ("com.ixlevan.usanews.Radio99702.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant; of all statuses
                // only ERROR_EXPANDING is acted on, by stopping the spinner that expandPlaylist
                // started.
                String error = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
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
            // ringtone results need no handling here
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service holds this screen's
     * playlist; broadcasts about any other playlist are dropped at the top. STATE_CHANGED switches
     * the buttons, time text, blinking and title; POSITION_CHANGED moves the seek bar and time;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra carries the name of an AudioService.PlaybackState constant,
                // turned back into the enum just below.
                String playBackStateName = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playBackStateName);
                String trackName = null;
                switch (state) {
                    case Stopped:
                        // onStop sets seekBar to null, so the Stopped branch looks it up again
                        // before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String timeString = "0:00";
                        setTimeText(timeString);
                        updatePlayState(false);

                        // Blinking is only for the paused state; stopping it and forcing the time
                        // visible keeps the text from being left hidden by a half-finished blink.
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared after a stop unless it already shows the no_track
                        // text, which stays visible.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Paused:
                        updatePlayState(false);

                        // A paused track shows blinking time; BlinkTimer repeats blinkRunnable
                        // until stop is called in another state or in onStop.
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // The title comes from the service while preparing, so the new track's
                            // name shows before playback starts.
                            trackName = audioService.getNowPlayingText();
                            setTrackTitle(trackName);
                        }

                        updatePlayState(true);

                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        // force the seek bar progress to zero
                        // so it doesn't look like we're on the
                        // previous track
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        timeString = "0:00";
                        setTimeText(timeString);
                        break;
                    case Playing:
                        // Starts the once-a-second progress loop through updateSeekProgress and
                        // shows the pause button.
                        updateSeekProgress();
                        updatePlayState(true);

                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // Every state change redraws the list so each row can show the current playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position value drives both the seek bar and the time text; without
                    // a seek bar only the text changes.
                    int progress = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String timeString = TimeFormatter.format(progress);
                    setTimeText(timeString);
                }
                else {
                    int progress = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(progress);
                    setTimeText(timeString);
                }
            }
            else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");

                // Empty or missing text is shown as the no_track string. Non-empty text is
                // replaced by an empty title when the service is stopped and the title is not
                // already no_track, so a stopped player does not keep showing the last track name.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setTrackTitle(text);
            }
            else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (error != null) {
                    // A service error message takes the place of the track title; a null message
                    // leaves the title as it was.
                    setTrackTitle(error);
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
     * The three receivers are created and registered in onStart and unregistered and set back to
     * null in onStop; the null checks there stop a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 until onCreate sets it; later only passed to AppUtils.getAppName to build fallback share
     * text.
     */
    int themeColor = -1;
    /**
     * -1 means no pending sound request. Otherwise the type is context menu group 1, 2 or 3 and
     * the code is the list position; both must survive the permission dialogs and the settings
     * screen.
     */
    private int pendingRequestType = -1, pendingRequestCode = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private View infoView;
    int infoScrollY;
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast,
            infoDescription;
    /**
     * The item whose track info is being fetched; it is saved in onSaveInstanceState and restored
     * in onCreate, and onPrepareDialog for dialog 3 reads it to start the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running track info task; it is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by showTrackInfo.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream URI in hasNewHtml; when they match, no stream info fetch is started
     * and empty info is shown instead.
     */
    volatile String lastBadHtml;
    private CacheConnectionState cacheStatusListener;
    private Toast toast = null;
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * bindPending is set when bindService is called and serviceBound when the connection arrives.
     * onStop unbinds when either is set, so a bind that has not connected yet is released too.
     * cacheBound follows cacheConnection.
     */
    private boolean serviceBound = false, cacheBound, bindPending = false;
    /**
     * Each flag decides whether its entry is added to the item context menu and whether the
     * matching group is acted on in onContextItemSelected; only sharing starts enabled.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false,
            alarmEnabled = false, shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Toggled by every blinkRunnable run and decides whether that run shows or hides the time
     * text.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index taken from the AutoPlayTrack extra, -1 when absent. refreshList or
     * onServiceConnected, whichever runs with both a playlist and a service, uses it once and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private String statusText;
    /**
     * playlistExpandable says the playlist goes through the manager, which decides the save in
     * onStop and the reload in onRestart. refreshOnStart asks for track 0 to start on a fresh
     * launch. retainingConfig is set when state is retained for a configuration change and cleared
     * in onPause.
     */
    private boolean playlistExpandable, refreshOnStart, retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * progressWhenReady remembers a spinner request made before the menu existed. needRefresh
     * decides whether the refresh item stays in the menu. Both are saved and restored across
     * recreation.
     */
    private boolean progressWhenReady, needRefresh;

    boolean showingTrackInfo;
    private int toolbarColor;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView timeText, titleText;
    private ImageButton playButton, pauseButton, stopButton;
    private CacheSyncTask syncTask;

    /**
     * Brings the cache service's per-URL records in line with the playlist on a background thread,
     * and returns a Boolean that says whether the list must be redrawn. The activity field must be
     * set before execute, because doInBackground reads every value through it. onStop cancels the
     * task, and the loops check isCancelled on each item so a cancel stops them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio99702 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean requestUpdate = false;
            if (activity.playlist != null &&
                    activity.cacheService != null)
            {
                // Both flags read the same connectivity state: a complete or downloaded file only
                // counts as usable while connected, and queued downloads are only restarted while
                // connected.
                boolean wifiConnected = NetworkState.isConnected();
                boolean retry = NetworkState.isConnected();
                if (activity.audioService != null) {
                    String url;
                    // Playing states are checked against the service's current item only when the
                    // service holds this same playlist. Otherwise every item is compared with
                    // AudioItem.empty().
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in as the
                    // current item, so isSameAs should match no real row.
                    AudioItem current = (currentPlaylist) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    requestUpdate = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        url = item.uri;
                        boolean isCurrent = item.isSameAs(current);
                        // Only URLs the cache service tracks are checked. A complete entry whose
                        // file is missing or unnamed, or that is checked while offline, is marked
                        // incomplete. A DOWNLOADED entry not yet marked complete becomes complete
                        // when its file exists, and otherwise drops to NONE. For example, a
                        // DOWNLOADED entry with fileName "x.dat" whose file is gone ends as NONE
                        // and requests a redraw.
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.complete) {
                                boolean viable = wifiConnected && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!viable) {
                                    activity.cacheService.setComplete(url, false);
                                    requestUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean viable = wifiConnected && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (viable) {
                                    activity.cacheService.setComplete(url, true);
                                } else {
                                    activity.cacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                }
                                requestUpdate = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are handed to downloadFile again when connected, but
                            // only for downloadable items that are not live streams.
                            if (retry && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                            {
                                if (!currentPlaylist || !isCurrent) {
                                    // the item is marked as playing but is not the current one
                                    activity.cacheService.setCacheState(url, CacheItem.CacheState.STOPPED);
                                    requestUpdate = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped current item keeps whatever state it
                        // already had.
                        if (currentPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setCacheState(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setCacheState(url, CacheItem.CacheState.PLAYING);
                                requestUpdate = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setCacheState(url, CacheItem.CacheState.PAUSED);
                                requestUpdate = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service there is no current item, so only the file completeness
                    // checks run and no play states change.
                    int count = activity.playlist.size();
                    requestUpdate = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.complete) {
                                boolean viable = wifiConnected && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!viable) {
                                    activity.cacheService.setComplete(url, false);
                                    requestUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean viable = wifiConnected && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (viable) {
                                    activity.cacheService.setComplete(url, true);
                                } else {
                                    activity.cacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                }
                                requestUpdate = true;
                            }
                        }
                    }
                }
            }

            return requestUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast does not fail; a cancelled
            // task skips the redraw.
            boolean requestUpdate = (Boolean)result;
            if (!isCancelled()) {
                if (requestUpdate && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A color of -1 means "derive from the theme": the toolbar theme's primary color becomes the
     * text color, and if the theme attribute is missing the previous textColor is kept. tintColor
     * starts as textColor and becomes the theme's accent color when the attribute resolves. Only
     * textColor reaches the views: the play, pause and stop icons through an SRC_IN filter, and
     * the title and time text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryColor(this, resId);
                this.textColor = color;
            }
        }
        else
            this.textColor = color;

        tintColor = textColor;
        int resId = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getAccentColor(this, resId, textColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        // set text color
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the same contentAdLayout that onCreate fills, once the base class
        // reports a delayed ad load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the control stub is inflated before the buttons are looked up, the
        // list is set up before any path calls refreshList, and saved state is read before the
        // playlist source is chosen.
        super.onCreate(savedInstanceState);

        // Every broadcast this screen sends or receives goes through this local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99702_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking a new one.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            // A stub that inflates nothing is hidden so it takes no space.
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // All control buttons share the activity as click listener, so onClick tells them
            // apart by view id.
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
        // Fixed size lets the list skip measuring itself again when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameResId(this);
        }

        // also true while track info was still being fetched
        boolean showingStuff = false;
        // The keys must match those written in onSaveInstanceState, including "LastBad7Html".
        // showingStuff becomes true when the info dialog was open or a fetch was pending, which
        // picks the age limit for loadPlaylist below.
        if (savedInstanceState != null) {
            showingStuff = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingStuff;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingStuff = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the last title at once instead of waiting for the service to resend it.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Both extras are optional: AutoPlayTrack defaults to -1 (none) and fromNotification
            // to false.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 only starts on a fresh launch that did not come from a notification, so
        // recreation and returns from a notification do not restart playback.
        refreshOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle: an expandable playlist is loaded from the saved JSON file with
        // an age limit of 0 when the info dialog was open, or 86,400,000 ms (24 hours) otherwise;
        // a playlist that needs no expansion is built here from the resource arrays with the same
        // folder, modes and id that expandPlaylist uses, and shown at once.
        if (!Radio99702_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio99702_track_types,
                    R.array.Radio99702_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist((showingStuff || showingTrackInfo) ?
                                0L :
                                86400000L);
            }
            else {
                Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
                e.folder = "Radio99702/radio_playlist_46";
                Playlist.PlaylistExpander expander = e.addTracks(this,
                        R.array.Radio99702_track_files,
                        R.array.Radio99702_track_titles,
                        R.array.Radio99702_track_descriptions,
                        R.array.Radio99702_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // The manager is already loading or expanding, as after recreation during a load, so
            // no new request is made; its answer reaches PlaylistManagerReceiver once onStart has
            // registered it. Expandability is only worked out here on a fresh launch, since saved
            // state already restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio99702_track_types,
                        R.array.Radio99702_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio99702_PlaylistManager.isExpanding(this)) {
                // An expansion still running when the screen is recreated gets its spinner back;
                // the menu may not exist yet, which startRefreshProgress handles.
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is shown, even between tracks.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getDefaultDisplay may return null, in which case rotation stays -1.
        if (display != null)
            rotation = display.getRotation();

        // -1 makes the controls take their colors from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColor(-1);
    }

    /**
     * Every key written here is read back in onCreate. The scroll offset of the info dialog is
     * only written while it is showing and its view exists; otherwise onCreate reads the default
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The track info task is cancelled and the service reference dropped so no result is
        // delivered to this destroyed instance.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called by the track info listeners and runnables, possibly from another thread, so all view
     * work is posted to the handler, which was created on the main thread with the activity. The
     * pending fields are cleared at once so a later cancel finds nothing to cancel. The posted
     * code closes dialog 3, fills the info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item,
                       final TrackInfo2 info)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String infoText;
                    // Compared by reference, so only the exact object returned by
                    // TrackInfo2.empty() counts as no info.
                    if (info != null && info != TrackInfo2.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // With title "News" and description "Live", the title becomes "News", two
                        // line separators, then "Live"; an empty description leaves just "News".
                        infoTitle = info.getDescription().length() > 0 ?
                                item.title + crlf + crlf + info.getDescription() :
                                item.title;
                        // Builds five lines: status (offline when status is 0, online otherwise),
                        // current and unique listeners, peak, maximum and bitrate, joined by the
                        // platform line separator.
                        infoText = new StringBuilder()
                                .append(getString(info.status == 0 ?
                                        R.string.metadata_status_offline :
                                        R.string.metadata_status_online))
                                .append(crlf)
                                .append(getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners))
                                .append(crlf)
                                .append(getString(R.string.metadata_peak_listeners,
                                        info.peakListeners))
                                .append(crlf)
                                .append(getString(R.string.metadata_max_listeners,
                                        info.maxListeners))
                                .append(crlf)
                                .append(getString(R.string.metadata_bitrate,
                                        info.bitrate)).toString();
                    }
                    else {
                        infoTitle = item.title;
                        infoText = "";
                    }

                    // Only the stream status text is filled from the info; artist, album and year
                    // are cleared so onPrepareDialog hides their sections.
                    infoShoutcast = infoText;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons get the same listener, so callers switch on which; dismissing with back or
     * outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String text,
                           DialogInterface.OnClickListener listener,
                           DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A playing state only counts when the service holds this screen's playlist, so another
     * playlist playing leaves the play button shown. The two buttons take opposite visibility, so
     * one of them shows whenever both are found.
     */
    private void updatePlayState(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean hasNewHtml(String url) {
        return url != null &&
                !url.equals(lastBadHtml);
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * statusText keeps the last title for onSaveInstanceState and for the no_track checks in the
     * receivers. The view is looked up lazily because onStop and playTrack set titleText to null.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the previous one; null or empty
     * messages show nothing.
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
     * The local playlist's current index is set first; the item is then read from the adapter, so
     * a position outside the adapter's range gives nothing to play. Nothing more happens without a
     * service. Otherwise the service gets this playlist with auto-play off, and the play intent
     * carrying the track index goes through startService so playback does not depend on this
     * screen's binding.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                        (AudioItem)((PlaylistAdapter)adapter).getItem(position) :
                        null;
        if (item != null && audioService != null) {
            Intent intent;
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", position);
            startService(intent);
            // Set to null so the next updateSeekProgress takes the title again from the service
            // for the new track.
            titleText = null;
            // Without a live connection the play intent is also used to bind; onServiceConnected
            // then updates progress and buttons.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekProgress();
            }
        }
    }

    /**
     * Only the sound types 1, 2 and 4 produced by the mapping in setSoundWithPermission are valid;
     * any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeRes;

        switch (type) {
            case 1:
                typeRes = R.string.ringtone;
                break;
            case 2:
                typeRes = R.string.notification_sound;
                break;
            case 4:
                typeRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeRes);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item at the position,
     * the item not a live stream, and telephony present when the type is 1 (ringtone). Each failed
     * check ends with its own long toast. When all pass, SetRingtoneService is started with the
     * item, the playlist folder and the sound type.
     */
    private void setSoundFor(int position, int type) {
        boolean mount = isStorageMounted();
        if (mount) {
            AudioItem item=null;
            Intent intent;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private boolean hasTelephony() {
        // "phone" is the value of Context.TELEPHONY_SERVICE. A missing manager counts as having
        // telephony; only a phone type of NONE returns false.
        TelephonyManager tm = (TelephonyManager)getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The time view is looked up lazily because onStop sets timeText's partners to null and the
     * controls come from an inflated stub.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * The first call creates the adapter, with this activity as both click and context menu
     * listener and the radio row layout; later calls only swap its playlist. The saved scroll row
     * is restored each time. The auto-play step below needs both a playlist and a bound service,
     * so whichever of this method and onServiceConnected runs with both present starts the track.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio99702));
        else {
            // The adapter is read again inside this branch; it is the same one checked above.
            adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack wins over refreshOnStart and is consumed even when it
            // didn't play. Playback starts only when the service is stopped, or paused on a
            // different playlist.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);
                // The index is used up even when nothing played, so a later refresh does not start
                // it again.
                autoPlayTrack = -1;
            }
            else if (refreshOnStart) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            } else
                return;

            // Reached after either branch, so a used AutoPlayTrack also cancels the start of track
            // 0.
            refreshOnStart = false;
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. A service playlist
     * that is neither equal to the field playlist nor the same playlist as the new one is left
     * untouched, with an early return. Otherwise the current track is taken from the service
     * playlist's index when it still points at the item being played; if not, the playing item is
     * looked up in the new list, first as an item and then by URI. For example, service index 2
     * with the service playing an item found at 5 in the new list sets the new index to 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // copy the current track index
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            trackIndex = -1;
                    }
                    // An index of -1 or one outside the new list leaves the new list's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // copy the current playback state
                newPlaylist.playerState = audioService.getState();
            }
            // Runs when the service had no playlist as well, so the service always ends up holding
            // this list unless the early return above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to both the local and the service playlist, which can be different objects,
     * and stores its name under PLAYLIST_MODE so getShuffleMode and every later load or expansion
     * use it. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the next getShuffleMode call in onClick already
                // sees the new mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the mode through setRepeatMode, and the local playlist directly. The name
     * is stored under REPEAT_MODE, while playlists built or loaded on this screen still start with
     * RepeatMode.OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private SharedPreferences getPlayerPreferences() {
        // The file name is shared with any other code that opens the same preferences name; mode 0
        // is MODE_PRIVATE.
        return getSharedPreferences("com.ixlevan.usanews.AudioActivity", 0);
    }

    /**
     * A stored PLAYLIST_MODE wins. Without one, the local playlist's mode is used, then the
     * service's mode, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode=null;
        String storedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        if (storedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * The manager reads the playlist from its static current slot, so that slot is filled before
     * the SAVE intent starts the service; the answer comes back as PLAYLIST_SAVED or ERROR.
     */
    private void saveCurrentPlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99702.PlaylistManager.action.SAVE",
                null, this, Radio99702_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99702_playlist.json");
        Radio99702_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED when the saved file passes the age limit and with
     * PLAYLIST_NOT_LOADED otherwise, which leads to expandPlaylist.
     */
    private void loadPlaylist(long timeLimit) {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99702.PlaylistManager.action.LOAD",
                null, this, Radio99702_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99702_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimit);
        startService(intent);
    }

    /**
     * The expander is set up with the folder, modes and id but gets no tracks here; its result
     * becomes the manager's current playlist, and the service fills it from the four resource
     * arrays named in the intent. The manager is asked to save afterwards, so the EXPANDED handler
     * does not save again. The application context is used for the intent, and the spinner runs
     * until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99702.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio99702_PlaylistManager.class);
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);

        String key = "Radio99702/radio_playlist_46";
        e.folder = key;

        e.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        e.shuffleMode = getShuffleMode();
        e.repeatMode = Playlist.RepeatMode.OFF;
        e.id = getClass().getName();
        Radio99702_PlaylistManager.setCurrentPlaylist(e.build());

        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio99702_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio99702_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99702_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio99702_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
                "Radio99702_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Before onCreateOptionsMenu has run refreshItem is null, so the request is only remembered
     * and started once the menu exists.
     */
    private void startRefreshProgress() {
        progressWhenReady = refreshItem == null;
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }

    private void stopRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        // Cleared so a menu created later does not restart a spinner that has already ended.
        progressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (for example an empty list) stored as
     * 0, plus the playlist's player state and current index, in this activity's private
     * preferences; restoreScrollPosition reads listIndex back. Without a layout manager nothing is
     * written.
     */
    private void saveListState() {
        int index;
        SharedPreferences prefs;
        SharedPreferences.Editor editor = null;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
        }
        else
            return;

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
            editor = prefs.edit();
        if (prefs != null && editor != null) {
            editor.putInt("listIndex", index);
            if (playlist != null) {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing listIndex scrolls to the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this screen; the playback
     * state itself is not checked, so a stopped service with this playlist also counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean grantedPermission;

        // Before Android 6.0 (API 23) this permission is granted at install time, so only newer
        // versions ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            grantedPermission = Settings.System.canWrite(this);
        else
            grantedPermission = true;

        return grantedPermission;
    }

    private static boolean isStorageMounted() {
        // Storage counts as usable only in the fully mounted, writable state; read-only and
        // missing states give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Does nothing unless the service holds this screen's playlist. The title is taken from the
     * service only when titleText is null, which happens after onStop or playTrack. A position of
     * -1 is shown as 0:00, and so is a service with no current track.
     */
    private void updateSeekProgress() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            String timeString;
            if (audioService.hasCurrentTrack()) {
                int progress;
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                progress = audioService.getPosition();
                timeString = progress != -1 ?
                        TimeFormatter.format(progress) :
                        "0:00";
                setTimeText(timeString);

                if (audioService.isPlaying()) {
                    // keep the time text up to date while playing; any pending run is removed
                    // first, so only one loop runs
                    if (timeText != null) {
                        // Removing the pending run first keeps a single loop alive no matter how
                        // often this method is called.
                        timeText.removeCallbacks(progressRunnable);
                        timeText.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                timeString = "0:00";
                setTimeText(timeString);
            }

            // Keeps the play and pause buttons in step with the real service state each time
            // progress is refreshed.
            updatePlayState(audioService.isPlaying());
        }
    }

    /**
     * Reads the service position once a second and updates the seek bar and time text. The loop
     * posts itself again on the seek bar when there is one and on the time text otherwise, and
     * ends as soon as the service stops playing; updateSeekProgress starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    String timeString;
                    // A position of -1 means the service has none to report, so the time shows
                    // 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeString = TimeFormatter.format(progress);
                        setTimeText(timeString);
                    }
                    else {
                        seekBar.setProgress(progress);
                        timeString = "0:00";
                        setTimeText(timeString);
                    }

                    // only reschedule while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else {
                    int progress = audioService.getPosition();
                    String timeString;
                    if (progress != -1) {
                        timeString = TimeFormatter.format(progress);
                        setTimeText(timeString);
                    }
                    else {
                        timeString = "0:00";
                        setTimeText(timeString);
                    }

                    if (audioService.isPlaying())
                        timeText.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Each run flips the time text between visible and invisible: the first run, with blinkVisible
     * false, hides it, and the next shows it. Timing comes from BlinkTimer.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                if (blinkVisible)
                    timeText.setVisibility(View.VISIBLE);
                else
                    timeText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Field initializers run in the order written, so blinkRunnable is already set when the timer
     * is built here; placed above it, the timer would get null.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

    /**
     * The binder is the app's ServiceBinder, which holds a reference to the cache service. On
     * connect the shared "audio_cache.dat" file is selected and this screen's own
     * "Radio99702_cache.dat" is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)
                    ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio99702_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * On connect: progress and buttons are refreshed, blinking restarts if this playlist is
     * paused, and the two playlists are reconciled. A non-empty service playlist that is the same
     * playlist as this one replaces the local object, so the list shows the service's index and
     * state; an empty or missing service playlist is replaced by this one; a different non-empty
     * one is left playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)
                    ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekProgress();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    // blink the time while paused
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p != null && p.size() != 0) {
                        if (playlist.isSamePlaylist(p)) {
                            // re-sync
                            playlist = p;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                ((PlaylistAdapter)adapter).setPlaylist(p);
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // As in refreshList, a fresh connection starts autoPlayTrack or track 0 only
                    // when the service is stopped, or paused on a different playlist. Both flags
                    // are cleared afterwards.
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean idle = audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist);
                    if (autoPlayTrack >= 0) {
                        if (idle)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshOnStart = false;
                    } else if (refreshOnStart) {
                        if (idle)
                            playTrack(0);
                        refreshOnStart = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy or the next
            // connection.
            serviceBound = false;
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each start so a changed player preference takes effect after returning to the
        // screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped while a bind is already live or requested, so repeated starts do not bind twice.
        // BIND_AUTO_CREATE creates the service if it is not running; the START action with player
        // type 3 goes along in the bind intent.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // TRACK_CHANGED is in the filter but AudioServiceReceiver has no branch for it, so it
        // changes nothing on screen.
        if (audioReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.ixlevan.usanews.Radio99702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99702.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Catches up with a service that kept playing while the screen was stopped; it does
        // nothing until the connection arrives.
        updateSeekProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return. EXPANDED leads to a new expansion
        // from resources, SAVED to a load with the 24-hour limit; any other status leaves the
        // current list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio99702_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so two writes to the same file
        // do not overlap.
        if (playlistExpandable && !Radio99702_PlaylistManager.isSavingOrExpanding(this))
            saveCurrentPlaylist();

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Also runs when the bind was only requested, releasing a connection that has not arrived
        // yet; both flags are cleared so onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        // The receivers are set back to null so onStart registers fresh ones.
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

        // The blinking and the progress loop stop while the screen is away. onStart and
        // onServiceConnected start them again through updateSeekProgress and the paused check.
        if (blinkTimer != null)
            blinkTimer.stop();
        if (timeText != null) {
            timeText.removeCallbacks(progressRunnable);
            timeText.setVisibility(View.VISIBLE);
        }

        // Cleared so the views are looked up again after restart; titleText being null also lets
        // updateSeekProgress take the title from the service.
        titleText = null;
        seekBar = null;

        // Collapses a running spinner and clears progressWhenReady.
        stopRefreshProgress();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so refreshList can return to the same row later.
        saveListState();
        retainingConfig = false;
    }

    /**
     * The share item is shown as an action with the share icon while showShareAction is set, and
     * removed otherwise. The refresh item is kept only when needRefresh is set; a spinner
     * requested before the menu existed is started as soon as the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(mi, menu, false);

        return result;
    }

    /**
     * Shuffle items set the mode but stay unhandled so the base class also receives them. Repeat
     * items count as handled only when there is a playlist, through the assignment in the if.
     * Share builds text from the service's now-playing text and shareable URI, or from the local
     * playlist's current item, and falls back to the app name. Refresh saves the list position
     * before expanding the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int menuId = item.getItemId();

        switch (menuId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The assignment sets handled to false when there is no playlist, so the item goes
                // to the base class instead.
                if (handled = playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            case R.id.repeat_mode_single:
                if (handled = playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            case R.id.repeat_mode_all:
                if (handled = playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            case R.id.share:
                String text = "";
                Intent intent;
                // With now-playing text "Song" and a shareable URI, the text is listening_to
                // filled with "Song", then a space, then the URI; the no_track text itself is
                // never shared as a title.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.hasShareableUri()) {
                            if (text.length() > 0)
                                text += " ";
                            text += item2.uri;
                        }
                    }
                }
                else {
                    // describeTrack already wraps its result in listening_to, so no wrapping is
                    // added here.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        text = describeTrack(playlist.getCurrentItem());
                    else
                        text = "";
                }

                // With nothing to describe, the share text names the app instead.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The list position is saved first because the expanded playlist replaces the
                // adapter's contents.
                saveListState();
                expandPlaylist();
                String eventName = getEventName();
                String eventParam = getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Builds "title (album, artist, year)" with missing parts skipped, appends the URL for
     * streams, and uses the URL alone when there is no title. With title "News", artist "X" and no
     * album or year, this gives "News (X)". The result is wrapped in listening_to, or is empty
     * when there is no text.
     */
    private String describeTrack(AudioItem item) {
        String title = "";

        if (item != null) {
            String tempTitle = item.title;
            // An item without a title is described by its URI alone, and an item without either
            // gives an empty string.
            if (tempTitle != null && tempTitle.length() > 0) {
                String album = item.album, artist = item.artist, year = item.year;
                boolean hasAlbum = album != null && album.length() > 0,
                        hasArtist = artist != null && artist.length() > 0,
                        hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = tempTitle + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist)
                            details += ", " + artist;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasArtist) {
                        details += artist;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear)
                        details += year;
                    tempTitle = details + ")";
                }

                // The URL follows the title after a single space; items without a shareable URI
                // get the title only.
                if (item.hasShareableUri())
                    title = (tempTitle.length() > 0 ? tempTitle + " " : tempTitle) + item.uri;
                else
                    title = tempTitle;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    title = item.uri;
            }
        }

        if (title.length() > 0)
            title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Play hands this playlist to the service and asks for its current index, or 0 when there is
     * no playlist. Previous and next go through the service when it holds this playlist, and
     * otherwise only move the local index and redraw the list. Shuffle flips between SEQUENTIAL
     * and SHUFFLE based on the stored mode. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, with a missing playlist treated as OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    Intent intent;
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventName = getEventName();
                    String eventParam = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                String action;
                if (isCurrentPlaylistPlaying()) {
                    action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                String action;
                if (isCurrentPlaylistPlaying()) {
                    action = audioService.getNextAction();
                    Intent intent = new Intent(action, null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id==R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id==R.id.indicator_repeat) {
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        String eventName = getEventName();
        String eventParam = getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes the action in its group id and the list position in its item id;
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification sound,
     * 3 alarm sound and 4 share. An item that cannot be read gets the generic header and no info
     * entry, but can still get the other entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires telephony, matching the check in setSoundFor.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the list position from the item id and the action from the group id; an item id of -1
     * means the entry is not one of these and goes to the base class, as does any unknown group.
     * For groups 1 to 3 the write-settings permission is checked first and the storage permission
     * second.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();

        if (position == -1)
            handled = super.onContextItemSelected(item);
        else {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        boolean permissionGranted = canWriteSettings();
                        if (permissionGranted)
                            setSoundWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        boolean permissionGranted = canWriteSettings();
                        if (permissionGranted) {
                            setSoundWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        boolean permissionGranted = canWriteSettings();
                        if (permissionGranted) {
                            setSoundWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // The share intent is only started when it was built; a missing playlist
                        // or item ends with a toast instead.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String text = describeTrack(item2);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppUtils.getAppName(this,
                                                    themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            pendingItem = item2;
                            // Dialog 3 shows the progress and starts the fetch in onPrepareDialog,
                            // which reads pendingItem set just above.
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null &&
                                item2.isDownloadable() &&
                                !item2.type.isLiveStream())
                        {
                            // download the track and start playing it afterwards
                            int service = RequestCodes.next();
                            Playlist currentList = playlist;
                            String title = item2.title;
                            Intent main;
                            main = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                            main.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", position);
                            main.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                            if (currentList != null)
                                main.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", currentList.id);
                            main.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio99702_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                main.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                            Intent loadIntent = Radio99702_PlaylistManager
                                    .createLoadIntent(this,
                                            "Radio99702_playlist.json");
                            PendingIntent loadPlaylist =
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent,
                                            0);
                            main.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
                            PendingIntent playService = PendingIntent.getService(this, service, main,
                                    0);
                            if (playService != null) {
                                // A bound cache service queues the download directly with the play
                                // intent; otherwise the cache service is started with a DOWNLOAD
                                // intent that carries the same play intent as its auto-play
                                // action.
                                if (cacheService != null)
                                    cacheService.queueDownload(item2.uri, false, true, playService);
                                else {
                                    main = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    main.putExtra("com.ixlevan.usanews.extra.FROM_URI", item2.uri);
                                    main.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                    main.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", playService);
                                    startService(main);
                                }

                                String eventName = getEventName();
                                String eventParam = getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null &&
                                item2.isDownloadable() &&
                                !item2.type.isLiveStream())
                        {
                            Intent main;
                            // Download only: through the bound cache service if there is one, or
                            // by starting it with auto-play off.
                            if (cacheService == null) {
                                main = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                main.putExtra("com.ixlevan.usanews.extra.FROM_URI", item2.uri);
                                main.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                                startService(main);
                            }
                            else
                                cacheService.downloadFile(item2.uri);
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null &&
                            cacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                            cacheService.cancelDownload(item2.uri);
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    String eventName = getEventName();
                    String eventParam = getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop (groups 16 and 17) only act when the service holds this
                    // playlist and the chosen row is its current track.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        Intent intent;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        Intent intent;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    // Resets the saved progress of the row's URI to 0. If that row is the
                    // service's current track, playback is stopped first; otherwise the reset
                    // needs the cache service. The list is redrawn only when something changed.
                    boolean dataChanged = false;
                    if (audioService != null &&
                            playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            dataChanged = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            dataChanged = true;
                        }

                        if (dataChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            Intent intent;
                            // Deletion goes through the bound cache service when present, and
                            // otherwise through a DELETE intent to the cache service.
                            if (cacheService == null) {
                                intent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                            else
                                cacheService.deleteFile(item2.uri);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return handled;
    }

    /**
     * Dialog 2 shows the track info; its inflated view is kept in infoView so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll offset. Either way of closing it clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog shown while the info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel cancels the running task and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and runs onPrepareDialog again; with no
                        // task running nothing is cleared.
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
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section's heading, divider line and text are hidden together when the value
                // is null or empty, so the dialog only shows fields that have content. A missing
                // title is shown as track_has_no_title.
                if (showingTrackInfo && infoView != null) {
                    TextView textView;

                    textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(infoTitle != null && infoTitle.length() > 0 ?
                                infoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHdr = infoView.findViewById(R.id.artist_heading),
                            artistHdrLine = infoView.findViewById(R.id.artist_line);
                    textView = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist == null || infoArtist.length() == 0) {
                        if (artistHdr != null) artistHdr.setVisibility(View.GONE);
                        if (artistHdrLine != null) artistHdrLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (artistHdr != null) artistHdr.setVisibility(View.VISIBLE);
                        if (artistHdrLine != null) artistHdrLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHdr = infoView.findViewById(R.id.album_heading),
                            albumHdrLine = infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum == null || infoAlbum.length() == 0) {
                        if (albumHdr != null) albumHdr.setVisibility(View.GONE);
                        if (albumHdrLine != null) albumHdrLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (albumHdr != null) albumHdr.setVisibility(View.VISIBLE);
                        if (albumHdrLine != null) albumHdrLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHdr = infoView.findViewById(R.id.year_heading),
                            yearHdrLine = infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear == null || infoYear.length() == 0) {
                        if (yearHdr != null) yearHdr.setVisibility(View.GONE);
                        if (yearHdrLine != null) yearHdrLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (yearHdr != null) yearHdr.setVisibility(View.VISIBLE);
                        if (yearHdrLine != null) yearHdrLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHdr = infoView.findViewById(R.id.shoutcast_heading),
                            shoutcastHdrLine = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast == null || infoShoutcast.length() == 0) {
                        if (shoutcastHdr != null) shoutcastHdr.setVisibility(View.GONE);
                        if (shoutcastHdrLine != null) shoutcastHdrLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (shoutcastHdr != null) shoutcastHdr.setVisibility(View.VISIBLE);
                        if (shoutcastHdrLine != null) shoutcastHdrLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    final ScrollView scrollView2;
                    View descHdr = infoView.findViewById(R.id.description_heading),
                            descHdrLine = infoView.findViewById(R.id.description_line);
                    textView = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription == null || infoDescription.length() == 0) {
                        if (descHdr != null) descHdr.setVisibility(View.GONE);
                        if (descHdrLine != null) descHdrLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    } else {
                        if (descHdr != null) descHdr.setVisibility(View.VISIBLE);
                        if (descHdrLine != null) descHdrLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset is restored in a posted runnable so it applies
                            // once the new text has been laid out; it is only restored when there
                            // is a description.
                            scrollView2 = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView2 != null)
                                scrollView2.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView2.scrollTo(0, infoScrollY);
                                    }
                                });
                        }
                    }
                }
                break;

            case 3:
                // Starts the fetch for the item picked from the context menu. Every path ends in
                // showTrackInfo, a posted swap to dialog 2, or a posted removal of dialog 3 with a
                // toast.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // A live stream gets a stream info fetch unless its URI equals lastBadHtml, in
                    // which case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.Listener listener =
                                    new Radio99702StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});

                            // Returns instead of breaking; the result arrives through the
                            // listener, which ends in showTrackInfo.
                            return;
                        }

                        showTrackInfo(item, TrackInfo2.empty());
                    }
                    else {
                        pendingItem = item;
                        // A failure still opens the info dialog, with the title and description
                        // set and the artist, album and year cleared.
                        TrackInfoCallback listener =
                                new Radio99702TrackInfoCallback(this, item);

                        // Asset items are opened from the app's assets with the playlist folder in
                        // front. For example, folder "Radio99702/radio_playlist_46" and URI
                        // "a.mp3" give "Radio99702/radio_playlist_46/a.mp3". An empty folder
                        // leaves the URI as it is, and a missing playlist uses the fixed folder.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : "Radio99702/radio_playlist_46";
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                // The swap is posted because this runs while showDialog is
                                // still preparing the dialog.
                                if (handler != null)
                                    handler.post(new Radio99702ShowTrackInfoRunnable(this, item));
                            }
                        } else {
                            // Any other item is fetched remotely from its URI.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                    if (handler != null)
                        handler.post(new Radio99702ErrorRunnable(this));

                break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being kept across a configuration change; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int color) {
        // A background color of -1 means the swatch gave none, so the controls bar keeps its
        // color; the text color is still applied, and -1 there makes applyThemeColor fall back to
        // the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(color);
    }
}
