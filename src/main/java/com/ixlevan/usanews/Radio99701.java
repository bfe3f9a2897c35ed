/*
 * Shows a radio playlist as a scrolling list with play, pause and stop controls, and drives
 * playback through a bound AudioService that it keeps in step with its own Playlist. The playlist
 * is either built at once from resource arrays or loaded, expanded and saved by
 * Radio99701_PlaylistManager, whose local broadcasts PlaylistManagerReceiver applies.
 * AudioServiceReceiver turns player broadcasts into title, time and button updates. onStart binds
 * the service and registers the receivers, and onStop saves the playlist, unbinds and unregisters,
 * so every broadcast arrives between the two. Context menu actions set ringtones through a chain
 * of permission steps, share text, show track info through background tasks and dialogs, and
 * manage cached downloads.
 */
package com.ixlevan.usanews;

import android.Manifest;
import android.app.Activity;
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
 * Serves as the click listener for the control buttons, and as the item click and context menu
 * listener that refreshPlaylistView passes to PlaylistAdapter.
 */
public class Radio99701 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on these same two
     * values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone action.
     */
    private static final int SET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    private static boolean playerSupported = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so the reference
     * outlives the unbind in onStop and is used again by updatePlayerState in the next onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    /**
     * Null until audioCacheServiceConnection connects. The download, download-and-play and delete
     * menu actions fall back to starting AudioCacheService with an intent when it is null; cancel
     * and reset skip the cache step.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A running CacheSyncTask; onStop cancels it and clears the field.
     */
    private CacheSyncTask metadataTask;
    /**
     * Inflated in onCreateDialog for the track info dialog and read back by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved across recreation and reapplied in
     * onPrepareDialog; showTrackInfoDialog resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog sections, filled by populateTrackInfo, saved in
     * onSaveInstanceState and read back in onCreate; a null or empty value hides that section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. The track info menu action sets it, onSaveInstanceState
     * saves it under "GettingTrackInfo", and showTrackInfoDialog or a cancelled progress dialog
     * clears it.
     */
    AudioItem pendingTrack;
    /**
     * Background task fetching info for pendingTrack; cancelled by the progress dialog's cancel
     * listener and in onDestroy.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * The URL that isNewBadUrl compares against, saved under "LastBad7Html". Being volatile, a
     * write from any thread is seen by the others.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resource arrays call for expansion; it selects the load, save and
     * restart paths that go through Radio99701_PlaylistManager.
     */
    private boolean playlistExpandable;
    /**
     * Start the first track once both the service and the playlist are ready. onCreate sets it,
     * and whichever of onServiceConnected or refreshPlaylistView first sees both consumes it.
     */
    private boolean autoPlayFirst;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressPending records a refresh action request made before the options menu exists,
     * replayed in onCreateOptionsMenu; refreshAvailable keeps the refresh item in the menu. Both
     * are saved across recreation.
     */
    private boolean progressPending, refreshAvailable;
    /**
     * True while the track info dialog is up; onPrepareDialog fills the dialog only when it is
     * set, and onSaveInstanceState stores it.
     */
    boolean trackInfoShowing;
    /**
     * The list this activity shows. onServiceConnected may replace it with the service's own
     * instance, and PlaylistManagerReceiver with a loaded or expanded list.
     */
    private Playlist playlist;
    private CacheConnectionState cacheServiceHelper;
    /**
     * Looked up only in resetSeekAndTime and cleared in onStop; progressUpdater and the position
     * broadcast move it only while it is set.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Looked up on first use. playTrack and onStop clear it, which makes the next
     * updatePlayerState write the title from the service again.
     */
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * -1 until onCreate fills it from AppUtils; passed to AppUtils.getAppName for the fallback
     * share text.
     */
    int accentColor = -1;
    /**
     * Ringtone type 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission, or -1 when
     * none is pending; the same value is the storage permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the item for the pending ringtone action, or -1;
     * onRequestPermissionsResult passes it to setRingtone as the item index.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int themeColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBound is set once the connection arrives; serviceBinding is set as soon as
     * bindService is called, so onStart and playTrack do not bind twice while a connection is
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; shareActionEnabled decides whether the toolbar share item
     * stays in onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility to apply on the next blink tick; flipped each time the blinker runs.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted here run on the thread that created the
     * activity.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It takes priority over
     * autoPlayFirst and is cleared once used.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Adopts or hands over the playlist when the service connects, then runs any pending auto-play
     * request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The display is brought up to date first, so title, time and buttons reflect the
            // service before any auto-play decision.
            isTimeDisplayEnabled();
            updatePlayerState();

            // A service already paused on this playlist restarts the blinking time display that
            // onStop stopped.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            // Three cases: the service holds the same playlist, and its instance is adopted so
            // both share one cursor and state; it holds none, and ours is handed over; or it holds
            // a different non-empty playlist, which is left alone, so isPlaybackActive stays
            // false.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    // The service already holds this playlist: adopt its instance.
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        // isFileCachedPlaceholder always returns false, so this switches auto-play
                        // off on the service.
                        audioService.setAutoPlay(isFileCachedPlaceholder());
                        isFileCachedPlaceholder();
                        // The adapter moves to the adopted instance so the rows show the service's
                        // cursor.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // Hand the current playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isFileCachedPlaceholder());
                }
                isFileCachedPlaceholder();

                // An explicit track index wins over autoPlayFirst. Both are cleared so neither
                // fires again from refreshPlaylistView. As there, a track is started only if the
                // service is stopped, or paused while holding another list.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0)
                {
                    // Example: service stopped, so the track plays; service paused on this same
                    // list, so nothing starts and the paused session stays; service paused on
                    // another list, so the track plays.
                    if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                    // Returning here skips the autoPlayFirst block, which was just cleared.
                    return;
                }
                if (autoPlayFirst)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is this app's ServiceBinder; its serviceReference yields the cache
            // service instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // On connect the service is pointed at "audio_cache.dat" first, and only then given
            // "Radio99701_cache.dat" through mergeAndDeleteCache.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio99701_cache.dat");
            isFileCachedPlaceholder();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // A disconnect also drops cacheServiceHelper.
            cacheServiceHelper = null;
            isFileCachedPlaceholder();
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible. startTimeBlink and
     * stopTimeBlink start and stop it, and stopTimeBlink leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                int visibility = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Shows the position once and reposts itself every 1000 ms while the service reports playing,
     * so the loop ends by itself on pause or stop. It posts on the seek bar when one was found,
     * else on the time view; updatePlayerState and onStop remove it from the time view.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // -1 means no position is known: the bar is given -1 and the time reads 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // Reposting only while playing keeps a single loop alive; updatePlayerState
                // removes any pending run before posting.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            isTimeDisplayEnabled();
            int position = audioService.getPosition();
            if (position != -1)
            {
                setTimeText(formatTime(position));
            }
            else
            {
                setTimeText("0:00");
            }
            if (audioService.isPlaying())
            {
                timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Example: title "News", album "A", artist "B", year "1999" gives "News (A, B, 1999)". Year
     * only gives "News (1999)", and artist and year give "News (B, 1999)". A source URL is added
     * after a space. With no title the text is just the URL, or empty if there is none. A non-empty
     * result is wrapped in R.string.listening_to; an empty one stays empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumSet   = (album  != null && album.length()  > 0);
                boolean artistSet  = (artist != null && artist.length() > 0);
                boolean yearSet    = (year   != null && year.length()   > 0);
                if (albumSet || artistSet || yearSet)
                {
                    // Append album, artist and year in parentheses.
                    itemTitle += " (";
                    if (albumSet)
                    {
                        itemTitle += album;
                        if (artistSet)
                        {
                            itemTitle += ", " + artist;
                        }
                        if (yearSet)
                        {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (artistSet)
                    {
                        itemTitle += artist;
                        if (yearSet)
                        {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (yearSet)
                    {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                // hasShareableUri decides whether the URI is appended; itemTitle is non-empty in
                // this branch, so the space always goes in.
                if (item.hasShareableUri())
                {
                    if (itemTitle.length() > 0)
                    {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
                text = itemTitle;
            }
            else
            {
                String urlString = item.uri;
                if (urlString != null && urlString.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Applies ringtone type 1, 2 or 3 to the item at itemIndex once WRITE_EXTERNAL_STORAGE is
     * granted. Both values are stored first so the dialog listener, onRequestPermissionsResult and
     * onActivityResult can finish or drop the request, and each ending path resets them to -1.
     * When the system advises a rationale, a confirm dialog comes before the request; otherwise
     * the request goes straight out.
     */
    private void applyRingtoneOrRequestPermission(final int ringtoneType, final int itemIndex)
    {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface di, int i)
                            {
                                switch (i)
                                {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        // The stored type is the request code, which cases 1 to 3
                                        // of onRequestPermissionsResult match.
                                        ActivityCompat.requestPermissions(Radio99701.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE :
                                    default :
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // Example: type 2 with itemIndex 4 sets the fifth playlist item as the notification
            // sound.
            switch (ringtoneType)
            {
                case 1 : // ringtone
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 : // notification sound
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 : // alarm
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks Radio99701_PlaylistManager to load "Radio99701_playlist.json", passing maxAgeMillisecs
     * as the MAX_AGE_MILLISECS extra; onCreate passes one day or 0 and onRestart one day. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99701.PlaylistManager.action.LOAD", null, this, Radio99701_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99701_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Clears the pending fields first, so onSaveInstanceState stops saving the fetch and a later
     * cancel of the progress dialog finds no task. The dialog work is posted to handler, so it
     * runs on the activity's thread whatever thread calls this.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 tistats)
    {
        pendingTrackTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // removeDialog drops the progress dialog, so the next fetch builds a
                            // fresh one through onCreateDialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // populateTrackInfo and trackInfoShowing must be set before
                            // showDialog, because onPrepareDialog reads them to fill the dialog.
                            populateTrackInfo(item, tistats);
                            trackInfoScrollY = 0;
                            trackInfoShowing = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewBadUrl(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Writes the mode into the activity's and the service's playlist objects, which may be the
     * same instance, and saves it under PLAYLIST_MODE, the first place getPlaylistMode looks. A
     * null or empty message shows no toast, which the menu items rely on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffle;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Sets repeat on the service, the activity's playlist and the REPEAT_MODE preference. The menu
     * items pass null so no toast shows, while the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Fills the track info fields from the item and optional statistics; TrackInfo2.empty() is
     * compared by reference and treated like null. Artist, album and year are always emptied, so
     * onPrepareDialog hides those sections. Example: title "Morning" with description "Live news"
     * gives "Morning", a blank line, then "Live news".
     */
    private void populateTrackInfo(AudioItem item, TrackInfo2 tistats)
    {
        String shoutcast;
        if (tistats != null && tistats != TrackInfo2.empty())
        {
            final String sep = System.getProperty("line.separator");
            trackInfoTitle = (tistats.getDescription().length() > 0) ? (item.title + sep + sep + tistats.getDescription()) : item.title;
            // Five lines from string resources: online or offline by whether status is non-zero,
            // current and unique listeners, peak listeners, max listeners and bitrate.
            shoutcast = getString(tistats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + sep + getString(R.string.metadata_current_listeners, tistats.currentListeners, tistats.uniqueListeners)
                    + sep + getString(R.string.metadata_peak_listeners, tistats.peakListeners)
                    + sep + getString(R.string.metadata_max_listeners, tistats.maxListeners)
                    + sep + getString(R.string.metadata_bitrate, tistats.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
     * listener covers a dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    )
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only when isPlaying is true and the service is playing this activity's playlist;
     * otherwise play shows. Example: the service playing another list leaves the play button
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingAndReady = isPlaying && isPlaybackActive();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingAndReady)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingAndReady)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isDownloadEnabled()
    {
        return false;
    }

    /**
     * True only when the cache service is bound, url is non-empty and the path the cache service
     * maps it to exists on disk; CacheSyncTask passes cacheItem.fileName here.
     */
    private boolean isFileCached(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * True for a non-null URL other than lastBadUrl; a null URL gives false, so onPrepareDialog
     * never starts a stream lookup for it.
     */
    private boolean isNewBadUrl(String urlString)
    {
        return (urlString != null && !urlString.equals(lastBadUrl));
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Used when canWriteSettings is false. It stores the pending type and item, confirms with the
     * user and opens the system write-settings screen for this package; onActivityResult then
     * continues the request if the grant was given.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
    {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface di, int i)
                    {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE :
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                                startActivityForResult(intent, SET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                            default :
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Hands newPlaylist to the service while keeping the track the service is on. Both callers
     * assign newPlaylist to the playlist field first, so the equals check compares the service's
     * list with the new one. A service holding a different playlist is left as it is; with no
     * service list, newPlaylist goes over unchanged.
     */
    private void applyPlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
        {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            if (!serviceList.equals((Object) playlist))
            {
                if (!serviceList.isSamePlaylist(newPlaylist))
                {
                    return;
                }
                // Keep the track the service is on as the current track.
                int trackIndex = serviceList.getCurrentIndex();
                // The service list's cursor is trusted only if it points at the item the service
                // reports; otherwise the item is looked up in newPlaylist by identity, then by
                // URI. Example: the service is on item X, found at index 5 of the new list, so
                // index 5 becomes current.
                if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
                {
                    AudioItem serviceTrack = audioService.getCurrentItem();
                    if (serviceTrack != null)
                    {
                        trackIndex = newPlaylist.indexOf(serviceTrack);
                        if (trackIndex == -1)
                        {
                            trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                        }
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }
                // An index of -1 or out of range leaves newPlaylist's own cursor unchanged.
                if (newPlaylist.isValidIndex(trackIndex))
                {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The new list takes over the service's playback state, which savePlaylistState later
            // persists.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Reuses one Toast, setting new text on it for each message; null or empty messages are
     * ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    /**
     * A color of -1 means resolve the primary color of the toolbar_theme attribute; any other
     * value is used as given. toolbarTextColor is then derived from the theme's accent and stored,
     * and the play, pause and stop icons and the title and time text are tinted with themeColor.
     * If the attribute does not resolve, themeColor keeps its previous value.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            // Use the default theme color.
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                themeColor = ThemeUtils.getPrimaryColor(this, themeResId);
            }
        }
        else
        {
            themeColor = color;
        }

        toolbarTextColor = themeColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            toolbarTextColor = ThemeUtils.getAccentColor(this, themeResId, themeColor);
        }

        // These locals shadow the cached button and text fields, so the cached fields stay as they
        // were.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(themeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, a non-live item
     * and, for the ringtone type only, a telephony device. Each failure shows a toast and starts
     * nothing. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(final int position, final int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view on first use; with no such view in the layout this does nothing.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private static boolean isNowPlayingEnabled()
    {
        return true;
    }

    /**
     * Plays the item at adapterPosition. The cursor moves first so the list and the service agree,
     * then the service gets the playlist and a play intent with TRACK_INDEX. With no adapter item
     * or no service nothing starts, although the cursor has already moved.
     */
    private void playTrack(int adapterPosition)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(adapterPosition);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(adapterPosition);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", adapterPosition);
            startService(intent);
            // Clearing the cached title view makes the next updatePlayerState write the title from
            // the service.
            trackTitleView = null;
            // When not yet bound, the same intent binds the service, and onServiceConnected
            // refreshes the display in place of updatePlayerState.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerState();
        }
    }

    /**
     * statusText keeps the text even with no view, so onSaveInstanceState can restore it and the
     * Stopped and now-playing handlers can compare it with the no_track string.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Always returns false; every setAutoPlay call that takes its result therefore turns auto-play
     * off.
     */
    private static boolean isFileCachedPlaceholder()
    {
        return false;
    }

    /**
     * Always OFF; PlaylistManagerReceiver gives this repeat mode to each loaded or expanded
     * playlist.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, and every setRingtone caller passes one of the three handled
     * types.
     */
    private String getRingtoneTypeName(int type)
    {
        int stringResId;
        switch (type)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
        }

        return getString(stringResId);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The expander here carries only folder, modes and id, and is set as the shared
     * playlist before the intent is sent. The refresh item's action view stays expanded until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99701.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99701_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio99701/radio_playlist_45";
        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio99701_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99701_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99701_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99701_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99701_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99701_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then restores the
     * saved scroll. Auto-play runs only when both playlist and service are present; otherwise the
     * flags wait for onServiceConnected. Example: autoPlayFirst set and the service stopped, so
     * track 0 plays and the flag clears.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99701));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                if (!autoPlayFirst)
                {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(0);
                }
            }
            // Reached after the track-index branch or with autoPlayFirst set, so both flags end
            // cleared.
            autoPlayFirst = false;
        }
    }

    /**
     * Preferences named "com.ixlevan.usanews.AudioActivity" hold shuffle and repeat, unlike
     * getPreferences, which is private to this activity class and holds scroll and track state.
     */
    private SharedPreferences getAudioPreferences() { return getSharedPreferences("com.ixlevan.usanews.AudioActivity", Context.MODE_PRIVATE); }

    /**
     * Order: the saved PLAYLIST_MODE, then the activity's playlist, then the service, then
     * SEQUENTIAL. The saved string must be a ShuffleMode name, since Enum.valueOf throws on any
     * other.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode != null)
        {
            return mode;
        }
        if (playlist != null)
        {
            return playlist.shuffleMode;
        }
        else if (audioService != null)
        {
            return audioService.getShuffleMode();
        }
        else
        {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * Scrolls to the row saved by savePlaylistState, or row 0 when none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible and -1 comes back,
     * plus the playlist's player state and cursor. Nothing is saved before the layout manager
     * exists. Example: rows 3 to 9 fully visible, so listIndex is 3.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the blinker and forces the time view visible, so the time never stays hidden after an
     * invisible tick.
     */
    private void stopTimeBlink()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service's playlist is the same playlist as this activity's. It gates
     * player broadcasts, the pause button, prev and next routing and updatePlayerState.
     */
    private boolean isPlaybackActive()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 the WRITE_SETTINGS grant is checked at run time through
     * Settings.System.canWrite; on older versions this returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Finds the seek bar on first use, sets it to 0 and the time to 0:00; this is the only place
     * seekBar is looked up.
     */
    private void resetSeekAndTime()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony; otherwise any phone type except
     * PHONE_TYPE_NONE does. The result hides the ringtone menu entry and blocks the ringtone type
     * in setRingtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
        {
            return true;
        }
        else
        {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    /**
     * Ringtone files need mounted external storage; setRingtone checks this first.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view; before the menu exists, progressPending records the
     * request so onCreateOptionsMenu can replay it.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears any deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void startTimeBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Does nothing unless the service plays this activity's playlist. With a current track it sets
     * the title only while the title view is not yet cached, shows the position and restarts the
     * progress loop if playing; without one it shows 0:00. The buttons follow isPlaying.
     */
    private void updatePlayerState()
    {
        if (audioService != null && isPlaybackActive())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Any pending run is removed first, so only one loop runs.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist as the manager's shared playlist and asks it to save to the JSON
     * file; the shared playlist must be set before the intent is sent.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99701.PlaylistManager.action.SAVE", null, this, Radio99701_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99701_playlist.json");
        Radio99701_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other position
     * starts that track.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as item id and its group id as the action code read in
     * onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid
     * position adds nothing; a null item gets a generic header and no info entry but keeps the
     * others.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio99701_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isParentReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Only the write-settings screen result is handled here. If the grant was given, the stored
     * ringtone request moves on to the storage permission step; if not, the request is dropped.
     * Every result, this one included, is then passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SET_WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1)
                {
                    applyRingtoneOrRequestPermission(permissionRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play hands the playlist to the service and starts
     * its current track, or track 0 without a playlist; pause and stop send only the service
     * action.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        Intent intent;
        switch (view.getId())
        {
            case R.id.play :
            {
                AudioService service = audioService;
                if (service != null)
                {
                    service.setPlaylist(playlist);
                    service.playerType = 3;
                    intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            case R.id.pause :
            {
                AudioService service = audioService;
                if (service != null)
                {
                    intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
                return;
            }
            case R.id.stop :
            {
                AudioService service = audioService;
                if (service != null)
                {
                    intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                return;
            }
            case R.id.prev :
            {
                // When the service plays this list it changes the track; otherwise only the local
                // cursor moves and the list redraws, so the next play starts there.
                if (isPlaybackActive())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    Playlist playlist = this.playlist;
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
                break;
            }
            case R.id.next :
            {
                // Mirrors previous: the service advances when it plays this list, else the local
                // cursor moves as a manual advance.
                if (isPlaybackActive())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    Playlist playlist = this.playlist;
                    if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
                break;
            }
            case R.id.indicator_shuffle :
            {
                // The mode is read through getPlaylistMode, so the saved preference wins;
                // SEQUENTIAL switches to SHUFFLE and any other mode to SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            case R.id.indicator_repeat :
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting from OFF
                // when there is no playlist.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default :
                        break;
                }
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the adapter position set in onCreateItemContextMenu, and the group id picks
        // the action.
        final int adapterPosition = menuItem.getItemId();
        // An item id of -1 carries no row position, so the superclass handles it.
        if (adapterPosition == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        AudioService service;
        Intent intent;
        boolean done;
        boolean logEvent = false;
        switch (menuItem.getGroupId())
        {
            // Ringtone, notification and alarm share one path: without the write-settings grant
            // the user goes to the system screen first; with it, the storage permission step
            // follows.
            case 1 : // ringtone
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        applyRingtoneOrRequestPermission(1, adapterPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, adapterPosition);
                    }
                }
                break;
            case 2 : // notification
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        applyRingtoneOrRequestPermission(2, adapterPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, adapterPosition);
                    }
                }
                break;
            case 3 : // alarm
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        applyRingtoneOrRequestPermission(3, adapterPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, adapterPosition);
                    }
                }
                break;
            case 4 : // Share
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(adapterPosition);
                        if (item != null)
                        {
                            // An item that yields no text falls back to the listening_to string
                            // with the app name.
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6 : // track info
                if (playlist != null)
                {
                    final AudioItem item = playlist.getItem(adapterPosition);
                    if (item != null)
                    {
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // fetch for pendingTrack.
                        pendingTrack = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Queues a download whose completion PendingIntent plays the track on AudioService.
            // The play intent also carries the playlist id, the manager's action prefix, the title
            // when present and a PendingIntent that loads the saved playlist. Live streams and
            // items that are not downloadable are skipped.
            case 11 : // download and play when ready
                if (playlist != null)
                {
                    final AudioItem item = playlist.getItem(adapterPosition);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code, because PendingIntents
                        // whose intents differ only in extras would otherwise be merged into one.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", adapterPosition);
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99701_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio99701_PlaylistManager.createLoadIntent(this, "Radio99701_playlist.json");
                        playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent play = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (play != null)
                        {
                            // A bound cache service queues directly; otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with the AUTOPLAY
                            // extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(item.uri, false, true, play);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", play);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12 : // download
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(adapterPosition);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // As above but without auto-play: a bound service downloads directly, else
                        // a DOWNLOAD intent with AUTOPLAY false goes out.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(item.uri);
                        }
                        else
                        {
                            intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", item.uri);
                            intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13 : // cancel download
                // Cancelling needs the bound cache service; with none, nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(adapterPosition);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both play entries start the track the same way as a row click.
            case 14: // play (file or stream)
            case 15: // play (stream)
                playTrack(adapterPosition);
                logEvent = true;
                break;
            case 16: // pause
                service = audioService;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(adapterPosition))
                {
                    service.playerType = 3;
                    service.setAutoPlay(false);
                    Intent serviceIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17: // stop
                service = audioService;
                if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(adapterPosition))
                {
                    service.playerType = 3;
                    service.setAutoPlay(false);
                    Intent serviceIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(serviceIntent);
                }
                break;
            // If the row is the service's current track, playback stops and its saved progress is
            // set to 0; for any other row only the progress is zeroed, which needs the cache
            // service. The list redraws only when one of these happened.
            case 18: // reset
                service = audioService;
                done = false;
                if (service != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(adapterPosition))
                    {
                        service.playerType = 3;
                        service.setAutoPlay(false);
                        service.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(adapterPosition), 0);
                        }
                        done = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(adapterPosition), 0);
                        done = true;
                    }
                    if (done)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19 : // delete cached file
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(adapterPosition);
                    if (item != null)
                    {
                        // A bound service deletes directly; otherwise a DELETE intent carries the
                        // item's URI to AudioCacheService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(item.uri);
                        }
                        else
                        {
                            intent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        if (logEvent)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99701_activity_title);

        // Inflates the radio controls into the music_controls stub; NO_ID lets the inflated layout
        // keep its own id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = viewStub.inflate();
            if (musicControlsView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached here and wired to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // accentColor is filled from AppUtils only while still -1.
        int color = accentColor;
        if (color == -1)
        {
            accentColor = AppUtils.getAppNameResId(this);
        }

        // validPlaylistExists becomes true when track info was showing or being fetched, which
        // later forces a playlist load with age 0.
        boolean validPlaylistExists = false;
        if (savedInstanceState != null)
        {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            validPlaylistExists = trackInfoShowing;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            validPlaylistExists = (pendingTrack != null) || validPlaylistExists;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // A restored title is written back at once, before any service update.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // An "AutoPlayTrack" extra names a track to play once the service and playlist are
            // ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayFirst = intent.getBooleanExtra("fromNotification", false);
        }
        // The first track auto-plays only on a fresh start not opened from the notification.
        // Example: first launch without the extra gives true; fromNotification true, or any
        // recreation, gives false.
        autoPlayFirst = (savedInstanceState == null && !autoPlayFirst);

        // If the manager is already loading or expanding, no second request starts; its broadcast
        // will deliver the list.
        if (!Radio99701_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable lists are loaded from the saved file with a one-day limit of 86,400,000
            // ms; other lists are built at once from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99701_track_types, R.array.Radio99701_track_files);
            if (playlistExpandable)
            {
                refreshAvailable = true;
                // Reload from the saved file; force a fresh load while track info is being shown or fetched.
                long updatePeriodMillis = (!trackInfoShowing && !validPlaylistExists) ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(updatePeriodMillis);
            }
            else
            {
                // Builds the list in place from the four resource arrays, with the saved shuffle
                // mode and repeat OFF, and shows it straight away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio99701/radio_playlist_45";
                playlistExpander = playlistExpander.addTracks(
                        this,
                        R.array.Radio99701_track_files,
                        R.array.Radio99701_track_titles,
                        R.array.Radio99701_track_descriptions,
                        R.array.Radio99701_track_types
                );
                playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = this.getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start computes the flags here; a recreation keeps the restored
                // values.
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Radio99701_track_types, R.array.Radio99701_track_files);
            }
            if (Radio99701_PlaylistManager.isExpanding(this))
            {
                // Resumes the refresh action view while an expansion is still running.
                showRefreshAction();
            }
        }

        // While this screen shows, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // Starts with the theme's default colors; onToolbarSwatchReady may apply others later.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO :
                // The inflated view is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // OK and cancel both end the showing state, so a later
                                        // save does not bring the dialog back.
                                        trackInfoShowing = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO :
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling the progress dialog stops the fetch and removes the
                                // dialog so it is built fresh next time; with no task, the
                                // listener does nothing.
                                if (pendingTrackTask != null)
                                {
                                    pendingTrackTask.cancel(true);
                                    pendingTrackTask = null;
                                    pendingTrack = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;
            }

            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed entirely.
        if (shareActionEnabled)
        {
            MenuItem menuItemShare = menu.findItem(R.id.share);
            if (menuItemShare != null)
            {
                menuItemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItemShare != null)
                {
                    menuItemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // With refresh available, the item is kept for showRefreshAction and a deferred request is
        // replayed; otherwise it is removed and refreshMenuItem cleared, so show and hide only
        // touch the flag.
        if (refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info fetch and drops the service reference that onStop keeps.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTrackTask != null)
        {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;
        switch (menuItem.getItemId())
        {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the manager is asked to rebuild the list.
            case R.id.refresh :
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all :
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off :
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share :
            {
                // Share text prefers the service's now-playing text, skipped when it equals
                // no_track, plus the item's shareable URI. Without a current service track it
                // comes from the playlist's current item, and failing both from the app name.
                // Example: now playing "Evening News" with a shareable URI gives listening_to of
                // "Evening News", a space and the URI.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(item);
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is reported as handled even with no service.
            case R.id.stop :
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default :
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves scroll position and cursor whenever the screen loses focus, and resets configChanging
     * after onRetainCustomNonConfigurationInstance set it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        if (id == DIALOG_TRACK_INFO)
        {
            // Every section follows one pattern: heading, divider and text show when the string is
            // non-empty and are hidden otherwise.
            if (trackInfoShowing && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        // An empty title shows the track_has_no_title string instead.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll view wraps the description, so only a visible description
                        // restores the saved scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the saved scroll position once the layout is done.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Picks the info source: live streams go through StreamInfoTask, asset items read a
            // file descriptor through AssetInfoTask, and other items go to RemoteInfoTask. Each
            // callback gets this activity and the item, and pendingTrackTask holds the task for
            // cancelling.
            final AudioItem pendingTrack = this.pendingTrack;
            if (pendingTrack != null)
            {
                if (pendingTrack.type.isLiveStream())
                {
                    // For a live stream, the remote server is asked only while this URL is not the
                    // last one whose status page could not be read. A failed read records the URL
                    // in lastBadUrl, so the next request for it skips the network call.
                    if (isNewBadUrl(pendingTrack.uri))
                    {
                        this.pendingTrack = pendingTrack;
                        StreamInfoTask.Listener trackInfoCallback = new Radio99701StreamInfoListener(this, pendingTrack);
                        StreamInfoTask task = new StreamInfoTask(trackInfoCallback);
                        pendingTrackTask = task;
                        task.execute(pendingTrack.uri);
                        return;
                    }
                    // A URL that already failed gets the dialog at once with TrackInfo2.empty(),
                    // which populateTrackInfo treats as no data.
                    showTrackInfoDialog(pendingTrack, TrackInfo2.empty());
                    return;
                }
                this.pendingTrack = pendingTrack;
                TrackInfoCallback trackInfoCallback = new Radio99701TrackInfoCallback(this, pendingTrack);
                if (pendingTrack.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                    pendingTrackTask = task;
                    try
                    {
                        String trackFolder = pendingTrack.uri;
                        String playlistFolder = playlist.folder;
                        // Asset path is folder plus "/" plus the item URI. Example: folder
                        // "Radio99701/radio_playlist_45" and URI "a.mp3" give
                        // "Radio99701/radio_playlist_45/a.mp3"; an empty folder leaves the URI
                        // alone.
                        String assetPath = (playlistFolder != null && !"".equals(playlistFolder)) ? playlistFolder + "/" + trackFolder : trackFolder;
                        task.execute(getAssets().openFd(assetPath));
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the pending fields are cleared and the
                        // posted runnable gets the item captured before the field was cleared.
                        e.printStackTrace();
                        pendingTrackTask = null;
                        this.pendingTrack = null;
                        if (handler != null)
                        {
                            handler.post(new Radio99701ShowTrackInfoRunnable(this, pendingTrack));
                        }
                        return;
                    }
                }
                // Any other item is read through RemoteInfoTask from its URL.
                RemoteInfoTask metadataTask = new RemoteInfoTask(trackInfoCallback);
                pendingTrackTask = metadataTask;
                metadataTask.execute(pendingTrack.uri);
                return;
            }
            // With no pending track there is nothing to look up, so the progress dialog is closed
            // and a toast shown. It is posted so the close happens after onPrepareDialog and
            // showDialog return.
            if (handler != null)
            {
                handler.post(new Radio99701ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types from applyRingtoneOrRequestPermission; on a
     * grant, the stored item index gets that type. A denial or an empty result does nothing more,
     * and the pending values are cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On return to an expandable list, refreshes ads and follows the manager's saved status:
     * EXPANDED expands again, SAVED reloads with the one-day limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Radio99701_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() { super.onResume(); }

    /**
     * Set when an instance is retained for recreation; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll position is read from the dialog's scroll view
     * only while it shows; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle para)
    {
        super.onSaveInstanceState(para);
        // pendingTrack is stored only when set; onCreate reads a missing key as null.
        if (pendingTrack != null)
        {
            para.putParcelable("GettingTrackInfo", pendingTrack);
        }
        para.putString("LastBad7Html", lastBadUrl);
        para.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null)
        {
            View trackInfoSV = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoSV != null)
            {
                trackInfoScrollY = trackInfoSV.getScrollY();
                para.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        para.putString("TrackInfoTitle", trackInfoTitle);
        para.putString("TrackInfoAlbum", trackInfoAlbum);
        para.putString("TrackInfoArtist", trackInfoArtist);
        para.putString("TrackInfoYear", trackInfoYear);
        para.putString("TrackInfoShoutcast", trackInfoShoutcast);
        para.putString("TrackInfoDescription", trackInfoDescription);
        para.putBoolean("StartProgressWhenActionReady", progressPending);
        para.putBoolean("NeedRefreshAction", refreshAvailable);
        para.putBoolean("PlaylistIsExpandable", playlistExpandable);
        para.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type comes from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bindService while the first connection is still pending;
        // playTrack sets the same flag.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when onStop cleared it, so two starts in a
        // row do not register twice.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver((BroadcastReceiver)audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver((BroadcastReceiver)ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.Radio99701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.usanews.Radio99701.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver((BroadcastReceiver)playlistManagerReceiver, intentFilter);
            }
        }
        // Uses the service reference kept from before onStop, so the screen updates before the new
        // connection completes; on the first start audioService is null and this does nothing.
        updatePlayerState();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio99701_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinds a bound or pending connection, and clears both flags so onStart binds again.
        if (serviceBound || serviceBinding)
        {
            // Unbinds a bound or pending connection, then clears both flags so onStart binds
            // again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver((BroadcastReceiver)audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver((BroadcastReceiver)ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver((BroadcastReceiver)playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blinking and the progress updates stop while the screen is away. onStart and
        // onServiceConnected start them again through updatePlayerState and the paused check.
        stopTimeBlink();
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped so they are looked up again when the screen returns.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A title color of -1 leaves the controls' background alone; the text color goes to
     * applyThemeColor, where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int title, int text)
    {
        if (title != -1)
        {
            toolbarColor = title;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(text);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; it reads only the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the activity's
     * list and is handed to the service, a missing saved list triggers expansion, and an expansion
     * error hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean applyToService = true;
            if ("com.ixlevan.usanews.Radio99701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service is set directly only when it holds no playlist or the same playlist;
                // a service playing another list keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    applyToService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // The list comes through the manager's shared playlist, not the intent; repeat
                // becomes OFF and shuffle follows getPlaylistMode.
                Playlist loaded = Radio99701_PlaylistManager.getSharedPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylistToFile();
                    if (applyToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isDownloadEnabled();
                    isTimeDisplayEnabled();
                    updatePlayerState();
                    // A service paused on this list restarts the blinking time.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                    isFileCachedPlaceholder();
                }
                return;
            }
            // With no saved list, the list is built from resources by expanding.
            if ("com.ixlevan.usanews.Radio99701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.ixlevan.usanews.Radio99701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    applyToService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist expanded = Radio99701_PlaylistManager.getSharedPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    if (applyToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isFileCachedPlaceholder();
                }
                // The refresh action view closes whether or not a list arrived.
                hideRefreshAction();
                return;
            }
            // Only ERROR reaches this block; PLAYLIST_SAVED and other actions are ignored. The
            // STATUS extra must name a PlaylistStatus, and only ERROR_EXPANDING hides the refresh
            // action.
            if (!"com.ixlevan.usanews.Radio99701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usanews.Radio99701.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusExtra = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isFileCachedPlaceholder();
        }
    }

    /**
     * Updates the controls from player broadcasts; onStart registers it and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Nothing is shown while the service plays another playlist, errors included.
            if (!isPlaybackActive())
            {
                return;
            }
            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState. Enum.valueOf throws for null or
                // an unknown name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Shows the new title and the pause button at once, and resets bar and time
                    // before playback begins.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Clears the title unless it is the no_track text.
                    case Stopped:
                        resetSeekAndTime();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlayerState restarts the one-second progress loop.
                    case Playing:
                        isDownloadEnabled();
                        isTimeDisplayEnabled();
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                isTimeDisplayEnabled();
                int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingEnabled();
                String nowPlaying = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track; text arriving while the service is
                // stopped is blanked whenever the current title is something other than no_track.
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR reaches the body; TRACK_CHANGED is subscribed but changes nothing here,
            // and a missing message leaves the title as it was.
            if (!"com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.usanews.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's records for each playlist item in line with the files on disk and
     * the player's state, in the background, then redraws the list if anything changed. It reads
     * the activity's fields through activity, stops between items once cancelled, and needs the
     * cache service bound to do anything.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio99701 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean updateUINeeded = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Both flags follow NetworkState.isConnected(), so with no connection each
                // complete entry is marked incomplete and each DOWNLOADED entry is reset to NONE.
                boolean allowCache = NetworkState.isConnected();
                boolean allowDownload = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another list playing, items are compared with AudioItem.empty() and
                    // isCurrent is false, so the mirroring block below is skipped.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filePath = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Bring the cache state in line with the files on disk.
                            if (activity.audioCacheService.isTracked(filePath))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                // Example: an entry marked complete whose file is gone becomes
                                // incomplete; a DOWNLOADED entry becomes complete if its file
                                // exists, else returns to NONE. Each counts as a change.
                                if (cacheItem.complete)
                                {
                                    boolean fileCached = allowCache && activity.isFileCached(cacheItem.fileName);
                                    if (!fileCached)
                                    {
                                        activity.audioCacheService.setComplete(filePath, false);
                                        updateUINeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileCached = allowCache && activity.isFileCached(cacheItem.fileName);
                                    if (fileCached)
                                    {
                                        activity.audioCacheService.setComplete(filePath, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setCacheState(filePath, CacheItem.CacheState.NONE);
                                    }
                                    updateUINeeded = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries start downloading when connected, if the item is
                                // downloadable and not live; PLAYING or STREAMING marks left on
                                // items other than the current track become STOPPED.
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem))
                                {
                                    activity.audioCacheService.setCacheState(filePath, CacheItem.CacheState.STOPPED);
                                    updateUINeeded = true;
                                }
                            }
                            // Mirror the player state of the current track.
                            if (isCurrent && isCurrentItem)
                            {
                                // The current track gets STREAMING or PLAYING while playing,
                                // PAUSED while paused, and is left as it is when stopped.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setCacheState(filePath, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setCacheState(filePath, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUINeeded = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setCacheState(filePath, CacheItem.CacheState.PAUSED);
                                    updateUINeeded = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; nothing is queued or mirrored.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filePath = item.uri;
                            if (activity.audioCacheService.isTracked(filePath))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filePath);
                                if (cacheItem.complete)
                                {
                                    boolean fileCached = allowCache && activity.isFileCached(cacheItem.fileName);
                                    if (!fileCached)
                                    {
                                        activity.audioCacheService.setComplete(filePath, false);
                                        updateUINeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileCached = allowCache && activity.isFileCached(cacheItem.fileName);
                                    if (fileCached)
                                    {
                                        activity.audioCacheService.setComplete(filePath, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setCacheState(filePath, CacheItem.CacheState.NONE);
                                    }
                                    updateUINeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return updateUINeeded;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * result is the Boolean from doInBackground; the redraw is skipped once the task is
         * cancelled, as onStop does.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateUI = (Boolean) result;
            if (!isCancelled() && updateUI && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
