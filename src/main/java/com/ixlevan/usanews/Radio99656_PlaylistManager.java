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
 * An {@link IntentService} subclass for managing playlists.
 */
public class Radio99656_PlaylistManager extends IntentService {

	/**
	 * Action strings built from this prefix are matched with equals() in onHandleIntent and
	 * onStartCommand, so a sender must use exactly these constants. The extra keys below use a
	 * different prefix.
	 */
	private static final String ACTION_PREFIX = "com.ixlevan.usanews.Radio99656.PlaylistManager.";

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
	private static final String ACTION_BROADCAST_PREFIX =
			"com.ixlevan.usanews.Radio99656.PlaylistManager.broadcast.";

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

	/**
	 * Shared by every instance of the service for as long as the process lives. It is replaced
	 * only after a successful load or expand, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;

	/**
	 * This is the in-memory copy of the status, and broadcastError and the not-loaded response
	 * read it. Call setStatus before broadcasting, or the broadcast carries the previous status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The playlist loader */
	private volatile Playlist.PlaylistLoader loader;

	/** The playlist expander */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing here clears it, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	public Radio99656_PlaylistManager() {
		super("Radio99656_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the age check off. Without this extra, onHandleIntent falls back to
	 * 86400000 ms, which is one day.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
				Radio99656_PlaylistManager.ACTION_LOAD,
				null, context, Radio99656_PlaylistManager.class);
		intent.putExtra(Radio99656_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio99656_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load the playlist from a file.
	 * <p/>
	 * Check the maximum age parameter. If it is 0, then no maximum age is
	 * necessary. Otherwise, check the file date for the filename. If the
	 * playlist is older than the age parameter, then return null, indicating
	 * that it is outdated and no longer useful.
	 *
	 * @param filename The filename from which the playlist is being loaded.
	 * @param maxAge The maximum age of the playlist, in milliseconds.
	 *
	 * @return The loaded playlist, or null if the playlist is outdated or
	 *         could not be loaded.
	 *
	 * @see Playlist.PlaylistLoader
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// This local shadows the field. setStatus writes both the field and the stored preference.
		PlaylistStatus status;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// This path sets ERROR_LOADING; the caller reports a cancellation as
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					// The loader was cancelled or failed.
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				else // The playlist was loaded.
				{
					long age = now - loader.timestamp;
					// Example: maxAge 86400000 with a timestamp 90000000 ms before now gives age
					// 90000000 > maxAge, so STALE. A timestamp in the future (age < 0) is also
					// STALE. A maxAge of 0 or less skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						status = PlaylistStatus.STALE;
						setStatus(status);
						return null;
					}
					Playlist playlist = loader.getPlaylist(this);
					status = PlaylistStatus.FRESH;
					setStatus(status);
					// This method does not update currentPlaylist; the caller does that.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
			catch (FileNotFoundException ex) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks, since every path in the try returns.
			setStatus(status);
		}
		return null;
	}

	/**
	 * Get the current status.
	 * <p/>
	 * The status is saved in a private SharedPreferences file.
	 *
	 * @param contextWrapper A ContextWrapper from which the status can be
	 *                       obtained.
	 *
	 * @return The current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.ixlevan.usanews.Radio99656.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			final String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is no longer an enum
			// constant, for example after a rename.
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	/**
	 * Get the common intent action prefix.
	 *
	 * @return The string, "com.ixlevan.usanews.Radio99656.PlaylistManager.".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio99656_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Save the playlist to file with the specified name.
	 * <p/>
	 * Broadcast whether the save completed successfully.
	 *
	 * @param playlist The playlist to be saved.
	 * @param filename The name of the file in which the playlist is saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			PlaylistStatus status = PlaylistStatus.SAVING;
			setStatus(status);
			// The loader field now holds the saving loader, which is why onDestroy leaves it alone
			// while SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				status = PlaylistStatus.SAVED;
				setStatus(status);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Assigns the field, because the local status is scoped to the if block. Reached on
		// invalid arguments or when save throws; success returns early.
		status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		// The filename may be null here; broadcastError then leaves the extra out.
		broadcastError(filename, null);
	}

	/**
	 * Set the current status, and save it in a private SharedPreferences file.
	 *
	 * @param status The current status.
	 *
	 * @see #saveStatus(String, PlaylistStatus)
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcast a message to tell the system that a playlist was saved.
	 *
	 * @param filename The playlist filename.
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(Radio99656_PlaylistManager.ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio99656_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Save the current status in a private SharedPreferences file.
	 *
	 * @param key The key of the status item to be saved.
	 * @param status The current status.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(
				"com.ixlevan.usanews.Radio99656.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so a later static getStatus
				// sees the value. Its boolean result is ignored.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast a message to notify other classes that an error occurred while
	 * performing a playlist-management task.
	 * <p/>
	 * The error status is always appended to the intent extras. The other data
	 * are optional.
	 *
	 * @param filename The playlist filename, if any.
	 * @param playlistId The playlist ID, if any.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Radio99656_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio99656_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Radio99656_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio99656_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Get the currently loaded playlist.
	 *
	 * @return The current playlist, or null if none is currently loaded.
	 */
	static Playlist getCurrentPlaylist()
	{
		return Radio99656_PlaylistManager.currentPlaylist;
	}

