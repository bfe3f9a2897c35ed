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

// This handles loading playlists, expanding them, and saving them.
public class Radio99680_PlaylistManager extends IntentService {
	/**
	 * Read and written from more than one thread: onHandleIntent runs on the worker thread, while
	 * onStartCommand and onDestroy run on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives each service instance, which stops once its queue is empty. EXPAND and
	 * SAVE both act on whatever playlist is held here.
	 */
	private static Playlist currentPlaylist;
	
	// Creates an intent to load the playlist stored in local storage.  This intent can be sent
	// to start the IntentService.  The age check is disabled for playlists loaded this way.
	static Intent createLoadIntent(Context context, String fileName) {
	    // This action string must match the one checked in onHandleIntent exactly.
	    Intent intent = new Intent("com.ixlevan.usanews.Radio99680.PlaylistManager.action.LOAD", null, context,
	    		Radio99680_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);					
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// 0 disables the age check
        return intent;
    }
	
	// Loads a playlist from local storage into memory
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
    	if (loader == null)
    	{
    		return null;
    	}
    	
    	try
    	{
    		// Taken before the load so the time spent reading the file is not counted in the age.
    		long now = System.currentTimeMillis();

            loader.load(this, fileName);
            
            // Skip the playlist if the load was cancelled or failed
            if (!loader.isCancelled() && !loader.hasFailed())
            {
            	// Example: with a maximum of 86,400,000 ms and a timestamp 25 h old, age is
            	// 90,000,000 ms, so the playlist is STALE. A future timestamp gives a negative
            	// age. With a maximum of 0, neither case is checked.
            	long age;
            	
            	// Check the age of the playlist to determine what to do with it
            	age = now - loader.timestamp;
            	        	
            	// A positive maximum age rejects playlists that are too old or dated in the future.
            	if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
            	{
            		setStatus(PlaylistStatus.STALE);
            		return null;
            	}
            	
            	// FRESH is stored before AudioService is notified.
            	playlist = loader.getPlaylist(this);
            	setStatus(PlaylistStatus.FRESH);
            	AudioService.onPlaylistLoaded(playlist);
            }
            else if (loader.hasFailed())
            {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
    	}
    	catch (FileNotFoundException fnfe)
    	{
    		setStatus(PlaylistStatus.NOT_FOUND);
    	}
    	catch (IOException ioe)
    	{
    		ioe.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}
            		
    	// Returns null when the playlist is stale, missing or unreadable, or when the load was
    	// cancelled or failed. A cancelled load does not change the status; a failed one sets
    	// ERROR_LOADING.
    	return playlist;
    }
    
    /**
     * Only the action and broadcast names start with this prefix. Extra keys use
     * "com.ixlevan.usanews.PlaylistManager.extra." instead.
     */
    public static String getActionPrefix()
    {
    	return "com.ixlevan.usanews.Radio99680.PlaylistManager.";
    }

