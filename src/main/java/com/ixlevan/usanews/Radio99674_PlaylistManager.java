/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports the outcomes as local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static isLoading, isExpanding and
 * isSaving helpers can read progress from other components. The loaded or expanded playlist is
 * kept in a static field that EXPAND and SAVE read, so EXPAND needs an earlier successful LOAD or
 * a setCurrentPlaylist call. CANCEL is intercepted in onStartCommand on the main thread, where it
 * flags the running loader or expander before the worker checks its results.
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

public class Radio99674_PlaylistManager extends IntentService {

	// Extended PlaylistManager features------------------------------------------
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Created in onCreate; every broadcast this service sends goes through it, so receivers must
	 * be registered with LocalBroadcastManager in the same process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives individual service instances while the process lives; it is written
	 * by LOAD, by EXPAND and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread mark it CANCELLED while the
	 * worker thread is loading or saving with it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Volatile for the same reason as loader: the main thread cancels it while the worker thread
	 * is expanding.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by CANCEL and never reset in this class, so every later LOAD or EXPAND handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Builds an explicit LOAD intent that the caller still has to pass to startService; because it
	 * sets max age to 0, loadPlaylist skips the staleness check and accepts a saved file of any
	 * age.
	 */
	static Intent loadIntent(Context context, String filename) {
	  	Intent intent = new Intent(LOAD_ACTION,
	  			null,
	            context,
				Radio99674_PlaylistManager.class);
	  	intent.putExtra(FILENAME_EXTRA, filename);
	  	// Don't use the max age functionality by default
	  	intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0l);
	  	return intent;
    }
	
	/**
	 * Returns the saved playlist only when the load succeeded and the file is fresh enough, and
	 * leaves the reason for a null result in status. Age runs from loader.timestamp to a time
	 * taken before loading starts: 0 disables the check, and a negative age counts as stale.
	 * Example: with max age 86,400,000 ms, a file saved 25 hours ago has age 90,000,000, so the
	 * result is STALE and null. A cancelled load leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0l && (age < 0 || age > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// Try to get more detail
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/* package */ 
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usanews.Radio99674.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_NAME)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.ixlevan.usanews.Radio99674.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio99674_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED. A null
	 * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an ERROR
	 * broadcast; the return after success keeps that error path from running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Each change goes to the field, which supplies the broadcast extras, and then to preferences,
	 * which the static helpers read.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_PREF_NAME, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSaved = new Intent();
		playlistSaved.setAction(PLAYLIST_SAVED_BROADCAST);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(playlistSaved);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the caller sends its next
	 * broadcast.
	 */
	private void putStatus(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.usanews.Radio99674.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefName, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Puts the current status name in the extras, so callers must update the status before
	 * calling; filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistNotLoaded = new Intent();
		playlistNotLoaded.setAction(ERROR_BROADCAST);
		playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		playlistNotLoaded.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			playlistNotLoaded.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			playlistNotLoaded.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(playlistNotLoaded);
	}

	/* package */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/* package */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/* package */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING also counts as loading.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}		
	
	/* package */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every result path sends through
		// broadcastManager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running load is marked cancelled unless the status is SAVING, because savePlaylist
		// reuses the loader field for its write; a running expander is always cancelled.
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null 
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	// PlaylistManager features---------------------------------------------------
	
	public static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";

	public static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
	
	public static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
	
	public static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
	
	public static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	public static final String ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";
	
	public static final String STATUS_PREF_NAME = "STATUS";

	public static final String FILENAME_EXTRA = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
	
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String FILES_RES_ID_EXTRA = "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String TITLES_RES_ID_EXTRA = "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String PLAYLIST_ID_EXTRA = "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";

	public static final String STATUS_EXTRA = "com.ixlevan.usanews.PlaylistManager.extra.STATUS";

	/**
	 * Used for LOAD only when the intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000
	 * ms.
	 */
	private static final int DEFAULT_MAX_AGE_HOURS = 24;

	public Radio99674_PlaylistManager() {
		super("Radio99674_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is stored first so that isLoading reports true while the file is being
				// read.
				updateStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String loadedPlaylistId = null;
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				
				// By default, reload the playlist if it's a day old
				long maxAge = 
						intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 
								DEFAULT_MAX_AGE_HOURS * 60l * 60l * 1000l);
				// A null or empty filename skips loading entirely and reports ERROR_LOADING with
				// no filename extra.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as CANCEL arrived is still reported as CANCELLED_LOADING and is
					// not broadcast.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoaded = new Intent();
								playlistLoaded.setAction(PLAYLIST_LOADED_BROADCAST);
								playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before sending, so receivers that
								// call getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								playlistLoaded.putExtra(FILENAME_EXTRA, filename);
								playlistLoaded.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								broadcastManager.sendBroadcast(playlistLoaded);
							}
						} else {
							// Receivers learn the reason from the status extra, for example STALE
							// or NOT_FOUND.
							Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoaded.putExtra(STATUS_EXTRA, status.name());
							playlistNotLoaded.putExtra(FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(playlistNotLoaded);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, loadedPlaylistId);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Copied to a local so a later setCurrentPlaylist can't change which playlist this
				// expansion uses.
				final Playlist localCurrentPlaylist = currentPlaylist;
				if (localCurrentPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String localCurrentPlaylistId = localCurrentPlaylist.id;
				// Callers must supply all four array ids; a missing one defaults to 0, for which
				// getStringArray throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// An empty filename disables the save step, but a null filename does not; saving
				// with a null filename then ends in ERROR_SAVING.
				boolean saveAfterExpanding = 
						"".equals(filename) 
						? false 
						: intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, localCurrentPlaylist.id);
					return;
				} else if (localCurrentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id and folder and copies
						// its author, category, description and language; its tracks come from the
						// four parallel resource arrays.
						expander = 
								new Playlist.PlaylistExpander(localCurrentPlaylist.id,
										localCurrentPlaylist.folder);
						if (expander != null) {
							String[] trackFiles = resources.getStringArray(filesResId);
							String[] trackTitles = resources.getStringArray(titlesResId);
							String[] trackDescriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = localCurrentPlaylist.author;
							expander.category = localCurrentPlaylist.category;
							expander.description = localCurrentPlaylist.description;
							expander.language = localCurrentPlaylist.language;
							expandedPlaylist = expander.expand(
									trackFiles, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}
				
				// A CANCEL that reaches the expander mid-run is reported as CANCELLED_EXPANDING
				// even if expand still returned a playlist.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, localCurrentPlaylistId);
				} else {
					if (expandedPlaylist != null) {
						// AudioService is notified before the static playlist is replaced and the
						// broadcast is sent, and before any save.
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(PLAYLIST_EXPANDED_BROADCAST);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							playlistExpanded.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpanded);
						}

						// savePlaylist moves the status from EXPANDED to SAVING and then to SAVED
						// or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, localCurrentPlaylistId);
					}
					
				}
			} else if (SAVE_ACTION.equals(action)) {
				// Saves whatever the static playlist holds; if nothing has been loaded or
				// expanded, savePlaylist reports ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				final Playlist localCurrentPlaylist = currentPlaylist;
				savePlaylist(localCurrentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL can reach an in-progress
		// load or expand instead of waiting behind it. The CANCEL intent is still passed to super
		// and queued, where it reaches the empty branch in onHandleIntent.
		if (intent != null 
				&& CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
