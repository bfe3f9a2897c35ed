/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. Each job records its progress as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so that the static query
 * helpers can read it from any context. Results go out as local broadcasts and, for loads and
 * expansions, to AudioService. The static currentPlaylist links the jobs: a load sets it, an
 * expansion reads it and replaces it, and a save writes it. A CANCEL intent is handled early in
 * onStartCommand so that it can interrupt work already running.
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

public class Radio99661_PlaylistManager extends IntentService {

	/**
	 * Set only by a CANCEL intent and never cleared, so every later job run by this service
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it; load and save both replace it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance and is shared with the static getter and
	 * setter.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last status passed to setStatus; the error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Radio99661_PlaylistManager() {
		super("Radio99661_PlaylistManager");
	}

	/**
	 * MAX_AGE is 0 here, so the staleness test in loadPlaylist never applies to loads started this
	 * way and any file that loads cleanly is FRESH.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.ixlevan.usanews.Radio99661.PlaylistManager.action.LOAD", null, context, Radio99661_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only in the FRESH case, after notifying AudioService; every other path
	 * returns null and leaves its reason in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				long llSysTime = System.currentTimeMillis();
				// If the loader is cancelled, no status is set here and null is returned. The
				// status stays LOADING, as the caller set it. An error gives ERROR_LOADING.
				loader.load(this, fileName);
				// Only use the file when the loader was neither cancelled nor in error.
				//
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the file: for example, a timestamp 90,000,000 ms old with
					// maxAgeMillis 86,400,000 counts as STALE, and a timestamp in the future gives
					// a negative age, which is also STALE.
					long filetime = (llSysTime - loader.timestamp);
					// Determine if the file is stale.
					//
					if (maxAgeMillis > 0L && (filetime < 0L || filetime > maxAgeMillis)) {
						newStatus = PlaylistStatus.STALE;
						setStatus(newStatus);
						playlist = null;
						
					} else {					
						playlist = loader.getPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
						setStatus(newStatus);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
					setStatus(newStatus);
				}
				
			} catch (FileNotFoundException fnfe) {
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
				
			} catch (IOException ioe) {				
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
				
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the value stored in preferences rather than the instance field, so it works without a
	 * running service; with no stored value it returns UNKNOWN, and a stored name that matches no
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usanews.Radio99661.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.ixlevan.usanews.Radio99661.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio99661_PlaylistManager.currentPlaylist = playlist;
		return;
	}
	
	/**
	 * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING, and so does an
	 * IOException from the loader; only a completed save sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		PlaylistStatus newStatus;
		if (playlist != null && fileName != null && !"".equals(fileName)) {				
			newStatus = PlaylistStatus.SAVING;
			setStatus(newStatus);
			// Replaces the shared loader, which is why onDestroy leaves the loader alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				newStatus = PlaylistStatus.SAVED;
				setStatus(newStatus);
				broadcastPlaylistSaved(fileName);
				return;
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		newStatus = PlaylistStatus.ERROR_SAVING;
		setStatus(newStatus);
		broadcastError(fileName, null);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		String broadcastSaved = Radio99661_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		 
		intent.setAction(broadcastSaved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Store a playlist status value in the application's preferences.
	 * 
	 * @param key the preference key
	 * @param statusValue the status to store
	 */
	private void storeStatus(String key, PlaylistStatus statusValue) {
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.usanews.Radio99661.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
		
			if (edit != null) {
				edit.putString(key, statusValue.name());
				// commit writes synchronously, so a getStatus call made right after setStatus
				// returns sees the new value.
				edit.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus("STATUS", newStatus);		
		return;
	}
	
	/**
	 * Sends the status field, so callers must call setStatus before this to report the right
	 * reason.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		String broadcastError = Radio99661_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
		
		intent.setAction(broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(intent);
		return;
	}
	
	static Playlist getCurrentPlaylist() {
		return Radio99661_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving here, since an expansion may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		return;
	}
	
	@Override
	public void onDestroy() {
		// Marks a pending or running load as cancelled when the service goes away, but leaves a
		// save running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
		return;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// IntentService handles intents one at a time on its worker thread, so these jobs
			// never overlap each other.
			String action = intent.getAction();
			String newAction = Radio99661_PlaylistManager.getActionPrefix() + "action.LOAD";
			
			if (newAction.equals(action)) {				
				// Load the playlist.
				//
				PlaylistStatus newStatus = PlaylistStatus.LOADING;
				// Stored before anything else, so isLoading is true during the whole load.
				setStatus(newStatus);
				
				String fileName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");				
				// With no MAX_AGE extra the limit is 86,400,000 ms, one day.
				long maxAgeMillisecs = intent.getLongExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Any cancellation wins over a loaded playlist, including an expander
					// cancelled during an earlier job on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						
						// If the loading of the playlist file has been cancelled, then send an error broadcast.
						//
						newStatus = PlaylistStatus.CANCELLED_LOADING;
						setStatus(newStatus);
						broadcastError(fileName, null);
						
					} else if (playlist != null) {
						if (playlist != null) {
							// Determine the broadcast action to indicate that the playlist was loaded.
							String broadcastLoaded = Radio99661_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
			    			 
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction(broadcastLoaded);
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The loaded playlist becomes the one that later EXPAND and SAVE
			    			// intents act on.
			    			Radio99661_PlaylistManager.currentPlaylist = playlist;
			    			broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);
			    			broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);  	 
			    			broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						
						// Send a 'not loaded' broadcast event.
						//
			    		String broadcastNotLoaded = Radio99661_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    			
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastNotLoaded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);			
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
				} else {
					// A missing or empty file name reports ERROR_LOADING without touching the
					// loader.
					newStatus = PlaylistStatus.ERROR_LOADING;
					setStatus(newStatus);
					broadcastError(fileName, null);
				}
				
			} else {
				newAction = Radio99661_PlaylistManager.getActionPrefix() + "action.EXPAND";
				if (newAction.equals(action)) {					
					PlaylistStatus newStatus = PlaylistStatus.EXPANDING;
					setStatus(newStatus);
					// Expansion starts from the current playlist; with none set it ends in
					// ERROR_EXPANDING with neither file name nor id.
					Playlist reducedPlaylist = Radio99661_PlaylistManager.currentPlaylist;
	    			
	    			if (reducedPlaylist != null) {
	    				String playlistId = reducedPlaylist.id;	    				
	    				// A missing resource extra leaves id 0, and getStringArray rejects it with
	    				// Resources.NotFoundException.
	    				int filesResource = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", 0);
	    				int titlesResource = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", 0);
	    				int descriptionsResource = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    				int trackTypesResource = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);	    				
	    				String fileName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
	    				// A null file name still passes the empty-string test, so saving can be
	    				// requested here; savePlaylist then reports ERROR_SAVING.
	    				boolean save = !"".equals(fileName) && intent.getBooleanExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    				Playlist playlist = null;
	    				
	    				// A cancel received before this job began stops it before any resources
	    				// are read.
	    				if (cancelled) {
	    					newStatus = PlaylistStatus.CANCELLED_EXPANDING;
	    					setStatus(newStatus);
	    					broadcastError(null, reducedPlaylist.id);
	    					return;
	    					
	    				} else if (reducedPlaylist != null) {
	    					Resources resources = this.getResources();
	    					if (resources != null) {
		    					expander = new Playlist.PlaylistExpander(reducedPlaylist.id, reducedPlaylist.folder);
		    					if (expander != null) {
		    						String[] filenamesAry = resources.getStringArray(filesResource);
			    					String[] titlesAry = resources.getStringArray(titlesResource);
			    					String[] descriptionsAry = resources.getStringArray(descriptionsResource);	
			    					String[] trackTypesAry = resources.getStringArray(trackTypesResource);
			    					// The metadata is copied from the reduced playlist so that the
			    					// expanded playlist keeps it.
			    					expander.author = reducedPlaylist.author;
			    					expander.language = reducedPlaylist.language;
			    					expander.category = reducedPlaylist.category;
			    					expander.description = reducedPlaylist.description;
			    					playlist = expander.expand(filenamesAry, titlesAry, descriptionsAry, trackTypesAry).build();
		    					}
	    					}
	    					
	    				} else {
			    			playlist = null;
			    		}
	    			
	    				// The expander can be cancelled from the main thread while expand runs,
	    				// and that outcome takes priority over a result.
	    				if (expander != null && expander.isCancelled()) {
	    					newStatus = PlaylistStatus.CANCELLED_EXPANDING;
	    					setStatus(newStatus);
	    					broadcastError(null, playlistId);
	    					
	    				} else if (playlist != null) {
	    					newStatus = PlaylistStatus.EXPANDED;
	    					setStatus(newStatus);	    					
	    					AudioService.onPlaylistExpanded(playlist);
	    					
	    					if (playlist != null) {
	    						// Determine the broadcast action to indicate that the playlist was expanded.
								String broadcastExpanded = Radio99661_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
				    			 
				    			Intent broadcastIntent = new Intent();
				    			broadcastIntent.setAction(broadcastExpanded);
				    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			
				    			// The expanded playlist replaces the reduced one, so a later SAVE
				    			// writes the expanded version.
				    			Radio99661_PlaylistManager.currentPlaylist = playlist;
				    			broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);  	 
				    			broadcastManager.sendBroadcast(broadcastIntent);
	    					}
		    			
		    				if (save) {
		    					// The save runs after the EXPANDED broadcast, so listeners learn
		    					// of the expansion before the save result.
		    					savePlaylist(playlist, fileName);
		    				}
		    				
		    			} else {
		    				newStatus = PlaylistStatus.ERROR_EXPANDING;
		    				setStatus(newStatus);
		    				broadcastError(null, playlistId);
		    			}
	    				
	    			} else {
	    				newStatus = PlaylistStatus.ERROR_EXPANDING;
	    				setStatus(newStatus);
	    				broadcastError(null, null);
	    			}
					   				
				} else {
					newAction = Radio99661_PlaylistManager.getActionPrefix() + "action.SAVE";
					if (newAction.equals(action)) {
						PlaylistStatus newStatus = PlaylistStatus.SAVING;
						setStatus(newStatus);
						// The status is set to SAVING here and again inside savePlaylist; the file
						// name comes from the intent, and the playlist is whichever one is
						// current.
						savePlaylist(Radio99661_PlaylistManager.currentPlaylist, intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME"));
						
					} else {
						newAction = Radio99661_PlaylistManager.getActionPrefix() + "action.CANCEL";
						// CANCEL has already been handled in onStartCommand by the time it reaches
						// the worker queue.
						if (newAction.equals(action)) {
							// No action is needed.
						}
					}
				}
			}
		}
		return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so a cancel can
		// reach a load or expansion already running on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			String cancelAction = Radio99661_PlaylistManager.getActionPrefix() + "action.CANCEL";
			if(cancelAction.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Setting the state directly lets the running loader see the cancellation.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the intent, so CANCEL also passes through onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}		
}
