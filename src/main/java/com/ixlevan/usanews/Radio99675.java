/*
 * Radio playlist screen: lists one playlist's tracks and drives a bound AudioService through
 * action intents from its buttons, rows and menus. The playlist is built from resource arrays in
 * onCreate or, when those arrays mark it expandable, obtained from the Radio99675_PlaylistManager
 * service by a local broadcast, then handed to both the adapter and the player. onStart binds the
 * player and registers three receivers; onStop saves, unbinds and unregisters them. When activity
 * and service hold the same playlist, the activity adopts the service's instance. Context menu
 * actions fetch track info, set ringtones through a permission chain, share text and control the
 * audio cache.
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
 * Registers itself as the click listener of the play, pause and stop buttons and, through
 * PlaylistAdapter, as the item click and context menu listener of the list rows, so user input
 * from the controls and the list ends up in the methods of this class.
 */
public class Radio99675 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances because it is static; only isParentReachable uses it here.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Holds the swatch color last received in onToolbarSwatchReady, which is also painted on the
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved in instance state and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Set only from the binder in onServiceConnected and nulled in onDestroy, so each use first
     * checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and cacheService are set by cacheConnection; while cacheService is null, the
     * delete, download and download-then-play menu actions fall back to intents sent to
     * AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows: showTrackInfo fills them,
     * onPrepareDialog reads them, and they survive recreation through the instance state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog is fetching; non-null from the menu choice until
     * showTrackInfo or a cancel clears it, and saved as a parcelable so a recreated activity knows
     * a fetch was pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch task; kept so a cancelled progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask remoteTask;
    /**
     * Compared with a stream URI by isNewHtml; a live stream whose URI equals it gets empty info
     * without a fetch. Saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a first creation not launched from a notification; the first place that can act
     * on it, onServiceConnected or refreshPlaylistAdapter, clears it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, or null before the menu exists or when refresh is not
     * offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh progress request made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can show it once the item exists.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean refreshAvailable;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be replaced by the service's instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheConnectionState pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate sets it to the app name resource id; share text falls back to that name.
     */
    int defaultArtRes = -1;
    /**
     * pendingRequestType is the context menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestCode the playlist index; both are -1 when no permission flow is in progress,
     * and each end of a flow resets them.
     */
    private int pendingRequestType = -1;
    private int pendingRequestCode = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarColor, which onCreate calls; themeColor tints the
     * controls.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBinding is true from bindService until onStop; serviceBound is true while connected.
     * onStop unbinds when either is set, and onStart skips binding when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Ringtone, notification and alarm flags gate their context menu entries and handlers; all
     * three start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareVisible keeps or removes the share item of the options menu; shareEnabled gates the
     * share context menu entry and its handler.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Next visibility the blink timer applies: true shows the time label, false hides it.
     */
    private boolean timeBlinkState = false;
    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1; it overrides the first-track
     * auto-play and is cleared once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; its connect callback is where the activity and service playlists
     * are reconciled and any pending auto-play is carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder binder) {
            // The service is reached through the reference held in the binder; the null checks
            // that follow cover get() yielding null.
            audioService = (AudioService) ((ServiceBinder) binder)
                    .serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and buttons now that the service can be queried.
            syncPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                // A service already paused on this playlist restarts the blinking time label, as
                // the Paused broadcast would.
                if ((audioService.getState() == AudioService.PlaybackState.Paused)
                        && (blinkTimer != null)) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed this one.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // For the same playlist the service's instance is adopted, so the current
                    // index and player state shown in the list match what is playing; the adapter
                    // is switched to it too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track index from the launching intent takes precedence over the generic
                // first-track auto-play. Both flags are consumed here, so a later reconnect does
                // not start playback again. As in refreshPlaylistAdapter, a track starts only when the
                // service is stopped, or paused on another playlist.
                boolean mayPlay = (audioService.isStopped())
                        || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())));
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its value until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder binder) {
            // Same binder pattern as the player connection; selectFile runs before
            // mergeAndDeleteCache, which gets this activity's own cache file name.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio99675_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingTask is dropped along with the binding.
            pendingTask = null;
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio99675.this.currentTimeView != null) {
                Radio99675.this.currentTimeView
                        .setVisibility(Radio99675.this.timeBlinkState ? View.VISIBLE
                                : View.INVISIBLE);
                // Flipping after each tick makes the label alternate: starting from false, the
                // first tick hides it, the second shows it, and so on.
                Radio99675.this.timeBlinkState = !Radio99675.this.timeBlinkState;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays: each run reschedules itself only
     * when isPlaying is true, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // With a seek bar, both the bar and the label follow the position.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The seek bar posts the next run when it exists, otherwise the time label
                        // below does; onDestroy removes callbacks from both.
                        seekBar.postDelayed(Radio99675.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time label is updated.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio99675.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for an item, wrapped in listening_to. With a title, the artist, album and
     * year follow in parentheses, comma separated, skipping empty ones. For example, "Song",
     * "Artist", "" and "1999" give "Song (Artist, 1999)". The source URI follows after a space
     * when hasSource is true. Without a title only the URI is used; with neither the result is
     * empty and not wrapped.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }

                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // A null item, or one whose title and URI are both empty, yields an empty string, which
        // both share paths replace with the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Entry point once write settings are allowed. It stores the pending pair, then either asks
     * for external storage write access, directly or after a rationale dialog, or, when already
     * granted, sets the sound right away and clears the pair.
     */
    private void requestRingtonePermission(int type, int code) {
        pendingRequestType = type;
        pendingRequestCode = code;

        // A result other than 0, PERMISSION_GRANTED, means write access is still missing.
        if (ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // True after an earlier denial, so the reason is shown first and the system prompt is
            // raised only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di,
                                                      int which) {
                                switch (which) {
                                    // -1 is the positive button. The request code is the menu
                                    // type, which onRequestPermissionsResult maps back to a
                                    // ringtone type.
                                    case -1:
                                        ActivityCompat.requestPermissions(Radio99675.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestType);
                                        break;
                                    // The negative button and any other value abandon the flow.
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestCode = -1;
                                        break;
                                    case -2:
                                        pendingRequestType = -1;
                                        pendingRequestCode = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                // Dismissing the dialog also clears the pair, so a later
                                // onActivityResult finds nothing pending.
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                            }
                        }
                );
            } else {
                // The type doubles as the permission request code; the index stays in
                // pendingRequestCode for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Menu types 1, 2 and 3 become ringtone types 1, 2 and 4; for example, the alarm entry
            // (type 3) calls setRingtoneFromItem with 4. Any other type sets nothing but still
            // clears the pair.
            int ringtoneType = -1;
            switch (type) {
                case 1:
                    setRingtoneFromItem(code, 1);
                    break;
                case 2:
                    ringtoneType = 2;
                    setRingtoneFromItem(code, ringtoneType);
                    break;
                case 3:
                    ringtoneType = 4;
                    setRingtoneFromItem(code, ringtoneType);
            }
            pendingRequestType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file; maxAge travels as the
     * MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.ixlevan.usanews.Radio99675.PlaylistManager.action.LOAD",
                null, this, Radio99675_PlaylistManager.class);
        // The file name is the same one savePlaylist and expandPlaylist use.
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
                "Radio99675_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Completes a track info fetch. The fetch state is cleared at once, and the dialog work is
     * posted to the handler so it runs on the UI thread: the progress dialog is removed, the
     * trackInfo fields are filled from item and result, and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        remoteTask = null;
        gettingTrackInfo = null;

        final Radio99675 activity = this;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // removeDialog rather than dismiss, so the next showDialog(3) builds a fresh
                    // progress dialog.
                    activity.removeDialog(3);

                    String shoutcast;

                    // A null result, or the very instance returned by TrackInfo2.empty(), leaves
                    // only the title and no stream statistics.
                    if (result != null && result != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a description, the title is followed by a blank line and the
                        // description; for example "News" and "Top stories" give "News", an empty
                        // line, then "Top stories".
                        if (result.getDescription().length() > 0) {
                            activity.trackInfoTitle = item.title + separator + separator + result.getDescription();
                        } else {
                            activity.trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline by whether status is nonzero, then current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // each formatted into its string resource.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) })
                                + separator
                                + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) })
                                + separator
                                + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) })
                                + separator
                                + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) });
                    } else {
                        activity.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    activity.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied here, so onPrepareDialog hides those
                    // three rows for this dialog.
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoDescription = item.description;
                    // Each new result starts the dialog scrolled to the top.
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;

                    // showDialog calls onCreateDialog only the first time for id 2, but
                    // onPrepareDialog each time, and that is where these fields are copied into
                    // the view.
                    activity.showDialog(2);

                    activity.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which can be the
     * same object, and persists its enum name under PLAYLIST_MODE, where getPlaylistMode reads it
     * first. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // With no service only the local playlist and the preference change.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored, so renaming a constant would make getPlaylistMode's
                // valueOf throw on previously saved data.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message sets the mode silently, as the options menu does.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service gets the mode through setRepeatMode.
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
                // Stored by enum name under REPEAT_MODE, like the shuffle mode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise it tests the path
     * the service gives for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null string other than lastBadHtml; while lastBadHtml is null every
     * non-null string counts as new, and a null string never does.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = (html != null) && (!(html.equals(lastBadHtml)));

        return newHtml;
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service on the track it is
     * playing. A service playlist that is neither the activity's current object nor the same
     * playlist as the new one is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Only when the service holds a different object does the current index need to be
                // carried over; for the same object just the state is copied.
                if (!servicePlaylist.equals((Object) playlist)) {
                    // Returning here leaves the service on its own, unrelated playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item at it is the item being
                    // played; otherwise the item is looked up in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Search by item first, then by URI; for example, a track that moved
                            // from index 2 to index 5 after a reload is found at 5.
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
                // The new list carries the service's current playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached with or without an existing service playlist; a service with none simply
            // receives the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; a
     * dismissal goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button replaces play only when the service is playing this playlist; while another
     * playlist plays, play stays visible. Each button is looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing) && (isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Explains the need and, on OK, opens the system write settings screen for this package with
     * request code 50; onActivityResult then rechecks access and continues with
     * requestRingtonePermission using the stored pair.
     */
    private void requestWriteSettingsPermission(int type, int code) {
        pendingRequestType = type;
        pendingRequestCode = code;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di,
                                              int which) {
                        switch (which) {
                            default:
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                            case -2:
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                            // Positive button: the pair is kept because onActivityResult still
                            // needs it.
                            case -1:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI points the settings screen at this app.
                                intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                                startActivityForResult(intent, 50);
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                    }
                }
        );
    }

    /**
     * Creates the Toast on first use with empty text and afterwards only swaps its text; null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * The time label is looked up once and cached; the blink timer, progress loop and onDestroy
     * use the same cached view.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * color -1 means no explicit color: the primary color of the toolbar_theme attribute is used,
     * and if that attribute does not resolve, themeColor keeps its previous value. The result
     * tints play, pause and stop and colors the title and time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            // 0 means the attribute did not resolve.
            if (attr != 0) {

                themeColor = ThemeUtils.getPrimaryColor(this, attr);
            }
        } else {
            themeColor = color;
        }

        // accentColor defaults to themeColor and is replaced by the theme accent when the
        // attribute resolves.
        accentColor = themeColor;

        int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {

            accentColor = ThemeUtils.getAccentColor(this, attr, themeColor);
        }

        ImageView play = ((ImageView) findViewById(R.id.play));
        if (play != null) {
            // SRC_IN keeps the icon's shape and paints it in themeColor.
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = ((ImageView) findViewById(R.id.pause));
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = ((TextView) findViewById(R.id.track_title));
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView currentTime = ((TextView) findViewById(R.id.time_current));
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }

        ImageView stop = ((ImageView) findViewById(R.id.stop));
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a loaded playlist, a valid item, that the item
     * is not a live stream and, for ringtones (type 1), that the device has telephony; the first
     * failure shows a long toast. Otherwise SetRingtoneService receives the item, playlist folder
     * and type.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    // An out-of-range index leaves item null and leads to the could-not-get-item
                    // toast.
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // The live stream and storage toasts name the sound type through
                    // getRingtoneTypeName, which throws for anything but 1, 2 or 4.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                new Object[] { getRingtoneTypeName(type) }),
                                Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == 1)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder travels with the item.
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    new Object[] { getRingtoneTypeName(type) }),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the saved state and the Stopped
     * check see it even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a track: marks it current in the activity's playlist, hands that playlist to the
     * service and sends the play action with the index. Nothing is sent without a service or
     * without an adapter item at that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set even when nothing is played below.
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate and used here without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter at that index.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The intent targets the service's runtime class with its own play action.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes syncPlayerUi, which only sets the title while
            // trackTitleView is null, write the new now-playing text.
            trackTitleView = null;
            // Flag 1 is BIND_AUTO_CREATE; the play intent itself is used for binding.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, 1);
            } else {
                syncPlayerUi();
            }
        }
    }

    /**
     * Maps ringtone type 1, 2 or 4 to the name used in toasts; 3 and any other value throw, so
     * callers convert menu type 3 to 4 first.
     */
    private String getRingtoneTypeName(int type) {
        int resId = -1;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        String eventName = "Radio".toLowerCase() + "_event";

        return eventName;
    }

    /**
     * Requests a full rebuild of the playlist from the resource arrays. A template playlist with
     * folder, automatic expansion, saved shuffle mode, repeat off and the class name as id is
     * published through the manager's static setter before the service is started; the result
     * arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixlevan.usanews.Radio99675.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio99675_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio99675/radio_playlist_19";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist expandable = expander.build();

        Radio99675_PlaylistManager.setCurrentPlaylist(expandable);

        // The four resource array ids describe the tracks; the same arrays are read directly in
        // onCreate for a non-expandable playlist.
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio99675_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio99675_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99675_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio99675_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99675_playlist.json");
        // The manager is told to save the expanded list to the same file that loadPlaylist reads.
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop hides
        // it.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, or points the existing one at the current playlist;
     * then restores the saved scroll position and carries out any pending auto-play once the
     * service is known.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // This activity serves as the adapter's three callbacks.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio99675
            );

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scroll is restored after each adapter change, so a reload lands back on the saved row.
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            // Same rule as in onServiceConnected: play only when the service is stopped or paused
            // on another playlist, and consume the flags either way.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingThisPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingThisPlaylist))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shared by name across activities, unlike getPreferences; holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences preferences = getSharedPreferences("com.ixlevan.usanews.AudioActivity",
                Context.MODE_PRIVATE);

        return preferences;
    }

    /**
     * Precedence: saved preference, then the activity's playlist, then the service, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException if the saved name matches no enum
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads the listIndex saved by savePlaylistState from this activity's own preferences, 0 when
     * none.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
     * player state and current track.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only when both sides exist and the service's playlist is the same playlist as the one
     * shown.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 no runtime grant exists, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean write = true;

        if (Build.VERSION.SDK_INT >= 23) {
            write = Settings.System.canWrite(this);
        }
        return write;
    }

    /**
     * "phone" is the telephony service; a missing manager counts as telephony, and only phone type
     * 0, PHONE_TYPE_NONE, counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");

        return (tm == null)
                || (tm.getPhoneType() != 0);
    }

    /**
     * "mounted" is the MEDIA_MOUNTED state; read-only media does not pass.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request in
     * refreshPending for onCreateOptionsMenu. Either way refreshPending ends up true only for a
     * deferred request.
     */
    private void showRefreshProgress() {
        boolean pending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Collapses the action view if present and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Brings title, time and buttons in line with the service. It does nothing unless the service
     * is playing this playlist, and the title is written only while trackTitleView is null.
     */
    void syncPlayerUi() {
        if ((audioService != null) && (isPlayingThisPlaylist())) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String text = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(text);

                // Starts the once-a-second progress loop; each call while playing posts another
                // run.
                if ((audioService.isPlaying())
                        && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist through the manager's static setter, then asks the service to
     * write it to the same JSON file loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ixlevan.usanews.Radio99675.PlaylistManager.action.SAVE",
                null, this, Radio99675_PlaylistManager.class);

        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
                "Radio99675_playlist.json");

        Radio99675_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with "material".
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id;
     * onContextItemSelected reads them back. Invalid positions get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || (!playlist.isValidIndex(position))) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for an existing item; otherwise a generic header is used.
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs both the flag and telephony, matching the check in setRingtoneFromItem.
        if ((ringtoneEnabled) && (hasTelephony())) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99675_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. If
     * access is now allowed and a pair is pending, the flow continues to the storage permission
     * step; otherwise the pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1)
                        && (pendingRequestCode != -1)) {
                    requestRingtonePermission(pendingRequestType,
                            pendingRequestCode);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }

        // The superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; play, pause and stop need a service, while prev
     * and next work on the list alone when the service plays something else.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist before the play intent, whose index is the list's
                // current one, or 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", track);
                intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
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
            // With the service on this playlist the previous action goes to it; otherwise only the
            // list's current index moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                // Redrawing the rows shows the moved current index.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles against the mode getPlaylistMode reports, so the saved preference decides,
            // not the playlist object.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or mode counts as
            // OFF, so the first press turns on single-track repeat.
            Playlist.RepeatMode repeat = (playlist != null) && (playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * The item id is the row position and the group id the action, as set when the menu is built;
     * -1 means no position and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Track info: the item is remembered and the progress dialog shown;
                // onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 16:
                    // Pause and stop apply only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(index))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(index))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets the cached progress of the item to 0. If that item is the one playing,
                // playback is stopped first; if the cache service is not bound only the stop
                // happens. Rows are redrawn when anything changed.
                case 18:
                    if ((audioService != null) &&
                            (playlist != null)) {
                        boolean updateAdapter = false;
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playable = playingThisPlaylist && playlist.isCurrentIndex(index);
                        String itemUri;

                        if (playable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (cacheService != null) {
                                itemUri = playlist.getUri(index);
                                cacheService.setProgress(itemUri, 0);
                            }
                            updateAdapter = true;
                        } else if (cacheService != null) {
                            itemUri = playlist.getUri(index);
                            cacheService.setProgress(itemUri, 0);
                            updateAdapter = true;
                        }
                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Cancelling a download needs a bound cache service; without one the choice does
                // nothing.
                case 13:
                    if ((playlist != null)
                            && (cacheService != null)) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // with the URI goes to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.deleteFile(cacheItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.ixlevan.usanews.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", cacheItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);

                        // Only downloadable, non-live items are downloaded, with AUTOPLAY false
                        // when sent as an intent.
                        if ((cacheItem != null) &&
                                (cacheItem.isDownloadable()) && (!cacheItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.downloadFile(cacheItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", cacheItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Download then play. A PLAY intent for AudioService is prepared with the index,
                // player type, playlist id, manager prefs name and title, plus a nested
                // PendingIntent that loads the playlist file; the download gets this PLAY intent
                // as a PendingIntent.
                case 11:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);

                        if ((cacheItem != null) &&
                                (cacheItem.isDownloadable()) && (!cacheItem.type.isLiveStream())) {
                            // A code from RequestCodes.next() is taken for each PendingIntent,
                            // since the system hands back an existing PendingIntent for the same
                            // code and an equal intent, extras not compared.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = cacheItem.title;

                            Intent playIntent = new Intent(
                                    "com.ixlevan.usanews.audio.action.PLAY", null,
                                    this, AudioService.class);

                            playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99675_PlaylistManager.getPrefsName());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                            }

                            // The nested PendingIntent wraps a manager intent that loads
                            // Radio99675_playlist.json.
                            Intent loadIntent = Radio99675_PlaylistManager.createLoadIntent(this, "Radio99675_playlist.json");

                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                    this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent onComplete = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);

                            // Without a PendingIntent nothing is queued and a toast reports that
                            // the audio service could not be started.
                            if (onComplete != null) {
                                if (cacheService != null) {
                                    // Bound: queue with the completion intent; not bound: the same
                                    // request as a DOWNLOAD intent with AUTOPLAY true and the
                                    // completion intent as an extra.
                                    cacheService.queueDownload(cacheItem.uri, false, true, onComplete);
                                } else {
                                    Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);

                                    intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", onComplete);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Notification, alarm and ringtone each pass their group number as type: the write
                // settings step comes first when not yet allowed, then the storage permission.
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Shares buildNowPlayingText for the item, or the app name inside
                        // listening_to when that text is empty, as plain text through ACTION_SEND.
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, defaultArtRes) });
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // These groups and any other go to the superclass.
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
            }
            // Each handled group returns true, even when its guard conditions stopped it from
            // acting.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up controls and list, restores the saved dialog and title state, reads auto-play extras
     * and obtains the playlist, either directly from resources or through the manager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99675_activity_title);

        // The controls stub is replaced by the radio_controls layout; inflated id -1, View.NO_ID,
        // leaves the inflated root's own id unchanged.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub has been inflated.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView has no null check; later code that dereferences it relies on this lookup
        // succeeding.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // setHasFixedSize tells RecyclerView that its own size does not depend on the adapter
        // contents.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(
                layoutManager
        );

        if (defaultArtRes == -1) {
            defaultArtRes = AppUtils.getAppNameResId(this);
        }

        boolean haveTrackInfo = false;

        // Restores the track info dialog state, the last title and the refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = ((AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo"));
            haveTrackInfo = gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is written to the view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack -1 means no requested track; fromNotification suppresses the
            // first-track auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra(
                    "fromNotification", false);
        }

        // First-track auto-play is armed only on a first launch that did not come from a
        // notification; autoPlayTrack is read from the intent regardless.
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));
        // When the manager is idle, an expandable playlist is loaded from its file, and a plain
        // one is built at once from the four resource arrays. When it is busy, only the refresh
        // flags and spinner are set, and the playlist arrives by broadcast.
        if (!Radio99675_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio99675_track_types,
                    R.array.Radio99675_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // 0 ms while the info dialog is up or a fetch was pending, otherwise 86400000 ms,
                // which is 24 hours, passed as the load's maximum age.
                long maxAge = (showingTrackInfo) || (haveTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Same folder and modes as expandPlaylist, but the tracks are added here directly
                // from the four resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio99675/radio_playlist_19";
                Playlist.PlaylistExpander withResources = expander.addTracks(this,
                        R.array.Radio99675_track_files,
                        R.array.Radio99675_track_titles,
                        R.array.Radio99675_track_descriptions,
                        R.array.Radio99675_track_types);
                withResources.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();
                playlist = withResources.build();
                // audioService is still null on a new instance, so the auto-play part of
                // refreshPlaylistAdapter is left to onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // A recreation keeps the flags restored from the bundle; a fresh start recomputes
                // them.
                refreshAvailable = (playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio99675_track_types,
                        R.array.Radio99675_track_files));
            }
            // An expansion already running shows the spinner; PLAYLIST_EXPANDED hides it.
            if (Radio99675_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
        setVolumeControlStream(3);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window"))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the theme's primary color.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs: id 2 for track info and id 3 for the fetch progress; other
     * ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        final Radio99675 activity = this;

        switch (dialogId) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo, which onPrepareDialog
                                // checks before filling and onSaveInstanceState saves.
                                activity.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                activity.showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                // Indeterminate, as the fetch reports no progress.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running task, interrupting it if needed,
                                // and removes the dialog so a later request builds a new one; with
                                // no task running nothing is cleared.
                                if (remoteTask != null) {
                                    remoteTask.cancel(true);
                                    remoteTask = null;
                                    gettingTrackInfo = null;
                                    activity.removeDialog(3);
                                }
                            }
                        }
                );
                return progressDialog;
        }

        return super.onCreateDialog(dialogId);
    }

    /**
     * Inflates the radio menu, then keeps or removes share and refresh according to the flags; a
     * refresh spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, putting share on the toolbar with its icon.
                share.setShowAsAction(2);
                if (share != null) {
                    share.setShowAsAction(2);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands on to the superclass overload with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Ads are loaded again into the same layout when the superclass reports a delayed load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch, stops blinking and removes pending progress runs from both views the
     * updater can post on, before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (remoteTask != null) {
            remoteTask.cancel(true);
            remoteTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        super.onDestroy();
    }

    /**
     * Shuffle items set the mode without a toast and leave processed false, so the superclass also
     * sees them. Repeat items act only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    processed = true;
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    processed = true;
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    processed = true;
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                }
                break;
            case R.id.refresh:
                processed = true;
                // The scroll state is saved first, so restoreScrollPosition can return to the same
                // row after the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                processed = true;
                // This item answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                processed = true;
                String text = "";

                // Share prefers the service's now-playing text, unless it equals no_track, and
                // appends a shareable URI. Without a current track it uses the playlist's current
                // item; empty text becomes the app name inside listening_to.
                if ((audioService != null) &&
                        (audioService.hasCurrentTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if ((item2 != null) && (item2.hasShareableUri())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current item.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        text = buildNowPlayingText(playlist
                                .getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, defaultArtRes) });
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;
            case R.id.stop:
                processed = true;
                if (audioService != null) {
                    // The stop item sends the service the same stop action as the stop button.
                    Intent intent2 = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
        }

        if ((processed) || (super.onOptionsItemSelected(item))) {
            return true;
        }

        return false;
    }

    /**
     * Saves scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs each time they show. For id 2 each section is visible only with non-empty
     * text and hidden (8 is View.GONE) otherwise. For id 3 the fetch for gettingTrackInfo is
     * started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title shows track_has_no_title.
                        text.setText((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream statistics and description repeat one pattern:
                    // heading, line and value views are shown together with the text or hidden
                    // together.
                    View heading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView value = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null)
                            && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (value != null) {
                            value.setVisibility(8);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    value = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                            && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (value != null) {
                            value.setVisibility(8);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    value = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null)
                            && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (value != null) {
                            value.setVisibility(8);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (value != null) {
                            value.setVisibility(8);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    value = (TextView) trackInfoView
                            .findViewById(R.id.description_text);

                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoDescription);
                            value.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable rather than at
                            // once, so it runs after the current pass has set the new text.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio99675.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (value != null) {
                            value.setVisibility(8);
                        }
                    }
                }
                break;
            case 3:
                // Live streams are probed with StreamInfoTask unless their URI equals lastBadHtml.
                // Other items read metadata from a bundled asset with AssetInfoTask or from their
                // URI with RemoteInfoTask.
                final AudioItem pendingItem = gettingTrackInfo;

                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewHtml(pendingItem.uri)) {
                            gettingTrackInfo = pendingItem;

                            // ItemPlaylistListener ties the result to this item.
                            StreamInfoTask task = new StreamInfoTask(new ItemPlaylistListener(this, pendingItem));
                            remoteTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            // Empty info skips the fetch, so showTrackInfo shows only title and
                            // description.
                            showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfo = pendingItem;

                        TrackInfoCallback callback = new ItemTrackInfoCallback(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            remoteTask = task;
                            try {
                                String uri = pendingItem.uri;
                                // Asset paths are relative to the playlist folder, or to the
                                // default folder when there is no playlist; an empty folder leaves
                                // the URI as is. For example folder "a" and URI "b.mp3" open
                                // "a/b.mp3".
                                String folder = playlist != null ? playlist.folder : "Radio99675/radio_playlist_19";
                                if ((folder != null) && (!"".equals(folder))) {
                                    uri = folder + "/" + uri;
                                }

                                // openFd throws for an asset it cannot open, for example a
                                // compressed one; the catch then drops the fetch state and posts
                                // ShowTrackInfoTask for the item.
                                AssetFileDescriptor fd = getAssets().openFd(uri);

                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                remoteTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    // Posting defers showing the info until after onPrepareDialog
                                    // returns.
                                    handler.post(new ShowTrackInfoTask(this, pendingItem));
                                }
                            }

                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            remoteTask = task;
                            // The item URI is fetched in the background by RemoteInfoTask.
                            task.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, the progress dialog is removed on a later pass of the
                    // message loop, and a toast says so.
                    handler.post(new TrackInfoErrorTask(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type set in requestRingtonePermission; type 3 maps to ringtone
     * type 4. A grant result of 0 is PERMISSION_GRANTED; an empty result array, as when the
     * request is interrupted, sets nothing. The pending pair is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == 0)) {
                    setRingtoneFromItem(pendingRequestCode, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == 0)) {
                    setRingtoneFromItem(pendingRequestCode, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == 0)) {
                    setRingtoneFromItem(pendingRequestCode, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    /**
     * Only expandable playlists refresh on return: an EXPANDED status expands again, a SAVED
     * status reloads the file with the 24-hour maximum age, and other statuses leave the list as
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio99675_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks that the activity is being recreated with a retained instance; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, the track info fields, refresh flags and the title. The
     * dialog's scroll offset is read from the live view only while it is showing; otherwise no
     * offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo",
                    gettingTrackInfo);
        }
        // Written even when null, in which case onCreate restores null.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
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

    /**
     * Binds the player service if not already bound or binding, registers the three local
     * receivers, and brings the controls in line with the service. Each receiver is created only
     * when its field is null, and onStop nulls the fields, so registration and unregistration stay
     * paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            // The START action and player type go in the bind intent; flag 1 is BIND_AUTO_CREATE.
            Intent intent = new Intent("com.ixlevan.usanews.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, 1);
        }

        // Player broadcasts for state, now-playing text, position, track changes and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usanews.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }

        }

        // Results of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }

        }

        // Results of the playlist manager for this activity's playlist: loaded, not loaded, saved,
        // expanded and errors.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usanews.Radio99675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99675.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }

        }

        // Before the new connection completes, this works with whatever audioService holds, which
        // may still be set from an earlier start.
        syncPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters the receivers and forgets cached
     * views so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio99675_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Unbinding happens only after a bind, as unbindService throws
            // IllegalArgumentException for a connection that is not registered.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // With trackTitleView null, the next syncPlayerUi writes the title again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is hidden and any deferred request dropped; a later expand shows it again.
        hideRefreshProgress();
    }

    /**
     * -1 means no swatch: the controls keep their background, but text colors are still applied
     * from bodyTextColor, or from the theme when that is -1 too.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies manager results. For a loaded or expanded list, the new playlist replaces the field,
     * gets repeat OFF and the saved shuffle mode, and is handed to the service and the adapter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying;
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;

            if ("com.ixlevan.usanews.Radio99675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // is on the same playlist as the list shown before this broadcast.
                isPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));

                repeat = Playlist.RepeatMode.OFF;

                shuffle = getPlaylistMode();

                // The manager's static current playlist carries the result; a null one leaves the
                // list unchanged.
                Playlist current = Radio99675_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A loaded list is saved straight back to the file.
                    savePlaylist();

                    if (isPlaying) {
                        // A service that had no playlist, or the earlier one, is pointed at the
                        // new instance.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();
                    // As in onServiceConnected, a service paused on this playlist restarts the
                    // blinking time label.
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if ((audioService.getState() == AudioService.PlaybackState.Paused)
                                && (blinkTimer != null))
                            blinkTimer.start();
                    }
                }
            } else if ("com.ixlevan.usanews.Radio99675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: rebuild from the resource arrays.
                expandPlaylist();
            } else if ("com.ixlevan.usanews.Radio99675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list but without saving, and the refresh spinner is
                // hidden even when the manager had no playlist.
                isPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));

                repeat = Playlist.RepeatMode.OFF;

                shuffle = getPlaylistMode();

                Playlist current = Radio99675_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.ixlevan.usanews.Radio99675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usanews.Radio99675.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name, and valueOf throws for an unknown one; only
                // ERROR_EXPANDING needs handling, to stop the refresh spinner.
                String statusText = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
     * Updates the controls from player broadcasts, ignoring each one while the service plays
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");

                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // The state name becomes an enum; valueOf throws for an unknown or missing name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);

                switch (state) {
                    // The blink timer is started on Paused and stopped on Playing, Preparing and
                    // Stopped. After each stop, the time label is set visible.
                    case Playing:
                        // Playing: refresh title and time from the service and show the pause
                        // button.
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused: show the play button.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        // Preparing: show the new track's text, show pause, and reset the seek bar
                        // and label to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService
                                    .getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:

                        // The seek bar is looked up only here, so position broadcasts move it only
                        // after a Stopped state has been handled.
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it is the no_track text.
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                String time;

                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0; both branches format the same value, the first
                    // also moving the seek bar.
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    time = TimeFormatter.format(position);
                    setTimeText(time);
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);

                    time = TimeFormatter.format(position);
                    setTimeText(time);
                }
            } else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String livePlayingText = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped and another title is shown blanks the title instead.
                if ((livePlayingText == null) || (livePlayingText.length() == 0)) {
                    livePlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                    livePlayingText = "";
                }
                setTrackTitle(livePlayingText);
            } else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String error = intent
                        .getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Background reconciliation of the cache records of each playlist item: finished downloads
     * whose file is gone are reset, downloaded files are confirmed, queued items are started when
     * connected, and the current track gets its playing, streaming or paused state. The activity
     * field has to be assigned before execute, since doInBackground dereferences it without a
     * check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio99675 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshList = false;
            Playlist playlist = activity.playlist;

            if ((playlist != null) && (activity.cacheService != null)) {
                boolean onWifi = NetworkState.isConnected();
                boolean haveConnection = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService
                            .getPlaylist());
                    // With another playlist playing, currentItem is AudioItem.empty(); the two
                    // blocks that use isCurrentTrack also test playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop stops early when the task is cancelled.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            // Untracked items skip the cache checks but can still receive the
                            // current-track state below.
                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                                // A complete record whose file is missing is marked incomplete; a
                                // DOWNLOADED but incomplete record becomes complete when the file
                                // exists and drops to NONE when it does not.
                                if (cacheItem.complete) {
                                    boolean haveFile = onWifi && (activity.cachedFileExists(cacheItem.fileName));
                                    if (!haveFile) {
                                        activity.cacheService.setComplete(key, false);
                                        refreshList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile = onWifi && (activity.cachedFileExists(cacheItem.fileName));
                                    if (haveFile) {
                                        activity.cacheService.setComplete(key, true);
                                    } else {
                                        activity.cacheService.setCacheState(key, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading once there is a connection, if
                                // they are downloadable and not live.
                                if ((haveConnection) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING))
                                        && ((!playingThisPlaylist) || (!isCurrentTrack))) {
                                    activity.cacheService.setCacheState(key, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }

                            // The current track takes STREAMING or PLAYING from the service while
                            // it plays, or PAUSED while paused; a stopped service leaves it as is.
                            if ((playingThisPlaylist) && (isCurrentTrack)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setCacheState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setCacheState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setCacheState(key, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                                if (cacheItem.complete) {
                                    boolean haveFile = onWifi && (activity.cachedFileExists(cacheItem.fileName));
                                    if (!haveFile) {
                                        activity.cacheService.setComplete(key, false);
                                        refreshList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile = onWifi && (activity.cachedFileExists(cacheItem.fileName));

                                    if (haveFile) {
                                        activity.cacheService.setComplete(key, true);
                                    } else {
                                        activity.cacheService.setCacheState(key, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed to Boolean for onPostExecute.
            return refreshList;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the background pass changed a
         * record and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;

            if ((!isCancelled()) && (refreshList) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
