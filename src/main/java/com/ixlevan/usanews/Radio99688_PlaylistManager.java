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
 *  Service that loads, expands and saves a Playlist in a background
 *  thread and broadcasts an Intent when an operation has completed.
 *  The current Playlist is available through the static
 *  getCurrentPlaylist() method.
 */
public class Radio99688_PlaylistManager extends IntentService 
{
    /**
     * Broadcast actions, request actions and extras share this one declaration. The extras use a
     * shorter "com.ixlevan.usanews.PlaylistManager." prefix than the broadcasts and actions.
     */
    private static final String
        PLAYLIST_LOADED = "com.ixlevan.usanews.Radio99688.PlaylistManager.broadcast.PLAYLIST_LOADED",
        PLAYLIST_NOT_LOADED = "com.ixlevan.usanews.Radio99688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        PLAYLIST_SAVED = "com.ixlevan.usanews.Radio99688.PlaylistManager.broadcast.PLAYLIST_SAVED",
        
        PLAYLIST_EXPANDED = "com.ixlevan.usanews.Radio99688.PlaylistManager.broadcast.PLAYLIST_EXPANDED", 
        ERROR = "com.ixlevan.usanews.Radio99688.PlaylistManager.broadcast.ERROR",
        
    // playlist actions
    ACTION_LOAD = "com.ixlevan.usanews.Radio99688.PlaylistManager.action.LOAD",
    ACTION_EXPAND = "com.ixlevan.usanews.Radio99688.PlaylistManager.action.EXPAND",
    ACTION_SAVE = "com.ixlevan.usanews.Radio99688.PlaylistManager.action.SAVE",
    ACTION_CANCEL = "com.ixlevan.usanews.Radio99688.PlaylistManager.action.CANCEL",    
    
    // extras
    EXTRA_PLAYLIST_ID = "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID",
    EXTRA_FILENAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
    EXTRA_MAX_AGE = "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS",
    EXTRA_STATUS = "com.ixlevan.usanews.PlaylistManager.extra.STATUS",
    
    // expander function
    EXTRA_FILES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
    EXTRA_TITLES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
    EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /* shared prefs/persistable information */

    // preferences file identifier
    private static final String PREFS_FILE = "com.ixlevan.usanews.Radio99688.PlaylistManager";
    // preference key for the status
    private static final String PREFS_STATUS = "STATUS";
    
    /**
     * Volatile because onStartCommand on the main thread cancels these objects while
     * onHandleIntent is still using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    // this will help us send Intents back to the caller    
    private LocalBroadcastManager broadcastManager;
    
    // the freshly-loaded Playlist
    private static Playlist currentPlaylist;
    
    // default status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // to cancel current operation
    private volatile boolean cancelled;
    
    /**
     * IntentService subclasses need a public no-argument constructor so the system can create the
     * service.
     */
    public Radio99688_PlaylistManager() 
    {
        // super will set thread name for debugging
        super("Radio99688_PlaylistManager");
    }
    
    /**
     * Builds a load request with freshness checking turned off. A request without EXTRA_MAX_AGE
     * falls back to 86400000 ms (24 h) in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null,
            context, Radio99688_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        // no maximum age: skip the freshness test
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        
        return intent;
    }

    /**
     * Loads the playlist from the given file and sets the status
     * accordingly.  Returns the loaded Playlist, or null if it could
     * not be loaded.
     * 
     * Does blocking loading; thus, best called from a background
     * thread!
     * 
     * @param filename
     *            file ID of the playlist to return
     * 
     * @param maxAgeMillis
     *            maximum age of the file before it's considered stale
     *            and unusable; 0 or less disables the check
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) 
        {
            try
            {
                // The time is taken before reading, so time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                
                // A cancelled read returns null without changing the status, so it stays at
                // whatever the caller last set. A failed read sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: a timestamp 3600000 ms before now with maxAgeMillis 86400000 is fresh.
                // A timestamp later than now gives a negative age, which counts as stale while the
                // check is enabled.
                long age = now - loader.timestamp;

                // stale file?
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    
                    // stale
                    return playlist;
                }
                
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent stores it in
                // currentPlaylist or broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                // generic load error
                
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    
    /**
     * Reads the persisted status, so callers need no running service instance. A stored name that
     * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // get status of the requested playlist
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
        if (prefs != null && prefs.contains(PREFS_STATUS))
        {
            status = PlaylistStatus.valueOf(
                prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    
    /**
     * This prefix matches the broadcast and action names only, not the extras.
     */
    public static String getPrefix()
    {
        return "com.ixlevan.usanews.Radio99688.PlaylistManager.";
    }
    
