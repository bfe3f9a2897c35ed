/*
 * Runs as an IntentService that loads a playlist file, builds an expanded playlist from
 * string-array resources, and saves a playlist, reporting each outcome through local broadcasts.
 * Load, expand and save requests are handled one at a time on the worker thread in onHandleIntent.
 * Cancel requests are acted on in onStartCommand on the main thread: they set a volatile flag and
 * cancel whichever loader or expander is live. Every status change goes through setStatus, which
 * keeps it in a field and commits it to shared preferences, so the static readStatus, isLoading,
 * isSaving and isExpanding helpers can query it from other components. The last loaded or expanded
 * playlist sits in a static field, which expand and save requests read, so one of those requests
 * needs a prior successful load or a setCurrentPlaylist call.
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

public class Radio99677_PlaylistManager extends IntentService
{
	/**
	 * CANCEL is acted on in onStartCommand; the other three actions are handled in onHandleIntent.
	 */
	static final String INTENT_ACTION_LOAD 							= "com.ixlevan.usanews.Radio99677.PlaylistManager.action.LOAD";
	static final String INTENT_ACTION_EXPAND 						= "com.ixlevan.usanews.Radio99677.PlaylistManager.action.EXPAND";
	static final String INTENT_ACTION_SAVE 							= "com.ixlevan.usanews.Radio99677.PlaylistManager.action.SAVE";
	static final String INTENT_ACTION_CANCEL 						= "com.ixlevan.usanews.Radio99677.PlaylistManager.action.CANCEL";
	
	static final String INTENT_ACTION_BROADCAST_PLAYLIST_LOADED 	= "com.ixlevan.usanews.Radio99677.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usanews.Radio99677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED 	= "com.ixlevan.usanews.Radio99677.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String INTENT_ACTION_BROADCAST_PLAYLIST_SAVED 		= "com.ixlevan.usanews.Radio99677.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String INTENT_ACTION_BROADCAST_ERROR 				= "com.ixlevan.usanews.Radio99677.PlaylistManager.broadcast.ERROR";

	/**
	 * STATUS carries a PlaylistStatus constant name, and the four RES_ID extras are string-array
	 * resource ids that the expand request reads.
	 */
	static final String INTENT_EXTRA_STATUS 							= "com.ixlevan.usanews.PlaylistManager.extra.STATUS";
	static final String INTENT_EXTRA_FILES_RES_ID 						= "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
	static final String INTENT_EXTRA_TITLES_RES_ID 						= "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
	static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID 				= "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String INTENT_EXTRA_TRACK_TYPES_RES_ID 				= "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String INTENT_EXTRA_FILENAME 					= "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
	static final String INTENT_EXTRA_MAX_AGE_MILLISECS 			= "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String INTENT_EXTRA_PLAYLIST_ID 				= "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Read by the expand request, and only when the FILENAME extra is not the empty string.
	 */
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 86,400,000 ms, used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 1000L * 60L * 60L * 24L; // 24 hours

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread cancel these objects while
	 * the worker thread may be using them.
	 */
	private volatile Playlist.PlaylistLoader playlistTask = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set by a cancel request and checked by the load and expand handlers.
	 */
	private volatile boolean cancelled = false;
	
	// Key for storing the status in shared prefs
	private static final String PREFS_PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
    // Shared prefs for this class
    private static final String PREFS_PLAYLIST_MANAGER_NAME = "com.ixlevan.usanews.Radio99677.PlaylistManager";
    private static final String PREFS_PLAYLIST_MANAGER_KEY_PREFIX = "com.ixlevan.usanews.Radio99677.PlaylistManager.";

	/**
	 * Mirrors the status last written to preferences; error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives each service instance, and so the static getter and setter
	 * can reach it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio99677_PlaylistManager()
	{
		super("Radio99677_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so the file is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Radio99677_PlaylistManager.class);
		intent.putExtra(Radio99677_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
		intent.putExtra(Radio99677_PlaylistManager.INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
		
	// Open a playlist file
	private Playlist loadPlaylist(String filePath, long maxAltAge) 
	{
		Playlist playlist = null;

		playlistTask = new Playlist.PlaylistLoader();
		if (playlistTask != null)
		{
			try
			{
				// Captured before the load so the age is measured from when loading began.
				long currentMillisSinceEpoch = System.currentTimeMillis();
				playlistTask.load(this, filePath);
				
				if (playlistTask.isCancelled() || playlistTask.hasFailed())
				{
					// Cancelled or errored
					if (!playlistTask.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else 
				{
					// Age of the loaded playlist
					long ageOfPlaylist = currentMillisSinceEpoch - playlistTask.timestamp;
					
					// Is the cached playlist too old?
					if (maxAltAge > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAltAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only this fresh path hands the playlist to AudioService and returns it.
						playlist = playlistTask.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
		
	/**
	 * Gives UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
	 * string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
	    		contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(PREFS_PLAYLIST_MANAGER_STATUS_KEY))
				status = PlaylistStatus.valueOf(
						prefs.getString(PREFS_PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;

	}


	public static String getPrefsPrefix()
	{
		return PREFS_PLAYLIST_MANAGER_KEY_PREFIX;
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty path ends in ERROR_SAVING and an error broadcast with no playlist id.
	 */
	private void savePlaylist(Playlist playlist, String filepathAfterSave)
	{
		if (playlist == null || filepathAfterSave == null || "".equals(filepathAfterSave))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepathAfterSave, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistTask; onDestroy leaves it running while the status is SAVING.
			playlistTask = new Playlist.PlaylistLoader(playlist);

			if (playlistTask != null)
			{
				try
				{
					playlistTask.save(this, filepathAfterSave);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filepathAfterSave);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filepathAfterSave, null);
				}
			}
		}
	}
	
	/**
	 * The field and the stored preference are updated together, so the instance and the static
	 * readers agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREFS_PLAYLIST_MANAGER_STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filepathAfterSave)
	{
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_FILENAME, filepathAfterSave);

		broadcastManager.sendBroadcast(intent);
	}
	
	/*
	** Durably save the current status
	*/
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = 
	    		getSharedPreferences(PREFS_PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
	    
	    if (prefs != null)
	    {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries whatever status was set just before the call.
	 */
	private void broadcastError(String filepath, String playlistId)
	{
		// Broadcast an error
		Intent intent = new Intent();
		intent.setAction(Radio99677_PlaylistManager.INTENT_ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(Radio99677_PlaylistManager.INTENT_EXTRA_STATUS, status.name());
		if (filepath != null)
			intent.putExtra(INTENT_EXTRA_FILENAME, filepath);
		if (playlistId != null)
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone during a save so the file write can finish; a pending or running
	 * expander is cancelled either way.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			// Stop the TASK if it is running (but not if we are saving.)
			if (playlistTask != null)
			{
				if (playlistTask.isPending() || playlistTask.isRunning())
					playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// wrap up the EXPANDER if it is running
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests sent to this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService delivers queued intents here one at a time on its worker thread.
		if (intent != null) 
		{
			final String action = intent.getAction();

			if (INTENT_ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);

				String playlistFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				
				// Defaults to 24 hours when absent; createLoadIntent puts 0, which disables the
				// age check.
				long maxAltAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);

				if (playlistFilename == null || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(playlistFilename, maxAltAge);
					
					// Tested before the null check so a cancelled load reports CANCELLED_LOADING
					// rather than not-loaded; the expander test also reflects any earlier expand
					// request.
					if (cancelled || 
						(playlistTask != null && playlistTask.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (playlist == null) 
					{
						// Broadcast that the playlist could not be loaded.
						Intent msgIntent = new Intent();
						// Receivers learn the reason from the STATUS extra: NOT_FOUND, STALE or
						// ERROR_LOADING as set by loadPlaylist.
						msgIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						msgIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
						msgIntent.putExtra(INTENT_EXTRA_FILENAME, playlistFilename);
						
						broadcastManager.sendBroadcast(msgIntent);
					}
					else
					{
						if (playlist != null)
						{
							Intent msgIntent = new Intent();
							msgIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_LOADED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set the current playlist
							currentPlaylist = playlist;
							msgIntent.putExtra(INTENT_EXTRA_FILENAME, playlistFilename);
							msgIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(msgIntent);
							
						}
					}
				}
			}
			else if (INTENT_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// An expand needs a playlist already loaded or set; without one it fails with
				// ERROR_EXPANDING.
				Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistId = sourcePlaylist.id;
					boolean saveAfterExpand = false;
					
					// Each of these extras must name a string-array resource, since all four are
					// passed to getStringArray below.
					int files = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int description = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackType = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);

					String filepathAfterSave = intent.getStringExtra(INTENT_EXTRA_FILENAME);

					// A null filename also passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filepathAfterSave))
					{
						// Only save if there is a place to save to.
						saveAfterExpand = intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist playlist = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						// Returns at once, so none of the result branches below run.
						return;
					}
					else
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if (playlistExpander != null)
							{
								String resourceFile[] = resources.getStringArray(files);
								String resourceTitles[] = resources.getStringArray(titles);
								String resourceDescriptions[] = resources.getStringArray(description);
								String resourceTrackTypes[] = resources.getStringArray(trackType);

								// The expanded playlist keeps the source playlist's metadata, id
								// and folder.
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.category = sourcePlaylist.category;
								playlistExpander.language = sourcePlaylist.language;
								
								playlist = playlistExpander.expand(resourceFile, resourceTitles, resourceDescriptions, resourceTrackTypes).build();
							}
						}
					}

					// Cancellation during expansion wins over a built result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, which also replaces
						// currentPlaylist below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							// Broadcast that the playlist was expanded
							Intent msgIntent = new Intent();
							msgIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							msgIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(msgIntent);
						}
						
						// Save the new playlist?
						if (saveAfterExpand)
						{
							// Reads the same FILENAME extra again; savePlaylist may then change
							// the status from EXPANDED to SAVED or ERROR_SAVING.
							savePlaylist(playlist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (INTENT_ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again before writing, then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
			}
			else if (INTENT_ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}

	/*
	** This method runs on the main thread.
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The cancel takes effect here, before the intent is queued, so it can stop a request
		// already running on the worker thread. The intent is still passed to super and reaches
		// onHandleIntent, which ignores it.
		if (intent != null)
		{
			String action = intent.getAction();
			if (INTENT_ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (playlistTask != null)
				{
					playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				// Stopping the service leads to onDestroy, which cancels any remaining expander
				// and, unless saving, the loader.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);		
	}

}
