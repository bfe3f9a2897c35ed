/*
 * Runs a radio playlist screen: a list of tracks with play, pause and stop controls, driving
 * playback through a bound AudioService and cache work through AudioCacheService. onCreate either
 * builds the playlist straight from resource arrays or asks Radio99656_PlaylistManager to load or
 * expand it, and PlaylistManagerReceiver swaps each result into the activity, the adapter and the
 * service. onStart binds the audio service and registers three local broadcast receivers, and
 * onStop undoes both, so the screen follows playback only between those calls. Buttons, the
 * options menu and row context menus become intents started on the services, and ringtone actions
 * pass write-settings and storage permission steps before reaching SetRingtoneService. Track info
 * uses two managed dialogs: id 3 runs a background lookup, and id 2 shows whatever that lookup
 * stored in the trackInfo fields.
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
 * The activity acts as the click, row-click and row-context-menu listener for its PlaylistAdapter,
 * so all row actions come back here with the row position as the only key.
 */
public class Radio99656 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable passes it this activity and the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Stays -1 until onCreate fills it with AppUtils.getAppNameResId; the share paths pass it to
     * AppUtils.getAppName for the fallback text when no track text can be built.
     */
    int defaultArtId = -1;
    private AudioService audioService;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the ringtone kind while a permission step is pending: 1 ringtone, 2 notification
     * sound, 3 alarm sound. The same number is used as the runtime permission request code. -1
     * means nothing is pending.
     */
    private int pendingPermissionRequestCode = -1;
    /**
     * Holds the playlist row position of the pending ringtone request, not a RingtoneManager type;
     * -1 means nothing is pending. Both pending fields are set and cleared together.
     */
    private int pendingRingtoneType = -1;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Default text and icon colour until applyThemeColors replaces it from the toolbar theme or
     * the palette callback.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop;
     * serviceBindRequested covers the gap between bindService and the connection.
     */
    private boolean serviceBound = false;
    /**
     * Reconciles this screen with the service every time the binding completes, which happens
     * after each onStart and after playTrack binds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference points at the
            // service; the reference can yield null, which is why the steps below test
            // audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs first so the title, time and buttons reflect what the service is already doing
            // before any playlist is handed over.
            updatePlaybackUi();

            // onStop stopped the blink timer, so a track left paused on this playlist needs it
            // started again here.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // restart the blink timer
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases: a service with no tracks takes this playlist; a service already holding
            // the same playlist keeps its own instance and this screen adopts it, so current index
            // and player state come from the service; any other playlist on the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every path that hands a playlist to the service sets playerType to 3,
                    // matching the PLAYER_TYPE extra sent in the intents.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter must show the adopted instance, otherwise row highlighting would
                    // follow the replaced copy.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play is allowed only when the service is idle or paused on another
                // playlist. For example, a service paused on this same playlist gives false, so
                // returning to the screen does not restart a paused track.
                boolean canAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track wins over the default start at track 0. Both flags are cleared
                // even when auto-play was not allowed, so it is tried at most once; refreshAdapter
                // runs the same check when the playlist arrives after the binding.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Set when bindService is called so onStart does not bind twice before the connection arrives;
     * onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * These feature flags gate both the context menu entries and their handlers; each handler
     * re-checks its flag.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Once connected, the cache service selects "audio_cache.dat" and is asked to merge in and
     * delete this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio99656_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;

            // A pending cache load cannot finish without the service, so it is dropped with the
            // connection.
            pendingLoad = null;
        }
    };
    /**
     * Alternates on each blink tick so the elapsed time flashes while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Updates the elapsed time, and the seek bar when one was found, once a second. It reposts
     * itself only while the service reports playing, so the loop ends by itself after pause or
     * stop. A position of -1 means none is known and shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The loop is restarted from updatePlaybackUi, which is called on connect, on
                    // start and on the Playing state broadcast.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    private LocalBroadcastManager broadcastManager;
    /**
     * Each tick flips the time view between visible and invisible; whoever stops the timer also
     * forces the view back to visible so it is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created on the thread that constructs the activity; lookup callbacks post dialog changes
     * through it so they run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index asked for by the launching intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * The trackInfo fields are the whole content of dialog 2; onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate carry them across recreation so the dialog reappears
     * unchanged.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up; it is non-null only while dialog 3 is working, and
     * it is saved as a parcelable so the lookup restarts after recreation.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Remembers a stream URL whose lookup ended with error code -1 or -3 so isNewUrl skips it;
     * volatile because the lookup task's error callback writes it.
     */
    volatile String lastFetchedUrl;
    /**
     * True when the playlist comes from Radio99656_PlaylistManager rather than straight from
     * resource arrays; it decides loading, saving and refresh behaviour.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh start not launched from the notification; cleared the first time auto-play
     * is checked with both playlist and service present.
     */
    private boolean autoPlayPending;
    private boolean activityPaused;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should be shown once the options menu exists, because
     * showRefreshAction can run before onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionState pendingLoad;

    /**
     * Builds the share and now-playing text for one item. With a title, the optional album, artist
     * and year follow in brackets in that order, separated by commas, for example "Title (Album,
     * Artist, Year)" or "Title (Artist)". A web URL is then appended after a space. Without a
     * title the URI alone is used, and a null item gives empty text. Non-empty text goes
     * through the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            boolean albumFound = false;
            boolean artistFound = false;
            boolean yearFound = false;

            String album = item.album;
            if (album != null && album.length() > 0) {
                albumFound = true;
            }
            String artist = item.artist;
            if (artist != null && artist.length() > 0) {
                artistFound = true;
            }
            String year = item.year;
            if (year != null && year.length() > 0) {
                yearFound = true;
            }

            text = item.title;
            // With no album, artist "A" and year "Y" the text becomes "Title (A, Y)"; with only a
            // year it is "Title (Y)".
            if (albumFound || artistFound || yearFound) {
                text += " (";
                if (albumFound) {
                    text += album;
                    if (artistFound) {
                        text += ", " + artist;
                    }
                    if (yearFound) {
                        text += ", " + year;
                    }
                } else if (artistFound) {
                    text += artist;
                    if (yearFound) {
                        text += ", " + year;
                    }
                } else if (yearFound) {
                    text += year;
                }
                text += ")";
            }
            if (item.hasShareableUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if (item != null) {
            if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        // Empty stays empty rather than being wrapped, so callers can detect it by length and
        // substitute the app name.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Records the kind and row, then checks WRITE_EXTERNAL_STORAGE. Without it, either a rationale
     * dialog or the system request follows, using the kind (1 to 3) as request code so
     * onRequestPermissionsResult can finish the job. With it, the ringtone is set at once; for
     * example (2, 5) calls setRingtoneFromItem(5, TYPE_NOTIFICATION).
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingPermissionRequestCode = type;
        pendingRingtoneType = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio99656.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending request so a
                                // later permission result has nothing to apply.
                                pendingPermissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // The pending values stay set here because the permission result arrives later in
            // onRequestPermissionsResult, which reads and then clears them.
            return;
        }

        // Reads the stored kind rather than the parameter; onActivityResult reaches this path with
        // the stored pair as arguments, so both agree.
        switch (pendingPermissionRequestCode) {
            case 1:
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age;
     * the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.ixlevan.usanews.Radio99656.PlaylistManager.action.LOAD", null, this,
                Radio99656_PlaylistManager.class);
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99656_playlist.json");
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Called from the stream lookup callback. The task and pending item are cleared first so a
     * later save no longer restarts the lookup; the dialog work is posted through the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing dialog 3 makes the next showDialog(3) create
                    // and prepare a fresh progress dialog.
                    removeDialog(3);

                    String shoutcast = "";
                    String newline = System.getProperty("line.separator");
                    // Stream details are shown only for a real result; TrackInfo2.empty() is
                    // compared by identity. With a song title, the dialog title is the item title,
                    // a blank line, then the song title.
                    if (info != null && info != TrackInfo2.empty()) {
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text. The five status lines are
                        // joined with the platform line separator, the last one without a trailing
                        // separator.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Streams carry no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on this screen's playlist and separately on the service's, which may be a
     * different instance, then persists it under PLAYLIST_MODE so getPlaybackShuffleMode returns
     * it on later starts. Menu callers pass a null message for a silent change.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service is told through setRepeatMode and this playlist through its field, then the mode
     * is stored under REPEAT_MODE. Loaded and expanded playlists are reset to OFF by
     * PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * False for null and for the URL that last failed with a remembered error code; a null
     * lastFetchedUrl lets every non-null URL through.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFetchedUrl);
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener noAction,
            final DialogInterface.OnCancelListener cancelAction) {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, noAction)
                .setNegativeButton(android.R.string.cancel, noAction)
                .setOnCancelListener(cancelAction).create().show();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so a row that is no longer bound cannot start playback.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99656_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id as the action and the row position as its item id;
        // onContextItemSelected switches on the group and reads the position back from the item
        // id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry is offered only when the device reports a phone radio;
            // setRingtoneFromItem checks the same again.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.ixlevan.usanews.AndromoActivity#
     * getParentClassNamesArray()
     */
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
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. On return the
        // write-settings check is repeated, and a still-pending request continues into the storage
        // permission step; if writing is still refused the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingPermissionRequestCode, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        // The superclass is always called, so its own request codes still reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();
        // Play hands this playlist to the service, replacing whatever it held, and starts the play
        // action at the playlist's current index, or 0 without a playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int pos = 0;
                if (playlist != null) {
                    pos = playlist.getCurrentIndex();
                }
                i.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", pos);
                i.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);

                startService(i);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist the service moves to the previous track;
            // otherwise only the local selection moves and the list is redrawn, without starting
            // playback.
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the saved or current mode, with a
            // toast naming the new state.
            if (getPlaybackShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or null mode
            // counts as OFF, so the first tap then turns on repeating of the current song.
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null) {
                mode = playlist.repeatMode;
            }
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu, and the group id
        // selects the action. playedTrack only decides whether the analytics calls at the end run.
        boolean ret = true;
        boolean playedTrack = false;

        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 share one flow: with write-settings access the storage step follows at
            // once, otherwise the write-settings dialog comes first and onActivityResult resumes.
            // The matching feature flag is checked again here.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares the row's text; when buildNowPlayingText yields nothing, the app name is
            // wrapped in listening_to so the share is never empty.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String text = null;

                    AudioItem currentItem = null;
                    if (playlist != null) {
                        currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            text = buildNowPlayingText(currentItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the row as the pending lookup; showing dialog 3 triggers onPrepareDialog,
            // which starts the actual lookup.
            case 6:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    if (currentItem != null) {
                        pendingTrack = currentItem;
                        showDialog(3);
                    }
                }
                break;
            // Both groups play the row directly.
            case 14:
            case 15:
                playedTrack = true;
                playTrack(itemId);
                break;
            // Pauses only when this row is the service's current track of this same playlist; any
            // other row is ignored.
            case 16:
                boolean isCurrentTrack = false;
                if (audioService != null && playlist != null) {
                    isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                isCurrentTrack = false;
                if (audioService != null && playlist != null) {
                    isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Resets the stored playback progress of the row to 0. When the row is the track now
            // playing, playback is stopped first. The list is redrawn only when something was
            // reset.
            case 18:
                boolean updateAdapterItems = false;
                isCurrentTrack = false;
                if (audioService != null && playlist != null) {
                    isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        updateAdapterItems = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        updateAdapterItems = true;
                    }
                    if (updateAdapterItems) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, calling the cache service directly when it is set and
            // sending a DELETE intent to it otherwise.
            case 19:
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(itemId);
                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(currentItem.uri);
                        } else {
                            Intent getIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            getIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", currentItem.uri);

                            startService(getIntent);
                        }
                    }
                }
                break;
            // Cancelling a download is done only through a connected cache service; there is no
            // intent path.
            case 13:
                currentItem = null;
                if (playlist != null && audioCacheService != null) {
                    currentItem = playlist.getItem(itemId);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            // Queues a plain download for downloadable, non-live items, with AUTOPLAY false so
            // nothing plays when it ends.
            case 12:
                currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(itemId);
                    if (currentItem != null && currentItem.isDownloadable() &&
                            !currentItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(currentItem.uri);
                        } else {
                            Intent getIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            getIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", currentItem.uri);
                            getIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);

                            startService(getIntent);
                        }
                    }
                }
                break;
            // Download then play. A PLAY intent for this row, carrying playlist id, manager
            // prefix, optional title and a PendingIntent that reloads the saved playlist, is
            // wrapped in a PendingIntent for the cache service to fire when the download
            // completes.
            case 11:
                currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(itemId);
                    if (currentItem != null && currentItem.isDownloadable() &&
                            !currentItem.type.isLiveStream()) {
                        // PendingIntents whose intents differ only in extras match when their
                        // request codes are equal, so each one gets a fresh code to keep its own
                        // track index and title.
                        int requestCode = RequestCodes.next();

                        Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99656_PlaylistManager.getActionPrefix());
                        if (currentItem.title != null && !currentItem.title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", currentItem.title);
                        }

                        Intent playlistLoadIntent = Radio99656_PlaylistManager.buildLoadIntent(this, "Radio99656_playlist.json");
                        int loadRequestCode = RequestCodes.next();
                        // Flags 0 means an existing matching PendingIntent is reused as is.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode,
                                playlistLoadIntent, 0);
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(currentItem.uri, false, true, pendingIntent);
                            } else {
                                Intent getIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                getIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", currentItem.uri);
                                getIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                getIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(getIntent);
                            }
                            playedTrack = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Other groups fall to the superclass, whose result is returned.
            default:
                ret = super.onContextItemSelected(item);
                break;
        }

        if (playedTrack) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99656_activity_title);

        // The control bar is inflated into the stub from the radio_controls layout; NO_ID keeps
        // the inflated view's own id, which onToolbarSwatchReady looks up as music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily and may be missing from the layout, so every later use
        // checks for null.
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

        // The list's size does not depend on its content; the adapter is attached later by
        // refreshAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultArtId == -1) {
            defaultArtId = AppUtils.getAppNameResId(this);
        }

        // The local copies of the saved dialog state only choose the playlist's maximum age below;
        // the field receives the restored value too.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            // Keys read here mirror those written in onSaveInstanceState; a change to one side
            // must be made on both.
            lastFetchedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text into the control bar without waiting for the service.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The default auto-play of track 0 applies only to a fresh start that did not come from
        // the notification. AutoPlayTrack can still ask for a specific track on any fresh start.
        Intent i = getIntent();
        boolean fromNotification = false;
        if (i != null) {
            if (savedInstanceState == null) {
                // Read only on a fresh start, so rotating the screen does not auto-play the
                // requested track a second time.
                autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, an expandable playlist is requested from it; a
        // fixed playlist is built straight from the resource arrays and shown at once.
        if (!Radio99656_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio99656_track_types,
                    R.array.Radio99656_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The load passes 86400000 as the maximum age, or 0 when track info was showing or
                // being looked up.
                long maxAge = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // The folder is the asset directory the track files live in; the asset lookup in
                // onPrepareDialog prefixes it to each item's URI.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio99656/radio_playlist_1";
                Playlist.PlaylistExpander loaded = builder
                    .addTracks(this, R.array.Radio99656_track_files, R.array.Radio99656_track_titles,
                            R.array.Radio99656_track_descriptions, R.array.Radio99656_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = getPlaybackShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as playlist id, the same id expandPlaylist gives its
                // playlist.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // A load is already running, for example after recreation, so none is started; its
            // broadcast will deliver the playlist. Expandability is recomputed only on a fresh
            // start because otherwise it came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio99656_track_types,
                        R.array.Radio99656_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only when the running job is an expansion, not a plain load.
            if (Radio99656_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to read the text colour from the toolbar theme until the
        // palette callback supplies one.
        applyThemeColors(-1);
    }

    /**
     * Create a dialog requested with a given id. Called by showDialog.
     *
     * @param id the dialog id
     * @return the desired dialog
     * @see #showDialog
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // track info
                // The inflated view is kept because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a later save does not
                                // bring the dialog back on recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: // getting track info
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the lookup, so its callback does not
                // open dialog 2 afterwards.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is shown as a toolbar action unless disabled, in which case it is removed from the
        // menu.
        if (showShareAction) {
            MenuItem share_menu_item = menu.findItem(R.id.share);
            if (share_menu_item != null) {
                share_menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share_menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share_menu_item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for manager-backed playlists. A spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass receives the inflater, the menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /*
     * (non-Javadoc)
     * @see com.ixlevan.usanews.AndromoActivity#onDelayedAdLoad()
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callback does not try to show dialogs for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        // The service reference is dropped; onStop has already unbound.
        audioService = null;

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = true;

        // Branches that leave ret false let the superclass handle the item through the final
        // return.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so
                // restoreScrollPosition can put the user back.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    ret = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    ret = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    ret = false;
                }
                break;
            case R.id.share:
                Intent shareIntent = null;
                String text = "";

                // While the service has a current track, its now-playing text is used unless it is
                // the no_track placeholder, then a shareable URI is appended. For example title
                // "X" and URI "u" give listening_to of "X", a space and "u".
                if (audioService != null && audioService.hasCurrentTrack()) {
                    AudioItem currentItem = null;
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // -1 means no track is selected, which leaves the text empty for the app-name
                    // fallback.
                    int listPosition = playlist.getCurrentIndex();
                    boolean valid = listPosition != -1;
                    if (valid) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                ret = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                ret = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                ret = false;
                break;
        }

        return ret || super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stores the list scroll row, player state and current index in the activity's private
        // preferences.
        savePlaybackState();

        activityPaused = false;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields each time it is shown; each section's
        // heading, rule and text are hidden together when its value is empty.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title text.
                        final String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    } else {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    } else {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    } else {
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    } else {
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            // Scrolling is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 for fresh info and the saved value after
                            // recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                }
                break;
            // Preparing dialog 3 starts the lookup, so a dialog recreated after rotation with a
            // restored pendingTrack restarts its lookup automatically.
            case 3: // getting track info
                if (pendingTrack != null) {
                    final AudioItem currentItem = pendingTrack;
                    // Live streams use the stream lookup unless their URL already failed, in which
                    // case the dialog shows the item's own title and description at once.
                    if (currentItem.type.isLiveStream()) {
                        if (isNewUrl(currentItem.uri)) {
                            pendingTrack = currentItem;

                            StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                                @Override
                                public void onResult(final TrackInfo2 trackInfo2) {
                                    showTrackInfo(currentItem, trackInfo2);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -1 and -3 are remembered, so that URL is not asked again.
                                    if (code == -1 || code == -3) {
                                        lastFetchedUrl = url;
                                    }
                                }
                            };
                            // The task is kept so dialog cancel and onDestroy can cancel it.
                            trackInfoTask = new StreamInfoTask(callback);
                            trackInfoTask.execute(currentItem.uri);
                        } else {
                            showTrackInfo(currentItem, TrackInfo2.empty());
                        }
                    } else {
                        // Other tracks go through RemoteInfoTask or AssetInfoTask, and their
                        // callback shows the file's artist, album and year in dialog 2.
                        pendingTrack = currentItem;
                        // This callback clears the task and pending item, then on the handler
                        // removes dialog 3 and shows dialog 2; a null info shows empty artist,
                        // album and year.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = currentItem.title;
                                            if (info != null) {
                                                trackInfoArtist = info.artist;
                                                trackInfoAlbum = info.album;
                                                trackInfoYear = info.year;
                                            } else {
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = currentItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Remote items are read by URI. Asset items are opened from the playlist
                        // folder: folder "Radio99656/radio_playlist_1" and URI "a.mp3" open
                        // "Radio99656/radio_playlist_1/a.mp3".
                        if (!currentItem.isAsset()) {
                            trackInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask.execute(currentItem.uri);
                        } else {
                            trackInfoTask = new AssetInfoTask(callback);
                            try {
                                String uri = currentItem.uri;
                                String folderPath = playlist != null ? playlist.folder : null;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    uri = folderPath + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uri);

                                trackInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio99656.this, R.string.enf_error_message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // No pending item means nothing to look up, so the progress dialog is removed;
                    // posting defers the removal until after the dialog has been prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone kinds from setRingtoneWithPermission; a grant sets
        // the pending row's sound. The pending pair is cleared afterwards whether or not
        // permission was granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For manager-backed playlists, an expanded playlist is expanded again and a saved one is
        // reloaded with the usual maximum age; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio99656_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when returning to the activity.
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     * (non-Javadoc)
     * @see com.ixlevan.usanews.AndromoActivity#
     * onRetainCustomNonConfigurationInstance()
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending lookup is saved only while one is running; onCreate takes a restored item as
        // a sign the lookup was in progress.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastFetchedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is saved and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start; BIND_AUTO_CREATE creates the service if it is not running.
        // The START action carries player type 3.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(i, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered through LocalBroadcastManager, so only broadcasts sent
        // inside this app process reach it, and only once per start since onStop nulls them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.Radio99656.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99656.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99656.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Shows the service's state right away when the binding survived; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it comes from the manager and the manager is idle, so a
        // running load or expansion is not overwritten.
        if (playlistExpandable && !Radio99656_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress, which is why serviceBindRequested counts
        // too.
        if (serviceBound || serviceBindRequested) {
            // Detach our existing connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // onServiceConnected starts the blink timer again after the next onStart binds.
        if (blinkTimer != null && timeCurrentView != null) {
            // Stopping the timer could leave the time hidden mid-blink, so it is forced visible.
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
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

        // Clearing the title view makes updatePlaybackUi refresh the title after the next start.
        // Without the seek bar, position updates only change the time text until a Stopped
        // broadcast looks it up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no toolbar colour was found, leaving the control bar background unchanged; the
        // text colour is passed on either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A named preferences file for shuffle and repeat modes, separate from the activity-private
     * getPreferences(0) file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlevan.usanews.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preference order: the saved PLAYLIST_MODE, then this screen's playlist, then the service,
     * then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException on a saved name that no longer
     * matches a constant.
     */
    private Playlist.ShuffleMode getPlaybackShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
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
     * Scrolls to the row stored by savePlaybackState, or to the top when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first completely visible row is stored; NO_POSITION, as for an empty list, is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True only when the service holds a playlist that isSamePlaylist matches with this screen's;
     * most UI updates and every broadcast are gated on it.
     */
    private boolean isPlayingPlaylist() {
        boolean ret = false;
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())) {
            ret = true;
        }
        return ret;
    }

    private boolean canWriteSettings() {
        // From API 23 changing system sounds needs the user-granted write-settings access; earlier
        // versions need no check.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a null TelephonyManager is treated as available.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean available = telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return available;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The dialog leads to the system write-settings screen for this package, started with request
     * code 50 so onActivityResult can resume the pending ringtone request; cancelling drops it.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequestCode = type;
        pendingRingtoneType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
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
                        pendingPermissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Before handing a new playlist to the service, its current index is copied from the service:
     * the service playlist's index is trusted only if its item matches the service's current item,
     * otherwise the item is searched by identity and then by URI. A service playing an unrelated
     * playlist is left untouched.
     */
    private void attachPlaylist(Playlist attached) {
        if (audioService != null && attached != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(attached)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service index is 4 but that item no longer matches the
                    // playing one, and the playing item is found at 2 in the new list, the new
                    // list's current index becomes 2.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = attached.indexOf(serviceItem);
                            if (index == -1) {
                                index = attached.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (attached.isValidIndex(index)) {
                        attached.setCurrentIndex(index);
                    }
                }
                // Player state is copied so row indicators match the service; a service with no
                // playlist simply receives the new one.
                attached.playerState = audioService.getState();
            }
            audioService.setPlaylist(attached);
            audioService.playerType = 3;
        }
    }

    // True when the cached file with this name exists on disk.
    private boolean cacheFileExists(String fileName) {
        // False when the cache service is missing or the name is null or empty, so no file path is
        // built.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so quick repeated toggles replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The view is found lazily and stays cached; text is dropped silently when the layout has no
     * time view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void applyThemeColors(final int themeTextColor) {
        // -1 means read the primary colour of the toolbar theme; a theme attribute that does not
        // resolve keeps the current colour.
        if (themeTextColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getPrimaryColor(this, resId);
            }
        } else {
            textColor = themeTextColor;
        }

        // The tint falls back to the text colour and becomes the theme accent colour when the
        // theme resolves.
        tintColor = textColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getAccentColor(this, resId, textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN recolours the button icons to the text colour while keeping their shapes.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and a phone radio for ringtones. Each failure shows a toast and stops. Every caller
     * passes one of the three RingtoneManager types, so ringtoneTypeName never throws here.
     */
    private void setRingtoneFromItem(final int whichItem, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem currentItem = null;
        if (playlist.isValidIndex(whichItem)) {
            currentItem = playlist.getItem(whichItem);
        }
        if (currentItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (currentItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives the item, its asset folder and the type, and reports back
        // through the RINGTONE_SET or ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", currentItem);
        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setTitleText(String text) {
        // statusText is saved across recreation and compared with the no_track text by the state
        // broadcasts.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * The local current index moves even when nothing can play. Playback starts only when the
     * adapter has an item at the index and a service reference exists.
     */
    private void playTrack(int index) {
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

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // updatePlaybackUi sets the title only while this view is null, so clearing it makes
            // the new track's title appear.
            trackTitleView = null;
            // Without a live binding the same play intent is used to bind again;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the lower-case type followed by "_event", the same for every instance.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for
     * anything else.
     */
    private String ringtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Publishes a playlist shell with folder, modes and id to the manager without adding tracks
     * here, then sends EXPAND with the resource array ids, the file name and SAVE_AFTER_EXPANDING.
     * The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.ixlevan.usanews.Radio99656.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio99656_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio99656/radio_playlist_1";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio99656_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio99656_track_files);
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio99656_track_titles);
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99656_track_descriptions);
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio99656_track_types);
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99656_playlist.json");
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        showRefreshAction();
    }

    /**
     * Creates the adapter the first time, with this activity as context and both listeners, and
     * afterwards only swaps its playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio99656));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Same auto-play rule as onServiceConnected: whichever of the binding and the playlist
        // arrives second performs the single auto-play attempt.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean audioServiceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !audioServiceHasPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean audioServiceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !audioServiceHasPlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Before the options menu exists the request is only remembered, and onCreateOptionsMenu
     * applies it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag stops a later menu creation from showing a spinner that is no longer
        // wanted.
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service plays this playlist, so another screen's playback never
        // shows here.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String currentTitle = audioService.getNowPlayingText();
                    setTitleText(currentTitle);
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // Starts the once-a-second progress loop only while playing and only when the time
                // view exists.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static holder, so it is set just before the SAVE
     * intent.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.ixlevan.usanews.Radio99656.PlaylistManager.action.SAVE", null, this,
                Radio99656_PlaylistManager.class);
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99656_playlist.json");
        Radio99656_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Pause shows only when asked and the service holds this playlist; exactly one of the two
     * buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // Playing and Preparing stop the blink and show pause; Paused starts the blink and
                // shows play; Stopped resets seek bar and time and clears the title unless it is
                // already the no_track text.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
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
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String currentTitle = audioService.getNowPlayingText();
                            setTitleText(currentTitle);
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
                }

                // The list is redrawn after any state change so row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track text. While stopped, real text is
                // blanked instead unless the title already shows no_track; for example "Song"
                // arriving after a stop gives an empty title.
                String nowPlaying = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || (nowPlaying != null && nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTitleText(nowPlaying);
            } else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message.
                final String message = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }


    /**
     * Reconciles cache records with files on disk and with playback in the background, returning
     * whether any record changed so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio99656 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist taskPlaylist = activity.playlist;
            boolean changed = false;

            if (taskPlaylist != null && activity.audioCacheService != null) {
                boolean online = NetworkState.isConnected();
                boolean autoCache = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean onService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = onService ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nSize = activity.playlist.size();
                    for (int i = 0; i < nSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);

                                // A complete record is marked incomplete when offline or when its
                                // file is gone. A DOWNLOADED record becomes complete when online
                                // with the file present, and is otherwise reset to NONE.
                                if (cacheItem.complete) {
                                    if (!(online && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(uriString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uriString, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(uriString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when connected, but only
                                // downloadable non-live ones.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!onService || !sameItem)) {
                                    activity.audioCacheService.setCacheState(uriString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other state leaves
                            // the record as it is.
                            if (onService && sameItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setCacheState(uriString, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the completeness checks run; records that need no
                    // change are skipped so changed stays false for them.
                    int nSize = activity.playlist.size();
                    for (int i = 0; i < nSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (activity.audioCacheService.isTracked(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);

                                if (cacheItem.complete) {
                                    if (online && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uriString, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uriString, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(uriString, CacheItem.CacheState.NONE);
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
                if (activity.audioCacheService != null) {
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws the list.
            if (!isCancelled() && changed) {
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


    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED adopts the manager's playlist with repeat OFF and the saved shuffle mode,
            // attaches it to the service, shows it, saves it and refreshes the controls.
            if ("com.ixlevan.usanews.Radio99656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist;
                boolean attachService = false;

                // Computed before the playlist is replaced, so the service's playlist is compared
                // with the previous one.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        attachService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();
                newPlaylist = Radio99656_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (attachService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // restart the blink timer
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlevan.usanews.Radio99656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.ixlevan.usanews.Radio99656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist newPlaylist;
                boolean attachService = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        attachService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();
                newPlaylist = Radio99656_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);
                    refreshAdapter();

                    if (attachService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.ixlevan.usanews.Radio99656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usanews.Radio99656.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI, by hiding the spinner;
                // PlaylistStatus.valueOf throws on an unknown status name.
                String statusText = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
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


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
