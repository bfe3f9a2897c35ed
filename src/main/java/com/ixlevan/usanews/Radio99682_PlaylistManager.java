/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The shared playlist lives in the static
 * currentPlaylist: a load sets it, an expand reads it and replaces it with the expanded result,
 * and a save writes it to a file. Each step's PlaylistStatus is kept in a volatile field and also
 * committed to private SharedPreferences, so other components can poll it through the static
 * getStatus and is* helpers. An expand therefore only succeeds after a load has set
 * currentPlaylist. A cancel request is caught in onStartCommand on the main thread and signalled
 * to the worker through volatile flags.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio99682_PlaylistManager extends IntentService {

    /**
     * Reads the committed status rather than the in-memory field, so any Context can call it
     * without a service instance. It falls back to UNKNOWN when the key has never been written.
     * The stored string round-trips through valueOf because saveStatus always writes
     * status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    private static final String PREFS_FILE = "com.ixlevan.usanews.Radio99682.PlaylistManager";

    /**
     * The field is updated before the preferences are written because broadcastError and the
     * not-loaded broadcast read the field. Callers must call setStatus before broadcasting, or
     * receivers get the previous step's status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private static final String KEY_STATUS = "STATUS";

    /**
     * commit writes synchronously on the worker thread, so a getStatus call made after this
     * returns already sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance for as long as the process lives. AudioService
     * is told about a new playlist before this field is replaced.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }


    /**
     * Broadcast actions and extras.
     */
    public static final String PACKAGE_PREFIX = "com.ixlevan.usanews";
    /**
     * Actions use this prefix, while extras use PACKAGE_PREFIX. For example, PLAYLIST_LOADED is
     * "com.ixlevan.usanews.Radio99682.PlaylistManager.broadcast.PLAYLIST_LOADED", and receivers must
     * match it exactly.
     */
    public static String getPrefix() {
        return "com.ixlevan.usanews.Radio99682.PlaylistManager.";
    }
    public static final String PLAYLIST_SAVED =
            getPrefix()+"broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_LOADED =
            getPrefix()+"broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED =
            getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED =
            getPrefix()+"broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR =
            getPrefix()+"broadcast.ERROR";
    public static final String EXTRA_STATUS =
            PACKAGE_PREFIX + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            PACKAGE_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A constructor is required, and must call the super
     * {@link IntentService#IntentService(String)} constructor with a name for
     * the worker thread.
     */
    public Radio99682_PlaylistManager() {
        super(Radio99682_PlaylistManager.class.getSimpleName());
    }

    private static final String ACTION_LOAD = getPrefix()+"action.LOAD";
    static final String ACTION_EXPAND = getPrefix()+"action.EXPAND";
    private static final String ACTION_SAVE = getPrefix()+"action.SAVE";
    static final String EXTRA_FILENAME = PACKAGE_PREFIX + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * The status sets overlap: EXPANDING makes isLoading, isSaving and isExpanding all return
     * true. During expand-then-save the status moves EXPANDING, EXPANDED, SAVING, then SAVED or
     * ERROR_SAVING.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus st = getStatus(cw);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus st = getStatus(cw);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 turns off the staleness test in loadPlaylist, so a playlist of any age is loaded.
     * The one-day default applies only when the extra is missing from the intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio99682_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any onHandleIntent call, because every outcome path sends through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created by savePlaylist is left alone while the status is SAVING, so destroying
        // the service does not mark a save in progress as cancelled. The expander is cancelled
        // regardless of status.
        if (status != PlaylistStatus.SAVING && (loader != null && (loader.isRunning() || loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Responds to Intent actions:
     * <p>
     * Load:
     * <ul>
     * <li> Load the playlist from the given file into memory.
     * <li> If the playlist is older than the specified max age (a day by
     * default), the status is set to STALE and no playlist is returned.
     * </ul>
     * <p>
     * Expand:
     * <ul>
     * <li> The loaded playlist is expanded with the files, titles,
     * descriptions and track types from the given resource arrays.
     * <li> The expanded playlist may then be saved.
     * </ul>
     * <p>
     * Save:
     * <ul>
     * <li> The current playlist is saved to the given file.
     * </ul>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, a load intent without this extra gets 86,400,000 ms, so a file
                // written 25 hours ago is reported as STALE.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLIS);
                // A null or empty filename fails before any loader is created. The error broadcast
                // then carries no filename or an empty one.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any of the three cancel signals discards the result even if the load finished.
                // currentPlaylist keeps its old value and the status becomes CANCELLED_LOADING.
                if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Here the status is normally FRESH, set in loadPlaylist. currentPlaylist is
                // replaced before sending, so a receiver that calls getCurrentPlaylist sees the
                // newly loaded playlist.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio99682_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else { // Playlist not loaded
                    // EXTRA_STATUS tells receivers why nothing was loaded, for example STALE or
                    // NOT_FOUND as set by loadPlaylist.
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever a previous load left in currentPlaylist. Without
                // one, the request ends as ERROR_EXPANDING and no playlist id is sent.
                final Playlist compressedPlaylist = Radio99682_PlaylistManager.getCurrentPlaylist();
                String currentPlaylistId = null;
                Resources r = null;
                if (compressedPlaylist != null) {
                    currentPlaylistId = compressedPlaylist.id;
                    r = getResources();
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileToSaveExpandedTo = intent.getStringExtra(EXTRA_FILENAME);
                // For example, with the boolean extra set to true and an empty filename, no save
                // is attempted. With a null filename the check passes, and savePlaylist then
                // reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileToSaveExpandedTo) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // The cancel flag is checked only once before expansion starts. A cancel that
                // arrives during expansion is detected afterwards through expander.isCancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compressedPlaylist.id);
                    return;
                } else if (compressedPlaylist != null && r != null) {
                    // The new expander is stored in the field before expand runs, so
                    // onStartCommand or onDestroy can cancel it mid-expansion.
                    expander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.folder);
                    if (expander != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);

                        // Copies the header fields so the expanded playlist keeps the loaded
                        // playlist's description, author, category and language.
                        expander.description = compressedPlaylist.description;
                        expander.author = compressedPlaylist.author;
                        expander.category = compressedPlaylist.category;
                        expander.language = compressedPlaylist.language;
                        expandedPlaylist = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }

                // A cancel during expansion discards any built playlist. currentPlaylist still
                // holds the compressed version.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // Order: the status becomes EXPANDED, AudioService is notified,
                    // currentPlaylist is replaced, PLAYLIST_EXPANDED is sent, and only then is the
                    // optional save run. That save moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist, before currentPlaylist is replaced
                    // by it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio99682_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileToSaveExpandedTo);
                    }
                } else { // issue error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds, compressed or expanded. If no playlist is
                // held, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist currentPlaylist = Radio99682_PlaylistManager.getCurrentPlaylist();
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand()
            }
        }
    }

    /**
     * Every rejected argument and every IOException falls through to the single ERROR_SAVING
     * report below. Success returns early after sending PLAYLIST_SAVED. The saver is kept in the
     * loader field, so a cancel from onStartCommand can reach it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                // Failed to save
                e.printStackTrace();
            }
        }
        // Report error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The current status name lets one ERROR action cover load, expand and save failures as well
     * as cancellations. Filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel takes effect at once instead of
     * waiting behind the queued request it is meant to stop. The cancel intent is still passed to
     * super and later reaches onHandleIntent, which ignores it. cancelled is only ever set to
     * true, so it stays set for the rest of this instance's life.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The time is sampled before loading, so time spent reading the file does not count toward the
     * playlist's age. A cancelled load leaves the status at LOADING, and onHandleIntent then
     * reports it as CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // hasFailed without a cancel is a plain error. A null result is returned in both
                // cases.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled load is reported by the caller; a failed one is an error.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long oldness = now - loader.timestamp;
                    // With max age 86,400,000 and a timestamp two days old, oldness is
                    // 172,800,000, which exceeds the max, so the result is STALE and null. A
                    // timestamp later than now gives negative oldness and is also stale. A max age
                    // of 0 or less skips the test entirely.
                    if (maxAgeMillis > 0L && (oldness < 0 || oldness > maxAgeMillis)) { // stale playlist
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        /** make sure AudioService uses the current playlist */
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
}
