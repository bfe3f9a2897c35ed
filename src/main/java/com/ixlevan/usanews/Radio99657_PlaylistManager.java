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
 * This class is used to load and save playlists, and to keep track of the currently loaded playlist.
 * Use the createLoadIntent() method to get the Intent with which to start loading. You can use the static getStatus() method to get the current status. 
 * Other commands can be called by starting the service with an Intent with one of the custom actions defined below. 
 * When loading, expanding or saving is finished, the service sends an intent via the local broadcast manager that contains the current status and relevant identifiers. 
 * You can then fetch the newly created playlist from this service with its getCurrentPlaylist() method.
 */
public class Radio99657_PlaylistManager extends IntentService {
	public static final String Radio99657ACTION_LOAD              = "com.ixlevan.usanews.Radio99657.PlaylistManager.action.LOAD";
	public static final String Radio99657ACTION_CANCEL            = "com.ixlevan.usanews.Radio99657.PlaylistManager.action.CANCEL";
	public static final String Radio99657ACTION_EXPAND            = "com.ixlevan.usanews.Radio99657.PlaylistManager.action.EXPAND";
	public static final String Radio99657ACTION_SAVE              = "com.ixlevan.usanews.Radio99657.PlaylistManager.action.SAVE";
	public static final String Radio99657BROADCAST_PLAYLIST_LOADED             = "com.ixlevan.usanews.Radio99657.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String Radio99657BROADCAST_PLAYLIST_NOT_LOADED         = "com.ixlevan.usanews.Radio99657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String Radio99657BROADCAST_PLAYLIST_EXPANDED           = "com.ixlevan.usanews.Radio99657.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String Radio99657BROADCAST_PLAYLIST_SAVED              = "com.ixlevan.usanews.Radio99657.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String Radio99657BROADCAST_ERROR               = "com.ixlevan.usanews.Radio99657.PlaylistManager.broadcast.ERROR";
	
	// The filename when an Intent for loading a playlist is sent.
	public static final String Radio99657EXTRA_FILENAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
	// The id of a string array resource containing the files for the items in a playlist.
	public static final String Radio99657EXTRA_FILES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
	// The id of a string array resource containing the titles for the items in a playlist.
	public static final String Radio99657EXTRA_TITLES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
	// The id of a string array resource containing the descriptions for the items in a playlist.
	public static final String Radio99657EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// The id of a string array resource containing the track types for the items in a playlist.
	public static final String Radio99657EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Boolean. Flag whether the playlist should be saved after expanding it. 
	public static final String Radio99657EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// The current status of the service.
	public static final String Radio99657EXTRA_STATUS = "com.ixlevan.usanews.PlaylistManager.extra.STATUS";
	// Milliseconds. If a cached playlist is older than this, it is not used. 
	public static final String Radio99657EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// The unique id of a playlist.  
	public static final String Radio99657EXTRA_PLAYLIST_ID = "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";

	// Name of the shared preferences in which the status is kept.
	private static final String PREFERENCES_NAME = "com.ixlevan.usanews.Radio99657.PlaylistManager";
	// Preference key of the last known status.
	private static final String PREFERENCE_STATUS = "STATUS";

	// The Playlist currently loaded in the app. 
	private static Playlist currentPlaylist;
	// When loading or saving a playlist, this is the object that does that.  
    private volatile Playlist.PlaylistLoader loader;
	// Boolean. Flag to cancel loading or expanding.
	private volatile boolean cancelled;
	// The component used to send Intent messages in the app.
	private LocalBroadcastManager broadcastManager;
	// The last known status of the service. 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Used to automatically create a track list for radio station.
	private volatile Playlist.PlaylistExpander expander;
	
	public Radio99657_PlaylistManager() {
        super("Radio99657_PlaylistManager");
	}

	/**
	 * Create an Intent for starting the loading of a playlist with this service. 
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio99657ACTION_LOAD, null, context, Radio99657_PlaylistManager.class);	
		intent.putExtra(Radio99657EXTRA_FILENAME, filename);
		intent.putExtra(Radio99657EXTRA_MAX_AGE_MILLISECS, 0L);	// A max age of 0 accepts a cached playlist of any age.
		return intent;
	}

	/**
	 * Loads the playlist from the given filename.
	 * @param filename
	 * @return A Playlist object. Null if the cached playlist is stale, or there was an error loading.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		if ((loader = new Playlist.PlaylistLoader()) == null) {
			return result;
		}
		try {
			// The time is taken before reading, so the time spent reading does not count toward
			// the playlist's age.
			long nowMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {	// Only use what was read if reading was neither cancelled nor failed.
				long playlistAgeMillis = nowMillis - loader.timestamp;
				// A max age of one day (86400000) with a playlist written 90000000 ms ago rejects
				// it as STALE. A timestamp later than now gives a negative age, which is also
				// rejected unless the max age is 0 or less.
				if (maxAgeMillis <= 0L || (playlistAgeMillis >= 0L && playlistAgeMillis <= maxAgeMillis)) {	// A max age of 0 or less accepts a playlist of any age.
					result = loader.getPlaylist(this);
					status = PlaylistStatus.FRESH;
					saveStatus(PREFERENCE_STATUS, status);
					AudioService.onPlaylistLoaded(result);
				}
				else {	// The cached playlist is too old, so it is not used.
					status = PlaylistStatus.STALE;
					saveStatus(PREFERENCE_STATUS, status);
				}
			}
			else if (!loader.isCancelled()) {	// Reading failed without an exception.
				status = PlaylistStatus.ERROR_LOADING;
				saveStatus(PREFERENCE_STATUS, status);
			}
		} 
		catch (FileNotFoundException e) {
			status = PlaylistStatus.NOT_FOUND;
			saveStatus(PREFERENCE_STATUS, status);
		}
		catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
			saveStatus(PREFERENCE_STATUS, status);
		}
		return result;
	}

	/**
	 * Get the last known status of the Radio99657_PlaylistManager service.
	 * @param context
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Read from preferences rather than the instance field, so static callers that have no
		// service instance still get the last stored status.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCE_STATUS)) {
				// The stored string must be the name of a PlaylistStatus constant. saveStatus()
				// always writes value.name().
				result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name())); 
			}
		}
		return result;
	}

	public static String getPrefix() {
		// This matches the start of the action and broadcast names above, but not the extra names,
		// which omit "Radio99657.".
		return "com.ixlevan.usanews.Radio99657.PlaylistManager.";
	}

	/**
	 * Set the current playlist.
	 * @param value
	 */
	static void setCurrentPlaylist(Playlist value) {
		// Static, so the playlist is shared by all instances and is kept after the service is
		// destroyed while the process lives.
		currentPlaylist = value;
	}

