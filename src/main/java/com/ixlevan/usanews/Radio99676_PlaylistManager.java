/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static helpers can read the state from
 * any context. A load reads a file through a PlaylistLoader and keeps the result in the static
 * loadedPlaylist; an expand builds a new playlist from that one plus four string-array resources
 * and may then save it; a save writes loadedPlaylist to a file. A CANCEL intent is handled on the
 * main thread in onStartCommand, which sets a flag, marks the running loader or expander cancelled
 * and stops the service. AudioService is told about a newly loaded or expanded playlist before the
 * matching broadcast is sent.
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

public class Radio99676_PlaylistManager extends IntentService {

	/**
	 * Shared prefix of every action and broadcast name below; the extras use their own fixed
	 * prefix instead.
	 */
	public static String getPrefix () 
	{
		return "com.ixlevan.usanews.Radio99676.PlaylistManager.";
	}
	
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
	
	/**
	 * Both are replaced on each load, expand or save, and are reachable from onStartCommand and
	 * onDestroy so a running job can be cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader fileHandler;
    
	private LocalBroadcastManager localBroadcastManager; 
	
    /**
     * In-memory copy of the last status; setStatus also persists it, and broadcastError reads this
     * field, so setStatus must run before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it is shared by every instance of the service and outlives a single request;
     * expand and save both work on whatever it holds.
     */
    private static Playlist loadedPlaylist;

