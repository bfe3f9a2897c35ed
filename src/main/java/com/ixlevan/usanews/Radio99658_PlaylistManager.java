/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step's status in private shared preferences and reports results through local
 * broadcasts. Callers start it with an action intent (createLoadIntent builds the load one), and
 * onHandleIntent dispatches to loadPlaylist or savePlaylist, or expands the current playlist from
 * four string-array resources. The static currentPlaylist holds the shared result: a successful
 * load or expand replaces it, save writes it out, and other classes read or set it through the
 * static accessors. A cancel intent is caught in onStartCommand on the main thread, so it can flag
 * a running loader or expander while a job is still in progress.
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

public class Radio99658_PlaylistManager extends IntentService
{
	/**
	 * The preferences file holds a single "STATUS" key; PREFS_PREFIX is not used here except
	 * through getPrefsPrefix.
	 */
	private static final String PREFS_NAME = "com.ixlevan.usanews.Radio99658.PlaylistManager";
	private static final String PREFS_PREFIX = PREFS_NAME + ".";
	private static final String BROADCAST_PREFIX = "com.ixlevan.usanews.Radio99658.PlaylistManager.broadcast.";
	private static final String ACTION_PREFIX = "com.ixlevan.usanews.Radio99658.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	/**
	 * Static, so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by onStartCommand and read by the worker; nothing in this class
     * clears it again.
     */
    private volatile boolean cancelled;

	public Radio99658_PlaylistManager()
	{
		super("Radio99658_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age loads;
	 * without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio99658_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, aborted, stale, missing or unreadable. Status tells
	 * which (an abort is ERROR_LOADING), except that cancel leaves the LOADING set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
	    // Stored in the field before load starts, so a cancel on the main thread can mark this
	    // same loader CANCELLED while load is still running.
	    loader = new Playlist.PlaylistLoader();
	    Playlist.PlaylistLoader ldr = loader;
	    
	    if (ldr != null) {
	    	try {
	    		// The clock is read before loading, so age is measured from the request time
	    		// rather than from when reading finished.
	    		final long currentTimeMillis = System.currentTimeMillis();
		        loader.load(Radio99658_PlaylistManager.this, filename);
		        
		        if (loader.isCancelled() || loader.hasFailed()) {
		        	// Cancelled or aborted: nothing is returned
		        	if (!loader.isCancelled()) {
		        		setStatus(PlaylistStatus.ERROR_LOADING);
		        	}
		        } else {
			        final long timestamp = loader.timestamp;
	    			final long age = currentTimeMillis - timestamp;
	    			// Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give
	    			// age 90000000, which is larger, so STALE is set and null is returned; a
	    			// timestamp ahead of the clock gives a negative age and is also STALE.
	    			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
			        	// playlist exists but is too old        		
	    				setStatus(PlaylistStatus.STALE);
			            return playlist;
	    			}
			        
			        // playlist exists
		            playlist = loader.getPlaylist(Radio99658_PlaylistManager.this);
		            setStatus(PlaylistStatus.FRESH);
		        	AudioService.onPlaylistLoaded(playlist);
		        }
	    	} catch (FileNotFoundException ex) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException ex) {
	    		ex.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}    
	    }
	    