	/**
	 * Check if the playlist is being expanded.
	 *
	 * @param contextWrapper The context wrapper.
	 *
	 * @return True if the playlist is being expanded. Otherwise false.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These static checks read the stored status, so they work without a reference to a
		// running service instance.
		return Radio99656_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the playlist is being loaded.
	 *
	 * @param contextWrapper The context wrapper.
	 *
	 * @return True if the playlist is being loaded or expanded. Otherwise
	 *         false.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Radio99656_PlaylistManager.getStatus(contextWrapper);
		return
				status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if the PlaylistManager is busy.
	 * <p/>
	 * The PlaylistManager is busy while the playlist is being saved or
	 * expanded.
	 *
	 * @param contextWrapper The context wrapper.
	 *
	 * @return True if the PlaylistManager is busy. Otherwise false.
	 */
	static boolean isBusy(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Radio99656_PlaylistManager.getStatus(contextWrapper);
		// LOADING does not count as busy here, unlike in isLoading.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast needs this, so nothing may broadcast before onCreate.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// This local shadows the loader field. The loader is cancelled only when the status is not
		// SAVING and it is running or pending.
		boolean loader = true;
		if (this.status == PlaylistStatus.SAVING || this.loader == null)
		{
			loader = false;
		}
		else // The status is not SAVING.
		{
			if (!this.loader.isRunning() && !this.loader.isPending())
			{
				loader = false;
			}
		}
		if (loader)
		{
			// Cancel the loader.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			// Cancel the expander.
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			PlaylistStatus status;
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Stored first so that isLoading reports true while loading runs.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						Radio99656_PlaylistManager.EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						Radio99656_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename))
				{
					// No filename was passed with the intent.
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// An expander cancelled earlier on this instance also makes a load report
				// CANCELLED_LOADING.
				if (this.cancelled ||
					(this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled()))
				{
					status = PlaylistStatus.CANCELLED_LOADING;
					setStatus(status);
					broadcastError(filename, null);
					return;
				}
				else // The playlist has been loaded.
				{
					// The loadPlaylist() method returns null if the playlist
					// could not be loaded or is older than the maximum age.

					if (playlist != null)
					{
						if (playlist != null)
						{

							// The playlist was loaded successfully.

							final Intent responseIntent = new Intent();
							responseIntent.setAction(
								Radio99656_PlaylistManager.ACTION_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success.
							currentPlaylist = playlist;
							responseIntent.putExtra(
								Radio99656_PlaylistManager.EXTRA_FILENAME, filename);
							responseIntent.putExtra(
								Radio99656_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(responseIntent);
						}
						return;
					}
				}

				// Return an intent to indicate that the playlist was not loaded
				// and currentPlaylist was not updated.

				final Intent responseIntent = new Intent();
				responseIntent.setAction(
					Radio99656_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				responseIntent.putExtra(
					Radio99656_PlaylistManager.EXTRA_STATUS, this.status.name());
				responseIntent.putExtra(
					Radio99656_PlaylistManager.EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(responseIntent);
				return;
			}
			if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				final Playlist currentPlaylist	=
					Radio99656_PlaylistManager.currentPlaylist;
				String filename, playlistId;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				boolean saveAfterExpanding = false;

				// With no current playlist there is nothing to expand, so the code falls through
				// to ERROR_EXPANDING with no extras.
				if (currentPlaylist != null)
				{
					playlistId = currentPlaylist.id;

					// The ids default to 0, which is not a valid resource, so getStringArray
					// throws Resources.NotFoundException. Callers must supply all four ids.
					filesResId				= intent.getIntExtra(
							Radio99656_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titlesResId				= intent.getIntExtra(
							Radio99656_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptionsResId		= intent.getIntExtra(
							Radio99656_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId			= intent.getIntExtra(
							Radio99656_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename				= intent.getStringExtra(
							Radio99656_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(
							Radio99656_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						final Resources res = this.getResources();
						if (res != null)
						{
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
							if (this.expander != null)
							{
								final String[] files		= res.getStringArray(filesResId),
											titles			= res.getStringArray(titlesResId),
											descriptions	= res.getStringArray(descriptionsResId),
											trackTypes		= res.getStringArray(trackTypesResId);
								// The metadata is copied from the current playlist so the expanded
								// playlist keeps it.
								this.expander.description	= currentPlaylist.description;
								this.expander.author		= currentPlaylist.author;
								this.expander.category		= currentPlaylist.category;
								this.expander.language		= currentPlaylist.language;
								playlist	= this.expander.expand(files, titles,
																descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the null-playlist test so that a cancellation is reported as
					// such rather than as an expand error.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					if (playlist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							// The playlist was expanded successfully.

							final Intent responseIntent = new Intent();
							responseIntent.setAction(
								Radio99656_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio99656_PlaylistManager.currentPlaylist = playlist;
							responseIntent.putExtra(
								Radio99656_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(responseIntent);
						}
						// Runs after the EXPANDED broadcast and saves the expanded playlist. The
						// final status is SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
						return;
					}
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			if (ACTION_SAVE.equals(action))
			{
				// Saves the shared playlist, so a save before any load ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist	=
					Radio99656_PlaylistManager.currentPlaylist;
				final String filename	= intent.getStringExtra(
						Radio99656_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {

				// The service is stopped in onStartCommand().

				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread, so a CANCEL takes effect while onHandleIntent is still
		// working on an earlier intent on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.loader != null)
			{
				// Cancel the loader.
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null)
			{
				// Cancel the expander.
				this.expander.cancel();
			}

			// stopSelf() leads to onDestroy, which cancels again whatever is still running or
			// pending.
			stopSelf();

		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
