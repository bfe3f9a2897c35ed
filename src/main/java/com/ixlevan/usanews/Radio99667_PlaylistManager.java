/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is kept in a volatile field
 * and also written to private SharedPreferences, so the static readers can query progress from
 * other components without holding the service. The most recently loaded or expanded playlist is
 * kept in a static field that expand and save work on, so a successful load or setCurrentPlaylist
 * must come before them. Cancel requests are caught in onStartCommand on the main thread and flag
 * the running loader or expander, which onHandleIntent checks after each stage.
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

public class Radio99667_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.ixlevan.usanews.Radio99667.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ixlevan.usanews.PlaylistManager.extra.";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Key under which the status enum name is stored in the PREFS_NAME preferences file;
	 * readStatus and saveStatus must agree on both.
	 */
	private static final String STATUS = "STATUS";
	private static final String PREFS_NAME = "com.ixlevan.usanews.Radio99667.PlaylistManager";

	/**
	 * Shared by every instance and by static callers; the load and expand paths overwrite it only
	 * on success, so a failed request leaves the previous playlist in place.
	 */
	private static Playlist currentPlaylist;
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service and reflects the last value committed by setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean expanding = (status == PlaylistStatus.EXPANDING);
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean loadingOrExpanding =
				(status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean savingOrExpanding =
				(status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
		return savingOrExpanding;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only runs when
	 * maxAgeMillis > 0. Intents that lack this extra get the 24 hour default in onHandleIntent
	 * instead.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, packageContext, Radio99667_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		long maxAgeMillis = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

		return intent;
	}

	/**
	 * In-memory copy of the last status; the error and not-loaded broadcasts read their reason
	 * from this field, not from preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // thread-safe atomic

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
	 * read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL request; onHandleIntent checks it between stages.
	 */
	private volatile boolean cancelled; // thread-safe atomic

	public Radio99667_PlaylistManager() {
		super("Radio99667_PlaylistManager");
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or a read error. Cancel leaves
	 * the status unchanged; open failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistStorage = new Playlist.PlaylistLoader();

		if (null == playlistStorage) {
			return playlist;
		}

		try {
			// Time is taken before the load, so age is measured from the start of the request
			// rather than from the end of a slow read.
			long currentTimeMillis = System.currentTimeMillis();

			playlistStorage.load(this, filename);

			// A cancelled load returns null without changing the status, which lets onHandleIntent
			// set CANCELLED_LOADING instead of an error status.
			if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
				if (!playlistStorage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// Example with a 24 hour limit (86,400,000 ms): saved at 1,000,000 and loaded at
			// 90,000,000 gives 89,000,000 elapsed, which is over the limit, so STALE. A negative
			// result means the saved time is later than the clock and is also treated as STALE.
			long elapsedMillis = currentTimeMillis - playlistStorage.timestamp;
			if (maxAgeMillis > 0 &&
				(elapsedMillis < 0 ||
				 elapsedMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = playlistStorage.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist here, before onHandleIntent stores it as
			// current and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sp != null && sp.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Any path that does not reach a successful save (null playlist, null or empty filename,
	 * IOException) ends in ERROR_SAVING plus an error broadcast without a playlist id.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null &&
			filename != null && !"".equals(filename)) {

			// While the status is SAVING, onDestroy leaves the loader alone, so a write in
			// progress is not cancelled when the service stops.
			setStatus(PlaylistStatus.SAVING);

			playlistStorage = new Playlist.PlaylistLoader(playlist);

			if (playlistStorage == null) {
				return;
			}

			try {
				playlistStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set before the commit so broadcasts built right after this call carry the new
	 * status. commit writes synchronously, so readStatus sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = Radio99667_PlaylistManager.this.getSharedPreferences(
        		PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
            	editor.putString(key, status.name());
                editor.commit();
            }
        }
	}

	/**
	 * The reason sent is the current status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		Playlist playlist = currentPlaylist;

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Broadcasts stay inside the app process; every sender relies on this being set before any
		// intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is cancelled on destroy unless a save is under way; a running
		// or pending expansion is always cancelled.
		if (status != PlaylistStatus.SAVING &&
			playlistStorage != null) {

			if (playlistStorage.isRunning() || playlistStorage.isPending()) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, saved playlists older than 86,400,000 ms (24 × 60 × 60 ×
				// 1000) are rejected as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Service not destroyed but cancelled.
				if (cancelled ||
					(null != playlistStorage && playlistStorage.isCancelled()) ||
					(null != playlistExpander && playlistExpander.isCancelled())) {
					// Cancellation is checked before the null result is read, so a cancelled load
					// sends an error broadcast instead of PLAYLIST_NOT_LOADED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The current playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist get the new one.
						currentPlaylist = playlist;

						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(playlistNotLoadedIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// The status is set first so isExpanding reports true for the whole request,
				// including the missing-playlist error path.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist toExpand = currentPlaylist;

				if (toExpand != null) {

					String playlistId = toExpand.id;

					// A missing extra leaves the id at 0, and Resources.getStringArray throws for
					// id 0, so senders must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so saving is attempted and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = (
							(!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;

					// Service not destroyed but cancelled.
					if (cancelled) 	{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else if (toExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.folder);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist takes its metadata from the source
								// playlist; only the track arrays come from resources.
								playlistExpander.description = toExpand.description;
								playlistExpander.category = toExpand.category;
								playlistExpander.author = toExpand.author;
								playlistExpander.language = toExpand.language;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Service not destroyed but cancelled.
					if (playlistExpander != null && playlistExpander.isCancelled()) 	{
						// A cancel that arrived during expand() is caught here, so a partly
						// expanded result is never stored or broadcast.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before it becomes current and
						// before the EXPANDED broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent playlistCreatedIntent = new Intent();
							playlistCreatedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistCreatedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							playlistCreatedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcaster.sendBroadcast(playlistCreatedIntent);
						}

						// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVED or a save error.
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set even when savePlaylist then rejects its arguments and switches to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
