package com.ixlevan.usanews;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Handles loading / saving / expanding Playlists in a
 * worker thread so the main UI thread is not locked.
 * Status info is stored in preferences so another thread
 * (the main UI thread, typically) can know what is going on.
 * Results are reported through local broadcasts (the requesting
 * component must be registered to receive them).
 */
public class Radio99675_PlaylistManager extends IntentService {
    /**
     * Shared across service instances and callers. Set by setCurrentPlaylist and by the loaded and
     * expanded broadcasts. ACTION_EXPAND and ACTION_SAVE read it, so they act on whatever was
     * stored last.
     */
    private static Playlist lastPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Name prefix of this service.
     */
    public static String getPrefsName() { return "com.ixlevan.usanews.Radio99675.PlaylistManager."; }
    public static final String ACTION_LOAD = "com.ixlevan.usanews.Radio99675.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ixlevan.usanews.Radio99675.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.ixlevan.usanews.Radio99675.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.ixlevan.usanews.Radio99675.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_STATUS = "com.ixlevan.usanews.PlaylistManager.extra.STATUS";
    /** expires in 24 hours, by default (used for loading only) */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** indicates that a Playlist should be saved after expanding (only works if EXTRA_FILENAME is set) */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.ixlevan.usanews.Radio99675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED
            = "com.ixlevan.usanews.Radio99675.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.ixlevan.usanews.Radio99675.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED
            = "com.ixlevan.usanews.Radio99675.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR
            = "com.ixlevan.usanews.Radio99675.PlaylistManager.broadcast.ERROR";

