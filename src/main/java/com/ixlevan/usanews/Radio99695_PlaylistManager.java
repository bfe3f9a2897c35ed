/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a file
 * through a PlaylistLoader. EXPAND builds a new playlist from four string-array resources plus the
 * current playlist. SAVE writes the current playlist to a file. The current playlist lives in a
 * static field shared across service instances. Each status change is held in a volatile field and
 * also written to shared preferences, so static helpers such as isLoading can read it from any
 * context. CANCEL is handled in onStartCommand, which sets flags the worker checks after its step
 * returns.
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

public class Radio99695_PlaylistManager extends IntentService {
    /**
     * Also prefixes every broadcast action, since each send prepends it to a relative broadcast
     * name. getPackagePrefix exposes it so receivers can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.ixlevan.usanews.Radio99695.PlaylistManager.";
    /**
     * Preferences file holding the single "STATUS" key, which setStatus writes and getStatus
     * reads.
     */
    private static final String PREFERENCES_NAME = "com.ixlevan.usanews.Radio99695.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast names are relative; for example, the full action sent on a successful load is
     * ACTION_PREFIX followed by "broadcast.PLAYLIST_LOADED".
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.ixlevan.usanews.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read as a long. createLoadIntent stores 0, which turns off the age check in loadPlaylist. An
     * intent without this extra falls back to one day in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Only read by EXPAND, and only taken as true when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any single service instance for the life of the process. LOAD, EXPAND
     * and setLoadedPlaylist write it; EXPAND, SAVE and getLoadedPlaylist read it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker. broadcastError and the NOT_LOADED broadcast report
     * its current value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread; LOAD and EXPAND check it on the worker.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field rather than a local so onStartCommand and onDestroy can mark a running load
     * or save as cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio99695_PlaylistManager() {
        super("Radio99695_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 means any stored timestamp
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio99695_PlaylistManager.ACTION_LOAD, null, context,Radio99695_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
     * status stays as the caller left it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String aFilename, long aMaxAgeInMilliseconds) {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                Playlist.PlaylistLoader playlistStoreLocal = this.playlistStore;
                // Sampled before load runs, so the age is measured from the start of this call,
                // not from when loading finished.
                long now = System.currentTimeMillis();
                playlistStoreLocal.load(this, aFilename);
                if (! playlistStoreLocal.isCancelled() && ! playlistStoreLocal.hasFailed()) {
                    long age = now - playlistStoreLocal.timestamp;
                    // Example: a max age of 86,400,000 (one day) and a timestamp 90,000,000 ms
                    // before now gives STALE. A negative age, from a timestamp later than now, is
                    // also STALE. A max age of 0 skips the check entirely.
                    if (aMaxAgeInMilliseconds > 0 && (age < 0 || age > aMaxAgeInMilliseconds)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStoreLocal.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in the static field and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStoreLocal.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so any component can query it
     * with just a context. An absent key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(
                        sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    public static String getPackagePrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist aPlaylist) {
        loadedPlaylist = aPlaylist;
    }
    /**
     * A null playlist or a null or empty filename falls straight through to ERROR_SAVING and an
     * error broadcast. A successful save returns early, so the tail runs only on invalid input or
     * an IOException.
     */
    private void savePlaylist(Playlist aPlaylistToSave, String aFilename) {
        if (aPlaylistToSave != null && aFilename != null && !"".equals(aFilename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Stored in playlistStore; while status is SAVING, onDestroy leaves this loader's
            // state untouched.
            this.playlistStore = new Playlist.PlaylistLoader(aPlaylistToSave);
            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, aFilename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(aFilename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(aFilename, null);
    }

    /**
     * Every change is written through to preferences before the caller sends its broadcast, so a
     * receiver calling getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus aStatus) {
        this.status = aStatus;
        this.saveStatus("STATUS", aStatus);
    }

    private void broadcastPlaylistSaved(String aFilename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, aFilename);
        Radio99695_PlaylistManager.this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously and blocks. Every setStatus call comes from onHandleIntent
     * paths, so it blocks the worker thread, not the main thread.
     */
    private void saveStatus(String aKey, PlaylistStatus aValue) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(aKey, aValue.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra lets receivers tell a cancel from a failure. The filename and playlist ID
     * extras are added only when non-null.
     */
    private void broadcastError(String aFilename, String aPlaylistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (aFilename != null) {
            intent.putExtra(EXTRA_FILENAME, aFilename);
        }
        if (aPlaylistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistID);
        }
        Radio99695_PlaylistManager.this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        result = (status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both helpers
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = Radio99695_PlaylistManager.getStatus(context);
        result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; onCreate runs before any intent is delivered,
        // so it is set before onHandleIntent needs it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The store is left alone while SAVING, so a running save is not marked cancelled.
        // Otherwise a pending or running store is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the store, the expander is cancelled whatever the current status.
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            final String action = workIntent.getAction();
            // These locals shadow the static loadedPlaylist, so the static is always written
            // through the class name.
            Playlist loadedPlaylist;
            Playlist expandedPlaylist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000*60*60*24 = 86,400,000 ms applies only when the extra is
                // absent; createLoadIntent always supplies 0.
                long maxAgeMilliseconds = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 1000*60*60*24);
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = this.loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked only after loadPlaylist returns. A cancelled load is therefore not
                    // stored or broadcast, but loadPlaylist may already have set FRESH and
                    // notified AudioService.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((playlistStore == null || ! playlistStore.isCancelled()) && (playlistExpander == null || ! playlistExpander.isCancelled())) {
                        // Null covers stale, missing, unreadable and failed files; receivers read
                        // which one from the STATUS extra.
                        if (loadedPlaylist == null) {
                            Intent intent = new Intent();
                            intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_STATUS, status.name());
                            intent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intent);
                        } else if (loadedPlaylist != null) {
                            Intent intent = new Intent();
                            intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio99695_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before any check, so isLoading and isSaving report true for the whole
                // expand.
                this.setStatus(PlaylistStatus.EXPANDING);
                loadedPlaylist = Radio99695_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    String loadedPlaylistID = loadedPlaylist.id;
                    expandedPlaylist = null;
                    // Each of the four ids is passed to getStringArray below, so each must name a
                    // string-array resource.
                    int filesResID = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, and !"".equals(null) is true, so the flag can
                    // still be set. savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Assigned to the field before expanding, so a CANCEL arriving
                            // mid-expand can reach it through onStartCommand.
                            this.playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                                // Metadata is copied over so the expanded playlist keeps the
                                // loaded playlist's description, author, category and language.
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.author = loadedPlaylist.author;
                                playlistExpander.category = loadedPlaylist.category;
                                playlistExpander.language = loadedPlaylist.language;
                                expandedPlaylist = playlistExpander.
                                        expand(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // A cancel seen by the expander wins even if build returned a playlist; the
                    // result is then reported as CANCELLED_EXPANDING.
                    if (this.playlistExpander == null || ! this.playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent intent = new Intent();
                                intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one, so a later SAVE
                                // or EXPAND works on it.
                                Radio99695_PlaylistManager.loadedPlaylist = expandedPlaylist;
                                intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(intent);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers see
                            // EXPANDED first and then SAVED or an error.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Uses the id captured before expanding, which identifies the playlist
                            // the expand started from.
                            this.broadcastError(null, loadedPlaylistID);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylistID);
                    }
                } else {
                    // Reached when nothing has been loaded or set, so there is no id to report.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null static playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                this.savePlaylist(Radio99695_PlaylistManager.loadedPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread, not queued behind the current work, so the flags
            // reach a load or expand already running. The intent still goes to super and later
            // hits the empty CANCEL branch.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any pending or running
                // store or expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
