/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * field and in shared preferences, so other components can query progress through the static
 * helpers even when the service is not running. A successful load or expand stores the result in
 * the static loadedPlaylist, and later expand and save requests act on that playlist. A playlist
 * must therefore be loaded, or set with setLoadedPlaylist, before those requests can succeed.
 * Cancel requests are handled on the main thread in onStartCommand by flagging the running loader
 * or expander.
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

/**
 * Background service that loads, expands and saves playlists and reports
 * the results through local broadcasts.
 */

public class Radio99659_PlaylistManager extends IntentService
{
	/**
	 * Request actions dispatched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD   = "com.ixlevan.usanews.Radio99659.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlevan.usanews.Radio99659.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.ixlevan.usanews.Radio99659.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlevan.usanews.Radio99659.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through the local broadcast manager, each with CATEGORY_DEFAULT;
     * NOT_LOADED and ERROR also carry EXTRA_STATUS holding the status enum name.
     */
    private static final String BROADCAST_PLAYLIST_SAVED    = "com.ixlevan.usanews.Radio99659.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED   = "com.ixlevan.usanews.Radio99659.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usanews.Radio99659.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.ixlevan.usanews.Radio99659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.ixlevan.usanews.Radio99659.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action strings, so senders and receivers must use
     * these constants rather than rebuild the strings.
     */
    public static final String EXTRA_FILENAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Read as a long; buildLoadIntent puts 0, which skips the age check, while a missing extra
     * defaults to 86400000 ms, one day (24 * 60 * 60 * 1000).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ixlevan.usanews.PlaylistManager.extra.STATUS";

    /**
     * Name of the shared preferences file where setStatus persists the status under the key
     * PREF_STATUS.
     */
    protected static final String PREFS = "com.ixlevan.usanews.Radio99659.PlaylistManager";
    private static final String PREF_PREFIX = "com.ixlevan.usanews.Radio99659.PlaylistManager.";
    private static final String PREF_STATUS     = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy and the broadcast helpers read
     * it; it mirrors the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set from onStartCommand on the main thread by a cancel intent and read by the worker between
     * steps.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a single service instance; written by the loaded and expanded
     * broadcasts and by setLoadedPlaylist, and read by expand and save.
     */
    private static Playlist loadedPlaylist;
    /**
     * The current task objects are kept in fields so the main thread can cancel them from
     * onStartCommand or onDestroy while the worker uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio99659_PlaylistManager()
    {
        super("Radio99659_PlaylistManager");
    }

    /**
     * Puts a max age of 0, so loadPlaylist returns the playlist however old its timestamp is.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio99659_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The worker handles one queued intent at a time; a null intent is ignored and leaves the
        // status untouched.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        86400000L);
                // A null or empty filename ends the request with ERROR_LOADING; broadcastError
                // leaves out a null filename.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // Cancel flags are set from the main thread, so they are checked only after
                    // the load returns; an expander left from an earlier expand also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (result == null)
                    {
                        // A null result leaves the status set by loadPlaylist (STALE, NOT_FOUND
                        // or ERROR_LOADING).
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        if (result != null)
                        {
                            // This call also stores the result as loadedPlaylist, which later
                            // expand and save requests read.
                            broadcastPlaylistLoaded(filename, result);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static loaded playlist, not on data in the intent; with
                // none loaded the request fails with ERROR_EXPANDING and no extras.
                final Playlist playlist = getLoadedPlaylist();

                if (playlist != null)
                {
                    String playlistId = playlist.id;

                    // Missing ids default to 0, which names no resource, so callers must supply
                    // all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving is requested only when the flag is true and the filename is not
                    // empty; a null filename passes this test but savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = ((! "".equals(filename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started ends the request at once,
                    // with no expander created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = this.getResources();
                        if (res != null)
                        {
                            // Assigned to the field before any work so that onStartCommand and
                            // onDestroy can cancel it during expand.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                                                     playlist.folder);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);

                                // Metadata is copied from the loaded playlist so the expanded one
                                // keeps its author, description, category and language.
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.language = playlist.language;

                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel during expansion is reported even if expand produced a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist == null)
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before the broadcast, and
                            // broadcastPlaylistExpanded replaces loadedPlaylist with the expanded
                            // playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null)
                            {
                                broadcastPlaylistExpanded(expandedPlaylist);
                            }
                            // Saving runs in the same worker call, so the status goes from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (save)
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is loaded now; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued for the worker, which lets a cancel
     * reach the task now running; the cancel intent is still queued and ignored there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            /* Cancel is handled immediately here instead of being queued
             * behind the task that is currently running.
             */
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    // The loader is cancelled by setting its state directly, the expander through
                    // its cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled, so a save can finish even if the service is
        // destroyed mid-save; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING
            && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates a new loader in the field, loads the file and checks its age. With max age 86400000
     * and a timestamp 1000 ms before start, age is 1000, so the playlist is FRESH; an age of
     * 90000000, or a negative age from a future timestamp, gives STALE. Returns null for stale,
     * not found, error or cancelled; on cancel no status is set here, so the caller records
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus newStatus = null;
        if (loader != null)
        {
            try
            {
                // Taken before loading so that time spent reading the file does not count toward
                // the age.
                long startMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (! loader.isCancelled() && ! loader.hasFailed())
                {
                    long loadMillis = loader.timestamp;
                    long ageMillis = startMillis - loadMillis;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                        newStatus = PlaylistStatus.STALE;
                    }
                    else
                    {
                        result = loader.getPlaylist(this);
                        // FRESH is set here directly, and newStatus stays null so it is not
                        // overwritten below.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (! loader.isCancelled())
                {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch(FileNotFoundException fnfe)
            {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioex)
            {
                ioex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (newStatus != null)
            {
                setStatus(newStatus);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so it works from any component; returns UNKNOWN when nothing was
     * stored. Only setStatus writes this key, always with an enum name, which valueOf turns back
     * into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Updates the field and then persists it, so the in-memory and stored status match after each
     * step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Uses a new loader built around the playlist, assigned to the field so onDestroy sees it.
     * Success broadcasts SAVED and returns early; bad input or an IOException falls through to
     * ERROR_SAVING with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && ! "".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch(IOException ioex)
                {
                    ioex.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS, 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist result)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before sending so any receiver that calls getLoadedPlaylist gets this playlist.
        loadedPlaylist = result;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist result)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = result;
        intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name tells receivers which phase failed; filename and playlist id are
     * added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getPrefix()
    {
        return PREF_PREFIX;
    }

    /**
     * Lets other code set the playlist that later expand and save requests act on without loading
     * one.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }
}
