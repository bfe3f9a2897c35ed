/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onStartCommand sees every intent first on the
 * main thread, so a CANCEL can flag the running loader or expander while onHandleIntent is still
 * busy with an earlier request. Each step records its PlaylistStatus both in the volatile field
 * and in shared preferences, which the static is* helpers read back from any context. The static
 * loadedPlaylist passes data between steps: LOAD sets it, EXPAND reads and replaces it, and SAVE
 * writes it to a file.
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

public class Radio99660_PlaylistManager extends IntentService {

    public Radio99660_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio99660_PlaylistManager");
    }

    // Status

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Intents (input)

    static Intent createLoadIntent(Context context, String filename) {
        Intent it = new Intent("com.ixlevan.usanews.Radio99660.PlaylistManager.action.LOAD", null, context,
                Radio99660_PlaylistManager.class);
        it.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved file is
        // accepted whatever its timestamp.
        it.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return it;
    }

    // Playlist loading.

    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so the current playlist outlives each service instance and other classes can reach
     * it through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    // Playlist expanding.

    private volatile Playlist.PlaylistExpander expander;

    // Set when a cancel action arrives.

    private volatile boolean cancelled;

    // Shared-preference access.

    private void setStatus(PlaylistStatus status) {
        // Keeps the field and the persisted copy in step; broadcastError reads the field, so
        // callers set the status before they broadcast.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usanews.Radio99660.PlaylistManager", 0);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putString(key, status.name());
        // commit writes synchronously, so a getStatus call made right after sees the new value.
        editor.commit();
    }

    // Simple getters and setters.

    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usanews.Radio99660.PlaylistManager", 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String str = prefs.getString("STATUS", status.name());
                // Stored values come from name(), so valueOf maps them back to the same constant.
                status = PlaylistStatus.valueOf(str);
            }
        }

        return status;
    }

    public static String getKeyPrefix() {
        return "com.ixlevan.usanews.Radio99660.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is not marked cancelled; only a running or pending load is, along
        // with any running or pending expansion.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because queued intents wait for the current one to
            // finish; the flags let a running load or expansion see the cancel at once.
            if ("com.ixlevan.usanews.Radio99660.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.ixlevan.usanews.Radio99660.PlaylistManager.action.LOAD".equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
            // Used only when the intent has no max-age extra: 86,400,000 ms, one day.
            final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
            final long maxAgeMilliSecs = intent.getLongExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    MILLISECS_PER_DAY);

            // Sanity checks.

            if (fileName == null || "".equals(fileName)) {
                // Null and empty names are both rejected before any file access.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Load the playlist from the given file.

            Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
            // Any of the three cancel flags overrides the result, so CANCELLED_LOADING is reported
            // even when a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (playlist == null) {

                // Not loaded.  Broadcast this.

                Intent outIntent = new Intent();
                outIntent.setAction("com.ixlevan.usanews.Radio99660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status set in loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) so
                // receivers can tell why nothing loaded.
                outIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
                outIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(outIntent);
                return;
            }

            // Loaded successfully.  Broadcast this.

            if (playlist != null) {
                Intent outIntent = new Intent();
                outIntent.setAction("com.ixlevan.usanews.Radio99660.PlaylistManager.broadcast.PLAYLIST_LOADED");
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so a receiver that calls getLoadedPlaylist gets the
                // new list.
                loadedPlaylist = playlist;
                outIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);
                outIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(outIntent);
            }
        } else if ("com.ixlevan.usanews.Radio99660.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Sanity check.

            final Playlist curItemList = loadedPlaylist;
            // Expansion works on the list left by an earlier LOAD or EXPAND; with no such list
            // there is nothing to expand.
            if (curItemList == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept outside the block below so the cancel and failure broadcasts can still name the
            // playlist.
            final String playlistId = curItemList.id;

            // Expand the given item list.

            final String fileName;
            final boolean saveAfter;
            Playlist expandedItemList = null;
            {
                final int filesArrayResId;
                final int titlesArrayResId;
                final int descrsArrayResId;
                final int trackTypesArrayResId;

                // Each extra is a string-array resource id; the arrays go to expand in this order:
                // files, titles, descriptions, track types.
                filesArrayResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesArrayResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", 0);
                descrsArrayResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesArrayResId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                fileName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
                // Saving is requested only through the boolean extra, and an empty name turns it
                // off here; savePlaylist rejects a null name with ERROR_SAVING.
                saveAfter = !"".equals(fileName) &&
                    intent.getBooleanExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A cancel that arrived before expansion started stops it here.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, curItemList.id);
                    return;
                } else if (curItemList != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Assigned to the field before expand runs, so onStartCommand and
                        // onDestroy can cancel it during the expansion.
                        expander = new Playlist.PlaylistExpander(curItemList.id, curItemList.folder);
                        if (expander != null) {
                            // Carries over the description, author, category and language, so
                            // the expanded list keeps them.
                            expander.description = curItemList.description;
                            expander.author = curItemList.author;
                            expander.category = curItemList.category;
                            expander.language = curItemList.language;
                            expandedItemList = expander
                                .expand(
                                        res.getStringArray(filesArrayResId),
                                        res.getStringArray(titlesArrayResId),
                                        res.getStringArray(descrsArrayResId),
                                        res.getStringArray(trackTypesArrayResId))
                                .build();
                        }
                    }
                }
            }
            // If the expander was cancelled while it ran, the result is dropped and
            // CANCELLED_EXPANDING is reported.
            if (expander != null &&
                    expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedItemList != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // The audio service receives the expanded list before the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedItemList);
                if (expandedItemList != null) {

                    // Make the expanded list the loaded one and broadcast this.

                    Intent outIntent = new Intent();
                    outIntent.setAction("com.ixlevan.usanews.Radio99660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Later SAVE or EXPAND requests then work on the expanded list.
                    loadedPlaylist = expandedItemList;

                    outIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", expandedItemList.id);
                    broadcastManager.sendBroadcast(outIntent);
                }

                // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                // ERROR_SAVING.
                if (saveAfter) {
                    savePlaylist(expandedItemList, fileName);
                }
            } else {

                // Failed to expand the playlist.

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.ixlevan.usanews.Radio99660.PlaylistManager.action.SAVE".equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            final Playlist curItemList = loadedPlaylist;
            final String fileName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");

            // Saves whatever LOAD or EXPAND last left in loadedPlaylist; if nothing is there,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(curItemList, fileName);

        } else if ("com.ixlevan.usanews.Radio99660.PlaylistManager.action.CANCEL".equals(action)) {
            // Handled in onStartCommand.
        }
    }

    /**
     * Returns null on a cancel (status left unchanged), on a stale file (STALE), a missing file
     * (NOT_FOUND) or a stop or I/O error (ERROR_LOADING).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {

        Playlist playlist = null;

        // Kept in the field rather than a local so that CANCEL or onDestroy on the main thread can
        // mark this load cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // The time is taken before loading, so the age is measured against the moment loading
            // began.
            final long now = System.currentTimeMillis();
            loader.load(this, fileName);

            // Don't load the playlist items if loading them was cancelled.

            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Example: with the one-day default, a timestamp 36 hours old gives 129,600,000 ms,
            // which is over 86,400,000, so the result is STALE; a future timestamp gives a
            // negative age and is also STALE; a max age of 0 or less skips the check.
            long loaderAge = now - loader.timestamp;
            if (maxAgeMilliSecs > 0 && (loaderAge < 0 || loaderAge > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Hand the loaded playlist to the audio service.

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException and is caught first, so a missing
            // file gets NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Set here as well for the expand-then-save path; while the status is SAVING, onDestroy
        // leaves the loader alone.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    // Broadcasting status-dependent information to anyone who's listening.

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanews.Radio99660.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status so receivers can tell load, expand, save and cancel failures
     * apart; the file name and playlist id are added only when given.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanews.Radio99660.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Action checking.

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the persisted status, so they reflect the last step any instance of the service
     * recorded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