	    return playlist;
	}
	
	/**
	 * Any ContextWrapper reaches the same private preferences file, so other components see the
	 * status this service last committed; UNKNOWN comes back before any status has been written,
	 * and valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	public static String getPrefsPrefix() {
		return PREFS_PREFIX;
	}
	
	/**
	 * Installs the playlist that a later SAVE or EXPAND request works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    private void savePlaylist(Playlist playlist, String filename) {
    	// A missing playlist or filename is reported as ERROR_SAVING without creating a loader;
    	// broadcastError leaves out the filename extra when it is null.
    	if ((playlist == null) || (filename == null) || ("".equals(filename))) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	// The playlist is wrapped in a new loader that replaces the field; onDestroy does not
    	// cancel it while the status is SAVING.
    	loader = new Playlist.PlaylistLoader(playlist);
    	Playlist.PlaylistLoader ldr = loader;
    	if (ldr != null) {
	    	try {
	    		loader.save(Radio99658_PlaylistManager.this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastSaved(filename);
	    		
	    	} catch (IOException ex) {
	    		ex.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
	    	}
    	}
    }
    
    /**
     * Keeps the in-memory copy, which broadcastError puts in its intent, and the persisted copy,
     * which the static helpers read, in step; call it before broadcastError so the broadcast
     * carries the new status.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus("STATUS", status);
    }

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// after it returns sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last step written even when
	 * called from outside this service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate, which runs before any intent is handled, so every broadcast method
		// can use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running; only a pending or running load is marked cancelled
		// when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time, while a cancel can arrive at the
		// same moment through onStartCommand.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
	        	// LOADING is set before the filename is checked, so an empty or missing filename
	        	// ends as ERROR_LOADING.
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
	        	final long maxAgeMillis = intent.getLongExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	        	
	        	if ((filename != null) && (!("".equals(filename)))) {
		        	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		        	
		        	// Checked after loadPlaylist returns: a cancel during the load leaves LOADING
		        	// in place, and this replaces it with CANCELLED_LOADING and sends an error
		        	// broadcast instead of a result.
		        	if (cancelled || ((loader != null) && loader.isCancelled()) ||
		        		 ((expander != null) && expander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        			return;
		        	 }
		        	
		        	if (playlist != null) {
						if (playlist != null) {
   				    		final Intent broadcast = new Intent();
 	    		    		broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
 	    		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
 	    		    		// currentPlaylist is set before sending, so a receiver that calls
 	    		    		// getCurrentPlaylist sees the new playlist.
 	    		    		currentPlaylist = playlist;
 	    		    		broadcast.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
 	    		    		broadcast.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    					broadcastManager.sendBroadcast(broadcast);
		        		}
		        	} else {
		        		final Intent broadcast = new Intent();
    		    		broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
   		    		    broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
		    			// Carries STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why
		    			// nothing loaded.
		    			broadcast.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
		    			broadcast.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
		    			broadcastManager.sendBroadcast(broadcast);
			    		return;
		        	}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}

		    //----------------------------
			// ACTION_EXPAND
		    //---------------------------- 
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Resources resources = null;
				Playlist newPlaylist = null;
				// The playlist is read once, so a setCurrentPlaylist call during expansion cannot
				// change the source halfway through.
				final Playlist oldPlaylist = currentPlaylist;
				String playlistId = null;
				boolean saving = false;
	        	
				if (oldPlaylist != null) {
			    	playlistId = oldPlaylist.id;
		    	    // Each resource id defaults to 0 when its extra is absent.
		    	    final int filesResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", 0);
		    	    final int titlesResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", 0);
		    	    final int descriptionsResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    	    final int typesResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    	    
		    	    // Expand, optionally save
		    	    final String filename = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
		    	    // A null filename still passes the empty-string test; with the save flag true,
		    	    // savePlaylist then reports ERROR_SAVING.
		    	    saving = (!("".equals(filename))) && intent.getBooleanExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

	        		// A cancel before expansion starts returns early and leaves currentPlaylist
	        		// unchanged.
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        			newPlaylist = null;
	        			return;
	        			
	        		} else {
	            		if (oldPlaylist != null) {
	            			resources = getResources();
		            		if (resources != null) {
		            			// Stored in the field before expand runs so a cancel can reach it;
		            			// the new playlist keeps the old id and folder, and the metadata
		            			// below is copied across.
		            			expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
		            			Playlist.PlaylistExpander exp = expander;
		                    	if (exp != null) {		                        		
			                   		final String[] files = resources.getStringArray(filesResId);
		                    		final String[] titles = resources.getStringArray(titlesResId);
		                    		final String[] descriptions = resources.getStringArray(descriptionsResId);
		                    		final String[] types = resources.getStringArray(typesResId);
									exp.description = oldPlaylist.description;
									exp.author = oldPlaylist.author;
									exp.category = oldPlaylist.category;
									exp.language = oldPlaylist.language;
		            				newPlaylist = exp.expand(files, titles, descriptions, types).build();
		                    	}
		            		}
	            		}
	        		}
	 
	        		// A cancel that lands during expand discards any playlist it built and keeps
	        		// the old one as current.
	        		if ((expander != null) && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        		} else if (newPlaylist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			// Told with the new playlist, before currentPlaylist is replaced below.
	        			AudioService.onPlaylistExpanded(newPlaylist);
	       				if (newPlaylist != null) {
    				    	final Intent broadcast = new Intent();
	    		    		broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
	    		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
	    		    		currentPlaylist = newPlaylist;
    		    		    broadcast.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
		    				broadcastManager.sendBroadcast(broadcast);
			    		}
			            
			            // Saving runs after the expanded broadcast, so the persisted status moves
			            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			            if (saving) {
			            	savePlaylist(newPlaylist, filename);
			            }
			            
		        	} else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
		        	}
	        		
	        	} else {
	        		// With no current playlist there is nothing to expand, so the error carries
	        		// neither a filename nor a playlist id.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);

	        	}
	        	
		    //----------------------------
			// ACTION_SAVE
		    //---------------------------- 
			} else if (ACTION_SAVE.equals(action)) {
	        	// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
	        	// ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	final Playlist playlist = currentPlaylist;	        	
	        	final String filename = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
	        	savePlaylist(playlist, filename);
           	}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
            }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread even while onHandleIntent is busy, which is why cancelling
		// happens here; the intent is still handed to super, and its CANCEL branch in
		// onHandleIntent does nothing.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
	    {
	    	cancelled = true;
	    	if (loader != null)
	    	{
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	
	    	if (expander != null) {
	    		expander.cancel();
	    	}

	    	// Stopping the service leads to onDestroy, which again cancels any loader or expander
	    	// that is still pending or running.
	    	stopSelf();
	    }
	    
		return super.onStartCommand(intent, flags, startId);
	}
}
