/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to in-app listeners through local broadcasts. Callers send intents such as
 * the one from createLoadIntent. onHandleIntent dispatches on the action, drives a
 * Playlist.PlaylistLoader or Playlist.PlaylistExpander, and stores the result in a static current
 * playlist that outlives the service instance. Each status change goes both to a volatile field
 * and to private shared preferences, so the static readStatus helpers can report progress to other
 * components. A cancel intent is acted on at once in onStartCommand instead of waiting behind
 * queued work.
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

public class Radio99694_PlaylistManager extends IntentService

{

	/**
	 * Actions of the broadcasts sent through the local broadcast manager; receivers must register
	 * for these exact strings.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usanews.Radio99694.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usanews.Radio99694.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usanews.Radio99694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usanews.Radio99694.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.ixlevan.usanews.Radio99694.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by incoming request intents and outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.ixlevan.usanews.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_LOAD = "com.ixlevan.usanews.Radio99694.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.ixlevan.usanews.Radio99694.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.ixlevan.usanews.Radio99694.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.ixlevan.usanews.Radio99694.PlaylistManager.action.CANCEL";

	/**
	 * Preferences file holding the last status; readStatus and saveStatusPreference must both use
	 * this name.
	 */
	private static final String PREFS_NAME = "com.ixlevan.usanews.Radio99694.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the last loaded or expanded playlist survives across service instances; the
	 * expand and save actions read it, so a load or expansion must have set it first.
	 */
	private static Playlist currentPlaylist;

	public static String getPreferencesName() { return "com.ixlevan.usanews.Radio99694.PlaylistManager."; }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * Builds a load request whose zero max age makes loadPlaylist accept the file whatever its
	 * timestamp, unlike the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio99694_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Magic number 0 means "don't check age of playlist"
		
