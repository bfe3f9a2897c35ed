/*
 * Runs a radio playlist screen. The playlist is built straight from resource arrays, or, when the
 * resources are expandable, Radio99700_PlaylistManager loads, expands and saves it and sends the
 * result back through local broadcasts. The list sits in a RecyclerView, and playback goes to a
 * bound AudioService through start intents, with state changes coming back through another local
 * receiver. onCreate sets up views and the playlist; onStart binds and registers receivers; onStop
 * saves, unbinds and unregisters. Row context menus drive caching, sharing, track info dialogs and
 * a two-step permission flow for ringtone, notification and alarm sounds.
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
 * Screen controller and listener for its own PlaylistAdapter. Row taps arrive through onItemClick,
 * row context menus through onCreateItemContextMenu, and the play, pause and stop buttons through
 * onClick. Most state lives in fields declared below the methods, shared between the lifecycle
 * callbacks, the broadcast receivers and the service connections.
 */
public class Radio99700 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /* Implementation of ContextMenuListener */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id is the action code that onContextItemSelected switches on, and its
        // item id is the row position. The position therefore travels back with the selection and
        // needs no extra field. An out-of-range position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row has an item; a null item still
                // gets a generic header and the sound and share entries below.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires hasPhone, matching setRingtone, which refuses the
            // ringtone type on a device without a phone. Notification, alarm and share depend on
            // their flags alone.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position stored when the menu was built; -1 skips the switch so
        // super handles the selection.
        int position = item.getItemId();
        boolean handled = false;

        if (position != -1) {
            // Every matched case sets handled even when its own preconditions fail, so a
            // recognised action is always consumed here and super only sees unknown group ids.
            switch(item.getGroupId()) {
                case 12: // Download to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items are cached. With the cache service
                        // bound the call is direct; otherwise a DOWNLOAD intent with AUTOPLAY
                        // false starts the service to do the same work.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            String path = audioItem.uri;
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(path);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", path);
                                cacheIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            audioCacheService.cancelDownload(path);
                        }
                    }
                    handled = true;
                    break;

                case 11: // Download to cache, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // RequestCodes.next(). The system shares PendingIntents with equal
                                // intents and the same request code, and flag 0 keeps the first
                                // one's extras, so a reused code could carry the wrong track
                                // index.
                                int requestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String selectedTrackTitle = audioItem.title;
                                Intent playIntent = new Intent(
                                        "com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                                // The play intent is not started now. It is wrapped in a
                                // PendingIntent and handed to the cache service to be sent later,
                                // through queueDownload with autoplay true or through
                                // AUTOPLAY_INTENT on the fallback path.
                                playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio99700_PlaylistManager.getActionPrefix());
                                if (selectedTrackTitle != null && !selectedTrackTitle.isEmpty()) {
                                    playIntent.putExtra("com.ixlevan.usanews.extra.TITLE",
                                            selectedTrackTitle);
                                }
                                // A second PendingIntent wraps a LOAD intent for PLAYLIST_FILENAME
                                // and rides along as PLAYLIST_LOAD_INTENT, so whoever sends the
                                // play intent also holds a way to have the playlist file loaded.
                                Intent playlistMgrIntent = Radio99700_PlaylistManager.createLoadIntent(
                                        this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(
                                                this, RequestCodes.next(), playlistMgrIntent, 0));

                                PendingIntent pendingIntent =
                                        PendingIntent.getService(
                                                this, requestCode, playIntent, 0);
                                // With flag 0, getService normally returns a PendingIntent; the
                                // toast branch covers a null result.
                                if (pendingIntent != null) {
                                    // A local copy is tested and then used, so the null check and
                                    // the call see the same reference.
                                    AudioCacheService service = audioCacheService;
                                    if (service != null) {
                                        String path = audioItem.uri;
                                        service.queueDownload(path, false, true, pendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(cacheIntent);
                                    }

                                    // Send Analytics hit
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 19: // Delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(path);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.ixlevan.usanews.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", path);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 18: // Reset cached progress
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // If the row is the service's current track, playback is stopped with
                        // auto-play off before its stored progress is set to 0; for any other row
                        // only the progress is reset. The list is redrawn only when a reset
                        // happened, which needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;

                case 16: // Pause
                    // Pause, like Stop below, acts only when this row is the current track of the
                    // playlist the service is playing; for any other row the selection is consumed
                    // without effect.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent activityIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(activityIntent);
                    }
                    handled = true;
                    break;

                // Groups 14 and 15 both play the row through playTrackAt, which also hands the
                // playlist to the service and binds when needed.
                case 14: // Play
                case 15:
                    playTrackAt(position);

                    // Send Analytics hit
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // The three sound actions share one path. With write-settings access the storage
                // permission check runs next; otherwise the user is first sent to the system
                // write-settings screen and onActivityResult resumes the flow. The group codes 1,
                // 2 and 3 travel on as permission request codes.
                case 3: // Alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    handled = true;
                    break;

                case 2: // Notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    handled = true;
                    break;

                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    handled = true;
                    break;

                case 4: // Share
                    // Share text comes from describeTrack. When that is empty, because the item
                    // has neither title nor uri, the listening_to text with the app name is used.
                    // A missing item or playlist shows a toast and starts nothing.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            String title = "";

                            if (item2 != null) {
                                title = describeTrack(item2);
                                if (title.length() == 0) {
                                    String station =
                                            getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                    title = station;
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent i =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    handled = true;
                    break;

                case 6: // Track info
                    // The item is stored in pendingTrackItem before showDialog, because
                    // onPrepareDialog reads it there to start the fetch, and onSaveInstanceState
                    // keeps it across recreation.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
            }
        }
        // True when a case above matched; otherwise super decides.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize BroadcastManager
        broadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99700_activity_title);

        // Inflate the music controls layout
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the music_controls stub. NO_ID keeps the ids from
        // radio_controls, so the play, pause and stop lookups below find their buttons.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Set up player control buttons
        if (playButton == null) {
            // Buttons are looked up only if not yet set; updatePlayPauseButtons repeats the same
            // lazy lookup, so either call order finds them.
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

        // Create RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout of the view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set up accent color
        if (accentColor == -1)
            accentColor = AppUtils.getAppNameResId(this);

        // Restore instance state if this is an Activity restart
        boolean showingTrackInfo = false;
        // A restart restores the track info dialog fields and the refresh flags written by
        // onSaveInstanceState. The local showingTrackInfo also turns true when a fetch was in
        // progress, and it decides the max age used to load the playlist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // The "LastBad7Html" key holds the value that isNewTrackInfoUrl compares uris against.
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem =
                    (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle puts it back into both statusText and the
            // title view.
            if (statusText != null)
                setTrackTitle(statusText);

            // These flags are restored before onCreateOptionsMenu runs, which reads them to keep
            // or remove the refresh item and to restart its progress.
            refreshPending =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // See if we should auto-play a track
        boolean isNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AUTO_PLAY_TRACK names a row to play, with -1 meaning none.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            isNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first row is armed only on a fresh launch that did not come from the
        // notification. refreshPlaylistView or onServiceConnected, whichever first sees both
        // playlist and service, carries it out.
        autoPlayPending = savedInstanceState == null && !isNotification;

        // Load or expand the playlist as necessary
        if (!Radio99700_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, expandable resources are loaded from the saved file. If
            // the track info dialog was showing or being fetched, the max age passed is 0 instead
            // of DEFAULT_MAX_AGE_MILLISECS, which is one day (86,400,000 ms).
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio99700_track_types, R.array.Radio99700_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean extended = this.showingTrackInfo || showingTrackInfo;
                loadPlaylist(extended ? 0L : DEFAULT_MAX_AGE_MILLISECS);

            } else {
                // The playlist cannot be expanded, so build it directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable resources become a playlist right here from the four track
                // arrays, with the same folder, modes and id that expandPlaylist uses. No manager
                // round trip or broadcast is needed.
                expander.folder = "Radio99700/radio_playlist_44";
                expander = expander.addTracks(this,
                        R.array.Radio99700_track_files,
                        R.array.Radio99700_track_titles,
                        R.array.Radio99700_track_descriptions,
                        R.array.Radio99700_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                // We're not going to load the playlist anywhere else so just refresh the view
                refreshPlaylistView();
            }

        // The playlist manager is already busy with this playlist
        } else {
            // When the manager is busy, the flags are computed only on a fresh create, because
            // after a restart they were already restored from the bundle. The result arrives later
            // through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                boolean result = Playlist.isExpandable(this,
                        R.array.Radio99700_track_types, R.array.Radio99700_track_files);
                playlistExpandable = result;
                needRefreshAction = result;
            }
            if (Radio99700_PlaylistManager.isExpanding(this))
                showRefresh();
        }

        // Let volume button control "media" volume stream types
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create Ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Get display rotation
        WindowManager windowManager =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Until onToolbarSwatchReady supplies a color, -1 makes the controls take the toolbar
        // theme's primary color.
        applyToolbarColor(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // savePlaylistState stores the scroll position, player state and current track in the
        // activity preferences each time the screen goes to the background.
        super.onPause();

        // Ensure that we remember playlist position
        savePlaylistState();
        // Clears the flag that onRetainCustomNonConfigurationInstance sets.
        retainingConfig = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested marks a bind in flight, so neither a second onStart nor playTrackAt binds
        // again before onServiceConnected. onStop clears both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent carries player type 3, the same value this screen writes to
            // audioService.playerType throughout.
            Intent i = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null, so every start registers it once. All three use the
        // LocalBroadcastManager and only see broadcasts sent within this app.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usanews.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // The playlist receiver listens for the manager's loaded, not loaded, saved, expanded and
        // error results.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usanews.Radio99700.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99700.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Synchronize existing service state, if already running
        syncPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to a stopped screen, an expandable playlist is refreshed according to the
        // manager's stored status: EXPANDED triggers a new expansion and SAVED a load of the saved
        // file. Any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio99700_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Overridden with an empty body that does not call super.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() {
        // audio_main supplies the recycler, the control stub and the ad container that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(outState);

        // Save Activity state
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Get current track info dialog scroll state
        if (showingTrackInfo && trackInfoView != null) {
            // Capture current scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            // The scroll is captured only while the track info dialog shows. Otherwise no
            // TrackInfoScrollY key is written, and onCreate's getInt falls back to 0.
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // True while the Activity is being retained across a configuration change
    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this when the activity is recreated for a configuration change;
        // onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onStop() {
        super.onStop();

        // Make sure playlist is saved
        if (playlistExpandable && !Radio99700_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        
        // The task is cancelled with interruption, so its loop stops at the next isCancelled
        // check, and the field is nulled so a new task can be made.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected, since bindService
        // registers the connection at once.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        // onServiceConnected start them again through syncPlayerState and the paused check.
        if (progressBlinker != null)
            progressBlinker.stop();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Dropping these references makes them be looked up again. setTrackTitle finds the title
        // view on demand, and syncPlayerState sets the title from the service only while
        // trackTitleView is null, so the title is refreshed after the next start.
        trackTitleView = null;
        seekBar = null;

        // Hiding the refresh progress also clears refreshPending, so a later menu creation does
        // not restart it.
        hideRefresh();
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is loaded again into the same content layout used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    public void onDestroy() {
        // Make sure any pending AsyncTask is cancelled,
        // else it can "leak" the Activity
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A background color of -1 means no swatch. Any other value is kept in toolbarColor and
        // painted behind the music controls. The foreground color goes to applyToolbarColor, where
        // -1 again falls back to the toolbar theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(fgColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the activity title string.
        return getString(R.string.Radio99700_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Saves the playlist to a JSON file.
     */
    private void savePlaylist() {
        // The playlist itself reaches the manager through the static setLastPlaylist holder rather
        // than as an extra; the intent carries only the SAVE action and file name. The holder is
        // set before startService, so it is in place when the intent is handled.
        Intent intent = new Intent(
                "com.ixlevan.usanews.Radio99700.PlaylistManager.action.SAVE", null,
                this, Radio99700_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio99700_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /** Event name used for analytics. */
    private static String analyticsEventName() {
        // "Radio".toLowerCase() gives "radio", so the name is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /* Implementation of ItemClickListener */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row with no adapter position, are ignored.
        if (position < 0) return;
        playTrackAt(position);

        // Send Analytics hit
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlevan.usanews.Radio99700.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio99700_PlaylistManager.class);

        // The seed playlist has the modes, folder and id but no tracks. The manager fills it from
        // the resource ids below and saves it because SAVE_AFTER_EXPANDING is true. It answers
        // with PLAYLIST_EXPANDED, or with an ERROR whose ERROR_EXPANDING status hides the progress
        // shown here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio99700/radio_playlist_44";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio99700_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99700_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99700_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99700_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99700_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Add "loading" progressbar to action bar
        showRefresh();
    }

    /**
     * Loads or updates the contents of the playlist view.
     */
    private void refreshPlaylistView() {
        // Without a RecyclerView there is nothing to show, and the auto-play logic below is
        // skipped as well.
        if (recyclerView == null)
            return;

        // The adapter is created on the first call and afterwards only given the new playlist, so
        // one adapter instance serves every load and expansion.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio99700));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore state, if any
        restoreScrollPosition();

        // Auto-play needs both the playlist and the bound service. If the service is not bound
        // yet, this returns with the flags still set, and onServiceConnected applies the same
        // rules.
        if (playlist == null || audioService == null)
            return;

        // Play the requested track, or the first track if auto-play is pending
        if (autoPlayTrack >= 0) {
            // A track starts only if the service is stopped, or paused on a different playlist.
            // For example, with the service playing row 2 of this playlist and autoPlayTrack 5,
            // nothing starts and the request is dropped.
            boolean addAtEnd = !playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && addAtEnd))
                playTrackAt(autoPlayTrack);

            autoPlayTrack = -1;

        } else if (autoPlayPending) {
            boolean loadForSaveOnly = !playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && loadForSaveOnly))
                playTrackAt(0);
        }
        // Reached only after the checks above ran, so one launch makes at most one auto-play
        // attempt.
        autoPlayPending = false;
    }

    /**
     * Save the current scroll position and other playlist info for later
     * retrieval.
     */
    private void savePlaylistState() {
        if (layoutManager == null)
            return;

        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as with
        // an empty list, and that is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        // getPreferences(0) is the activity's own private file, separate from getPrefs.
        // restoreScrollPosition reads listIndex back from it; playerState and currentTrack are
        // stored alongside.
        SharedPreferences prefs = getPreferences(0);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putInt("listIndex", listIndex);

        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // commit writes synchronously, before onPause returns.
        editor.commit();
    }

    /**
     * Restore the saved scroll position.
     */
    private void restoreScrollPosition() {
        // Scrolls back to the stored first row, or to row 0 when nothing was saved.
        int listIndex = 0;

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Gets the SharedPreferences object used to store shared preferences for this
     * Activity.
     * @return The SharedPreferences object to use.
     */
    private SharedPreferences getPrefs() {
        // The PREFS_NAME file holds the PLAYLIST_MODE and REPEAT_MODE values written by
        // setShuffleMode and setRepeatMode.
        return getSharedPreferences(PREFS_NAME, 0);
    }

    /**
     * Get the current playlist shuffle mode, or a suitable default if there is none.
     * @return The playlist mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Starts from the saved preference. The branches below consult the playlist, then the
        // service, only when none is saved.
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        // The stored text is a ShuffleMode name written by setShuffleMode, and valueOf maps it
        // back to the constant.
        Playlist.ShuffleMode mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;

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
     * Set up and show the "loading" progress bar in the action bar.
     */
    private void showRefresh() {
        // When the menu has not been created yet, the request is remembered in refreshPending, and
        // onCreateOptionsMenu calls showRefresh again once refreshMenuItem exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else
            refreshPending = true;
    }

    /**
     * Hide the "loading" progress bar in the action bar.
     */
    private void hideRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Play the track at the specified position in the playlist.
     * @param trackIndex Position of the track in the playlist.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The index is set on the playlist first, so the service receives a playlist already
            // pointing at the chosen row.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Without an adapter, an item at that row or a bound service, nothing is sent; the index
        // change above still stands.
        if (adapter == null) return;
        AudioItem item = (AudioItem)adapter.getItem(trackIndex);
        if (item == null || audioService == null)
            return;

        // Always update the service to know what playlist we're playing and what its state is
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // Instruct the service to play the newly-selected track
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // The play action goes to the service's class with the row in TRACK_INDEX; startService
        // delivers it whether or not the binding is complete.
        intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Set up UI
        trackTitleView = null;
        // Setting trackTitleView to null beforehand makes syncPlayerState take the title from the
        // service. If the service is not yet bound, the same intent is used to bind, and
        // onServiceConnected runs the sync instead.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

        } else { // sync UI and buttons, etc
            syncPlayerState();
        }
    }

    void playTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Called from the info fetch callbacks. Clearing trackInfoTask and pendingTrackItem first
        // marks the fetch as finished, so cancelling the progress dialog afterwards does nothing
        // and a restart sees no fetch in progress.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler made with the activity, so it runs on the
            // main thread even when the callback arrives on another.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so onCreateDialog builds
                    // it fresh next time. The info dialog then opens scrolled to the top.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfoUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields shown by the track info dialog.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String metadataText;
        // Real metadata gives a title made of the item title, a blank line and the description,
        // for example "Morning Show", two separators, then "Live news". The metadata text lists
        // status, current and unique listeners, peak, max and bitrate, one per line, with no
        // separator after the bitrate.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String LINE_SEPARATOR = System.getProperty("line.separator");
            trackInfoTitle =
                    trackInfo.getDescription().length() > 0 ?
                            item.title + LINE_SEPARATOR +
                                    LINE_SEPARATOR + trackInfo.getDescription() :
                            item.title;
            // A non-zero status counts as online.
            metadataText = getString(trackInfo.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + LINE_SEPARATOR;
            metadataText += getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners),
                    Integer.valueOf(trackInfo.uniqueListeners)) + LINE_SEPARATOR;
            metadataText += getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.peakListeners)) + LINE_SEPARATOR;
            metadataText += getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.maxListeners)) + LINE_SEPARATOR;
            metadataText += getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            metadataText = "";
        }

        // Artist, album and year are always cleared here, so onPrepareDialog hides those rows; the
        // metadata text and the item's own description fill the rest.
        trackInfoShoutcast = metadataText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void updatePlayPauseButtons(boolean showProgress) {
        // The pause button shows only when showProgress is true and the service is on this
        // playlist; every other case shows play. For example, while the service plays another
        // playlist, play stays visible here.
        boolean goodAudioService = showProgress && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (goodAudioService) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (goodAudioService) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when either the service or the playlist is missing; otherwise isSamePlaylist
        // decides rather than object identity.
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Builds share text for a track. For example, title "Song", album "A" and year "1999" give
     * "Song (A, 1999)". A remote item appends its media name. Without a title, the media name
     * alone is used. The result is wrapped in the listening_to string, or is empty when there is
     * no text.
     */
    private String describeTrack(AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            String trackTitle = item.title != null && item.title.length() > 0 ? item.title : null;
            if (trackTitle != null) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean has_album = album != null && album.length() > 0;
                boolean has_artist = artist != null && artist.length() > 0;
                boolean has_year = year != null && year.length() > 0;
                // Parts are joined with ", " in album, artist, year order, skipping empty ones.
                // Artist "B" and year "1999" without an album give "Song (B, 1999)", and a year
                // alone gives "Song (1999)".
                if (has_album || has_artist || has_year) {
                    trackTitle += " (";
                    if (has_album) {
                        trackTitle += album;
                        if (has_artist) {
                            trackTitle += ", " + artist;
                            if (has_year) trackTitle += ", " + year;
                        } else if (has_year) {
                            trackTitle += ", " + year;
                        }
                    } else if (has_artist) {
                        trackTitle += artist;
                        if (has_year) trackTitle += ", " + year;
                    } else if (has_year) trackTitle += year;
                    trackTitle += ")";
                }
                if (item.hasShareableUri()) {
                    trackTitle += (trackTitle.length() > 0 ? " " : "") + item.uri;
                }
                trackDesc = trackTitle;
            } else {
                // With no title, the uri becomes the text, which may still be empty.
                String streamTitle = item.uri;
                if (streamTitle != null && streamTitle.length() > 0)
                    trackDesc = item.uri;
            }
        }
        return trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : "";
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                // The progress dialog is indeterminate. Cancelling it stops a running fetch and
                // removes the dialog so it is rebuilt on next use.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(
                        getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // If the fetch already finished, trackInfoTask is null and
                                // cancelling does nothing here.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        }
                );
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater =
                        (LayoutInflater.from(this));
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo. That stops
                                // onSaveInstanceState from saving the scroll and onPrepareDialog
                                // from filling the view.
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                // Runs each time the progress dialog is shown. Live streams fetch stream info,
                // assets are read from the APK, and anything else is fetched remotely. Each task
                // is stored in trackInfoTask so the dialog's cancel can stop it.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Stream info is fetched only when the uri differs from lastTrackInfoHtml.
                        // For the same uri, or a null one, the info dialog opens at once with
                        // TrackInfo2.empty().
                        if (isNewTrackInfoUrl(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.Listener listener = new Radio99700StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            break;
                        }
                        playTrackInfo(item, TrackInfo2.empty());
                        break;
                    }
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Radio99700TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            // With a null playlist the default folder is used. For folder
                            // "Radio99700/radio_playlist_44" and uri "a.mp3" the path is
                            // "Radio99700/radio_playlist_44/a.mp3"; a null or empty folder leaves
                            // the uri alone.
                            String folder = playlist != null ? playlist.folder : "Radio99700/radio_playlist_44";
                            String path = folder != null && !"".equals(folder) ?
                                    folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio99700ShowTrackInfoRunnable(this, item));
                            }
                        }
                        break;
                    }
                    // Any other item goes to RemoteInfoTask with its uri.
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    break;
                }
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed, and a toast shown, after the current prepare finishes.
                if (handler != null) {
                    handler.post(new Radio99700ErrorRunnable(this));
                }
                break;
            }

            case DIALOG_TRACK_INFO:
                // The view is filled only while showingTrackInfo is set and the view exists. Each
                // section hides its heading, divider line and text together when its value is null
                // or empty, and an empty title shows track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        view.setText(title);
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }
                    View descriptionHeadingView =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the view has been laid out.
                            // trackInfoScrollY was either saved by onSaveInstanceState or reset to
                            // 0 by playTrackInfo, and it is applied only when a description is
                            // shown.
                            final ScrollView a =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Restore saved scroll position
                            if (a != null) {
                                a.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        a.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show share button as an action button
        if (shareMenuVisible) {
            // With shareMenuVisible the share item is forced onto the toolbar with its icon;
            // otherwise it is removed from the menu.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        
        // Save a reference to the refresh menu item, see if we have a pending request
        // to start the progress bar animation
        if (needRefreshAction) {
            // The refresh item is kept only when the playlist is expandable. A showRefresh that
            // arrived before the menu existed left refreshPending set, and it is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefresh();
            }

        // Remove the refresh menu item for unsupported playlist types
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu,
                false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When set, the selection is consumed here and super is not called. The repeat items set
        // it only when there is a playlist, and the shuffle items never set it, so those also
        // reach super.
        boolean skipSuperXfer = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreScrollPosition can
                // bring it back when the expanded playlist is shown.
                savePlaylistState();
                expandPlaylist();

                // Send Analytics hit
                analyticsEventName();
                getActivityTitleForAnalytics();

                skipSuperXfer = true;
                break;

            case R.id.share:
                String shareString = "";
                String nowPlaying = null;
                // With a current track, the service's now-playing text is used unless it is the
                // no_track placeholder, and a shareable uri is appended after a space. Without
                // one, the playlist's current row goes through describeTrack, and the app name is
                // the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.hasShareableUri()) {
                            shareString += shareString.length() > 0 ? " " : "";
                            shareString += item2.uri;
                        }
                    }

                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    shareString = describeTrack(playlist.getCurrentItem());
                }

                if (shareString.length() == 0) {
                    String station =
                            getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                    shareString = station;
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(share);
                skipSuperXfer = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                skipSuperXfer = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    skipSuperXfer = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    skipSuperXfer = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    skipSuperXfer = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                // goto_current_track only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                skipSuperXfer = true;
                break;

            default:
                break;
        }
        
        return skipSuperXfer || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null)
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Always update playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent i = new Intent(
                                audioService.getPlayAction(), null, this, audioService.getClass());
                        // The play button plays the playlist's current index, or 0 without a
                        // playlist. The service's playlist is replaced first, so the index refers
                        // to this list.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        i.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", trackIndex);
                        i.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                        startService(i);

                        // Send Analytics hit
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent i =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent i =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;

                case R.id.prev:
                    // When the service plays this playlist, the previous action goes to it.
                    // Otherwise only the local index moves and the list is redrawn, and nothing
                    // plays; next works the same way below.
                    if (isPlayingThisPlaylist()) {
                        Intent i =
                                new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent i =
                                new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    break;

                case R.id.indicator_shuffle:
                    // The toggle starts from getPlaylistMode, so a saved preference outranks the
                    // playlist's own mode.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
                    // playlist it counts as OFF, and setRepeatMode still updates the service and
                    // preferences.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                    }
                    break;
            }
    } 
    
    /**
     * onReceive has an empty body, so every broadcast this receiver gets is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isLinked is computed before the playlist field is replaced. It is true when the
            // service has no playlist or holds the same playlist as the old one, so the service
            // only gets the new list if it was following this screen.
            boolean isLinked = audioService != null &&
                    (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist playlist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.ixlevan.usanews.Radio99700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Copy pertinent settings from existing to loaded playlist
                repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode runs before the field is replaced, so without a saved preference
                // it takes the old playlist's mode. Repeat is reset to OFF on every load.
                shuffleMode = getPlaylistMode();
                playlist = Radio99700_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Radio99700.this.playlist = playlist;
                    Radio99700.this.playlist.repeatMode = repeatMode;
                    Radio99700.this.playlist.shuffleMode = shuffleMode;

                    // Keep AudioService informed of playlist changes
                    syncServicePlaylist(Radio99700.this.playlist);

                    refreshPlaylistView();
                    // Make sure playlist is saved
                    savePlaylist();

                    if (isLinked) {
                        audioService.setPlaylist(Radio99700.this.playlist);
                        audioService.playerType = 3;
                    }

                    // syncPlayerState then refreshes title, time and buttons, and a service paused
                    // on this playlist restarts the blinking time display.
                    syncPlayerState();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }

            } else if ("com.ixlevan.usanews.Radio99700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is built again by expanding the resources.
                expandPlaylist();

            } else if ("com.ixlevan.usanews.Radio99700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Copy pertinent settings from existing to loaded playlist
                repeatMode = Playlist.RepeatMode.OFF;
                // The same settings are copied as for a load, but without savePlaylist, because
                // the expand request already asked the manager to save. The refresh progress is
                // hidden even when no playlist came back.
                shuffleMode = getPlaylistMode();
                playlist = Radio99700_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Radio99700.this.playlist = playlist;
                    Radio99700.this.playlist.repeatMode = repeatMode;
                    Radio99700.this.playlist.shuffleMode = shuffleMode;

                    // Keep AudioService informed of playlist changes
                    syncServicePlaylist(Radio99700.this.playlist);

                    refreshPlaylistView();

                    if (isLinked) {
                        audioService.setPlaylist(Radio99700.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefresh();

            } else if ("com.ixlevan.usanews.Radio99700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.ixlevan.usanews.Radio99700.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr =
                        intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING changes
                    // anything, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives playback notifications from the audio service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Broadcasts are ignored while the service is unbound or on another playlist, so
            // playback of another playlist does not touch these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String audioPlayerStateExtra =
                        intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // The STATE extra is a PlaybackState name.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(audioPlayerStateExtra);
                
                switch(playbackState) {
                    // Preparing shows the title and the pause button, stops the blinking, and
                    // resets position and time to zero while the track loads.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Set progress to indicate we're loading
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Stopped looks up the seek bar again, since onStop may have nulled it,
                        // zeroes progress and time, shows play and stops the blinking. The title
                        // is cleared unless it is already null or the no_track placeholder.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        // Set progress to indicate position of zero
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the title to indicate that playback has stopped
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            break;
                        }

                        setTrackTitle("");
                        break;

                    case Paused:
                        // Paused shows play and starts the blinking time display.
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    case Playing:
                        // Playing runs syncPlayerState, which restarts the one-second progress
                        // loop when there is a current track.
                        syncPlayerState();

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change, so row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {

                // The SEEK_POSITION extra, defaulting to 0, sets both the seek bar and the elapsed
                // time text; without a seek bar only the text changes.
                if (seekBar != null) {
                    // Set position and elapsed time fields
                    int currentOffset = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentOffset);
                    setCurrentTime(TimeFormatter.format(currentOffset));

                } else {
                    int currentOffset = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(currentOffset));
                }

            } else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped and a
                // real title is shown, new text is replaced by "", matching the cleared title of
                // the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);

                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                // An error message, when present, is shown in the title line.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Final subclass of AsyncTask to synchronize the cache states of the items with existing files and
     * update the list view when it's done.
     */
    final class CacheSyncTask extends
            AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... nothing) {
            // Returns whether any cache entry changed, which tells onPostExecute to redraw the
            // list. Without a playlist or a bound cache service nothing is checked.
            boolean cacheDirty = false;
            if (playlist != null && audioCacheService != null) {
                // Both flags come from NetworkState.isConnected(). In the checks below, a cached
                // file counts as existing only when wifi is true and the entry names a file that
                // is present.
                boolean wifi = NetworkState.isConnected();
                boolean connected = NetworkState.isConnected();
                // Set the visual state of any cached files
                if (audioService == null) {
                    for (int i = 0, count = playlist.size(); i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String path = item.uri;
                        if (audioCacheService.isTracked(path)) {
                            CacheItem entry = audioCacheService.getCacheItem(path);
                            // A complete entry whose file does not count as existing is marked
                            // incomplete.
                            if (entry.complete) {
                                boolean exists =
                                        wifi &&
                                                audioCacheService != null &&
                                                entry.fileName != null && entry.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(entry.fileName))
                                                        .exists();
                                if (!exists) {
                                    audioCacheService.setComplete(path, false);
                                    cacheDirty = true;
                                }

                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry is marked complete when its file exists and
                                // reset to NONE when not; either way the list needs redrawing.
                                boolean exists =
                                        wifi &&
                                                audioCacheService != null &&
                                                entry.fileName != null && entry.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(entry.fileName))
                                                        .exists();
                                if (exists) {
                                    audioCacheService.setComplete(path, true);
                                } else {
                                    audioCacheService.setCacheState(
                                            path, CacheItem.CacheState.NONE);
                                }
                                cacheDirty = true;
                            }
                        }
                    }
                } else {
                    // currentItem is the service's current item only when the service plays this
                    // playlist; otherwise AudioItem.empty() is the comparison target.
                    boolean isPlayingThisPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem =
                            isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, count = playlist.size(); i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String path = item.uri;
                        boolean itemIsCurrent = item.isSameAs(currentItem);
                        if (audioCacheService.isTracked(path)) {
                            CacheItem entry = audioCacheService.getCacheItem(path);
                            if (entry.complete) {
                                boolean exists =
                                        wifi &&
                                                audioCacheService != null &&
                                                entry.fileName != null && entry.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(entry.fileName))
                                                        .exists();
                                if (!exists) {
                                    audioCacheService.setComplete(path, false);
                                    cacheDirty = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists =
                                        wifi &&
                                                audioCacheService != null &&
                                                entry.fileName != null && entry.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(entry.fileName))
                                                        .exists();
                                if (exists) {
                                    audioCacheService.setComplete(path, true);
                                } else {
                                    audioCacheService.setCacheState(
                                            path, CacheItem.CacheState.NONE);
                                }
                                cacheDirty = true;
                            }
                            // cacheState is read from the entry fetched above. QUEUED entries
                            // restart their download when connected, for downloadable non-live
                            // items. PLAYING or STREAMING entries that are not the service's
                            // current item on this playlist are set to STOPPED.
                            CacheItem.CacheState cacheState = entry.state;

                            // Start any downloads left in the queue
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.downloadFile(item.uri);
                                }

                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingThisPlaylist || !itemIsCurrent) {
                                    audioCacheService.setCacheState(
                                            path, CacheItem.CacheState.STOPPED);
                                    cacheDirty = true;
                                }
                            }
                        }
                        // Make sure the current item is set to the correct visual state
                        if (isPlayingThisPlaylist && itemIsCurrent) {
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other service state its entry is left alone.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setCacheState(
                                            path, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setCacheState(
                                            path, CacheItem.CacheState.PLAYING);
                                }
                                cacheDirty = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setCacheState(
                                        path, CacheItem.CacheState.PAUSED);
                                cacheDirty = true;
                            }
                        }
                    }
                }
            }
            return cacheDirty;
        }

        @Override
        protected void onPostExecute(Boolean cacheDirty) {
            // A cancelled task skips the redraw, and the list is redrawn only when doInBackground
            // reported a change.
            if (isCancelled())
                return;
            if (cacheDirty && recyclerView != null) {
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // BroadcastManager for this Application
    private LocalBroadcastManager broadcastManager;

    // Broadcast receiver for Audio player messages
    private AudioServiceReceiver audioServiceReceiver;
    // Broadcast receiver for ringtone messages
    private SetRingtoneReceiver ringtoneReceiver;
    // Broadcast receiver for receiving playlist events from PlaylistManager
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Looked up lazily; onStop sets it to null, and the Stopped broadcast finds it again.
     */
    private SeekBar seekBar;
    /**
     * Found on demand by setCurrentTime. It also posts progressRunnable and is the view that
     * progressBlinker shows and hides.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Set in onCreateDialog for the track info dialog.
     */
    private View trackInfoView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Starts at a fixed ARGB value until applyToolbarColor replaces it. It tints the play, pause
     * and stop icons and the title and time text.
     */
    private int textColor = -536870913;

    /**
     * Follows textColor, or the theme's accent when the toolbar theme resolves.
     */
    private int textColorAlt = -536870913;

    private Radio99700.CacheSyncTask cacheTask;

    /**
     * Set from the binder in onServiceConnected, kept on disconnect and cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; bindRequested is
     * set as soon as a bind is asked for.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Set by cacheConnection; the caching paths test it, and several fall back to start intents
     * when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Row to auto-play, or -1 for none; cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    // Whether this device should allow setting a track as ringtone,
    // notification or alarm sound, or sharing it
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both the context menu entries and the handlers behind them.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // Set this to false to hide the Share menu item
    private boolean shareMenuVisible = true;

    /**
     * The list shown on screen. Manager broadcasts replace it, and onServiceConnected swaps in the
     * service's instance when both describe the same playlist, so the two then share one object.
     */
    private Playlist playlist;
    
    /**
     * Set in onCreate and cleared by refreshPlaylistView or onServiceConnected once an auto-play
     * attempt is made.
     */
    private boolean autoPlayPending;

    private int toolbarColor;

    /**
     * -1 until onCreate sets it; passed to AppUtils.getAppName for the share text fallback.
     */
    int accentColor = -1;

    private static boolean enabled = true;

    /**
     * One helper shared by all instances of this activity, used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load PLAYLIST_FILENAME and passes the max age along. The answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
        // expansion.
        Intent intent = new Intent(
                "com.ixlevan.usanews.Radio99700.PlaylistManager.action.LOAD", null,
                this, Radio99700_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void checkPermissionAndSetRingtone(final int type, final int item) {
        // Type and row are stored first, because the permission result arrives later in
        // onRequestPermissionsResult, which reads pendingRequestCode. The type, 1 ringtone, 2
        // notification or 3 alarm, doubles as the permission request code.
        pendingRequestType = type;
        pendingRequestCode = item;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed, then request it
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener. OK requests the permission
                                // with the stored type as request code; any other button clears
                                // the pending request, and so does cancelling.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio99700.this,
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
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already granted, the sound is set at once and the pending
            // request cleared; pendingRequestCode holds the row just stored.
            switch (type) {
                case 1:
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingRequestCode = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as denied. Codes other
        // than 1 to 3 go to super, and the pending request is cleared on every path.
        boolean granted = false;
        switch (requestCode) {
            case 1:
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted)
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted)
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted)
                    setRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    private void requestWriteSettings(final int type, final int item) {
        // The row and type are kept while the user is on the system settings screen, and
        // onActivityResult continues from them.
        pendingRequestType = type;
        pendingRequestCode = item;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system write-settings screen for this app's package
                                // with request code 50; other buttons and cancel clear the pending
                                // request.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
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
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from settings, access is checked again. If granted and a request is pending, the
        // storage permission step follows: tapping the alarm entry on row 4 stores type 3 and row
        // 4, and this calls checkPermissionAndSetRingtone(3, 4). If access is still missing, the
        // request is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestCode != -1) {
                    checkPermissionAndSetRingtone(pendingRequestType, pendingRequestCode);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Below API level M (23), writing system settings needs no runtime grant, so the answer is
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(externalStorageState);
    }

    private void setRingtone(int position, int type) {
        // Checks run in order, each failure ending in a toast: storage mounted, playlist present,
        // valid row, not a live stream, and a phone for the ringtone type. Only then does
        // SetRingtoneService receive the item, the playlist folder and the RingtoneManager type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem =
                        playlist.isValidIndex(position) ?
                                playlist.getItem(position) :
                                null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                        } else {
                            // Start background service to copy resource to ringtone file
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            service.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            service.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(service);
                        }
                    } else Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            } else Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the display name of a RingtoneManager sound type.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        // Maps the three RingtoneManager types used here to their names. Any other value throws
        // IllegalArgumentException with "Invalid type: " and the number.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; back press
        // or an outside touch goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Brings the service's playlist in line with the given one and hands it to the service.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Acts only when both service and playlist exist. A service with no playlist simply
        // receives this one. If it holds a different object than this.playlist, that must pass
        // isSamePlaylist or the method returns without handing over. The service's current track
        // is then located in the given list: by the service's index if that still matches its
        // current item, else by item, else by uri. The service's player state is copied last.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;

                    int serviceTrack = servicePlaylist.getCurrentIndex();
                    /* If tracks do not match then find track by item or name */
                    if (serviceTrack == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(serviceTrack), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            serviceTrack = playlist.indexOf(track);
                            if (serviceTrack == -1) {
                                serviceTrack = playlist.indexOfUri(track.uri);
                            }
                        } else serviceTrack = -1;
                    }

                    // For example, if the service's index 5 no longer matches its current item and
                    // that item sits at row 2 here, row 2 becomes current. If neither item nor uri
                    // is found, -1 fails isValidIndex and the index is left unchanged.
                    if (playlist.isValidIndex(serviceTrack)) {
                        playlist.setCurrentIndex(serviceTrack);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Synchronizes the title, elapsed time and buttons with the service state.
     */
    private void syncPlayerState() {
        // Does nothing unless the service is bound and on this playlist; a position of -1 shows
        // "0:00".
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is taken from the service only while trackTitleView is null, which
                // playTrackAt and onStop arrange.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the once-per-second progress loop while playing. Any pending run is
                // removed first, so only one loop runs.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            // Buttons follow isPlaying, so a paused service shows play here.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the shown title, so onSaveInstanceState can keep it and the Stopped
        // and now-playing handlers can compare against it.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String time) {
        // The time view is looked up on first use and reused afterwards.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Applies the toolbar foreground color to the player controls; -1 selects
     * the color of the toolbar theme.
     */
    private void applyToolbarColor(int color) {
        // -1 asks for the toolbar theme's primary color; if that theme attribute does not resolve,
        // textColor keeps its previous value. The accent variant falls back to textColor. Only
        // play, pause, stop, title and time are tinted.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(this, themeResId);
                textColor = color;
            }
        } else {
            textColor = color;
        }
        textColorAlt = textColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            textColorAlt = ThemeUtils.getAccentColor(
                    this, toolbarTheme, textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(textColor);
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(textColor);
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created and reused, so each message replaces the text of the same toast
            // instead of queuing another; null or empty text shows nothing.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to this playlist and to the service's playlist, which may be the same
        // object. It is also saved as PLAYLIST_MODE, so getPlaylistMode returns it next time. A
        // message is shown only when non-empty.
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through setRepeatMode and this playlist gets it directly; the
        // name is saved as REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private boolean isNewTrackInfoUrl(String url) {
        // A null url never counts as new, so no stream info fetch starts for it.
        return url != null && !url.equals(lastTrackInfoHtml);
    }

    // Holds PlaylistManager status while Activity is gone
    private boolean playlistExpandable;

    /**
     * True when showRefresh ran before the refresh menu item existed; onCreateOptionsMenu replays
     * it.
     */
    private boolean refreshPending;

    /**
     * Set for expandable playlists; without it the refresh item is removed from the menu.
     */
    private boolean needRefreshAction;

    /**
     * Bundle keys for the refresh and expandable flags saved in onSaveInstanceState.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Intent extra naming the row to auto-play.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    // Track MenuItem for refreshPlaylist while expanding
    private MenuItem refreshMenuItem;

    /**
     * Created with the activity, so its posts run on the main thread.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Sound type, 1 to 3, of a request waiting on a permission step, or -1 for none.
     */
    private int pendingRequestType = -1;
    /**
     * Row of that request, or -1.
     */
    private int pendingRequestCode = -1;

    /**
     * Request code for the write-settings screen, kept apart from the codes 1 to 3 used for
     * permission requests.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * File name under which the manager loads and saves the playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio99700_playlist.json";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            // The service comes from a reference held by the binder; the checks below allow it to
            // be null.
            audioService = (AudioService) ((ServiceBinder) iservice).serviceReference.get();
            serviceBound = true;
            syncPlayerState();
            
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service has a playlist then update the adapter to reflect it
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both describe the same playlist, the service's object replaces this
                    // screen's and the adapter shows it, so both sides share one playlist and one
                    // current index.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // As in refreshPlaylistView, a track plays only if the service is stopped, or paused
                // on a different playlist. Active playback is never interrupted.
                boolean otherPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                boolean idle = audioService.isStopped() ||
                        (audioService.isPaused() && otherPlaylist);
                // An explicit row takes precedence over the first-row default; either way the
                // request is cleared after one attempt, whatever its outcome.
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    if (idle)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service clears the bound flag and pendingPlaylistLoader;
            // audioCacheService keeps its last value.
            cacheBound = false;
            pendingPlaylistLoader = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            // On connect the shared "audio_cache.dat" file is selected first, and then
            // mergeAndDeleteCache runs on "Radio99700_cache.dat" with that file already selected.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio99700_cache.dat");
        }
    };
    
    private CacheConnectionState pendingPlaylistLoader;

    private Toast toast = null;
    
    /**
     * STREAM until onStart reads the stored type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last title passed to setTrackTitle, kept across restarts under StatusText.
     */
    private String statusText;
    /**
     * The running info fetch, or null when none, which makes the progress dialog's cancel a no-op.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; saved as GettingTrackInfo so a restart knows a fetch was
     * under way.
     */
    AudioItem pendingTrackItem;
    /**
     * volatile, so a value written on another thread is seen by isNewTrackInfoUrl on the main
     * thread.
     */
    volatile String lastTrackInfoHtml;

    /**
     * True while the info dialog is open; its OK and cancel clear it.
     */
    boolean showingTrackInfo;

    /**
     * Visibility to apply on the next blink tick; it flips on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Scroll of the info dialog, saved across recreation and reset to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;

    /**
     * The track info fields are filled by setTrackInfo, read by onPrepareDialog and saved across
     * restarts; an empty one hides its dialog row.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Each tick shows or hides the time text in turn. It runs while paused and is stopped on
     * Preparing, Stopped and Playing and in onStop, each of which leaves the text visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Each run updates the time, plus the seek bar when present, and posts itself again after 1000
     * ms while the service plays, so the loop ends on its own once playback stops. syncPlayerState
     * starts it and onStop removes it; a position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // Set progress to indicate position of zero
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Add a 1 second delay before the next update
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);

                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // Set progress to indicate position of zero
                        setCurrentTime("0:00");
                    }
                    // Add a 1 second delay before the next update
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Both ringtone results are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do

            } else if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * File name of the preferences returned by getPrefs.
     */
    private static final String PREFS_NAME = "com.ixlevan.usanews.AudioActivity";
    
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: 3 is the progress
     * dialog, 2 the track info dialog.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

}
