/*
 * Drives a screen for one radio playlist: it builds or loads the playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and controls a bound AudioService by starting it with
 * play, pause, stop, previous and next action intents. onStart binds the service and registers
 * local broadcast receivers, and onStop undoes both. The receivers feed playback state, position
 * and now-playing text into the title, time text and buttons. Radio99697_PlaylistManager loads and
 * expands the playlist, and its broadcasts replace the playlist field, which is then handed to the
 * service. Shuffle and repeat modes persist in shared preferences.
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
import android.content.res.Resources;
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
 * onClick holds the cases for the control bar views, and the two PlaylistAdapter interfaces route
 * row taps and row context menus back here. Most handlers check playlist, audioService and
 * audioCacheService for null first, because any of them can still be unset when a callback
 * arrives.
 */
public class Radio99697 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Walks the playlist in the background and brings each tracked item's cache record in line
     * with the files on disk and with the service's playback state. onPostExecute refreshes the
     * list only when some record was rewritten. It reads everything through its activity field,
     * which doInBackground dereferences at once, so that field has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean>
    {
        /**
         * Cancellation needs no cleanup: AsyncTask calls this instead of onPostExecute, and the
         * loop checks isCancelled before each item, so work stops at the next row.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Void[] paramsVarArgs)
        {
            // Collects whether any cache record was rewritten; onPostExecute uses it to decide
            // whether the adapter is redrawn.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                // True when NetworkState.isConnected reports a connection; only then are QUEUED
                // items started downloading further down.
                boolean meteredConnection = NetworkState.isConnected();
                // With the audio service present, the loop also maps the current track's playback
                // onto cache states; without it, the else branch only checks files against disk.
                if (activity.audioService != null)
                {
                    // The service's current item is used only when the service holds this same
                    // playlist; otherwise each row is compared with AudioItem.empty().
                    boolean playlistIsPlaying =
                            playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack =
                            playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = playlist.size();
                    // The cancel check sits in the loop condition, so a cancelled task stops
                    // before the next row rather than finishing the list.
                    for (int i = 0; (i < playlistCount) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean trackIsPlaying = item.isSameAs(currentTrack);
                            // Only URLs the cache service tracks have a record to check against
                            // disk; untracked items can still get a playback state in the block
                            // below.
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cache = activity.audioCacheService.getCacheItem(url);
                                // A record marked complete is checked on disk: an empty file name
                                // or a missing file marks it incomplete, so the row stops claiming
                                // a cached copy.
                                if (cache.complete)
                                {
                                    boolean fileFound = false;
                                    if (activity.audioCacheService == null)
                                    {
                                    }
                                    else
                                    {
                                        String fileName = cache.fileName;
                                        if ((fileName != null) && (fileName.length() > 0))
                                        {
                                            File file = new File(
                                                    activity.audioCacheService.getFilePath(fileName));
                                            if (file.exists())
                                            {
                                                fileFound = true;
                                            }
                                        }
                                    }
                                    if (!fileFound)
                                    {
                                        activity.audioCacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cache.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record that is not yet complete is settled
                                    // here: an existing file marks it complete, and a missing one
                                    // resets it to NONE. Either way the row counts as changed.
                                    boolean fileFound = false;
                                    if (activity.audioCacheService == null)
                                    {
                                    }
                                    else
                                    {
                                        String fileName = cache.fileName;
                                        if ((fileName != null) && (fileName.length() > 0))
                                        {
                                            File file = new File(
                                                    activity.audioCacheService.getFilePath(fileName));
                                            if (file.exists())
                                            {
                                                fileFound = true;
                                            }
                                        }
                                    }
                                    if (fileFound)
                                    {
                                        activity.audioCacheService.setComplete(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setCacheState(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED items start downloading only while connected, and only
                                // when the item is downloadable and not a live stream.
                                CacheItem.CacheState state = cache.state;
                                if (meteredConnection && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A record left PLAYING or STREAMING for a track that is no
                                    // longer the service's current one is moved to STOPPED. For
                                    // example, after the service moves from row 2 to row 3, row
                                    // 2's PLAYING record becomes STOPPED on the next pass.
                                    if (!playlistIsPlaying || !trackIsPlaying)
                                    {
                                        activity.audioCacheService.setCacheState(url,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused. This runs whether or not the cache
                            // service tracks the URL.
                            if (playlistIsPlaying && trackIsPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setCacheState(url,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setCacheState(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setCacheState(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; no playback states are
                    // touched.
                    int playlistCount = playlist.size();
                    for (int i = 0; (i < playlistCount) && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cache = activity.audioCacheService.getCacheItem(url);
                                if (cache.complete)
                                {
                                    boolean fileFound = false;
                                    if (activity.audioCacheService == null)
                                    {
                                    }
                                    else
                                    {
                                        String fileName = cache.fileName;
                                        if ((fileName != null) && (fileName.length() > 0))
                                        {
                                            File file = new File(
                                                    activity.audioCacheService.getFilePath(fileName));
                                            if (file.exists())
                                            {
                                                fileFound = true;
                                            }
                                        }
                                    }
                                    if (!fileFound)
                                    {
                                        activity.audioCacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cache.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileFound = false;
                                    if (activity.audioCacheService == null)
                                    {
                                    }
                                    else
                                    {
                                        String fileName = cache.fileName;
                                        if ((fileName != null) && (fileName.length() > 0))
                                        {
                                            File file = new File(
                                                    activity.audioCacheService.getFilePath(fileName));
                                            if (file.exists())
                                            {
                                                fileFound = true;
                                            }
                                        }
                                    }
                                    if (fileFound)
                                    {
                                        activity.audioCacheService.setComplete(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setCacheState(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cache = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean paramBoolean)
        {
            // A cancelled task leaves the list alone. On a change the whole adapter is notified,
            // because any row may have been rewritten.
            if (!isCancelled())
            {
                if (paramBoolean.booleanValue())
                {
                    RecyclerView recyclerView = activity.recyclerView;
                    if (recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * The screen whose playlist and services the task reads.
         */
        Radio99697 activity;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. All of them are ignored unless
     * isPlaybackActive confirms the service holds this screen's playlist, so playback of another
     * playlist does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlaybackActive())
            {
                // STATE_CHANGED carries the name of a PlaybackState constant in the STATE extra;
                // valueOf throws if that extra is missing or names no constant.
                if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra(
                            "com.ixlevan.usanews.extra.STATE");
                    int playerType = intent.getIntExtra(
                            "com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateString))
                    {
                        // Preparing shows the pause button, resets the seek bar and time to 0:00
                        // and stops the blinking, so the time is visible while the new track
                        // loads.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            // The blinker is stopped only when the time view exists, and the view
                            // is then made visible so a blink does not leave it hidden.
                            if (blinker != null)
                            {
                                if (timeCurrentView != null)
                                {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            // Update time and seek bar:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null)
                            {
                                if (timeCurrentView != null)
                                {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused starts the blinking time display; the other states stop it.
                        case Paused:
                            // Paused shows the play button; the blinker then toggles the time view
                            // on each of its runs.
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up again here because onStop clears the
                            // cached field.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(
                                        R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            {
                                if (timeCurrentView != null)
                                {
                                    blinker.stop();
                                    timeCurrentView.setVisibility(
                                            View.VISIBLE);
                                }
                            }
                            // On stop the title is cleared unless it already shows the no_track
                            // text.
                            if ((statusText != null) && !statusText.equals(
                                    getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Rows are redrawn after a state change so the playing row follows the
                    // service. recyclerView has no null check here because onCreate assigns it.
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // Real-time position updates:
                        int position = intent.getIntExtra(
                                "com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // Real-time time updates:
                        int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty or missing now-playing text falls back to no_track. While the service
                    // is stopped, a non-empty message becomes an empty title unless the title
                    // currently shows no_track.
                    String message = intent.getStringExtra(
                            "com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                    if ((message == null) || (message.length() == 0))
                    {
                        message = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Stopped)
                        {
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track)))
                            {
                                message = "";
                            }
                        }
                    }
                    setTrackTitle(message);
                }
                else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do.
                }
                else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action))
                {
                    // An error replaces the title with the service's message; a missing message
                    // leaves the title as it is.
                    String message = intent.getStringExtra(
                            "com.ixlevan.usanews.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Reacts to Radio99697_PlaylistManager broadcasts. For LOADED and EXPANDED the new playlist is
     * read from the manager's static getLastPlaylist, not from the intent extras.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.Radio99697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // pushChanges is decided before playlist is replaced: the service takes the new
                // list only if it has none yet or already holds this playlist, so a different
                // playlist it is playing is left alone.
                boolean pushChanges = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    pushChanges = true;
                }
                // Repeat is reset to OFF on this load, while shuffle comes from getShuffleMode,
                // which prefers the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                Playlist lastPlaylist = Radio99697_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null)
                {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter is set up, so the current index
                    // follows the service's track. savePlaylist then hands the list back to the
                    // manager to write.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (pushChanges)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Once the list is in place the time and buttons are refreshed, and a paused
                    // service restarts the blinking, as onServiceConnected does.
                    updatePlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlaybackActive())
                        {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.ixlevan.usanews.Radio99697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // NOT_LOADED means no saved playlist was accepted, so the playlist is built again
                // from the resource arrays.
                expandPlaylist();
            }
            else if ("com.ixlevan.usanews.Radio99697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same replacement as PLAYLIST_LOADED, except that nothing is saved here,
                // because expandPlaylist already asks the manager to save after expanding. The
                // refresh spinner is hidden even when no playlist came back.
                boolean pushChanges = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    pushChanges = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                Playlist lastPlaylist = Radio99697_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null)
                {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (pushChanges)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.ixlevan.usanews.Radio99697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing
            }
            else if ("com.ixlevan.usanews.Radio99697.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on, by hiding the refresh spinner; valueOf throws
                // for a status name that PlaylistStatus lacks.
                String statusString = intent.getStringExtra(
                        "com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(
                            statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Builds the share text for a track and wraps it in the listening_to string. With a title,
     * whichever of album, artist and year is present follows in parentheses in that order. For
     * example, title "T", album "A" and year "Y" give "T (A, Y)". Named items also get their URL
     * after a space. Without a title the URL alone is used. A null item, or one with neither title
     * nor URL, gives an empty string.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    description += title + " (";
                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist)
                        {
                            description += ", " + artist;
                        }
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        description += artist;
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }
                    description += ")";
                }
                else
                {
                    description = title;
                }
                // Only a URI that hasShareableUri accepts is appended here, while the untitled
                // branch below uses the URL without that check.
                if (item.hasShareableUri())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                {
                    description = item.uri;
                }
            }
        }
        if (description.length() > 0)
        {
            // The listening_to format is applied once at the end, so both branches share it and an
            // empty description stays empty for the caller's fallback.
            description = getString(R.string.listening_to, description);
        }

        return description;
    }

    /**
     * Runs the storage permission step of setting a sound. ringtoneType here is one of the
     * PERMISSION_REQUEST_ constants and also serves as the permission request code, and index is
     * the playlist row. Both are parked in the pending fields so onRequestPermissionsResult can
     * finish the job. If the permission is already held, setRingtone runs at once.
     */
    private void requestRingtonePermission(int ringtoneType, int index)
    {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionCode = index;
        int permState = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permState != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, a confirm dialog explains first. OK issues
            // the request, while Cancel, back or another button clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending constant, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Radio99697.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
            }
        }
        else
        {
            int type = -1;
            // Maps the request constant to a RingtoneManager type. For example
            // PERMISSION_REQUEST_NOTIFICATION (2) with index 5 calls setRingtone(5,
            // TYPE_NOTIFICATION). An unknown constant sets nothing, and the pending fields are
            // cleared either way.
            switch (pendingPermissionRequest)
            {
                case PERMISSION_REQUEST_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingPermissionCode, type);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingPermissionCode, type);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingPermissionCode, type);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Radio99697_playlist.json, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. PlaylistManagerReceiver listens for the LOADED and NOT_LOADED
     * broadcasts that follow.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99697.PlaylistManager.action.LOAD", null, this, Radio99697_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99697_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the result of a stream info lookup, or TrackInfo2.empty() when the stream is
     * skipped. It clears the pending task and item, then closes the progress dialog and opens the
     * track info dialog. With real info the title gets the description after a blank line, and the
     * status block lists online state, listeners and bit rate. With null or the empty info only
     * the item's title shows.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // Posting puts the dialog work on the handler's looper thread, the one that created
            // the activity, rather than on the caller's thread.
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String infoTitle = "";
                    String infoShoutcast = "";
                    if ((info != null) && (info != TrackInfo2.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        String description = info.getDescription();
                        if (description.length() > 0)
                        {
                            infoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
                        }
                        else
                        {
                            infoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online.
                        String status = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, info.bitrate);
                        infoShoutcast += status + lineSeparator +
                                currentListeners + lineSeparator +
                                peakListeners + lineSeparator +
                                maxListeners + lineSeparator +
                                bitRate;
                    }
                    else
                    {
                        infoTitle = item.title;
                    }
                    // The dialog reads these fields rather than parameters. Artist, album and year
                    // are cleared so onPrepareDialog hides those rows for a stream.
                    trackInfoTitle = infoTitle;
                    trackInfoShoutcast = infoShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; onSaveInstanceState later records
                    // the real offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        dlgBuilder.create().show();
    }

    /**
     * isPlaying is forced false when this screen's playlist is not the one the service holds, so
     * only the play button shows. The buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlaybackActive();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL or for the stream URL whose status page last could not be read.
     */
    private boolean hasNewHtml(String url)
    {
        boolean hasNew = (url != null) && (!url.equals(lastBadHtml));
        return hasNew;
    }

    /**
     * Applies the mode to this screen's playlist and to whatever playlist the service holds,
     * without checking that it is the same one, then stores the mode's name under PLAYLIST_MODE
     * for getShuffleMode. A null or empty toast shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before getShuffleMode can
                // read it.
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode method; the mode's name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one showing instead of
     * queueing behind it.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Explains why the system write-settings permission is needed. OK opens the system screen for
     * this package with REQUEST_CODE_WRITE_SETTINGS, and onActivityResult resumes with the parked
     * type and index. Cancel, back or another button clears them.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingPermissionRequest = type;
        pendingPermissionCode = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Invoke the Android system settings screen where we can toggle
                        // the preference for this app:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        });
    }

    /**
     * Looks up the time view on first use so callers need not care whether it is cached; without
     * the view the text is dropped.
     */
    private void setTimeText(String timeString)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * A color of -1 means none was supplied: the toolbar theme's primary color is used, and if the
     * theme attribute is missing textColor keeps its current value. The accent color goes into
     * secondaryColor, which falls back to textColor. The play, pause and stop icons are tinted
     * with SRC_IN so only their shapes take the color, and the title and time text take textColor.
     */
    private void applyThemeColors(int color)
    {
        if (color != -1)
        {
            textColor = color;
        }
        else
        {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getPrimaryColor(this, theme);
                textColor = color;
            }
        }
        secondaryColor = textColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            secondaryColor = ThemeUtils.getAccentColor(this, theme, textColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
        {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for TYPE_RINGTONE, that the device has telephony. A failure
     * shows a long toast, naming the sound type where the message takes it. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the type, and its
     * answer goes to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        boolean ok = true;
        String errorString = null;
        if (!isExternalStorageMounted())
        {
            errorString = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
            ok = false;
        }
        else if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    errorString = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                    ok = false;
                }
                else
                {
                    // Without telephony only the ringtone type is refused; notification and alarm
                    // sounds go ahead.
                    if (!hasTelephony())
                    {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            errorString = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                            ok = false;
                        }
                    }
                    if (ok)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            }
            else
            {
                errorString = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                ok = false;
            }
        }
        else
        {
            errorString = getString(R.string.error_no_playlist);
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
            ok = false;
        }
    }

    /**
     * statusText keeps the title for the no_track checks and for saved state, even when the view
     * is not found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist's current index, hands the whole playlist to the service and starts it
     * with the play action and TRACK_INDEX. The item is fetched through the adapter only to
     * confirm the row exists. If the service is not bound yet, the same intent is used to bind and
     * onServiceConnected refreshes the UI; otherwise the UI refreshes at once.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi take the title from the
                // service's now-playing text again.
                trackTitleView = null;
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        boolean handle = false;
        return handle;
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int id = 0;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getResources().getString(R.string.Radio99697_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String type = "Radio";
        return type;
    }

    /**
     * Lower-cases the activity type and adds a suffix: "Radio" gives radio_event.
     */
    private static String getAnalyticsEventName()
    {
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean reachable = parentChecker.isParentReachable(this, "material");
        return reachable;
    }

    /**
     * Possible parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        String[] array = res.getStringArray(R.array.activity_000_classes);
        return array;
    }

    /**
     * A toolbarColor of -1 leaves the controls bar background as it is, but themeColor still goes
     * to applyThemeColors, where -1 again means fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays. A fresh expander playlist
     * with the folder, the saved shuffle mode and repeat OFF is placed in the manager through
     * setLastPlaylist before the EXPAND request, which carries the resource ids and asks for a
     * save once done. The refresh spinner is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99697.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99697_PlaylistManager.class);
        // Pass information for loading audio files:
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio99697/radio_playlist_41";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode =
                getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        expander.repeatMode = repeatMode;
        // The id is the class name, the same value the direct build in onCreate uses.
        expander.id = getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio99697_PlaylistManager.setLastPlaylist(newPlaylist);
        // Pass the information for loading audio files:
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99697_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99697_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99697_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99697_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99697_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    // Hands the new playlist to the service, keeping the service's current track selected:
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service holds a different object for the same playlist, the service's current
        // track is located in the new list; a service playing another playlist returns early and
        // keeps it.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept only if it still points at the service's current
                    // item, and then that same number is applied to the new list. Otherwise the
                    // item is looked up in the new list, first with indexOf and then by URI; with
                    // no current item the index stays -1 and is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list so savePlaybackState
                // stores it.
                newPlaylist.playerState = audioService.getState();
            }
            // The service takes the new list even when it held none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist, then
     * restores the saved scroll row. It also serves the start-up play request: the track from the
     * launching intent, or row 0 on a fresh launch, plays only if the service is stopped, or
     * paused on another playlist. Both requests are cleared once the service is present, so each
     * is acted on once.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
        if (existingAdapter == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99697);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // If we requested to start a different track than the one the service is currently
        // playing (or none at all), start playing it:
        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayOnStart)
                {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    {
                        playTrack(0);
                    }
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Shuffle and repeat settings live in the shared preferences file named
     * com.ixlevan.usanews.AudioActivity, separate from the scroll position, which uses
     * getPreferences.
     */
    private SharedPreferences getAudioPreferences()
    {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usanews.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The saved preference wins; without one the mode comes from this screen's playlist, then from
     * the service, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Returning from the write-settings screen re-checks canWriteSettings. If granted, the parked
     * request continues to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Permission was granted, try to set the sound again:
                if ((pendingPermissionRequest != -1) && (pendingPermissionCode != -1))
                {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionCode);
                }
            }
            else
            {
                // Permission wasn't granted. Do nothing:
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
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
     * Scrolls to the first fully visible row stored by savePlaybackState, or to row 0 if none was
     * stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(SAVED_POSITION_LISTINDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state name and current index, in this activity's private preferences. Without a
     * layout manager nothing is saved.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(SAVED_POSITION_LISTINDEX, position);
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
     * The shared gate for UI updates: true only when the service exists and, per isSamePlaylist,
     * holds the same playlist as this screen.
     */
    private boolean isPlaybackActive()
    {
        boolean isActive = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        return isActive;
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the check passes.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise a phone type other than
     * NONE does.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean has = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return has;
    }

    private static boolean isExternalStorageMounted()
    {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * The refresh item may not exist yet when expansion starts in onCreate, so progressPending
     * records the request and onCreateOptionsMenu shows it later.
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
     * Clearing progressPending keeps a later menu creation from showing the spinner again.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Brings the time text and buttons in line with the service, but only for this playlist. A
     * position of -1 shows 0:00. While playing, progressUpdater is scheduled one second out on the
     * time view and keeps rescheduling itself.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isPlaybackActive())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeString = null;
                if (position != -1)
                {
                    timeString = TimeFormatter.format(position);
                }
                else
                {
                    timeString = "0:00";
                }
                setTimeText(timeString);
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Any pending run is removed first, so only one loop runs.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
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
     * The playlist reaches the manager through its static setLastPlaylist, not the intent, so it
     * is set before the SAVE request starts.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.ixlevan.usanews.Radio99697.PlaylistManager.action.SAVE", null, this, Radio99697_PlaylistManager.class);
        saveIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99697_playlist.json");
        Radio99697_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    // ActivityCompat.OnRequestPermissionsResultCallback implementation
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Finishes the storage permission request from requestRingtonePermission: the request code
        // gives the sound type, and pendingPermissionCode holds the row. A denied or empty result
        // sets nothing, and the pending fields are cleared afterwards in each case.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Negative positions are ignored; other rows start playing at once.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        String eventName = getAnalyticsEventName();
        String eventLabel = getActivityTitleForAnalytics();
    }

    /**
     * Adds row actions under group ids that onContextItemSelected switches on, with the row
     * position as the item id: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. For example,
     * a long press on row 3 with sharing on gives a share item with group 4 and id 3.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // The info entry is offered only when the row has an item; otherwise a generic
                // header is used.
                menu.setHeaderTitle(item.title);
                // Info menu:
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone menu:
            if (ringtoneEnabled && hasTelephony())
            {
                // The ringtone entry also needs telephony, matching the check in setRingtone.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            // Notification sound menu:
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            // Alarm sound menu:
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // Share option:
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id chosen when the menu was built and uses the item id as the
     * playlist row. An id of -1 and unknown groups go to the superclass. Groups 11 to 19 hold
     * cache and playback actions that onCreateItemContextMenu does not add.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        // Write-settings access comes first; without it the system settings detour
                        // runs, and onActivityResult then continues into
                        // requestRingtonePermission.
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(PERMISSION_REQUEST_ALARM, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // The item is parked in pendingItem; onPrepareDialog for
                            // DIALOG_GETTING_TRACK_INFO picks it up and starts the lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 16:
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            // Pause, stop and reset apply only when the service plays this
                            // playlist and the track is the playlist's current one.
                            boolean isModifiable = isPlaylist && playlist.isCurrentIndex(itemId);
                            if (isPlaylist && isModifiable)
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(actionIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isModifiable = isPlaylist && playlist.isCurrentIndex(itemId);
                            if (isPlaylist && isModifiable)
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(actionIntent);
                            }
                        }
                    }
                    break;
                case 18:
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isModifiable = isPlaylist && playlist.isCurrentIndex(itemId);
                            if (isPlaylist && isModifiable)
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                // Reset stops playback directly rather than through an intent,
                                // puts the cached progress back to 0 and redraws the rows.
                                audioService.stopPlayback();
                                boolean updateUi = true;
                                if (audioCacheService != null)
                                {
                                    String trackFile = playlist.getUri(itemId);
                                    audioCacheService.setProgress(trackFile, 0);
                                }
                                else
                                {
                                    updateUi = true;
                                }
                                if (updateUi)
                                {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            else
                            {
                                // For a row that is not the service's current one, only the cached
                                // progress is reset, and only while the cache service is bound.
                                boolean updateAdapter = false;
                                if (audioCacheService != null)
                                {
                                    String trackFile = playlist.getUri(itemId);
                                    audioCacheService.setProgress(trackFile, 0);
                                    updateAdapter = true;
                                }
                                if (updateAdapter)
                                {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        String prompt = null;
                        if (playlist == null)
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // An empty description falls back to listening_to with the app name.
                            prompt = describeItem(audioItem);
                            if (prompt.length() == 0)
                            {
                                prompt = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, prompt);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            break;
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    // Without a bound cache service the download goes through a
                                    // DOWNLOAD intent with AUTOPLAY false; otherwise the bound
                                    // service is called directly.
                                    if (audioCacheService == null)
                                    {
                                        Intent cacheIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                    else
                                    {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    // The play and load PendingIntents each get their own code
                                    // from RequestCodes.next. Without that they would resolve
                                    // to the same PendingIntent, because PendingIntents with the
                                    // same request code and equal intents are treated as one.
                                    int requestCode = RequestCodes.next();
                                    final Playlist fplaylist = playlist;
                                    final String ftitle = audioItem.title;
                                    final int ftrackIndex = itemId;
                                    // The play intent names the row, player type 3, the playlist
                                    // id, the manager's action prefix and the title, and carries a
                                    // PendingIntent that loads Radio99697_playlist.json.
                                    Intent autoPlayIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                                    autoPlayIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", ftrackIndex);
                                    autoPlayIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                                    if (fplaylist != null)
                                    {
                                        autoPlayIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", fplaylist.id);
                                    }
                                    autoPlayIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99697_PlaylistManager.getActionPrefix());
                                    if ((ftitle != null) && !ftitle.isEmpty())
                                    {
                                        autoPlayIntent.putExtra("com.ixlevan.usanews.extra.TITLE", ftitle);
                                    }
                                    Intent loadIntent = Radio99697_PlaylistManager.createLoadIntent(this, "Radio99697_playlist.json");
                                    PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                    autoPlayIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                                    if (pendingIntent != null)
                                    {
                                        // Download with autoplay: a bound cache service queues it
                                        // with the PendingIntent, otherwise a DOWNLOAD intent with
                                        // AUTOPLAY true and the same PendingIntent starts the
                                        // cache service.
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                                        }
                                        else
                                        {
                                            Intent newIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            newIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                            newIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                            newIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(newIntent);
                                        }
                                        String eventName = getAnalyticsEventName();
                                        String eventLabel = getActivityTitleForAnalytics();
                                    }
                                    else
                                    {
                                        String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                case 14:
                case 15:
                {
                    // Groups 14 and 15 both play the row.
                    playTrack(itemId);
                    String eventName = getAnalyticsEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                }
                break;
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // Deleting the cached file follows the same bound-or-intent split as
                            // downloads.
                            if (audioCacheService == null)
                            {
                                Intent cacheIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            else
                            {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                // Cancelling a download needs the bound cache service; without it
                                // the request is ignored.
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // A recognised group counts as handled even when its checks led to no action.
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or at
     * 0 with no playlist. Previous and next go to the service only while it holds this playlist;
     * otherwise they just move the playlist's current index and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();
            String eventName = null;
            String eventLabel = null;
            switch (viewId)
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        eventName = getAnalyticsEventName();
                        eventLabel = getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlaybackActive())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaybackActive())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between its two modes, reading the current one as
                    // getShuffleMode resolves it.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist
                    // it starts from OFF, so the first tap asks for ONE_TRACK.
                    Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode)
                    {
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
                    break;
            }
        }
    }

    // Runnables:
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            // Reads the position from the service once per second and posts itself again only
            // while the service plays, so pausing or stopping ends the loop. It posts on the seek
            // bar when one is cached, else on the time view, where updatePlaybackUi removes a
            // pending run before starting another.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    String timeString = null;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        timeString = "0:00";
                    }
                    setTimeText(timeString);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    String timeString = null;
                    if (position != -1)
                    {
                        timeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        timeString = "0:00";
                    }
                    setTimeText(timeString);
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets up the controls, list and playlist. Saved state restores the track info dialog fields,
     * the title and the refresh flags. The launching intent may ask for a start track, and a fresh
     * launch not from a notification plays row 0 once service and playlist are ready. The playlist
     * is either loaded through the manager when the resources describe an expandable list, or
     * built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99697_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // setInflatedId(-1) keeps the inflated root's own id; if inflating yields nothing the
            // stub is hidden.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View musicControls = viewStub.inflate();
            if (musicControls == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Recycler view:
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Recycler view optimization:
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor is passed to AppUtils.getAppName when share text falls back to the app name.
        if (accentColor == -1)
        {
            accentColor = AppUtils.getAppNameResId(this);
        }

        // Restore the current scrollY for the track info dialog:
        boolean hasTrackInfo = false;
        // A recreated screen restores the dialog texts and scroll offset, the last unreadable
        // stream URL and the refresh flags; a restored pending item means a track info lookup was
        // under way.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_FILETYPE_HTML);
            pendingItem = savedInstanceState.getParcelable(SAVED_TRACK_INFO_ITEM);
            if (pendingItem != null)
            {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLLY, 0);
            // The title is redrawn from the saved text before a service broadcast arrives.
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(SAVED_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        // Option passed from the notification:
        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            startedFromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayOnStart = false;
        // Row 0 auto-plays only on a fresh launch that did not come from a notification; a
        // rotation or notification tap leaves playback as it is.
        if ((savedInstanceState == null) && !startedFromNotification)
        {
            autoPlayOnStart = true;
        }

        // Create the playlist:
        if (!Radio99697_PlaylistManager.isLoadingOrExpanding(this))
        {
            // With the manager idle the playlist is set up now: an expandable list is loaded from
            // its saved JSON, otherwise the expander builds it from the resource arrays and the
            // adapter is set up at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99697_track_types, R.array.Radio99697_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMillis = 24 * 60 * 60 * 1000; // less than a day old.
                // The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, but 0 is passed while
                // track info is pending or showing.
                if (hasTrackInfo || showingTrackInfo)
                {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio99697/radio_playlist_41";
                expander = expander.addTracks(this, R.array.Radio99697_track_files, R.array.Radio99697_track_titles, R.array.Radio99697_track_descriptions, R.array.Radio99697_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                expander.shuffleMode = shuffleMode;
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        }
        else
        {
            // While the manager is already busy no new request is sent; only the flags are set
            // and, during expansion, the spinner is requested.
            if (savedInstanceState == null)
            {
                // Do we have resources?
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio99697_track_types, R.array.Radio99697_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio99697_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Handle orientation changes:
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 lets applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Starts at -1; onCreate replaces it with AppUtils.getAppNameResId.
     */
    int accentColor = -1;

    /**
     * Saves what onCreate reads back: the pending track info item, the last unreadable stream URL,
     * the dialog texts, the dialog scroll offset while it shows, the refresh flags and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable(SAVED_TRACK_INFO_ITEM, pendingItem);
        }
        savedInstanceState.putString(SAVED_LAST_BAD_FILETYPE_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise the
        // key is left out and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollViewView = (View)trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null)
            {
                trackInfoScrollY = scrollViewView.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(SAVED_START_PROGRESS, progressPending);
        savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The share item is forced into the toolbar with its icon when visible, else removed. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
     * menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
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
     * Cancels a running track info lookup and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share builds its text from the service's now-playing text and shareable URI, else from the
     * playlist's current item through describeItem, and falls back to the app name. Refresh saves
     * the scroll row and rebuilds the playlist. The shuffle items change the mode but report
     * unhandled so the superclass also sees them; the repeat items report unhandled only without a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        String eventName = null;
        String eventLabel = null;
        switch (item.getItemId())
        {
            case R.id.share:
                String prompt = "";
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title. For example, title T and
                    // shareable URI U give listening_to filled with T, followed by a space and U.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        prompt = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.hasShareableUri())
                    {
                        if (prompt.length() > 0)
                        {
                            prompt += " ";
                        }
                        prompt += item1.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    prompt = describeItem(playlist.getCurrentItem());
                }
                if (prompt.length() == 0)
                {
                    prompt = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, prompt);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName = getAnalyticsEventName();
                eventLabel = getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the two managed dialogs; their contents are filled in onPrepareDialog each time they
     * show. Closing the info dialog with OK or back clears showingTrackInfo, so saved state
     * records it closed and onPrepareDialog stops filling it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
                dlgBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = dlgBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the lookup task and forgets the
                        // item; with no task running the dialog simply closes.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields and, for the progress dialog, starts the
     * lookup. Managed dialogs are prepared on each show, including when the activity restores them
     * after recreation, which is why the lookup starts from pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // A dialog restored after the user had closed it is left unfilled.
                if (!showingTrackInfo)
                {
                    break;
                }
                if (trackInfoView != null)
                {
                    TextView textView = null;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or missing title shows track_has_no_title.
                        String title = (((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                        textView.setText(title);
                    }
                    // Each optional section shows its heading, divider and text only when its
                    // string is non-empty, and hides all three otherwise.
                    View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistLabelView != null)
                        {
                            artistLabelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistLabelView != null)
                        {
                            artistLabelView.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumLabelView != null)
                        {
                            albumLabelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumLabelView != null)
                        {
                            albumLabelView.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearLabelView != null)
                        {
                            yearLabelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearLabelView != null)
                        {
                            yearLabelView.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // This section holds the status and listener block that showTrackInfo builds.
                    View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastLabelView != null)
                        {
                            shoutcastLabelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastLabelView != null)
                        {
                            shoutcastLabelView.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionLabelView != null)
                        {
                            descriptionLabelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is restored in a posted run so it happens after the
                                // new text is laid out; scrolling before layout would have no
                                // content height to move through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionLabelView != null)
                        {
                            descriptionLabelView.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Starts the info request for the item stored by onContextItemSelected or restored
                // in onCreate. Every task outcome closes this dialog and opens the info dialog: a
                // stream's through showTrackInfo, a file's through its tag callback. A stream
                // whose status page could not be read shows the title only.
                final AudioItem itemToPlay = pendingItem;
                if (itemToPlay != null)
                {
                    if (itemToPlay.type.isLiveStream())
                    {
                        // A live stream whose status page last could not be read is not queried
                        // again. Its title is shown directly.
                        if (hasNewHtml(itemToPlay.uri))
                        {
                            // The task is stored in pendingTask so cancelling the dialog or
                            // destroying the screen can stop it.
                            TrackInfoTask task = null;
                            pendingItem = itemToPlay;
                            String requestedUrl = itemToPlay.uri;
                            StreamInfoTask.Listener listener = new Radio99697StreamInfoListener(this, itemToPlay);
                            task = new StreamInfoTask(listener);
                            pendingTask = task;
                            String[] args = {requestedUrl};
                            task.execute(args);
                        }
                        else
                        {
                            showTrackInfo(itemToPlay, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        TrackInfoTask task = null;
                        String requestedUrl = null;
                        pendingItem = itemToPlay;
                        TrackInfoCallback listener = new Radio99697TrackInfoCallback(this, itemToPlay);
                        // Assets open through the AssetManager with the playlist folder as prefix:
                        // uri track1.mp3 in folder Radio99697/radio_playlist_41 opens
                        // Radio99697/radio_playlist_41/track1.mp3.
                        if (itemToPlay.isAsset())
                        {
                            task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try
                            {
                                requestedUrl = itemToPlay.uri;
                                String location = playlist.folder;
                                if ((location != null) && !"".equals(location))
                                {
                                    requestedUrl = location + "/" + requestedUrl;
                                }
                                AssetFileDescriptor[] args = {getAssets().openFd(requestedUrl)};
                                task.execute(args);
                            }
                            catch (IOException e)
                            {
                                // An asset that cannot be opened still shows the dialog with its
                                // title and description. Both steps are posted so they run after
                                // this prepare call returns.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Radio99697ShowTrackInfoRunnable(this, itemToPlay));
                                }
                            }
                        }
                        else
                        {
                            // A file that is not an asset is read through RemoteInfoTask from its
                            // URI.
                            task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            requestedUrl = itemToPlay.uri;
                            String[] args = {requestedUrl};
                            task.execute(args);
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to look up. The progress dialog is
                    // removed, and the toast shown, in a later message rather than during its own
                    // prepare.
                    if (handler != null)
                    {
                        handler.post(new Radio99697ErrorRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed by the manager's last
     * status: EXPANDED starts a new expansion, and SAVED starts a reload with the 86,400,000 ms
     * age limit. Other statuses leave it as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Radio99697_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the scroll row and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Undoes onStart: the playlist is saved unless the manager is already saving or expanding, the
     * service is unbound, and the three local receivers are unregistered so broadcasts do not
     * reach a hidden screen.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Radio99697_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        // serviceBinding covers a bind still in progress, so a bind started in onStart is undone
        // even before onServiceConnected runs.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blinking and the progress updates stop while the screen is away. onStart and
        // onServiceConnected start them again through updatePlaybackUi and the paused check.
        if (blinker != null)
        {
            blinker.stop();
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so the next lookups fetch them again; clearing trackTitleView
        // also lets updatePlaybackUi reset the title.
        trackTitleView = null;
        seekBar = null;
        // The spinner is collapsed while the screen is away; onRestart may start a new expansion.
        hideRefreshAction();
    }

    /**
     * Binds to AudioService with a START intent and player type 3 unless a bind is done or under
     * way, and registers receivers for the audio service, ringtone service and playlist manager
     * broadcasts before refreshing the controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound)
        {
            if (!serviceBinding)
            {
                serviceBinding = true;
                Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.Radio99697.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.usanews.Radio99697.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.usanews.Radio99697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.usanews.Radio99697.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the first bind completes audioService is null and this does nothing; after a
        // restart the reference kept from before lets it update at once.
        updatePlaybackUi();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The inflated track info layout; null until DIALOG_TRACK_INFO is first created.
     */
    View trackInfoView;
    // Handles to view elements:
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * This screen's playlist; onServiceConnected may swap in the service's object for the same
     * playlist, and PlaylistManagerReceiver swaps in the manager's.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    /**
     * Keys of extras in the launching intent, read in onCreate.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Key in this activity's own preferences for the saved scroll row.
     */
    private static final String SAVED_POSITION_LISTINDEX = "listIndex";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate.
     */
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_LAST_BAD_FILETYPE_HTML = "LastBad7Html";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVED_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState can store them and
     * onPrepareDialog can redraw after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be open; onPrepareDialog skips filling when it is
     * false.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; set before the progress dialog opens and cleared when
     * the info dialog is shown or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so it can be cancelled.
     */
    TrackInfoTask pendingTask;
    /**
     * The last stream URL whose status page could not be read; hasNewHtml compares against it.
     * Being volatile, a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a list the manager expands; it gates loading in
     * onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayOnStart asks for row 0 to play once both service and playlist are ready;
     * setupAdapter or onServiceConnected clears it, whichever runs with the service present.
     */
    private boolean autoPlayOnStart, retainingConfig;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, null before the menu exists or when the refresh action is not
     * needed; its action view is expanded while expansion runs.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressPending remembers a spinner request made before the menu existed; needRefreshAction
     * says whether the menu keeps the refresh item.
     */
    private boolean progressPending, needRefreshAction;
    private CacheConnectionState pendingServiceInfo;
    /**
     * Cached seek bar, assigned in the Stopped broadcast branch and cleared in onStop; without it
     * progress goes to the time view alone.
     */
    private SeekBar seekBar;
    /**
     * The last title set through setTrackTitle, compared with no_track and saved across
     * recreation.
     */
    private String statusText;
    private int toolbarColor;
    // -------------- Runtime Permissions -----------------------------------------------------
    private final static int PERMISSION_REQUEST_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_NOTIFICATION = 2;
    private final static int PERMISSION_REQUEST_ALARM = 3;
    /**
     * pendingPermissionRequest holds one of the PERMISSION_REQUEST_ codes and
     * pendingPermissionCode the playlist row while a permission flow is open; -1 in both means
     * none.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;
    private PlayerType playbackSource = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default text color until applyThemeColors assigns one.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected; serviceBinding marks a bindService call not yet
     * undone, so onStart does not bind twice and onStop unbinds it.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * The sound menu entries and their handlers act only when these flags are true; they start
     * false.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private static boolean defaultFlag = true;
    /**
     * Phase of the blinking time: the next run shows the view when true and hides it when false.
     */
    private boolean blinkText = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread's
     * looper.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row requested by the launching intent, -1 for none; reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it takes the service from binder.serviceReference, refreshes the controls and
     * restarts the blinking if the service is paused on this playlist. It then reconciles
     * playlists: an empty service gets this list, while a service already holding the same
     * playlist lends its object to this screen and the adapter. Last, any start-up play request is
     * served.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null)
            {
                if (isPlaybackActive())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null)
            {
                if (audioService != null)
                {
                    // Propagate changed settings to the service:
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Sharing the service's object means index and state changes the service
                        // makes to it show up in this screen's rows.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // As in setupAdapter, the requested track plays only while the service is
                    // stopped or paused on another playlist.
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean idle = audioService.isStopped() || (audioService.isPaused() && !playingThis);
                    if (autoPlayTrack >= 0)
                    {
                        if (idle)
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    }
                    else if (autoPlayOnStart)
                    {
                        if (idle)
                        {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        // Only the flag changes; audioService keeps pointing at the old service until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects audio_cache.dat as the cache file, then calls mergeAndDeleteCache with
     * Radio99697_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder newService)
        {
            ServiceBinder binder = (ServiceBinder) newService;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            String fileName = "audio_cache.dat";
            audioCacheService.selectFile(fileName);
            fileName = "Radio99697_cache.dat";
            audioCacheService.mergeAndDeleteCache(fileName);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingServiceInfo = null;
        }
    };
    private boolean cacheServiceBound;
    /**
     * Bound cache service, null when not connected; download and delete then fall back to intents
     * to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Bound playback service from playerConnection; null before the first connect and after
     * onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager for in-app broadcasts; set in onCreate before onStart registers
     * receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The background cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask infoTask;

    /**
     * Toggles the time view between visible and invisible on each run to mark a pause; the stop
     * paths make the view visible again afterwards.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkText)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkText = !blinkText;
            }
        }
    });

    /**
     * Shared helper that isParentReachable queries with the material style name.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
}