    /**
     * Replaces the shared playlist directly, without changing the status or sending any broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio99688_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Saves the playlist using the specified filename (will handle
     * error conditions and stuff) and broadcasts an Intent.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // check for error conditions
        if (playlist == null
            || filename == null
            || "".equals(filename))
        {
            // handle error and bail
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError sends the current status, so setStatus must run before it.
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // do heavy lifting
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }
        try
        {
            loader.save(this, filename);
            
            // success
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The status is kept both in memory and in preferences, because the static is*() queries read
     * only the preferences.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        // set persistent status
        persistStatus(PREFS_STATUS, status);
    }
    
    /**
     * Broadcasts the given filename as the successfully-saved file.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The first argument is used as the preference key. setStatus always passes PREFS_STATUS.
     */
    private void persistStatus(String filename, PlaylistStatus status)
    {
        // write the new status
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, 0);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(filename, status.name());
                // commit() writes synchronously, so another component calling getStatus right
                // after sees the new value.
                edit.commit();
            }
        }
    }
    
    /**
     * Broadcasts an error message and the status via an Intent.
     * 
     * Can be called from any thread.
     */
    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the failure cause apart by this status, not by the action.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        
        return (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        
        return (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // so we can broadcast back
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. Only a pending or running load is marked
        // cancelled, and an active expander is cancelled.
        if (status != PlaylistStatus.SAVING
            && loader != null)
        {
            if (loader.isPending() || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Runs on the IntentService worker thread, one queued Intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
    		String action = intent.getAction();
	        
    		if (ACTION_LOAD.equals(action))
    		{
    			// LOADING is persisted first so isLoadingOrExpanding reports true for the whole
    			// load.
    			setStatus(PlaylistStatus.LOADING);
    			
    			String filename =
    			    intent.getStringExtra(EXTRA_FILENAME);
    			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE,
    			    86400000L);
    			if (filename == null || "".equals(filename))
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			// Cancellation is checked after loading, because ACTION_CANCEL arrives through
    			// onStartCommand while this call is blocking.
    			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    			if (cancelled
    					|| (loader != null && loader.isCancelled())
    					|| (expander != null && expander.isCancelled()))
    			{
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			if (playlist != null)
    			{
    				if (playlist != null)
    				{
    					Intent playlistLoaded = new Intent();
    					playlistLoaded.setAction(PLAYLIST_LOADED);
    					playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	    			
    					// store in singleton
    					currentPlaylist = playlist;
	    			
    					// this is the filename it came from
    					playlistLoaded.putExtra(EXTRA_FILENAME, filename);
	    			
    					// this is the Playlist ID within the returned object
    					playlistLoaded.putExtra(EXTRA_PLAYLIST_ID,
    							playlist.id);
	    			
    					broadcastManager.sendBroadcast(playlistLoaded);
    				}
    			}
    			else
    			{
    				Intent playlistNotLoaded = new Intent();
    				playlistNotLoaded.setAction(PLAYLIST_NOT_LOADED);
    				playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
    				// Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can see why nothing
    				// was loaded.
    				playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
    				playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
    				broadcastManager.sendBroadcast(playlistNotLoaded);
    			}
    		}
    		else if (ACTION_EXPAND.equals(action))
    		{
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			// The playlist is read into a local once, so a concurrent setCurrentPlaylist
    			// cannot change it partway through expansion.
    			Playlist current = currentPlaylist;
    			String id;
    			String filename;
    			boolean saveAfter;
    			Playlist playlist;
    			if (current != null)
    			{
    				// just in case something goes wrong and we can't
    				// report back with the correct one
    				id = current.id;
    				
    				// A missing resource extra defaults to 0, and getStringArray(0) throws
    				// Resources.NotFoundException.
    				int filesRes = intent.getIntExtra(
    						EXTRA_FILES_RES_ID, 0);
    				int titlesRes = intent.getIntExtra(
    						EXTRA_TITLES_RES_ID, 0);
    				int descsRes = intent.getIntExtra(
    						EXTRA_DESCRIPTIONS_RES_ID, 0);
    				int typesRes = intent.getIntExtra(
    						EXTRA_TRACK_TYPES_RES_ID, 0);
    				filename = intent.getStringExtra(EXTRA_FILENAME);
    				// A null filename still passes the empty-string test here. savePlaylist then
    				// rejects it with ERROR_SAVING.
    				saveAfter = (!"".equals(filename)) 	&&
    						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
    								false);
    				
    				if (cancelled)
    				{
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, current.id);
    					playlist = null;
    					return;
    				}
    				// create and configure the expander
    				else if (current != null)
    				{
    					Resources resources = getResources();
    					if (resources != null)
    					{
    						expander = new Playlist.PlaylistExpander(
    								current.id,
    								current.folder
    								);
    						if (expander != null)
    						{
    	        				String[] files =
    	        						resources.getStringArray(filesRes);
    	        				String[] titles = 
    	        						resources.getStringArray(titlesRes);
    	        				String[] descriptions =
    	        						resources.getStringArray(descsRes);
    	        				String[] types =
    	        						resources.getStringArray(typesRes);
    	        				
    	        				// The expanded playlist takes its description, author, category and
    	        				// language from the current one.
    	        				expander.description = current.description;
    	        				expander.author = current.author;
    	        				expander.category = current.category;
    	        				expander.language = current.language;

    	        				playlist = expander
    			        				    .expand(files, titles, descriptions, types)
    			                            .build();
    						}
    						else
    						{
    							// couldn't create the expander?
    							playlist = null;
    						}
    					}
    					else
    					{
    						// we don't have resources?
    						playlist = null;
    					}
    				}
    				else
    				{
    					// no playlist to expand
    					playlist = null;
    				}
    				
    			}
    			else
    			{
    				// no current playlist to expand;
                    // nothing left to do
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // expander was cancelled
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                
                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the newly expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    
                    
                    if (playlist != null)
                    {
                        Intent expanded = new Intent();
                        expanded.setAction(PLAYLIST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // now this is our current playlist
                        currentPlaylist = playlist;
                        
    	                // with this ID...
                        expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                        broadcastManager.sendBroadcast(expanded);
                    }
                    
                    // Saving starts after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfter)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever playlist is current right now. A null playlist or filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // currently nothing more to do for this one
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // Cancellation is handled here on the main thread, because onHandleIntent would see it
            // only after the queued work finished.
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                
                // also set loader flag
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                // and cancel the expander, too
                if (expander != null)
                {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }
        // The cancel Intent is still queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
