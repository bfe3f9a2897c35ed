/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus in a field and in
 * SharedPreferences, so the static helpers can report progress without a service instance. A
 * successful load or expand stores the playlist in a static shared reference. Expand builds on
 * that reference, so a load or a setSharedPlaylist call must come first. Cancellation arrives
 * through onStartCommand on the main thread and sets volatile flags that the worker thread checks.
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

public class Radio99701_PlaylistManager extends IntentService {	
	/**
	 * Static, so it outlives each service instance. It is written after a successful load or
	 * expand, and ACTION_EXPAND and ACTION_SAVE read it as their input.
	 */
	private static Playlist		sharedPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile. Error
	 * and not-loaded broadcasts send its name so receivers can tell which failure happened.
	 */
	private volatile PlaylistStatus			status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save request. onStartCommand and onDestroy mark whichever loader is
	 * current as cancelled.
	 */
	private volatile Playlist.PlaylistLoader 	loader;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Once a CANCEL intent sets it, it stays true for this service instance, so later load or
	 * expand requests handled by the same instance report cancellation.
	 */
	private volatile boolean		cancelled;
	private LocalBroadcastManager	broadcastManager;

	public Radio99701_PlaylistManager() {
		super("Radio99701_PlaylistManager");
	}
	
	/**
	 * Ends with a dot so names can be appended. SHARED_PREFERENCES_NAME strips that trailing dot.
	 */
	private static final String ACTION_PREFIX = "com.ixlevan.usanews.Radio99701.PlaylistManager.";
	
	// Extras use a prefix without the "Radio99701." part
	private static final String EXTRA_PREFIX = "com.ixlevan.usanews.PlaylistManager.";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Passes a max age of 0, which loadPlaylist treats as accept any age. This overrides the
	 * one-day default that onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context, Radio99701_PlaylistManager.class);
		result.putExtra(Radio99701_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Returns null when the load is cancelled, fails, or the file is stale. On cancellation the
	 * status is left at LOADING for the caller to replace with CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// Captured before loading, so the time spent reading the file does not count toward
			// the age.
			final long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				if (!this.loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// With the one-day default, a file stamped two hours ago has an age of 7200000 and is
			// accepted as FRESH. One stamped 25 hours ago is STALE. A timestamp in the future
			// gives a negative age, which is only accepted when the max age is 0 or less.
			final long age = now - this.loader.timestamp;
			if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs))) {
				playlist = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent stores the playlist and
				// sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private static final String KEY_STATUS = "STATUS";
	
	private static final String SHARED_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	/**
	 * Reads the persisted status rather than a live service field, and returns UNKNOWN when
	 * nothing has been written yet. Enum valueOf throws IllegalArgumentException if the stored
	 * string matches no constant.
	 */
	static PlaylistStatus loadStatus(final ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setSharedPlaylist(Playlist plist) {
		sharedPlaylist = plist;
	}
	
	/**
	 * A null or empty filename, or a null playlist, fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a fresh loader, and SAVING is set before the write so onDestroy
	 * leaves this loader alone.
	 */
	private void savePlaylist(final Playlist plist, final String filename) {
		if ((plist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(plist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// The saved broadcast is sent only after the status reaches SAVED.
				sendSavedBroadcast(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}
	
	private void sendSavedBroadcast(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit() writes synchronously, which is acceptable on the worker thread and means loadStatus
	 * sees the new value as soon as this returns.
	 */
	private void writeStatus(final String key, final PlaylistStatus stat) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, stat.name());
				editor.commit();
			}
		}
	}
	
	private void setStatus(final PlaylistStatus stat) {
		this.status = stat;
		writeStatus(KEY_STATUS, stat);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * These queries all go through loadStatus, so they reflect the last persisted step even when
	 * no service instance is running.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return (loadStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus stat = loadStatus(ctx);
		return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus stat = loadStatus(ctx);
		return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled, so a write that has started is allowed to
		// finish. A running load or expand is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Radio99701_PlaylistManager.EXTRA_FILENAME);
				// The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); 
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					final Playlist plist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancellation signals turns the result into
					// CANCELLED_LOADING, even if a playlist was returned.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (plist != null) {
							if (plist != null) {
								final Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers can fetch it with
								// getSharedPlaylist.
								sharedPlaylist = plist;									
								intent2.putExtra(EXTRA_FILENAME, filename);
								intent2.putExtra(EXTRA_PLAYLIST_ID, plist.id);
								broadcastManager.sendBroadcast(intent2);
							}
						} else {
							// A null playlist here means the status is NOT_FOUND, STALE or
							// ERROR_LOADING. That status travels in the extra so receivers can
							// decide whether to fetch a new copy.
							final Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);						
					}
				}
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				String extraExpanderPlaylistId = null;
				String expandedPlaylistFilename = null;
				boolean saveAfterExpanding = false;
				// Snapshot of the static reference, so a concurrent setSharedPlaylist cannot
				// change the base partway through.
				final Playlist existingPlist = sharedPlaylist;
				if (existingPlist != null) {
					extraExpanderPlaylistId = existingPlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only when the filename is not empty. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING for it.
					saveAfterExpanding = 
							(!"".equals(expandedPlaylistFilename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, existingPlist.id);
						return;
					} else if (existingPlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(existingPlist.id, existingPlist.folder);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist inherits the base playlist's metadata.
								// Only the tracks come from the four resource arrays.
								expander.author = existingPlist.author;
								expander.description = existingPlist.description;
								expander.category = existingPlist.category;
								expander.language = existingPlist.language;
								result = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				// Checked after expand returns, because a CANCEL handled on the main thread can
				// cancel the expander while it runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, existingPlist.id);					
				} else {
					if (result != null) {
						// Order is: status EXPANDED, notify AudioService, update the shared
						// reference and broadcast, then the optional save. The save moves the
						// status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							final Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = result;
							intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(intent2);
						}
						if (saveAfterExpanding) {
							savePlaylist(result, expandedPlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, extraExpanderPlaylistId);
					}
				}
				return;
			}
			
			if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently shared. If none has been loaded or
				// expanded, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			
			// The cancel work already happened in onStartCommand on the main thread. By the time
			// this queued intent reaches the worker, there is nothing left to do.
			if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can flag cancellation while the worker is busy with an
		// earlier intent. Queued intents wait their turn in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Sets the loader state directly, whereas the expander is stopped through its
					// cancel method.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The intent is still handed to the superclass, which queues it. The worker then treats it
		// as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
