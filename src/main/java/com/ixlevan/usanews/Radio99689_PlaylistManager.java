/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist and accepts
 * it only if it is young enough, EXPAND builds a new playlist from the static current playlist
 * plus four string-array resources and can then save it, and SAVE writes the current playlist to a
 * file. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static helpers can check progress without a service instance. Error and
 * not-loaded broadcasts carry the status name read from the field, so each path sets the status
 * before broadcasting. CANCEL is handled in onStartCommand on the main thread, which flags the
 * loader and expander that the worker is using.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Radio99689_PlaylistManager extends IntentService 
{
	/**
	 * Actions of the local broadcasts sent to report results.
	 */
	private static final String BROADCAST_ACTION_PREFIX = "com.ixlevan.usanews.Radio99689.PlaylistManager.broadcast.";
	private static final String ERROR_BROADCAST = BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Request actions that onHandleIntent and onStartCommand compare against.
	 */
	private static final String ACTION_PREFIX = "com.ixlevan.usanews.Radio99689.PlaylistManager.action.";
	private static final String LOAD_ACTION = ACTION_PREFIX + "LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "CANCEL";
	/**
	 * LOAD_PARAM_FILENAME, SAVE_PARAM_FILENAME, EXPAND_PARAM_PLAYLIST_FILENAME and FILENAME_PARAM
	 * all resolve to the same key string, so requests and broadcasts carry the filename under one
	 * key.
	 */
	private static final String LOAD_PARAM_FILENAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum accepted age in milliseconds; a value of 0 or less accepts a stored playlist of any
	 * age.
	 */
	private static final String LOAD_PARAM_MAX_AGE = "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SAVE_PARAM_FILENAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
	
	/**
	 * Resource ids of the string arrays fed to the expander; a missing extra reads as 0.
	 */
	private static final String EXPAND_PARAM_FILES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXPAND_PARAM_TITLES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXPAND_PARAM_DESCRIPTS_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXPAND_PARAM_TRACK_TYPES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXPAND_PARAM_PLAYLIST_FILENAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
	private static final String EXPAND_PARAM_SAVE_AFTER_EXPANDING = "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PARAM_PREFIX = "com.ixlevan.usanews.PlaylistManager.extra.";
	private static final String FILENAME_PARAM = EXTRA_PARAM_PREFIX + "FILENAME";
	private static final String STATUS_PARAM = EXTRA_PARAM_PREFIX + "STATUS";
	private static final String PLAYLIST_ID_PARAM = EXTRA_PARAM_PREFIX + "PLAYLIST_ID";
	/**
	 * Preferences file and key under which setStatus persists the last status name.
	 */
	private static final String SHARED_PREFS_NAME = "com.ixlevan.usanews.Radio99689.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields so that onStartCommand and onDestroy, on the main thread, can cancel the
	 * loader or expander the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request; LOAD checks it after loading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a single service instance; broadcastPlaylistState and
	 * setCurrentPlaylist set it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio99689_PlaylistManager() 
	{
		// Names the worker thread that runs onHandleIntent.
		super("Radio99689_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(LOAD_ACTION, null, context, Radio99689_PlaylistManager.class);
		i.putExtra(LOAD_PARAM_FILENAME, filename);
		// no maximum age: accept the stored playlist however old it is
		i.putExtra(LOAD_PARAM_MAX_AGE, 0L);
		return i;
	}

	/**
	 * Returns the loaded playlist only when loading succeeded and the age check passed; otherwise
	 * it returns null and leaves a status for onHandleIntent to report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Captured before load so the age is measured from when the request began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load changes no status, so it stays LOADING and the caller
				// turns it into CANCELLED_LOADING or ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) 
				{
					long age = now - loader.timestamp;
					// With a one-day limit of 86400000 and a timestamp two hours before now, age
					// is 7200000, so the playlist is FRESH; a timestamp after now gives a negative
					// age and counts as STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnf)
			{
				// NOT_FOUND is kept, so the caller's not-loaded broadcast reports NOT_FOUND rather
				// than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(STATUS_KEY))
			{
				String statusText = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusText);
			}
		}
		return status;
	}

	public static String getActionPrefix()
	{
		// Shared by both BROADCAST_ACTION_PREFIX and ACTION_PREFIX, so it matches every broadcast
		// and request action.
		return "com.ixlevan.usanews.Radio99689.PlaylistManager.";
	}

	/**
	 * @param playlist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Rejected input writes nothing and reports ERROR_SAVING with an error broadcast.
		if (playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
				}
				catch (IOException e) 
				{
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the field and the stored copy in step; the field feeds broadcasts and the stored copy
	 * feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		this.writeStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(String filename) 
	{
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(SAVE_PARAM_FILENAME, filename);
		this.broadcaster.sendBroadcast(i);
	}

	private void writeStatus(String key, PlaylistStatus value) 
	{
		SharedPreferences settings = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) 
	{
		Intent i = new Intent();
		i.setAction(ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS_PARAM, this.status.name());
		if (filename != null)
			i.putExtra(FILENAME_PARAM, filename);
		if (playlistId != null)
			i.putExtra(PLAYLIST_ID_PARAM, playlistId);
		this.broadcaster.sendBroadcast(i);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) 
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		/*
		 * unless saving, cancel a loader that is still running or pending,
		 * and cancel an expander that is still running or pending
		 */
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			// Marks the loader cancelled by setting its state directly, as onStartCommand also
			// does.
			if (loader.isRunning() || loader.isPending()) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link
	 *            android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) 
			{
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(LOAD_PARAM_FILENAME);
				// default value = 1 day
				final long maxAgeMillis = intent.getLongExtra(LOAD_PARAM_MAX_AGE, 86400*1000);
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even if a playlist came back, so no loaded broadcast
					// follows a CANCEL.
					boolean cancelledOrLoaderCancelledOrExpanderCancelled = 
							(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()));
					if (cancelledOrLoaderCancelledOrExpanderCancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						this.broadcastPlaylistState(playlist, filename);
					}
					else
					{
						// Only a status still at LOADING becomes ERROR_LOADING; STALE and
						// NOT_FOUND set by loadPlaylist are reported as they are.
						if (this.status == PlaylistStatus.LOADING)
							this.setStatus(PlaylistStatus.ERROR_LOADING);
						Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(STATUS_PARAM, this.status.name());
						i.putExtra(FILENAME_PARAM, filename);
						broadcaster.sendBroadcast(i);
					}
				}
			} 
			else if (EXPAND_ACTION.equals(action)) 
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static current playlist, so a LOAD or
				// setCurrentPlaylist must come first.
				Playlist p0 = Radio99689_PlaylistManager.currentPlaylist;
				if (p0 == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else
				{
					String playlistId = p0.id;
					int filesResId = intent.getIntExtra(EXPAND_PARAM_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXPAND_PARAM_TITLES_RES_ID, 0);
					int descriptsResId = intent.getIntExtra(EXPAND_PARAM_DESCRIPTS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXPAND_PARAM_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXPAND_PARAM_PLAYLIST_FILENAME);
					// A null filename passes the empty-string test, so with the flag set the save
					// runs and savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXPAND_PARAM_SAVE_AFTER_EXPANDING, false);

					Playlist p1 = null;
					// A cancel that arrived before expansion returns here without creating an
					// expander.
					if (cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					else
					{
						if (p0 != null)
						{
							Resources r = this.getResources();
							if (r != null)
							{
								expander = new Playlist.PlaylistExpander(p0.id, p0.folder);
								if (expander != null)
								{
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descricts = r.getStringArray(descriptsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);
									// The expander takes p0's description, author, category
									// and language before the resource arrays are applied.
									expander.description = p0.description;
									expander.author = p0.author;
									expander.category = p0.category;
									expander.language = p0.language;
									// The four arrays are passed as read from resources and the
									// result is built into p1.
									p1 = expander.expand(files, titles, descricts, trackTypes).build();
								}
							}
						}
					}
					
					// A cancel during expansion reports CANCELLED_EXPANDING even when p1 was
					// built.
					if (expander != null && expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (p1 != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p1);
						// A null filename selects the expanded broadcast, which also makes p1 the
						// current playlist before any save; the status then moves EXPANDED,
						// SAVING, SAVED.
						this.broadcastPlaylistState(p1, null);
						if (saveAfterExpanding)
						{
							this.savePlaylist(p1, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at the time the request is handled.
				Playlist playlist = Radio99689_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(SAVE_PARAM_FILENAME);
				this.savePlaylist(playlist, filename);
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
	    }
	}

	/**
	 * A non-null filename marks a finished load; null marks a finished expansion.
	 */
	private void broadcastPlaylistState(Playlist playlist, String filename) 
	{
		if (playlist != null)
		{
			Intent i = new Intent();
			String action = null;
			if (filename != null)
			{
				action = PLAYLIST_LOADED_BROADCAST;
				i.putExtra(FILENAME_PARAM, filename);
			}
			else
				action = PLAYLIST_EXPANDED_BROADCAST;
			i.setAction(action);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending so receivers that call getCurrentPlaylist see this playlist.
			Radio99689_PlaylistManager.currentPlaylist = playlist;
			i.putExtra(PLAYLIST_ID_PARAM, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) 
			{
				// onStartCommand runs on the main thread when the request arrives, while
				// onHandleIntent handles queued requests one at a time, so setting the flag here
				// lets CANCEL reach work already in progress.
				cancelled = true;
				// try to cancel playlist loader
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// try to cancel playlist expander
				if (expander != null)
				{
					expander.cancel();
				}
				// super.onStartCommand still queues this CANCEL intent, and onHandleIntent does
				// nothing for it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
