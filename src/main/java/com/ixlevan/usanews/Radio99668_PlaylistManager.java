/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * CANCEL is acted on in onStartCommand on the main thread, so it can flag a loader or expander
 * that is already running. Each step records a PlaylistStatus both in the status field and in
 * private shared preferences, and the static getStatus, isLoading, isSaving and isExpanding
 * helpers read that stored copy. A successful load or expand replaces the static currentPlaylist,
 * which SAVE writes out, and each outcome is announced with a local broadcast carrying filename,
 * playlist id or status-name extras.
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
 * Loads Playlists from local files, expands them from string array resources
 * and saves them to local files, reporting the results through local broadcasts.
 * 
 * This service has 4 operations:
 * <ul>
 *   <li>LOAD - Loads a Playlist from a file on a local device</li>
 *   <li>EXPAND - Expands the current Playlist from string array resources</li>
 *   <li>SAVE - Saves a Playlist to a file on a local device</li>
 *   <li>CANCEL - Cancel any in-progress LOAD and EXPAND requests</li>
 * </ul>
 */
public class Radio99668_PlaylistManager extends IntentService {

	/**
	 * Holds the last status passed to setStatus; sendErrorBroadcast and the not-loaded broadcast
	 * read it, so setStatus must run before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy on the
	 * main thread mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a CANCEL request and not cleared anywhere in this class, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio99668_PlaylistManager() {
		super("Radio99668_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * whatever its timestamp; without this extra, onHandleIntent would use a one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.ixlevan.usanews.Radio99668.PlaylistManager.action.LOAD", null, context, Radio99668_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the read is cancelled or fails, the playlist is stale, the file is missing
	 * or an IOException occurs. Status is set for stale, missing, failed and error cases but stays
	 * LOADING for cancelled reads.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// Taken before the read, so time spent reading the file is not counted toward the
				// playlist's age.
				final long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					boolean createNewPlaylist = true;
					// with a positive max age, a playlist that is too old or dated in the future is stale
					Playlist existingPlaylist = null;
					// Example with a max age of 86400000: a timestamp 90000000 ms before now gives
					// an age of 90000000, which is over the limit, so the result is STALE and
					// null; a timestamp ahead of the clock gives a negative age and is also stale.
					long ageMillis = (nowMillis - loader.timestamp);
					
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						createNewPlaylist = false;	
						existingPlaylist = null;
					}
					if (createNewPlaylist) {
						// The playlist is built only once it is known to be fresh, and
						// AudioService hears about it before onHandleIntent assigns
						// currentPlaylist.
						existingPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(existingPlaylist);
						playlist = existingPlaylist;
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}	
		return playlist;
	}
	
	/**
	 * Lets other components query progress without binding to the service; this returns UNKNOWN if
	 * nothing was stored yet, and valueOf throws IllegalArgumentException if the stored string is
	 * not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usanews.Radio99668.PlaylistManager", MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	} 

	public static String getActionPrefix() {
	  return "com.ixlevan.usanews.Radio99668.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
	  Radio99668_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING.
	 * Otherwise the loader field is replaced by a saving loader, which onDestroy leaves running
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (null != playlistToSave && null != filename && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null){
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usanews.Radio99668.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus newStatus) {
		// commit writes synchronously, so the new status is stored before any broadcast that
		// follows and getStatus callers see it.
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.usanews.Radio99668.PlaylistManager", MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.ixlevan.usanews.Radio99668.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver learns the failure kind from the status name; filename and playlist id are
		// added only when they are not null.
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
 		if (null != filename) {
 			intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
 		}
 		if (null != playlistId) {
 			intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
 		}
		broadcastManager.sendBroadcast(intent);
	}
	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand may end with
		// a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();	
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a running or pending loader is stopped by setting
		// its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel(); 
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.ixlevan.usanews.Radio99668.PlaylistManager.action.LOAD".equals(action)) { 
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				
				final String filename = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the caller gives no max age.
				final long maxAgeMillis = intent.getLongExtra(
						"com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				
				if (null != filename && ! ("".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				// Checked after the load returns, so a CANCEL that arrived during the read wins
				// even if a playlist was read; an expander left cancelled by an earlier EXPAND
				// also counts.
				if (cancelled || (null != loader && loader.isCancelled()) || 
				    (null != expander && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);	
					sendErrorBroadcast(filename, null);
					return;
				}
				
				if (null != playlist) {
					if (null != playlist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ixlevan.usanews.Radio99668.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ixlevan.usanews.Radio99668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers why no playlist came back: STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if ("com.ixlevan.usanews.Radio99668.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on whatever playlist was last loaded, expanded or set; with
				// none there, it fails at once.
				Playlist originalPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null; // do not assign currentPlaylist until we know a new play list has been loaded

				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}

				String originalPlaylistId = originalPlaylist.id;
				// Each id defaults to 0 when absent, but all four must name string array
				// resources, because getStringArray throws Resources.NotFoundException otherwise.
				int filesResId = intent.getIntExtra(
						"com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
						"com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
						"com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(
						"com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
				// A null filename gives false from equals, so with the flag set this is true and
				// savePlaylist then reports ERROR_SAVING; only an empty filename turns the save
				// off.
				boolean saveAfterExpanding = (false == "".equals(filename)  && intent.getBooleanExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, originalPlaylistId);
					return;
				} else {
					final Resources r = getResources();

					if (null != r) {
						// Keeps the original id and folder and copies description, author,
						// category and language, so only the tracks come from the resources.
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
						if (null != expander) 	{
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);

							expander.description = originalPlaylist.description;
							expander.author = originalPlaylist.author;
							expander.category = originalPlaylist.category;
							expander.language = originalPlaylist.language;

							expandedPlaylist = expander.expand(
									files, 
									titles, 
									descriptions, 
									trackTypes)
									.build(); 
						}
					}
				}

				// a cancel request may arrive while expanding, so check again afterwards
				if (expander != null  && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, originalPlaylistId);
					return;
				}

				// Order on success: status EXPANDED, AudioService callback, currentPlaylist
				// replaced and broadcast, then the optional save, whose SAVING and SAVED statuses
				// overwrite EXPANDED.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);	
					// Receives the expanded playlist, and is called before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (null != expandedPlaylist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ixlevan.usanews.Radio99668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, originalPlaylistId);
				}
			} else if ("com.ixlevan.usanews.Radio99668.PlaylistManager.action.SAVE".equals(action)) { 
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared static playlist; if nothing was loaded or expanded yet,
				// savePlaylist reports ERROR_SAVING.
				Playlist currentPlaylist = Radio99668_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.ixlevan.usanews.Radio99668.PlaylistManager.action.CANCEL".equals(action)) { 
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can reach work already
			// running on the worker thread; stopSelf then ends the service once queued work is
			// done.
			if ("com.ixlevan.usanews.Radio99668.PlaylistManager.action.CANCEL".equals(action)) { 
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The superclass queues every intent, CANCEL included, for onHandleIntent, which does
		// nothing with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
