/*
 * Runs a background service that loads, expands and saves playlists one request at a time on its
 * worker thread, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can poll
 * it through the static read helpers. A loaded or expanded playlist becomes the static current
 * playlist just before its broadcast goes out, and EXPAND and SAVE work from that playlist, so a
 * LOAD or a setCurrentPlaylist call must come first. CANCEL is handled as soon as it arrives
 * rather than queued, and flags the worker and the active loader or expander so the running
 * request stops early.
 */
package com.ixlevan.usanews;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio99691_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file that holds the persisted status; readStatus opens the same name, so
     * both must stay equal.
     */
    private static final String LOADING_PREFERENCES_NAME = "com.ixlevan.usanews.Radio99691.PlaylistManager";
    /**
     * Only getPreferencesName returns this; the status file uses LOADING_PREFERENCES_NAME, which
     * differs by the trailing dot.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.ixlevan.usanews.Radio99691.PlaylistManager.";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * broadcasts also copy its name into their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set once by CANCEL and checked by the worker between steps of LOAD and EXPAND.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader and expander references are kept so CANCEL and onDestroy can stop whichever job is
	 * running; each load, save or expand replaces them.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with the rest of the app
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio99691_PlaylistManager() {
        super("Radio99691_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this in-process manager, so it must exist before
        // onHandleIntent runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is caught here on the main thread because queued intents reach onHandleIntent
            // only one at a time, after the running one ends. The CANCEL intent is still queued by
            // super.onStartCommand, but onHandleIntent matches no branch for it.
            if ("com.ixlevan.usanews.Radio99691.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;
    			if (playlistLoader != null)
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (playlistExpander != null)
    				playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not cut a save
		// short.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so it is ignored.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ("com.ixlevan.usanews.Radio99691.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
            // With no extra the maximum age is 86400000 ms, which is 24 hours; createLoadIntent
            // passes 0, which turns the age check off.
            final long expiredMs = intent.getLongExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)){
	            setStatus(PlaylistStatus.ERROR_LOADING);
		        broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, expiredMs);
			// loadPlaylist returns null on cancel without setting a status, so the cancel case is
			// turned into CANCELLED_LOADING here before the result is used.
			if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()){
    		    setStatus(PlaylistStatus.CANCELLED_LOADING);
		        broadcastError(filename, null);
	        	return;
	        }
			// When the playlist is null, status gives the reason: STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist != null)
				broadcastPlaylistLoaded(playlist, filename);
			else {
	            // The not-loaded broadcast carries the status name, so receivers can tell STALE,
	            // NOT_FOUND and ERROR_LOADING apart.
	            final Intent loadedIntent = new Intent();
	            loadedIntent.setAction("com.ixlevan.usanews.Radio99691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            loadedIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
	            loadedIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
	            broadcastManager.sendBroadcast(loadedIntent);
			}
        } else if ("com.ixlevan.usanews.Radio99691.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// The static is read once, so a later setCurrentPlaylist cannot change the playlist
			// mid-expansion.
			final Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
		        broadcastError(null, null);
	        	return;
			}
			final String oldPlaylistId = oldPlaylist.id;
			final int filesResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        	final String filename = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
        	// An empty filename turns saving off, while a null one passes here and is then
        	// rejected by savePlaylist with ERROR_SAVING.
        	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled){
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        broadcastError(null, oldPlaylistId);
	        	return;
	        } else {
				final Resources resources = getResources();
				if (resources != null) {
					// The expander starts from the old playlist's id and folder, and the four
					// assignments below copy its metadata onto it.
					playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
					if (playlistExpander != null) {
						// The four resource arrays go to expand in this order: files, titles,
						// descriptions, track types.
						final String[] filesToLoad = resources.getStringArray(filesResId);
						final String[] titlesToApply = resources.getStringArray(titlesResId);
						final String[] descriptionsToApply = resources.getStringArray(descriptionsResId);
						final String[] trackTypesToApply = resources.getStringArray(trackTypesResId);
						playlistExpander.author = 	oldPlaylist.author;
						playlistExpander.language = 	oldPlaylist.language;
						playlistExpander.description = 	oldPlaylist.description;
						playlistExpander.category = 	oldPlaylist.category;
						playlist = playlistExpander.expand(
							filesToLoad, 
							titlesToApply, 
							descriptionsToApply, 
							trackTypesToApply
						).build();
					}
				}
			}
    		// Cancel is tested before success, so a cancelled expansion broadcasts an error even
    		// if a playlist was built.
    		if (playlistExpander != null && playlistExpander.isCancelled()){
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        broadcastError(null, oldPlaylistId);
	        	return;
	        } else if (playlist != null){
	            setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist before the broadcast replaces
				// currentPlaylist.
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
        		// The save runs after the broadcast has already made the expanded playlist
        		// current.
        		if (saveAfterExpanding)
					savePlaylist(playlist, filename);
	        } else {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
		        broadcastError(null, oldPlaylistId);
	        }
        } else if ("com.ixlevan.usanews.Radio99691.PlaylistManager.action.SAVE".equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Saves whatever playlist is current at this moment; a null playlist or a missing
        	// filename ends in ERROR_SAVING.
        	savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME"));
        }
    }

    /**
     * Returns null on cancel, failure, stale data, missing file or IO error. Status records which
     * of these happened, except cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
			try {
		    	// The time is taken before loading, so age is measured from the start of the
		    	// request.
		    	final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return playlist;
	        	final long elapsed = now - playlistLoader.timestamp;
		        // Example: with maxAgeMillis 86400000 and a timestamp 25 hours before now, elapsed
		        // is 90000000, which is greater, so the result is STALE. A negative elapsed,
		        // meaning a timestamp in the future, is stale as well.
		        if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)){
		            setStatus(PlaylistStatus.STALE);
					return playlist;
		        }
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the loaded playlist before broadcastPlaylistLoaded makes
				// it the current one.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
	            e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
			return; 
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces the stored reference while status is SAVING, which keeps
		// onDestroy from cancelling it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null)
			try {
				if (false) throw (new IOException()); 	// cheap trick to prevent compilation error
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
	            e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
		        broadcastError(filename, null);
			}
    }
    
    /**
     * Every status change goes through here, so the field and the persisted value stay in step.
     */
    private void setStatus(PlaylistStatus aStatus){
    	status = aStatus;
    	saveStatus(KEY_STATUS, aStatus);
    }

    private void saveStatus(String key, PlaylistStatus value){
		final SharedPreferences prefs = getSharedPreferences(LOADING_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// any broadcast that follows.
				editor.commit();
			}
		}
    }

    /**
     * The status name is always attached; the filename and playlist id are added only when
     * non-null, since load errors pass a filename and expand errors pass an id.
     */
    private void broadcastError(String filename, String playlistId){
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlevan.usanews.Radio99691.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	errorIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
	        errorIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist == null)
    		return;
        final Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.ixlevan.usanews.Radio99691.PlaylistManager.broadcast.PLAYLIST_LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist becomes current before sending, so receivers that call getCurrentPlaylist
		// see the new one.
		setCurrentPlaylist(playlist);
		loadedIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
		loadedIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction("com.ixlevan.usanews.Radio99691.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null)
    		return;
        final Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.ixlevan.usanews.Radio99691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        expandedIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(expandedIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(LOADING_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
    		result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus loadingStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading too.
        return loadingStatus == PlaylistStatus.LOADING || loadingStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadingStatus = readStatus(contextWrapper);
        return loadingStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus loadingStatus = readStatus(contextWrapper);
        // True for SAVING and also for EXPANDING, the state an EXPAND with SAVE_AFTER_EXPANDING
        // passes through before it saves.
        return loadingStatus == PlaylistStatus.SAVING || loadingStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99691.PlaylistManager.action.LOAD", null, context, Radio99691_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 skips the staleness check in loadPlaylist, so any readable file is
        // accepted.
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getPreferencesName() {
        return PLAYLIST_MANAGER_PREFIX;
    }

}
