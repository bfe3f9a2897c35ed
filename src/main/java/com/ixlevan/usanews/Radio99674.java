/*
 * Drives a radio-style audio screen: it lists tracks or streams, sends play, pause, stop, previous
 * and next requests to a bound AudioService, and keeps the title, elapsed time and play/pause
 * buttons in step with that service's broadcasts. The playlist is either built at once from
 * resource arrays or loaded and expanded by Radio99674_PlaylistManager, whose broadcasts replace
 * the playlist field and pass it to the player. onStart binds the service and registers three
 * local broadcast receivers, and onStop saves, unbinds and unregisters, so most callbacks first
 * check audioService and playlist for null. A launch-time auto-play waits until both the playlist
 * and the service connection exist, and whichever of the two arrives second starts it. Per-row
 * context menus add a track-info dialog, sharing, setting a track as ringtone, notification or
 * alarm sound after permission prompts, and download-cache actions.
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
 * The activity is its own click listener for the play, pause and stop buttons, and also the
 * item-click and context-menu listener for each PlaylistAdapter row, which is why
 * refreshPlaylistAdapter passes this three times to the adapter.
 */
public class Radio99674 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Fixed label that the base activity reads when it reports this screen to analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases the fixed label and adds a suffix, so the result is always "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Background colour of the controls bar, stored only when onToolbarSwatchReady receives a
     * value other than -1.
     */
    private int toolbarColor;
    /**
     * Starts at -1 and is filled once in onCreate from AppUtils.getAppNameResId; both share paths
     * pass it to AppUtils.getAppName to build the fallback text when no track text exists.
     */
    int defaultColor = -1;
    /**
     * True while managed dialog 2 (track info) should be on screen; its OK button and cancel both
     * clear it, it survives recreation through the bundle, and onPrepareDialog fills the dialog
     * only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated once for dialog 2; onPrepareDialog writes into it and
     * onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the track-info description; captured on save and reapplied by a posted
     * scrollTo so the restored dialog opens at the same place.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the text of the track-info dialog: showTrackInfo fills them, the
     * bundle carries them across recreation, and onPrepareDialog shows each section only when its
     * string is non-empty. showTrackInfo sets artist, album and year to "", so those sections are
     * hidden after a fresh fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showDialog(3), cleared when the result arrives
     * or the fetch fails or is cancelled. A non-null value restored in onCreate makes the playlist
     * load with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task; the progress dialog's cancel and onDestroy cancel it with interruption
     * allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isDifferentFromLastHtml when a live stream's info is requested; if the stream uri
     * equals it, no fetch runs and an empty info dialog is shown. volatile makes writes from
     * another thread visible to the UI thread.
     */
    volatile String lastFetchedHtml;
    /**
     * Last text passed to setTitleText; saved in the bundle, and compared with R.string.no_track
     * to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * True when the track resource arrays describe a playlist that must be expanded by the manager
     * service; it turns on saving in onStop and reloading or re-expanding in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; the first path that can
     * reach both service and playlist plays track 0 and clears it, unless autoPlayTrack takes
     * precedence.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is about to be recreated for a configuration change and reset in
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item shows progress through its action view; progressWhenReady remembers a
     * request made before the menu existed, and needRefreshAction decides whether the item stays
     * in the menu.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * The playlist the list shows; replaced by the manager's playlist on load or expand, or by the
     * service's instance when the service already holds a playlist with the same id.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; every caller
     * checks it for null because the connection is asynchronous.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Background cache reconciliation; onStop cancels it so a stopped activity gets no adapter
     * refresh.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    /**
     * Cleared together with cacheBound when the cache service disconnects.
     */
    private CacheConnectionState serviceProxy;
    /**
     * The three receivers below are registered with this manager in onStart and unregistered in
     * onStop; a non-null field means already registered, which stops a second registration.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A set-as-sound request parked while a permission prompt or the settings screen is up:
     * pendingRequestCode holds the menu type (1 ringtone, 2 notification, 3 alarm) and
     * pendingRingtoneType holds the track index; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused for every message, so a new message replaces the text of the one already
     * showing instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tint for the controls and the colour derived from it; both start at the same preset value
     * until applyToolbarColors replaces them.
     */
    private int textColor2 = 0xdfffffff;
    private int secondaryColor2 = 0xdfffffff;
    /**
     * serviceBound is set when the connection arrives; bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice before the callback, and onStop unbinds if either
     * is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate both which context-menu rows are added and whether a chosen row acts; the three sound
     * options start off and sharing starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Id of the managed progress dialog shown while track info is fetched; id 2 is the track-info
     * dialog itself.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private boolean titleBlinkVisible = false;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Each tick flips the elapsed-time view: with titleBlinkVisible false it hides the view and
     * sets the flag, and the next tick shows it again. It is started while paused; the Playing,
     * Preparing and Stopped broadcasts stop it and force the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // With no time view yet the tick does nothing and the flag does not flip, so blinking
            // resumes in the same phase.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Created with the activity, so it posts to the thread the activity was built on; task
     * callbacks use it to change dialogs from the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra; -1 means none, and it wins over
     * autoPlayPending when both are set.
     */
    private int autoPlayTrack = -1;
    /**
     * Shared helper used to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();
    private static boolean defaultEnabled = true;

    /**
     * Runs when AudioService binds: adopts or hands over the playlist, refreshes the now-playing
     * UI, restarts blinking if paused, and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder holds the service behind a reference whose get() can return null, so
            // audioService may still be null and the later checks allow for that.
            audioService = (AudioService) ((ServiceBinder)ibinder).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // A paused player on this playlist resumes the blinking time display after rotation or
            // a return to the screen.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                    titleBlinker.start();
            }
            // If the service already holds a non-empty playlist with the same id, the activity
            // adopts that instance so both share current index and modes; if the service has none
            // or an empty one it receives ours. A non-empty playlist with a different id is left
            // with the service.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() != 0) {
                    if (playlist.isSamePlaylist(playlist2)) {
                        playlist = playlist2;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (playlistadapter != null)
                            playlistadapter.setPlaylist(playlist2);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play must not interrupt anything: it is allowed when the service is
                // stopped, or paused on a different playlist. Example: paused on this same
                // playlist gives false, so the launch extra is consumed without playing.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both auto-play requests are cleared even when canAutoPlay is false, so they fire
                // at most once per launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if (autoPlayPending) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };
    /**
     * On connect the cache service is told to use "audio_cache.dat" first and then to merge the
     * per-screen file "Radio99674_cache.dat"; the calls are made in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            cacheService = (AudioCacheService) ((ServiceBinder)ibinder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio99674_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            serviceProxy = null;
        }
    };
    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so the loop ends on its own at pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // With a seek bar present the bar and the time text are both updated and the
                // repost goes through the bar; otherwise only the text is updated.
                if (seekBar != null) {
                    int i = audioService.getPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                // Without a seek bar the repost is scheduled on currentTimeView, which setTimeText
                // has just looked up.
                int j = audioService.getPosition();
                if (j != -1) {
                    setTimeText(TimeFormatter.format(j));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", album "A", artist "B", time "3:00"
     * gives "Song (A, B, 3:00)". With only an artist it gives "Song (B)". A shareable uri is
     * appended after a space. Without a title the uri alone is used. A non-empty result is wrapped
     * in R.string.listening_to; with neither title nor uri it is empty.
     */
    private String formatNowPlaying(AudioItem audioitem) {
        String nowPlaying = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String album = audioitem.album;
                String artist = audioitem.artist;
                // The third part of the text comes from the item's year field.
                String time = audioitem.year;
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasTime;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if (time != null && time.length() > 0)
                    hasTime = true;
                else
                    hasTime = false;
                String s2;
                if (hasAlbum || hasArtist || hasTime) {
                    s2 = title + " (";
                    if (hasAlbum) {
                        s2 = s2 + album;
                        if (hasArtist)
                            s2 = s2 + ", " + artist;
                        if (hasTime)
                            s2 = s2 + ", " + time;
                    } else
                    if (hasArtist) {
                        s2 = s2 + artist;
                        if (hasTime)
                            s2 = s2 + ", " + time;
                    } else
                    if (hasTime)
                        s2 = s2 + time;
                    s2 = s2 + ")";
                } else {
                    s2 = title;
                }
                nowPlaying = s2;
                // The shareable uri is only appended in this branch, after a title; the branch
                // below uses the raw uri whether or not it is shareable.
                if (audioitem.hasShareableUri()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying = nowPlaying + " ";
                    nowPlaying = nowPlaying + audioitem.uri;
                }
            } else {
                // Without a title the uri alone is used; with neither the result stays empty.
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = audioitem.uri;
            }
        }
        // An empty result is returned as "" so callers can swap in their own app-name text.
        String formatted = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
        return formatted;
    }

    /**
     * Needs external-storage write permission before setting a sound. Without it, it either shows
     * a rationale dialog or asks directly, using the menu type (1, 2 or 3) as the request code so
     * onRequestPermissionsResult can resume. With permission it maps type 1 to sound 1, 2 to 2 and
     * 3 to 4, the codes getSoundTypeName accepts, then clears the pending state. Example: alarm
     * type 3 calls setAsSound(index, 4).
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = trackIndex;
        // A result other than 0 (PackageManager.PERMISSION_GRANTED) means the permission is not
        // yet held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i) {
                        // Button -1 is DialogInterface.BUTTON_POSITIVE, which asks for the
                        // permission with the parked request code; -2 (negative) and any other
                        // value drop the pending request.
                        switch (i) {
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case -2:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio99674.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                        }
                    }
                    }, new DialogInterface.OnCancelListener(){
                        @Override
                        public final void onCancel(DialogInterface dialoginterface) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }

                    }
                );
                return;
            } else {
                // No rationale needed: ask straight away, with the menu type as request code.
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
                return;
            }
        }
        switch(ringtoneType) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
        }
        // Reached only after setAsSound has run; the early returns above keep the pending values
        // for the permission callback.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void loadPlaylistWithMaxAge(long l) {
        // Asks Radio99674_PlaylistManager to read the saved playlist file and accept it only if it
        // is no older than the given age in milliseconds; PlaylistManagerReceiver handles the
        // LOADED and NOT_LOADED broadcasts under this prefix, and NOT_LOADED leads to
        // expandPlaylist.
        Intent intent = new Intent("com.ixlevan.usanews.Radio99674.PlaylistManager.action.LOAD", null, this, Radio99674_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99674_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Fetch state is cleared at once, on the calling thread, so a later cancel or save does
        // not touch a finished task; the UI work below is posted to the handler.
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog so the next request builds
                    // a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String s;
                    // Compared by reference with the shared empty instance: no info leaves the
                    // stream-status text blank and the title without a description.
                    if (info == null || info == TrackInfo2.empty()) {
                        s = "";
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        // Each stat line is joined with the platform line separator. Example:
                        // description "Jazz" gives the title, two separators, then "Jazz".
                        String s1 = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0)
                            trackInfoTitle = item.title + s1 + s1 + info.getDescription();
                        else
                            trackInfoTitle = item.title;
                        // A status of 0 reads as offline and any other value as online.
                        s = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        s = s + s1 + getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
                        });
                        s = s + s1 + getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(info.peakListeners)
                        });
                        s = s + s1 + getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(info.maxListeners)
                        });
                        s = s + s1 + getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(info.bitrate)
                        });
                    }
                    trackInfoShoutcast = s;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Flag set before showDialog(2) because onPrepareDialog fills the dialog only
                    // while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
    }

    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String s) {
        // Applied to the activity's playlist and to the service's, which may be a different
        // object, so both agree at once.
        if (playlist != null)
            playlist.shuffleMode = shufflemode;
        Playlist playlist1;
        if (audioService != null)
            playlist1 = audioService.getPlaylist();
        else
            playlist1 = null;
        if (playlist1 != null)
            playlist1.shuffleMode = shufflemode;
        // commit writes synchronously, so getPlaylistMode reads the new value right away; menu
        // callers pass a null message and get no toast.
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) showToast(s);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        // The service gets the mode through setRepeatMode and the local playlist through its
        // field; the value is stored under "REPEAT_MODE".
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        // The same listener serves OK and Cancel and tells them apart by the which argument; the
        // cancel listener covers back-press and outside touches, which call neither button.
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    private void updatePlayPauseVisibility(boolean flag) {
        boolean flag1;
        // Pause is shown only when playing is requested and the service holds this activity's
        // playlist; in every other case play is shown, so another screen's playback never shows a
        // pause button here.
        if (flag && isPlaylistPlaying())
            flag1 = true;
        else
            flag1 = false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (flag1)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (flag1)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cachedFileExists(String s) {
        // False when the cache service is not bound or the name is null or empty; otherwise checks
        // that the cached file exists on disk.
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getFilePath(s)).exists();
    }

    private boolean isDifferentFromLastHtml(String s) {
        // True for any non-null uri unequal to lastFetchedHtml, including when that field is null.
        return s != null && !s.equals(lastFetchedHtml);
    }

    /**
     * Parks the request like setRingtoneWithPermission, then offers the system write-settings
     * screen for this app; it is opened with request code 50, and onActivityResult resumes through
     * setRingtoneWithPermission only if the permission is now held.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i) {
                        switch (i) {
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case -2:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                                startActivityForResult(intent, 50);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }

                }
        );
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            // Created once with empty text and reused; null or empty messages are ignored.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void setTimeText(String s) {
        // The view is looked up once and cached; onStop does not clear it.
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(s);
    }

    private void applyToolbarColors(int i) {
        int j;
        int l;
        int k;
        // -1 means take the theme's toolbar primary colour, or keep the current tint if the theme
        // attribute is missing; any other value becomes the tint directly.
        if (i == -1) {
            int i2 = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (i2 != 0) {
                j = ThemeUtils.getPrimaryColor(this, i2);
                textColor2 = j;
            } else {
                j = textColor2;
            }
        } else {
            j = i;
            textColor2 = j;
        }
        // The secondary colour defaults to the tint and is replaced by the theme's accent colour
        // when the attribute resolves.
        secondaryColor2 = textColor2;
        l = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (l != 0) {
            secondaryColor2 = ThemeUtils.getAccentColor(this, l, textColor2);
        }
        // The same tint goes on the play, pause and stop icons through SRC_IN filtering, and on
        // the title and time texts.
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(j, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if (imageview1 != null)
            imageview1.setColorFilter(j, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(j);
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if (textview1 != null)
            textview1.setTextColor(j);
        ImageView imageview2 = (ImageView)findViewById(R.id.stop);
        if (imageview2 != null)
            imageview2.setColorFilter(j, PorterDuff.Mode.SRC_IN);
    }

    private void setAsSound(int trackIndex, int type) {
        // Checks run in order: storage mounted, playlist present, valid index with an item, not a
        // live stream, and for type 1 a phone-capable device; each failure shows its own long
        // toast and starts nothing.
        if (isExternalStorageMounted()) {
            AudioItem audioitem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    audioitem = playlist.getItem(trackIndex);
                if (audioitem != null)
                {
                    if (audioitem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getSoundTypeName(type)
                        }), Toast.LENGTH_LONG).show();
                    else
                    if (!isPhoneCapable() && type == 1)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        // The work itself is done by SetRingtoneService, which gets the item, the
                        // playlist folder and the sound type; its result comes back as
                        // RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(type)
            }), Toast.LENGTH_LONG).show();
    }

    private void setTitleText(String s) {
        // Recorded even when the view is missing, so the text survives into the bundle.
        statusText = s;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(s);
    }

    private void playTrack(int i) {
        // The index is set on the playlist before it is handed to the service, so the service
        // starts on the chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(i);
        // Needs the adapter set by refreshPlaylistAdapter; with no adapter or item nothing is
        // sent.
        PlaylistAdapter playlistadapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioitem;
        if (playlistadapter != null)
            audioitem = (AudioItem) playlistadapter.getItem(i);
        else
            audioitem = null;
        // The service gets this playlist, player type 3 and auto-play off, then a PLAY intent with
        // the index through startService so playback outlives the binding.
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying look it up again and rewrite
            // the title for the new track.
            titleView = null;
            // If not yet bound, the same PLAY intent is used to bind, and the connection callback
            // refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private String getSoundTypeName(int i) {
        int resid;
        String name;
        // Only sound types 1, 2 and 4 are valid; any other value throws IllegalArgumentException,
        // so callers must map menu type 3 to 4 first.
        switch (i) {
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
            case 1:
                resid = R.string.ringtone;
                break;
            case 2:
                resid = R.string.notification_sound;
                break;
            case 4:
                resid = R.string.alarm_sound;
                break;
        }
        name = getString(resid);
        return name;
    }

    private void expandPlaylist() {
        // Unlike the non-expandable path in onCreate, no tracks are added here: an empty playlist
        // with folder, modes and the class name as id is registered with the manager first, and
        // the EXPAND intent carries the resource-array ids from which the manager builds it.
        Intent intent = new Intent("com.ixlevan.usanews.Radio99674.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99674_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.folder = "Radio99674/radio_playlist_18";
        playlistexpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistexpander.shuffleMode = getPlaylistMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistexpander.id = getClass().getName();
        Radio99674_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99674_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99674_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99674_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99674_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99674_playlist.json");
        // The manager is asked to save the expanded playlist to the same file that
        // loadPlaylistWithMaxAge reads.
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress on the refresh item stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        showRefreshItem();
    }

    private void refreshPlaylistAdapter() {
        if (playlistView == null) return;
        // The adapter is built once; later calls only swap the playlist into it.
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99674));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
            if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
        }
        // Scroll position is restored after each playlist change from the value saveListPosition
        // stored.
        restoreListPosition();
        // Auto-play runs here as well as in onServiceConnected because either the playlist or the
        // service may arrive last; without both there is nothing to do.
        if (playlist == null || audioService == null) return;
        // Same rule as on connect: play only if the service is stopped, or paused on another
        // playlist. The flags below are cleared whether or not playback starts.
        if (autoPlayTrack >= 0) {
            boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) playTrack(0);
        } else return;
        autoPlayPending = false;
    }

    private SharedPreferences getPrefs() {
        // A fixed preferences file, unlike the per-activity file that getPreferences uses for the
        // list position.
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixlevan.usanews.AudioActivity", Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        // A stored mode wins; Enum.valueOf throws IllegalArgumentException if the stored text is
        // not a ShuffleMode constant name.
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        // With nothing stored it falls back to the playlist's mode, then the service's, then
        // SEQUENTIAL.
        if (shuffleMode == null)
        {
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

    void restoreListPosition() {
        // Reads "listIndex", default 0, from this activity's own preferences.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int i = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(i);
        }
    }

    void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row; -1, when no row is fully visible, is saved as 0.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) i = 0;
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        // The player state and current track are saved too, whenever a playlist
                        // exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service holds the same playlist as this one (same id).
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean writeSettings = true;
        // Below API 23 no runtime grant exists, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= 23)
            writeSettings = Settings.System.canWrite(this);
        return writeSettings;
    }

    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE marks a device without telephony; with no TelephonyManager the
        // device counts as phone-capable.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            phoneCapable = false;
        return phoneCapable;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only when shared
        // storage can be read and written.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void showRefreshItem() {
        boolean flag;
        // Before the options menu exists there is no item to expand, so the request is remembered
        // and onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            flag = false;
        } else {
            flag = true;
        }
        progressWhenReady = flag;
    }

    private void hideRefreshItem() {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    void updateNowPlaying() {
        // Does nothing unless the service is playing this activity's playlist, so another screen's
        // playback never overwrites this UI.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the cached view is null, which is the first call
                // after start or after playTrack clears it.
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());
                // A position of -1 shows "0:00".
                int i = audioService.getPosition();
                String s;
                if (i != -1)
                    s = TimeFormatter.format(i);
                else
                    s = "0:00";
                setTimeText(s);
                // Starts the once-a-second updater only while playing and once the time view
                // exists.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The current playlist is registered with the manager before the SAVE intent is sent.
        Intent intent = new Intent("com.ixlevan.usanews.Radio99674.PlaylistManager.action.SAVE", null, this, Radio99674_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99674_playlist.json");
        Radio99674_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions, such as a row without a valid adapter position, are ignored.
        if (i < 0)
            return;
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
        // Each entry's group id is the action and its item id is the row index, which
        // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. With no item the header falls back to a generic title and no info entry is added.
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony; notification and alarm need only their flags.
            if (ringtoneAllowed && isPhoneCapable())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99674_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is asked of the shared helper with the "material"
        // argument.
        return parentResolver.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int i, int j, Intent intent) {
        // 50 is the code used when opening the write-settings screen; the result code is ignored
        // and the permission is checked directly.
        if ((i == 50)) {
            if (canWriteSettings()) {
                // Resumes only if a request is still parked; if the permission is still missing
                // the request is dropped.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id; clicks on unknown ids do nothing.
        if (view == null) return;
        Intent intent;
        int i = view.getId();
        // Play sends the current playlist and index (0 with no playlist) with player type 3
        // through startService; if the service is not bound the click does nothing.
        if(i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent1);
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent2);
            }
        } else if (i == R.id.prev)
        {
            // When the service plays this playlist the request goes to it; otherwise only the
            // local cursor moves and the list is redrawn, with no playback.
            if (isPlaylistPlaying()) {
                Intent intent3 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent3);
            } else if (playlist != null) {
                PlaylistAdapter playlistAdapter;
                playlist.moveToPrevious();
                playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
                if (playlistAdapter != null) playlistAdapter.notifyDataSetChanged();
                } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent4 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent4);
            } else if (playlist != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                if (playlistAdapter != null) playlistAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE from the stored mode, and toasts the new
            // state.
            Playlist.ShuffleMode shufflemode = getPlaylistMode();
            if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode repeatmode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatmode)
            {
                default:
                    return;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // The item id carries the row index; -1 marks an entry without a row, which the base class
        // handles.
        int i = menuitem.getItemId();
        if(i == -1) {
            return super.onContextItemSelected(menuitem);
        }
        int i1 = menuitem.getGroupId();
        AudioItem audioitem;
        // Group 6 only parks the item and shows dialog 3, whose onPrepareDialog starts the fetch.
        if(i1 == 6) {
            if (playlist != null) {
                audioitem = playlist.getItem(i);
                if(audioitem != null) {
                    pendingTrackInfoItem = audioitem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        } else {
            Intent intent = null;
            // Groups 1 to 3 ask for write-settings first and storage permission second; 4 shares;
            // 11 to 19 handle download, playback and cache actions for that row.
            switch(i1) {
                default:
                    return super.onContextItemSelected(menuitem);
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, i);
                        else
                            requestWriteSettingsPermission(1, i);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, i);
                        else
                            requestWriteSettingsPermission(2, i);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, i);
                        else
                            requestWriteSettingsPermission(3, i);
                    }
                    break;
                case 4:
                    if (shareAllowed){
                        if (playlist != null) {
                            audioitem = playlist.getItem(i);
                            if (audioitem != null) {
                                String listeningTo = formatNowPlaying(audioitem);
                                // With no title or uri the share text names the app instead.
                                if (listeningTo.length() == 0)
                                    listeningTo = getString(R.string.listening_to, new Object[] {
                                            AppUtils.getAppName(this, defaultColor)
                                    });
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Downloads a track and plays it when done: a PLAY intent for AudioService with
                // index, player type, playlist id, manager prefix and title is wrapped in a
                // PendingIntent and given to the cache, either directly or through a DOWNLOAD
                // intent with AUTOPLAY true.
                case 11:
                    if (playlist != null) {
                        AudioItem audioitem1 = playlist.getItem(i);
                        if ((audioitem1 != null) && (audioitem1.isDownloadable()) && (!audioitem1.type.isLiveStream())){
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), because PendingIntents whose intents match and
                            // whose codes match are shared, and the extras of an earlier one would
                            // be reused.
                            int j = RequestCodes.next();
                            Playlist playlist1 = playlist;
                            String title = audioitem1.title;
                            Intent audioIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", i);
                            audioIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                            if(playlist1 != null) {
                                audioIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", playlist1.id);
                            }
                            audioIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99674_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                            }
                            Intent loadintent = Radio99674_PlaylistManager.loadIntent(this, "Radio99674_playlist.json");
                            // The embedded load intent lets the receiver of the PLAY intent reload
                            // this playlist from "Radio99674_playlist.json".
                            audioIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadintent, 0));
                            PendingIntent pendingintent = PendingIntent.getService(this, j, audioIntent, 0);
                            if(pendingintent != null) {
                                // A bound cache service takes the job directly; otherwise
                                // AudioCacheService is started with the same data.
                                if(cacheService != null) {
                                    cacheService.queueDownload(audioitem1.uri, false, true, pendingintent);
                                }
                                else
                                {
                                    Intent intent2 = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioitem1.uri);
                                    intent2.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                    intent2.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", pendingintent);
                                    startService(intent2);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download without auto-play, only for downloadable tracks that are not live
                // streams.
                case 12:
                    if (playlist != null) {
                        AudioItem audioitem2 = playlist.getItem(i);
                        if (audioitem2 != null) {
                            if (audioitem2.isDownloadable() && !audioitem2.type.isLiveStream()){
                                if (cacheService == null){
                                    Intent intent1 = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent1.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioitem2.uri);
                                    intent1.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                                    startService(intent1);
                                } else {
                                    cacheService.downloadFile(audioitem2.uri);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one the choice does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioitem2 = playlist.getItem(i);
                        if (audioitem2 != null){
                            cacheService.cancelDownload(audioitem2.uri);
                        }
                    }
                    break;
                // Both groups simply play the chosen row.
                case 14:
                case 15:
                    playTrack(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                case 16:
                    if (audioService != null) {
                        if (playlist != null)
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null)
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                    }
                    break;
                // Resets the saved progress of the row to 0; if that row is playing now, playback
                // is stopped first, and the list is redrawn only when something changed.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean listupdateneeded = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(i), 0);
                                }
                                listupdateneeded = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(i), 0);
                                listupdateneeded = true;
                            }
                            if (listupdateneeded) {
                                PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
                                if (playlistAdapter != null)
                                    playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly or through a DELETE intent when the cache is
                // not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioitem2 = playlist.getItem(i);
                        if (audioitem2 != null){
                            if (cacheService == null){
                                Intent intent3 = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioitem2.uri);
                                startService(intent3);
                            } else {
                                cacheService.deleteFile(audioitem2.uri);
                            }
                        }
                    }
                    break;
            }
        }
        // Every decoded group reports the selection as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Setup order: controls stub, button wiring, list, restored state, launch extras, the
        // auto-play decision, then the playlist source; the playlist must be decided after
        // autoPlayPending because refreshPlaylistAdapter may play at once.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99674_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // With -1 (View.NO_ID) the inflated root keeps the id from its own layout; a failed
            // inflate hides the stub.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null) viewstub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        // The list uses a fixed size and a vertical LinearLayoutManager, which saveListPosition
        // and restoreListPosition use.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (defaultColor == -1) defaultColor = AppUtils.getAppNameResId(this);
        boolean flag2 = false;
        // Restores the state written by onSaveInstanceState, with the same keys.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastFetchedHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // True when a track-info fetch was in progress when the activity was torn down.
            flag2 = null != pendingTrackInfoItem;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored status goes straight back into the title view.
            if (statusText != null)
                setTitleText(statusText);
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        boolean flag3 = false;
        Intent intent = getIntent();
        // autoPlayTrack comes from the "AutoPlayTrack" extra, and a launch from a notification is
        // marked by "fromNotification".
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            flag3 = intent.getBooleanExtra("fromNotification", false);
        }
        boolean flag1;
        // Auto-play of track 0 only on a fresh, non-notification launch, so rotation or tapping
        // the playback notification never restarts playback.
        if (bundle == null && !flag3)
            flag1 = true;
        else
            flag1 = false;
        autoPlayPending = flag1;

        // If the manager is not already loading, the playlist is requested here; if it is, the
        // pending broadcast will deliver it.
        if (!Radio99674_PlaylistManager.isLoading(this))
        {
            boolean flag = Playlist.isExpandable(this, R.array.Radio99674_track_types, R.array.Radio99674_track_files);
            playlistExpandable = flag;
            if (flag)
            {
                needRefreshAction = true;
                long l;
                // A max age of 0 is used when a track-info dialog or fetch is being restored;
                // otherwise a non-zero age allows a recent saved copy.
                if (!showingTrackInfo && !flag2)
                    l = 0x5265c00L;
                else
                    l = 0L;
                loadPlaylistWithMaxAge(l);
            } else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio99674/radio_playlist_18";
                Playlist.PlaylistExpander playlistExpander = expander.addTracks(this,R.array.Radio99674_track_files,R.array.Radio99674_track_titles,R.array.Radio99674_track_descriptions,R.array.Radio99674_track_types);
                playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name as id lets isSamePlaylist match this list with the service's copy
                // in later instances of the screen.
                playlistExpander.id = getClass().getName();
                Playlist playlist = playlistExpander.build();
                this.playlist = playlist;
                refreshPlaylistAdapter();
            }
        } else
        {
            // While loading is already under way only a fresh start recomputes the flags; a
            // recreated activity keeps the restored ones.
            if (bundle == null)
            {
                boolean flag5 = Playlist.isExpandable(this, R.array.Radio99674_track_types, R.array.Radio99674_track_files);
                playlistExpandable = flag5;
                needRefreshAction = flag5;
            }
            // An expansion already running shows progress on the refresh item.
            if (Radio99674_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // Theme colours are applied now; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        // Managed dialogs: 2 is built once around trackInfoView and filled each time in
        // onPrepareDialog; 3 is the fetch progress dialog.
        switch(i) {
            default:
                return super.onCreateDialog(i);
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState reach the same view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i) {
                        showingTrackInfo = false;
                    }
                    }
                ).setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public final void onCancel(DialogInterface dialoginterface) {
                            showingTrackInfo = false;
                        }

                        }
                ).create();
            // Indeterminate progress while track info loads; its onPrepareDialog starts the fetch.
            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling stops the task and discards the dialog; with no task running
                        // cancel only closes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return ((Dialog) (progressdialog));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) with an icon, or removed when
        // sharing is off.
        if (shareMenuEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(2);
                if (menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that need it, and progress requested before
        // the menu existed is applied now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshItem();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class adds its own items to the same menu.
        boolean flag1 = super.onCreateOptionsMenu(menuinflater, menu, false);
        return flag1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout l = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ((LinearLayout) (l)));
    }

    @Override
    public void onDestroy() {
        // Cancels the running fetch and clears references so no callback writes into this activity
        // after it is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (titleBlinker != null)
            titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        // flag marks items handled here; unhandled ones, including both shuffle items, also go to
        // the base class.
        boolean flag = false;
        switch(menuitem.getItemId()){
            default:
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                flag = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // With a current track in the service, the text is its now-playing string unless
                // that is empty or the no_track string, plus a shareable uri; without one it is
                // built from the playlist's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, new Object[] {
                                title
                        });
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.hasShareableUri())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + audioitem.uri;
                    }
                } else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                // Empty text falls back to a line naming the app, so the share always has content.
                String listeningTo = nowPlaying;
                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, new Object[] {
                            AppUtils.getAppName(this, defaultColor)
                    });
                Intent intent1 = new Intent("android.intent.action.SEND");
                intent1.setType("text/plain");
                intent1.putExtra("android.intent.extra.TEXT", listeningTo);
                startActivity(intent1);
                flag = true;
                break;
            // Shuffle items change the mode silently, with a null message.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    flag = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    flag = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    flag = true;
                }
                break;
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                flag = true;
                break;
            // Saves the scroll position before expanding so it can be restored when the new
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                flag = true;
                break;
        }
        if (!flag)
            flag = super.onOptionsItemSelected(menuitem);
        return flag;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position on every pause so a later restore or refresh can bring it
        // back.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        // Runs before each display of a managed dialog: case 2 fills the info view and case 3
        // starts the fetch.
        switch(i){
            case 2:
                // Each section's heading, divider and text are shown or hidden together, depending
                // on whether its string is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textview != null) {
                        String s2;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            s2 = trackInfoTitle;
                        else
                            s2 = getString(R.string.track_has_no_title);
                        textview.setText(s2);
                    }
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View view1 = trackInfoView.findViewById(R.id.artist_line);
                    TextView textview1 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (view1 != null) view1.setVisibility(View.VISIBLE);
                        if (textview1 != null) {
                            textview1.setText(trackInfoArtist);
                            textview1.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (view1 != null) view1.setVisibility(View.GONE);
                        if (textview1 != null) textview1.setVisibility(View.GONE);
                    }
                    View view2 = trackInfoView.findViewById(R.id.album_heading);
                    View view3 = trackInfoView.findViewById(R.id.album_line);
                    TextView textview2 = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view2 != null) view2.setVisibility(View.VISIBLE);
                        if (view3 != null) view3.setVisibility(View.VISIBLE);
                        if (textview2 != null) {
                            textview2.setText(trackInfoAlbum);
                            textview2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view2 != null)
                            view2.setVisibility(View.GONE);
                        if (view3 != null)
                            view3.setVisibility(View.GONE);
                        if (textview2 != null)
                            textview2.setVisibility(View.GONE);
                    }
                    View view4 = trackInfoView.findViewById(R.id.year_heading);
                    View view5 = trackInfoView.findViewById(R.id.year_line);
                    TextView textview3 = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view4 != null) view4.setVisibility(View.VISIBLE);
                        if (view5 != null) view5.setVisibility(View.VISIBLE);
                        if (textview3 != null) {
                            textview3.setText(trackInfoYear);
                            textview3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view4 != null) view4.setVisibility(View.GONE);
                        if (view5 != null) view5.setVisibility(View.GONE);
                        if (textview3 != null) textview3.setVisibility(View.GONE);
                    }
                    View view6 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View view7 = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textview4 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view6 != null) view6.setVisibility(View.VISIBLE);
                        if (view7 != null) view7.setVisibility(View.VISIBLE);
                        if (textview4 != null) {
                            textview4.setText(trackInfoShoutcast);
                            textview4.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view6 != null)
                            view6.setVisibility(View.GONE);
                        if (view7 != null)
                            view7.setVisibility(View.GONE);
                        if (textview4 != null)
                            textview4.setVisibility(View.GONE);
                    }
                    View view8 = trackInfoView.findViewById(R.id.description_heading);
                    View view9 = trackInfoView.findViewById(R.id.description_line);
                    TextView textview5 = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view8 != null)
                            view8.setVisibility(View.VISIBLE);
                        if (view9 != null)
                            view9.setVisibility(View.VISIBLE);
                        if (textview5 != null) {
                            textview5.setText(trackInfoDescription);
                            textview5.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the content
                            // height is known.
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null)
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (view8 != null)
                            view8.setVisibility(View.GONE);
                        if (view9 != null)
                            view9.setVisibility(View.GONE);
                        if (textview5 != null)
                            textview5.setVisibility(View.GONE);
                    }
                }
                break;
            // Chooses the fetch by item kind: live stream, bundled asset, or remote file; each
            // path stores the task so cancel and onDestroy can reach it.
            case 3:
                final AudioItem audioitem = pendingTrackInfoItem;
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        // A stream uri equal to lastFetchedHtml gets an empty info dialog without
                        // a network fetch.
                        if (isDifferentFromLastHtml(audioitem.uri)) {
                            pendingTrackInfoItem = audioitem;
                            StreamInfoTask.Listener streamListener = new Radio99674PlaylistListener(this, audioitem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {
                                audioitem.uri
                            });
                        } else {
                            // The empty info shows only the title and clears the fetch state.
                            showTrackInfo(audioitem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioitem;
                        TrackInfoCallback fileListener = new Radio99674TrackInfoCallback(this, audioitem);
                        // Bundled tracks are opened from the app's assets through a file
                        // descriptor.
                        if (audioitem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String s7 = audioitem.uri;
                                // Asset path is folder plus "/" plus uri. Example: folder
                                // "Radio99674/radio_playlist_18" and uri "a.mp3" give
                                // "Radio99674/radio_playlist_18/a.mp3"; an empty folder leaves the
                                // uri alone.
                                String s8 = playlist != null ? playlist.folder : "Radio99674/radio_playlist_18";
                                if (s8 != null && !"".equals(s8))
                                    s7 = s8 + "/" + s7;
                                AssetFileDescriptor assetfiledescriptor = getAssets().openFd(s7);
                                AssetFileDescriptor aassetfiledescriptor[] = new AssetFileDescriptor[1];
                                aassetfiledescriptor[0] = assetfiledescriptor;
                                assetInfoTask.execute(aassetfiledescriptor);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Radio99674ShowTrackInfo(this, audioitem));
                            }
                        } else {
                            // Anything else is fetched from its uri in the background.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileListener);
                            trackInfoTask = remoteInfoTask;
                            String s5 = audioitem.uri;
                            remoteInfoTask.execute(new String[] {
                                s5
                            });
                        }
                    }
                } else
                if (handler != null)
                    handler.post(new Radio99674ToastFailure(this));
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[]) {
        // Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to sound types 1, 2
        // and 4; the request runs only if the first result is 0 (PERMISSION_GRANTED).
        switch(i) {
            default:
                super.onRequestPermissionsResult(i, as, ai);
                break;
            case 1:
                if (ai.length > 0 && ai[0] == 0)
                    setAsSound(pendingRingtoneType, 1);
                break;
            case 2:
                if (ai.length > 0 && ai[0] == 0)
                    setAsSound(pendingRingtoneType, 2);
                break;
            case 3:
                if (ai.length > 0 && ai[0] == 0)
                    setAsSound(pendingRingtoneType, 4);
                break;
        }
        // The parked request is cleared after every result, granted or not, and also for codes
        // handled by the base class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status expands again and
        // a SAVED status reloads with the max age, while other statuses leave things as they are.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playliststatus = Radio99674_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(0x5265c00L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved only when a fetch is running; onCreate treats its presence as
        // a fetch to resume.
        if (pendingTrackInfoItem != null) bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", this.lastFetchedHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Player type is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only once per start with a START intent and player type 3; bindRequested prevents
        // a second bind before the callback.
        if (!serviceBound)
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        // The three receivers are created and registered only if onStop cleared them.
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if (playlistReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.ixlevan.usanews.Radio99674.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.ixlevan.usanews.Radio99674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.ixlevan.usanews.Radio99674.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.ixlevan.usanews.Radio99674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.ixlevan.usanews.Radio99674.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
        }
        // Refreshes the now-playing UI right away if the service is already bound.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Radio99674_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds only after a bind was requested, and resets both flags so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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
        // Cached views are dropped so the next start looks them up again and rewrites the title.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        // A colour of -1 leaves the controls background unchanged; the second value becomes the
        // control tint, and -1 there means theme colours.
        if (i != -1) {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(j);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets the shared audio_main layout, which holds the stub, the list and the ad container
        // used in onCreate.
        setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            // Every broadcast is ignored unless the service plays this activity's playlist.
            if (!isPlaylistPlaying())
                return;
            String s1;
            PlaylistAdapter playlistadapter;
            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(s))
            {
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws
                // otherwise.
                s1 = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // Playing and Preparing stop blinking and show the pause button; Paused starts
                // blinking; Stopped resets the bar and time to 0 and stops blinking.
                switch (AudioService.PlaybackState.valueOf(s1))
                {
                    default:
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseVisibility(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            // 0 is View.VISIBLE, so blinking always ends with the time shown.
                            currentTimeView.setVisibility(0);
                        }
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(0);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(0);
                        }
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                }
                // The list is redrawn after every state change so the rows reflect the new state.
                playlistadapter = (PlaylistAdapter)playlistView.getAdapter();
                if (playlistadapter != null)
                    playlistadapter.notifyDataSetChanged();
            } else
            if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(s))
            {
                // The seek position goes to the bar when one exists and always to the time text.
                if (seekBar != null)
                {
                    int i = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setTimeText(TimeFormatter.format(i));
                } else
                {
                    int j = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(j));
                }
            } else
            if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                // Empty text becomes no_track; while stopped, new text is blanked unless the title
                // already shows no_track.
                s1 = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                if (s1 == null || s1.length() == 0)
                    s1 = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    s1 = "";
                setTitleText(s1);
            } else
            if (!"com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(s) && "com.ixlevan.usanews.broadcast.ERROR".equals(s))
            {
                // Only ERROR broadcasts reach this branch; TRACK_CHANGED and others cause no
                // change. The error message replaces the title when present.
                s1 = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (s1 != null)
                {
                    setTitleText(s1);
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
            String s = intent.getAction();
            boolean flag = "com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(s);
             if(!flag) {
                 "com.ixlevan.usanews.SetRingtoneService.ERROR".equals(s);
             }
        }
    }

    /**
     * Background pass that brings cache records in line with the disk and the player, returning
     * whether any record changed so onPostExecute redraws the list. host must be set before
     * execute, since every field is read through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {

        Radio99674 host;

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            Playlist hostPlaylist = host.playlist;
            boolean changed = false;
            if (hostPlaylist != null && host.cacheService != null)
            {
                // Storage and network state are read once per pass, not per track.
                boolean storageAvailable = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();
                // With a bound player the pass also fixes playback states; without one it only
                // checks completeness.
                if (host.audioService != null)
                {
                    boolean isCurrentPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When another playlist is loaded, currentItem is AudioItem.empty(), and
                    // isCurrentTrack only matters together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    changed = false;
                    // Cancellation is checked on every step, so onStop ends the pass early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = host.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (host.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = host.cacheService.getCacheItem(uri);
                                // A complete record whose file is missing, or whose storage is not
                                // mounted, is marked incomplete.
                                if (cacheItem.complete)
                                {
                                    if (!(storageAvailable && host.cachedFileExists(cacheItem.fileName)))
                                    {
                                        host.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED but incomplete record becomes complete if its
                                    // file exists, or goes back to NONE if not.
                                    if (storageAvailable && host.cachedFileExists(cacheItem.fileName))
                                    {
                                        host.cacheService.setComplete(uri, true);
                                    } else
                                    {
                                        host.cacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With a network connection, QUEUED records start downloading if
                                // the track is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        host.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    // A PLAYING or STREAMING record for a track the player is not
                                    // on is set to STOPPED.
                                    host.cacheService.setCacheState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused; any other player state leaves its record
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                CacheItem.CacheState newState;
                                if (host.audioService.isPlaying())
                                {
                                    if (host.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else
                                {
                                    if (!host.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                host.cacheService.setCacheState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    int count = host.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = host.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (host.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = host.cacheService.getCacheItem(uri);
                                // Same completeness rules as the first branch; records already in
                                // order are skipped without counting as a change.
                                if (cacheItem.complete)
                                {
                                    if (storageAvailable && host.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    host.cacheService.setComplete(uri, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && host.cachedFileExists(cacheItem.fileName))
                                    {
                                        host.cacheService.setComplete(uri, true);
                                    } else
                                    {
                                        host.cacheService.setCacheState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null)
            {
                AudioCacheService service = host.cacheService;
            }
            // The boolean is boxed to a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // The list is redrawn only when the pass changed something and was not cancelled.
            Boolean boolean1 = (Boolean)obj;
            if (!isCancelled() && boolean1.booleanValue() && host.playlistView != null)
            {
                RecyclerView.Adapter playlistadapter = host.playlistView.getAdapter();
                if (playlistadapter != null)
                    playlistadapter.notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's broadcasts: LOADED and EXPANDED install its playlist,
            // NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING status ends the
            // refresh progress.
            String s = intent.getAction();
            if ("com.ixlevan.usanews.Radio99674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
                // Worked out before the playlist field is replaced, because it compares the
                // service's playlist with the old one; true when the service has no playlist or
                // the same one.
                boolean flag = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatmode = getRepeatModeDefault();
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                // The manager's playlist gets repeat OFF and the stored shuffle mode before being
                // passed to the player.
                Playlist playlist1 = Radio99674_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // Called after the field is replaced, so applyPlaylistToPlayer works with the
                    // new list; refreshPlaylistAdapter may then auto-play.
                    applyPlaylistToPlayer(playlist);
                    refreshPlaylistAdapter();
                    // A loaded playlist is saved again right away.
                    savePlaylist();
                    // The service is switched to the new list only if it had no playlist or this
                    // one.
                    if (flag) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null)
                        titleBlinker.start();
                }
            }
            else
            if ("com.ixlevan.usanews.Radio99674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
                // No usable saved copy, so the playlist is built again by expansion.
                expandPlaylist();
            }
            else
            if ("com.ixlevan.usanews.Radio99674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
                // Same steps as LOADED, without saving, and always ending the refresh progress.
                boolean flag = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatmode = getRepeatModeDefault();
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist playlist1 = Radio99674_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    applyPlaylistToPlayer(playlist);
                    refreshPlaylistAdapter();
                    if (flag) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            }
            else
            if (!"com.ixlevan.usanews.Radio99674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
                    && "com.ixlevan.usanews.Radio99674.PlaylistManager.broadcast.ERROR".equals(s)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect.
                String s15 = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (s15 != null) {
                    switch (PlaylistStatus.valueOf(s15)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Passes a new playlist to the service while keeping the service's position, unless the
     * service holds an unrelated playlist, in which case nothing changes.
     */
    private void applyPlaylistToPlayer(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist playlistfromplayer = audioService.getPlaylist();
            if (playlistfromplayer != null) {
                // Callers assign the playlist field before calling, so this compares the player's
                // list with the new one; only a different object with the same id needs its index
                // carried over.
                if (!playlistfromplayer.equals((Object) playlist)) {
                    if (!playlistfromplayer.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the player is on selected in the new playlist
                    int index = playlistfromplayer.getCurrentIndex();
                    // The player's index is trusted only if it still points at the player's
                    // current item; otherwise the item is found in the new list by identity, then
                    // by uri. Example: the item at index 2 in the old list is at index 5 in the
                    // new one, so 5 is selected.
                    if (index == -1 || !AudioItem.areSame(playlistfromplayer.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null) {
                            index = newPlaylist.indexOf(audioitem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioitem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied whenever the service had a playlist, so
                // saveListPosition stores the real state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or one with the same id; the service then
            // uses the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Repeat mode given to every loaded or expanded playlist: always OFF.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }
}
