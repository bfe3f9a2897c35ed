/*
 * Runs playlist work on the IntentService worker thread for LOAD, EXPAND and SAVE intents, one at
 * a time. Each step records its status both in a volatile field and in SharedPreferences, so the
 * static readStatus helpers can query it from any context. Results go out as local broadcasts. The
 * static currentPlaylist links the actions: a successful LOAD sets it, EXPAND builds on it and
 * replaces it, and SAVE writes it. CANCEL is handled in onStartCommand on the main thread, so it
 * can reach a load or expand already running on the worker.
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

/*
Playlist
    - Loads, expands and saves a playlist in a background thread
*/

public class Radio99673_PlaylistManager
	extends IntentService
{
	/**
	 * Mirrors the last value written by setStatus; broadcastError reads it to fill the STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this object
	 * while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand; onHandleIntent checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which the service lifecycle runs before any onHandleIntent call, so
	 * every broadcast method can use it.
	 */
	private LocalBroadcastManager broadcastManager;

	/* The most recently loaded or expanded playlist, kept in memory */
	private static Playlist currentPlaylist = null;
	   
	public Radio99673_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Radio99673_PlaylistManager");
	}

	/* Convenience functions */

	static Intent createLoadIntent(Context context, String playlistFileName) {
		// Intents built without the max-age extra get the one-day default (86400000 ms) in
		// onHandleIntent instead.
		Intent intent = new Intent("com.ixlevan.usanews.Radio99673.PlaylistManager.action.LOAD", null, context, Radio99673_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);   // 0 disables the stale check
		return intent;
	}
	
	/**
	 * Returns the loaded playlist or null; on null the status explains why (STALE, NOT_FOUND or
	 * ERROR_LOADING), except after a cancel, as noted below.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs) { 
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if(loader != null) {
			PlaylistStatus playlistStatus;
			try {
				// The current time is taken before loading, so age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with max age 86400000 and a timestamp 90000000 ms before now, age
					// exceeds the limit and the result is STALE; a timestamp in the future gives a
					// negative age and is also STALE.
					if(maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else if(!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled loader returns null without a new status, so the status stays
				// LOADING as set by onHandleIntent.
				return playlist;
			} catch (FileNotFoundException e) {
				// Both exceptions fall through to the single setStatus after the catch blocks and
				// return null.
				playlistStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(playlistStatus);
		}
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usanews.Radio99673.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			// The stored value is a constant name written by storeStatus; valueOf throws
			// IllegalArgumentException for any other string.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		// Matches the prefix spelled out literally in the action strings, so broadcast actions and
		// intent actions share one namespace.
		return "com.ixlevan.usanews.Radio99673.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Wraps the playlist in a loader only to use its save method; keeping it in the loader field
	 * with status SAVING stops onDestroy from cancelling the save.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if(playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// A null or empty file name or a missing playlist is reported through the same error
			// broadcast as a failed write.
			broadcastError(playlistFileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) return;
		try {
			loader.save(this, playlistFileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(playlistFileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}
	
	/* Functions to store and broadcast running status */

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is updated first, then persisted, so code in this instance sees the new status
		// even if the prefs write fails.
		storeStatus("STATUS", status);
	}
	
	private void storeStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usanews.Radio99673.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
            	editor.putString(name, value.name());
            	// commit writes synchronously, so readStatus sees the new status as soon as
            	// setStatus returns.
            	editor.commit();
            }
        }
	}

	/* Broadcast status info so the UI can get it */
	
	private void broadcastSaved(String playlistFileName) {
		Intent intent = new Intent();
		intent.setAction(Radio99673_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", playlistFileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio99673_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the error status before calling
		// this.
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
		if(playlistFileName != null) {
			intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		if(playlistId != null) {
			intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/* Methods to check the stored state */
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status rather than the instance field, so they work
		// without a reference to the running service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* IntentService lifecycle */

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts stay inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish; a pending or running load, or a running expand, is
		// cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent, which is ignored.
		if(intent == null) return;
		final String action = intent.getAction();
		
		/* Load a playlist file */
		
		if("com.ixlevan.usanews.Radio99673.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String playlistFileName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME"); 
			// Without the extra the stale check allows one day (86400000 ms); createLoadIntent
			// passes 0 to turn it off.
			final long maxAgeMilliSecs = intent.getLongExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			Playlist p = null;
			if(playlistFileName != null && !"".equals(playlistFileName)) {	
				p = loadPlaylist(playlistFileName, maxAgeMilliSecs);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}
			// A cancel from onStartCommand during the load means neither result broadcast is sent;
			// only the error broadcast is.
			if(!cancelled && (loader == null || !loader.isCancelled()) && 
					(expander == null || !expander.isCancelled())) {
				final Playlist playlist = p;
				if(playlist != null) {
					if(playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(Radio99673_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast so receivers can call
						// getCurrentPlaylist immediately.
						Radio99673_PlaylistManager.setCurrentPlaylist(playlist);
						intent2.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", playlistFileName);
						intent2.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    broadcastManager.sendBroadcast(intent2);
					    return;
					}
				} else {
			        Intent intent2 = new Intent();
			        intent2.setAction(Radio99673_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			        intent2.addCategory(Intent.CATEGORY_DEFAULT);
			        // Carries STALE, NOT_FOUND or ERROR_LOADING.
			        intent2.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
			        intent2.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", playlistFileName);
			        broadcastManager.sendBroadcast(intent2);
			        return;
				}
			} else {
		        setStatus(PlaylistStatus.CANCELLED_LOADING);
		        broadcastError(playlistFileName, null);
			}
		
		/* Expand the current playlist with the tracks from the given resource arrays */
			
		} else if("com.ixlevan.usanews.Radio99673.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist from an earlier LOAD or expand; without one it reports
			// ERROR_EXPANDING with no playlist id.
			final Playlist basePlaylist = Radio99673_PlaylistManager.getCurrentPlaylist();
			if(basePlaylist != null) {
				final String basePlaylistId = basePlaylist.id;
				int filesResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
				// A missing file name gives null, which passes the empty check; savePlaylist then
				// reports ERROR_SAVING if saving was requested.
				boolean savePlaylist = (!"".equals(fileName) && intent.getBooleanExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist expandedPlaylist = null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if(basePlaylist != null) {
					Resources resources = getResources();
					if(resources != null) {
						// The expander inherits the base id and folder; the metadata fields are
						// copied right after.
						this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
						if(this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = basePlaylist.description;
							expander.author = basePlaylist.author;
							expander.category = basePlaylist.category;
							expander.language = basePlaylist.language;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				final Playlist playlist = expandedPlaylist;            
				// Checked after expand because a CANCEL on the main thread can cancel the expander
				// while expand is running.
				if(expander != null && expander.isCancelled()) {
			        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        this.broadcastError(null, basePlaylistId); 
			        return;
				}
				if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The expanded playlist replaces the current one, so a later EXPAND or SAVE
					// works on it.
					AudioService.onPlaylistExpanded(playlist);
					if(playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(Radio99673_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						intent2.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intent2);
					}
					if(savePlaylist) {
						// Saving runs after the EXPANDED broadcast, and its SAVING and SAVED
						// statuses overwrite EXPANDED.
						this.savePlaylist(playlist, fileName);
					}
				} else {
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, basePlaylistId); 
				}
			} else {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
		        broadcastError(null, null);         
			}
			
		/* Save the current playlist */
			
		} else if("com.ixlevan.usanews.Radio99673.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the current playlist is; if none exists, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlist = Radio99673_PlaylistManager.getCurrentPlaylist();
			String playlistFileName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, playlistFileName);

		/* Cancelling is handled in onStartCommand */
					
		} else if("com.ixlevan.usanews.Radio99673.PlaylistManager.action.CANCEL".equals(action)) {
			// Reached when the queued CANCEL intent is handled after onStartCommand has already
			// acted on it.
			;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches work in
		// progress instead of waiting behind it.
		if(intent != null) {
			final String action = intent.getAction();
			if("com.ixlevan.usanews.Radio99673.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which also cancels a pending or running
				// loader.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
