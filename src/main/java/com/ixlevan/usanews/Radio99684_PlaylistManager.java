/*
 * Runs playlist jobs one at a time on a background queue: loading a saved playlist, expanding the
 * current playlist from string-array resources, and saving it, with each outcome announced as a
 * local broadcast. Job intents are handled in onHandleIntent, while a cancel intent is caught
 * earlier in onStartCommand so it can flag and stop the running loader or expander. Progress is
 * kept in the status field and copied to shared preferences, so the static query methods can read
 * it without a reference to the service. The loaded or expanded playlist is held in a static field
 * that later expand and save jobs read.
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

public class Radio99684_PlaylistManager extends IntentService {
	private static final String KEY_PREFIX = "com.ixlevan.usanews.Radio99684.PlaylistManager.";
	private static final String PREFS_NAME = "com.ixlevan.usanews.Radio99684.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.ixlevan.usanews.Radio99684.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlevan.usanews.Radio99684.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlevan.usanews.Radio99684.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlevan.usanews.Radio99684.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usanews.Radio99684.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usanews.Radio99684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usanews.Radio99684.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usanews.Radio99684.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ixlevan.usanews.Radio99684.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ixlevan.usanews.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Last status set by setStatus; broadcastError and the not-loaded broadcast read it, so the
	 * new status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader of the current load or save job; onStartCommand and onDestroy mark it cancelled from
	 * outside the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives one service instance and stays visible to
	 * getCurrentPlaylist callers while the process lives; each successful load or expansion
	 * replaces it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Radio99684_PlaylistManager() {
		super("Radio99684_PlaylistManager");
	}

	// A max age of 0 accepts a saved playlist of any age.
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio99684_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status, not the field, so it works from any context even when the
	 * service is not running; UNKNOWN when no status was ever written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(wrapper);
		if (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(wrapper);
		if (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status) {
			result = true;
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return PlaylistStatus.EXPANDING == readStatus(wrapper);
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; a stored name must match a PlaylistStatus constant,
	 * since valueOf accepts nothing else.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			String name = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
			
		return result;
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus already sees the new status by the
				// time the broadcast that follows is sent.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, so they reach only receivers registered inside
		// this app.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked cancelled and
		// a pending or running expansion is cancelled before the service goes away.
		if (PlaylistStatus.SAVING != status && null != storage && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String playlistResFileName = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing the limit is one day, 86,400,000 ms; newLoadIntent always
			// supplies 0.
			final long captureThreshholdMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			
			if (null == playlistResFileName || "".equals(playlistResFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistResFileName, null);
				return;
			}
			Playlist result = loadPlaylist(playlistResFileName, captureThreshholdMillis);
			// A cancel from onStartCommand wins over any result: even a loaded playlist is dropped
			// and reported as CANCELLED_LOADING.
			if (cancelled || (null != storage && storage.isCancelled()) || (null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistResFileName, null);
				return;
			}
			// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (null == result) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistResFileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
				
			if (null != result) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The loaded playlist becomes the current one before the broadcast, so receivers
				// can fetch it with getCurrentPlaylist.
				Radio99684_PlaylistManager.this.setCurrentPlaylist(result);
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistResFileName);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist result = null;
			String playlistId = null;
			String playlistResFileName = null;
			boolean persistToDisk = false;
			Playlist playlist = getCurrentPlaylist();
			if (null != playlist) {
				playlistId = playlist.id;
				int trackListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int trackTitleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int trackDescriptionListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypeListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				playlistResFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs the flag and a filename other than empty; a null
				// filename still passes here, and savePlaylist then reports ERROR_SAVING.
				persistToDisk = !"".equals(playlistResFileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					result = null;
					return;
				}
				else if (playlist != null) {
					// Expand the playlist
					Resources resources = getResources();
					
					if (null != resources) {
						// The expander gets only the id and folder, so the descriptive fields are
						// copied over from the current playlist before expanding.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (expander != null) {
							// The four resource ids come from intent extras and default to 0 when
							// absent.
							String[] filesArray = resources.getStringArray(trackListId);
							String[] titlesArray = resources.getStringArray(trackTitleListId);
							String[] descriptionsArray = resources.getStringArray(trackDescriptionListId);
							String[] trackTypesArray = resources.getStringArray(trackTypeListId);
							
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.language = playlist.language;
							
							result = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// An expansion cancelled while running ends here even if build returned a playlist.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before receivers of the broadcast, and it gets the playlist
				// as it is after expansion.
				AudioService.onPlaylistExpanded(result);
				if (result != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Radio99684_PlaylistManager.this.setCurrentPlaylist(result);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving runs after the expanded broadcast on the same worker thread, so the
				// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if (persistToDisk) {
					savePlaylist(result, playlistResFileName);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String playlistResFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; with none loaded or expanded yet, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), playlistResFileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here; cancellation is handled in onStartCommand.
		}
	}

	/**
	 * The parameter shadows the static field of the same name, so the playlist passed in is the
	 * one saved.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if (null == currentPlaylist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in the storage field so onStartCommand can reach it; onDestroy leaves it alone
		// while status is SAVING.
		storage = new Playlist.PlaylistLoader(currentPlaylist);
		if (null == storage) {
			return;
		}
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field, so callers set the failing status first; filename and playlist
		// id are added only when known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist result) {
		Radio99684_PlaylistManager.currentPlaylist = result;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	private Playlist loadPlaylist(String playlistResFileName, long captureThreshholdMillis) {
		Playlist result = null;
		storage = new Playlist.PlaylistLoader();
		if (null != storage) {
			try {
				long start = System.currentTimeMillis();
				storage.load(this, playlistResFileName);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Age of the saved copy is start minus the timestamp the loader read. With a
					// limit of 60,000 ms, a copy saved 100,000 ms before start is STALE and yields
					// null; a timestamp after start gives a negative age, also STALE. A limit of 0
					// or less skips the check.
					long elapsedMillis = start - storage.timestamp;
					if (captureThreshholdMillis > 0 && (elapsedMillis < 0 || elapsedMillis > captureThreshholdMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist here, before onHandleIntent makes
						// it current and broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void setStatus(PlaylistStatus status) {
		// Updates the field for this instance's broadcasts, then the shared preferences for
		// readStatus.
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, ahead of the queue, which is how a
		// cancel reaches a job already running in onHandleIntent.
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Flag cancellation and stop any running load, save or expansion.
				cancelled = true;
				if (null != storage) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still passed to super, which queues it; onHandleIntent does nothing for a
		// cancel.
		return super.onStartCommand(intent, flags, startId);
	}
}
