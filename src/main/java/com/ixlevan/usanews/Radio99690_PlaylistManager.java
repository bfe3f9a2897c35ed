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
 * Runs load, expand, save and cancel requests one at a time on a worker thread. The status is kept
 * both in memory and in shared preferences, so the static getters can read it without an instance.
 * Results go out as local broadcasts.
 */
public class Radio99690_PlaylistManager extends IntentService
{
    //----------------------------------------------------------------------------------------------
    // Data Members
    //----------------------------------------------------------------------------------------------

    // Class Data Members ------
    /**
     * The name of the preference group used for persisting the status across process boundaries.
     */
    private static final String PREFERENCES_NAME = "com.ixlevan.usanews.Radio99690.PlaylistManager";

    /**
     * Actions and broadcasts all begin with the string returned by getPrefix(), so the two must
     * change together.
     */
    private static final String ACTION_LOAD = "com.ixlevan.usanews.Radio99690.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlevan.usanews.Radio99690.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlevan.usanews.Radio99690.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlevan.usanews.Radio99690.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usanews.Radio99690.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usanews.Radio99690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usanews.Radio99690.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usanews.Radio99690.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlevan.usanews.Radio99690.PlaylistManager.broadcast.ERROR";

    /**
     * Extras use a prefix without "Radio99690", so they do not start with getPrefix().
     */
    private static final String EXTRA_FILENAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlevan.usanews.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Gets or sets the playlist that is currently loaded or expanded by the service.
     */
    private static Playlist currentPlaylist = null;

    // Instance Data Members ------
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives, every later load or expand in this instance
     * reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and the not-loaded broadcast read this copy, so setStatus must run before
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; no broadcast may be sent before that.
     */
    private LocalBroadcastManager broadcastManager;

    //----------------------------------------------------------------------------------------------
    // Constructors and Finalizers
    //----------------------------------------------------------------------------------------------

    /**
     * Initializes a new instance.
     */
    public Radio99690_PlaylistManager()
    {
        // Names the worker thread.
        super("Radio99690_PlaylistManager");
    }

    //----------------------------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------------------------

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(context, Radio99690_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(Radio99690_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to one day (86400000 ms).
        intent.putExtra(Radio99690_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel a load in progress.
        loader = new Playlist.PlaylistLoader();

        if(loader != null)
        {
            try
            {
                // Taken before the load, so time spent loading is not counted as age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // Return if the load was cancelled or did not succeed.
                if(loader.isCancelled() || loader.hasFailed())
                {
                    if(loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: maxAge 86400000 and age 90000000 gives STALE. A negative age, where
                // loader.timestamp is later than now, is also treated as stale.
                long age = now - loader.timestamp;

                // Return null if the playlist is too stale.
                if((maxAge > 0) && ((age < 0) || (age > (maxAge))))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fex)
            {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException iex)
            {
                iex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    //----------------------------------------------------------------------------------------------
    // Class Properties
    //----------------------------------------------------------------------------------------------

    /**
     * Gets the status.
     * @param context
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException
        // for a stored string that is not a constant name. putStatus writes name(), so the values
        // round-trip.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if((preferences != null) && preferences.contains("STATUS"))
        {
            String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Gets intent messages prefix.
     */
    public static String getPrefix()
    {
        // Must match the start of every ACTION_ and BROADCAST_ constant.
        return "com.ixlevan.usanews.Radio99690.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Static, so it is shared by all instances and callers in this process. It is not
        // persisted.
        currentPlaylist = playlist;
    }

    //----------------------------------------------------------------------------------------------
    // Implementation
    //----------------------------------------------------------------------------------------------

    /**
     * Saves the playlist.
     * @param filename
     * @param playlist
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this loader running. A cancel request still
            // flags it.
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    // Without this return, the error path below would also run after a successful
                    // save.
                    return;
                }
                catch (IOException iex)
                {
                    iex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Sets the status and persists it in the preferences.
     */
    private void setStatus(PlaylistStatus status)
    {
        // Static getters read the persisted copy, while broadcasts read the field.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets a status preference.
     */
    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was last set, which is why each caller sets an error status
        // first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Gets the current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Gets a value indicating whether the service is currently expanding the playlist.
     * @param context
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets a value indicating whether the service is either loading or expanding the playlist.
     * @param context
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets a value indicating whether the service is either saving or expanding the playlist.
     * @param context
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    // region // IntentService Overrides ---------------------------------------------------------------

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate()
    {
        // Call the superclass's handler
        super.onCreate();

        // Must come before any intent is handled, because every broadcast uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy()
    {
        // A save in progress is never cancelled here. Loads are flagged by writing the loader
        // state directly.
        if((status != (PlaylistStatus.SAVING)) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if((expander !=null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called by the system every time a client starts the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handle the Cancel action
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // onStartCommand runs on the main thread before the intent is queued. The worker only
            // sees the CANCEL intent after its current job, so these flags are what interrupt a
            // running load or expand.
            cancelled = true;
            if(loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    //----------------------------------------------------------------------------------------------
    // IntentService Overrides
    //----------------------------------------------------------------------------------------------

    /**
     * Called on the worker thread to handle a load, expand or save request.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // Handle the Load action
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename is reported as ERROR_LOADING.
                if((filename != null) && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Load can also be cancelled from the UI thread
                    if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        // Cancellation is checked first, so a cancelled load broadcasts an error
                        // even when a playlist came back.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {

                        // Let the PlaylistManager know that the playlist was loaded, but only if it was
                        // not already cancelled from the UI thread.
                        if(playlist != null)
                        {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set only on a successful load, which gives a later EXPAND something
                            // to work on.
                            currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                    else
                    {
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(loadIntent);
                    }
                }
                else
                {
                    // No filename specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } // end if(Radio99690_PlaylistManager.ACTION_LOAD.equals(action))
            else if(ACTION_EXPAND.equals(action))
            {
                // Handle the Expand action
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // This local shadows the static field, so the static one is written below through
                // the class name.
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;

                if(currentPlaylist != null)
                {
                    playlistId = currentPlaylist.id;

                    // All four ids are needed: a missing extra becomes 0, and getStringArray(0)
                    // throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes this test. With the save flag set,
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean writePlaylistAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Note: Since the UI thread can cancel the expand, don't expand the playlist if
                    // it was cancelled.
                    if(this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if(currentPlaylist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if(this.expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the remaining playlist properties into the expander.
                                this.expander.description = currentPlaylist.description;
                                this.expander.category = currentPlaylist.category;
                                this.expander.author = currentPlaylist.author;
                                this.expander.language = currentPlaylist.language;

                                // The result replaces the current playlist only when it is not
                                // cancelled.
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Expand can also be cancelled from the UI thread
                    if(this.expander != null && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the static field and the broadcast all get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        // Let the PlaylistManager know that the playlist was expanded, but only if it was
                        // not already cancelled from the UI thread.
                        if(playlist != null)
                        {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio99690_PlaylistManager.currentPlaylist = playlist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandIntent);
                        }

                        // If the option is set, the playlist will also be written to file.
                        if(writePlaylistAfterExpand)
                        {
                            // Runs after the EXPANDED broadcast, so status moves on to SAVING,
                            // then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Handle the Save action
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds. If it is null, the result is
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Handle the Cancel action
                // NOTE: We handle this in onStartCommand()
            }
        }
    }
}