    /**
     * Kept in memory as well as in preferences, because the error and not-loaded broadcasts send
     * this value. updateStatus must therefore run before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. It is never reset, so once set, every later LOAD or EXPAND handled
     * by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates an intent that loads the given playlist file, with no max age
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio99675_PlaylistManager.class);
        intent.putExtra(Radio99675_PlaylistManager.EXTRA_FILENAME, filename);
        // 0 disables the age check, so a loaded file is never reported STALE. Without this extra,
        // onHandleIntent uses 86400000 ms (24 * 60 * 60 * 1000).
        intent.putExtra(Radio99675_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    } // createLoadIntent

   /**
     * Gets the last loaded or expanded playlist
     * @return current (recently loaded) Playlist object (or null)
     */
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    } // getCurrentPlaylist

    /**
     * Sets the current playlist (to something that was loaded
     * from a different thread, presumably)
     * @param playlist the Playlist to set
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    } // setCurrentPlaylist

    /**
     * Looks up the last status in shared preferences; if not found,
     * returns PlaylistStatus.UNKNOWN
     * @return last reported status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key must match the ones storeStatus writes.
        SharedPreferences loadedPrefs = context.getSharedPreferences("com.ixlevan.usanews.Radio99675.PlaylistManager", Context.MODE_PRIVATE);
        if (loadedPrefs != null && loadedPrefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name, for example after a constant is renamed.
            retVal = PlaylistStatus.valueOf(loadedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    } // getStatus

    /**
     * Returns true if the last reported status is "Expanding";
     * false otherwise
     * @return true if the last reported status is "Expanding"
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    } // isExpanding

    /**
     * Returns true if the last reported status is "Loading" or "Expanding";
     * false otherwise
     * @return true if the last reported status is "Loading" or "Expanding"
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    } // isLoadingOrExpanding

    /**
     * Returns true if the last reported status is "Saving" or "Expanding";
     * false otherwise
     * @return true if the last reported status is "Saving" or "Expanding"
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    } // isSavingOrExpanding

    public Radio99675_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio99675_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from this manager reach only receivers registered with LocalBroadcastManager
        // in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // onCreate

    /**
     * Cancels the fileLoader and expander if they are still working
     */
    @Override
    public void onDestroy() {
        // DON'T cancel if saving... the thing is saving to a file... bad things could happen
        if (this.status != PlaylistStatus.SAVING &&
                this.fileLoader != null &&
                (this.fileLoader.isPending() || this.fileLoader.isRunning())) {

            // The loader is cancelled by setting its state field directly.
            this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    } // onDestroy

    /**
     * Handles ACTION_CANCEL right away, outside the worker queue: flags the
     * service as cancelled, cancels loading or expanding and stops the service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the loader or expander while onHandleIntent
        // is still busy on the worker thread. The cancel intent is still queued by super, and
        // onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.fileLoader != null) {
                    // This is set regardless of status, including during a save.
                    this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander still active.
                stopSelf();

            } // ACTION_CANCEL
        }
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand

    /**
     * @param intent the action being performed (load vs. save vs. expand)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 h when the extra is absent. createLoadIntent always sends 0
                // instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                    // A cancel from any source (the flag, the loader or the expander) turns the
                    // result into CANCELLED_LOADING, even if a playlist was loaded.
                    if (!this.cancelled &&
                            (this.fileLoader == null || !this.fileLoader.isCancelled()) &&
                            (this.expander == null || !this.expander.isCancelled())) {

                        // Broadcast if playlist was loaded or not
                        if (loadedPlaylist != null) {
                            // This also makes the playlist the current one.
                            this.broadcastPlaylistLoaded(loadedPlaylist, filename);
                        }
                        else {
                            // Sends the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            this.broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.updateStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Read once into a local so a concurrent setCurrentPlaylist cannot change the
                // playlist during expansion.
                final Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String expandedId = playlist.id;
                // All four ids must be supplied. 0 is not a valid resource id, and getStringArray
                // throws Resources.NotFoundException for it.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this check. savePlaylist then rejects it and
                // reports ERROR_SAVING.
                final boolean saveAfterExpand = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, expandedId);
                    return;
                } // playlist was loaded and has not been cancelled
                else if (playlist != null) {
                    final android.content.res.Resources res = this.getResources();
                    if (res != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (this.expander != null) {
                            final String[] files = res.getStringArray(filesId);
                            final String[] titles = res.getStringArray(titlesId);
                            final String[] descriptions = res.getStringArray(descriptionsId);
                            final String[] trackTypes = res.getStringArray(trackTypesId);
                            // carry the playlist's details over to the expanded one
                            this.expander.author = playlist.author;
                            this.expander.category = playlist.category;
                            this.expander.description = playlist.description;
                            this.expander.language = playlist.language;

                            // builds the expanded playlist from the string-array resources
                            expanded = this.expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked before the result, so a cancel during expansion wins even when build
                // returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, expandedId);
                }
                else if (expanded != null) {
                    this.updateStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, which also goes out in the broadcast that
                    // makes it current.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        this.broadcastPlaylistExpanded(expanded);
                    }
                    // Saving runs after the expanded broadcast, so status goes EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        this.savePlaylist(expanded, filename);
                    }
                }
                else {
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, expandedId);
                }
            } // ACTION_EXPAND
            else if (ACTION_SAVE.equals(action)) {
                this.updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment. A null playlist gives
                // ERROR_SAVING.
                this.savePlaylist(lastPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } // ACTION_SAVE
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing -- see OnStartCommand
            } // ACTION_CANCEL
        }
    } // onHandleIntent

    /**
     * @param filename key for local storage
     * @param maxAgeMillis 0 to indicate no max age, otherwise max age
     * @return the newly-loaded Playlist, or null if there was a problem
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        this.fileLoader = new Playlist.PlaylistLoader();
        if (this.fileLoader != null) {
            try {
                // Taken before loading, so load time does not count toward the age.
                final long now = System.currentTimeMillis();
                this.fileLoader.load(this, filename);
                // loaded?
                if (!this.fileLoader.isCancelled() && !this.fileLoader.hasFailed()) {
                    // Everything OK -- playlist is in Loader
                    // check that it is not stale
                    final long millisSinceLoad = (now - this.fileLoader.timestamp);
                    // Example: saved 25 h ago with max age 86400000 ms gives millisSinceLoad
                    // 90000000, which is STALE. A negative age (saved time ahead of the clock) is
                    // also STALE. In both cases null is returned.
                    if (maxAgeMillis > 0 && (millisSinceLoad < 0 || millisSinceLoad > maxAgeMillis)) {
                        this.updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loadedPlaylist = this.fileLoader.getPlaylist(this);
                        this.updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } // playlist is in Loader
                else if (this.fileLoader.hasFailed()) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (java.io.FileNotFoundException ex) {
                // This catch must stay before the IOException catch, since FileNotFoundException
                // is its subclass.
                this.updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException ioEx) {
                // don't know why storage failed; disk might be full, etc.
                ioEx.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // loaded into PlaylistLoader

        return loadedPlaylist;
    } // loadPlaylist

    /**
     * @param playlistToExpandAndSave the Playlist to be
     *                                saved
     * @param filename key for local storage
     */
    private void savePlaylist(final Playlist playlistToExpandAndSave,
                    final String filename) {

        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
        if (playlistToExpandAndSave != null && filename != null && !"".equals(filename)) {
            this.updateStatus(PlaylistStatus.SAVING);

            // Save updated Playlist
            this.fileLoader = new Playlist.PlaylistLoader(playlistToExpandAndSave);

            if (this.fileLoader == null) {
                return;
            }
            try {
                this.fileLoader.save(this, filename);
                // everything OK
                this.updateStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;

            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        } // filename isn't blank

        // Reached on rejected input or after an IOException.
        this.updateStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    } // savePlaylist

    /**
     * Always propagates a status change to memory and persistent storage
     * @param status the new status code
     */
    private void updateStatus(PlaylistStatus status) {
        // The in-memory copy is set first, because broadcasts read it.
        this.status = status;
        // commit() writes synchronously, so getStatus in another component sees the new value once
        // this returns.
        this.storeStatus("STATUS", status);
    } // updateStatus

    /**
     * Broadcasts that the playlist has been saved.
     * Only call this if the playlist was saved with no error
     * @param playlistId the file name the playlist was saved to
     */
    private void broadcastPlaylistSaved(final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio99675_PlaylistManager.EXTRA_FILENAME, playlistId);
        this.broadcastManager.sendBroadcast(intent);
    } // broadcastPlaylistSaved

    /**
     * Broadcasts that an error occurred (caller decides what "status" this is, since not
     * all errors are equal -- e.g. see ERROR_SAVING & CANCELLED_LOADING -- it depends on what was
     * happening). The current status is sent along with the broadcast.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so callers must call updateStatus first.
        intent.putExtra(Radio99675_PlaylistManager.EXTRA_PLAYLIST_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(Radio99675_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    } // broadcastError

    /**
     * Broadcasts that the playlist has been loaded, so that
     * a consumer can act upon this information.
     * Only call this if the playlist was retrieved with no error (it
     * can be an empty Playlist)
     * @param playlist the playlist that was loaded
     * @param playlistId the file name of the playlist that was loaded
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String playlistId) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(Radio99675_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers calling getCurrentPlaylist get this playlist.
            Radio99675_PlaylistManager.lastPlaylist = playlist;
            intent.putExtra(Radio99675_PlaylistManager.EXTRA_FILENAME, playlistId);
            intent.putExtra(Radio99675_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
           this.broadcastManager.sendBroadcast(intent);
        }
    } // broadcastPlaylistLoaded

    /**
     * Broadcasts that the playlist has NOT been loaded, so that
     * a listener can act upon this information.
     * @param playlistId the file name of the playlist that was not loaded
     */
    private void broadcastPlaylistNotLoaded(final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Radio99675_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio99675_PlaylistManager.EXTRA_PLAYLIST_STATUS, this.status.name());
        intent.putExtra(Radio99675_PlaylistManager.EXTRA_FILENAME, playlistId);
        this.broadcastManager.sendBroadcast(intent);
    } // broadcastPlaylistNotLoaded

    /**
     * Broadcasts that the playlist has been expanded, so that
     * a listener can act upon this information
     * (like updating its UI).
     * Only call this if the playlist was expanded with no error
     * @param expandedPlaylist the playlist that was expanded
     */
    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
        final Intent intent = new Intent();
        intent.setAction(Radio99675_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers calling getCurrentPlaylist get the expanded playlist.
        Radio99675_PlaylistManager.lastPlaylist = expandedPlaylist;
        intent.putExtra(Radio99675_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        this.broadcastManager.sendBroadcast(intent);
    } // broadcastPlaylistExpanded

    /**
     * Stores the latest status.
     * NOTE: uses shared preferences so the status can be read
     * outside this IntentService
     *
     * @param key the key to add
     * @param status the status value
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.ixlevan.usanews.Radio99675.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    } // storeStatus

}
