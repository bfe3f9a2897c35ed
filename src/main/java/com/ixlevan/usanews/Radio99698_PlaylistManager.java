/*
 * Runs playlist requests in the background: it loads a playlist from a file, expands the loaded
 * playlist using string-array resources, and saves it back to a file. Requests run one at a time,
 * in arrival order, on the IntentService worker thread. Results go out as local broadcasts. Each
 * status change is kept in a volatile field and also written to SharedPreferences, so other
 * components can poll it through readStatus and the is… helpers. The current playlist lives in a
 * static field, so an expand or save request finds what an earlier load produced. Cancel requests
 * are caught in onStartCommand on the main thread, which sets flags that the busy worker thread
 * checks.
 */
package com.ixlevan.usanews;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.usanews.Playlist.PlaylistExpander;
import com.ixlevan.usanews.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio99698_PlaylistManager extends IntentService {

	/**
	 * Extras use this prefix, while actions use getActionPrefix; a receiver must match each string
	 * exactly.
	 */
	private static final String PLAYLIST_MANAGER_PACKAGE_NAME = "com.ixlevan.usanews.PlaylistManager";
	private static final String PREFS_NAME = "com.ixlevan.usanews.Radio99698.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 86400000 ms is 24 hours. This is the default maximum age used when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static initialisers run in textual order and this value comes from a method call, so it must
	 * stay above the constants built from it or they would start with "null".
	 */
	private static final String ACTION_PREFIX = getActionPrefix();

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_PACKAGE_NAME + ".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_PACKAGE_NAME + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_PACKAGE_NAME + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_PACKAGE_NAME + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = PLAYLIST_MANAGER_PACKAGE_NAME + ".extra.STATUS";

	/**
	 * Volatile because the worker thread writes it while cancelOperations reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives a service instance (an IntentService stops once its queue is
	 * empty) and can be shared with package code through setLoadedPlaylist and getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by onStartCommand on the main thread and read by the worker thread between steps.
	 */
	private volatile boolean cancelled = false;

	// ----------------------------------------------------------------------------------------------------
	// *** CONSTRUCTOR ***
	// ----------------------------------------------------------------------------------------------------

	public Radio99698_PlaylistManager() {
		// The string passed to super names the worker thread.
		super("Radio99698_PlaylistManager");
	}

	// ----------------------------------------------------------------------------------------------------
	// *** LIFECYCLE ***
	// ----------------------------------------------------------------------------------------------------

	/** Called when the service is being created. */
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager needs a Context, so it is obtained here rather than in the
		// constructor. Every result broadcast stays inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Running operations are flagged before super tears down the worker thread, so an
		// in-flight load or expand sees the cancel.
		cancelOperations();
		super.onDestroy();
	}

	/**
	 * While a save is in progress the loader is writing, so it is left alone to avoid cutting a
	 * write short. The expander is always cancelled if pending or running.
	 */
	private void cancelOperations() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------

	/** The system calls this to perform work for each Intent that is sent to startService(). */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is persisted before the file is read, so isLoadingOrExpanding reports true
			// for the whole read.
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
				// A null or empty filename skips the read entirely and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// loadPlaylist returns null on a cancel, so the cancel flags are checked first
					// to tell a cancel apart from a plain failure.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast goes out, so a receiver
						// calling getLoadedPlaylist sees the new playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// The status set by loadPlaylist explains the miss. For example, a file
						// two days old under the one-day default gives STALE; a missing file gives
						// NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// The static field is read once into a local, so a concurrent setLoadedPlaylist
				// cannot swap the playlist mid-expand.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four extras must name string-array resources. A missing extra defaults
					// to 0, which is not a valid resource ID.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces save off. A null filename passes this check, but
					// savePlaylist later rejects it with ERROR_SAVING.
					final boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion starts skips building the expander.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.language = playlist.language;
								// Expansion blocks this worker thread until it finishes or is
								// cancelled through expander.cancel().
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel wins even when expand still returned a playlist, so a partial
					// result is never published.
					if ((expander != null) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs in the same request, so status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. If none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy. The intent is still passed to super, and later
		// reaches the empty CANCEL branch.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which calls cancelOperations again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// ----------------------------------------------------------------------------------------------------
	// *** PRIVATE METHODS ***
	// ----------------------------------------------------------------------------------------------------

	// Loads the playlist from the given file; returns null if it is stale or could not be loaded
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is captured before the read, so the time spent reading does not count
				// toward the file's age.
				final long now_time = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed read returns null. A cancel leaves the status at LOADING; a
				// failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// the loader did not finish
					if (loader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long ageMilliSecs = now_time - loader.timestamp;
					// A maximum age of 0 or less accepts any file. Otherwise the age must fall in
					// [0, max]. For example, with max 86400000 and a timestamp 90000000 ms old,
					// the result is STALE and null is returned. A timestamp in the future gives a
					// negative age and is also STALE.
					if ((maxAgeMillisecs <= 0L) || ((ageMilliSecs >= 0L) && (ageMilliSecs <= maxAgeMillisecs))) {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		boolean saved = false;
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			// Replacing the loader field while status is SAVING makes cancelOperations leave this
			// write alone.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			if (saved) {
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The current status name is always attached; the filename and playlist ID are attached only
	 * when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);

	}

	/**
	 * The in-memory status is set first, then persisted. commit writes synchronously, so
	 * readStatus in other components sees the change as soon as this returns.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {

		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void saveStatus(final String key, final PlaylistStatus newStatus) {

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// *** PACKAGE METHODS ***
	// ----------------------------------------------------------------------------------------------------

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREF_STATUS)) {
			// Returns UNKNOWN when the key is absent. A stored name that matches no enum constant
			// makes valueOf throw IllegalArgumentException.
			playlistStatus = Enum.valueOf(PlaylistStatus.class, settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio99698_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so any successfully
		// read file counts as FRESH.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Public and static so that the static initialiser above and other classes can build matching
	 * action strings.
	 */
	public static String getActionPrefix() {
		return "com.ixlevan.usanews.Radio99698.PlaylistManager.";
	}
}
