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
 * An {@link IntentService} subclass for managing the playlist of Radio99655.
 */
public class Radio99655_PlaylistManager extends IntentService {

	/**
	 * Action strings built from this prefix are matched with equals() in onHandleIntent and
	 * onStartCommand. The extra keys below use a different prefix.
	 */
	private static final String ACTION_PREFIX = "com.ixlevan.usanews.Radio99655.PlaylistManager.";

	// Extras for intents sent by other classes:
	private static final String EXTRA_PLAYLIST_ID =
			"com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILENAME =
			"com.ixlevan.usanews.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
			"com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			"com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extras for broadcast intents sent to other classes:
	private static final String EXTRA_STATUS =
			"com.ixlevan.usanews.PlaylistManager.extra.STATUS";

	// Actions to broadcast:
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_PLAYLIST_LOADED =
			ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED =
			ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String ACTION_ERROR =
			ACTION_BROADCAST_PREFIX + "ERROR";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String PREFERENCES_NAME = "com.ixlevan.usanews.Radio99655.PlaylistManager";

	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Shared by every instance of the service for as long as the process lives. The activity
	 * stages a playlist here before EXPAND and SAVE; a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;

	/**
	 * The in-memory copy of the status, read by broadcastError and the not-loaded response.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread.
	 */
	private volatile boolean cancelled;

	public Radio99655_PlaylistManager() {
		super("Radio99655_PlaylistManager");
	}

	/**
	 * A LOAD intent without an age limit (MAX_AGE_MILLISECS 0).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio99655_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Get the current status, saved in a private SharedPreferences file, so it can be read
	 * without a running service.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		return PlaylistStatus.valueOf(
				preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
	}

	/**
	 * @return The string, "com.ixlevan.usanews.Radio99655.PlaylistManager.".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio99655_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Get the currently loaded, expanded or staged playlist, or null.
	 */
	static Playlist getCurrentPlaylist() {
		return Radio99655_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Load the playlist from a file.
	 * <p/>
	 * A max age of 0 or less skips the age check. Otherwise a playlist saved longer ago than
	 * maxAge (or in the future) is STALE.
	 *
	 * @return The loaded playlist, or null if it is outdated or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		PlaylistStatus status;
		loader = new Playlist.PlaylistLoader();
		try {
			// Taken before loading, so the age is measured from when the load started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long age = now - loader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException ex) {
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException ex) {
			ex.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(status);
		return null;
	}

	/**
	 * Save the playlist to the named file and broadcast the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the current status, and save it in a private SharedPreferences file. Call it before
	 * broadcasting, or the broadcast carries the previous status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences.Editor editor = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(PREFERENCE_STATUS, status.name());
		// commit() writes synchronously, so a later static getStatus sees the value.
		editor.commit();
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcast an error. The status is always sent; the filename and playlist id only when
	 * given.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A saving loader is left to finish; a running or pending load is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Stored first so that isLoadingOrExpanding reports true while loading runs.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			if (this.cancelled || this.loader.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Intent responseIntent = new Intent();
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			responseIntent.putExtra(EXTRA_FILENAME, filename);
			if (playlist != null) {
				// The shared playlist is replaced only on success.
				currentPlaylist = playlist;
				responseIntent.setAction(ACTION_PLAYLIST_LOADED);
				responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			} else {
				// STALE, NOT_FOUND or ERROR_LOADING as loadPlaylist left it.
				responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				responseIntent.putExtra(EXTRA_STATUS, this.status.name());
			}
			broadcaster.sendBroadcast(responseIntent);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist template = currentPlaylist;
			// With no staged playlist there is nothing to expand.
			if (template == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns the save off; a missing one ends in ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (!this.cancelled) {
				final Resources res = getResources();
				final String[] files = res.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0)),
						titles = res.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)),
						descriptions = res.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)),
						trackTypes = res.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
				this.expander = new Playlist.PlaylistExpander(template.id, template.folder);
				// The metadata is copied from the staged playlist so the expanded one keeps it.
				this.expander.description = template.description;
				this.expander.author = template.author;
				this.expander.category = template.category;
				this.expander.language = template.language;
				playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
			}
			// Checked before the null-playlist test, so a cancellation is reported as such.
			if (this.cancelled || this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, template.id);
				return;
			}
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, template.id);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is given the expanded playlist, before it replaces the staged one.
			AudioService.onPlaylistExpanded(playlist);
			currentPlaylist = playlist;
			final Intent responseIntent = new Intent(ACTION_PLAYLIST_EXPANDED);
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(responseIntent);
			// The final status is then SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(playlist, filename);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			// Saves the shared playlist, so a save with nothing staged ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		// CANCEL is handled in onStartCommand.
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a CANCEL takes effect while onHandleIntent is still working
		// on an earlier intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
