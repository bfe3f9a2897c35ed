/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * the status field and in a private SharedPreferences file, so static helpers such as readStatus
 * can query progress without binding to the service. The static currentPlaylist links the actions:
 * a successful load or expand stores it, and expand and save read it, so those two fail unless a
 * load, an earlier expand or setCurrentPlaylist filled it first. Cancel requests skip the queue in
 * onStartCommand and flag the running loader or expander.
 */
package com.ixlevan.usanews;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio99702_PlaylistManager extends IntentService {

	/**
	 * Contains the station part, so every action and broadcast name is specific to this station;
	 * with its trailing period removed it also names the preferences file.
	 */
	private static final String ACTION_PREFIX
			= "com.ixlevan.usanews.Radio99702.PlaylistManager.";

	// Extras use a prefix without the station part
	private static final String EXTRA_PREFIX
			= "com.ixlevan.usanews.PlaylistManager.";

	/**
	 * Actions queued to onHandleIntent; CANCEL is acted on earlier, in onStartCommand, so it can
	 * reach work that is already running.
	 */
	public static final String
			ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
			ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
			ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered with
	 * that manager in this process see them; ERROR and NOT_LOADED carry EXTRA_STATUS naming the
	 * cause.
	 */
	public static final String
			PLAYLIST_LOADED
			= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
			PLAYLIST_NOT_LOADED
			= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			PLAYLIST_EXPANDED
			= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
			PLAYLIST_SAVED
			= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
			PLAYLIST_ERROR
			= ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * ACTION_PREFIX without its trailing period, i.e.
	 * "com.ixlevan.usanews.Radio99702.PlaylistManager", used as the preferences file name.
	 */
	private static final String
			PLAYLIST_MANAGER_SHARED_PREFS = ACTION_PREFIX.substring(0,
			(ACTION_PREFIX.length() - 1 /* -1 for trailing period */));

	/**
	 * Preference key holding PlaylistStatus.name(); readStatus turns the stored text back into a
	 * constant with valueOf.
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * EXTRA_MAX_AGE_MILLISECS falls back to one day when a LOAD intent omits it; a value of 0, as
	 * createLoadIntent sets, switches the age check off.
	 */
	public static final String
			EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
			EXTRA_MAX_AGE_MILLISECS
			= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Resource IDs of the four string arrays ACTION_EXPAND reads; a missing extra yields 0, which
	 * is not a valid resource ID, so Resources.getStringArray throws NotFoundException for it.
	 */
	public static final String
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID
					= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID
					= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string; the file written is the one
	 * EXTRA_FILENAME names.
	 */
	public static final String
			EXTRA_SAVE_AFTER_EXPANDING
			= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * 本地广播管理器，用来发送播放列表相关的广播
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty; written by a successful load or expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


	/**
	 * 播发服务状态变量
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class resets it, so once set it holds for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * 播发加载器
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel an expansion running on the
	 * worker thread; it still holds the last expander after that expansion ends.
	 */
	private volatile Playlist.PlaylistExpander expander;

	public Radio99702_PlaylistManager() {
		super("Radio99702_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent for this service with a max age of 0, which makes loadPlaylist accept
	 * the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio99702_PlaylistManager.ACTION_LOAD, null,
				context, Radio99702_PlaylistManager.class);
		intent.putExtra(Radio99702_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio99702_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	/**
	 * Returns null unless the file loads and is fresh enough. A maxAgeMillis of 0 or less disables
	 * the age check. Otherwise a playlist that is older than the limit, or has a future timestamp
	 * (negative age), becomes STALE. Example: a limit of 86,400,000 (one day) and an age of
	 * 90,000,000 gives STALE. On cancel the status is left unchanged; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Published in the field before load starts, so a cancel arriving on the main thread can
		// mark this loader CANCELLED while it reads.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so age is measured from when loading began; e.g. a start
				// at 1,000,000 and a stored timestamp of 400,000 give an age of 600,000.
				long checkpointLoad = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load leaves the status at LOADING and returns null; onHandleIntent
				// then sees the cancel and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// nothing to hand out
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {

					// Get the age in milliseconds:
					long age = (checkpointLoad - loader.timestamp);

					// If the playlist is not fresh:
					if ((maxAgeMillis > (long)0)
							&& ((age < (long)0)
							|| (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context and reflects the last setStatus
	 * even after the service has stopped; no stored key gives UNKNOWN, and a stored name that is
	 * not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString(
						KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other components supply the playlist that a later EXPAND or SAVE intent works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
	 * a PLAYLIST_ERROR broadcast; an IOException from the write ends the same way, and success
	 * gives SAVED followed by PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = true;
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			ok = false;
		}

		if (ok) {
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy leaves this loader alone, though a CANCEL
			// intent still marks it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					ok = true;
				} catch (IOException e) {
					ok = false;
					e.printStackTrace();
				}
			}
		}

		if (! ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * Each change goes both to the field, read by broadcastError and the NOT_LOADED reply, and to
     * preferences, read by the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    /**
     * 通知播放列表已保存
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Radio99702_PlaylistManager.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio99702_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

	/**
	 * commit() writes synchronously on the calling worker thread, so readStatus sees the new value
	 * before the next step runs.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(
				PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

    /**
     * 异常就抛出广播通知自己对应的功能方法使用
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio99702_PlaylistManager.PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio99702_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Radio99702_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(Radio99702_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted status, so a value left at LOADING, EXPANDING or SAVING
	 * keeps them true until setStatus writes another status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Created before any intent is handled, since every broadcast in this class goes through
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still running or pending is marked cancelled on shutdown except while the
		// status is SAVING; an active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, one intent at a time in arrival order, so the LOAD, EXPAND
	 * and SAVE branches never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, (long)DateUtils.DAY_IN_MILLIS);

				// A null or empty filename fails at once with ERROR_LOADING and PLAYLIST_ERROR,
				// without creating a loader.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					//当前的子线程被取消的时候
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;

					}

					//声明一个意图，用来发送广播
					Intent responseIntent = null;

					if (playlist != null) {
						if (playlist != null) {
							responseIntent = new Intent();
							responseIntent.setAction(PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver calling getCurrentPlaylist
							// gets this playlist.
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_FILENAME, filename);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(responseIntent);
						}
					} else {
						responseIntent = new Intent();
						responseIntent.setAction(PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						responseIntent.putExtra(EXTRA_STATUS, status.name());
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(responseIntent);
					}
				}

			} else if(ACTION_EXPAND.equals(action)){
				Playlist expanded = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the stored playlist; when none is stored, ERROR_EXPANDING is broadcast
				// with neither filename nor ID.
				Playlist playlist = currentPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlist.id;

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);

				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				boolean saveAfterExpanding = false;
				// A null filename passes this test, since "".equals(null) is false; a save with it
				// then ends in ERROR_SAVING.
				if (! "".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the current playlist's ID and folder and copies
						// its description, category, author and language before the four resource
						// arrays are expanded and built into a new playlist.
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.folder);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(
									descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.author = playlist.author;
							expander.language = playlist.language;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
					}
				}

				// A cancel during expansion is reported as CANCELLED_EXPANDING even when expand
				// returned a result.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// On success the status becomes EXPANDED, AudioService gets the result,
				// currentPlaylist is replaced before PLAYLIST_EXPANDED goes out, and only then
				// does the optional save run, so its SAVING and SAVED states follow EXPANDED.
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction(PLAYLIST_EXPANDED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						responseIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(responseIntent);
					}

					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if(ACTION_SAVE.equals(action)){

				// The playlist written is whatever currentPlaylist holds when this intent reaches
				// the worker thread.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);


			} else if(ACTION_CANCEL.equals(action)) {
				// 取消在 onStartCommand 中处理
			}
		}
	}

	/**
	 * Runs on the main thread before the intent joins the queue, so a CANCEL can flag the loader
	 * and expander the worker thread is using; stopSelf then ends the service, and its onDestroy
	 * cancels any loader or expander still active.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
