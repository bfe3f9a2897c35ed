/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast under the shared action prefix. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can query
 * progress through the static readStatus helpers without binding to the service. A LOAD reads a
 * file through a PlaylistLoader and checks its age. An EXPAND builds a fuller playlist from four
 * string-array resources using the static current playlist and can then save it. CANCEL is acted
 * on in onStartCommand on the main thread, through flags and loader or expander state that the
 * worker thread checks.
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
 * Item playlist service. 
 */
public class Radio99685_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; set after a successful load or expand, and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last status set; volatile because the worker thread writes it while
	 * onDestroy reads it on the main thread; error broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true, by a CANCEL, so any LOAD or EXPAND handled later by the same instance
	 * is reported as cancelled.
	 */
	private volatile boolean cancelRequested = false;
	/**
	 * Holds whichever loader last ran, for loading or for saving, so the main thread can mark it
	 * CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;

	/**
	 * Assigned in onCreate; every broadcast method depends on it.
	 */
	private LocalBroadcastManager broadcastManager = null;
	

	
	
	
	public Radio99685_PlaylistManager() {
		// The name given to IntentService names its worker thread.
		super("Radio99685_PlaylistManager");
	}
	
	
	
	/**
	 * Creates an intent that starts a playlist load.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
			null, context, Radio99685_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", playlistFilename);
		// A max age of 0 makes loadPlaylist accept a playlist of any age; leaving the extra out
		// would give onHandleIntent's one-day default instead.
		long maxAgeMilliSecs = 0;
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliSecs);
		return intent;
		
		
	}
	
	
	
	/**
	 * @param maxAgeMilliSecs if &lt;=0, any playlist is acceptable, else it
	 * must be no older than that
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		boolean playlistLoaded = false;
		Playlist playlist = null;
		// Stored in the field before load starts, so a CANCEL arriving on the main thread can
		// reach this loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before loading, so age is measured from when the load began.
				long nowMilliSecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (!(       playlistLoader.isCancelled() == true
						|| playlistLoader.hasFailed() == true)) {
					
					// Example: timestamp 1000 and now 5000 give age 4000, accepted under a limit
					// of 3600000; a timestamp later than now gives a negative age, accepted only
					// when there is no limit.
					long ageMilliSecs = nowMilliSecs - playlistLoader.timestamp;
					
					if (maxAgeMilliSecs <=0 || 
						(ageMilliSecs >=0 && (ageMilliSecs <= maxAgeMilliSecs))) {
						//Playlist is either fresh enough
						//or any one will do.
						playlistLoaded = true;
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						playlistLoaded = false;
						// Returning null with STALE makes onHandleIntent send PLAYLIST_NOT_LOADED
						// carrying STALE.
						setStatus(PlaylistStatus.STALE);
					}
					

				}
				else if (playlistLoader.hasFailed() == true) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlistLoaded = false;
				// A missing file gets its own NOT_FOUND status, apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				playlistLoaded = false;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		// Null when the load failed, was stale or was cancelled. On cancel no status is set here,
		// so it stays LOADING.
		return (playlistLoaded == true ? playlist : null);
	}
	
	
	
	
	
	/**
	 * Reads the same preferences file that saveStatus writes, so any component can see the
	 * worker's progress; gives UNKNOWN if no status was ever stored, and valueOf throws
	 * IllegalArgumentException if the stored text is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
				"com.ixlevan.usanews.Radio99685.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				String statusStr = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}				
		}
				
		return status; 
	}
	
	
	
	
	
	/**
	 * Prefix shared by every action this service accepts and every broadcast it sends.
	 */
	public static String getActionPrefix() { return "com.ixlevan.usanews.Radio99685.PlaylistManager."; }

	
	
	
	/**
	 * Lets other components choose the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without touching a loader; a save that throws IOException ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			boolean playlistSaved = false;
			// Replacing the field means onDestroy sees this saving loader and, while status is
			// SAVING, leaves it uncancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				playlistSaved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
            catch (IOException e) {
                e.printStackTrace();
                playlistSaved = false;
            }
		}

		if (playlistSaved != true) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
			
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	
	
	
	/**
	 * Writes both copies so the field and the persisted value read by the static helpers stay
	 * equal.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	
	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	
	
	
	
	
	private void saveStatus(String preferenceKey, PlaylistStatus status) {

		final SharedPreferences sharedPref = getSharedPreferences("com.ixlevan.usanews.Radio99685.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPref != null) {
			final SharedPreferences.Editor editor = sharedPref.edit();
			
			if (editor != null) {
				editor.putString(preferenceKey, status.name());
				// commit writes synchronously, so the status is stored before the worker moves on
				// to the next step.
				editor.commit();
			}
		}
	}

	
	
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, which is why each caller sets the status before calling
        // this.
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}
	
	
	
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	
	

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Checks the persisted status, not the instance field, so it works without a service
		// instance.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	
	
	/** 
	 * Called by the system when the service is first created.
	 */
	@Override public void onCreate() {
		super.onCreate();
		
		// Must run before any intent is handled, since every broadcast goes through this manager.
		broadcastManager  = LocalBroadcastManager.getInstance(this);
		
	}

	
	
	
	@Override
	public void onDestroy() {
		// A loader is left alone while SAVING, so a save under way runs to completion.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null 
				&& (playlistLoader.isRunning() == true || playlistLoader.isPending() == true)) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null 
				&& (playlistExpander.isRunning() == true || playlistExpander.isPending() == true)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	
	
	
	/**
	 * Called by the system every time a client explicitly starts the service
	 * by calling startService(Intent), providing the arguments it supplied and
	 * a unique integer token representing the start request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect at once instead of waiting behind queued work; the intent is still passed to
		// super and later reaches onHandleIntent, where it does nothing.
		final String action = intent.getAction();
		
		if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			cancelRequested = true;
			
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
	
	
	
	
	
	/**
	 * Handles the load, expand and save actions on the service's worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored before anything else, so observers see the load as in
				// progress.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				final long maxAgeMilliSecs = intent.getLongExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L); //1 day
				
				if (filename != null && "".equals(filename) != true) {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Cancellation takes precedence over a loaded playlist, giving
					// CANCELLED_LOADING and an error broadcast.
					if (cancelRequested == true 
							|| (playlistLoader != null 
							&& playlistLoader.isCancelled() == true)
							|| (playlistExpander != null
							&& playlistExpander.isCancelled() == true)) {
						//cancel was requested or the loader or expander was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					}
					else if (playlist != null) { //playlist was loaded successfully
						
						if (playlist != null) {
							
							//Broadcast
							
							Intent broadcast = new Intent();
					        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        //Also keep it as the current playlist.
					        currentPlaylist = playlist;
					        broadcast.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
					        broadcast.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        broadcastManager.sendBroadcast(broadcast);
						}
					}
					else { //Playlist load failed
						Intent broadcast = new Intent();
				        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        // At this point status is STALE, NOT_FOUND or ERROR_LOADING, or still
				        // LOADING when the loader was cancelled without a cancel flag.
				        broadcast.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
				        
				        broadcast.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
				        broadcastManager.sendBroadcast(broadcast);
					}

				}
				else {
					// A null or empty filename is reported as ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				
				if (playlist != null) {
				final String playlistId = playlist.id;
				// Each of the four ids must name a string-array resource; a missing extra gives 0,
				// which getStringArray rejects with Resources.NotFoundException.
				final int filesResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(("com.ixlevan.usanews.PlaylistManager.extra.FILENAME"));
				// A null filename passes the empty test, since "".equals(null) is false;
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterLoading = !"".equals(filename) && intent.getBooleanExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// Checked before any resources are read, so a cancelled expand does no work.
				if (cancelRequested == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					playlist = null;
					return;
				}
				else if (playlist != null) {
				
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so a CANCEL on the main thread can cancel this
                        // expander.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander constructor takes only id and folder, so the other
                            // metadata is copied across here.
                            playlistExpander.category = playlist.category;
                            playlistExpander.author = playlist.author;
                            playlistExpander.description = playlist.description;
                            playlistExpander.language = playlist.language;
                            // The built playlist replaces the current one in this method; metadata
                            // set above carries over into it.
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else playlist = null;
                    }
                    else playlist = null;
					
				}

				// Checked after expanding, so a cancel during expand discards the built playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					//Expansion was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
										
				}
				else if (playlist != null) { //playlist expansion ok, broadcast
					
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told before the broadcast and before any save.
					AudioService.onPlaylistExpanded(playlist);
					
					//Broadcast
					if (playlist != null) {
						
						Intent broadcast = new Intent();
				        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        //Also keep it as the current playlist.
				        currentPlaylist = playlist;
				        broadcast.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				        broadcastManager.sendBroadcast(broadcast);
					}


					if (saveAfterLoading) {
						// Saving moves status on through SAVING to SAVED or ERROR_SAVING,
						// replacing EXPANDED.
						savePlaylist(playlist, filename);
					}				


				
				}
				else {
					//Expanding failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				}
				else { //playlist==null going in
					// Without a current playlist nothing can be expanded, so neither a filename
					// nor an id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				//Handled by onStartCommand()
			}
		}
		
		
	}

	
	
	
}
