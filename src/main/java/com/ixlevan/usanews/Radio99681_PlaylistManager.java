/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a LocalBroadcastManager broadcast. Progress is recorded as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so the static is/get helpers
 * can read it from any ContextWrapper without a service instance. A successful load stores its
 * result in the static lastPlaylist. Expand and save both start from that static, so a load or
 * setLastPlaylist must come before them. Cancel requests are handled in onStartCommand on the main
 * thread; they set flags that the worker checks after loading or expanding finishes.
 */
package com.ixlevan.usanews;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio99681_PlaylistManager
        extends IntentService
{
    public static final String ACTION_LOAD = "com.ixlevan.usanews.Radio99681.PlaylistManager.action.LOAD";

    /**
     * Used as a key in both incoming request intents and outgoing result broadcasts, so receivers
     * read the filename with this same key.
     */
    public static final String EXTRA_FILENAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";

    /**
     * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent,
     * onHandleIntent falls back to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.ixlevan.usanews.Radio99681.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixlevan.usanews.Radio99681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_EXPAND = "com.ixlevan.usanews.Radio99681.PlaylistManager.action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename extra is not the empty string. A null filename still passes
     * that test, and savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixlevan.usanews.Radio99681.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE = "com.ixlevan.usanews.Radio99681.PlaylistManager.action.SAVE";

    private static final String EXTRA_PLAYLIST_ID =
            "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
            "com.ixlevan.usanews.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.ixlevan.usanews.Radio99681.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            "com.ixlevan.usanews.Radio99681.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_CANCEL = "com.ixlevan.usanews.Radio99681.PlaylistManager.action.CANCEL";

    /**
     * Private preferences file that holds the persisted status, so other components can read it
     * through getStatus.
     */
    private static final String SHARED_PREFS_NAME = "com.ixlevan.usanews.Radio99681.PlaylistManager";

    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand writes to it on the main thread while onHandleIntent reads
     * it on the worker thread. savePlaylist also reuses this field for a save.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives this service instance for as long as the process lives. Load and
     * expand write it; expand and save read it.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Mirrors the persisted status for this instance. broadcastError reads this field, so status
     * must be set before each error broadcast.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, never cleared. After a cancel, every later load or expand handled by
     * this instance reports as cancelled.
     */
    private volatile boolean cancelRequested = false;

    public Radio99681_PlaylistManager()
    {
        super("Radio99681_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which turns off the staleness check. A cached playlist is then
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio99681_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the action and broadcast names only. The extra keys use the shorter
     * "com.ixlevan.usanews.PlaylistManager." prefix, so they do not start with this string.
     */
    public static String getActionPrefix()
    {
        return "com.ixlevan.usanews.Radio99681.PlaylistManager.";
    }


    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        boolean found = false;
        final PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING)
        {
            found = true;
        }
        return found;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        boolean found = false;
        final PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING)
        {
            found = true;
        }
        return found;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        boolean found = false;
        final PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.EXPANDING)
        {
            found = true;
        }
        return found;
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus statusFromPrefs = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS))
        {
            statusFromPrefs = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return statusFromPrefs;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast helper depends on this, so it must be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Checked here because this runs on the main thread right away. onHandleIntent would
            // only see a cancel after the running job finished.
            if (ACTION_CANCEL.equals(action))
            {
                cancelRequested = true;
                if (loader != null)
                {
                    // The loader's state is written directly. The worker reads it back through
                    // isCancelled once load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued, even after stopSelf, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Don't interrupt saving
        if (status != PlaylistStatus.SAVING)
        {
            // The loader is left alone while saving, since savePlaylist replaces this field with a
            // loader that is doing the save.
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Set before the filename is checked, so even a bad request passes through LOADING
                // before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000 ms, which is one day.
                final long maxAgeMillisOfCachedPlaylist = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24*60*60*1000L);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                final Playlist pl = loadPlaylist(filename, maxAgeMillisOfCachedPlaylist);

                // Checked after the load has finished, so a cancel wins even if a playlist was
                // returned. In that case lastPlaylist is not updated. loadPlaylist's FRESH status
                // is overwritten with CANCELLED_LOADING.
                final boolean cancelled = cancelRequested ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled());
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }
                else if (pl != null)
                {
                    if (pl != null)
                    {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Updated only on a successful, uncancelled load. Later expand and save
                        // requests work from this value.
                        lastPlaylist = pl;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
                else
                {
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. A
                    // failure the loader reports without throwing also gives ERROR_LOADING.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is copied to a local so that a concurrent setLastPlaylist cannot
                // change the playlist partway through expansion.
                final Playlist pl = lastPlaylist;
                if (pl == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }
                final String playlistId = pl.id;

                // Each id defaults to 0 when missing. All four must name string-array resources,
                // because getStringArray is called on every one of them.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelRequested)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);

                    return;
                }
                else if (pl != null)
                {
                    final Resources res = this.getResources();
                    if (res != null)
                    {
                        // Stored in the field before expand runs, so a cancel arriving on the main
                        // thread can reach this expander.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.folder);
                        if (expander != null)
                        {
                            final String[] files  = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Metadata not passed to the constructor is copied across, so the
                            // expanded playlist keeps the source playlist's description, author,
                            // category and language.
                            expander.description = pl.description;
                            expander.author = pl.author;
                            expander.category = pl.category;
                            expander.language = pl.language;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expansion discards its result even if build produced one.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist before the broadcast goes out,
                    // so receivers see the service already updated.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the loaded playlist, so a later ACTION_SAVE writes the expanded
                        // version.
                        lastPlaylist = expandedPlaylist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }

                    if (saveAfterExpanding)
                    {
                        // savePlaylist sends its own SAVED or error broadcast, separate from the
                        // EXPANDED broadcast above.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded, or the filename is null or empty, savePlaylist
                // ends in ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeded and was fresh. Otherwise it returns null
     * and leaves STALE, NOT_FOUND or ERROR_LOADING in status.
     */
    private Playlist loadPlaylist(String pathSpec, long maxAgeMillisOfCachedPlaylist)
    {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Captured before load runs, so the load's own duration is not counted in the age.
                final long now = System.currentTimeMillis();
                loader.load(this, pathSpec);
                // A cancelled load that did not fail matches neither branch. Status stays LOADING,
                // and the caller reports the cancel.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long ageOfCachedPlaylist = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit, giving STALE and null. A timestamp in the
                    // future gives a negative age, which is also treated as stale.
                    if (maxAgeMillisOfCachedPlaylist > 0 &&
                            (ageOfCachedPlaylist < 0 ||
                            ageOfCachedPlaylist > maxAgeMillisOfCachedPlaylist))

                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(pl);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    private void savePlaylist(Playlist pl, String filename)
    {
        boolean saveError = false;
        if (pl == null || (filename == null || "".equals(filename)))
        {
            saveError = true;
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the shared loader field for the save, which is why onDestroy skips loader
            // cancellation during SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The SAVED broadcast goes out only after save returns without throwing.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    saveError = true;
                }
            }
        }
        if (saveError)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * Lets other code set the playlist that later expand and save requests work from, without
     * running a load first.
     */
    static void setLastPlaylist(Playlist pl)
    {
        lastPlaylist = pl;
    }

    /**
     * Updates the field first, then persists it. The field feeds broadcastError, and the persisted
     * value feeds the static getStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(SHARED_PREFS_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus elsewhere sees the new value as soon
                // as setStatus returns.
                editor.commit();
            }
        }
    }
    private void broadcastPlaylistSaved(String filename)
    {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Carries the current status field as the reason for the error. Null filename or id values are
     * left out of the intent rather than stored as null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }
}
