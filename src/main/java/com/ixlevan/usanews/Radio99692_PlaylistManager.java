package com.ixlevan.usanews;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.usanews.Playlist.PlaylistExpander;
import com.ixlevan.usanews.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This component is responsible for loading, expanding and saving playlists.
 */
public class Radio99692_PlaylistManager extends IntentService {

	/* Encapsulates state and processes requests to load and save playlists */
	private volatile PlaylistLoader loader;
	
	/* Encapsulates state and processes requests to expand files which a playlist is to represent */
	private volatile PlaylistExpander expander;
	
	/* Flag indicating whether user has requested (via the Cancel Action) to cancel operation of the Playlist Manager */
	private volatile boolean cancelled;
	
	/* Static reference to the playlist currently loaded */
	private static Playlist currentPlaylist; 
	
	/* The status is one of the enum constants of the PlaylistStatus class, initially PlaylistStatus.UNKNOWN. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/* Used to broadcast messages to other components within our application. */
	private LocalBroadcastManager broadcastManager;
	  
	  
	/**
	 * IntentService class used for processing LaunchIntents in a background thread, which serializes each request and sends a 
	 * broadcast message when a task is complete.  
	 */
	public Radio99692_PlaylistManager() {
		// The name is given to the IntentService's single worker thread, which handles queued
		// LOAD, EXPAND and SAVE intents one at a time, in arrival order.
		super("Radio99692_PlaylistManager");
	}
	
	
	/**
	 * Sets MAX_AGE_MILLISECS to 0, which turns off the age check in loadPlaylist. Without this
	 * extra, executeLoad would use a one day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent("com.ixlevan.usanews.Radio99692.PlaylistManager.action.LOAD", null, context, Radio99692_PlaylistManager.class);
		result.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return result;
	}
	
	
	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader ends up cancelled or
	 * failed. On cancel the status stays at LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					long lastModified = loader.timestamp;
					long age = now - lastModified;
					// A negative age means a modification time in the future, which also counts as
					// stale. Example: maxAge 86400000 and a file written two days ago gives age
					// 172800000, so STALE.
					if ( (maxAge > 0) && ((age < 0) || (age > maxAge)) ) {
						setStatus(PlaylistStatus.STALE);
					} 
					else {					
						result = loader.getPlaylist(this);						
						setStatus(PlaylistStatus.FRESH);
						// The AudioService is told before executeLoad sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return result;
	}
	
	
	/**
	 * Reads the persisted value, so static callers without a service instance can query it. The
	 * stored string must be a PlaylistStatus constant name, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name must match the one used in saveStatus.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixlevan.usanews.Radio99692.PlaylistManager", Context.MODE_PRIVATE); 
		if ((prefs != null) && prefs.contains("STATUS")) {
			String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		}
		
		return result;
	}
	
	
	/**
	 * Returns the common action name prefix of all PlaylistManager actions and broadcasts,
	 * including the final period.
	 * 
	 * @return The common prefix.
	 */
	public static String getActionPrefix() {
		// The action and broadcast strings in this class all start with this prefix.
		return "com.ixlevan.usanews.Radio99692.PlaylistManager.";
	}
	
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * Writes a playlist to persistent storage.
	 * 
	 * @param playlist The Playlist to save to disk
	 * @param filename The name of the file (not the path) where the Playlist should be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
		
