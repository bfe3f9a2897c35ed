/*
 * Implements a radio screen that lists a playlist's tracks, mirrors the state of a bound audio
 * playback service and forwards user actions to that service and to helper services. onCreate
 * either builds the playlist from resource arrays or asks a playlist manager service to load or
 * expand it; the manager's answer arrives as a local broadcast, and the receiver adopts the staged
 * result into the playlist field and the list adapter. onStart binds the audio service and
 * registers three local broadcast receivers; onStop saves the playlist, unbinds and unregisters
 * them, so every receiver callback runs between those two calls. The playlist field is shared with
 * the service, and most playback actions apply only when isPlayingPlaylist shows that the service
 * holds the same playlist. Setting a track as a system sound runs a two-step permission flow,
 * first write-settings and then storage, that keeps its target in pendingRequestCode and
 * pendingTrackIndex.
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
 * Receives clicks from the play, pause and stop buttons and from other control views routed here,
 * and receives item clicks and context-menu requests from PlaylistAdapter; each callback maps a
 * view id, a menu group or a list position to a service intent or a playlist change.
 */
public class Radio99655 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Keeps the transport bar in step with the audio service: title, play/pause visibility,
     * elapsed-time label, seek bar and the pause blink. Registered in onStart and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast, errors included, is dropped while the service is bound to some
            // other playlist or not bound at all, so this screen never shows another playlist's
            // progress or title.
            if (!isPlayingPlaylist()) return;

            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the STATE extra is missing or is not the name of a
                // PlaybackState constant, so the service must send the exact constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: show the pause button, stop any pause blink and
                    // force the time label visible, since the blink may have left it invisible,
                    // and reset the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seekBar field, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title unless it already shows the no_track placeholder, so
                        // the placeholder set by a NOW_PLAYING_TEXT broadcast survives a later
                        // stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // syncPlayerState refreshes the title and time and schedules
                        // progressUpdater, which keeps the label moving while playback lasts.
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Pausing starts the blink timer, whose runnable toggles the time label;
                        // every other state stops it and restores VISIBLE.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Redraws every row so per-track state drawn by the adapter matches the new
                // playback state. recyclerView is set in onCreate and is assumed non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the same SEEK_POSITION extra, which defaults to 0 and so
                // shows 0:00 when absent; the seek bar is moved only when one is held.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no_track placeholder. Non-empty text that
                // arrives while the service is stopped and the title is not the placeholder
                // becomes blank, so a stopped player keeps an empty title rather than a stale
                // name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                String message = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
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

    /**
     * Adopts playlists produced by the playlist manager service. The manager stages its result in
     * a static slot read through getCurrentPlaylist, and the broadcast only signals which step
     * finished.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlevan.usanews.Radio99655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the same playlist as the one now shown, in which case the new
                // object is handed to the service as well.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Adopted playlists always start with repeat OFF, while shuffle comes from the
                // saved preference through getPlaylistMode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // getCurrentPlaylist hands over the staged result. On null nothing changes.
                Playlist nextPlaylist = Radio99655_PlaylistManager.getCurrentPlaylist();
                if (nextPlaylist != null) {
                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist copies the service's current index and player state into
                    // the new playlist before anything reads it, so the list highlights the track
                    // that is really playing.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only a playlist that was loaded is saved again here; an expanded one was
                    // requested with SAVE_AFTER_EXPANDING, so the manager saves it itself.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();
                    // After the list is replaced, a paused service on this playlist gets the
                    // blinking time label again, the same rule onServiceConnected applies.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.ixlevan.usanews.Radio99655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt by expansion, which in
                // turn answers with PLAYLIST_EXPANDED or ERROR.
                startPlaylistExpansion();
            } else if ("com.ixlevan.usanews.Radio99655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without saving or syncing the transport
                // bar; the refresh progress is hidden even when no playlist was staged.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist nextPlaylist = Radio99655_PlaylistManager.getCurrentPlaylist();
                if (nextPlaylist != null) {
                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.ixlevan.usanews.Radio99655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.usanews.Radio99655.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name. Only ERROR_EXPANDING
                // acts, ending the refresh progress; every other code is ignored.
                String code = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (code != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Keys in the activity's own preferences file, all written by saveListPosition;
     * restoreListPosition reads back only LIST_INDEX_PREF.
     */
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String LIST_INDEX_PREF = "listIndex";

    /**
     * Managed dialog ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code of the system write-settings screen, matched in onActivityResult; it differs
     * from the context group ids, which serve as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. Each menu entry carries its action as the group id and the track
     * position as the item id. The ringtone, notification and alarm ids also travel as
     * pendingRequestCode and as the storage permission request code.
     */
    private final static int CONTEXT_GROUP_RINGTONE = 1;
    private final static int CONTEXT_GROUP_NOTIFICATION = 2;
    private final static int CONTEXT_GROUP_ALARM = 3;
    private final static int CONTEXT_GROUP_SHARE = 4;
    private final static int CONTEXT_GROUP_TRACK_INFO = 6;
    private final static int CONTEXT_GROUP_DOWNLOAD = 11;
    private final static int CONTEXT_GROUP_CACHE = 12;
    private final static int CONTEXT_GROUP_CANCEL = 13;
    private final static int CONTEXT_GROUP_PLAY = 14;
    private final static int CONTEXT_GROUP_RESUME = 15;
    private final static int CONTEXT_GROUP_PAUSE = 16;
    private final static int CONTEXT_GROUP_STOP = 17;
    private final static int CONTEXT_GROUP_RESET = 18;
    private final static int CONTEXT_GROUP_DELETE = 19;

    /**
     * Uri of a live stream whose info query failed with code -1 or -3; isNewHtml compares against
     * it so that stream is not queried again. It is kept across recreation through the saved
     * instance state.
     */
    volatile String lastFailedHtml;

    private static boolean defaultEnabled = true;

    /**
     * Shared across instances; used only for isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * -1 until onCreate resolves the app-name resource id; passed to AppUtils.getAppName to build
     * the share fallback text.
     */
    int defaultArtResId = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent; saved and
     * restored, and compared with the no_track placeholder by the receivers.
     */
    private String statusText;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive an unbind done in
     * onStop; every use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound turns true on connection; serviceBindPending turns true when bindService is
     * called. Together they keep onStart from binding twice and tell onStop whether unbindService
     * must be called.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Set when cacheConnection connects; the context-menu cache actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private CacheConnectionState serviceHandle;
    private boolean cacheBound;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Target of the set-sound permission flow: a context group id and a track position, or -1 for
     * none. Every exit of the flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private CacheSyncTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One toast reused by showToast, so a new message replaces the visible text instead of queuing
     * another toast.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    // 0xDFFFFFFF until the toolbar theme supplies a color
    private int textColor = -536870913;
    private int accentColor = -536870913;
    private View trackInfoView;

    /**
     * refreshMenuItem is null until onCreateOptionsMenu keeps the refresh entry.
     * startProgressWhenReady remembers a progress request made before the item existed.
     * needRefreshAction decides whether the refresh entry is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True only for a fresh launch that did not come from a notification; cleared by
     * refreshPlaylistView or onServiceConnected, whichever first has both a playlist and a
     * service, so the first track auto-plays at most once.
     */
    private boolean autoPlayPending;
    /**
     * The three system-sound actions are off, so their menu entries are never added and their
     * handlers do nothing; share is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * True while the track info dialog is open; saved so the dialog contents can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Phase of the pause blink, flipped on each blink tick.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Contents of the track info dialog, filled by showTrackInfo or the TrackInfoCallback and read
     * by onPrepareDialog; all are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that needs expansion; such a playlist goes
     * through the manager service, is saved in onStop and is checked again in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks
     * touch dialogs and views on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Item whose info is being fetched; non-null from the context menu until a result or cancel,
     * and restored from saved state so a fetch resumes after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Info task in flight, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; consumed once
     * by refreshPlaylistView or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    private boolean retainingInstance;

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text "title (album, artist, year)", leaving out missing parts and their
     * commas, then appends the uri when the item is shareable. Example: title "News", album
     * "Live", artist "Desk" gives "News (Live, Desk)". With no title the uri alone is used. A
     * non-empty result is wrapped in the listening_to string; an empty one stays empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99655_activity_title);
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
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    /**
     * Asks the manager service to LOAD the playlist JSON file with staleLessThanMillis as the
     * maximum accepted age; the reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long staleLessThanMillis) {
        Intent i = new Intent("com.ixlevan.usanews.Radio99655.PlaylistManager.action.LOAD", null, this, Radio99655_PlaylistManager.class);
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99655_playlist.json");
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", staleLessThanMillis);
        startService(i);
    }

    /**
     * Clears the task and pending item at once on the calling thread, then on the handler thread
     * swaps the progress dialog for the info dialog. Only the shared TrackInfo2.empty() instance,
     * compared by reference, or null counts as no data; artist, album and year are always blank
     * for streams.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (metadata != null && metadata != TrackInfo2.empty()){
                        // Lines are joined with the platform line separator, so the dialog text
                        // breaks the same way the device does.
                        final String CRLF = System.getProperty("line.separator");
                        if (metadata.getDescription().length() > 0) {
                            trackInfoTitle = audioItem.title + CRLF + CRLF + metadata.getDescription();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline (online when nonzero), current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + CRLF
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + CRLF
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + CRLF
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + CRLF
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one; a null uri counts as not new,
     * which makes onPrepareDialog show the basic info without a query.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastFailedHtml);
    }

    /**
     * The info dialog's view is inflated once and kept in trackInfoView, because onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset. Both OK and cancel clear
     * showingTrackInfo so a closed dialog is not rebuilt after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and drops the pending item;
                        // removeDialog also discards the managed dialog, so the next showDialog
                        // creates it again and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * One listener serves both buttons, so callers switch on the button code; the cancel listener
     * covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The item id is the track position set by onCreateItemContextMenu and the group id is the
     * action. An id of -1 and unknown groups go to the superclass; every handled group returns
     * true even when its flag or a null check made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // With write-settings access the flow continues to the storage check; without it the
            // user is asked first and onActivityResult resumes the flow.
            case CONTEXT_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(CONTEXT_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, position);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(CONTEXT_GROUP_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION, position);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(CONTEXT_GROUP_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_GROUP_ALARM, position);
                    }
                }
                break;
            }
            // Share text comes from buildNowPlayingText; when the item has neither title nor uri
            // it falls back to listening_to with the app name. No chooser is started when the
            // playlist or item is missing; a toast explains which.
            case CONTEXT_GROUP_SHARE: {
                if (shareEnabled) {
                    String text = "";
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String name = AppUtils.getAppName(this, defaultArtResId);
                                text = getString(R.string.listening_to, name);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case CONTEXT_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Only downloadable, non-live items. A PLAY intent for this track is wrapped in a
            // PendingIntent so the cache service can start playback when the download ends;
            // RequestCodes.next gives each PendingIntent its own code, so intents that differ only
            // in extras are not merged into one.
            case CONTEXT_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent intent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio99655_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                        }

                        // The manager's LOAD intent travels as a second PendingIntent so the
                        // receiver of the play intent can reload this playlist from its file.
                        Intent loadIntent = Radio99655_PlaylistManager.createLoadIntent(this, "Radio99655_playlist.json");
                        intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (playIntent != null) {
                            // A bound cache service takes the download directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD action carrying the
                            // same uri and autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent i = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                i.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", playIntent);
                                startService(i);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            // Same eligibility as download, but without autoplay: the file is only cached.
            case CONTEXT_GROUP_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent i = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }

                break;
            }
            // Cancelling needs the bound cache service; unlike download and delete there is no
            // intent fallback.
            case CONTEXT_GROUP_CANCEL: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }
            case CONTEXT_GROUP_PLAY:
            // Play and resume share playTrack, which restarts the service on the chosen index.
            case CONTEXT_GROUP_RESUME: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case CONTEXT_GROUP_PAUSE:
            {
                // Pause, stop and reset act on playback only when the service holds this playlist
                // and the chosen row is its current index; autoplay is switched off first so the
                // service does not move on by itself.
                boolean canChange = false;

                if (audioService != null && playlist != null) {
                    canChange = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (canChange) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the current track of the playing list, playback stops and saved progress is
            // zeroed; for any other row only the progress is zeroed, and only with a bound cache
            // service. The list is redrawn only when something changed.
            case CONTEXT_GROUP_RESET: {
                boolean canChange = false;

                if (audioService != null && playlist != null) {
                    canChange = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (canChange) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        canChange = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        canChange = true;
                    }

                    if (canChange) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case CONTEXT_GROUP_STOP:
            {
                boolean canChange = false;

                if (audioService != null && playlist != null) {
                    canChange = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (canChange) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Deletes the cached file of the item through the bound cache service, or starts the
            // service with a DELETE action when it is not bound.
            case CONTEXT_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent i = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                            startService(i);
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
     * Builds the menu only for a valid index; each entry's item id is the position so
     * onContextItemSelected can find the track again. The ringtone entry also needs telephony;
     * with the current flags only track info and share can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99655_activity_title);

        // The controls are inflated into the ViewStub; NO_ID leaves the inflated root with the id
        // from radio_controls, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are optional in the layout; each one found gets this activity as its click
        // listener.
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

        // The layout must contain the recycler; its adapter is created later by
        // refreshPlaylistView once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultArtResId == -1) {
            defaultArtResId = AppUtils.getAppNameResId(this);
        }

        // trackInfoPending is true when the info dialog was open or a fetch was in progress at
        // save time; it later forces loadPlaylist to accept no saved copy.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            // The saved title is shown again at once rather than waiting for a service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so recreation after rotation does not
            // start the track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Recreation and launches from a notification never auto-play the first track.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not loading or expanding, an expandable playlist is loaded from
        // its saved copy. Any other playlist is built from the resource arrays at once.
        if (!Radio99655_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists get the refresh entry and are loaded by the manager; the loaded
            // result arrives through PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99655_track_types,
                    R.array.Radio99655_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist up to a day old is fine unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The non-expandable playlist uses the same folder, id, AUTOMATIC expansion mode,
                // saved shuffle mode and repeat OFF as startPlaylistExpansion, so both paths
                // produce playlists with one identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio99655/radio_playlist_0";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio99655_track_files,
                        R.array.Radio99655_track_titles,
                        R.array.Radio99655_track_descriptions,
                        R.array.Radio99655_track_types);
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy: on a fresh start the flags are computed here, while on
            // recreation they were restored above. The pending result will arrive as a broadcast,
            // and an expansion in progress shows the refresh progress meanwhile.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio99655_track_types,
                        R.array.Radio99655_track_files);
            }
            if (Radio99655_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Share is forced into the toolbar with its own icon. Refresh stays only when
     * needRefreshAction is set, and a progress request made before the menu existed is replayed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True only with a bound service holding a playlist that isSamePlaylist matches; most playback
     * actions and every service broadcast depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Below API 23 write-settings access comes with the install-time permission, so only newer
     * systems ask Settings.System.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present its action view is expanded and the request is cleared;
     * without it the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressWhenReady = true;
            return;
        }
        startProgressWhenReady = false;
    }

    /**
     * Collapses the refresh action view and drops any remembered request; safe to call before the
     * menu exists.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Back from the write-settings screen: if access is now granted the pending action continues,
     * which may still ask for storage permission; otherwise the pending target is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the target first so the result can resume it. OK opens the system write-settings
     * screen for this package with REQUEST_WRITE_SETTINGS; Cancel or dismissing the dialog drops
     * the target.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.usanews"));

                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The rationale path requests with pendingRequestCode, which applySoundWithPermission set to
     * requestCode just before, so both paths use the context group id as the request code
     * onRequestPermissionsResult switches on.
     */
    private void requestFileWritePermission(final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio99655.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
            );
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * The request code is the context group; a grant starts the matching sound for
     * pendingTrackIndex. The pending target is cleared after every result, codes passed to the
     * superclass included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the target, then either asks for storage permission, finishing later in
     * onRequestPermissionsResult, or sets the sound at once and clears the target. Request codes
     * other than the three sound groups do nothing.
     */
    private void applySoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestFileWritePermission(requestCode);
        } else {
            switch (requestCode) {
                case CONTEXT_GROUP_RINGTONE:
                    startSetSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    startSetSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_GROUP_ALARM:
                    startSetSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return name;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and telephony for a ringtone. Only then is SetRingtoneService started with the
     * item, the playlist folder and the type.
     */
    private void startSetSound(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String name = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String name = getSoundTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Radio99655.this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    Radio99655.this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast gets the new text and is shown
     * again.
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
     * Applies the mode to the shown playlist and to the service's playlist, which may be a
     * different object, then stores its name under PLAYLIST_MODE, where getPlaylistMode reads it
     * back. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service takes the mode through setRepeatMode while the shown playlist's field is set
     * directly; the name is stored under REPEAT_MODE. Playlists built in onCreate or adopted from
     * the manager start with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        // Hands the whole playlist to the service and plays its current index, or 0 without a
        // playlist. Nothing happens until the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                startService(i);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, it moves the track itself; otherwise only the
            // list's current index moves and the rows are redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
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
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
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
        } else if (id == R.id.indicator_shuffle) {
            // Reads the mode from preferences: SEQUENTIAL turns shuffle on, any other mode turns
            // it off, and a toast confirms.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (id == R.id.indicator_repeat) {
            // A null repeat mode counts as OFF; each tap cycles OFF to ONE_TRACK, ONE_TRACK to
            // ALL_TRACKS and ALL_TRACKS back to OFF.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null) {
                repeatMode = playlist.repeatMode;
            }
            switch (repeatMode) {
                case OFF: {
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                }
                case ONE_TRACK: {
                    String message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                }
                case ALL_TRACKS: {
                    String message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saving the scroll position first lets refreshPlaylistView scroll back to it when
                // the expanded playlist arrives.
                saveListPosition();
                startPlaylistExpansion();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The shuffle entries stay unprocessed, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            // The repeat entries are handled only with a playlist; without one they fall through
            // to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                processed = true;
                break;
            case R.id.share:
                // With a current track in the service, its now-playing text is used unless it is
                // the no_track placeholder, followed by the item's shareable uri; for example text
                // "News" and a shareable uri give listening_to("News") then a space and the uri.
                // Without one, the list's current item is described, and an empty result falls
                // back to the app name.
                String text = "";
                String name = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(audioItem);
                    }
                }
                if (text.length() == 0) {
                    name = AppUtils.getAppName(this, defaultArtResId);
                    text = getString(R.string.listening_to, name);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
                break;
            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and the playlist's state are stored on every pause, so onCreate and
        // refreshPlaylistView can restore them later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fills the info dialog from the trackInfo fields; each of the five sections, heading,
            // divider and text, appears only when its text is non-empty, and an empty title falls
            // back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new description has been laid
                            // out; scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starting the progress dialog starts the fetch: live streams go to StreamInfoTask
            // unless their uri failed before, bundled assets to AssetInfoTask and all other items
            // to RemoteInfoTask.
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (!isNewHtml(audioItem.uri)) {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    } else {
                        pendingTrackItem = audioItem;

                        StreamInfoTask.Listener streamInfoHandler =
                                new StreamInfoTask.Listener() {
                                    @Override
                                    public void onResult(TrackInfo2 trackInfo) {
                                        showTrackInfo(audioItem, trackInfo);
                                    }

                                    @Override
                                    public void onError(String uri, int code) {
                                        // a stream failing with -1 or -3 is only queried once; later requests show the basic info
                                        if (code == -1 || code == -3) {
                                            lastFailedHtml = uri;
                                        }
                                    }
                                };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoHandler);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    }
                } else {
                    pendingTrackItem = audioItem;

                    TrackInfoCallback trackInfoHandler = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Clears the task and pending item before showing. A null result shows
                            // the dialog with empty artist, album and year.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            trackInfoTitle = audioItem.title;
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoHandler);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path: the playlist folder, a slash, then the item uri, or the
                            // uri alone when the folder is null or empty; folder
                            // "Radio99655/radio_playlist_0" and uri "a.mp3" give
                            // "Radio99655/radio_playlist_0/a.mp3".
                            String uriStr = (folder == null || "".equals(folder))? uri: folder + "/" + uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uriStr)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.unable_to_get_file_info, audioItem.title));
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoHandler);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(audioItem.uri);
                    }
                }
            } else {
                // No pending item, for example when the dialog is re-prepared after the fetch
                // state was cleared, only shows a toast.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.no_item_selected));
                        }
                    });
                }

            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked on restart: EXPANDED triggers a fresh expansion,
        // SAVED reloads a saved copy up to a day old, and any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio99655_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color: the control bar keeps its background, and a -1 text color
        // makes applyThemeColor use the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    private void applyThemeColor(int color) {
        // For -1, the primary color of the resolved toolbar_theme style becomes the text color; if
        // the attribute does not resolve, textColor keeps its previous value.
        if (color == -1) {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                int style = attr;
                color = ThemeUtils.getPrimaryColor(this, style);
                textColor = color;
            }
        } else {
            textColor = color;
        }

        // The accent falls back to the text color when the toolbar theme does not resolve.
        accentColor = textColor;
        int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            int style = attr;
            accentColor = ThemeUtils.getAccentColor(this, style, textColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which replaces their color while
        // keeping their shape; the title and time labels get the same color.
        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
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

    private void setTrackTitle(String text) {
        // statusText is recorded even without a view so saved state keeps it. The view is looked
        // up lazily because onStop and playTrack clear trackTitleView.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looked up on first use; the label is also the target of the blink timer and progressUpdater.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view and only while the dialog
        // is open; otherwise the last stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);
            if(trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These keys must match the ones onCreate reads.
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

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio99655_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds also when the bind has not connected yet; clearing both flags lets the next
        // onStart bind again.
        if (serviceBound || serviceBindPending) {
            unbindService(this.audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        // onServiceConnected starts blinking again after the next onStart binds.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones; no broadcast
        // reaches this screen while it is stopped.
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

        // Cached view references are dropped so setTrackTitle and the Stopped handler look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its callback cannot show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns "radio_event": the lowercase activity type followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player-type preference is reread on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent and BIND_AUTO_CREATE unless a bind is active or pending; the
        // connection then runs audioConnection.onServiceConnected.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent i = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when onStop has cleared it, so a second
        // onStart cannot register it twice.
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
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.Radio99655.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99655.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99655.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses the service reference kept from an earlier bind, if any; after the first onStart it
        // does nothing until the service connects.
        syncPlayerState();
    }

    /**
     * Marks the position current, takes the item from the adapter and, with a bound service, hands
     * over the playlist and sends play for that index. trackTitleView is cleared so the next
     * syncPlayerState rewrites the title. Without a bind the play intent is also used to bind.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", position);
            startService(i);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBindPending = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
     * position. With both a playlist and a service, an explicit autoPlayTrack wins and is always
     * consumed; otherwise a pending auto-play starts track 0 when the service is stopped or paused
     * on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99655));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Adopts the service's current track and playback state into the list playlist, then hands it to the service.
    private void syncServicePlaylist(Playlist listPlaylist) {
        if (audioService != null && listPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this very playlist, only the player state is
                // copied; when it holds an unrelated playlist, nothing is copied and the service
                // keeps it.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(listPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the service's current
                    // item; otherwise the track is found in the new list by item, then by uri. For
                    // example, a track at index 4 of an older copy that sits at index 2 of the new
                    // list becomes index 2.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = listPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = listPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1 when the track is absent, leaves the
                    // list's current index unchanged.
                    if (listPlaylist.isValidIndex(currentIndex)) {
                        listPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                listPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(listPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.ixlevan.usanews.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; otherwise the shown playlist's mode, then the service's mode,
     * then SEQUENTIAL. Enum.valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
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
     * Scrolls to the saved first visible row, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition () {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example with one tall row, and is stored
            // as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, index);
                    if (playlist != null) {
                        // playerState must be non-null here, since its name is stored; the current
                        // index may be -1.
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds a playlist shell without tracks, using the same folder, id and modes as onCreate, and
     * stages it in the manager; the manager expands it from the resource array ids in the extras
     * and saves it. The refresh progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void startPlaylistExpansion() {
        Intent i = new Intent("com.ixlevan.usanews.Radio99655.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99655_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        expander.folder = "Radio99655/radio_playlist_0";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = repeatMode;
        expander.id = this.getClass().getName();
        Playlist nextPlaylist = expander.build();
        Radio99655_PlaylistManager.setCurrentPlaylist(nextPlaylist);
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99655_track_files);
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99655_track_titles);
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99655_track_descriptions);
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99655_track_types);
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99655_playlist.json");
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        showRefreshProgress();
    }

    /**
     * Stages the current playlist, possibly null, in the manager's static slot before sending
     * SAVE, so the manager saves the object held at that moment.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.ixlevan.usanews.Radio99655.PlaylistManager.action.SAVE", null, this, Radio99655_PlaylistManager.class);
        i.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99655_playlist.json");
        Radio99655_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service resolves.
     */
    private boolean isCachedFile(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Acts only while the service holds this playlist. The title is rewritten only when the view
     * reference was cleared; a -1 position shows 0:00. While playing, progressUpdater is scheduled
     * one second ahead.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ?
                        TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this playlist; in every other case the play
        // button shows. The stop button is never changed.
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            syncPlayerState();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Evaluated after reconciliation: true when the service is stopped or paused on
                // another playlist, so a session paused on this list is never restarted. An
                // explicit autoPlayTrack takes precedence over auto-playing track 0, and both are
                // consumed here.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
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

        // Only the bound flag is cleared; the audioService reference stays until onDestroy, so
        // later calls may still use it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // After connecting, the service first selects audio_cache.dat and then merges this
            // screen's own cache file into it, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio99655_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            serviceHandle = null;
        }
    };

    /**
     * Reconciles cache records with files on disk and with the service's playback state on a
     * background thread, returning whether any record changed; onPostExecute then redraws the list
     * unless the task was cancelled. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio99655 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean dataChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean connected = NetworkState.isConnected();
                boolean reachable = NetworkState.isConnected();

                String diskUri;
                AudioItem audioItem;

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty placeholder item stands in
                    // for the current item.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            diskUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(diskUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(diskUri);
                                if (cacheItem.complete) {
                                    // A complete record whose file is missing is marked
                                    // incomplete; without a connection diskFileExists is false, so
                                    // every complete record counts as missing.
                                    boolean diskFileExists = connected && activity.isCachedFile(cacheItem.fileName);
                                    if (!diskFileExists) {
                                        activity.audioCacheService.setComplete(diskUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean diskFileExists = connected && activity.isCachedFile(cacheItem.fileName);
                                    if (diskFileExists) {
                                        activity.audioCacheService.setComplete(diskUri, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(
                                                diskUri, CacheItem.CacheState.NONE
                                        );
                                    }
                                    dataChanged = true;

                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED download is restarted only when the network is reported
                                // connected and the item is downloadable and not live.
                                if (reachable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setCacheState(diskUri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheState(diskUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheState(diskUri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheState(diskUri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            diskUri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(diskUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(diskUri);
                                if (cacheItem.complete) {
                                    boolean diskFileExists = connected && activity.isCachedFile(cacheItem.fileName);
                                    if (!diskFileExists) {
                                        activity.audioCacheService.setComplete(diskUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean diskFileExists = connected && activity.isCachedFile(cacheItem.fileName);
                                    if (diskFileExists) {
                                        activity.audioCacheService.setComplete(diskUri, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(
                                                diskUri, CacheItem.CacheState.NONE
                                        );
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return dataChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean dataChanged) {
            // Runs on the main thread, so the adapter can be redrawn here; a cancelled task
            // changes nothing on screen.
            if (!isCancelled()) {
                if (dataChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Toggles the elapsed-time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the label and flips the phase; stop calls elsewhere set
            // VISIBLE so a paused blink never leaves the label hidden.
            if(currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
}