		return intent;
	}

	
	/**
	 * Returns UNKNOWN when the key was never written; Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(STATUS_PREF_KEY)) {
			
			String statusName = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	
	/**
	 * These helpers re-read preferences rather than the instance field, so callers need no
	 * reference to a running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = Radio99694_PlaylistManager.readStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = Radio99694_PlaylistManager.readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = Radio99694_PlaylistManager.readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}



	public Radio99694_PlaylistManager() {
		
		super("Radio99694_PlaylistManager");
		
		// Starting at UNKNOWN lets broadcastError call status.name() before any setStatus.
		status = PlaylistStatus.UNKNOWN;

	}
	
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}
	
	
	@Override
	public void onDestroy() {
		
		// A loader still running or pending is marked cancelled unless a save is in progress, so a
		// save is not interrupted; the expander is cancelled either way.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
			
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			String action = intent.getAction();
			
			// Handled here because IntentService would otherwise queue the cancel behind the
			// running job; setting the flag and marking the loader and expander lets the worker
			// thread see it. The intent still goes to super, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				
				if (playlistLoader != null) {
					
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
		
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {

			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// Default max age is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty file name skips loading and reports ERROR_LOADING.
				if ((fileName != null) && !"".equals(fileName)) {
				
					playlist = loadPlaylist(fileName, maxAgeMillis);
					
					// Cancellation is checked after loading returns, so even a loaded playlist is
					// reported as CANCELLED_LOADING and not made current.
					if ( cancelled ||
							((playlistLoader != null) && playlistLoader.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled()) ) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(fileName, null);
					}
					
					else if (playlist != null) {
						
						if (playlist != null) {
							
							Intent outIntent = new Intent();
							
							outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							// Made current before broadcasting, so receivers calling
							// getCurrentPlaylist see the new list.
							setCurrentPlaylist(playlist);
							
							outIntent.putExtra(EXTRA_FILENAME, fileName);
							outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(outIntent);
						}
					}
					else {
						
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						outIntent.putExtra(EXTRA_STATUS, status.name());
						outIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(outIntent);						
					}
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				
				String playlistId = null;
				
				// Expansion builds on the current playlist; with none, the outer else reports
				// ERROR_EXPANDING with no playlist id.
				Playlist baseList = Radio99694_PlaylistManager.getCurrentPlaylist();
				
				if (baseList != null) {
					
					playlistId = baseList.id;
					
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean saveAfterExpanding = false;
					
					// Only an empty string forces the flag off; with a null name the flag is still
					// read and savePlaylist later rejects the name with ERROR_SAVING.
					if (!"".equals(fileName)) {
						
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, baseList.id);
						return;
					}
					else if (baseList != null) {
						
						Resources res = getResources();
						
						if (res != null) {
							
							// The expander takes the base list's id and folder, and the lines
							// below copy its description, author, category and language so the
							// expanded list keeps them.
							playlistExpander = new Playlist.PlaylistExpander(baseList.id, baseList.folder);
							
							if (playlistExpander != null) {
								
								// The four arrays are looked up from the intent's resource ids and
								// passed to expand in this order: files, titles, descriptions,
								// track types.
								String[] resourceArray = res.getStringArray(filesResId);
			
								String[] titles = res.getStringArray(titlesResId);
								
								String[] descriptions = res.getStringArray(descriptionsResId);
			
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								playlistExpander.description = (baseList.description);
								playlistExpander.author = (baseList.author);
								playlistExpander.category = (baseList.category);
								playlistExpander.language = (baseList.language);
								
								playlist = playlistExpander.expand(resourceArray, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins over a built playlist, which is then dropped.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						
						// Order: status EXPANDED, AudioService notified, current playlist
						// replaced, broadcast sent, then an optional save that moves status on to
						// SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded list, not the base one.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							
							Intent outIntent = new Intent();
							
							outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							setCurrentPlaylist(playlist);
							
							outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(outIntent);
						}
						
						if (saveAfterExpanding) {

							savePlaylist(playlist, fileName);
						}
					}
					else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,  null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
	
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(Radio99694_PlaylistManager.getCurrentPlaylist(), fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
			
				// This is handled in onStartCommand
			}
		}
	}
		
	/**
	 * Stores the loader in the field so the cancel paths can reach it. Age is measured from the
	 * time taken before load starts. Example: with maxAgeMillis 86400000 and a timestamp 90000000
	 * ms earlier, timeDiff exceeds the limit, status becomes STALE and null is returned. A
	 * timestamp later than now gives a negative timeDiff, which is also STALE unless maxAgeMillis
	 * is 0 or less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {

			try {
				
				long currentTime = System.currentTimeMillis();
				
				playlistLoader.load(this, fileName);

				// If the loader was cancelled without failing, status stays LOADING and null is
				// returned; the caller detects the cancellation itself.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					
					long timeDiff = currentTime - playlistLoader.timestamp;
					
					if ((maxAgeMillis <= 0) || ((timeDiff >= 0) && (timeDiff <= maxAgeMillis))) {
				
						// Only a playlist within the age limit is built and handed to
						// AudioService.
						playlist = playlistLoader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
			
				// FileNotFoundException extends IOException, so this catch must come first to
				// report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	/**
	 * Replaces playlistLoader with one wrapping the playlist, and status is SAVING while it runs,
	 * so onDestroy leaves it alone. Success returns early; a null playlist, null or empty name, or
	 * IOException all fall through to ERROR_SAVING and an error broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null) {
				
				try {
					
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					
					return;
				}
				catch (IOException e) {
					
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(fileName, null);		
	}
	
	
	/**
	 * Keeps the field and the stored preference in step; broadcasts report the field.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		saveStatusPreference(STATUS_PREF_KEY, status);
	}

	
	private void saveStatusPreference(String statusKey, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				editor.putString(statusKey, status.name());
				
				// commit writes synchronously, so the stored status is current before the worker
				// thread sends the next broadcast.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The saved broadcast carries only the file name.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		
		Intent outIntent = new Intent();
		
		outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_FILENAME,  fileName);
		
		broadcastManager.sendBroadcast(outIntent);
	}

	
	/**
	 * The status extra carries the reason, so callers must call setStatus before this; file name
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		
		Intent outIntent = new Intent();
		
		outIntent.setAction(BROADCAST_ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null) {
			
			outIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if (playlistId != null) {
			
			outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(outIntent);
	}
	
}