	// This method broadcasts a PLAYLIST_SAVED message to anyone who is listening.
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usanews.Radio99680.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	// This method broadcasts an error message to anyone who is listening
	private void broadcastError(String fileName, String playlistId) {
		 // Callers set status first, because the STATUS extra carries whatever the field holds at
		 // call time. A null file name or playlist id leaves that extra out.
		 Intent intent = new Intent();
		 intent.setAction("com.ixlevan.usanews.Radio99680.PlaylistManager.broadcast.ERROR");
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
		 if (fileName != null) {
		 	intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);
		 }
		 if (playlistId != null) {
		 	intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		 }
		 broadcastManager.sendBroadcast(intent);
	}	
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist or a null or empty file name writes nothing and reports ERROR_SAVING.
		if ((playlist == null) || (fileName == null) || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
	    	return;
		}
		
		// While the status is SAVING, onDestroy leaves the loader running.
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving and replaces any loader left from a load. A CANCEL
		// request still marks it cancelled.
		loader = new Playlist.PlaylistLoader(playlist);					        	
    	if (loader == null)
    	{
    		return;
    	}
    	
    	try
    	{
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
    	}
    	catch (IOException ioe)
    	{
    		ioe.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	}
	}
	
	// Sets the status of the playlist manager
	private void setStatus(PlaylistStatus status)
	{
		// The field and the stored copy are updated together so readStatus gives the same answer.
		this.status = status;
		// commit() writes synchronously, so the status is stored before any broadcast that
		// follows.
		storeStatus("STATUS", status);
	}
	
	// Helper method to store the status using shared preferences.
	// This allows a PlaylistManager to indicate its current status without having to
	// bind to the service (even when this service is destroyed).
	private void storeStatus(String preferenceName, PlaylistStatus status)
	{
        SharedPreferences settings =
        		getSharedPreferences("com.ixlevan.usanews.Radio99680.PlaylistManager", 0);
        if (settings != null)
        {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null)
        	{
            	editor.putString(preferenceName, status.name());
            	editor.commit();
        	}
        }
	}
	
	// A convenient method for reading the status of the playlist manager.  This method
	// is useful if the service isn't already bound.
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
        		context.getSharedPreferences("com.ixlevan.usanews.Radio99680.PlaylistManager", 0);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				// valueOf throws IllegalArgumentException for a stored name that is no longer a
				// PlaylistStatus constant, so renaming constants breaks statuses already saved.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}	
	
	// A convenient method for checking if the playlist is expanding
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status;
		
		status = readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}

	// A convenient method for checking if the playlist is loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status;
		
		status = readStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
    
	// A convenient method for checking if the playlist is saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status;
		
		status = readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
       
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    public Radio99680_PlaylistManager() {
		super("Radio99680_PlaylistManager");
	}	
	
    @Override
    public void onCreate()
    {
    	super.onCreate();
		// Every broadcast goes through this manager, so it is set up before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy()
	{
	    // If the playlist manager is saving the playlist, don't set the loader state to
	    // CANCELLED because it could cause the save to stop before it has finished.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{   		
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
    	
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
	    {
	  		expander.cancel();
	    }
    	
    	super.onDestroy(); 
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent == null) {
			return;
		}

		action = intent.getAction();

		if ("com.ixlevan.usanews.Radio99680.PlaylistManager.action.LOAD".equals(action)) {
			Playlist playlist = null;
			String fileName;
			long maxStalePlaylistAge;

			// Stored before the checks so isLoadingOrExpanding is true for the whole request.
			setStatus(PlaylistStatus.LOADING);

			fileName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
			// When the extra is missing, the maximum age is 86,400,000 ms (24 h). createLoadIntent
			// passes 0.
			maxStalePlaylistAge = intent.getLongExtra(
					"com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

			if ((fileName == null) || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			playlist = loadPlaylist(fileName, maxStalePlaylistAge);
			
			// If the loading operation was aborted, return.
			// Was the service cancelled?
			if (cancelled

					// Was the loader cancelled?
					|| ((loader != null)
							&& loader.isCancelled())
														
					// Was the expander cancelled?
					|| ((expander != null)
							&& (expander.isCancelled()))) {
				// Only CANCEL sets cancelled, and nothing here clears it. Any later LOAD handled
				// by this instance also ends as CANCELLED_LOADING, as does one where an expander
				// from an earlier EXPAND is cancelled.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// If the playlist was successfully loaded, send the playlist.
			if (playlist != null) {
				
				if (playlist != null)
				{
				    Intent broadcast;
					
					broadcast = new Intent();
					broadcast.setAction("com.ixlevan.usanews.Radio99680.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getCurrentPlaylist see the new
					// playlist.
					setCurrentPlaylist(playlist);
					broadcast.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);
					broadcast.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}		
			} else {
				Intent broadcast;
				
				broadcast = new Intent();
				broadcast.setAction("com.ixlevan.usanews.Radio99680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
				broadcast.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if ("com.ixlevan.usanews.Radio99680.PlaylistManager.action.EXPAND".equals(action)) {
			String playlistId = null;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			String fileName;
			boolean saveAfterExpanding = false;
			Playlist playlist = null;

			setStatus(PlaylistStatus.EXPANDING);

			// Expanding needs a playlist already loaded.
			if (currentPlaylist != null) {
				playlistId = currentPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Callers must supply all four ids. getStringArray throws Resources.NotFoundException
			// for an id that does not exist, such as the default 0.
			filesResId = intent.getIntExtra(
					"com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", 0);
			titlesResId = intent.getIntExtra(
					"com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", 0);
			descriptionsResId = intent.getIntExtra(
					"com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			trackTypesResId = intent.getIntExtra(
					"com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			fileName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
			// A null file name passes this test. savePlaylist then reports ERROR_SAVING.
			saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
					"com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (currentPlaylist != null) {
				// Retrieve the track data stored in resources
				Resources resources = getResources();
				if (resources != null) {
					// Start expanding the playlist
					expander = new Playlist.PlaylistExpander(currentPlaylist.id,
							currentPlaylist.folder);
					if (expander != null) {
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;

						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);

						// Copy over the playlist metadata
						expander.description = currentPlaylist.description;
						expander.author = currentPlaylist.author;
						expander.category = currentPlaylist.category;
						expander.language = currentPlaylist.language;

						playlist = expander.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// If the playlist was expanded but then canceled
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// currentPlaylist still holds the playlist from before expansion here, since
				// setCurrentPlaylist(playlist) runs below, so the expanded playlist is passed.
				AudioService.onPlaylistExpanded(playlist);
				
		    	if (playlist != null)
		    	{
				    Intent broadcast;
					
					broadcast = new Intent();
					broadcast.setAction("com.ixlevan.usanews.Radio99680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcast.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
		    	}								

				if (saveAfterExpanding) {
					// Saving happens after the EXPANDED broadcast, so the status then moves on to
					// SAVING and SAVED or ERROR_SAVING.
					savePlaylist(playlist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.ixlevan.usanews.Radio99680.PlaylistManager.action.SAVE".equals(action)) {
			Playlist playlist;
			String fileName;

			// savePlaylist sets SAVING again unless its arguments are rejected.
			setStatus(PlaylistStatus.SAVING);

			playlist = currentPlaylist;
			fileName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, fileName);
		} else if ("com.ixlevan.usanews.Radio99680.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("com.ixlevan.usanews.Radio99680.PlaylistManager.action.CANCEL".equals(action))
			{
				// CANCEL is acted on here on the main thread so it takes effect while
				// onHandleIntent is still busy with an earlier request.
				cancelled = true;

		    	if (loader != null)
		    	{   		
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	
	    		if (expander != null)
	    		{
	    			expander.cancel();
	    		}
	    		
	    		// stopSelf() without a start id stops the service even with requests still queued.
	    		// onDestroy then runs.
	    		stopSelf();
			}
		}
		
        // The intent still has to reach super so IntentService queues it. A CANCEL reaching
        // onHandleIntent does nothing there.
        return super.onStartCommand(intent, flags, startId);				
	}		
}
