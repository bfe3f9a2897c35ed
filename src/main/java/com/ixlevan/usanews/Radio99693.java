/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The list comes from Radio99693_PlaylistManager, which either loads
 * the saved JSON file or expands the track resource arrays, and reports back through broadcasts to
 * PlaylistManagerReceiver. That receiver passes the list to syncServicePlaylist and
 * refreshPlaylistView. AudioServiceReceiver turns the service's state, position and now-playing
 * broadcasts into seek bar, time, title and button updates, while progressUpdater and titleBlinker
 * post work that changes the time text. onStart binds the service and registers three local
 * receivers, and onStop saves the list, unbinds and unregisters them, so the two must stay paired.
 * The context and options menus cover per-track actions: caching, downloading, sharing, a track
 * info dialog, and setting a track as a ringtone, notification or alarm sound once the needed
 * permissions are granted.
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

public class Radio99693
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    private static boolean  legacyMode = true;
    /**
     * Starts at 0xffffffff, which onCreate treats as unset and replaces with the result of
     * AppUtils.getAppNameResId. The share actions pass the value to AppUtils.getAppName to build
     * their fallback text.
     */
    int   defaultColor = 0xffffffff;

    /**
     * Request code for the system write-settings screen opened by
     * setRingtoneWithPermissionRequest. onActivityResult matches it before resuming the pending
     * ringtone action. It differs from the values 1 to 3, which serve as runtime permission
     * request codes.
     */
    private static final int REQUEST_PICK_RINGTONE = 50;

    // Permissions requests
    private static final int REQUEST_WRITE_SETTINGS_RINGTONE     = 1;
    /**
     * These three values serve both as the pending request type and as the runtime permission
     * request code. setRingtoneWithPermission, onRequestPermissionsResult and onActivityResult
     * therefore switch on the same numbers, and each maps them to a RingtoneManager type.
     */
    private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_SETTINGS_ALARM        = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the playlist position of the long-pressed row.
     */
    private static final int CM_CREATE_RINGTONE     = 1;
    private static final int CM_CREATE_NOTIFICATION = 2;
    private static final int CM_CREATE_ALARM        = 3;
    private static final int CM_SHARE               = 4;
    private static final int CM_GET_TRACK_INFO      = 6;

    /**
     * Ids for the managed dialogs built in onCreateDialog. DIALOG_ABORT_TRACK_INFO is the
     * cancellable progress dialog shown while track info is fetched, and DIALOG_TRACK_INFO
     * displays the result.
     */
    private static final int DIALOG_TRACK_INFO      = 2;
    private static final int DIALOG_ABORT_TRACK_INFO = 3;

    /**
     * Further context menu group ids that onContextItemSelected handles: caching, downloading,
     * stopping a download, playing, pausing, stopping, marking as played and removing a cached
     * file.
     */
    private static final int CM_CACHE_FILE          = 11;
    private static final int CM_DOWNLOAD_FILE       = 12;
    private static final int CM_STOP_DOWNLOAD       = 13;
    private static final int CM_PLAY_CACHED_FILE    = 14;
    private static final int CM_PLAY_FILE           = 15;
    private static final int CM_PAUSE_TRACK         = 16;
    private static final int CM_STOP_TRACK          = 17;
    private static final int CM_MARK_AS_PLAYED      = 18;
    private static final int CM_REMOVE_FILE         = 19;

    /**
     * Background color for the music controls, set by onToolbarSwatchReady when a swatch is
     * available.
     */
    private int     swatchColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and restored as the
     * title. The Stopped and now-playing handlers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String  statusText;

    protected LinearLayoutManager  layoutManager;
    /**
     * The activity's own list. PlaylistManagerReceiver replaces it with the manager's loaded list.
     * onServiceConnected replaces it with the service's list object when isSamePlaylist matches,
     * after which both share one object.
     */
    private Playlist             playlist;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so every caller
     * checks for null before use.
     */
    private AudioService         audioService;

    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. In that
     * case the manager loads or expands the list, onRestart refreshes it, and onStop saves it.
     */
    private boolean   playlistExpandable;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * refreshPlaylistView or onServiceConnected consumes it and resets it to -1, so it triggers
     * playback at most once.
     */
    private int       autoPlayTrack      = -1;
    /**
     * Asks to start track 0 once both a list and the service exist. onCreate sets it only on a
     * first creation that did not come from a notification.
     */
    private boolean   autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance for recreation, and cleared in
     * onPause.
     */
    private boolean   retainingConfig;


    /**
     * The playlist view. Its adapter is a PlaylistAdapter created in refreshPlaylistView, and
     * several handlers call notifyDataSetChanged on it to redraw rows after state changes.
     */
    protected RecyclerView recyclerView;
    /**
     * The refresh action captured in onCreateOptionsMenu. It is null before the menu exists and
     * when needRefreshAction removes the item. Its action view serves as the progress indicator.
     */
    private   MenuItem     refreshMenuItem;
    /**
     * Remembers a progress start requested before refreshMenuItem existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private   boolean      startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is true for expandable lists and is saved
     * across recreation.
     */
    private   boolean      needRefreshAction;

    /**
     * Cleared when the cache service disconnects.
     */
    private   CacheConnectionState                cacheBinding;
    private   boolean                             cacheBound;
    /**
     * Set when audioCacheConnection connects. While it is null, the cache actions fall back to
     * sending intents to AudioCacheService instead of calling it directly.
     */
    private   AudioCacheService                   audioCacheService;
    /**
     * Background cache reconciliation task, cancelled in onStop.
     */
    private   CacheSyncTask                       cacheSyncTask;
    /**
     * Obtained in onCreate. All three receivers are registered on it in onStart and unregistered
     * in onStop, so broadcasts stay within the app.
     */
    private   LocalBroadcastManager               localBroadcastManager;
    private   AudioServiceReceiver                audioServiceReceiver;
    private   PlaylistManagerReceiver             playlistManagerReceiver;
    private   SetRingtoneReceiver                 setRingtoneReceiver;

    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live scroll
     * view, onCreate restores it, and onPrepareDialog applies it. showTrackInfo resets it to 0 so
     * a new result opens at the top.
     */
    int       trackInfoScrollY;
    String    trackInfoTitle;
    String    trackInfoAlbum;
    String    trackInfoArtist;
    String    trackInfoYear;
    String    trackInfoShoutcast;
    String    trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel. While it is set,
     * onSaveInstanceState records the scroll offset and onCreate passes a max age of 0 to
     * loadPlaylist.
     */
    boolean   showingTrackInfo;

    /**
     * Item whose info is being fetched. While it is non-null, onSaveInstanceState stores it as a
     * Parcelable, so the progress dialog restored after recreation restarts the fetch from
     * onPrepareDialog.
     */
    AudioItem              gettingTrackInfoItem;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask          trackInfoTask;
    /**
     * Compared by isNewTrackInfoHtml to decide whether a live stream needs a fresh fetch. Saved
     * under LastBad7Html. Declared volatile so a write made on any thread is visible to the UI
     * thread that reads it.
     */
    volatile String        lastTrackInfoHtml;
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View           trackInfoView;


    //----------------------------------------------------------------------------
    // Music Controls
    //----------------------------------------------------------------------------


    private int               pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest above, holds the ringtone type (a
     * REQUEST_WRITE_SETTINGS_ value) and playlist index while a permission prompt, dialog or
     * settings screen is open. A value of -1 means nothing is pending, and the result and cancel
     * handlers reset both fields to -1.
     */
    private int               pendingPermissionTrack   = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType        playerType = PlayerType.STREAM;

    /**
     * Looked up lazily: seekBar in resetProgressDisplay, and timeCurrentView in setTimeText.
     * Either may stay null when the layout lacks the view, so every use checks first. onStop drops
     * seekBar so it is looked up again.
     */
    private SeekBar            seekBar;
    private TextView           timeCurrentView;

    /**
     * playTrack and onStop clear trackTitleView, and updateNowPlayingUi rewrites the title only
     * while it is null. Clearing it is therefore what lets a new track's text replace the old one.
     */
    private TextView           trackTitleView;
    private ImageButton        playButton;
    private ImageButton        pauseButton;
    private ImageButton        stopButton;

    /**
     * Reused by showToast, so a new message replaces the text of the same Toast instead of
     * building a new one for each call.
     */
    private Toast              toast = null;

    /**
     * Defaults that applyToolbarTheme replaces with the swatch or theme colors.
     */
    private int                toolbarColor     = 0xdfffffff;
    private int                toolbarTint      = 0xdfffffff;

    /**
     * serviceBound turns true in onServiceConnected. serviceBinding is set as soon as bindService
     * is called, so onStart does not bind a second time while a connection is pending. onStop
     * unbinds when either flag is set.
     */
    private boolean            serviceBound     = false;
    private boolean            serviceBinding   = false;

    /**
     * Feature switches checked both when the context menu is built and when its item is handled.
     * Ringtone, notification and alarm are off here, and share is on.
     */
    private boolean            ringtoneEnabled     = false;
    private boolean            notificationSoundEnabled = false;
    private boolean            alarmSoundEnabled        = false;
    private boolean            shareEnabled             = true;
    private boolean            shareVisible             = true;

    /**
     * Phase of the blink, flipped on each titleBlinker tick.
     */
    private boolean            titleBlinkOn  = false;
    /**
     * Created while the activity is constructed on the UI thread, so posts to it run there. The
     * track info callbacks use it to reach the dialogs.
     */
    private final Handler      handler       = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int                displayRotation = -1;


    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper parentNavHelper
            = new AndromoActivity.ActivityHelper();



    // Builds the analytics event name ("radio_event")
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    //------------------------------------------------------------------------
    // Configuration Changes
    //------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The same Bundle is also read in onCreate, which restores the fields written by
        // onSaveInstanceState; this override only calls the superclass.
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Writes the track info dialog state, the refresh flags and the title text under the keys that
     * onCreate reads back. The scroll offset is stored only while the dialog shows; otherwise the
     * key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Present only while a fetch is running. onCreate treats its presence as still fetching
        // info, which also makes loadPlaylist use a max age of 0.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is taken from the live view at save time, because
            // trackInfoScrollY is not updated while the user scrolls.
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

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        outState.putString("StatusText", statusText);

    }


    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }




    /**
     * Completes setRingtoneWithPermission after the runtime storage prompt. The request code is
     * the pending REQUEST_WRITE_SETTINGS_ type, which maps to the matching RingtoneManager type,
     * and pendingPermissionTrack supplies the playlist index. A denied or empty result does
     * nothing. Other codes go to the superclass, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_RINGTONE:
                // The empty-array check guards against a request that ended without any answer.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_SETTINGS_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_SETTINGS_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }

        // reset pending permission request
        pendingPermissionRequest = -1;
        pendingPermissionTrack   = -1;
    }


    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED replace the activity list with the
     * manager's loaded list and show it. NOT_LOADED falls back to expanding from resources. ERROR
     * with status ERROR_EXPANDING stops the refresh animation. SAVED matches no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String  action = intent.getAction();

            // sync is computed before the field is replaced, so it compares against the old list.
            // It is false with no service or when the service holds a different list, and true
            // when the service has no list or the same one. Example: a service playing another
            // activity's list gives false, so that playback is left alone.
            if ("com.ixlevan.usanews.Radio99693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Sync with service playlist
                boolean  sync = !(audioService == null ||
                            (audioService.getPlaylist() != null &&
                            !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Repeat starts at OFF here, while the shuffle mode comes from getShuffleMode,
                // which prefers the saved preference.
                Playlist.RepeatMode  repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through a static hand-off. When it is null,
                // this branch does nothing further.
                Playlist mserviceList = Radio99693_PlaylistManager.getLoadedPlaylist();
                if (mserviceList != null) {
                    playlist = mserviceList;

                    playlist.repeatMode  = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Aligns the new list's current index and player state with the service before
                    // the adapter shows the list.
                    syncServicePlaylist(playlist);

                    // Populate the adapter with the correct list
                    refreshPlaylistView();

                    // Save loaded playlist
                    savePlaylist();

                    // Hands the new list object to the service only in the cases where sync
                    // allowed it.
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // While this list is paused, the time display blinks.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() ==
                                            AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.ixlevan.usanews.Radio99693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the list is rebuilt from the resource arrays.
                // expandPlaylist also starts the refresh animation that the EXPANDED or ERROR
                // broadcast later stops.
                expandPlaylist();
            }
            else if ("com.ixlevan.usanews.Radio99693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sync rule as for LOADED. Here there is no savePlaylist call, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean  sync = !(audioService == null ||
                            (audioService.getPlaylist() != null &&
                            !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode  repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist mserviceList = Radio99693_PlaylistManager.getLoadedPlaylist();
                if (mserviceList != null) {
                    playlist = mserviceList;

                    playlist.repeatMode  = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Populate the adapter with the correct list
                    refreshPlaylistView();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no list came back, so the animation stops in either case.
                stopRefreshProgress();
            }
            else if (!"com.ixlevan.usanews.Radio99693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usanews.Radio99693.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name. valueOf throws for a name that is
                // not a constant of that enum, and only ERROR_EXPANDING gets a reaction.
                String  statusString = intent.getStringExtra(
                        "com.ixlevan.usanews.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus  status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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

    /**
     * Second step of the sound flow, reached once write-settings access is present. It records the
     * type and track first, so onRequestPermissionsResult and the dialog's OK button can resume
     * with them. It then either asks for external storage, with a rationale dialog or directly,
     * or, when storage access is already held, calls setAsRingtone at once and clears the pending
     * pair.
     */
    private void setRingtoneWithPermission(int type, int track) {
        pendingPermissionRequest = type;
        pendingPermissionTrack   = track;

        // A result other than 0 (PERMISSION_GRANTED) means storage access is missing.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0)
        {
            // The rationale check is true after an earlier denial that did not select "don't ask
            // again". In that case the dialog explains the request before prompting.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(
                        R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface,
                                            int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type, so
                                    // onRequestPermissionsResult knows which sound type to set.
                                    ActivityCompat.requestPermissions(
                                            Radio99693.this,
                                            new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingPermissionRequest
                                    );
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // User cancelled, so reset these
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack   = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            // User cancelled, so reset these
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack   = -1;
                        }
                    }
                );
                return;
            }
            else {
                // Without a rationale the prompt appears directly. The early returns leave the
                // pending pair set for onRequestPermissionsResult to use.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type
                );
                return;
            }
        }

        // Permission is granted, so we can save the ringtone
        switch (type) {
            // Maps the request type to a RingtoneManager type. Any other type sets nothing, and
            // the pending pair is still cleared below.
            case REQUEST_WRITE_SETTINGS_RINGTONE:
                setAsRingtone(track,
                        RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_WRITE_SETTINGS_NOTIFICATION:
                setAsRingtone(track,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_WRITE_SETTINGS_ALARM:
                setAsRingtone(track,
                        RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // reset pending permission request
        pendingPermissionRequest = -1;
        pendingPermissionTrack   = -1;
    }


    //------------------------------------------------------------------------
    // Playlist Manager
    //------------------------------------------------------------------------

    private void loadPlaylist(long maxAge) {
        // Asks the manager service to read Radio99693_playlist.json. The answer reaches
        // PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent   svc = new Intent("com.ixlevan.usanews.Radio99693.PlaylistManager.action.LOAD",
                null, this, Radio99693_PlaylistManager.class);

        svc.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
                "Radio99693_playlist.json");
        // maxAge is passed in milliseconds. Callers pass 86400000 (24 hours) normally, and 0 from
        // onCreate while track info is being restored.
        svc.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(svc);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String  action = intent.getAction();

            if (!"com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //------------------------------------------------------------------------
    // AudioService Presentation
    //------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates for the controls panel.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service's list isSamePlaylist this activity's
            // list, so playback from another playlist does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra holds a PlaybackState name. valueOf throws on a null or unknown
                // name.
                String engineState = intent.getStringExtra(
                        "com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState  state = AudioService
                        .PlaybackState.valueOf(engineState);

                // Preparing resets the seek bar and time to zero. Stopped clears the title unless
                // it already reads the no-track text. Playing refreshes the whole panel. Paused
                // starts the blinking time.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }
                // Rebinds the rows so they reflect the new playback state. recyclerView is set in
                // onCreate before the receiver is registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the unit that TimeFormatter.format takes. The time text
                // updates even when no seek bar was found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra(
                            "com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked while the service is Stopped and the title does not already read
                // no_track, which matches the Stopped case above.
                String nowPlaying = intent.getStringExtra(
                        "com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState playbackState =
                            audioService.getState();

                    if (playbackState == AudioService.PlaybackState.Stopped &&
                        (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if (!"com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                // ERROR broadcasts show their message as the title. TRACK_CHANGED is in the filter
                // but takes no branch here.
                String error = intent.getStringExtra(
                        "com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Example: title "T", album "A", artist "R" and year "Y" give "T (A, R, Y)"; with only a year
     * it is "T (Y)". Named items append a space and the uri. Without a title the uri alone is
     * used, and a null item gives an empty text. A non-empty result goes through the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String  itemText = "";

        if (audioItem != null) {
            String  title = audioItem.title;
            if (title != null && title.length() > 0) {
                String  album = audioItem.album;
                String  artist = audioItem.artist;
                String  year = audioItem.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if ((hasAlbum || hasArtist || hasYear)) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // The uri is appended only for items that report a shareable uri. The space is
                // needed because the title is non-empty in this branch.
                if (audioItem.hasShareableUri()) {
                    itemText = (title.length() > 0 ? title + " " : title) +
                            audioItem.uri;
                }
                else {
                    itemText = title;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                itemText = audioItem.uri;
            }
        }

        return (itemText.length() > 0) ?
                getString(R.string.listening_to, itemText) : "";
    }



    /**
     * First step when the app lacks write-settings access. A dialog explains the need. OK opens
     * the system screen for this package's write-settings permission using REQUEST_PICK_RINGTONE,
     * and onActivityResult rechecks access before continuing with the recorded type and track.
     * Cancel or back clears the pending pair.
     */
    private void setRingtoneWithPermissionRequest(int type, int track) {
        pendingPermissionRequest = type;
        pendingPermissionTrack   = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(
                                        Uri.parse("package:com.ixlevan.usanews"));
                                startActivityForResult(intent,
                                        REQUEST_PICK_RINGTONE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User cancelled, so reset these
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack   = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // User cancelled, so reset these
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack   = -1;
                    }
                }
        );
    }



    /**
     * Brings a playlist in line with the service. If the service list neither matches the
     * activity's list nor isSamePlaylist mplaylist, nothing changes and the service keeps its own list.
     * Otherwise the current index follows the service's track and the state is copied from the
     * service. The list is then handed to the service. With no service or a null argument nothing
     * happens.
     */
    private void syncServicePlaylist(Playlist mplaylist) {
        if (audioService != null && mplaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Compared against the activity field, not the argument. When the service already
                // holds the very list the activity shows, the index sync is skipped and only the
                // state is copied.
                if (!serviceList.equals((Object) playlist)) {

                    // Sync only with the service, and not the UI
                    if (!serviceList.isSamePlaylist(mplaylist)) {
                        return;
                    }

                    // Sync service item with current list
                    AudioItem serviceItem=null;

                    // The service list's own index is kept when its item is the service's current
                    // item. Otherwise the service item is looked up in mplaylist, first with
                    // indexOf and then by uri. Example: a service item whose uri sits at position
                    // 4 of mplaylist yields 4.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(
                                serviceList.getItem(serviceIndex),
                                audioService.getCurrentItem()))
                    {
                        // No current track or it's not the same
                        serviceItem =audioService.getCurrentItem();
                        // With no current item in the service, the index becomes -1, which the
                        // validity check below rejects.
                        if (serviceItem != null) {
                            serviceIndex = mplaylist.indexOf(
                                serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex =mplaylist.indexOfUri(
                                        serviceItem
                                    .uri);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }

                    // Change the position of the current track in the
                    // list, but don't change list states
                    if (mplaylist.isValidIndex(serviceIndex)) {
                        mplaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Synchronize states
                mplaylist.playerState = audioService.getState();
            }

            // The list is handed over even when the service had no list before, so a newly
            // connected service starts with this one.
            audioService.setPlaylist(mplaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored.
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
     * A swatchPrimary of -1 means no swatch was found. The color then comes from the toolbar_theme
     * attribute, and if that attribute is missing, the previous toolbarColor stays.
     */
    private void applyToolbarTheme(int swatchPrimary) {
        if (swatchPrimary == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchPrimary = ThemeUtils.getPrimaryColor(
                        this, toolbarTheme);
                toolbarColor = swatchPrimary;
            }
        }
        else {
            toolbarColor = swatchPrimary;
        }

        // The tint is derived as the theme's accent over toolbarColor, while the controls below
        // are colored with toolbarColor itself.
        toolbarTint = toolbarColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getAccentColor(
                    this, toolbarTheme,
                    toolbarColor);
        }

        // Every view is looked up and null-checked, so a layout without some of the controls still
        // works.
        ImageView ib = (ImageView)findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ib = (ImageView)findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tview = (TextView)findViewById(R.id.track_title);
        if (tview != null) {
            tview.setTextColor(toolbarColor);
        }

        tview = (TextView)findViewById(R.id.time_current);
        if (tview != null) {
            tview.setTextColor(toolbarColor);
        }

        ib = (ImageView)findViewById(R.id.stop);
        if (ib != null) {
            ib.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks everything before handing off to SetRingtoneService: mounted external storage, a
     * list, a valid index, an item that is not a live stream, and, for TYPE_RINGTONE, a
     * phone-capable device. Each failure shows a long toast, most of them naming the sound type.
     * menuItem is the playlist position.
     */
    private void setAsRingtone(int menuItem, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
        else {
            if (playlist != null) {
                AudioItem trackItem = null;

                if (playlist.isValidIndex(menuItem))
                {
                    trackItem = playlist.getItem(menuItem);
                }

                if (trackItem != null) {
                    // A live stream has no file to install. A ringtone also needs telephony, and
                    // isPhoneCapable counts a missing TelephonyManager as capable.
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                             .show();
                    }
                    else {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type, and reports back through the RINGTONE_SET or ERROR
                        // broadcasts that SetRingtoneReceiver is registered for.
                        Intent cacheIntent = new Intent(this,
                                SetRingtoneService.class);
                        cacheIntent.putExtra(
                                "com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM",
                                trackItem);
                        cacheIntent.putExtra(
                                "com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        cacheIntent.putExtra(
                                "com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(cacheIntent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                         .show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Resolves the display name used in the failure toasts of setAsRingtone.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId = 0;

        // The three callers pass only RingtoneManager's ringtone, notification and alarm
        // constants; any other value throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }

        return getString(nameResId);
    }

    /**
     * Caches the time view on first use and ignores the call when the layout has none.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Resets both the seek bar and the time text to zero, looking up the seek bar if needed.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Starts the track at list position item. It sets the activity list's index, hands the list to
     * the service with autoplay off, and sends the play action with TRACK_INDEX. Nothing is sent
     * when the adapter has no item there or the service is not connected.
     */
    private void playTrack(int item) {
        if (playlist != null) {
            playlist.setCurrentIndex(item);
        }

        // The cast relies on refreshPlaylistView having installed a PlaylistAdapter; the null
        // check covers a list that has not been shown yet.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem   audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(item);
        }
        if (audioItem != null && audioService != null) {

            // Sync service to activity playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent  intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", item);

            startService(intent);

            // Dropping the cached title view makes the next updateNowPlayingUi write the new
            // track's text.
            trackTitleView = null;

            // When the connection is not marked bound, the same intent is used to bind, and
            // onServiceConnected refreshes the UI; otherwise the UI refreshes at once.
            if (!serviceBound) {
                // Service is not bound, so bind it first
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText is stored even when no title view exists, so the text survives in the instance
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Applies the mode to the activity list and to the service's list object. It then saves the
     * mode's name under PLAYLIST_MODE, where getShuffleMode finds it first. The toast appears only
     * for a non-empty message, and the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode setting, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = setting;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = setting;
        }

        // commit writes synchronously, so a following getShuffleMode call already sees the new
        // value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE,
                        setting.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Repeat reaches the service through setRepeatMode rather than through its list field. The
     * mode is stored under REPEAT_MODE, while lists loaded or built in this class start at OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode setting, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(setting);
        }

        if (playlist != null) {
            playlist.repeatMode = setting;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE,
                        setting.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Expands the playlist from the track resources. Launches the
     * PlaylistManager service to perform this action.
     */
    private void expandPlaylist() {
        Intent   svc = new Intent("com.ixlevan.usanews.Radio99693.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio99693_PlaylistManager.class);

        // The expander carries the folder, the shuffle mode, OFF repeat and the class name as id.
        // It is stored with setLoadedPlaylist before the service starts.
        Playlist.PlaylistExpander   builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio99693/radio_playlist_37";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // The resource array ids, the file name and SAVE_AFTER_EXPANDING travel in the intent. The
        // result reaches PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
        Radio99693_PlaylistManager.setLoadedPlaylist(builder.build());

        svc.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio99693_track_files);
        svc.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio99693_track_titles);
        svc.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99693_track_descriptions);
        svc.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio99693_track_types);
        svc.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
                "Radio99693_playlist.json");
        svc.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The animation started next is stopped by the EXPANDED or ERROR_EXPANDING broadcast, or
        // by onStop.
        startService(svc);

        // Show animation when playlist refresh starts
        startRefreshProgress();
    }

    /**
     * Shows the current list, scrolls to the saved row, and then settles a pending autoplay.
     * Autoplay is handled only when both the list and the service exist; otherwise
     * onServiceConnected handles it later.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter, with the activity as its click and context menu
        // listener; later calls swap in the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio99693));
        }
        else {
            PlaylistAdapter  adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the first visible row saved by saveListPosition; it is 0 when nothing was
        // saved.
        restoreListPosition();

        // if autoPlayTrack is set:
        // - if stopped, or paused on another playlist, play that track
        // - clear autoPlayTrack
        // if autoPlayPending is true:
        // - if stopped, or paused on another playlist, play track item 0
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean  sameList = playlist.isSamePlaylist(
                        audioService.getPlaylist());

                // Playback starts only if the service is stopped, or is paused on a
                // different playlist, so a track already running is never interrupted.
                // autoPlayTrack is cleared either way, so the request fires at most once.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList))
                {
                    // Start playing
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean  sameList = playlist.isSamePlaylist(
                        audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList))
                {
                    // Start playing
                    playTrack(0);
                }
            }
            else {
                return;
            }
            // Reached after either autoplay branch, so both requests are spent once handled,
            // whether or not playback started.
            autoPlayPending = false;
        }
    }


    @Override
    public void onItemClick(int position) {
        // Negative positions are dropped, which covers RecyclerView.NO_POSITION (-1).
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Preference file for the shuffle and repeat modes. It is separate from the getPreferences
     * file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.ixlevan.usanews.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored key for the shuffle mode is the string PLAYLIST_MODE. Renaming either key would
     * lose the values already saved.
     */
    private static final String   PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String   PREF_REPEAT_MODE  = "REPEAT_MODE";

    /**
     * The saved preference wins; without it, the activity list's mode is used, then the service's,
     * then SEQUENTIAL. Example: no preference, no list and a connected service set to SHUFFLE
     * yields SHUFFLE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A saved string that is not a ShuffleMode name makes valueOf throw.
            String saved = prefs.getString(PREF_SHUFFLE_MODE, null);
            if (saved != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(saved);
            }
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    //------------------------------------------------------------------------
    // Misc Implementation
    //------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99693_activity_title);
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
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavHelper
                .isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    //------------------------------------------------------------------------
    // Refresh Progress
    //------------------------------------------------------------------------

    private void startRefreshProgress() {
        // The refresh item's action view serves as the progress indicator. Before the menu exists,
        // startProgressWhenReady records the request, and onCreateOptionsMenu calls this method
        // again once refreshMenuItem is set.
        boolean  waitForAction = false;
        if (refreshMenuItem != null) {
            // Show progress indication
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            waitForAction = true;
        }
        startProgressWhenReady = waitForAction;
    }

    /**
     * Collapsing the action view brings back the plain refresh button.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            // Remove progress indication and restore refresh button
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps a later menu creation from restarting the animation.
        startProgressWhenReady = false;
    }


    //------------------------------------------------------------------------
    // Save & Restore Playlist
    //------------------------------------------------------------------------

    private static final String  LIST_INDEX_KEY = "listIndex";

    /**
     * Reads the row saved under listIndex in the activity's own preference file, defaulting to 0.
     */
    private void restoreListPosition() {
        SharedPreferences    prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int  position = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. It also stores the
     * list's player state name and current index, although restoreListPosition reads back only the
     * row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences    prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    // Uses the name of playlist.playerState, so that field must be set.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    /**
     * Publishes the activity list as the manager's loaded list, then asks the service to write it
     * to Radio99693_playlist.json. Completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent   svc = new Intent("com.ixlevan.usanews.Radio99693.PlaylistManager.action.SAVE", null, this,
                Radio99693_PlaylistManager.class);
        svc.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
                "Radio99693_playlist.json");

        Radio99693_PlaylistManager.setLoadedPlaylist(playlist);
        startService(svc);
    }


    //------------------------------------------------------------------------
    // Progress Updater & Title Blinker
    //------------------------------------------------------------------------

    private Runnable        progressUpdater  = new Runnable() {
        // Runs on the UI thread and shows the service position on the seek bar and time text, or
        // 0:00 when the position is -1. While the service plays, it reposts itself after one
        // second on whichever view exists. It stops rescheduling once isPlaying is false, and
        // updateNowPlayingUi and onStop remove pending runs.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int  position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The seek bar branch posts on the seek bar, while onStop removes callbacks
                    // through timeCurrentView.
                    if (audioService.isPlaying()) {
                        // 1 second delay
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int  position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // 1 second delay
                        timeCurrentView.postDelayed(progressUpdater,1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time text between visible and invisible, and does nothing without a time
     * view. stopTitleBlink forces the text back to visible, because the blinker can stop in the
     * invisible phase.
     */
    private BlinkTimer      titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });


    /**
     * True only when the service is connected, the activity has a list, and isSamePlaylist matches
     * the service's list. The receivers, prev/next and the button logic use it to decide whether a
     * control acts on the service or only on the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                (playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())));
    }



    /**
     * Routes the control buttons. Play hands the activity list to the service and starts its
     * current index, or 0 without a list. Pause and stop send actions only while connected.
     * Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Sync service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent  intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // The play action carries the list's current index, so the button resumes or
                    // starts the highlighted row.
                    intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX",
                            (playlist != null? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent  intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent  intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list, prev and next go to the service. Otherwise
                // only the local index moves and the rows redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent  intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent  intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads getShuffleMode, so it flips the saved preference rather than
                // the list field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // With no list the mode reads as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeat = (playlist != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeat) {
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
     * True for a non-null value that differs from lastTrackInfoHtml; null counts as not new. It
     * only compares and does not update lastTrackInfoHtml.
     */
    private boolean isNewTrackInfoHtml(String html) {
        if (html != null) {
            if (!html.equals(lastTrackInfoHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The group id picks the action and the item id is the playlist position, as set by menu.add
     * in onCreateItemContextMenu. An item id of -1 or an unknown group goes to the superclass.
     * Every handled group returns true, even when its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItem = item.getItemId();

        if (menuItem != -1) {
            switch (item.getGroupId()) {
                // Records the item and opens the progress dialog; onPrepareDialog for that dialog
                // starts the actual fetch.
                case CM_GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem   audioItem = playlist.getItem(menuItem);
                        if (audioItem == null) {
                            break;
                        }

                        // Stored before showDialog, because onPrepareDialog reads
                        // gettingTrackInfoItem to know what to fetch.
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_ABORT_TRACK_INFO);
                    }
                    break;

                // Stop, and pause below, act only on the current track of the list the service is
                // playing. A long press on any other row does nothing.
                case CM_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean  isSameList = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        // posReset needs both the same playlist and this row being the current
                        // index.
                        boolean  posReset = (isSameList && playlist.isCurrentIndex(menuItem));

                        if (posReset) {
                            audioService.playerType = 3;

                            // Reset autoplay
                            audioService.setAutoPlay(false);

                            // Notify the service to do the state change
                            Intent  serviceIntent = new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case CM_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean  isSameList = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        boolean  posReset = (isSameList && playlist.isCurrentIndex(menuItem));

                        if (posReset) {
                            audioService.playerType = 3;

                            // Reset autoplay
                            audioService.setAutoPlay(false);

                            // Notify the service to do the pause
                            Intent  serviceIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // A bound cache service deletes the cached file directly; otherwise a DELETE
                // intent with the item uri is sent to AudioCacheService.
                case CM_REMOVE_FILE:
                    if (playlist != null) {
                        AudioItem   audioItem = playlist.getItem(menuItem);
                        if (audioItem == null) {
                            break;
                        }

                        if (audioCacheService == null) {
                            // Send service intent
                            Intent  deleteIntent = new Intent(
                                    "com.ixlevan.usanews.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.ixlevan.usanews.extra.FROM_URI",
                                    audioItem.uri);

                            startService(deleteIntent);
                            break;
                        }
                        else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                    break;

                case CM_CACHE_FILE:
                    // Queue a download and play the file when the
                    // download is complete
                    if (playlist != null) {
                        AudioItem   audioItem = playlist.getItem(menuItem);
                        if (audioItem == null || !audioItem.isDownloadable()) {
                            break;
                        }
                        if (audioItem.type.isLiveStream()) {
                            break;
                        }

                        // The play and resume PendingIntents get separate request codes. The
                        // system treats PendingIntents that differ only in extras as the same one,
                        // so a shared code would merge them.
                        int   requestA = RequestCodes.next();

                        // A local copy of the field that later lines of this case read.
                        Playlist    playlist = this.playlist;
                        String      trackTitle = audioItem.title;

                        // Build the Play intent
                        Intent  playIntent = new Intent(
                                "com.ixlevan.usanews.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra(
                                "com.ixlevan.usanews.extra.TRACK_INDEX", menuItem);
                        playIntent.putExtra(
                                "com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra(
                                    "com.ixlevan.usanews.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra(
                                "com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio99693_PlaylistManager.getPreferencesName());
                        if (trackTitle != null &&
                                !trackTitle.isEmpty())
                        {
                            playIntent.putExtra(
                                    "com.ixlevan.usanews.extra.TITLE", trackTitle);
                        }

                        // Build the resume intent for the service
                        Intent  resumeIntent =
                                Radio99693_PlaylistManager.createLoadIntent(
                                        this,
                                        "Radio99693_playlist.json");

                        // The play intent carries a PendingIntent for the load intent that
                        // createLoadIntent builds for Radio99693_playlist.json, along with the
                        // playlist id and the preference prefix.
                        playIntent.putExtra(
                                "com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), resumeIntent, 0));

                        // Make request intents
                        PendingIntent pendingIntentA =
                                PendingIntent.getService(
                                        this, requestA, playIntent, 0);

                        // The download is queued with the play PendingIntent either way, directly
                        // when the cache service is bound or through a DOWNLOAD intent with
                        // AUTOPLAY true.
                        if (pendingIntentA != null) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(
                                        audioItem.uri, false, true,
                                        pendingIntentA);
                            }
                            else {
                                // Send service intent
                                Intent cacheIntent = new Intent(
                                        "com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.ixlevan.usanews.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra(
                                        "com.ixlevan.usanews.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "com.ixlevan.usanews.extra.AUTOPLAY_INTENT",
                                        pendingIntentA);

                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            // Pending intents failed
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;

                // For the current track of the list the service is playing, playback stops and the
                // cached position for that uri resets to 0. For any other row, only the cached
                // position resets, which needs a bound cache service. The rows redraw when either
                // change was made.
                case CM_MARK_AS_PLAYED:
                    if (audioService != null && playlist != null)
                    {
                        boolean  save = false;
                        boolean  isSameList = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        boolean  posReset = (isSameList && playlist.isCurrentIndex(menuItem));

                        if (posReset) {
                            audioService.playerType = 3;

                            // Reset autoplay
                            audioService.setAutoPlay(false);

                            // Notify the service to do the state change
                            audioService.stopPlayback();

                            // Also notify the cache service to set the
                            // position to 0
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(menuItem), 0);
                            }
                            save = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(menuItem), 0);
                            save = true;
                        }

                        if (save) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one this case does nothing.
                case CM_STOP_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem   audioItem = playlist.getItem(menuItem);
                        if (audioItem == null) {
                            break;
                        }
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Non-downloadable items and live streams are skipped. Unlike CM_CACHE_FILE, the
                // download starts without autoplay.
                case CM_DOWNLOAD_FILE:
                    if (playlist != null) {
                        AudioItem   audioItem = playlist.getItem(menuItem);
                        if (audioItem == null || !audioItem.isDownloadable()) {
                            break;
                        }

                        if (audioItem.type.isLiveStream()) {
                            break;
                        }

                        // Without a bound cache service, the request goes out as a DOWNLOAD intent
                        // and the case ends; otherwise downloadFile is called directly.
                        if (audioCacheService == null) {
                            // Send service intent
                            Intent  cacheIntent = new Intent(
                                    "com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.ixlevan.usanews.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra(
                                    "com.ixlevan.usanews.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                            break;
                        }

                        audioCacheService.downloadFile(audioItem.uri);
                    }
                    break;

                // Both play entries start the row through playTrack, which sets the index and
                // sends the play action.
                case CM_PLAY_FILE:
                case CM_PLAY_CACHED_FILE:
                    playTrack(menuItem);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // The share text comes from buildNowPlayingText for the row. When that is empty,
                // the listening_to string is filled with the app name. A missing list or item
                // shows an error toast and starts no send activity.
                case CM_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem   audioItem = playlist.getItem(menuItem);
                            if (audioItem != null) {
                                String  shareText = buildNowPlayingText(audioItem);

                                // Fall back to the app title when there
                                // is no track description
                                if (shareText.length() == 0) {
                                    String titleText = AppUtils.getAppName(
                                            this,defaultColor);

                                    shareText = getString(
                                            R.string.listening_to,
                                            titleText);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Each sound action runs only when its flag is on. With write-settings access it
                // goes straight to the storage permission check; without it, the settings screen
                // is requested first.
                case CM_CREATE_ALARM:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    REQUEST_WRITE_SETTINGS_ALARM,
                                    menuItem);
                        }
                        else {
                            setRingtoneWithPermissionRequest(
                                    REQUEST_WRITE_SETTINGS_ALARM,
                                    menuItem);
                        }
                    }
                    break;

                case CM_CREATE_NOTIFICATION:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    REQUEST_WRITE_SETTINGS_NOTIFICATION,
                                    menuItem);
                        }
                        else {
                            setRingtoneWithPermissionRequest(
                                    REQUEST_WRITE_SETTINGS_NOTIFICATION,
                                    menuItem);
                        }
                    }
                    break;

                case CM_CREATE_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    REQUEST_WRITE_SETTINGS_RINGTONE,
                                    menuItem);
                        }
                        else {
                            setRingtoneWithPermissionRequest(
                                    REQUEST_WRITE_SETTINGS_RINGTONE,
                                    menuItem);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }


    //------------------------------------------------------------------------
    // Service Bindings
    //------------------------------------------------------------------------


    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs after bindService from onStart or playTrack. It keeps the service, refreshes the
        // now-playing panel and starts the blink if paused on this list. It then reconciles the
        // lists and settles any autoplay that refreshPlaylistView could not handle yet.
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // The flag is set before updateNowPlayingUi, so a playTrack called from the refresh
            // does not bind again.
            serviceBound = true;

            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }

            // The reconciliation and autoplay below need both a list and the service. When the
            // list arrives later, refreshPlaylistView takes over the autoplay.
            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();

                // An empty service takes the activity list, while the save and load stay with the
                // manager.
                if (serviceList == null || serviceList.size() == 0) {

                    // Assign list to service (save and load are done by
                    // PlaylistManager)
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    // The activity and its adapter adopt the service's list object, so later index
                    // and state changes are seen by both sides.
                    playlist = serviceList;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    RecyclerView mListView = recyclerView;

                    if (mListView != null) {
                        RecyclerView.Adapter    adapter =
                                mListView.getAdapter();

                        if (adapter != null) {
                            ((PlaylistAdapter)
                                    adapter)
                                    .setPlaylist(serviceList);
                        }
                    }
                }

                // Deferred autoplay. As in refreshPlaylistView, it plays only if the service is
                // stopped, or is paused on a different playlist. It only runs once a playlist
                // exists; if the playlist arrives later, refreshPlaylistView handles the request
                // instead.
                boolean  sameList = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                boolean  idle = audioService.isStopped() ||
                        (audioService.isPaused() && !sameList);
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only clears serviceBound; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };



    /**
     * Background pass that reconciles the cache records of each list item with the files on disk
     * and with the audio engine. It returns whether any record changed so onPostExecute can redraw
     * the rows, and its loops stop early once the task is cancelled.
     */
    private final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        Radio99693    activity;

        @Override
        protected Boolean doInBackground(Object ... params) {
            boolean  changed = false;

            // Needs both the list and the cache service. The first branch also syncs playback
            // states from the audio service; the second only checks files.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean  wifiEnabled = NetworkState
                        .isConnected();
                boolean  connectedNet = NetworkState
                        .isConnected();
                int      count;
                int      i;

                AudioCacheService     cacheService = activity.audioCacheService;

                if (activity.audioService != null) {
                    boolean  posMatch = false;
                    AudioItem   serviceItem = null;

                    // Set state for cache item, based on audio engine
                    // state and progress
                    posMatch = activity.playlist
                            .isSamePlaylist(activity.audioService
                            .getPlaylist());
                    // Playback states are matched against the service's current item only when the
                    // service plays this list.
                    if (posMatch) {
                        serviceItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        serviceItem = AudioItem.empty();
                    }
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem  audioItem = activity.playlist
                                .getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String      fromUri = audioItem.uri;
                        // current marks the row that the engine is playing.
                        boolean     current = audioItem
                                .isSameAs(serviceItem);

                        // Only tracked uris have cache records to correct.
                        if (cacheService.isTracked(fromUri)) {
                            CacheItem   item = cacheService.getCacheItem(fromUri);
                            // A complete record whose file is missing, or checked while
                            // NetworkState.isConnected is false, is marked incomplete. Example:
                            // complete, file deleted gives setComplete(uri, false) and changed
                            // true.
                            if (item.complete) {
                                if (!wifiEnabled || !activity.isCachedFile(item.fileName)) {
                                    cacheService.setComplete(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record becomes complete when its file exists and
                                // the connectivity check passes, and NONE otherwise.
                                if (wifiEnabled && activity.isCachedFile(item.fileName)) {
                                    cacheService.setComplete(fromUri, true);
                                }
                                else {
                                    cacheService.setCacheState(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = item.state;

                            // QUEUED items start downloading once connected, unless they are not
                            // downloadable or are live streams.
                            if (connectedNet && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                     state == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING mark on a row the engine is not playing
                                // is reset to STOPPED.
                                if (!posMatch || !current) {
                                    cacheService.setCacheState(
                                            fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The engine's row is recorded as STREAMING, PLAYING or PAUSED.
                        if (posMatch && current) {
                            // Save state from the audio engine
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService.setCacheState(fromUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cacheService.setCacheState(fromUri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                cacheService.setCacheState(fromUri, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                // A stopped engine writes nothing, so changed stays as it was.
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a connected audio service, only the file checks run, with the same
                    // rules as above.
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem  audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String  fromUri = audioItem.uri;

                        if (cacheService.isTracked(fromUri)) {
                            CacheItem item = cacheService.getCacheItem(fromUri);
                            if (item.complete) {
                                if (!wifiEnabled ||
                                    !activity.isCachedFile(item.fileName))
                                {
                                    cacheService.setComplete(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiEnabled &&
                                    activity.isCachedFile(item.fileName))
                                {
                                    cacheService.setComplete(fromUri, true);
                                }
                                else {
                                    cacheService.setCacheState(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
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
        protected void onPostExecute(Boolean changed) {
            // Redraws only when the task was not cancelled and a record changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }

    /**
     * Keeps the cache service reference once the connection is made.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName arg0, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Points the cache service at audio_cache.dat, then calls mergeAndDeleteCache with
            // Radio99693_cache.dat.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache(
                    "Radio99693_cache.dat");
        }

        // Clears the flags; audioCacheService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };


    /**
     * Before Android M (API 23) there is no runtime write-settings check, so access counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }


    //------------------------------------------------------------------------
    // Track Info
    //------------------------------------------------------------------------

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clears the task and item at once, so a restore after this point does not restart the
        // fetch.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to handler, so it runs on the UI thread even when a
            // background task's callback calls this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ABORT_TRACK_INFO);

                    applyTrackInfo(item, info);
                    // The progress dialog is removed before the result dialog opens. Resetting the
                    // scroll makes a new result start at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and the fetched info.
     */
    void applyTrackInfo(AudioItem item, TrackInfo2 info) {
        // Without info, or with the TrackInfo2.empty() instance compared by identity, the title is
        // the plain item title and the stream section is blank.
        if (info == null || info == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            String   lineSeparator = System.getProperty("line.separator");

            // A non-empty description goes below the title after a blank line, made of two line
            // separators.
            if (info.getDescription().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator +
                        info.getDescription();
            }
            else {
                trackInfoTitle = item.title;
            }

            StringBuilder   builder = new StringBuilder();

            // Status 0 shows the offline string and any other value shows the online string. The
            // lines that follow are current and unique listeners, peak, max and bitrate, each
            // separated by the platform line separator.
            trackInfoShoutcast = builder.append(getString(info.status == 0 ?
                                            R.string.metadata_status_offline :
                                            R.string.metadata_status_online))
                        .append(lineSeparator)
                        .append(getString(R.string
                                .metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners))
                        .append(lineSeparator)
                        .append(getString(R.string
                                .metadata_peak_listeners,
                                info.peakListeners))
                        .append(lineSeparator)
                        .append(getString(R.string
                                .metadata_max_listeners,
                                info.maxListeners))
                        .append(lineSeparator)
                        .append(getString(R.string
                                .metadata_bitrate,
                                info.bitrate))
                        .toString();
        }

        // Artist, album and year are blanked, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument. Back or an
     * outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String text,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);

        builder.create()
               .show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service is on this list; in
     * every other case play shows and pause hides. Example: the Preparing state passes true, so
     * pause appears before audio starts.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean  audioEnginePlaying = false;

        if (playing) {
             if (isPlayingThisPlaylist()) {
                audioEnginePlaying = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (audioEnginePlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (audioEnginePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves the cached path through the cache service and checks that the file exists. It
     * returns false without a cache service or for an empty name.
     */
    private boolean isCachedFile(String fileUrl) {
        if (audioCacheService != null) {
            if (fileUrl != null && fileUrl.length() > 0) {
                return (new File(audioCacheService.getFilePath(
                            fileUrl)).exists());
            }
        }
        return false;
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id and the dialog is reused on each showDialog
     * until removeDialog, while onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog  dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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

            case DIALOG_ABORT_TRACK_INFO: {
                ProgressDialog  progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds a fresh one whose prepare step starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_ABORT_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the result dialog, it fills each section and hides the heading, line and text together
     * when the value is empty. For the progress dialog, this step starts the fetch for
     * gettingTrackInfoItem, so a dialog restored after recreation begins its work again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView  titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View      artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View      artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView  artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The same show-or-hide pattern repeats for album, year, stream info and
                // description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View      albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View      albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView  albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View      yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View      yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView  yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View      shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View      shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView  shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View      descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View      descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView  descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView  scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout has measured the new text;
                        // scrolling earlier would be limited by the old content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
            }
        }
        else if (id == DIALOG_ABORT_TRACK_INFO) {
            // Reads the pending item; with none, the error runnable at the end runs instead.
            final AudioItem  item = gettingTrackInfoItem;
            if (item != null) {
                // For a live stream with a new uri, StreamInfoTask fetches the stream info.
                // Otherwise the dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        StreamInfoTask  streamTask = new StreamInfoTask(
                                new Radio99693StreamInfoListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                // For files, the callback wraps the item, and the task type depends on where the
                // file lives.
                gettingTrackInfoItem = item;
                TrackInfoCallback  listener = new Radio99693TrackInfoCallback(this, item);

                // Assets sit under the playlist folder. Example: folder
                // Radio99693/radio_playlist_37 and uri a.mp3 open
                // Radio99693/radio_playlist_37/a.mp3, and an empty folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask  assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String  fileName = item.uri;
                        String  folder = playlist.folder;
                        String  path = folder != null && !"".equals(folder) ?
                                folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        // openFd throws IOException, for example for a compressed asset. The fetch
                        // state is then cleared and the dialog path continues through the posted
                        // runnable.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio99693ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                // Any other file is fetched remotely by its uri.
                RemoteInfoTask  remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }

            // With no item to fetch, as after a recreation without one, the progress dialog is
            // removed and a toast shown in a posted call after this prepare call returns.
            if (handler != null) {
                handler.post(new Radio99693ErrorRunnable(this));
            }
        }
    }

    /**
     * Builds the options menu and decides which optional actions it keeps.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, share is pinned as an action with its icon; otherwise it is removed.
        if (shareVisible) {
            MenuItem  item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem
                            .SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keeping refresh captures refreshMenuItem and replays a progress start that was requested
        // before the menu existed; otherwise the item is removed and the reference cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Show progress indication
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Repeat entries need a list and mark the item handled. Shuffle entries leave handled false,
     * so the item also passes to the superclass. Refresh saves the scroll position before
     * re-expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean  handled = false;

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
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent  intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG)
                     .show();
                break;

            // Share prefers the service's now-playing text plus a shareable uri, then the list's
            // current item, then the app name.
            case R.id.share:
                String  shareTxt = "";
                // Example: now-playing text Song and a shareable uri U give the listening_to text
                // for Song, a space, then U. A text equal to no_track is skipped, leaving only the
                // uri.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String  titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 &&
                        !titleText.equals(getString(R.string.no_track)))
                    {
                        shareTxt = getString(R.string.listening_to,
                                titleText);
                    }
                    AudioItem   currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareTxt.length() > 0) {
                            shareTxt += " ";
                        }
                        shareTxt += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a current service track, the list's current item is formatted by
                    // buildNowPlayingText.
                    shareTxt = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Fall back to the app title when there is no track
                // description
                if (shareTxt.length() == 0) {
                    String titleText = AppUtils.getAppName(this,
                            defaultColor);

                    shareTxt = getString(R.string.listening_to,
                            titleText);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTxt);

                startActivity(shareIntent);
                handled = true;
                break;

            default:
                break;
        }

        // Returns true when handled here or by the superclass.
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }



    /**
     * Tells whether the device can use a ringtone; the ringtone menu entry and setAsRingtone check
     * it.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE counts as incapable.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Ringtone files need mounted external storage, which setAsRingtone checks first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    /**
     * Back from the write-settings screen opened by setRingtoneWithPermissionRequest. If access is
     * now granted and a request is pending, the flow continues to the storage permission check;
     * otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data)
    {
        // The result code is not read; canWriteSettings alone decides.
        if (requestCode == REQUEST_PICK_RINGTONE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                    pendingPermissionTrack != -1)
                {
                    setRingtoneWithPermission(pendingPermissionRequest,
                            pendingPermissionTrack);
                }
            }
            else {
                // Reset if user did not grant permissions
                pendingPermissionRequest = -1;
                pendingPermissionTrack   = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls, wires the buttons and list, restores the dialog and refresh state, and
     * reads the autoplay extras. It then gets the list in one of three ways: wait for the busy
     * manager, load the saved file for an expandable list, or build a fixed list from the resource
     * arrays. Finally it sets the volume stream, loads ads and applies the toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Radio99693_activity_title);

        // Load the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub. If inflation yields no view, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated root keep the id from its own
            // layout.
            stub.setInflatedId(-1);

            View stubInflated;
            stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // onCreate requires a recycler view in the layout, and later code reads this field without
        // a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Replaces the 0xffffffff value that marks defaultColor as unset.
        if (defaultColor == 0xffffffff) {
            defaultColor = AppUtils.getAppNameResId(this);
        }

        boolean  gettingInfo = false;
        // Everything written by onSaveInstanceState is read back here, before the list is
        // requested.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            // gettingInfo is true when the dialog was showing or a fetch was pending, and it
            // changes the max age passed to loadPlaylist.
            gettingInfo = showingTrackInfo;
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        // Setup autoplay intent
        Intent  intent = getIntent();
        // AutoPlayTrack selects a track to start, and fromNotification suppresses the track 0
        // autoplay.
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra(
                    "fromNotification", false);
        }

        // Only a first creation that did not come from a notification asks for track 0; recreation
        // and notification launches do not.
        autoPlayPending = (savedInstanceState == null && fromNotification == false);

        // While the manager is busy, its broadcast will deliver the list, so nothing is requested
        // here. The expandable flags are computed on first creation so refresh and saving still
        // apply.
        if (Radio99693_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(
                    this, R.array.Radio99693_track_types,
                    R.array.Radio99693_track_files);
            }
            if (Radio99693_PlaylistManager.isExpanding(this)) {
                // Show animation when playlist refresh starts
                startRefreshProgress();
            }
        }
        else {
            // Otherwise the activity decides: expandable lists are loaded from the saved file, and
            // fixed lists are built directly.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio99693_track_types,
                    R.array.Radio99693_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The max age is 86400000 ms (24 hours) normally, and 0 while track info was
                // showing or being fetched.
                loadPlaylist((!showingTrackInfo && !gettingInfo ?
                        86400000L : 0L));
            }
            else {
                // A fixed list is built from the four resource arrays with the same folder, OFF
                // repeat and class-name id that expandPlaylist uses.
                Playlist.PlaylistExpander   builder =
                        new Playlist.PlaylistExpander(this);
                builder.folder = "Radio99693/radio_playlist_37";
                Playlist.PlaylistExpander   expander = builder
                        .addTracks(
                            this,
                            R.array.Radio99693_track_files, R.array.Radio99693_track_titles,
                            R.array.Radio99693_track_descriptions,
                            R.array.Radio99693_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                // The built list is shown immediately, with no manager round trip and no save.
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Initialize ads
        AdHelper.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the display rotation
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the toolbar theme
        applyToolbarTheme(-1);
    }

    /**
     * Cancels a running fetch and drops references to the fetch item and the service before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * For expandable lists, re-reads the manager's last status when the activity returns.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // After an expansion it expands again, and after a save it loads with a 24 hour limit;
        // other statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus  status = Radio99693_PlaylistManager
                    .readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }


    /**
     * Saves the list position here, so it is stored however the activity is left.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }


    /**
     * Stops the blinker and forces the time text visible, since the blinker may stop in its
     * invisible phase.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The blinker is paired with stopTitleBlink in the receivers and in onStop.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Binds AudioService and registers the three local receivers. Each receiver is guarded by a
     * null check, so a repeated onStart without onStop does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the AudioService
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart or a playTrack during
            // the pending bind does not bind again.
            serviceBinding = true;
            Intent  intent = new Intent("com.ixlevan.usanews.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        }

        // The filter lists the actions that AudioServiceReceiver handles, plus TRACK_CHANGED.
        if (audioServiceReceiver == null) {
            IntentFilter     filter = new IntentFilter(
                    "com.ixlevan.usanews.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter     filter = new IntentFilter(
                    "com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter     filter = new IntentFilter(
                    "com.ixlevan.usanews.Radio99693.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.ixlevan.usanews.Radio99693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99693.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99693.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Show last track and current time
        updateNowPlayingUi();
    }

    /**
     * Does nothing unless the service plays this list. With a current track it sets the title only
     * when the title view was dropped, shows the position or 0:00, and starts the progress loop
     * while playing. Without a track the time resets to 0:00. The buttons follow isPlaying.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 shows as 0:00.
                int time = audioService.getPosition();
                setTimeText((time != -1 ? TimeFormatter.format(time) :
                                        "0:00"));

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // 1 second delay; any pending run is removed first, so only one loop runs
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater,1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Undoes onStart piece by piece so the next onStart starts clean.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Radio99693_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable list is saved unless the manager is already saving or expanding it.
            savePlaylist();
        }

        // The cache sync is cancelled so it stops before the activity goes to the background.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or still binding, then clears both flags so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);

            serviceBound   = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and its field nulled, which lets onStart register a new
        // one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinking and the progress updates stop while the screen is away. onStart and
        // onServiceConnected start them again through updateNowPlayingUi and the paused check.
        stopTitleBlink();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached views makes the next start look them up again.
        trackTitleView = null;
        seekBar = null;

        // Clears a deferred progress start as well as any running animation.
        stopRefreshProgress();
    }



    //------------------------------------------------------------------------
    // Context Menu
    //------------------------------------------------------------------------

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu for a valid row. Each entry uses its CM_ constant as group
        // and the row position as item id, which onContextItemSelected decodes. An invalid
        // position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem   selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(CM_GET_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone-capable device.
            if (ringtoneEnabled && isPhoneCapable() == true) {
                menu.add(CM_CREATE_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(CM_CREATE_NOTIFICATION, position,
                        0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(CM_CREATE_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CM_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receives the colors picked for the toolbar.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int swatchPrimary) {
        // A swatchColor of -1 means none and leaves the background unchanged. swatchPrimary is
        // passed on as is, so -1 makes applyToolbarTheme use the theme color.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout    layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTheme(swatchPrimary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the content layout; the views that onCreate looks up live in it or in
     * the inflated controls.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
