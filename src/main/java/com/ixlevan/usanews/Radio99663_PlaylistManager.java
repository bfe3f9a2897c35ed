/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action:
 * LOAD reads a file through a PlaylistLoader, EXPAND builds a new playlist from string-array
 * resources with a PlaylistExpander, and SAVE writes the current playlist. Every status change
 * goes through setStatus, which also persists it to shared preferences, so the static helpers can
 * read progress without a service instance. A loaded or expanded playlist is kept in a static
 * field readable through getCurrentPlaylist. CANCEL is acted on in onStartCommand on the main
 * thread, ahead of queued work, by setting a flag and cancelling the loader or expander in use.
 */
package com.ixlevan.usanews;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles playlist loading, expanding and saving in a background thread.
 */
public class Radio99663_PlaylistManager extends IntentService {
	/**
	 * Prefix for action and broadcast names only. Extra keys use the separate literal
	 * "com.ixlevan.usanews.PlaylistManager.extra." and must match it exactly on both sides.
	 */
	private static final String PREFIX = "com.ixlevan.usanews.Radio99663.PlaylistManager.";

	/**
	 * Name of the shared preferences file where setStatus persists the status under the key
	 * STATUS; readStatus reads the same file.
	 */
	public static final String PREFS = "com.ixlevan.usanews.Radio99663.PlaylistManager";

	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread; broadcastError copies its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander of the request in progress, kept in fields so onStartCommand and
	 * onDestroy on the main thread can cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance; it is replaced after a successful
	 * load or expansion and is the source for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Radio99663_PlaylistManager() {
		super("Radio99663_PlaylistManager");
	}

	/**
	 * Builds a LOAD request; the zero max age turns off the staleness check in loadPlaylist,
	 * whereas a LOAD intent with no max-age extra falls back to 24 hours.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final String action = PREFIX + "action.LOAD";
		final Intent intent = new Intent(action, null, context, Radio99663_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null when the file is missing, unreadable or stale, or the
	 * load was cancelled, with the status recording which case applied.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load runs, so the age is measured from the start of the
				// request rather than after a slow read.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status here; a failed one
				// sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// Example: with the 24-hour default of 86,400,000 ms, a file timestamped
					// 90,000,000 ms before now is STALE and null is returned; a timestamp later
					// than now (negative age) is also STALE. A max age of 0 or less skips this
					// check.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent stores
					// it as current and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass; in
				// the other order a missing file would report ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so it works from any context without the service
	 * running; returns UNKNOWN when nothing is stored. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Makes the specified playlist the current playlist.
	 * 
	 * @param playlist Playlist to be made current.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the specified file.
	 * 
	 * @param playlist Playlist to be saved.
	 * @param filename Name of file to save playlist to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, which is why onDestroy skips cancelling it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the in-memory status and persists it; callers set the status before broadcastError
	 * because that method copies the field into the broadcast.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcasts a message containing the specified filename.
	 * 
	 * @param filename Filename to be sent via a broadcast message.
	 */
	private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		String action = PREFIX + "broadcast.PLAYLIST_SAVED";
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, status.name());
				// commit applies the change synchronously, so readStatus called by a receiver of
				// the following broadcast sees the new status.
				spe.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status name, adding the filename and playlist id
	 * only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		String action = PREFIX + "broadcast.ERROR";
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here before any request is handled, since every broadcast step uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked cancelled, and
		// a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD sets LOADING first so isLoadingOrExpanding reports it while the file is read.
			if ((PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel that arrived during loading wins over any result, even a fully
					// loaded playlist, and is reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								String broadcastAction = PREFIX + "broadcast.PLAYLIST_LOADED";
								broadcastIntent.setAction(broadcastAction);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast so
								// receivers calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							String broadcastAction = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
							broadcastIntent.setAction(broadcastAction);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells receivers why nothing loaded, such as NOT_FOUND, STALE
							// or ERROR_LOADING.
							broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ((PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy, since the static currentPlaylist is replaced later in this branch;
				// sourceId keeps the original id for error broadcasts.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String sourceId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each extra names a string-array resource; the four arrays are passed
					// together to expand.
					final int filesResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs its own boolean extra, and an empty filename
					// rules it out.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypeArray = resources.getStringArray(trackTypesResId);
									// The expanded playlist inherits description, category, author
									// and language from the source playlist.
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.author = playlist.author;
									expander.language = playlist.language;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeArray).build();
								}
							}
						}
					}
					// A cancel during expansion discards its result and is reported with the
					// source playlist id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before the current playlist is replaced and
							// broadcast; the optional save runs last, so PLAYLIST_EXPANDED is sent
							// even if the save then fails.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								String broadcastAction = PREFIX + "broadcast.PLAYLIST_EXPANDED";
								broadcastIntent.setAction(broadcastAction);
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
							broadcastError(null, sourceId);
						}
					}
				} else {
					// EXPAND with no current playlist, such as before any LOAD has succeeded,
					// reports ERROR_EXPANDING with neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current, which may be the expanded one; a null
				// current playlist leads to ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME"));
			} else if ((PREFIX + "action.CANCEL").equals(action)) {
				// This won't be called until previous requests have been processed.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so CANCEL takes effect
			// while a request is still running on the worker thread; the super call still queues
			// the CANCEL intent, which does nothing in onHandleIntent.
			if ((PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