		// A null or empty filename, or no playlist, sends ERROR_SAVING. broadcastError leaves out
		// a null filename.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(errorStatus);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets onDestroy see the save in progress. The SAVING status
			// keeps it from being cancelled.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} 
				catch (IOException e) {
					e.printStackTrace();
					setStatus(errorStatus);
					broadcastError(filename, null);
				}			 			
			}
		}
	}
	
	
	/**
	 * Sets the status field and persists the status value to SharedPreferences.
	 * 
	 * @param newValue The new status value to set
	 */
	private void setStatus(PlaylistStatus newValue) {
		// The field is set first because broadcastError copies status.name() into its intent.
		status = newValue;
		saveStatus("STATUS", newValue);
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usanews.Radio99692.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Saves the current playlist status to SharedPreferences.
	 * 
	 * @param key The playlist property to store
	 * @param status The PlaylistStatus to set
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.usanews.Radio99692.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			/* Supposedly, the SDK insures that the Editor wont be null, so the null check below is redundant but its not clear. 
			 * Its always better to perform the null check than to assume that the SDK wont fail.
			 */
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus returns the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usanews.Radio99692.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	
	@Override 
	public void onCreate() { 
		super.onCreate(); 
		// onCreate runs before any intent is handled, so broadcastManager is set by the time a
		// broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
		  
	
	@Override 
	public void onDestroy() {
		// request cancellation of active loader or expander.
		// an active save is not cancelled
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			// This only marks the loader as cancelled. loadPlaylist and executeLoad check the flag
			// later.
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}


	/**
	 * Called automatically when an Intent arrives.
	 * @see android.app.IntentService#onHandleIntent(Intent)
	 * 
	 * @param intent The Intent that delivered the request to execute this method.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if ("com.ixlevan.usanews.Radio99692.PlaylistManager.action.LOAD".equals(action)) {
			executeLoad(intent);
		}
		else if ("com.ixlevan.usanews.Radio99692.PlaylistManager.action.EXPAND".equals(action)) {
			executeExpand(intent);
		}
		else if ("com.ixlevan.usanews.Radio99692.PlaylistManager.action.SAVE".equals(action)) {
			executeSave(intent);
		}
		else if ("com.ixlevan.usanews.Radio99692.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
			;
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. That lets CANCEL
		// reach the loader and expander while the worker thread is busy, through the volatile
		// fields.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ixlevan.usanews.Radio99692.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing in this class resets the flag, so it stays set for the rest of this
				// service instance.
				cancelled = true;
				if (loader != null)  {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	private void executeLoad(Intent intent) {
		// LOADING is persisted first so isLoadingOrExpanding reports true for the whole request.
		setStatus(PlaylistStatus.LOADING);
		String filename = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
		// When the extra is missing the limit is one day (86400000 ms). A value of 0 or less turns
		// off the staleness check.
		long maxAgeMilliseconds = intent.getLongExtra(
				"com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				86400000L); // one day
		
		/* abort if no filename was given */
		if ((filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
  
		Playlist result = loadPlaylist(filename, maxAgeMilliseconds);
		
		/* abort if the manager, the active loader or the expander (if started) has been cancelled */
		if ((cancelled) || ((loader != null) && loader.isCancelled()) || 
				((expander != null) && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}
		
		else if (result == null) {
			Intent notLoaded = new Intent();
			notLoaded.setAction("com.ixlevan.usanews.Radio99692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			notLoaded.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
			notLoaded.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(notLoaded);
		}
		else {
			if (result != null) {
				// broadcast result
				Intent loaded = new Intent();
				loaded.setAction("com.ixlevan.usanews.Radio99692.PlaylistManager.broadcast.PLAYLIST_LOADED");
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is set before the broadcast so receivers can read it with
				// getCurrentPlaylist.
				setCurrentPlaylist(result);
				loaded.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
				loaded.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", result.id);
				broadcastManager.sendBroadcast(loaded);
			}			  
		}
	}

	
	/**
	 * Executes a request to expand a playlist to the files which it represents.
	 * If the result of expanding a playlist is not null, and the Intent 
	 * indicates that the Playlist should be saved after expansion, 
	 * the PlaylistManager's savePlaylist(Playlist, String) method is called.
	 * 
	 * @param intent The Intent that launched this thread containing extras to drive its behavior
	 */
	private void executeExpand(Intent intent) {
		// Expands the playlist set by the last load. All four resource ids must be supplied,
		// because getStringArray throws Resources.NotFoundException for an unknown id such as 0.
		Playlist result = null;
		setStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = getCurrentPlaylist();
		String playlistID = null;
		if (playlist != null) {
			playlistID = playlist.id;
		
			/* Read Intent extras */
			int resId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", 0);
			int resTitlesId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", 0);
			int resDescriptionsId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int resTrackTypesId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		  
			String filename = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
			// An empty filename turns off saving. A null filename gets past this check and is then
			// rejected by savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = ((!"".equals(filename)) && 
					intent.getBooleanExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
			if (cancelled) {
				result = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null){ 
				Resources resources = getResources();
				if (resources != null) {
					expander = new PlaylistExpander(playlist.id, playlist.folder);
					if (expander != null) {
						String[] files = resources.getStringArray(resId);
						String[] titles = resources.getStringArray(resTitlesId);
						String[] descriptions = resources.getStringArray(resDescriptionsId);
						String[] trackTypes = resources.getStringArray(resTrackTypesId);
						// The playlist's description, author, category and language are copied
						// to the expander before build.
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.language = playlist.language;
						result = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			/* abort if expander has been cancelled */
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
			}
			else if (result == null){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
			else {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(result);
				
				/* broadcasts expanded playlist to all application components */
				if (result != null){
					Intent expanded = new Intent();
					expanded.setAction("com.ixlevan.usanews.Radio99692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded result replaces the current playlist before the broadcast and
					// before any save.
					setCurrentPlaylist(result);
					expanded.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", result.id);
					broadcastManager.sendBroadcast(expanded);
				}

				if (saveAfterExpanding) {
					savePlaylist(result, filename);
				}
			}
		}
		else {
			// No playlist has been loaded, so there is nothing to expand and no id to report.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}  
 
	}

	
	private void executeSave(Intent intent) {
		setStatus(PlaylistStatus.SAVING);
		// Saves whatever is current, which is the expanded playlist if an expansion ran last.
		savePlaylist(getCurrentPlaylist(), 
				intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME"));
	}
}