	/**
	 * Saves the given playlist to the given filename.
	 * @param value
	 * @param filename
	 */
	private void savePlaylist(Playlist value, String filename) {
		// Null and empty filenames are rejected before any status change to SAVING.
		if (value == null || filename == null || "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
			saveStatus(PREFERENCE_STATUS, status);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING); 
			// Stored in the loader field so onDestroy() can find it. The SAVING status set above
			// keeps it from being cancelled.
			if ((loader = new Playlist.PlaylistLoader(value)) == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} 
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_SAVING;
				saveStatus(PREFERENCE_STATUS, status);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFERENCE_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio99657BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio99657EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String extraName, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(extraName, value.name());
				// commit() writes synchronously, so getStatus() called right after this returns
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio99657BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so receivers convert it back with
		// PlaylistStatus.valueOf().
		broadcastIntent.putExtra(Radio99657EXTRA_STATUS, status.name()); 
		if (filename != null) {
			broadcastIntent.putExtra(Radio99657EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(Radio99657EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return Radio99657_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a pending or running load, but let a save finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio99657ACTION_LOAD.equals(action)) {	
				setStatus(PlaylistStatus.LOADING); 
				String filename = intent.getStringExtra(Radio99657EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillis = intent.getLongExtra(Radio99657EXTRA_MAX_AGE_MILLISECS, 86400000L);	
				if (filename == null || "".equals(filename)) {
					status = PlaylistStatus.ERROR_LOADING;
					saveStatus(PREFERENCE_STATUS, status);
					broadcastError(filename, null);
					return;
				}

				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis); 

				// The Cancel action sets these flags from onStartCommand() on the main thread
				// while this runs on the worker thread, which is why the fields are volatile. A
				// cancel that arrives during loadPlaylist() overrides whatever it returned.
				if (cancelled 
						|| ((loader != null && loader.isCancelled()) 
								|| (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio99657BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so that receivers calling getCurrentPlaylist()
							// get this playlist. FRESH was already stored in loadPlaylist().
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(Radio99657EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Radio99657EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// A null result with no cancel covers STALE, NOT_FOUND and ERROR_LOADING.
						// The status extra tells receivers which one it was.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio99657BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Radio99657EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Radio99657EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} 
			else if (Radio99657ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING); 
				Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist == null) {
					status = PlaylistStatus.ERROR_EXPANDING;
					saveStatus(PREFERENCE_STATUS, status);
					broadcastError(null, null);
					return;
				}
				String templatePlaylistId = templatePlaylist.id;
				int filesId = intent.getIntExtra(Radio99657EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(Radio99657EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(Radio99657EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(Radio99657EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Radio99657EXTRA_FILENAME);
				// Only an empty filename is excluded here. A null filename still sets the flag,
				// and savePlaylist() then reports ERROR_SAVING.
				boolean saveAfterExpanding = intent.getBooleanExtra(Radio99657EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templatePlaylist.id);
					return;
				}
				else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.folder);	// Do it here, so that it can be cancelled on Destroy. 
						if (expander != null) {
							// getStringArray() throws Resources.NotFoundException for an id that
							// does not exist, and the default of 0 is never a valid id. All four
							// resource id extras must be supplied with an Expand intent.
							String[] files          = resources.getStringArray(filesId); 
							String[] titles         = resources.getStringArray(titlesId);
							String[] descriptions   = resources.getStringArray(descriptionsId);
							String[] trackTypes     = resources.getStringArray(trackTypesId);
							// Copy the template playlist properties.
							expander.description = templatePlaylist.description;
							expander.author = templatePlaylist.author;
							expander.category = templatePlaylist.category;
							expander.language = templatePlaylist.language;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templatePlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					// The status is stored before broadcasting, so a receiver that calls
					// getStatus() already sees EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio99657BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers that call
						// getCurrentPlaylist() get the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(Radio99657EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the Expanded broadcast and moves the status on to SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					status = PlaylistStatus.ERROR_EXPANDING;
					saveStatus(PREFERENCE_STATUS, status);
					broadcastError(null, templatePlaylistId);
				}
			}
			else if (Radio99657ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING); 
				String filename = intent.getStringExtra(Radio99657EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (Radio99657ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Radio99657ACTION_CANCEL.equals(action)) {
				cancelled = true;	// Stop pending and running work. 
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() with no start id stops the service even if other intents are queued,
				// and onDestroy() then cancels whatever is still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
