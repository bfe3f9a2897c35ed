/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in
 * the volatile field and in private SharedPreferences, so the static helpers can read progress
 * from any context. A loaded or expanded playlist is kept in a static field; expansion and plain
 * saving start from that playlist, so a successful load must come first. CANCEL intents are caught
 * in onStartCommand, which marks the active loader or expander cancelled; the worker checks those
 * marks after each step.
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

public class Radio99697_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; it is set only after a successful load or
	 * expansion and is read by expand and save.
	 */
	private static Playlist lastPlaylist = null;
	/**
	 * Its name is sent as EXTRA_STATUS by broadcastError and by the not-loaded broadcast, so it
	 * must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile so that a cancel handled in onStartCommand sees the loader or expander that the
	 * worker thread created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and never cleared in this class.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check, so any playlist file that loads counts as
	 * fresh. An intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent mgrIntent = new Intent(ACTION_LOAD, null, context,
				Radio99697_PlaylistManager.class);
		mgrIntent.putExtra(EXTRA_FILENAME, filename);
		mgrIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return mgrIntent;
	}

	/**
	 * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFSKEY_STATUS)) {
			String resultStr = prefs.getString(PREFSKEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(resultStr);
		}
		return result;
	}

	/**
	 * Null or empty input reports ERROR_SAVING without touching storage. Otherwise the playlist is
	 * wrapped in a loader, which is kept in the field, and saved. Success broadcasts
	 * PLAYLIST_SAVED, and an IOException broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Returns a playlist only in the FRESH case. Cancel, failure, stale data, a missing file and
	 * I/O errors all return null, and the status records which one happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time, taken before loading, is the reference point for the file's
				// age.
				long latestFileEdit = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxAge 86,400,000 and a timestamp two hours old, age =
					// 7,200,000, so the playlist is fresh. A timestamp in the future gives a
					// negative age, which is stale unless maxAge <= 0.
					long latestEditAge = latestFileEdit - loader.timestamp;
					if (maxAgeMillisecs <= 0
							|| (latestEditAge >= 0 && latestEditAge <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public Radio99697_PlaylistManager() {
		super("Radio99697_PlaylistManager");
	}

	static void setLastPlaylist(Playlist lastPlaylist) {
		Radio99697_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report the last status any instance
	 * committed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so broadcasts can only happen after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Abort any loading or expanding that is still in progress.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			// Cancellation is signalled by setting the loader's state directly, as onStartCommand
			// also does.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread. Intents are handled one after another, never in parallel.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the load returns. The flag, a cancelled loader or
				// a cancelled expander each turn the result into CANCELLED_LOADING.
				if (!cancelled
						&& !(loader != null && loader.isCancelled())
						&& !(expander != null && expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent latestIntent = new Intent();
							latestIntent.setAction(ACTION_PLAYLIST_LOADED);
							latestIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers that
							// call getLastPlaylist see the new one.
							setLastPlaylist(playlist);
							latestIntent.putExtra(EXTRA_FILENAME, filename);
							latestIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(latestIntent);
						}
					} else {
						// Sent when nothing was cancelled but no playlist came back. The status
						// extra carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent latestIntent = new Intent();
						latestIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						latestIntent.addCategory(Intent.CATEGORY_DEFAULT);
						latestIntent.putExtra(EXTRA_STATUS, status.name());
						latestIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(latestIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				Playlist playlist = null;
				// This local shadows the static field, so the whole expansion uses one snapshot.
				Playlist lastPlaylist = getLastPlaylist();
				if (lastPlaylist != null) {
					playlistId = lastPlaylist.id;

					// Each resource ID defaults to 0 when its extra is missing.
					int filesArrayResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;

					// An empty filename turns off saving. A null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrived before expansion returns at once, without reading
					// resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylist.id);
						playlist = null;
						return;
					} else if (lastPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									lastPlaylist.id, lastPlaylist.folder);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesArrayResId);
								String[] titles = resources
										.getStringArray(titlesArrayResId);
								String[] descriptions = resources
										.getStringArray(descriptionsArrayResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesArrayResId);
								// Copying the metadata keeps the source playlist's category,
								// author, description and language on the expanded one.
								expander.category = lastPlaylist.category;
								expander.author = lastPlaylist.author;
								expander.description = lastPlaylist.description;
								expander.language = lastPlaylist.language;
								// Builds the expanded playlist from four string arrays read from
								// resources.
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expand throws away whatever was built.
					if (expander != null && expander.isCancelled()) {

						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, which becomes the last playlist just
						// below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent latestIntent = new Intent();
							latestIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							latestIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, for the same reason as after a load.
							setLastPlaylist(playlist);
							latestIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(latestIntent);
						}

						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					// no playlist has been loaded yet
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no last playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLastPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a worker that
		// is busy. The CANCEL intent is still passed to super, so it is queued too.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf ends the service, which runs onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field and the preference are always updated together. commit writes synchronously, so
	 * getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFSKEY_STATUS, status);
	}

	private void saveStatus(String prefsKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILENAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefsKey, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent latestIntent = new Intent();
		latestIntent.setAction(ACTION_PLAYLIST_SAVED);
		latestIntent.addCategory(Intent.CATEGORY_DEFAULT);
		latestIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(latestIntent);

	}

	/**
	 * Sends the current status field, so callers set the status first. The filename and playlist
	 * ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent latestIntent = new Intent();
		latestIntent.setAction(ACTION_ERROR);
		latestIntent.addCategory(Intent.CATEGORY_DEFAULT);
		latestIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			latestIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			latestIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(latestIntent);
	}

	/**
	 * Also the prefix of every request and broadcast action string below.
	 */
	static final String PREFERENCE_FILENAME = "com.ixlevan.usanews.Radio99697.PlaylistManager";

	private static final String ACTION_EXPAND = PREFERENCE_FILENAME
			+ ".action.EXPAND";
	private static final String ACTION_LOAD = PREFERENCE_FILENAME
			+ ".action.LOAD";
	private static final String ACTION_SAVE = PREFERENCE_FILENAME
			+ ".action.SAVE";
	private static final String ACTION_CANCEL = PREFERENCE_FILENAME
			+ ".action.CANCEL";

	static final String ACTION_ERROR = "com.ixlevan.usanews.Radio99697.PlaylistManager.broadcast.ERROR";
	static final String ACTION_PLAYLIST_EXPANDED = "com.ixlevan.usanews.Radio99697.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_LOADED = "com.ixlevan.usanews.Radio99697.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlevan.usanews.Radio99697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = "com.ixlevan.usanews.Radio99697.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = "com.ixlevan.usanews.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFSKEY_STATUS = "STATUS";

	/**
	 * The returned prefix, with its trailing dot, starts every action string this class uses.
	 */
	public static String getActionPrefix() {
		return PREFERENCE_FILENAME+".";
	}
}
