/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each request arriving as an Intent built from the action and extra names below. Progress is kept
 * as a PlaylistStatus in a volatile field and in private SharedPreferences, so the static status
 * queries can read it from any ContextWrapper. Results go out as local broadcasts carrying a file
 * name, a playlist id or a status name. Successful loads and expansions also replace the shared
 * static current playlist. A cancel request is caught in onStartCommand before it is queued, so it
 * can flag and stop the loader or expander while another request is still being handled.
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

public class Radio99666_PlaylistManager extends IntentService {
	
	/**
	 * Package name used as the prefix of the preferences file name, the extra keys and, through
	 * getActionPrefix, the action names.
	 */
	private static final String pkg = Radio99666_PlaylistManager.class.getPackage().getName();
	
	/**
	 * Preferences file holding the status; both putStatusPreference and the static getStatus open
	 * it by this name, so they must agree.
	 */
	static final String PREFS = pkg + ".Radio99666.PlaylistManager";
	
	/**
	 * IA_LOAD reads IA_FILENAME and IA_MAX_AGE_MILLISECS, IA_EXPAND reads the four resource ID
	 * extras plus IA_FILENAME and IA_SAVE_AFTER_EXPANDING, and IA_SAVE reads IA_FILENAME.
	 */
	static final String IA_LOAD = getActionPrefix() + "action.LOAD";
	static final String IA_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String IA_SAVE = getActionPrefix() + "action.SAVE";
	static final String IA_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String IA_FILENAME = pkg + ".PlaylistManager.extra.FILENAME";
	static final String IA_FILES_RES_ID = pkg + ".PlaylistManager.extra.FILES_RES_ID";
	static final String IA_TITLES_RES_ID = pkg + ".PlaylistManager.extra.TITLES_RES_ID";
	static final String IA_DESCRIPTIONS_RES_ID = pkg + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String IA_TRACK_TYPES_RES_ID = pkg + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String IA_SAVE_AFTER_EXPANDING = pkg + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * When this extra is absent a load uses 86400000 ms, which is one day; zero or a negative
	 * value turns the age check off.
	 */
	static final String IA_MAX_AGE_MILLISECS = pkg + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Outgoing actions, each sent with CATEGORY_DEFAULT through the local broadcast manager.
	 */
	static final String OA_ACTION_LOAD = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String OA_NO_ACTION_LOAD = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String OA_ACTION_EXPAND = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String OA_ACTION_SAVE = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String OA_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Carries the PlaylistStatus constant name in not-loaded and error broadcasts.
	 */
	static final String OA_STATUS = pkg + ".PlaylistManager.extra.STATUS";
	static final String OA_FILENAME = pkg + ".PlaylistManager.extra.FILENAME";
	static final String OA_PLAYLIST_ID = pkg + ".PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it is shared with callers through the getter and setter. It is replaced by the
	 * loaded and expanded broadcasts and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Each load or save replaces loader and each expand replaces expander, so cancellation acts on
	 * the most recent one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Once set it stays true for this service instance, so any load finishing afterwards reports
	 * CANCELLED_LOADING and any later expand reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio99666_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent iLoad = new Intent(IA_LOAD, null, ctx, Radio99666_PlaylistManager.class);
		iLoad.putExtra(IA_FILENAME, fileName);
		// A max age of 0 skips the staleness check in loadPlaylist.
		iLoad.putExtra(IA_MAX_AGE_MILLISECS, 0L);
		return iLoad;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too, because an expand
	 * may end with a save.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string must match a constant name
	 * or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS,
                android.content.Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String stStatus = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(stStatus);
        }
		return status;
	}

    public static String getActionPrefix() {
        return pkg + ".Radio99666.PlaylistManager.";
    }

	public Radio99666_PlaylistManager() {
		super("Radio99666_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread, so a cancel takes effect while the worker is busy; the
			// intent still goes on to super and is queued, and onHandleIntent then ignores it.
			if (IA_CANCEL.equals(action)) {
				// Let this service shut down gracefully.
				cancelled = true;
				// Stop the loader and the expander immediately if they're running.
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping leads to onDestroy, which again cancels any loader or expander that is
				// still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the playlist being written, so it is left alone and the save
		// can finish.
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (IA_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(IA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(IA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// If the user cancelled, or the loader or expander was cancelled, indicate loading was cancelled.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
				} else {
					// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (IA_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// The current playlist is read once; the expansion keeps its id, folder and
				// metadata and adds entries from the resource arrays.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String listID = oldPlaylist.id;
					int filesResId = intent.getIntExtra(IA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(IA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(IA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(IA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(IA_FILENAME);
					// A missing flag means no save. A null fileName passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
					boolean shouldSave = !"".equals(fileName) && intent.getBooleanExtra(IA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);	
							if (expander != null) {
								String[] srcFiles = resources.getStringArray(filesResId);
								String[] srcTitles = resources.getStringArray(titlesResId);
								String[] srcDescriptions = resources.getStringArray(descriptionsResId);
								String[] srcTrackTypes = resources.getStringArray(trackTypesResId);
								expander.description = oldPlaylist.description;
								expander.category = oldPlaylist.category;
								expander.author = oldPlaylist.author;
								expander.language = oldPlaylist.language;
								newPlaylist = expander.expand(srcFiles, srcTitles, srcDescriptions, srcTrackTypes).build();
							}
						}
					}
					// The expander may have been cancelled from the main thread while expand was
					// running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, listID);
						return;
					}
					// Order on success: status EXPANDED, then AudioService is told, then the
					// broadcast replaces currentPlaylist. Last comes the optional save, which
					// moves the status on to SAVED or ERROR_SAVING.
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							broadcastPlaylistExpanded(fileName, newPlaylist);
						}
						if (shouldSave) {
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, listID);
					}
					return;
				}
				// Reached only when there is no current playlist, so the error carries neither a
				// file name nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (IA_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(IA_FILENAME);
				// Saves whatever the static current playlist is; if it is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist filePlaylist = currentPlaylist;
				savePlaylist(filePlaylist, fileName);
			} else if (IA_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * data is fresh. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING. On
	 * cancellation it leaves LOADING in place for the caller to replace.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Age is measured from before the load. Example: with maxAgeMillis 86400000 and a
			// loader timestamp 90000000 ms earlier, diffMillis is 90000000, which exceeds the
			// limit, so the result is STALE.
			long timeBefore = System.currentTimeMillis();
			loader.load(this, fileName);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long diffMillis = timeBefore - loader.timestamp;
				if (maxAgeMillis > 0 && (diffMillis < 0 || diffMillis > maxAgeMillis)) {
					// The stored playlist is too old, or its timestamp lies in the future.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// FRESH is set before the caller's cancellation check; currentPlaylist changes
				// only later, in broadcastPlaylistLoaded.
				AudioService.onPlaylistLoaded(playlist);
			} else if (!loader.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Writes the playlist through a new loader stored in the field. Because the status is SAVING
	 * by then, onDestroy leaves that loader running. Each outcome sends either a saved broadcast
	 * or an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so the static getters see the new status as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPreference(KEY_STATUS, status);
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		Intent i = new Intent();
		i.setAction(OA_ACTION_LOAD);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
		currentPlaylist = playlist;
		i.putExtra(OA_FILENAME, fileName);
		i.putExtra(OA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(String fileName, Playlist playlist) {
		Intent i = new Intent();
		i.setAction(OA_ACTION_EXPAND);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		// Only the id is sent; the file name is not included in this broadcast.
		i.putExtra(OA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(OA_ACTION_SAVE);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(OA_FILENAME, fileName);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent i = new Intent();
		i.setAction(OA_NO_ACTION_LOAD);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status here is whatever loadPlaylist left.
		i.putExtra(OA_STATUS, status.name());
		i.putExtra(OA_FILENAME, fileName);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastError(String fileName, String listID) {
		Intent i = new Intent();
		i.setAction(OA_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always present, while the file name and list id are added only when
		// non-null, so receivers must handle either being absent.
		i.putExtra(OA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(OA_FILENAME, fileName);
		}
		if (listID != null) {
			i.putExtra(OA_PLAYLIST_ID, listID);
		}
		broadcaster.sendBroadcast(i);
	}

	private void putStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS,
                android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, status.name());
				e.commit();
			}
		}
	}

}
