/*
 * Runs a playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and sends
 * play, pause, stop, previous and next requests to a bound AudioService through intents. Loading,
 * expanding and saving the playlist run in Radio99677_PlaylistManager, which answers through local
 * broadcasts handled by PlaylistManagerReceiver; playback state and position come back through
 * AudioServiceReceiver and a one-second ticker. The playlist field, the bound audioService and the
 * autoPlayTrack and autoPlayPending flags are shared by onCreate, the service connection callback
 * and the receivers, so whichever of playlist load or service connection finishes last may start
 * the first track. Context menu actions set ringtone, notification or alarm sounds after settings
 * and storage permission checks, show track info through managed dialogs 2 and 3, share text, and
 * manage audio cache downloads. The player binding and all receivers are set up in onStart and
 * torn down in onStop.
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
 * The activity is its own click listener for the control buttons, and its own item click and
 * context menu listener for PlaylistAdapter, which refreshPlaylistView builds with this activity
 * in those roles.
 */
public class Radio99677 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * These keys name the entries in the saved instance state. onCreate reads them back with
     * literal strings, so each literal must match the value stored here.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static boolean defaultEnabled = true;
    /**
     * This helper is static and shared by every instance of the activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String mStatusText;
    private AudioService audioService;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean mCacheBound;

    /**
     * A string resource id for the app name, looked up in onCreate while still -1. Both share
     * paths use it for the fallback text when no track text can be built.
     */
    int fallbackSourceId = -1;
    /**
     * The pending permission type (1 ringtone, 2 notification, 3 alarm) and the playlist position
     * wait here across the rationale dialog, the system permission prompt and the write settings
     * screen. -1 means nothing is pending, and every outcome resets both fields.
     */
    private int mPendingPermissionType = -1;
    private int mPendingItemId = -1;
    /**
     * onStart refreshes this from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType mStreamMode = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created lazily by showToast and reused, so a new message replaces the one on screen.
     */
    private Toast toast = null;
    /**
     * Both colors keep this initial value until applyToolbarColors resolves a theme color or
     * receives one from the toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int resolvedColor = -536870913;
    /**
     * serviceBinding is raised before each bindService call, and serviceBound once the connection
     * arrives. onStop unbinds when either flag is set, and onStart skips binding while either is
     * set, so the player is never bound twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These feature flags decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private View trackInfoView;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Contents of the track info dialog. showTrackInfo fills these fields, onPrepareDialog copies
     * them into the dialog views, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running track info lookup. The progress dialog's cancel listener and onDestroy cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. A non-null value tells onPrepareDialog for dialog 3
     * which lookup to start, and it is saved as a parcelable so the lookup can resume after
     * recreation.
     */
    AudioItem pendingTrackInfo;
    /**
     * Compared against an item's URI by isNewTrackInfoHtml. It is volatile, so a write from any
     * thread is visible to the UI thread that reads it.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when the track resources describe an expandable playlist. In that case the playlist
     * comes from the manager's JSON file, and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. The first of
     * refreshPlaylistView or onServiceConnected that sees both a playlist and a service clears it,
     * and may start track 0.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingConfig;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu item existed.
     * onCreateOptionsMenu replays the request, and the flag is saved in the instance state.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate. Stays -1 when no default display is available.
     */
    private int displayRotation = -1;
    /**
     * A track index from the launching intent's AutoPlayTrack extra. It takes precedence over
     * autoPlayPending and is reset to -1 once it has been handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionState cacheLoader;
    /**
     * Receives the AudioService binding started in onStart or playTrackAt, then reconciles which
     * playlist the service holds with the activity's playlist before any auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is reached through the binder's serviceReference; every later
            // step checks audioService for null.
            Radio99677.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio99677.this.serviceBound = true;

            // Refreshes the title, time label and play and pause buttons as soon as a service is
            // available, before the playlists are reconciled.
            Radio99677.this.updateNowPlayingUi();
            // When the connection arrives while this playlist is paused, the time label starts
            // blinking, as it does on every pause.
            if (Radio99677.this.audioService != null && Radio99677.this.isPlayingThisPlaylist()
                    && Radio99677.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                // BlinkTimer runs blinkTask's runnable, which toggles the time label; the Playing
                // and Preparing broadcasts stop it again.
                if (Radio99677.this.blinkTask != null) {
                    Radio99677.this.blinkTask.start();
                }
            }

            // When the service already holds this same playlist, the activity adopts the service's
            // instance so the current index and player state match. When the service has no
            // playlist or an empty one, the activity hands over its own. A different non-empty
            // playlist in the service is left alone, so its playback continues.
            if (Radio99677.this.playlist != null && Radio99677.this.audioService != null) {
                Playlist servicePlaylist = Radio99677.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio99677.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio99677.this.playlist = servicePlaylist;
                        Radio99677.this.audioService.playerType = 3;
                        Radio99677.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio99677.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it receives this playlist with auto-play
                    // turned off; playback starts only through the auto-play checks below.
                    Radio99677.this.audioService.setPlaylist(Radio99677.this.playlist);
                    Radio99677.this.audioService.playerType = 3;
                    Radio99677.this.audioService.setAutoPlay(false);
                }

                // A specific track from the launching intent takes precedence over the generic
                // start from track 0. Both flags are cleared so a later reconnect does not restart
                // playback. As in refreshPlaylistView, a track starts only when the service is
                // stopped, or paused on a different playlist.
                boolean mayPlay = Radio99677.this.audioService.isStopped() || Radio99677.this.audioService.isPaused()
                        && !Radio99677.this.playlist.isSamePlaylist(Radio99677.this.audioService.getPlaylist());
                // In mayPlay, && binds tighter than ||. A stopped service may play; a paused
                // service may play only when it is paused on a different playlist; a playing
                // service never does. So opening the screen while this playlist is already playing
                // does not restart it.
                if (Radio99677.this.autoPlayTrack >= 0) {
                    if (mayPlay) {
                        Radio99677.this.playTrackAt(Radio99677.this.autoPlayTrack);
                    }
                    Radio99677.this.autoPlayTrack = -1;
                    Radio99677.this.autoPlayPending = false;
                } else if (Radio99677.this.autoPlayPending) {
                    if (mayPlay) {
                        Radio99677.this.playTrackAt(0);
                    }
                    Radio99677.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last value until
            // onDestroy sets it to null.
            Radio99677.this.serviceBound = false;
        }
    };
    /**
     * Connection for the audio cache service. On connect it selects audio_cache.dat and asks the
     * service to merge Radio99677_cache.dat into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio99677.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio99677.this.mCacheBound = true;
            Radio99677.this.audioCacheService.selectFile("audio_cache.dat");
            // Merging runs after selectFile, so the per-activity cache records end up in the
            // selected shared file.
            Radio99677.this.audioCacheService.mergeAndDeleteCache("Radio99677_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio99677.this.mCacheBound = false;
            // Losing the cache connection also drops cacheLoader, which depends on it.
            Radio99677.this.cacheLoader = null;
        }
    };
    /**
     * Null until the cache service is bound. The download, delete and play-after-download actions
     * fall back to startService intents for AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    // Toggles the visibility of the current time label on every tick
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio99677.this.currentTimeView != null) {
                if (Radio99677.this.titleBlinkVisible) {
                    // 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the label's
                    // space, so the controls row does not shift while the label blinks.
                    Radio99677.this.currentTimeView.setVisibility(0);
                } else {
                    Radio99677.this.currentTimeView.setVisibility(4);
                }

                Radio99677.this.titleBlinkVisible = !Radio99677.this.titleBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the time label from the service position once, then posts itself
     * again after 1000 ms while the service reports isPlaying. Any other state ends the chain.
     * updateNowPlayingUi starts it.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (Radio99677.this.audioService != null) {
                if (Radio99677.this.seekBar != null) {
                    int position = Radio99677.this.audioService.getPosition();
                    // A position of -1 means the service has none, so the label falls back to
                    // 0:00.
                    if (position != -1) {
                        Radio99677.this.seekBar.setProgress(position);
                        Radio99677.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio99677.this.seekBar.setProgress(position);
                        Radio99677.this.setCurrentTimeText("0:00");
                    }

                    if (Radio99677.this.audioService.isPlaying()) {
                        // The repost goes through the seek bar, or through the time label when
                        // there is no seek bar, so the callback runs on the UI thread.
                        Radio99677.this.seekBar.postDelayed(Radio99677.this.progressTicker, 1000L);
                    }
                    return;
                }

                int position = Radio99677.this.audioService.getPosition();
                if (position != -1) {
                    Radio99677.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio99677.this.setCurrentTimeText("0:00");
                }

                if (Radio99677.this.audioService.isPlaying()) {
                    Radio99677.this.currentTimeView.postDelayed(Radio99677.this.progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for one item. Example: title Song, artist Band, year 1999 and a
     * shareable URI give "Song (Band, 1999)", a space and the URI, wrapped by the listening_to
     * string. With an empty title, the URI alone is used; with neither, or for a null item, the
     * result is empty so callers can choose their own fallback.
     */
    private String buildListeningText(AudioItem item) {
        // A non-empty result is wrapped in the listening_to string; with no title and no URL, or
        // for a null item, it is empty.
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

                // Details go in parentheses in the order artist, album, year, separated by commas.
                // A missing one is skipped without leaving an empty slot, so title, album only and
                // year give "title (album, year)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                // The URI is appended only when the item reports a shareable URI.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Wrapping happens only for non-empty text, so callers can test the result for length 0.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Sets a ringtone, notification or alarm sound once the storage write permission is granted.
     * If it is granted, the sound is set at once. Otherwise a rationale dialog or the system
     * prompt runs first, with the permission type as request code so onRequestPermissionsResult
     * can resume.
     */
    private void setRingtoneWithPermission(int permissionType, int itemId) {
        this.mPendingPermissionType = permissionType;
        this.mPendingItemId = itemId;
        // A result other than 0 (PERMISSION_GRANTED) means the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale dialog comes first only when Android asks for one; its OK button then
            // raises the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE. The negative button shares
                            // this listener, so it reaches the default branch and clears the
                            // pending request.
                            case -1:
                                ActivityCompat.requestPermissions(Radio99677.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio99677.this.mPendingPermissionType);
                                return;
                            default:
                                Radio99677.this.mPendingPermissionType = -1;
                                Radio99677.this.mPendingItemId = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio99677.this.mPendingPermissionType = -1;
                        Radio99677.this.mPendingItemId = -1;
                    }
                });
                return;
            }
            // Without a rationale, the system prompt opens directly. The pending fields stay set
            // for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }

        // Permission types 1 and 2 pass through as ringtone types; type 3 becomes 4, the alarm
        // type that ringtoneTypeName expects, since that method throws for 3.
        switch (permissionType) {
            case 1:
                this.setRingtoneFromItem(itemId, 1);
                break;
            case 2:
                this.setRingtoneFromItem(itemId, 2);
                break;
            case 3:
                this.setRingtoneFromItem(itemId, 4);
                break;
            default:
                break;
        }

        // The request completed immediately, so nothing stays pending.
        this.mPendingPermissionType = -1;
        this.mPendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to load Radio99677_playlist.json and passes maxAgeMillis
     * along with it. Callers pass one day (86400000 ms), or 0 when onCreate finds track info in
     * progress. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99677.PlaylistManager.action.LOAD", null, this, Radio99677_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99677_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Receives a lookup result and opens the track info dialog. The task and pending item are
     * cleared first, so a recreated activity does not restart the lookup.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfo = null;
        // Posting to the handler moves the dialog work onto the main thread.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog 3 before showing the info dialog 2.
                    Radio99677.this.removeDialog(3);
                    String shoutcastText;
                    // The empty metadata instance is compared by identity; with it, or with null,
                    // only the title and the item description are shown.
                    if (metadata != null && metadata != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a stream description, the title becomes the item title, a blank
                        // line and the description.
                        Radio99677.this.trackInfoTitle = metadata.getDescription().length() > 0
                                ? item.title + separator + separator + metadata.getDescription() : item.title;
                        // The stream block has one line each for status (online when status is
                        // non-zero), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcastText = new StringBuilder()
                                .append(Radio99677.this.getString(metadata.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(separator)
                                .append(Radio99677.this.getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                                .append(Radio99677.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(separator)
                                .append(Radio99677.this.getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(separator)
                                .append(Radio99677.this.getString(R.string.metadata_bitrate, metadata.bitrate))
                                .toString();
                    } else {
                        Radio99677.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Radio99677.this.trackInfoShoutcast = shoutcastText;
                    // Empty artist, album and year make onPrepareDialog hide those rows.
                    Radio99677.this.trackInfoArtist = "";
                    Radio99677.this.trackInfoAlbum = "";
                    Radio99677.this.trackInfoYear = "";
                    Radio99677.this.trackInfoDescription = item.description;
                    Radio99677.this.trackInfoScrollY = 0;
                    Radio99677.this.showingTrackInfo = true;
                    // showDialog(2) goes through onCreateDialog once and then onPrepareDialog,
                    // which reads the fields set above.
                    Radio99677.this.showDialog(2);
                    Radio99677.this.isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be a different object. The mode is stored under PLAYLIST_MODE, where getPlaylistMode reads
     * it, and the message is shown only when non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // commit writes the preference synchronously, so the next getPlaylistMode call already
        // sees the new mode.
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat mode through the service and on the activity's playlist, stores it under
     * REPEAT_MODE, and shows the message only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            // The service gets the mode through its setter, whereas the activity's playlist gets a
            // direct field write.
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons use clickListener, so callers tell OK from Cancel by the which argument. Back
     * or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is running on this activity's playlist; while
     * another playlist plays, this screen offers play.
     */
    private boolean shouldShowPauseButton(boolean playing) {
        return playing && this.isPlayingThisPlaylist();
    }

    /**
     * The buttons are looked up lazily, because the controls come from a ViewStub inflated in
     * onCreate.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = this.shouldShowPauseButton(playing);
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                // 8 is View.GONE and 0 is View.VISIBLE, so exactly one of play and pause takes up
                // space.
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * A null URL never counts as new. Otherwise the URL is new whenever it differs from
     * lastTrackInfoHtml.
     */
    private boolean isNewTrackInfoHtml(String url) {
        return url != null && !url.equals(this.lastTrackInfoHtml);
    }

    // Called from CacheSyncTask to check whether a cached file is present on disk
    private boolean isCached(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Opens the system screen that grants this app permission to modify system settings, with
     * request code 50. onActivityResult checks canWriteSettings and resumes with the pending type
     * and position.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemId) {
        this.mPendingPermissionType = permissionType;
        this.mPendingItemId = itemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        // The data URI names this app's package, so the settings screen opens on
                        // this app's entry.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                        Radio99677.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio99677.this.mPendingPermissionType = -1;
                        Radio99677.this.mPendingItemId = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio99677.this.mPendingPermissionType = -1;
                Radio99677.this.mPendingItemId = -1;
            }
        });
    }

    // Points the audio service at the freshly loaded playlist, keeping the current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist receives
        // the new one directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds a playlist that is not equal to the activity's, the
                // current position carries over only if it is the same playlist. A different
                // playlist returns early, so the service keeps playing it.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when its item is the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first by
                    // item and then by URI. Example: service index 3 matching the current item
                    // keeps 3; an index of -1 with the item found at 5 in the new list gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied, so the new playlist reports the same playing or
                // paused state as the one it replaces.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused so a new message replaces the one on screen instead of queueing.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Tints the play, pause and stop icons and colors the title and time text. -1 asks for the
     * primary color of the toolbar theme; any other value is used as given. onCreate passes -1 and
     * onToolbarSwatchReady passes the swatch text color.
     */
    private void applyToolbarColors(int color) {
        // If the theme attribute does not resolve, the previous primaryColor stays in use.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(this, themeRes);
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        // resolvedColor takes the theme's accent color, derived from the primary color, and keeps
        // the primary color when the theme cannot be resolved.
        this.resolvedColor = this.primaryColor;
        int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.resolvedColor = ThemeUtils.getAccentColor(this, themeRes, this.primaryColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN replaces the icon's color with the tint and keeps its shape.
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid position, a non-live
     * item and, for ringtones, telephony. The first failing check shows its own long toast and
     * stops. Otherwise SetRingtoneService receives the item, the playlist folder and the ringtone
     * type, and answers through broadcasts that SetRingtoneReceiver listens for.
     */
    private void setRingtoneFromItem(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemId)) {
                    item = this.playlist.getItem(itemId);
                }

                if (item != null) {
                    // A live stream has no file that could become a ringtone.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Type 1 is the phone ringtone, refused on devices without telephony;
                    // notification and alarm sounds are still allowed there.
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Selects the track in the playlist, hands the playlist to the service and sends a play intent
     * with TRACK_INDEX. Nothing is sent unless the adapter has an item at that position and a
     * service is bound. recyclerView must already be set, as onCreate does.
     */
    private void playTrackAt(int itemId) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(itemId) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", itemId);
            this.startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi, and later setTrackTitle,
            // look it up again and write the new title.
            this.trackTitleView = null;
            // When the player is not bound yet, it is bound with the same intent;
            // onServiceConnected then refreshes the UI instead of the direct call below.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, 1);
                return;
            }
            this.updateNowPlayingUi();
        }
    }

    /**
     * Keeps the text in mStatusText, which the instance state saves and the stop and now-playing
     * handlers compare with the no_track string, and writes it to the title view when that view
     * exists.
     */
    private void setTrackTitle(String text) {
        this.mStatusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names. Any other value, 3 for example,
     * throws IllegalArgumentException, which is why permission type 3 is turned into 4 before it
     * gets here.
     */
    private String ringtoneTypeName(int type) {
        int nameRes;
        if (type != 4) {
            switch (type) {
                case 1:
                    nameRes = R.string.ringtone;
                    break;
                case 2:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return this.getString(nameRes);
    }

    /**
     * Builds the string radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a playlist definition for the resource folder with the manager through the static
     * setter, then sends EXPAND with the resource arrays of track files, titles, descriptions and
     * types. The manager saves the result to Radio99677_playlist.json after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99677.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio99677_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio99677/radio_playlist_21";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // The definition must be registered before the EXPAND intent starts, so the manager has it
        // when the intent arrives.
        Radio99677_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99677_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99677_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99677_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99677_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99677_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner is stopped by the PLAYLIST_EXPANDED broadcast, or by an ERROR broadcast
        // carrying ERROR_EXPANDING.
        this.startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use and swapping the
     * playlist afterwards, restores the saved scroll position, and then runs the same auto-play
     * rules as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        // The adapter receives this activity as its context, item click listener and context menu
        // listener.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio99677));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            // A specific requested track wins over starting from track 0. When the service is
            // missing, no flag changes, so onServiceConnected can still run the auto-play later.
            if (this.autoPlayTrack >= 0) {
                boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing more to do.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrackAt(0);
                }
            }
            // The flag is cleared once a playlist and a service were both present, whether or not
            // a track started.
            this.autoPlayPending = false;
        }
    }

    /**
     * Audio settings live in the private preference file named com.ixlevan.usanews.AudioActivity
     * (mode 0), not in this activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ixlevan.usanews.AudioActivity", 0);
    }

    /**
     * The saved mode comes first, then the activity's playlist, then the service, and finally
     * SEQUENTIAL. A stored name that matches no ShuffleMode makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = this.getPrefs();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scroll position and player state use getPreferences(0), the activity's own private file. The
     * list index defaults to 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the player state
     * and current index when a playlist exists. onPause and the refresh action call it.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service holds the same
     * playlist. Most UI updates and every AudioServiceReceiver broadcast depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 no special permission was needed, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only phone type 0 (PHONE_TYPE_NONE)
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Compares the storage state with the constant "mounted" (Environment.MEDIA_MOUNTED).
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, the action view is expanded as the spinner. Otherwise
     * refreshInProgress remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }

    /**
     * Also clears the remembered request, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshInProgress = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. With a current track it sets the
     * time from the service position and posts the ticker while playing; without one it shows
     * 0:00. The play and pause buttons are updated in both cases.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is written only when no title view is cached yet, which playTrackAt
                // and onStop arrange by clearing it.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // The first tick comes one second later, and progressTicker keeps going while
                // playback lasts.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressTicker, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the activity's playlist to the manager through the static setter and then sends SAVE
     * for Radio99677_playlist.json. The setter must come first, because the manager saves whatever
     * it holds.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99677.PlaylistManager.action.SAVE", null, this, Radio99677_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99677_playlist.json");
        Radio99677_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are ignored; any other click plays the row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu only for a valid position. Each entry's group id selects its handler in
     * onContextItemSelected, and its item id is the row position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info entry, offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio99677_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent classes come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The ActivityHelper decides, with the argument "material", whether a parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write settings screen. If permission is now granted and
     * a request is pending, the ringtone flow resumes; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.mPendingPermissionType != -1 && this.mPendingItemId != -1) {
                    this.setRingtoneWithPermission(this.mPendingPermissionType, this.mPendingItemId);
                }
            } else {
                this.mPendingPermissionType = -1;
                this.mPendingItemId = -1;
            }
        }

        // Other request codes go straight to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play always hands this playlist to the service and starts its
     * current index, or 0 without a playlist. Previous and next go to the service only while it
     * plays this playlist; otherwise they move the playlist cursor and redraw the list without
     * starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    // The play intent names the service's own class and play action, so it reaches
                    // the already running service.
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // The same service check is repeated for next; without a playlist a no-playlist
                // toast is shown.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getPlaylistMode reports.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading a missing
                // playlist or mode as OFF.
                Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles row menu actions by group id, with the item id as the row position. Group 6 shows
     * track info, groups 1 to 3 set sounds, 4 shares, 11 to 13 and 19 manage cache downloads, 14
     * to 18 control playback, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Item id -1 carries no row position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Storing the item and showing dialog 3 makes onPrepareDialog start the lookup for it.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingTrackInfo = item;
                    this.showDialog(3);
                }
            }
            return true;
        }

        // When the system settings write permission is missing, the settings screen is requested
        // first; otherwise setRingtoneWithPermission checks the storage permission.
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares the row's listening text as plain text. When no text can be built, the app
            // name takes its place.
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.buildListeningText(item);
                            // An empty result from buildListeningText falls back to the app name.
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.fallbackSourceId))
                                    : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the item and plays it afterwards. A PLAY intent for AudioService carrying
            // the track index, playlist id, manager preference prefix, title and a pending
            // playlist load intent is wrapped in a PendingIntent and handed to the cache service.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the system treats them as distinct and one does not replace another.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent cacheHandoff = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                        cacheHandoff.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", itemId);
                        cacheHandoff.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            cacheHandoff.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        cacheHandoff.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99677_PlaylistManager.getPrefsPrefix());
                        if (title != null && !title.isEmpty()) {
                            cacheHandoff.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio99677_PlaylistManager.createLoadIntent(this, "Radio99677_playlist.json");
                        cacheHandoff.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The PendingIntents are created with flags 0, with no update or cancel
                        // flag.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, cacheHandoff, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent starts the service with the same auto-play
                            // PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent download = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.ixlevan.usanews.extra.FROM_URI", item.uri);
                                download.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                download.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(download);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only. Live streams and items that are not downloadable are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent download = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.ixlevan.usanews.extra.FROM_URI", item.uri);
                            download.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                            this.startService(download);
                        } else {
                            this.audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Resets the stored cache progress to 0. For the current track of the active playlist,
            // playback stops first. The list is redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Stopping the current track needs no cache service, but the progress reset
                    // does.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly through a bound cache service or with a DELETE
            // intent otherwise.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService == null) {
                            Intent delete = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.ixlevan.usanews.extra.FROM_URI", item.uri);
                            this.startService(delete);
                        } else {
                            this.audioCacheService.deleteFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved state, reads the
     * auto-play extras, and then loads the playlist through the manager or builds it from
     * resources. Binding and receivers wait for onStart, so results that arrive before then are
     * picked up later through the manager's current playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio99677_activity_title);
        // The control row comes from a ViewStub, which is why the button fields are looked up
        // lazily elsewhere.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            // If inflation returns nothing, the stub is hidden (8 is GONE).
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not resize the view itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Looked up only while still -1.
        if (this.fallbackSourceId == -1) {
            this.fallbackSourceId = AppUtils.getAppNameResId(this);
        }

        boolean trackInfoActive;
        // Restores the track info state saved by onSaveInstanceState. A pending lookup item also
        // marks track info as active.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // trackInfoActive then makes the playlist load below use a maximum age of 0.
            if (this.pendingTrackInfo != null) {
                trackInfoActive = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.mStatusText = savedInstanceState.getString("StatusText");
            // The saved status text goes back into the title view at once, before the service
            // reports anything.
            if (this.mStatusText != null) {
                this.setTrackTitle(this.mStatusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // An AutoPlayTrack extra asks for that track; -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-play applies only to a fresh launch that did not come from a notification, so a
        // rotation or a tap on the notification does not restart playback.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, the resources decide the path. An expandable
        // playlist is loaded from JSON; otherwise the playlist is built from the resource arrays
        // at once and shown.
        if (!Radio99677_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio99677_track_types, R.array.Radio99677_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Without track info in progress the stored playlist may be up to one day old
                // (86400000 ms); otherwise 0 is passed.
                this.refreshPlaylist(!this.showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // The fixed playlist uses the same folder, shuffle mode, repeat mode and id as
                // expandPlaylist, so isSamePlaylist matches both builds.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio99677/radio_playlist_21";
                Playlist.PlaylistExpander withResources = expander.addTracks(this, R.array.Radio99677_track_files,
                        R.array.Radio99677_track_titles, R.array.Radio99677_track_descriptions, R.array.Radio99677_track_types);
                withResources.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                withResources.shuffleMode = this.getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshPlaylistView();
            }
        } else {
            // A load already in progress will answer through the receiver registered in onStart.
            // On a fresh start only the expandable flags are computed here.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio99677_track_types, R.array.Radio99677_track_files);
            }

            // A running expansion puts the spinner back.
            if (Radio99677_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The window service gives the default display, whose rotation is kept in displayRotation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        this.applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track info view and 3 the lookup progress. Android
     * creates each once and calls onPrepareDialog before every show, and removeDialog drops them.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                // The inflated view is kept, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio99677.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio99677.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Cancelling the progress dialog cancels the lookup task and clears the pending
                // item, so no info dialog follows.
                ProgressDialog prog = new ProgressDialog(this);
                dialog = prog;
                prog.setMessage(this.getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Without a running task the cancel changes nothing.
                        if (Radio99677.this.trackInfoTask != null) {
                            Radio99677.this.trackInfoTask.cancel(true);
                            Radio99677.this.trackInfoTask = null;
                            Radio99677.this.pendingTrackInfo = null;
                            Radio99677.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Shows the share item always as an action (2 is SHOW_AS_ACTION_ALWAYS) or removes it. The
     * refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // shareMenuVisible starts true and nothing shown here changes it.
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is started now that the refresh item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and stops the blink timer, so neither calls back into a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfo = null;
        this.audioService = null;
        if (this.blinkTask != null) {
            this.blinkTask.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles options menu actions. Items it handles return true; others, including the shuffle
     * items, return false so the superclass sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expansion, so restoreListScroll can return to it
            // when the expanded playlist arrives.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the service's now-playing text when it has a current track,
            // plus the current item's URI when shareable. Otherwise it comes from the playlist's
            // current item; failing both, from the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.fallbackSourceId)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle items store the mode without a toast.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position on every pause, so restoreListScroll finds it after recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the track info fields and starts the lookup for dialog 3. Each info row
     * (heading, line and text) is shown with VISIBLE (0) when its value is non-empty and removed
     * with GONE (8) otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Without an active track info state or an inflated view there is nothing to fill.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                        : this.getString(R.string.track_has_no_title));
            }

            // The artist, album, year, stream and description rows repeat the same show-or-hide
            // pattern.
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (line != null) {
                    line.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (line != null) {
                    line.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(0);
                    // The saved scroll offset is restored only when the description row is shown.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted, so it runs after the dialog has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio99677.this.trackInfoScrollY);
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
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }
        } else if (dialogId == 3) {
            // Chooses a lookup by item kind: a stream info task for live streams, an asset task
            // for bundled files and a remote task for other URIs. Each stores itself in
            // trackInfoTask so a cancel can reach it.
            AudioItem item = this.pendingTrackInfo;
            if (item != null) {
                // For a live stream, a URI matching lastTrackInfoHtml skips the network lookup and
                // shows the title only.
                if (item.type.isLiveStream()) {
                    if (this.isNewTrackInfoHtml(item.uri)) {
                        this.pendingTrackInfo = item;
                        PlaylistResultListener listener = new PlaylistResultListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    // With empty metadata, showTrackInfo shows only the title and the description.
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                // Storing the item again keeps it in the saved state while the lookup runs.
                this.pendingTrackInfo = item;
                Radio99677LoadedCallback listener = new Radio99677LoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.trackInfoTask = task;
                    try {
                        String url = item.uri;
                        // The folder falls back to the same resource folder the playlist builders
                        // use.
                        String folder = this.playlist != null ? this.playlist.folder : "Radio99677/radio_playlist_21";
                        // With a non-empty folder the asset path is folder/uri; otherwise the bare
                        // URI is used.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                    }
                    return;
                }

                RemoteInfoTask task = new RemoteInfoTask(listener);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // A missing item posts an error runnable, so dialog 3 still gets an outcome.
            if (this.handler != null) {
                this.handler.post(new Radio99677ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the permission types sent by setRingtoneWithPermission; a granted
     * result sets the sound, with type 3 mapped to alarm type 4. Denial or any other code only
     * clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.mPendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.mPendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.mPendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, granted or not.
        this.mPendingPermissionType = -1;
        this.mPendingItemId = -1;
    }

    /**
     * For expandable playlists, returning to the activity refreshes ads and acts on the manager's
     * last status. EXPANDED runs the expansion again; SAVED reloads the file with a one-day
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio99677_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.refreshPlaylist(86400000L);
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
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the refresh flags and the status text under the KEY_ constants
     * that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending lookup item is saved only when present; onCreate treats its presence as track
        // info in progress.
        if (pendingTrackInfo != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfo);

        outState.putString(KEY_LAST_BAD7_HTML, lastTrackInfoHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        //region Track info
        if (showingTrackInfo) {
            // The scroll offset is read from the live view only while the dialog is showing;
            // otherwise no offset is stored and onCreate reads 0.
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        //endregion

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, mStatusText);
    }

    /**
     * Binds the player, registers the three local receivers and refreshes the now-playing UI. Each
     * registration happens only when its receiver field is null, and onStop clears those fields.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again each time the activity becomes visible.
        this.mStreamMode = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind already in flight is not repeated. The flag value 1 is
        // Context.BIND_AUTO_CREATE, which creates the service if needed.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }

        // Player broadcasts cover state, now-playing text, position, track changes and errors.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.Radio99677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99677.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // With a service already bound this shows the current state at once; otherwise
        // onServiceConnected does it.
        this.updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
     * unbinds the player, unregisters all receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // isSaving keeps a second SAVE request from starting while one runs.
        if (this.playlistExpandable && !Radio99677_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        // Cancelling asks the task to stop its loop, and onPostExecute then skips the list
        // refresh.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding also covers a bind still in flight, so onStart can bind again cleanly.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The title view and seek bar are looked up again later, so the next update writes fresh
        // values.
        this.trackTitleView = null;
        this.seekBar = null;
        // Stopping the spinner also clears refreshInProgress.
        this.stopRefreshSpinner();
    }

    /**
     * A swatch color other than -1 becomes the background of the controls row, and the text color
     * is handed to applyToolbarColors, where -1 means use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
     * reset repeat to OFF, apply the stored shuffle mode and sync the service. NOT_LOADED starts
     * an expansion. ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.ixlevan.usanews.Radio99677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is left alone when there is none, or when it holds a different
                // playlist. The check runs before this.playlist is replaced, so it compares
                // against the previous playlist.
                if (Radio99677.this.audioService == null
                        || Radio99677.this.audioService.getPlaylist() != null
                        && !Radio99677.this.audioService.getPlaylist().isSamePlaylist(Radio99677.this.playlist)) {
                    updateService = false;
                }

                // A loaded playlist always starts with repeat OFF and the shuffle mode from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio99677.this.getPlaylistMode();
                Playlist loaded = Radio99677_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio99677.this.playlist = loaded;
                    Radio99677.this.playlist.repeatMode = repeatMode;
                    Radio99677.this.playlist.shuffleMode = shuffleMode;
                    // Syncing copies the service's current position and state into the new
                    // playlist before the list is redrawn.
                    Radio99677.this.syncServicePlaylist(Radio99677.this.playlist);
                    Radio99677.this.refreshPlaylistView();
                    // The loaded playlist is saved back through the manager at once.
                    Radio99677.this.savePlaylist();
                    if (updateService) {
                        Radio99677.this.audioService.setPlaylist(Radio99677.this.playlist);
                        Radio99677.this.audioService.playerType = 3;
                    }

                    Radio99677.this.updateNowPlayingUi();
                    // A paused service on this playlist starts the time label blinking, as
                    // onServiceConnected does.
                    if (Radio99677.this.audioService != null && Radio99677.this.isPlayingThisPlaylist()
                            && Radio99677.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio99677.this.blinkTask != null) {
                            Radio99677.this.blinkTask.start();
                        }
                    }
                }
                return;
            }

            // Nothing was stored to load, so the playlist is built by expansion.
            if ("com.ixlevan.usanews.Radio99677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio99677.this.expandPlaylist();
                return;
            }

            // Expansion follows the same adopt-and-sync steps as loading but does not save, since
            // the EXPAND request already asked the manager to save.
            if ("com.ixlevan.usanews.Radio99677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio99677.this.audioService == null
                        || Radio99677.this.audioService.getPlaylist() != null
                        && !Radio99677.this.audioService.getPlaylist().isSamePlaylist(Radio99677.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio99677.this.getPlaylistMode();
                Playlist expanded = Radio99677_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio99677.this.playlist = expanded;
                    Radio99677.this.playlist.repeatMode = repeatMode;
                    Radio99677.this.playlist.shuffleMode = shuffleMode;
                    Radio99677.this.syncServicePlaylist(Radio99677.this.playlist);
                    Radio99677.this.refreshPlaylistView();
                    if (updateService) {
                        Radio99677.this.audioService.setPlaylist(Radio99677.this.playlist);
                        Radio99677.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                Radio99677.this.stopRefreshSpinner();
                return;
            }

            // Only ERROR passes this test; PLAYLIST_SAVED needs no action.
            if (!"com.ixlevan.usanews.Radio99677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usanews.Radio99677.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio99677.this.stopRefreshSpinner();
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
     * Mirrors player broadcasts into the controls. Every broadcast is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast about another playlist's playback must not touch this screen.
            if (!Radio99677.this.isPlayingThisPlaylist()) {
                return;
            }

            // Each state sets the buttons, blinking, seek bar and title, and the list is redrawn
            // afterwards so the rows show the new state.
            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so it must be one of the PlaybackState
                // names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio99677.this.audioService != null) {
                            Radio99677.this.setTrackTitle(Radio99677.this.audioService.getNowPlayingText());
                        }

                        Radio99677.this.updatePlayPauseButtons(true);
                        if (Radio99677.this.blinkTask != null && Radio99677.this.currentTimeView != null) {
                            Radio99677.this.blinkTask.stop();
                            Radio99677.this.currentTimeView.setVisibility(0);
                        }

                        if (Radio99677.this.seekBar != null) {
                            Radio99677.this.seekBar.setProgress(0);
                        }

                        Radio99677.this.setCurrentTimeText("0:00");
                        break;
                    // A stop resets the seek bar and time and clears the title, unless the title
                    // already shows the no_track text.
                    case Stopped:
                        if (Radio99677.this.seekBar == null) {
                            Radio99677.this.seekBar = (SeekBar) Radio99677.this.findViewById(R.id.seekbar);
                        }

                        if (Radio99677.this.seekBar != null) {
                            Radio99677.this.seekBar.setProgress(0);
                        }

                        Radio99677.this.setCurrentTimeText("0:00");
                        Radio99677.this.updatePlayPauseButtons(false);
                        if (Radio99677.this.blinkTask != null && Radio99677.this.currentTimeView != null) {
                            Radio99677.this.blinkTask.stop();
                            Radio99677.this.currentTimeView.setVisibility(0);
                        }

                        if (Radio99677.this.mStatusText != null
                                && !Radio99677.this.mStatusText.equals(Radio99677.this.getString(R.string.no_track))) {
                            Radio99677.this.setTrackTitle("");
                        }
                        break;
                    // updateNowPlayingUi also posts the progress ticker for the new playback.
                    case Playing:
                        Radio99677.this.updateNowPlayingUi();
                        Radio99677.this.updatePlayPauseButtons(true);
                        if (Radio99677.this.blinkTask != null && Radio99677.this.currentTimeView != null) {
                            Radio99677.this.blinkTask.stop();
                            Radio99677.this.currentTimeView.setVisibility(0);
                        }
                        break;
                    // Pausing starts the blink; playing, preparing and stopping stop it and leave
                    // the label visible.
                    case Paused:
                        Radio99677.this.updatePlayPauseButtons(false);
                        if (Radio99677.this.blinkTask != null) {
                            Radio99677.this.blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redrawing the list lets each row show the new playback state.
                RecyclerView.Adapter adapter = Radio99677.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The seek position extra defaults to 0 and moves the seek bar when there is one and
            // the time label in every case.
            if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio99677.this.seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    Radio99677.this.seekBar.setProgress(position);
                    Radio99677.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                Radio99677.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }

            // An empty or missing text shows no_track. A new text arriving while the service is
            // stopped blanks the title, unless the title already shows no_track.
            if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio99677.this.audioService != null
                            && Radio99677.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio99677.this.mStatusText != null
                            && !Radio99677.this.mStatusText.equals(Radio99677.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio99677.this.getString(R.string.no_track);
                }

                Radio99677.this.setTrackTitle(nowPlaying);
                return;
            }

            // Only ERROR passes this test. An error message replaces the title; TRACK_CHANGED
            // needs no action here.
            if (!"com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio99677.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the audio cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity must be set before execute, because doInBackground reads the playlist and
         * both services from it.
         */
        Radio99677 activity;

        /**
         * Walks every playlist item and reconciles cache records with the files on disk and the
         * player state. Returns true when any record changed. Cancellation is checked before each
         * item.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both onWifi and autoDownload come from NetworkState.isConnected().
                boolean onWifi = NetworkState.isConnected();
                boolean autoDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, an empty item stands in, so the
                    // current-track steps apply only to the active playlist.
                    AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // With a player bound, each tracked item is reconciled from its file and
                    // queued items may download. A PLAYING or STREAMING record on anything other
                    // than the active current track becomes STOPPED. The current track then takes
                    // STREAMING, PLAYING or PAUSED from the service.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A complete record stays complete only while onWifi holds and the
                                // file exists. A DOWNLOADED record becomes complete when both
                                // hold, and NONE otherwise.
                                if (cacheItem.complete) {
                                    if (!(onWifi && activity.isCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // A QUEUED item downloads only while autoDownload holds, and never
                                // for live streams or items that are not downloadable.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isCurrent)) {
                                    // Here a record showed playback for a track that is not the
                                    // active current one, so it is marked STOPPED.
                                    activity.audioCacheService.setCacheState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // A stopped player leaves the current item's record unchanged.
                            if (isActivePlaylist && isCurrent) {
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
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the completeness checks run; play states are left
                    // untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    if (onWifi && activity.isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && activity.isCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is boxed as a Boolean for onPostExecute; it stays false when the playlist
            // or cache service is missing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for a finished, uncancelled run that changed something and
         * while the RecyclerView exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
