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
 * Commands run one at a time on the IntentService worker thread, while onStartCommand runs on the
 * main thread. That is why CANCEL is handled there and why the fields both threads touch are
 * volatile.
 */
public class Radio99700_PlaylistManager extends IntentService {
	
	/** Loader used for all operations */
    private volatile Playlist.PlaylistLoader loader;
    
    /** When non-null, then expander is actively expanding a playlist */
    private volatile Playlist.PlaylistExpander expander;
    
    /** Last playlist that was loaded or expanded */
    private static Playlist lastPlaylist;
    
    /** Status of last operation */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Whether the user has cancelled current activity */
    private volatile boolean cancelled;
    
    /** Sends events that we publish to this application */
    private LocalBroadcastManager broadcastManager;
    
    /** 
     * Creates the service and names its worker thread.
     */
    public Radio99700_PlaylistManager() {
        // The name only labels the worker thread.
        super("Radio99700_PlaylistManager");
    }
    
    /**
     * Factory method to create a new {@link Intent} that loads a playlist
     * in this service.
     * 
     * @param filename
     *        the filename to load the playlist from
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent("com.ixlevan.usanews.Radio99700.PlaylistManager.action.LOAD", null, context, Radio99700_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
        
        // When we load a playlist, don't check the max age
        long maxAgeMillisecs = 0L;
        // Zero makes loadPlaylist skip the age test. Without this extra, onHandleIntent would fall
        // back to its one-day default.
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        return intent;
    }

    /**
     * Perform a load. 
     */
    private Playlist loadPlaylist(String uri, long maxAgeMillisecs) {
    	// Returns null unless the file was read. If the loader ends cancelled without throwing,
    	// the status stays LOADING; if it ends failed, the status is ERROR_LOADING.
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		// now is taken before begin, so the time begin spends is not counted in the age.
	    		long now = System.currentTimeMillis();
	            loader.load(Radio99700_PlaylistManager.this, uri);    	
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	            	long age = now - loader.timestamp;
		            // With a one-day limit (86400000 ms), a file modified two hours ago has age
		            // 7200000 and is FRESH. A future timestamp gives a negative age, which
		            // counts as STALE unless the limit is zero or less.
		            if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
			    		playlist = loader.getPlaylist(Radio99700_PlaylistManager.this);
			    		setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sets lastPlaylist and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
		            }
		            else {
		            	setStatus(PlaylistStatus.STALE);
		            }
	            }
	            else if (loader.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
			} 
	    	catch (FileNotFoundException e) {
	    		// This catch must stay ahead of IOException, since FileNotFoundException is a
	    		// subclass of it.
	    		setStatus(PlaylistStatus.NOT_FOUND);
			}
	    	catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }
    
    /**
     * Read the value of PlaylistStatus from the preferences
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	// Stays UNKNOWN when no STATUS key has been written. Because the value is read from
    	// preferences, callers get the last setStatus without the service running.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.ixlevan.usanews.Radio99700.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
        	String statusName = "STATUS";
        	if (prefs.contains(statusName)) {
	        	String text = prefs.getString(statusName, status.name());
	        	status = PlaylistStatus.valueOf(text);
        	}
        }
        return status;
    }
    
    /**
     * Return the prefix used by all actions in this class.
     */
    public static String getActionPrefix() {
    	// Actions and broadcasts use this prefix. Extras use "com.ixlevan.usanews.PlaylistManager."
    	// without "Radio99700.".
    	return "com.ixlevan.usanews.Radio99700.PlaylistManager.";
    }
    
    /**
     * Sets the Playlist returned by {@link #getLastPlaylist()}.
     */
    static void setLastPlaylist(Playlist playlist) {
    	Radio99700_PlaylistManager.lastPlaylist = playlist;
    }
    
    /**
     * If playlist and filename are not null and not empty then save the playlist to 
     * the file.  Otherwise broadcast an error containing the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
    	// plus an ERROR broadcast.
    	boolean saved = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
	    	}
	    	try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} 
	    	catch (IOException e) {
				// The status stays SAVING until the !saved branch below sets ERROR_SAVING.
				e.printStackTrace();
			}
    	}
    	if (!saved) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, (String) null);
    	}
    }
    
    /**
     * Set status both in the service and in the preferences.
     */
    private void setStatus(PlaylistStatus status) {
    	// The field feeds broadcasts and the preference feeds readStatus. Each must be set before
    	// the matching broadcast is sent.
    	this.status = status;
    	saveStatus("STATUS", status);
    }

    /**
     * Broadcast a PLAYLIST_SAVED event containing the filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanews.Radio99700.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    	
    }

    /**
     * Save a status value in the preferences.
     */
    private void saveStatus(String statusName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usanews.Radio99700.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(statusName, status.name());
        		// commit writes synchronously, so a readStatus right after this sees the new
        		// value. That is acceptable on the worker thread.
        		editor.commit();
        	}
        }
    }
    
    /**
     * Broadcast an ERROR event with the current status and, when given,
     * a filename and a playlist id.
     * 
     * @param filename
     * @param id
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanews.Radio99700.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the field, so every caller sets the failure status before calling this.
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
        	intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Returns the most recently loaded or expanded playlist.
     */
    static Playlist getLastPlaylist() {
    	return lastPlaylist;
    }
    
    /**
     * Returns true iff the stored status says a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Tells whether playlist is either loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING 
    			|| status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Tells whether playlist is either saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING 
    			|| status == PlaylistStatus.EXPANDING;
    }

    /** 
     * Called when service is created.
     */
    @Override 
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast. onHandleIntent only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** 
     * Called when service is destroyed.  Cancels any running load or expansion.
     */
    @Override 
    public void onDestroy() {
    	// A loader busy saving (status SAVING) is left to finish. Only loads are cancelled here.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    /**
     * Handles service command based upon the action that is supplied in the
     * command.
     */
    @Override 
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlevan.usanews.Radio99700.PlaylistManager.action.LOAD".equals(action)) {
            	// Each action records its in-progress status first, so isLoadingOrExpanding and
            	// the other checks see it while the work runs.
            	setStatus(PlaylistStatus.LOADING);
            	
            	// Get the filename to load from
            	String filename = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
            	
            	// Get the maximum allowable age (one day by default)
            	long max_age = intent.getLongExtra(
            			"com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS",  
            			86400000L);
            	
            	// Load the playlist
            	Playlist loadedPlaylist = null;
            	// A null or empty filename yields ERROR_LOADING and an ERROR broadcast, never
            	// PLAYLIST_NOT_LOADED.
            	if (filename != null && !"".equals(filename)) {
            		loadedPlaylist = loadPlaylist(filename, max_age);
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, (String) null);
            		return;
            	}
            	
            	// If the system cancelled us, broadcast an error 
            	if (
            		cancelled 
            		|| (loader != null && loader.isCancelled())
            		|| (expander != null && expander.isCancelled())
            	) {
            		// Checked after the load returns, so a playlist read before the cancel arrived
            		// is dropped and lastPlaylist is left unchanged. cancelled is never cleared,
            		// so every later command on this instance takes this path.
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, (String) null);
            		return;
            	}
            	
            	if (loadedPlaylist != null) {
            		
            		// Broadcast a LOADED packet
	                if (loadedPlaylist != null) {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction("com.ixlevan.usanews.Radio99700.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Set before the broadcast, so receivers calling getLastPlaylist get this
	                    // playlist.
	                    Radio99700_PlaylistManager.lastPlaylist = loadedPlaylist;
	                    broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
	                    broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
	                    broadcastManager.sendBroadcast(broadcastIntent);
	                }
            	}
            	
            	// If we didn't load a playlist, then broadcast a "not loaded" packet
            	else {
            		Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlevan.usanews.Radio99700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
            		broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
            	}
            } 
            
            else if ("com.ixlevan.usanews.Radio99700.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Set the playlist to expand
            	Playlist expansion = null;
            	String id = null;
            	// EXPAND works on lastPlaylist, so a load or setLastPlaylist must come first.
            	// Otherwise it reports ERROR_EXPANDING with no id.
            	Playlist playlistToExpand = getLastPlaylist();
            	if (playlistToExpand != null) {
	            	id = playlistToExpand.id;
	            	
	            	// Get all the resource ids we need
	            	int filesId = intent.getIntExtra(
	            			"com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesId = intent.getIntExtra(
	            			"com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descriptionsId = intent.getIntExtra(
	            			"com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int trackTypesId = intent.getIntExtra(
	            			"com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	
	            	// Save after expanding?
	            	String filename = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
	            	// A null filename counts as not empty here. savePlaylist then rejects it with
	            	// ERROR_SAVING.
	            	boolean save = !"".equals(filename)
	            			&& intent.getBooleanExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	
	            	if (this.cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError((String) null, playlistToExpand.id);
	            		return;
	            	}
	            	else if (playlistToExpand != null) {
	            		Resources resources = getResources();
	            		if (resources != null) {
		            		
		            		// Get the expander with info from the playlist we're expanding
			            	String baseUrl = playlistToExpand.folder;
			            	expander = new Playlist.PlaylistExpander(id, baseUrl);
			            	if (expander != null) {
			            		
			            		// Get the string arrays we need
			            		String[] files = resources.getStringArray(filesId);
				            	String[] titles = resources.getStringArray(titlesId);
				            	String[] descriptions = resources.getStringArray(descriptionsId);
				            	String[] trackTypes = resources.getStringArray(trackTypesId);
				            	
				            	// Copy the description, author, category and language
				            	// from the playlist being expanded
				            	expander.category = playlistToExpand.category;
				            	expander.description = playlistToExpand.description;
				            	expander.language = playlistToExpand.language;
				            	expander.author = playlistToExpand.author;
				            	
				            	// Do the expanding
				            	expansion = expander.expand(files, titles, descriptions, trackTypes).build();
			            	}
	            		}
	            	}
	            	
	                // Only the expander's own flag is checked here. A CANCEL during expansion
	                // arrives through expander.cancel() in onStartCommand.
	                if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError((String) null, id);
	            		return;
	            	}
	            	
	                // We have only success or failure
	            	if (expansion != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService receives the expansion, which lastPlaylist also becomes
	            		// below.
	            		AudioService.onPlaylistExpanded(expansion);
	            		
	            		// Broadcast a PLAYLIST_EXPANDED intent with the playlist id
		                if (expansion != null) {
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction("com.ixlevan.usanews.Radio99700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Later EXPAND and SAVE commands operate on this expansion.
		                    Radio99700_PlaylistManager.lastPlaylist = expansion;
		                    broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", expansion.id);
		                    broadcastManager.sendBroadcast(broadcastIntent);
		                }
		                
		                // If we are to save the expansion, then do so
		                if (save) {
		            		// Runs after the EXPANDED broadcast. The status then moves on to
		            		// SAVING and then SAVED or ERROR_SAVING.
		            		savePlaylist(expansion, filename);
		                }
	            	}
	            	else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError((String) null, playlistToExpand.id);
	            	}
            	}
            	
            	// Nothing to expand
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError((String) null, (String) null);
            	}
            } 
            
            else if ("com.ixlevan.usanews.Radio99700.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever lastPlaylist holds. A null value ends in ERROR_SAVING.
            	Playlist playlistToSave = Radio99700_PlaylistManager.lastPlaylist;
            	String filename = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
            	savePlaylist(playlistToSave, filename);
            }
            
            else if ("com.ixlevan.usanews.Radio99700.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Sets the cancelled flag to true in response to a cancel command and
     * stops running work.  Otherwise lets 
     * {@link IntentService#onStartCommand(Intent, int, int)} handle 
     * everything else.
     */
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread even while the worker is busy, so a cancel reaches work in
    	// progress. The CANCEL intent is still queued by super and lands in the empty branch of
    	// onHandleIntent.
    	if (intent != null) {
    		if (
    			"com.ixlevan.usanews.Radio99700.PlaylistManager.action.CANCEL"
    				.equals(intent.getAction())
    		)
	    	{
	    		this.cancelled = true;
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		// When the service is destroyed, queued commands that have not started are
	    		// discarded.
	    		this.stopSelf();
	    	}
	    }
    	return super.onStartCommand(intent, flags, startId);
    }
}