	public Radio99676_PlaylistManager() 
	{
		super("Radio99676_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts the
     * file however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio99676_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is missing, unreadable or stale, and the status records which. It
     * also returns null when the loader reports cancelled or failed; a failure is ERROR_LOADING,
     * and a cancel leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {   
    	Playlist playlist = null;
    	
    	fileHandler = new Playlist.PlaylistLoader();
    	
    	if (fileHandler != null)
    	{
    		try
    		{
    			// Taken before loading, so the time spent reading the file does not count toward
    			// its age.
    			long checkTime = System.currentTimeMillis();
    			
    			fileHandler.load(this, fileName);
				
				// On a cancel neither branch sets a status; onHandleIntent then sees the cancelled
				// loader and reports CANCELLED_LOADING.
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed())
				{
					long fileAge = checkTime - fileHandler.timestamp;
					
					// A max age of 0 or less skips the check. Example: with the default 86,400,000
					// ms, a file stamped 25 hours before checkTime is STALE; a timestamp after
					// checkTime gives a negative age and is also STALE.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
					{
						// file is older than the specified max age (and hence considered "stale")
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// AudioService is notified here, before onHandleIntent sends the loaded
						// broadcast.
						playlist = fileHandler.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// inform AudioService about the newly loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!fileHandler.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
    		}
    		catch (FileNotFoundException e) 
    		{
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} 
    		catch (IOException e) 
    		{			
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return playlist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	// The preference file and key must match those written by saveStatus; the stored name must
    	// be a PlaylistStatus constant or valueOf throws.
    	SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usanews.Radio99676.PlaylistManager", MODE_PRIVATE);
    	
    	if (prefs != null && prefs.contains("STATUS"))
    	{
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
    				PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }
    
    static void setLoadedPlaylist (Playlist loadedPlaylist) {
		Radio99676_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	private void savePlaylist (Playlist playlist, String fileName)
    {
    	// A null playlist or a null or empty file name skips the save and falls through to
    	// ERROR_SAVING and an error broadcast.
    	if (playlist != null && fileName != null && !"".equals(fileName))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		
    		fileHandler = new Playlist.PlaylistLoader(playlist);
    		
    		if (fileHandler != null)
			{
				try 
				{
					fileHandler.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					// Returning here keeps the error status and broadcast below for the failure
					// paths only.
					return;
				} 
				catch (IOException e) 
				{			
					e.printStackTrace();
				}
			}
    	}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }
    
    /**
     * Persisting on each change lets readStatus and the isXxx helpers see the current step from
     * outside the service.
     */
    private void setStatus (PlaylistStatus status)
    {
    	this.status = status;
    	saveStatus(STATUS, status);
    }    
    
    private void broadcastPlaylistSaved (String fileName)
    {
    	Intent intent = new Intent();
    	intent.setAction(ACTION_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILE_NAME, fileName);
    	localBroadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus (String key, PlaylistStatus status)
    {
    	SharedPreferences prefs = this.getSharedPreferences("com.ixlevan.usanews.Radio99676.PlaylistManager", MODE_PRIVATE);
    	
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		
    		if (editor != null)
    		{
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
    }
    
    private void broadcastError (String fileName, String playlistId)
    {
    	Intent intent = new Intent();
    	intent.setAction(ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	// Carries the status set just before, so receivers can tell which failure or cancel caused
    	// the error.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	
    	if (fileName != null)
    	{
    		intent.putExtra(EXTRA_FILE_NAME, fileName);
    	}
    	
    	if (playlistId != null)
    	{
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }
    
    static boolean isExpanding (ContextWrapper context)
    {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding (ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding (ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() 
    {
    	super.onCreate();
    	
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() 
    {    	
    	// While a save is in progress the loader is not marked cancelled on destroy; an expander
    	// is cancelled in either case.
    	if (status != PlaylistStatus.SAVING) 
    	{
    		if (fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning()))
    		{
    			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	    String fileName;
	    
        if (intent != null) 
        {
            String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) 
            {
            	setStatus(PlaylistStatus.LOADING);
            	
                fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Without the extra, a file older than 24 hours (86,400,000 ms) counts as stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if (fileName != null && !"".equals(fileName)) 
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                                        
                    // Cancellation is checked before the result, so a CANCEL that arrives after
                    // the file was read still yields CANCELLED_LOADING, not a loaded broadcast.
                    if (cancelled 
                    		|| (this.fileHandler != null && this.fileHandler.isCancelled())
                    		|| (this.expander != null && this.expander.isCancelled()))
                    {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(fileName, null);
                    }
                    else if (playlist != null)
                    {
                    	loadedPlaylist = playlist;
                    	Intent responseIntent = new Intent();
                    	responseIntent.setAction(ACTION_PLAYLIST_LOADED);
                    	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	
                    	loadedPlaylist = playlist;
                    	
                    	responseIntent.putExtra(EXTRA_FILE_NAME, fileName);
                    	// Receivers get the playlist id here; the playlist itself is reached
                    	// through getLoadedPlaylist.
                    	responseIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    	localBroadcastManager.sendBroadcast(responseIntent);
                    } 
                    else 
                    {  
                    	// The status here is STALE, NOT_FOUND or ERROR_LOADING; receivers read it
                    	// from EXTRA_STATUS.
                    	Intent responseIntent = new Intent();
                    	responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	responseIntent.putExtra(EXTRA_STATUS, status.name());
                    	responseIntent.putExtra(EXTRA_FILE_NAME, fileName);
                    	localBroadcastManager.sendBroadcast(responseIntent);
                    }
                } 
                else
                {
        			// A missing or empty file name is reported as ERROR_LOADING without touching
        			// the file system.
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(fileName, null);
                }
            } 
            else if (ACTION_EXPAND.equals(action)) 
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion starts from the playlist left by an earlier load or by
            	// setLoadedPlaylist; with none, the final else reports ERROR_EXPANDING with
            	// neither file name nor id.
            	Playlist playlist = loadedPlaylist; 
            	
            	Playlist newPlaylist = null;
                    
            	if (playlist != null)
            	{
	            	String playlistId = playlist.id;
	            	
	            	// Each resource id defaults to 0 when the extra is absent; the four arrays are
	            	// passed together to expand.
	            	int fileNameArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			int titleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			int descriptionArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int trackTypeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			fileName = intent.getStringExtra(EXTRA_FILE_NAME);                
	    						    	
	            	boolean saveAfterExpanding = false;
	            	                	
                	// Saving after expansion is only considered when a file name other than the
                	// empty string is given.
                	if (!"".equals(fileName))
                	{
                		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	}
                		
	            	// A cancel received before expansion starts ends the request here, before any
	            	// resources are read.
	            	if (cancelled)
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
	            	}
	            	else if (playlist != null)
					{
						Resources resources = this.getResources();
						
						if (resources != null)
						{		
							// The expander takes the source id and folder, and the metadata fields
							// below are copied from the source playlist before expand builds the
							// new one.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							
							if (expander != null)
							{
								String [] fileNames = resources.getStringArray(fileNameArrayResId);
								String [] titles = resources.getStringArray(titleArrayResId);
								String [] descriptions = resources.getStringArray(descriptionArrayResId); 
								String [] trackTypes = resources.getStringArray(trackTypeArrayResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.language = playlist.language;
								newPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}	
	            	
                	// A cancel during expand wins even if a playlist was built.
                	if (expander != null && expander.isCancelled())
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                	else if (newPlaylist != null)
                	{
    					// Order on success: status, AudioService notice, expanded broadcast, then
    					// the optional save, so the save writes the new playlist.
    					setStatus(PlaylistStatus.EXPANDED);
    					
    					// inform AudioService about the newly expanded playlist
    					AudioService.onPlaylistExpanded(newPlaylist);
    					
                    	if (newPlaylist != null)
                    	{
	    					Intent responseIntent = new Intent();
	    					responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	    					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					
	    					// Replacing the shared playlist means a later SAVE or EXPAND works on
	    					// the expanded result.
	    					loadedPlaylist = newPlaylist;
	    					responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	    					localBroadcastManager.sendBroadcast(responseIntent);
                    	}
                    	
                		if (saveAfterExpanding)
                		{
                			savePlaylist(newPlaylist, fileName);
                		}
                	}
                	else 
                	{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);	
                	}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError (null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) 
            {
            	// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
        		fileName = intent.getStringExtra(EXTRA_FILE_NAME);
        		
        		savePlaylist(loadedPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) 
            {
            	// don't actually need to do anything here
            	// the command was already processed by onStartCommand before reaching this point
            }
        }
    }    
	
	 @Override
	    public int onStartCommand(Intent intent, int flags, int startId) 
	    {
	    	if (intent != null)
	    	{
	    		String action = intent.getAction();
	    		
	    		// Handled here because onStartCommand runs on the main thread and can reach a job
	    		// that is still running on the worker thread.
	    		if (ACTION_CANCEL.equals(action))
	    		{
		    		cancelled = true;
		    		
		    		if (fileHandler != null)
		    		{
		    			fileHandler.state =  Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    		}
		    		
		    		if (expander != null)
		    		{
		    			expander.cancel();
		    		}
		    		
		    		stopSelf();
	    		}
	    	}
	    	
	    	// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where
	    	// it does nothing.
	    	return super.onStartCommand(intent, flags, startId);
	    }

	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
	
	private static final String EXTRA_FILE_NAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlevan.usanews.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String STATUS = "STATUS";
}
