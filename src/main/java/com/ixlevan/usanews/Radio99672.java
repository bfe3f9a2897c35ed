/*
 * Shows a radio playlist in a list with play, pause and stop controls, and runs playback through a
 * bound AudioService by sending it intents that carry a track index. The playlist is built
 * straight from resource arrays, or, when those arrays make it expandable, by
 * Radio99672_PlaylistManager. That manager loads, expands and saves the playlist in a background
 * service and hands the result back through a static slot, which is read when its local broadcast
 * arrives. onStart binds the audio service and registers three local receivers; onStop saves the
 * playlist, unbinds and unregisters them, so callbacks that touch audioService check it for null.
 * The activity's playlist and the service's playlist are matched with isSamePlaylist, and only
 * events for this playlist update the controls. Context menu entries lead to ringtone setting
 * through permission dialogs, sharing, caching actions and a track info dialog filled by
 * background tasks.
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

public class Radio99672 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean ENABLE_LOGGING = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Background colour of the controls bar, taken from the toolbar swatch in onToolbarSwatchReady
     * when one is given.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved under "StatusText" and restored in onCreate; the receivers compare it with the
     * no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold a reference after unbinding; callers check it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set only by cacheServiceConnection. While it is null the context menu actions fall back to
     * starting AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache pass; onStop cancels it and clears the field.
     */
    private Radio99672.CacheSyncTask cacheSyncTask;
    /**
     * Layout of the track info dialog, inflated once in createTrackInfoDialog and then read by
     * onPrepareDialog to fill it and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description inside the track info dialog, saved only while the dialog
     * is showing and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of the track info dialog so it can be rebuilt
     * unchanged after the activity is recreated; all are written to the saved state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog 3; non-null marks a fetch in
     * progress and is saved as "GettingTrackInfo" so a recreated activity can start it again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch for the track info dialog; cancelled when the progress dialog is cancelled and
     * in onDestroy, and cleared when showTrackInfo receives a result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url compared by isNewTrackInfoUrl for live streams; restored from the "LastBad7Html" key.
     * Being volatile, a write is seen by reads on other threads.
     */
    volatile String lastTrackInfoUrl;
    /**
     * True when the track resource arrays make the playlist expandable; then the playlist goes
     * through the playlist manager, is saved in onStop and is refreshed in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; consumed, and cleared, the
     * first time the service and playlist are both present, in refreshAdapter or
     * onServiceConnected.
     */
    private boolean startPlaybackOnLoad;
    /**
     * Set while a configuration change retains state and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose action view is expanded to show progress; null whenever the options
     * menu has not been built yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before the menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is available.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean refreshPending;
    /**
     * True while the track info dialog 2 is open; cleared by its OK button and by cancelling, and
     * saved so a recreated activity knows to reload.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnectionState serviceTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * String resource id of the app name, used for the fallback share text; -1 until onCreate
     * fills it.
     */
    int defaultSourceId;
    /**
     * Together with pendingRequestIndex, remembers the ringtone request code (1 to 3) and track
     * position across the permission dialogs and the system settings screen; -1 in both means no
     * request is pending.
     */
    private int pendingRequestType;
    private int pendingRequestIndex;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one already
     * created.
     */
    private Toast toast;
    /**
     * Tint for the player buttons and the text views; replaced by applyThemeColor.
     */
    private int themeColor;
    /**
     * Accent colour derived from themeColor in applyThemeColor, falling back to themeColor when
     * the toolbar theme cannot be resolved.
     */
    private int secondaryColor;
    /**
     * serviceBound is set by the connection callback; serviceBinding is set as soon as bindService
     * is called, so onStart does not bind a second time before the callback arrives. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private boolean titleVisible;
    /**
     * Created when the activity object is constructed and used to post dialog changes, so work
     * handed to it runs on the thread that created the activity.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the "AutoPlayTrack" launch extra; -1 means none, and it is reset to -1 once
     * used.
     */
    private int autoPlayTrack;
    private boolean unusedFlagPlaceholder;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Flips the elapsed time view between visible and invisible on each tick, which makes the time
     * blink while playback is paused.
     */
    private BlinkTimer titleBlinker;
    /**
     * Repeating task that moves the seek bar and elapsed time forward while the service plays.
     */
    private Runnable progressUpdater;

    /**
     * Sets defaults before onCreate runs. The connections and runnables built here capture this
     * activity instance, so a binding or posted task delivers to this object.
     */
    public Radio99672() {
        defaultSourceId = -1;
        pendingRequestType = -1;
        pendingRequestIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        themeColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareMenuEnabled = true;
        titleVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The service must return a ServiceBinder from onBind, or this cast throws.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceReference.get();
                serviceBound = true;
                // Runs before the playlist check so the controls show the service's state even
                // when the playlist has not loaded yet.
                syncPlaybackUi();
                // A paused session on this playlist is shown by blinking the elapsed time,
                // matching what the audio receiver does for the Paused broadcast.
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service holding a non-empty playlist keeps it unless it is the same
                    // playlist; a null or empty one is replaced by this activity's playlist in the
                    // else branch.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopt the service's copy when it holds the same playlist
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Sharing the service's object means the current index and state seen
                            // by the list are the ones the service updates.
                            playlist = servicePlaylist;
                            // Sets player type 3 and turns auto play off on the service, as every
                            // other place that hands it this playlist does.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service had nothing to play, so it gets this activity's playlist
                        // with the same player type and auto play setting.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // The AutoPlayTrack extra wins over the default start at track 0. The return
                    // skips the startPlaybackOnLoad branch, and both flags are cleared so a rebind
                    // never restarts playback. As in refreshAdapter, a track starts only if the
                    // service is stopped, or paused on a different playlist.
                    boolean mayPlay = audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // Example: launch with AutoPlayTrack 2 while the service is stopped plays
                    // track 2; with the service paused on this same playlist nothing starts and
                    // the paused session is kept.
                    if (autoPlayTrack >= 0) {
                        if (mayPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        startPlaybackOnLoad = false;
                        return;
                    }
                    if (startPlaybackOnLoad) {
                        if (mayPlay) {
                            playTrack(0);
                        }
                        startPlaybackOnLoad = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference, so code that checks
                // it for null can still reach the old service.
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                // Takes the service from the binder and then, in this order, selects the shared
                // "audio_cache.dat" file and passes this activity's own "Radio99672_cache.dat" to
                // mergeAndDeleteCache.
                audioCacheService = (AudioCacheService) binder.serviceReference.get();
                cacheServiceBound = true;
                String cacheFilename = "audio_cache.dat";
                audioCacheService.selectFile(cacheFilename);
                String toCacheFilename = "Radio99672_cache.dat";
                audioCacheService.mergeAndDeleteCache(toCacheFilename);
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Clearing serviceTask with the flag drops any cache connection state kept for the
                // lost service.
                cacheServiceBound = false;
                serviceTask = null;
            }
        };
        titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Does nothing until the time view has been looked up. titleVisible holds the
                // visibility to apply on this tick and is then inverted, so successive ticks
                // alternate.
                if (currentTimeView != null) {
                    int visibility;
                    if (titleVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(visibility);
                    titleVisible = !titleVisible;
                }
            }
        }
        );
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Position -1 means the service has no position; the bar then gets -1 and the text
                // shows "0:00".
                int position;
                if (audioService != null) {
                    if (seekBar != null) {
                        position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        // Posts itself again one second later only while the service is playing,
                        // so a pause or stop ends the loop without explicit removal.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    } else {
                        // Without a seek bar only the elapsed time text is kept up to date, and
                        // the loop is posted on the time view instead.
                        position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)". For a named item the uri follows after a space. With no title the uri alone is used.
     * Non-empty text goes through the listening_to format; with neither title nor uri the result
     * is empty.
     */
    private String buildListeningText(AudioItem trackItem) {
        // Stays empty when the item is null or has neither a title nor a uri, which makes the
        // method return an empty string.
        String listeningTo = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean validArtist =
                        (artist != null && artist.length() > 0);
                boolean validAlbum =
                        (album != null && album.length() > 0);
                boolean validYear =
                        (year != null && year.length() > 0);
                // Example: only album "B" and year "2001" give "Song (B, 2001)"; a title with no
                // artist, album or year stays bare, with no brackets.
                if (validArtist || validAlbum || validYear) {
                    title += " (";
                    if (validArtist) {
                        title += artist;
                        if (validAlbum) {
                            title += ", " + album;
                        }
                        if (validYear) {
                            title += ", " + year;
                        }
                    } else if (validAlbum) {
                        title += album;
                        if (validYear) {
                            title += ", " + year;
                        }
                    } else if (validYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A shareable uri is appended after a space, so the shared text carries the link
                // beside the title.
                if (trackItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
                listeningTo = title;
            } else {
                // An untitled item falls back to its uri alone, without the bracketed details.
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = trackItem.uri;
                }
            }
        }

        // An empty result is left empty so callers can substitute the app name instead.
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Stores the request code and track position first, because the dialog listeners and
     * onRequestPermissionsResult finish the request later from those fields. If storage write
     * permission is already granted the ringtone is set at once and the pending fields are
     * cleared.
     */
    private void requestRingtonePermission(int permissionCode, int pendingIndex) {
        pendingRequestType = permissionCode;
        pendingRequestIndex = pendingIndex;
        int checkedPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkedPermission != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown when the user has denied the permission before;
            // otherwise the system prompt is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it again.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is DialogInterface.BUTTON_NEGATIVE: the request is abandoned and
                            // the pending fields reset.
                            case -2: {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                return;
                            }
                            // -1 is DialogInterface.BUTTON_POSITIVE: the stored request code goes
                            // to the system prompt so onRequestPermissionsResult can map it back
                            // to a sound type.
                            case -1: {
                                ActivityCompat.requestPermissions(Radio99672.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                return;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                return;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Backing out of the rationale dialog abandons the request in the same way
                        // as the negative button.
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionCode);
            // The result arrives in onRequestPermissionsResult with permissionCode as its request
            // code.
            return;
        }
        // Request codes 1-3 map to ringtone, notification and alarm sound types 1, 2 and 4
        switch (permissionCode) {
            // setRingtoneFromTrack takes the sound type, not the request code, which is why code 3
            // becomes type 4.
            case 1: {
                setRingtoneFromTrack(pendingIndex, 1);
                break;
            }
            case 2: {
                setRingtoneFromTrack(pendingIndex, 2);
                break;
            }
            case 3: {
                setRingtoneFromTrack(pendingIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        // Reached only when the permission was already granted, so the request ends here.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist json, accepting a saved copy no
     * older than maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver; onCreate passes 0 when a track info dialog is
     * being restored.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("com.ixlevan.usanews.Radio99672.PlaylistManager.action.LOAD", null,
                        this, Radio99672_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99672_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Receives the result of a track info fetch. The fetch state is cleared at once, and the
     * dialog work is posted to the handler so it runs on the activity's thread: the progress
     * dialog 3 is removed and the info dialog 2 opened with fields built from trackItem and
     * trackInfo.
     */
    void showTrackInfo(final AudioItem trackItem,
                               final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing dialog 3 discards it, so the next
                    // showDialog(3) creates and prepares a fresh progress dialog.
                    removeDialog(3);
                    String shoutcast = "";
                    // TrackInfo2.empty() is compared by identity, so only that returned instance
                    // counts as no metadata.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Set up the track title
                        String description = trackItem.title;
                        // The description from the stream is placed under the title after a blank
                        // line, made of two line separators.
                        if (trackInfo.getDescription().length() > 0) {
                            description += lineSeparator + lineSeparator +
                                    trackInfo.getDescription();
                        }
                        trackInfoTitle = description;
                        // Set up the Shoutcast info
                        String onlineStatus;
                        // status is non-zero for a station reported as online.
                        if (trackInfo.status != 0) {
                            onlineStatus = getString(R.string.metadata_status_online);
                        } else {
                            onlineStatus = getString(R.string.metadata_status_offline);
                        }
                        // Builds one line each for online status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, joined by the platform
                        // line separator.
                        shoutcast = onlineStatus + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        // No stream metadata available
                        trackInfoTitle = trackItem.title;
                    }
                    // The dialog shows the stream metadata in the Shoutcast section
                    String empty = "";
                    // Only the Shoutcast section and the description can be non-empty here;
                    // artist, album and year are always blanked, so onPrepareDialog hides those
                    // sections.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = empty;
                    trackInfoAlbum = empty;
                    trackInfoYear = empty;
                    trackInfoDescription = trackItem.description;
                    // A new track always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    // Show the track info dialog
                    showingTrackInfo = true;
                    // The dialog is created once; each showDialog(2) calls onPrepareDialog, which
                    // copies the fields set above into its views.
                    showDialog(2);
                    isNewTrackInfoUrl(trackItem.uri);
                }
            });

        }
    }

    /**
     * Writes the mode to the activity's playlist, to the service's playlist when one is bound, and
     * to "PLAYLIST_MODE" in the shared audio preferences. getShuffleMode reads the preference
     * first, so the stored mode also applies to playlists built later. The toast is skipped for a
     * null or empty message, as the options menu passes.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stores the enum name, which getShuffleMode converts back with valueOf; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, stores its name under
     * "REPEAT_MODE" and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is playing this playlist;
     * play and pause are always shown in turn, never together. The views are looked up lazily
     * because onStop clears some cached views.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing) {
            if (isPlayingThisPlaylist()) {
                showPause = true;
            }
        }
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

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that the file at the path the service gives for that name exists.
     */
    boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * False for a null uri. While lastTrackInfoUrl is null, any non-null uri counts as new.
     */
    private boolean isNewTrackInfoUrl(String uri) {
        return (uri != null && !uri.equals(lastTrackInfoUrl));
    }

    /**
     * Stores the pending request and asks for confirmation. The positive button opens the system
     * screen for changing system settings for this package with request code 50, where
     * onActivityResult picks the request up again; every other outcome clears it.
     */
    private void requestWriteSettingsPermission(final int pendingType, final int pendingIndex) {
        pendingRequestType = pendingType;
        pendingRequestIndex = pendingIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2: {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                    }
                    case -1: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                        // The result comes back to onActivityResult under request code 50.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. When the service
     * holds another playlist that is not the same playlist, nothing changes. When it holds one
     * equal to the activity's playlist, only the player state is copied over before the hand-over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the one
                    // the service reports as current; otherwise the current item is looked up in
                    // newPlaylist, first as an item and then by uri.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service is playing the item at index 4 of its old copy
                            // and the reloaded list holds that item at index 2, so index becomes
                            // 2.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found stays -1, which fails this check, so newPlaylist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the list rows match what
                // is playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored. The toast is made once with empty text and reused
        // afterwards.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int rgbLight) {
        // -1 means use the primary colour of the resolved toolbar theme; when that theme cannot be
        // resolved, the current themeColor is kept. onToolbarSwatchReady can pass -1 as well.
        if (rgbLight == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeColor = ThemeUtils.getPrimaryColor(this, themeRes);
            }
        } else {
            themeColor = rgbLight;
        }

        // The accent colour starts equal to the theme colour so it has a value even when no
        // toolbar theme resolves.
        secondaryColor = themeColor;
        int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getAccentColor(this, themeRes, themeColor);
        }
        // Tints the play, pause and stop buttons and colours the title and elapsed time; each view
        // is skipped when the layout lacks it.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid
     * and the item is not a live stream, showing a toast for the first check that fails. The work
     * is then handed to SetRingtoneService. Type must be 1, 2 or 4, because getRingtoneTypeName
     * throws for any other value.
     */
    private void setRingtoneFromTrack(int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Check if the requested track is a live stream
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones can only be set on devices with telephony
                        if (hasTelephony() || type != 1) {
                            // The service gets the item, the playlist's asset folder and the sound
                            // type; its answer comes back on the broadcasts SetRingtoneReceiver is
                            // registered for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        // Looks the view up lazily, because onStop clears some cached views and the layout may
        // lack it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Makes trackIndex current in the activity's playlist, then starts the service with its play
     * action and the index. The item comes from the adapter, so nothing starts until
     * refreshAdapter has attached one; recyclerView must already be set by onCreate.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes syncPlaybackUi look it up again and write the
            // new now-playing text, since it only sets the title while the view is unknown.
            trackTitleView = null;
            // When not bound, the same intent is used to bind, and the connection callback later
            // runs syncPlaybackUi; when bound, the controls are synced at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept even when the title view is missing, so saved state and the receivers
        // see the last title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names and throws IllegalArgumentException for
     * any other type.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1: {
                return getString(R.string.ringtone);
            }
            case 2: {
                return getString(R.string.notification_sound);
            }
            case 4: {
                return getString(R.string.alarm_sound);
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventPrefix() {
        // Always returns "radio_event".
        String prefix = "Radio";
        return prefix.toLowerCase() + "_event";
    }

    /**
     * Stores an empty playlist shell with folder, shuffle mode from preferences, repeat OFF and
     * the class name as id in the manager's static slot, then asks the manager to fill it from the
     * four track resource arrays. SAVE_AFTER_EXPANDING makes the manager save the result, which is
     * why the PLAYLIST_EXPANDED handler does not save again. The refresh animation started here is
     * stopped by that handler or by ERROR_EXPANDING.
     */
    protected void expandPlaylist() {
        Intent intent =
                new Intent("com.ixlevan.usanews.Radio99672.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio99672_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio99672/radio_playlist_16";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name as id ties the built playlist to this screen, so isSamePlaylist checks
        // against the service can match it.
        expander.id = getClass().getName();
        Radio99672_PlaylistManager.setLoadedPlaylist(expander.build());
        // Resources containing the files, titles, descriptions and types of the tracks
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio99672_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio99672_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio99672_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio99672_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99672_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * row saved in "listIndex". With a bound service it then starts pending playback:
     * autoPlayTrack first, otherwise track 0 when startPlaybackOnLoad is set. Without a service
     * the flags stay set for onServiceConnected.
     */
    protected void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio99672);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // A track starts only when the service is stopped, or paused on another playlist.
            // Example: with the service paused on this same playlist nothing starts, so the user
            // can resume where they left off.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!matches) {
                        playTrack(autoPlayTrack);
                    }
                }
                // Clearing autoPlayTrack, and startPlaybackOnLoad below, means a later reload
                // never restarts playback.
                autoPlayTrack = -1;
            } else {
                if (!startPlaybackOnLoad) {
                    // Nothing is pending, so the flag is left as it is.
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!matches) {
                        playTrack(0);
                    }
                }
            }
            startPlaybackOnLoad = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A preferences file named for the audio activity rather than this class, opened in
        // private mode 0, so the stored shuffle and repeat modes are read by getShuffleMode here.
        return getSharedPreferences("com.ixlevan.usanews.AudioActivity", 0);
    }

    /**
     * The stored preference wins; without one the mode comes from the activity's playlist, then
     * the service, and finally defaults to SEQUENTIAL. A stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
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

    private void restoreScrollPosition() {
        // getPreferences(0) is this activity's own private file, written by savePlaybackState.
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int currentIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state name and current index, in the activity's preferences. Runs on every pause and before
     * a manual refresh, and does nothing while there is no layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Forces the time view visible after stopping, so the blinker never leaves the time hidden.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when the service or playlist is missing; otherwise true only when the service's
        // playlist is the same playlist per isSamePlaylist.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime permission for writing system settings, so the answer
        // is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Puts the seek bar and the elapsed time back to zero, looking the bar up if it is not cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean hasTelephony() {
        // Assumes telephony when the system offers no TelephonyManager; only PHONE_TYPE_NONE
        // counts as none.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The flag stays set when the menu does not exist yet, so onCreateOptionsMenu starts the
     * animation once refreshMenuItem is known.
     */
    private void startRefreshAnimation() {
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
    }

    /**
     * Clears the pending flag even when there is no menu item, so a later menu build does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. With a current track it writes the
     * title, only while the title view is not cached, and the elapsed time, and starts
     * progressUpdater one second later when playing; without a track the time reads "0:00". The
     * play and pause buttons are always updated.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // Set the track name
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Set the elapsed time
                int currentPosition = audioService.getPosition();
                String currentTimeText = "0:00";
                if (currentPosition != -1) {
                    currentTimeText = TimeFormatter.format(currentPosition);
                }
                setCurrentTimeText(currentTimeText);

                // Keep the elapsed time updated while playing
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the current playlist into the manager's static slot, then asks the manager to save it
     * to the playlist json; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.ixlevan.usanews.Radio99672.PlaylistManager.action.SAVE", null,
                        this, Radio99672_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99672_playlist.json");
        Radio99672_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // The position can be < 0 if the user taps the space below the last item
        if (position < 0) {
            return;
        }
        // The list position is the index into the playlist, because the adapter shows the playlist
        // in order.
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry carries the track position as its item id, which onContextItemSelected uses as
     * the playlist index. The ringtone entry also requires telephony, and track info is offered
     * only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Each sound or share entry appears only when its feature flag is on; ringtone,
            // notification and alarm start off and share starts on.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99672_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The helper decides reachability for the "material" style.
        return Radio99672.helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write settings screen. If writing is now allowed and
     * a request is pending, it goes on to the storage permission step; otherwise the request is
     * dropped. The parent always sees the result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestRingtonePermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop act through service intents and need a bound service. Previous and next
     * use the service only when it plays this playlist, otherwise they just move the list
     * selection. The shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts it at the playlist's current
                    // index, or at 0 when there is no playlist, with player type 3.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent =
                            new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                    int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause the current track
                    Intent intent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // Stop playback
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While another playlist or nothing is playing, previous only moves the
                // highlighted track in the list and redraws it; nothing is played.
                if (isPlayingThisPlaylist()) {
                    // Play the previous track
                    Intent intent =
                            new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingThisPlaylist()) {
                    // Play the next track
                    Intent intent =
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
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
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows which
                // one is now active.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF. The cycle is OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF; for example, a press while repeating one track
                // switches to repeating all.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track position set in onCreateItemContextMenu, and -1 means no track,
     * which goes to the parent. Group 6, track info, is handled in the else branch; the other
     * group ids select an action in the switch, and unknown groups go to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1: {
                        // Ringtone
                        if (ringtoneEnabled) {
                            // Setting a sound needs both the system settings write right and
                            // storage write permission, asked for in that order; each permission
                            // step continues to the next when granted.
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, id);
                            } else {
                                requestWriteSettingsPermission(1, id);
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Notification sound
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, id);
                            } else {
                                requestWriteSettingsPermission(2, id);
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Alarm sound
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, id);
                            } else {
                                requestWriteSettingsPermission(3, id);
                            }
                        }
                        break;
                    }
                    case 4: {
                        // Share
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                // Builds the text from the item's title, details and uri; an item
                                // with neither title nor uri falls back to the app name.
                                AudioItem trackItem = playlist.getItem(id);
                                if (trackItem != null) {
                                    String listeningText = buildListeningText(trackItem);
                                    if (listeningText.length() == 0) {
                                        listeningText = getString(R.string.listening_to,
                                                AppUtils.getAppName(this, defaultSourceId));
                                    }
                                    // Set up sharing
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                // The share sheet opens only when an intent was built; the missing
                                // playlist and missing item cases just show a toast.
                                startActivity(intent);
                            }
                        }
                        break;
                    }
                    case 11: {
                        // Download the track and play it when done
                        if (playlist != null) {
                            // Downloads the track and plays it when done. The play intent targets
                            // AudioService with the track index, player type 3, playlist id,
                            // manager key prefix, title when present and a PendingIntent that
                            // loads the saved playlist.
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio99672_PlaylistManager.getKeyPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio99672_PlaylistManager.createLoadIntent(this,
                                        "Radio99672_playlist.json");
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service queues the download directly;
                                    // otherwise an intent starts AudioCacheService with the uri,
                                    // auto play and the PendingIntent to fire when done.
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case 12: {
                        // Download the track
                        if (playlist != null) {
                            // Download without playback; the same downloadable, non-live checks
                            // apply, and the action goes through the bound service or a DOWNLOAD
                            // intent.
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Cancel the download
                        if (playlist != null && audioCacheService != null) {
                            // Cancelling needs the bound cache service; without it nothing
                            // happens.
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        // Start playback of the selected track
                        playTrack(id);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case 16: {
                        // Pause playback
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            // Pause and stop act only when the service is playing this playlist
                            // and the chosen row is its current track, so the menu on another row
                            // cannot stop unrelated playback.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }
                    case 17: {
                        // Stop playback
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }
                    case 18: {
                        // Release the track from the cache
                        if (audioService != null && playlist != null) {
                            // Resets the track's cache progress to 0, first stopping playback
                            // directly when the track is the one playing; the list is redrawn only
                            // when something changed.
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(id), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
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
                        // Delete offline data
                        if (playlist != null) {
                            // Deletion goes through the bound cache service, or a DELETE intent
                            // carrying the uri when it is not bound.
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem thisItem = playlist.getItem(id);
                if (thisItem != null) {
                    // Show track info
                    pendingTrackInfoItem = thisItem;
                    // Opening the progress dialog triggers onPrepareDialog, which starts the fetch
                    // for pendingTrackInfoItem.
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved dialog and refresh state,
     * reads the launch extras and then gets a playlist. An expandable playlist is requested from
     * the manager; otherwise it is built from the resource arrays and shown at once. While the
     * manager is already busy, only the flags and animation are restored. The theme colour is
     * applied last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99672_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep the id from their own layout, so findViewById
            // below finds the buttons inside them.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        // The layout must contain R.id.recycler; later code calls recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultSourceId == -1) {
            defaultSourceId = AppUtils.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // The keys read here match those written in onSaveInstanceState; a saved pending item
        // means the track info fetch must run again.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // -1 is the default when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launch sets it true; a relaunch from a notification or a recreation
        // with saved state sets it false, so neither restarts playback.
        startPlaybackOnLoad = savedInstanceState == null && !fromNotification;
        // When the manager is not busy, this activity starts the work itself.
        if (!Radio99672_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99672_track_types,
                    R.array.Radio99672_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the menu for expandable playlists.
                refreshPending = true;
                // Reload immediately when restoring a track info dialog, otherwise accept a day-old playlist
                refreshPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built in place from the four track arrays, with
                // shuffle from preferences, repeat OFF and the class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio99672/radio_playlist_16";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Radio99672_track_files,
                        R.array.Radio99672_track_titles,
                        R.array.Radio99672_track_descriptions,
                        R.array.Radio99672_track_types);
                tracksExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshAdapter();
            }
        } else {
            // After recreation, playlistExpandable and refreshPending already came from the
            // bundle, so they are only computed on a fresh start.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Radio99672_track_types,
                        R.array.Radio99672_track_files);
            }
            if (Radio99672_PlaylistManager.isExpanding(this)) {
                // Restarts the progress animation for an expansion that is still running.
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // The rotation is recorded once here.
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track info and 3 the progress shown while fetching. The activity creates
     * each once and keeps it, calling onPrepareDialog before every show; removeDialog discards one
     * so it is created again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                dialog = createTrackInfoDialog();
                return dialog;
            }
            case 3: {
                dialog = createGettingTrackInfoDialog();
                return dialog;
            }
            default: {
                break;
            }
        }
        return super.onCreateDialog(id);
    }

    private Dialog createTrackInfoDialog() {
        // The inflated view is kept in a field because onPrepareDialog fills it on every show.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title);
        AlertDialog.Builder builder2 = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Both OK and cancel clear the flag, so a closed dialog is not reopened after
                // recreation.
                showingTrackInfo = false;
            }
        });
        AlertDialog.Builder builder3 = builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
            }
        });
        return builder3.create();
    }

    private Dialog createGettingTrackInfoDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling while a fetch runs cancels the task, drops the pending item and removes the
        // dialog; with no task the dialog is simply cancelled.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    removeDialog(3);
                }
            }
        });

        return progressDialog;
    }

    /**
     * Share is kept on the action bar when enabled and removed otherwise. The refresh item is kept
     * only while refreshPending is set, and an animation asked for earlier starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns whatever the parent's inflater-based variant returns.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again once a delayed load is signalled.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels the fetch and drops the service reference before the activity is destroyed, and
        // stops the blinker so it no longer touches the view.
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

    /**
     * Items set handled to stop there; items left unhandled, including the two shuffle items, also
     * reach the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the list position before expanding, since refreshAdapter scrolls back to
                // the saved row once the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Each repeat item needs a playlist; without one it is passed to the parent.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String listeningTo = "";
                // With a current track, the share text uses the service's now-playing text unless
                // it is the no_track placeholder, then appends a shareable uri. Otherwise the
                // playlist's current item is described, and an empty result falls back to the app
                // name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, defaultSourceId));
                }
                // Set up sharing
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle items change the mode silently, with no toast.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop playback of the current track
                    intent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    // Stop is sent even when another playlist is playing.
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Unhandled items go to the parent.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position and playlist state current even if the
        // process is then killed.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * For dialog 2, copies the saved fields into the views, hiding each section with its heading
     * and divider when its text is empty. For dialog 3, starts the fetch suited to the pending
     * item's type, or posts an error runnable when there is none. It runs on every show, so each
     * showDialog(3) starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted because it must run after the text has been laid
                        // out; scrolling before that would have nothing to move.
                        if (scrollView != null) {
                            // Restore the saved scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == 3) {
            // Getting track info dialog
            final AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null) {
                // Live streams use StreamInfoTask only for a url not fetched last time; for a
                // repeat url the dialog opens with the empty TrackInfo2 instead.
                if (trackItem.type.isLiveStream()) {
                    if (isNewTrackInfoUrl(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;
                        // Set up a call to get Shoutcast info
                        StreamInfoTask.Listener trackInfoListener =
                                new Radio99672StreamInfoListener(this, trackItem);
                        // Get the track info
                        StreamInfoTask getStreamInfo =
                                new StreamInfoTask(trackInfoListener);
                        trackInfoTask = getStreamInfo;
                        getStreamInfo.execute(trackItem.uri);
                        return;
                    }
                    // Same url as last time; show what is known
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }
                pendingTrackInfoItem = trackItem;
                TrackInfoCallback trackInfoListener2 = new Radio99672TrackInfoCallback(this, trackItem);
                // Assets are opened from the playlist's folder, or the default folder when there
                // is no playlist. Example: folder "Radio99672/radio_playlist_16" and uri "a.mp3"
                // give the path "Radio99672/radio_playlist_16/a.mp3".
                if (trackItem.isAsset()) {
                    // Get asset track info
                    AssetInfoTask getAssetTrackInfo =
                            new AssetInfoTask(trackInfoListener2);
                    trackInfoTask = getAssetTrackInfo;
                    try {
                        String path = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : "Radio99672/radio_playlist_16";
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor assetFd = getAssets().openFd(path);
                        getAssetTrackInfo.execute(assetFd);
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and the dialog
                        // shown from the item alone, posted to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio99672ShowTrackInfoRunnable(this, trackItem));
                        }
                        return;
                    }
                }
                // Get remote track info
                RemoteInfoTask getRemoteTrackInfo =
                        new RemoteInfoTask(trackInfoListener2);
                // Any other item is looked up remotely by its uri.
                trackInfoTask = getRemoteTrackInfo;
                getRemoteTrackInfo.execute(trackItem.uri);
                return;
            }
            // Without a pending item there is nothing to load, for example after recreation, so
            // the progress dialog is removed and a toast says so. It is posted because the dialog
            // is still being prepared.
            if (handler != null) {
                handler.post(new Radio99672ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestRingtonePermission and map to sound types 1, 2 and 4, using
     * the position saved before the prompt. An empty result array means the prompt was cancelled.
     * The pending request is always cleared, unknown codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Only for expandable playlists. After an expansion it expands again; after a save it reloads,
     * accepting a copy up to one day old, 24*60*60*1000 = 86,400,000 ms. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio99672_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long millis = 24 * 60 * 60 * 1000;
                refreshPlaylist(millis);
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
        // Called only when the activity is recreated for a configuration change, so the flag marks
        // that case until the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate restores, under the same keys. The scroll offset is written only
     * while the track info dialog is showing, so otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    } // end onSaveInstanceState()

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start, so a changed preference applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a second onStart before the connection
        // callback cannot bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to the audio service
            Intent intent = new Intent("com.ixlevan.usanews.audio.action.START",
                    null, this, AudioService.class);
            // Binding with BIND_AUTO_CREATE creates the service if needed; the connection callback
            // then syncs the playlist and controls.
            intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once and cleared in onStop, which keeps
        // registration balanced across start and stop.
        if (audioServiceReceiver == null) {
            // Listen for updates from the audio service
            IntentFilter receiverFilter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Listen for ringtone status broadcasts
            IntentFilter receiverFilter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Listen for playlist updates
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.Radio99672.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99672.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99672.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Does nothing while audioService is null; otherwise updates the controls from the
        // service.
        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache pass,
     * unbinds and unregisters the receivers. The cached title view and seek bar are cleared so
     * they are looked up again on return.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio99672_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that has not connected yet, so a stop right after start
        // leaves no connection behind.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh view so a stopped screen shows no running progress.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour; the foreground is passed through, where -1 makes
        // applyThemeColor use the theme colour.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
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

    /**
     * Registered in onStart for the ringtone set and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action);
            }
        }
    } // end inner class SetRingtoneReceiver

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist is read from the
     * manager's static slot, gets repeat OFF and the stored shuffle mode, is matched with the
     * service and shown. A playlist that was not loaded triggers an expansion, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean activeStream = false;
            String action = intent.getAction();
            if ("com.ixlevan.usanews.Radio99672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // activeStream is true when the service has no playlist or the same one, so after
                // the reload it is given the new object.
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
                        activeStream = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio99672_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Set up the current playlist and ensure that its repeat and shuffle settings are correct
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing with the service before rebuilding the adapter lets the new playlist
                    // carry the service's current track and state into the list.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Only a loaded playlist is saved here; an expanded one was saved by the
                    // manager.
                    savePlaylist();

                    if (activeStream) {
                        // Restore the service playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // Make sure the current track's visual state matches the service's state
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Restores the blinking time for a session paused on this playlist.
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.ixlevan.usanews.Radio99672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load; expand the playlist instead.
                expandPlaylist();
                return;
            }
            if ("com.ixlevan.usanews.Radio99672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
                        activeStream = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio99672_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Set up the current playlist and ensure that its repeat and shuffle settings are correct
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (activeStream) {
                        // Restore the service playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation ends whether or not a playlist came back.
                stopRefreshAnimation();
                // No need to save; the playlist was saved as part of the expansion process.
                return;
            }
            if (!"com.ixlevan.usanews.Radio99672.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usanews.Radio99672.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    } // end inner class PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } // end inner class AudioCacheServiceReceiver

    /**
     * Handles the audio service's local broadcasts, ignoring every one while the service is not
     * playing this playlist, so another screen's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore events for other playlists
                return;
            }
            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; valueOf throws for any other
                // value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            // Preparing shows the new title and the pause button, stops any
                            // blinking and resets the position to zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Playback is starting over.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped resets the progress, shows play and blanks the title unless it
                        // already shows the no_track text.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing syncs the controls, which also restarts the progress loop, and
                        // shows pause.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        // Paused shows play and blinks the elapsed time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Each state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and is shown on the seek bar, when cached,
                    // and as elapsed time.
                    int seekPosition = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String resourceName = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a real text is replaced by blank,
                // unless the title already shows no_track. Example: stopped with the title "Song",
                // a new text "Song 2" leaves the title blank.
                if (resourceName == null || resourceName.length() == 0) {
                    resourceName = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        resourceName = "";
                    }
                }
                setTrackTitle(resourceName);
                return;
            }
            if (!"com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    } // end inner class AudioServiceReceiver

    /**
     * Background pass that reconciles cache records with the files on disk and with the player
     * state, then redraws the list if any record changed. The activity field must be set before
     * execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio99672 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean complete = false;

            // Nothing is done without a playlist and a bound cache service; the result then stays
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean isOnline = NetworkState.isConnected();
                boolean isWifiConnected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, itemMatches is computed against an empty
                    // item, and the branch that mirrors the player state also requires
                    // playlistMatches.
                    AudioItem playItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // The loop also stops early when the task is cancelled, as onStop does.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            boolean itemMatches = audioItem.isSameAs(playItem);
                            if (activity.audioCacheService.isTracked(trackUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(trackUri);
                                if (item.complete) {
                                    // Unpin items whose cached file is no longer available
                                    if (!(isOnline && activity.isCachedFileAvailable(item.fileName))) {
                                        // A complete record whose file is gone, or any complete
                                        // record while offline, is marked not complete.
                                        activity.audioCacheService.setComplete(trackUri, false);
                                        complete = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded record becomes complete when its file is
                                    // present and the device is online; otherwise it falls back to
                                    // NONE.
                                    if (isOnline && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setComplete(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    complete = true;
                                }
                                CacheItem.CacheState itemState = item.state;

                                // Queued tracks are downloaded only while connected, and only when
                                // downloadable and not a live stream.
                                if (isWifiConnected && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatches || !itemMatches)) {
                                    // A track that is no longer current is marked as stopped
                                    activity.audioCacheService.setCacheState(trackUri, CacheItem.CacheState.STOPPED);
                                    // A track still marked playing or streaming that is not the
                                    // current one is marked STOPPED.
                                    complete = true;
                                }
                            }
                            if (playlistMatches && itemMatches) {
                                // Mirror the player's state on the current track
                                CacheItem.CacheState toState;
                                // The current track mirrors the player: STREAMING or PLAYING while
                                // playing, PAUSED when paused; in any other state it is skipped
                                // with no change.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        toState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        toState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    toState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setCacheState(trackUri, toState);
                                complete = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run: complete records with a
                    // file while online are skipped, non-downloaded ones are skipped, and each
                    // remaining one is updated and counted.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(trackUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(trackUri);
                                if (item.complete) {
                                    if (isOnline && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(trackUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isOnline && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setComplete(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                complete = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // True when at least one record was changed, which tells onPostExecute to redraw.
            return complete;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateDisplay = (Boolean) result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled() && updateDisplay && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } // end inner class CacheSyncTask
}
