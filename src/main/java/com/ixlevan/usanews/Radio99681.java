/*
 * Runs a radio playlist screen. It builds or loads a playlist of stations, shows it in a
 * RecyclerView, and drives a bound AudioService by sending it intents that carry a track index.
 * The playlist is either built directly in onCreate or arrives later from
 * Radio99681_PlaylistManager. The manager's results come back as local broadcasts and are swapped
 * into the playlist field and, when the tracks match, into the service. Playback state flows back
 * through AudioServiceReceiver, which updates the title, the time text, the play/pause buttons and
 * the blinking time. Binding and the three receivers are set up in onStart and released in onStop,
 * so every step that uses audioService must cope with it being null.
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
 * One instance is the listener for the control buttons, for row clicks and for row context menus.
 * onClick also has branches for the previous, next, shuffle and repeat ids, but onCreate attaches
 * it only to play, pause and stop.
 */
public class Radio99681 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * DIALOG_TRACK_INFO shows the gathered fields. DIALOG_GET_TRACK_INFO is the progress dialog:
     * its onPrepareDialog starts the fetch, and showTrackInfo removes it once results are shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is called. onStart checks both so it binds at most once per start, and
     * onStop unbinds if either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop; its results only redraw the list.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheConnectionState cacheServiceHelper;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * This is used for loading and saving a playlist.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate(). Determines whether to start playing the playlist once it and the
     * service are available.
     */
    private boolean autoPlayPending;
    /**
     * Track to play automatically, set from the AutoPlayTrack intent extra.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in each onPause.
     */
    private boolean retainingInstance;

    /**
     * These two fields hold a ringtone request while a permission prompt or the system settings
     * screen is open; -1 in either means nothing is pending. pendingRingtoneType holds the menu
     * kind 1, 2 or 3, and setAsRingtoneWithPermission also uses it as the permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stays -1 until onCreate replaces it with AppUtils.getAppNameResId(this). The share paths
     * later pass it to AppUtils.getAppName to get a fallback name.
     */
    int accentColor = -1; // Not set
    private MenuItem refreshMenuItem;
    /**
     * Records a spin that was requested before refreshMenuItem existed; onCreateOptionsMenu
     * replays it. The field is saved and restored under the key StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * True for an expandable playlist; onCreateOptionsMenu keeps the refresh item only while this
     * is set.
     */
    private boolean needRefreshAction;

    /**
     * Dialog text filled by showTrackInfoText and read by onPrepareDialog. All of it is saved in
     * onSaveInstanceState, so the info dialog can be rebuilt after recreation; trackInfoScrollY
     * keeps the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a fetch for this item is under way. It is saved as a Parcelable, so a
     * recreated activity can see that the progress dialog was waiting on it.
     */
    AudioItem pendingTrackInfoItem; // for dialog
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * isNewBadHtml compares a stream's uri against this field, and onPrepareDialog starts a
     * StreamInfoTask only when they differ. Being volatile, a write on one thread is visible to
     * reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Reloaded from PodcastPreferences on each onStart; the service intents in this class carry
     * their own PLAYER_TYPE extra instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * applyThemeColor overwrites both colors, except that textColor keeps this starting value when
     * the input is -1 and no toolbar theme resolves.
     */
    private int textColor = -536870913;
    private int accentTextColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;
    private View trackInfoView;

    /**
     * Fixed switches for the context menu, read by onCreateItemContextMenu and
     * onContextItemSelected. The ringtone, notification and alarm entries are off and share is on,
     * and nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the bar or removed.
     */
    private boolean shareButtonVisible = true;

    // Blinker for the time when paused.
    private boolean titleBlinkVisible = false;

    /**
     * Made on the thread that constructs the activity, the main thread, so runnables posted to it,
     * such as the dialog switch in showTrackInfo, run there.
     */
    private final Handler handler = new Handler();

    /**
     * Filled from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Links this screen to the playback service. On connect it refreshes the controls, reconciles
     * the two playlists and runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service object out of the binder. get() may return null, which is why each
            // later step checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            isSeekBarHidden();
            updatePlaybackUi();
            // A reconnect to a service that is paused on this playlist resumes the blinking time
            // display.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Use the service's copy of the playlist if it holds the same tracks. Otherwise, save
            // this one into the service.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Adopting the service's own object means the list shows whatever current
                    // index and state that object carries. For example, if the activity rebuilt
                    // its list from resources after a rotation while the service plays station 4,
                    // a match here points the list at station 4.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        // isCachingEnabled always returns false, so this turns autoplay off in the
                        // service.
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // Autoplay must not interrupt listening. It is allowed only when the service is
                // stopped, or paused on a different playlist. For example, a service paused on
                // this same playlist gives false, so the user's paused track is left alone.
                boolean mayAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit AutoPlayTrack index wins over the default start at track 0. Both
                // flags are cleared whether or not playback started, so a later reconnect does not
                // replay them.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Links this screen to the download cache service, whose object is used by the cache menu
     * actions and by CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // selectFile runs first, so the following mergeAndDeleteCache call runs with the
            // shared file already selected.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio99681_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The helper object is dropped together with the bound flag.
            cacheServiceHelper = null;
            isCachingEnabled();
        }
    };

    /**
     * Each tick swaps the current-time view between visible and invisible, which makes the time
     * blink while paused. stopBlinking stops the timer and forces the view back to visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms on the view it updates, but only while the service reports
     * playing, so a pause or stop ends the loop after one last update. A position of -1 means no
     * position is known, and the text then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // With no seek bar only the time text is refreshed, and the next tick is posted on
                // currentTimeView instead.
                isSeekBarHidden();
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * For example, title "Song" with no album, artist "A" and year "1999" gives "Song (A, 1999)".
     * A shareable item gets " " and its URL appended. An item with no title falls back to its URL.
     * With neither, the result is empty rather than wrapped in listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            // Format: <title> (<album>, <artist>, <year>) <url>
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumSet = (album != null && album.length() > 0);
                boolean artistSet = (artist != null && artist.length() > 0);
                boolean yearSet = (year != null && year.length() > 0);
                if (albumSet || artistSet || yearSet) {
                    // The parts inside the brackets are joined by ", " in the order album, artist,
                    // year. For example, album "Hits" and year "2001" with no artist give "Song
                    // (Hits, 2001)".
                    text = title + " (";
                    if (albumSet) {
                        text += album;
                        if (artistSet) {
                            text += ", " + artist;
                        }
                        if (yearSet) {
                            text += ", " + year;
                        }
                    } else {
                        if (artistSet) {
                            text += artist;
                            if (yearSet) {
                                text += ", " + year;
                            }
                        } else if (yearSet) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // The item's uri is appended only when hasShareableUri agrees, after a space if
                // text came before it.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty text stays empty instead of being wrapped, so callers can tell and substitute
        // the app name.
        String msg = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return msg;
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE, then either acts now or defers. With permission granted, it
     * turns the menu kind into the value setAsRingtone expects (1 to 1, 2 to 2, 3 to 4) and runs
     * it. Without it, it shows a rationale dialog or requests the permission directly, using kind
     * as the request code so onRequestPermissionsResult can finish the job from the saved pending
     * fields.
     */
    private void setAsRingtoneWithPermission(int kind, int index) {
        // Save the request in case a permission has to be requested first.
        pendingRingtoneType = kind;
        pendingTrackIndex = index;
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            boolean showRational = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRational) {
                // Explain the permission to the user, then request it if the user clicks OK.
                DialogInterface.OnClickListener Listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored kind becomes the request code, so
                                // onRequestPermissionsResult receives 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio99681.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                return;
                            default: {
                                // We're done with the save operation - reset everything.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // We're done with the save operation - reset everything.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), Listener, cancelListener);
                return;
            }
            // No explanation needed; request the permission.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, kind);
            return;
        }
        // Permission has already been granted.
        switch (kind) {
            case 1:
                setAsRingtone(index, 1);
                break;
            case 2:
                setAsRingtone(index, 2);
                break;
            case 3:
                setAsRingtone(index, 4);
                break;
            default:
                break;
        }
        // We're done with the save operation - reset everything.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Radio99681_PlaylistManager to load the saved JSON playlist, passing maxAgeMillis as its
     * maximum age. The answer arrives later as a broadcast. PLAYLIST_LOADED installs the list, and
     * PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver call expandPlaylist instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99681.PlaylistManager.action.LOAD", null, this,
                Radio99681_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99681_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the task and the pending item at once, then posts the dialog switch to the handler,
     * so removeDialog and showDialog run on the main thread whichever thread calls this.
     * showingTrackInfo is set before showDialog because onPrepareDialog fills DIALOG_TRACK_INFO
     * only while that flag is true.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so its next request
                    // creates a fresh one.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    showTrackInfoText(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist, which can be
     * different objects. The mode is then saved under PLAYLIST_MODE, the first source
     * getPlaylistMode reads. A null or empty message shows no toast, which is what the
     * options-menu callers use by passing "".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * Works like setShuffleMode, but goes through audioService.setRepeatMode and the REPEAT_MODE
     * key. Nothing in this class reads REPEAT_MODE back, and PlaylistManagerReceiver resets
     * repeatMode to getDefaultRepeatMode on every load.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * Fills the dialog fields from the item and optional server info. With real info, the title
     * gets the info description after a blank line, and trackInfoShoutcast becomes five lines:
     * status, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * always cleared, so only the title, server and description sections can appear.
     */
    private void showTrackInfoText(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // The != test compares object identity with the TrackInfo2.empty() placeholder that
        // onPrepareDialog passes when no server data was fetched.
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // For example, title "Jazz FM" with description "Live now" gives "Jazz FM", two line
            // separators, then "Live now". An empty description leaves just the title.
            trackInfoTitle = info.getDescription().length() > 0
                    ? item.title + separator + separator + info.getDescription() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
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
     * OK and Cancel share one listener, so callers switch on its which argument. A back press or
     * an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Shows pause only when the caller reports playing and the service holds this playlist. In
     * every other case play is shown, so playback started from another screen never shows a pause
     * button here. The buttons are looked up on first use and cached, and a missing view is
     * skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when there is no cache service or the name is null or empty. Otherwise it checks for a
     * file at the path the service builds for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null url that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null url counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the request, then offers to open the system screen that grants write-settings rights
     * to this package. That screen is started with request code 50, which onActivityResult matches
     * to check canWriteSettings again and continue through setAsRingtoneWithPermission. Declining
     * or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int kind, int index) {
        // Save the request so it can be completed when the settings screen returns.
        pendingRingtoneType = kind;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        // We're done with the request - reset everything.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // We're done with the request - reset everything.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service holds a
     * different list of other tracks, it returns without touching the service. If the service has
     * no playlist yet, the new list is installed as is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // For a matching list the current index is carried over. It is the service
                // playlist's own index when that entry is the service's current item; otherwise
                // the new list is searched by item, then by uri.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the current track of the service in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service playlist says index 2 but its current item sits
                    // at 5 in the new list, the check fails, indexOf finds 5, and 5 becomes the
                    // current index if isValidIndex accepts it.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new list also takes the service's playback state, so rows can show playing
                // or paused straight away.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses a single Toast, so quick messages replace each other instead of queuing.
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

    // Fixed settings of this player.
    private static boolean isSeekBarHidden() {
        return true;
    }

    private static boolean showsAlbumArt() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Always false, so each setAutoPlay(isCachingEnabled()) call switches autoplay off.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Applied to every playlist that PlaylistManagerReceiver accepts, overriding any stored repeat
     * mode.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * An input of -1 means "take the toolbar theme", whose primary color becomes the text color;
     * any other value is used as given. accentTextColor falls back to textColor and becomes the
     * theme's accent when a toolbar theme resolves.
     */
    private void applyThemeColor(int inputColor) {
        if (inputColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                inputColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                textColor = inputColor;
            }
        } else {
            textColor = inputColor;
        }
        accentTextColor = textColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentTextColor = ThemeUtils.getAccentColor(this, toolbarTheme, textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and replaces its color with textColor.
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, then passes the work to SetRingtoneService along with the item, the playlist folder
     * and the kind (1, 2 or 4). The checks run in order: storage mounted, playlist present, item
     * found, not a live stream, and a phone for kind 1. Each failure shows a toast and stops. kind
     * must be a value getRingtoneTypeName accepts, since two of the toasts call it and it throws
     * otherwise.
     */
    private void setAsRingtone(int index, int kind) {
        // The external storage is needed to set a file as a ringtone.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Disallow setting live streams.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(kind)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Disallow ringtone on devices without a phone.
                    if (!hasTelephony() && kind == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service does the file and settings work and reports back through
                    // broadcasts that SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", kind);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(kind)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view on first use; a layout without it makes this do nothing.
     */
    private void setTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Moves the playlist to index. Then, only if the adapter has an item there and the service
     * object exists, it installs the playlist in the service and starts playback with an intent
     * carrying TRACK_INDEX. If the service is not connected yet, it binds with the same intent,
     * and onServiceConnected then refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
            // again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText keeps the text for saved state and for the Stopped checks that compare it with
     * no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only 1, 2 and 4, the values setAsRingtone uses. Menu kind 3 must be turned into 4
     * first, or this throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case 1:
                nameRes = R.string.ringtone;
                break;

            case 2:
                nameRes = R.string.notification_sound;
                break;

            case 4:
                nameRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(nameRes);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts the manager's EXPAND call. Before that it builds a playlist with no tracks added
     * (folder, automatic expansion, stored shuffle mode, repeat off, id from this class name) and
     * places it with setLastPlaylist. The intent passes the four resource array ids for files,
     * titles, descriptions and types, and asks for a save after expanding. The expanded list comes
     * back through getLastPlaylist on PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99681.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio99681_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio99681/radio_playlist_25";
        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        // The same static slot that savePlaylist fills and PlaylistManagerReceiver reads.
        Radio99681_PlaylistManager.setLastPlaylist(playlistExpander.build());

        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99681_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99681_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99681_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99681_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99681_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the playlist into it, then scrolls
     * back to the saved row. It then runs a pending autoplay with the same rule as
     * onServiceConnected. Without both a playlist and a service the flags stay set, and
     * onServiceConnected runs them later.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99681));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Playback starts only when the service is stopped, or paused on another playlist, so an
        // ongoing or paused session of this list is left alone.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A shared file in mode 0, which is MODE_PRIVATE, holding PLAYLIST_MODE and REPEAT_MODE. The
     * getPreferences calls in restoreListPosition and saveListState use a separate file for this
     * activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usanews.AudioActivity", 0);
    }

    /**
     * Sources are tried in order: the saved PLAYLIST_MODE, then the activity's playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException if the stored text names no ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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
     * Scrolls to the saved first visible row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index.
     * Called from onPause, and before a refresh so refreshPlaylistView can return to the same
     * spot.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible and is stored as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * Stops the timer and leaves the time text visible, since stopping mid-blink could otherwise
     * leave it hidden. Nothing happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Guard used by the receivers and buttons; false when there is no service or no playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older versions the right comes with the
     * install, so this returns true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showRefreshAction() {
        // Spin once the action is available if it isn't yet.
        refreshSpinning = true;
        // expandActionView shows the item's action view. The flag is cleared once applied, so
        // onCreateOptionsMenu does not apply it again.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start spinning.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Changes nothing unless the service is playing this playlist. A playing service starts the
     * one-second progress loop; a service with no current track only resets the time to 0:00.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is fetched only while no title view is cached, which is why playTrack
                // and onStop clear trackTitleView.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Places the current playlist in the manager's static slot before starting the SAVE call.
     * PLAYLIST_SAVED needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99681.PlaylistManager.action.SAVE", null, this,
                Radio99681_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99681_playlist.json");
        Radio99681_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // position is the position of the item in the adapter and in the playlist.
        if (position < 0) {
            // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the playlist index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            // Nothing to do.
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            contextmenu.setHeaderTitle(item.title);
            // Info is offered only for an existing item; the ringtone entry also needs a phone.
            contextmenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            contextmenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            contextmenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextmenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextmenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99681_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // No user customization of window colors.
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
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The outcome is read from canWriteSettings, and resultCode plays no part in it. With the
        // right granted, setAsRingtoneWithPermission continues with the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setAsRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // No permission, reset state.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play installs this playlist in the service and resumes at the playlist's current
                // index, or 0 with no playlist. With no service object the click does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlistIndex = 0;
                    if (playlist != null) {
                        playlistIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", playlistIndex);
                    serviceIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return;
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return;
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist it does the stepping. Otherwise only
                // the local playlist's position moves and the list redraws; nothing starts
                // playing.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Show the new shuffle mode as a state ("Shuffle is on.") instead of a command.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each click moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, ALL_TRACKS back to OFF. No playlist counts as OFF.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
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
     * The item id is the playlist index and the group id is the action, both set by
     * onCreateItemContextMenu. An item id of -1 or an unknown group goes to the superclass.
     * Handled groups return true even when their checks end up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int category = item.getGroupId();
        switch (category) {
            // Each ringtone kind needs the write-settings right first and the storage permission
            // second. The deferred path resumes in onActivityResult.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(1, index);
                    } else {
                        // Request permission, then set the ringtone later.
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            case 4: {
                if (shareMenuEnabled) {
                    // Share this track.
                    String messageText = "";
                    // force marks an item that produced no text. The message then becomes
                    // listening_to formatted with the app name.
                    boolean force = false;
                    if (playlist != null) {
                        AudioItem track2 = playlist.getItem(index);
                        if (track2 != null) {
                            messageText = buildListeningText(track2);
                            if (messageText.length() == 0) {
                                force = true;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            break;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (force) {
                        String displayName = AppUtils.getAppName(this, accentColor);
                        String listeningText = getString(R.string.listening_to, displayName);
                        messageText += listeningText;
                    }
                    Intent ci = new Intent("android.intent.action.SEND");
                    ci.setType("text/plain");
                    ci.putExtra("android.intent.extra.TEXT", messageText);
                    if (ci != null) {
                        startActivity(ci);
                    }
                }
                break;
            }

            // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
            // from pendingTrackInfoItem.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        pendingTrackInfoItem = track;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }

            case 11: {
                // Download the track, then play it.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next. playIntent
                        // holds what a later replay needs: index, player type, playlist id, the
                        // manager's action prefix, an optional title, and a PendingIntent that
                        // reloads the saved JSON playlist.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio99681_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio99681_PlaylistManager.createLoadIntent(this, "Radio99681_playlist.json");
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A connected cache service queues the download directly. Otherwise a
                            // DOWNLOAD intent carrying the same autoplay PendingIntent starts the
                            // cache service.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            // Let the service handle the request when it starts.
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
            }

            case 13: {
                // Cancelling needs a connected cache service; without one, the selection does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause here and stop in group 17 act only on the row the service is using from this
            // playlist; other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            // Resets the row's saved progress to 0, and for the service's current row stops
            // playback first. Without a cache service only the current row is affected. The list
            // redraws only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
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
            }

            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService == null) {
                            // Let the service handle the request when it starts.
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
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Restores saved dialog and menu state, reads the autoplay request, then gets the playlist one
     * of three ways: a load from the manager, a direct build from resources, or waiting on work
     * the manager already has under way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99681_activity_title);

        // Inflate the music controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one set
            // here.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The layout must supply R.id.recycler; later code such as playTrack uses recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 marker means this runs only when accentColor was not already set.
        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }

        // Restore track info state.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was interrupted, so showingInfo turns true, and
            // the load below then uses the zero maximum age.
            if ((pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The keys match those written in onSaveInstanceState.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean playFromNotification = false;
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // -1 means no track was requested; playFromNotification also blocks the default
            // autoplay below.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            playFromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Don't autoplay when the activity is only being recreated.
        autoPlayPending = savedInstanceState == null && !playFromNotification;

        // While the manager is busy, no new request is sent and its pending broadcast delivers the
        // list. Otherwise an expandable playlist is loaded from its saved file and a fixed one is
        // built here from the four resource arrays.
        if (!Radio99681_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99681_track_types, R.array.Radio99681_track_files);
            // For example, a fresh start with no dialog open asks for a maximum age of 86400000
            // ms, one day, while a restore with the info dialog open asks for 0.
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of zero forces the playlist to be reloaded.
                startPlaylistLoad(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio99681/radio_playlist_25";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this,
                        R.array.Radio99681_track_files,
                        R.array.Radio99681_track_titles,
                        R.array.Radio99681_track_descriptions,
                        R.array.Radio99681_track_types);
                loadedExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.id = this.getClass().getName();
                this.playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh start still needs to know whether the playlist is expandable, to decide on
            // the refresh item; a restore already has it from saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio99681_track_types,
                        R.array.Radio99681_track_files);
            }
            if (Radio99681_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // If the user presses a physical volume key, set the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // displayRotation is only recorded here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set all initial button colors.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Must pass null as the parent view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo. That stops
                                // onPrepareDialog refilling the dialog and onSaveInstanceState
                                // saving its scroll position.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling abandons the fetch only while a task exists. The dialog is then
                // removed, so the next request builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Pinned to the bar when visible, removed otherwise.
        if (shareButtonVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Make sure the share item isn't visible.
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable playlist, and a spin requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument overload finishes setting up the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info fetch and stops the blinker. Unbinding already happens in onStop,
     * so here the service reference is just dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen tracks no current track, so the item only reports that.
            case R.id.goto_current_track: {
                // Let the user know there isn't a current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Saves the scroll row first, so refreshPlaylistView can restore it when the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, "");
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, "");
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, "");
                    handled = true;
                }
                break;
            }

            // Uses the service's now-playing text plus the current item's shareable uri, skipping
            // the no_track placeholder. With no current service track, it uses buildListeningText
            // on the playlist's current item. For example, now-playing "Station X" with a
            // shareable uri u gives listening_to("Station X"), then a space and u.
            case R.id.share: {
                String listeningText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    // Fall back to the app name so there is always something to share.
                    String displayName = AppUtils.getAppName(this, accentColor);
                    listeningText = getString(R.string.listening_to, displayName);
                }
                Intent ci = new Intent("android.intent.action.SEND");
                ci.setType("text/plain");
                ci.putExtra("android.intent.extra.TEXT", listeningText);
                startActivity(ci);
                handled = true;
                break;
            }

            // The two shuffle items leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, "");
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, "");
                break;
            }

            // The stop item reuses the stop action of the control button.
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            }

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the activity leaves the foreground; retainingInstance is
     * cleared until the next retain call.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Runs on every show. Each of the five sections (artist, album, year, server,
            // description) shows its heading, divider and text when its field is non-empty, and
            // hides all three otherwise.
            case DIALOG_TRACK_INFO: {
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text is laid out;
                            // scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Picks a fetch by track kind. Live streams use StreamInfoTask, assets are read
            // through their file descriptor by AssetInfoTask, and other tracks use RemoteInfoTask.
            // Each task is stored in trackInfoTask, so cancelling the dialog or onDestroy can
            // cancel it.
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A stream whose uri equals lastBadHtml skips the network and shows only
                        // the item's own info.
                        if (isNewBadHtml(trackItem.uri)) {
                            pendingTrackInfoItem = trackItem;
                            StreamInfoTask task = new StreamInfoTask(new Radio99681StreamInfoListener(this, trackItem));
                            trackInfoTask = task;
                            task.execute(new String[] { trackItem.uri });
                            return;
                        }
                        // Just show the info of the local track.
                        showTrackInfo(trackItem, TrackInfo2.empty());
                        return;
                    }
                    pendingTrackInfoItem = trackItem;
                    TrackInfoCallback listener = new Radio99681TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String file = trackItem.uri;
                            // For example, folder "Radio99681/radio_playlist_25" and file "a.mp3"
                            // open "Radio99681/radio_playlist_25/a.mp3"; an empty folder opens the
                            // file name alone.
                            String folder = playlist != null ? playlist.folder : "Radio99681/radio_playlist_25";
                            String fullPath;
                            if (folder != null && !"".equals(folder)) {
                                // AssetManager always uses forward slashes.
                                fullPath = folder + "/" + file;
                            } else {
                                fullPath = file;
                            }
                            // openFd throws an IOException for a missing asset or one stored
                            // compressed. The catch then clears the fetch state and posts a
                            // runnable for the item.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio99681ShowTrackInfoRunnable(this, trackItem));
                            }
                            return;
                        }
                    }
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[] { trackItem.uri });
                    return;
                }
                // No pending item, as after the process was recreated while the info dialog was
                // open: the progress dialog is closed with a message, without a fetch.
                if (handler != null) {
                    handler.post(new Radio99681ErrorRunnable(this));
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the menu kinds passed by setAsRingtoneWithPermission. A grant finishes with
     * the saved index and the converted type, 3 becoming 4. An empty grant array, as after a
     * cancelled prompt, does nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int grantResults[]) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // In all cases, remove the pending request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, acts on the manager's status: EXPANDED runs expandPlaylist
     * again, and SAVED reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio99681_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back. The dialog fields and the pending item are kept, so an
     * interrupted info fetch or an open info dialog can be rebuilt.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the info dialog shows;
        // otherwise the key is absent and onCreate restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service at most once per start, then registers each of the three local
     * receivers if it is not registered yet. onStop unregisters and clears them, so each start
     * registers fresh ones.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action lets it
            // know the bind came from this screen.
            Intent playerIntent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlevan.usanews.Radio99681.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99681.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99681.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes with whatever service object is still held; a fresh binding refreshes again in
        // onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Saves, cancels, unbinds and unregisters in turn, then forgets cached views so later calls
     * look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skips the save while the manager is already saving or expanding, so two writes of the
        // playlist file do not overlap.
        if (playlistExpandable && !Radio99681_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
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
        // The cached views are cleared so onStart and updatePlaybackUi look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 means no color, and the controls keep theirs. The foreground is always
     * passed on, and applyThemeColor treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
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
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if (!"com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns manager broadcasts into screen state. LOADED and EXPANDED install the list placed in
     * the manager, with the default repeat mode and the stored shuffle mode, then sync the service
     * and redraw. NOT_LOADED falls back to expanding from resources, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            if ("com.ixlevan.usanews.Radio99681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and
                // either has no playlist or holds the same tracks as the old list. For example, a
                // service playing another screen's list gives false, and that list stays in place.
                boolean reSyncService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist inputList = Radio99681_PlaylistManager.getLastPlaylist();
                if (inputList != null) {
                    playlist = inputList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is written back at once. The expanded path does not save,
                    // since its request already asked the manager to save after expanding.
                    savePlaylist();
                    if (reSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    showsAlbumArt();
                    isSeekBarHidden();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("com.ixlevan.usanews.Radio99681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlevan.usanews.Radio99681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reSyncService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist inputList = Radio99681_PlaylistManager.getLastPlaylist();
                if (inputList != null) {
                    playlist = inputList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (reSyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                hideRefreshAction();
            } else if ("com.ixlevan.usanews.Radio99681.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usanews.Radio99681.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = i.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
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
        public void onReceive(Context c, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Mirrors service broadcasts into the controls. State changes set the buttons, title and
     * blink; position changes set the time; text changes set the title; errors show their message
     * in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();

            // Only react to broadcasts about this activity's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String audioStateName = receivedIntent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                receivedIntent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // A missing STATE extra or an unknown name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(audioStateName)) {
                    // Preparing shows pause and resets the position straight away, so the controls
                    // reflect the start before audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopping blanks a real title but keeps the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        showsAlbumArt();
                        isSeekBarHidden();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, with 0 when it is missing.
                if (seekBar != null) {
                    int i = receivedIntent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setTimeText(TimeFormatter.format(i));
                    return;
                }
                isSeekBarHidden();
                int i = receivedIntent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(i));
                return;
            }
            // An empty or missing text becomes the no_track placeholder.
            if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String status = receivedIntent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                // While stopped, a new non-empty text is blanked if a real title is showing, so a
                // stopped player keeps an empty title.
                if (status != null && status.length() != 0) {
                    // When stopped, clear any text other than "no track".
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                } else {
                    status = getString(R.string.no_track);
                }
                setTrackTitle(status);
                return;
            }
            // Only ERROR reaches this body; TRACK_CHANGED passes with no change.
            if (!"com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                String errorText = receivedIntent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache records in line with files on disk and
     * with the service's playback. It returns whether anything changed, and onPostExecute then
     * redraws the list. The activity field must be set before execute, since every step reads
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio99681 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean needsUpdate = false;
            // Nothing is checked without a playlist and a connected cache service; the result is
            // then false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean wifi = NetworkState.isConnected();
                boolean preCache = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // Bring the cache states of the playlist in line with the service.
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, so no row counts as playing.
                    AudioItem current = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean playing = item.isSameAs(current);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheEntry = activity.audioCacheService.getCacheItem(url);
                                // A complete entry is marked incomplete unless wifi is true and
                                // its file exists. A DOWNLOADED entry becomes complete under that
                                // same test, and is reset to NONE otherwise.
                                if (cacheEntry.complete) {
                                    if (!(wifi && activity.cacheFileExists(cacheEntry.fileName))) {
                                        activity.audioCacheService.setComplete(url, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.cacheFileExists(cacheEntry.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState state = cacheEntry.state;
                                // Queued entries start downloading when preCache is true and the
                                // item is downloadable and not a live stream. PLAYING or STREAMING
                                // entries that are not the current item become STOPPED.
                                if (preCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !playing)) {
                                    activity.audioCacheService.setCacheState(url, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service.
                            // A service that is neither playing nor paused leaves it unchanged.
                            if (isThisPlaylist && playing) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setCacheState(url, newState);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run, with no playback states
                    // set.
                    int size = activity.playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheEntry = activity.audioCacheService.getCacheItem(url);
                                if (cacheEntry.complete) {
                                    if (wifi && activity.cacheFileExists(cacheEntry.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(url, false);
                                } else {
                                    if (cacheEntry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.cacheFileExists(cacheEntry.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return needsUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean wrapper = (Boolean) result;
            // A cancelled task or a false result leaves the list as it is.
            if (!isCancelled() && wrapper && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
