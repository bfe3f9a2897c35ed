/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist from string-array resources, and saving a playlist back to a file. The
 * Intent's action picks the branch in onHandleIntent. Each step writes a PlaylistStatus name to
 * SharedPreferences, so static helpers such as isLoading can read progress from any
 * ContextWrapper, and results go out as local broadcasts. The static current playlist is replaced
 * by the load and expand broadcasts and is read by expand and save. A cancel Intent is caught in
 * onStartCommand, before it is queued, so it can flag the loader and expander the worker thread is
 * using.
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

public class Radio99669_PlaylistManager extends IntentService {
    public Radio99669_PlaylistManager() {
        super("Radio99669_PlaylistManager");
    }

    /**
     * Builds an explicit load request whose max age is 0, which turns off the staleness check in
     * loadPlaylist; a load Intent without that extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio99669_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return loadIntent;
    }

    /**
     * Set in onCreate and used by every send method, so it must exist before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread in onHandleIntent, and read or cancelled on the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel Intent in onStartCommand; the worker checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; sendError and sendPlaylistNotLoaded
     * put its name into their broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING, then writes through
     * a new PlaylistLoader wrapping the playlist. The loader field now refers to this saver, and
     * onDestroy leaves it alone while status is SAVING. Success sends PLAYLIST_SAVED; an
     * IOException sends an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(playlistFile, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, playlistFile);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(playlistFile);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(playlistFile, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step; writeStatus uses commit(), so the value
     * is written before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    /**
     * Static, so it outlives a single service instance; replaced by the load and expand broadcasts
     * and by setCurrentPlaylist, and read by the expand and save branches.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns a playlist only when the load succeeded and the data is fresh. It returns null when
     * the load is cancelled, failed, stale, not found, or hit an I/O error, each with its own
     * status except cancellation.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        Playlist playlist = null;
        try {
            // Taken before load() so the time spent reading does not count toward the playlist's
            // age.
            long currentTime = System.currentTimeMillis();
            loader.load(this, playlistFile);

            // Status is not changed on cancellation; the caller decides from loader.isCancelled().
            if (loader.isCancelled()) return playlist;
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before currentTime gives
            // age 90000000, which is above the limit, so the status is STALE and null is returned.
            // A timestamp in the future gives a negative age, which is also stale. A maxAgeMillis
            // of 0 skips the check.
            long age = currentTime - loader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before sendPlaylistLoaded makes it current.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * An expand counts as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, because an expand may finish with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws for a stored string that is
     * not a constant name; writeStatus only stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a loader that is still pending or running unless a save is under way, so a file
     * write is not cut short. A live expander is cancelled in every case.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one Intent at a time in arrival order.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
            if (playlistFile == null || "".equals(playlistFile)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(playlistFile, null);
                return;
            }
            Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);
            // Cancellation is checked after loadPlaylist returns, because loadPlaylist leaves the
            // status unchanged on cancel. Any of the three sources yields CANCELLED_LOADING.
            if (cancelled ||
                (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(playlistFile, null);
                return;
            }
            // A null result means NOT_FOUND, STALE or ERROR_LOADING, and the broadcast carries
            // that status name so receivers can tell which.
            if (playlist != null) {
                sendPlaylistLoaded(playlistFile, playlist);
            } else {
                // playlist didn't get loaded or is stale
                sendPlaylistNotLoaded(playlistFile);
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            // The id is taken up front for the error broadcast at the end of this branch.
            String playlistId = playlist != null ? playlist.id : null;
            // The four ids must name string-array resources; getStringArray throws
            // Resources.NotFoundException for the default 0 or an unknown id.
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra gives null, which counts as provided here because only "" is
            // excluded. savePlaylist then rejects the null name with ERROR_SAVING.
            boolean playlistFileProvided = !"".equals(playlistFile);
            boolean saveAfterExpanding = playlistFileProvided &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            } else if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlist.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // The expander takes the source playlist's id, folder and metadata, then
                    // builds a new Playlist from the four parallel resource arrays.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesId);
                        String[] titles = res.getStringArray(titlesId);
                        String[] descriptions = res.getStringArray(descriptionsId);
                        String[] trackTypes = res.getStringArray(trackTypesId);
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.language = playlist.language;
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrived while expand was running is detected only after it returns,
            // and no broadcast of the result is sent.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlist.id);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which sendPlaylistExpanded then
                // makes current.
                AudioService.onPlaylistExpanded(expanded);
                sendPlaylistExpanded(expanded);
                // Runs after the expanded broadcast, so the status moves from EXPANDED to SAVING
                // and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) savePlaylist(expanded, playlistFile);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING if there is no
            // current playlist or no file name.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the Intent is queued, so a cancel reaches the loader and
     * expander while the worker is busy. The cancel Intent is still queued and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendPlaylistLoaded(String playlistFile, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before broadcasting, so receivers that call getCurrentPlaylist see the
            // new playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void sendPlaylistNotLoaded(String playlistFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void sendPlaylistSaved(String playlistFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The file name and id are added only when non-null. Load and save errors pass the file name,
     * expand errors pass the id, and an expand with no current playlist passes neither.
     */
    private void sendError(String playlistFile, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFile != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; commit() writes synchronously on the worker thread.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The action and broadcast names are built from this prefix, while the extras use their own
     * fixed prefix, so receivers must match both forms exactly.
     */
    public static String getPrefix() {
        return "com.ixlevan.usanews.Radio99669.PlaylistManager.";
    }

    /**
     * The preferences file shared by writeStatus and the static readStatus.
     */
    private final static String PREFS_NAME = "com.ixlevan.usanews.Radio99669.PlaylistManager";
    private final static String KEY_STATUS = "STATUS";
    private final static String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";
    private final static String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
    private final static String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";
    private final static String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private final static String EXTRA_FILENAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = "com.ixlevan.usanews.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    private final static String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
}
