/*
 * Background service that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves a playlist, handling one queued intent at a time on a worker
 * thread. Each step writes its status both to a field and to a private SharedPreferences file, so
 * the static getStatus, isLoading, isSaving and isExpanding can report progress from any context.
 * Loaded or expanded playlists go into the static currentPlaylist, which the expand and save
 * actions read. Results are announced with local broadcasts. A cancel request is acted on in
 * onStartCommand, which marks the loader and expander cancelled while a load or expand runs.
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

public class Radio99687_PlaylistManager extends IntentService {
    /**
     * The same name is the SharedPreferences file name and the prefix of every action and
     * broadcast string.
     */
    private static final String PLAYLIST_MANAGER_NAME = "com.ixlevan.usanews.Radio99687.PlaylistManager";

    private static final String ACTION_LOAD = PLAYLIST_MANAGER_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_NAME + ".action.CANCEL";

    private static final String STATUS_KEY = "STATUS";

    /**
     * This is static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because the worker thread writes them in onHandleIntent, while
     * onStartCommand and onDestroy read or cancel them on the main thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * when maxAge > 0.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,  Radio99687_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and its age is in
     * range; e.g. maxAge 86,400,000 with a timestamp 25 hours old gives age 90,000,000, so STALE
     * is stored and null is returned.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        PlaylistStatus newStatus;

        try {
            // The time is taken before loading, so the age is measured from the start of the load.
            long now = System.currentTimeMillis();

            loader.load(this, fileName);
            // When the loader was cancelled, no status is set here; it stays LOADING, and
            // onHandleIntent then sees loader.isCancelled().
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears about the playlist before the PLAYLIST_LOADED broadcast,
                    // which onHandleIntent sends after this returns.
                    AudioService.onPlaylistLoaded(playlist);

                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
        } catch (FileNotFoundException e) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(newStatus);

        return playlist;
    }

    /**
     * Reads the persisted status, so it works even when no service instance is running; it returns
     * UNKNOWN if nothing was stored, and valueOf throws IllegalArgumentException for a stored name
     * that is not a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (null != preferences && preferences.contains(STATUS_KEY)) {
            String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public Radio99687_PlaylistManager() {
        super("Radio99687_PlaylistManager");
    }

    public static String getActionPrefix() {
        // The trailing dot makes the prefix match every ".action." and ".broadcast." string built
        // from the manager name.
        return PLAYLIST_MANAGER_NAME + '.';
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING; otherwise the
     * status moves SAVING then SAVED, or ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field now holds the saving loader, and onDestroy leaves it running while the
        // status is SAVING.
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
    /**
     * Both copies are needed: broadcastError reads the field, and the static queries read the
     * stored value.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        storeStatus(STATUS_KEY, newStatus);
    }
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Radio99687_PlaylistManager.PLAYLIST_MANAGER_NAME + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    private void storeStatus(String key, PlaylistStatus newStatus) {

        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a receiver that calls getStatus after the next
                // broadcast sees this value.
                editor.commit();
            }
        }
    }
    /**
     * The STATUS extra comes from the status field, so setStatus must run first, as every caller
     * here does.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(Radio99687_PlaylistManager.PLAYLIST_MANAGER_NAME + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
        if (null != fileName) {
            intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);
        }
        if (null != playlistID) {
            intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is set before any onHandleIntent runs, and every result path needs
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled; any other pending or running loader is, along
        // with a pending or running expander.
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
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
            // With no extra, the default max age is 24*3600*1000 = 86,400,000 ms, one day, which
            // still fits in an int.
            long maxAge = intent.getLongExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*3600*1000);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // Any of the three cancel signals discards the result, even a playlist already passed
            // to AudioService inside loadPlaylist.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_MANAGER_NAME + ".broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers can call
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);
                    broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_MANAGER_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                final String playlistId = playlist.id;
                int filesResID = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResID = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResID = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResID = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
                // A missing file name is null, not "", so the flag can still be true; savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                String[] description = null;
                String[] title = null;
                String[] trackType = null;

                String[] resourceFiles = null;

                Playlist newPlaylist;

                Resources resources;

                newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    newPlaylist = null;
                    return;
                }
                else if (playlist == null) {
                    newPlaylist = null;
                }
                else if (null == (resources = getResources())) {
                    newPlaylist = null;
                }
                else if (null == (expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder))) {
                    newPlaylist = null;
                }
                else {

                    resourceFiles = resources.getStringArray(filesResID);
                    title = resources.getStringArray(titlesResID);
                    description = resources.getStringArray(descriptionsResID);
                    trackType = resources.getStringArray(trackTypesResID);

                    // The new playlist keeps the old playlist's description, author, category and
                    // language.
                    expander.description = playlist.description;
                    expander.author = playlist.author;
                    expander.category = playlist.category;
                    expander.language = playlist.language;

                    newPlaylist = expander.expand(resourceFiles, title, description, trackType).build();
                }

                // The expander can be cancelled from the main thread while expand/build runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_MANAGER_NAME + ".broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving after an expand moves the status on from EXPANDED to SAVING, then to
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist, there is no id to put in the error broadcast.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME"));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a running load or expand instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                // Nothing here clears this flag, so it also stops every later load or expand
                // handled by this same instance.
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
        // The cancel intent still goes to super and gets queued, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
