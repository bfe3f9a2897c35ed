/*
 * Runs playlist work on the worker thread of an IntentService: it loads a playlist file, builds an
 * expanded playlist from string-array resources, and saves a playlist to a file. The action of
 * each request Intent picks the branch in onHandleIntent. Results go to the app as
 * LocalBroadcastManager broadcasts, and loads and expansions also go to AudioService. Progress is
 * kept in the status field and, through setStatus, in private SharedPreferences, so readStatus and
 * its helpers can query it from outside. A cancel request is handled in onStartCommand on the main
 * thread, even while the worker is busy.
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
 * An {@link IntentService IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * helper method is provided for creating an intent for this service.
 */
public class Radio99696_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist set it, and later expand and save requests
	 * work on it.
	 */
	private static Playlist currentPlaylist;
	private static final String ACTION_LOAD = "com.ixlevan.usanews.Radio99696.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.ixlevan.usanews.Radio99696.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usanews.Radio99696.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usanews.Radio99696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.ixlevan.usanews.Radio99696.PlaylistManager.broadcast.ERROR";
	/**
	 * These extra keys are shared by request intents and result broadcasts; EXTRA_FILENAME appears
	 * in both.
	 */
	private static final String EXTRA_FILENAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE = "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ixlevan.usanews.PlaylistManager.extra.STATUS";
	private static final String ACTION_EXPAND = "com.ixlevan.usanews.Radio99696.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlevan.usanews.Radio99696.PlaylistManager.action.SAVE";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER = "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usanews.Radio99696.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usanews.Radio99696.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * This is the in-memory copy of the last status. broadcastError and broadcastPlaylistNotLoaded
	 * copy it into their intents, so setStatus must run before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



	/**
	 * The maximum age of 0 makes loadPlaylist skip its age test, so any file that reads without
	 * failure is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio99696_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}


	public Radio99696_PlaylistManager() {
		super("Radio99696_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the file was read, was not cancelled and is young enough;
	 * otherwise returns null. On a null result the status is STALE, NOT_FOUND or ERROR_LOADING, or
	 * is left unchanged on cancellation so the caller can detect it. The loader is stored in the
	 * field so onStartCommand and onDestroy can cancel it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Read before loading, so time spent reading the file is not counted in the age.
				// Example: maxAge 86400000 with a timestamp 90000000 ms earlier gives STALE.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// Age must lie in 0..maxAge, so a timestamp later than now gives a negative
					// age and STALE. With maxAge 0 or below, both checks are skipped.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))  {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here; the broadcast is sent afterwards by
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					} else setStatus(PlaylistStatus.STALE);
				} else if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException exc) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is its subclass and Java rejects the reverse order.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}///loadPlaylist

//===============================================================================================

	public static String getPrefix() {
		// readStatus and saveStatus strip the trailing dot to form the preferences file name; both
		// must derive it the same way to share the stored status.
		return "com.ixlevan.usanews.Radio99696.PlaylistManager.";
	}///getPrefix

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				ctx.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}///readStatus

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as saving here, and as loading in isLoading, because an expand request
		// with save-after may also write the file.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}///isSaving

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}///isLoading

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}///isExpanding

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader (which savePlaylist reuses for writing) is left to finish; in
		// any other status a pending or running loader is marked CANCELLED. The expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
			if (playlistLoader != null)
				if (playlistLoader.isPending() || playlistLoader.isRunning())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null)
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests.
	 * Loading a playlist from a file broadcasts the PLAYLIST_LOADED action with the playlist id when
	 * the loading was successful, or the PLAYLIST_NOT_LOADED action when unsuccessful.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any check, so isLoading reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the limit is 86,400,000 ms (one day); createLoadIntent
				// always supplies 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 3600 * 1000);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is tested first, so a load cancelled after it produced a
					// playlist still reports CANCELLED_LOADING rather than a loaded broadcast.
					if (cancelled  ||
							playlistLoader != null && playlistLoader.isCancelled() ||
							playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Playlist loaded
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The broadcast carries the status recorded by loadPlaylist, normally
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}///if
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}///if
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot is taken, so a change to the static playlist during expansion
				// does not affect this request.
				final Playlist startPlaylist = currentPlaylist;
				if (startPlaylist != null) {
					Playlist expandedPlaylist = null;
					final String startPlaylistId = startPlaylist.id;
					// Missing ids default to 0. Each id must name a string-array resource for
					// getStringArray to return its entries.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so saveAfter can be true;
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
					// This catches a cancel that arrived before work began; a cancel during expand
					// is caught by the expander check further down.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startPlaylist.id);
						return;
					} else if (startPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before expand runs, so a cancel
							// arriving on the main thread can reach it.
							playlistExpander = new Playlist.PlaylistExpander(startPlaylist.id, startPlaylist.folder);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = startPlaylist.author;
								playlistExpander.category = startPlaylist.category;
								playlistExpander.description = startPlaylist.description;
								playlistExpander.language = startPlaylist.language;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}///if
						}///if
					}///if
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Steps run in this order: status, AudioService, then the broadcast, which
						// replaces currentPlaylist, then the optional save. The save moves status
						// through SAVING to SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfter) savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, startPlaylistId);
					}///if
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}///if
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whichever playlist was last loaded, expanded or set; a null playlist
				// or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}///if
		}///if
	}///onHandleIntent

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent may be null here, so the action is read only when one was delivered.
		final String action = intent != null ? intent.getAction() : null;
		// This runs on the main thread before the intent is queued, so the cancel takes effect
		// while the worker is still busy with an earlier request. The cancel intent itself later
		// reaches onHandleIntent, where it does nothing.
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// The service is stopped, and onDestroy then also cancels any pending or running
			// loader and expander.
			stopSelf();
		}///if
		return super.onStartCommand(intent, flags, startId);
	}///onStartCommand

	/**
	 * On success it returns early after the SAVED broadcast. Invalid arguments or an IOException
	 * fall through to ERROR_SAVING and an error broadcast carrying the filename. Setting SAVING
	 * first stops onDestroy from cancelling the new loader during the write.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException exc) {
					exc.printStackTrace();
				}///try
			} else {
				return;
			}///if
		}///if
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}///savePlaylist

	/**
	 * Each step is persisted immediately, so readStatus in other components sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}///setStatus



	/**
	 * Broadcast an Intent containing the filename indicating a playlist has been saved
	 * The extra parameter is:
	 *   EXTRA_FILENAME
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}///broadcastPlaylistSaved

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs =
				getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows it is sent.
				editor.commit();
			}///if
		}///if
	}///saveStatus

	/**
	 * Broadcast an Intent indicating a playlist could not be loaded, expanded or saved
	 * The extra parameters are:
	 *   EXTRA_STATUS
	 *   EXTRA_FILENAME (optional)
	 *   EXTRA_PLAYLIST_ID (optional)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This uses the status field, so callers set the matching failure status just before
		// calling.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}///broadcastError

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replacing the static playlist here makes the expanded playlist the target of later save
		// and expand requests.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}///broadcastPlaylistExpanded

	/**
	 * Broadcast an Intent indicating a playlist has been loaded
	 * The extra parameters are:
	 *   EXTRA_FILENAME
	 *   EXTRA_PLAYLIST_ID
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The loaded playlist becomes current before listeners receive its id, so
		// getCurrentPlaylist returns it once they react.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}///broadcastPlaylistLoaded

	/**
	 * Broadcast an Intent indicating a playlist could not be loaded
	 * The extra parameters are:
	 *   EXTRA_STATUS
	 *   EXTRA_FILENAME
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field explains the failure, for example STALE when the file was older than
		// the allowed age.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}///broadcastPlaylistNotLoaded


}///PlaylistManager
