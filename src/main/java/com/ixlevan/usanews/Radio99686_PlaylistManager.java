package com.ixlevan.usanews;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a single worker thread, so a LOAD, EXPAND or SAVE runs only
 * after earlier ones finish. CANCEL is acted on in onStartCommand(), which runs before queueing,
 * so it can reach an operation that is already running.
 */
public class Radio99686_PlaylistManager extends IntentService {

    // Prefix of the service's actions and broadcasts.
    public static String getPackagePrefix() {
        // Used for actions and broadcasts only. The extras use a different prefix, so receivers
        // must use the exact strings.
        return "com.ixlevan.usanews.Radio99686.PlaylistManager.";
    }

    // Intent actions
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_FILENAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlevan.usanews.PlaylistManager.extra.STATUS";

    private static final String SHARED_PREFS_NAME = "com.ixlevan.usanews.Radio99686.PlaylistManager";
    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;

    // Last loaded playlist (static to be accessible everywhere).
    private static Playlist loadedPlaylist;

    // For loading the playlist.
    private volatile Playlist.PlaylistLoader loader;

    // For expanding the playlist.
    private volatile Playlist.PlaylistExpander expander;

    // Playlist expansion or load cancellation requested.
    private volatile boolean cancelled;

    // Status of the the last playlist operation.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates the Playlist Manager service
     */
    public Radio99686_PlaylistManager() {
        // The name is given to the worker thread.
        super("Radio99686_PlaylistManager");
    }

    // Creates an intent to load playlist
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio99686_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist(). Without this extra, the
        // handler would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads specified playlist into memory.
    // If max age is greater than 0 then the subroutine checks for how long the playlist file has been saved.
    private Playlist loadPlaylist (String filename, long maxAge) {
        // Create loader
        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            Playlist playlist = null;
            try {
                long lastModified = 0;
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, no status is set here and null is returned; the
                // caller reports the cancellation. A failed open gives ERROR_LOADING.
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    lastModified = loader.timestamp;
                    // If the playlist's age is too large then discard it
                    long age = (now - lastModified);
                    // A negative age means the file's timestamp is in the future, which also
                    // counts as stale. Example: maxAge 86,400,000 (one day) and a file saved 25
                    // hours ago gives age 90,000,000, so the result is STALE and null.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Read playlist file
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Notify the audio service
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Read the status of the current playlist operation
        SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usanews.Radio99686.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))  {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf() throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant, so renaming a constant affects values already persisted.
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;

    }

    // Returns last loaded playlist
    static Playlist getLoadedPlaylist () {
        return loadedPlaylist;
    }

    // Checks if the status of current playlist operation is EXPANDING.
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expansion also counts as loading for callers.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expansion also counts as saving, because it may end with a save when
        // SAVE_AFTER_EXPANDING is set.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input gives ERROR_SAVING and an error broadcast. No SAVED broadcast is
        // sent.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Save status
        setStatus(PlaylistStatus.SAVING);
        // Create loader
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // Broadcast info about playlist saved and update shared prefs
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Updates status info and stores it in shared preferences
    private void setStatus(PlaylistStatus newStatus) {
        // Save the status
        status = newStatus;
        // commit() writes synchronously, so readStatus() sees the new value as soon as this
        // returns.
        saveStatus(SHARED_PREFS_STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        // Broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String statusKey, PlaylistStatus newStatus) {
        // Save the status
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        // Broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so setStatus() must be called before any broadcast
        // helper.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager is null until this point, so no broadcast helper may run before
        // onCreate().
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel running operations
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // Finish service's destruction
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load playlist from file
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Filename to load from
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Max age of the file that is accepted (milliseconds)
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Check for errors
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // After loadPlaylist() returns, check if it wasn't cancelled.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    if (playlist == null) {
                        // Didn't load => put a broadcast with the current status and the filename
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        if (playlist != null) {
                            // Broadcast the new playlist's ID
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is replaced only after a successful load that was not
                            // cancelled.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }

            // Expand playlist
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Latest loaded playlist to be expanded (could be null)
                Playlist playlist = getLoadedPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = playlist.id;

                // Load the resource IDs
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, and savePlaylist() then reports ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename) == false) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // If expansion was cancelled at some point then stop with error
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                // If a valid playlist is loaded then expand its files using the resources.
                else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create playlist expander
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Expand playlist!
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.language = playlist.language;
                                expander.author = playlist.author;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                }
                // After expanding, check if it wasn't cancelled.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                }
                // Finished expanding
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify the audio service about the expanded playlist
                    AudioService.onPlaylistExpanded(playlist);
                    // Broadcast the newly expanded playlist's ID
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // A later ACTION_SAVE writes the expanded playlist, not the one originally
                        // loaded.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Also save playlist to file after expanding (if requested)
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }

            // Save loaded playlist to file
            else if (ACTION_SAVE.equals(action)) {
                // Set before saving so that onDestroy() leaves the loader running.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            // Cancellation is handled in onStartCommand()
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    // Checks if action == CANCEL so then marks as cancelled immediately
    // (lets the other intents stop in onHandleIntent)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while onHandleIntent() may be busy. The volatile flags
            // make the cancellation visible to the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the other tasks of this service
                cancelled = true;
                // Cancel "save" or "load" operations
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel "expand" operation
                if (expander != null) {
                    expander.cancel();
                }
                // Post plans to stop
                stopSelf();
            }
        }
        // Calling super queues every intent, CANCEL included, and CANCEL then does nothing in
        // onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }
}
