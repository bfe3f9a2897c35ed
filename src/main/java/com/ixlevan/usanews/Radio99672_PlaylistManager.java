/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, recording progress as a PlaylistStatus in a field and in SharedPreferences, and
 * reporting results through local broadcasts. A load request reads a file through
 * Playlist.PlaylistLoader, rejects it if too old, and stores the result in the static
 * loadedPlaylist. An expand request needs that static playlist to be set first, by a load or by
 * setLoadedPlaylist; it builds a new playlist from four resource string arrays, replaces the
 * static one and can save it. Cancel requests are handled on the main thread in onStartCommand
 * while work runs on the worker thread, so the fields both threads touch are volatile. The static
 * status helpers read the persisted status, so other components can check progress without a
 * reference to the service.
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

public class Radio99672_PlaylistManager extends IntentService {

    /**
     * onHandleIntent dispatches on these four action names; onStartCommand also checks for the
     * cancel action.
     */
    private static final String ACTION_PREFIX = "com.ixlevan.usanews.Radio99672.PlaylistManager.action.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Extras use their own prefix, which differs from the action prefix, so senders and receivers
     * must use these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX = "com.ixlevan.usanews.PlaylistManager.extra.";
    private static final String EXTRA_FILE_OBJECTS_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent the
     * load handler uses 86400000 ms, one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = "com.ixlevan.usanews.Radio99672.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Set in onCreate; every broadcast helper depends on it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it to tell receivers which failure occurred.
     */
    private volatile PlaylistStatus status;

    /**
     * Replaced on each load and save, and read from the main thread by onStartCommand and
     * onDestroy to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set to true only by a cancel request and never set back to false in this class, so a later
     * load or expand handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by all instances and outlives a destroyed service while the process
     * lives; written after a successful load, after an expand, or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * Used as the SharedPreferences file name, while KEY_STATUS is the single key inside it.
     */
    private static final String KEY_PREFIX = "com.ixlevan.usanews.Radio99672.PlaylistManager.";
    
    private static final String KEY_STATUS = "STATUS";
    
    /**
     * The name passed to super names the worker thread; the UNKNOWN status here is only in memory
     * and does not overwrite the persisted value.
     */
    public Radio99672_PlaylistManager() {
        super("Radio99672_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit load request with a max age of 0, which makes loadPlaylist accept a saved
     * file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio99672_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading succeeded and the file is fresh enough; every other
     * path returns null after setting a status, except a cancelled load, which leaves the status
     * as LOADING for the caller to replace with CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            Playlist loadedPlaylist = null;
            try {
                // The clock is read before the load starts, so the age is measured from the
                // request, not from when reading ends.
                long millis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    // leave the playlist null
                    if (!this.loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: a timestamp 90000 ms before now with maxAgeMillis 60000 gives an
                    // age of 90000, so the status becomes STALE and null is returned; a timestamp
                    // in the future gives a negative age and is also treated as stale.
                    long loadedAgeMillis = millis - this.loader.timestamp;
                    if ( maxAgeMillis > 0 && (loadedAgeMillis < 0 || loadedAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // This local shadows the static field; the static copy is set by
                        // onHandleIntent only after its cancellation checks pass.
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted value, so it reflects the last status written by any instance; valueOf
     * throws if the stored string is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences pref = contextWrapper.getSharedPreferences(KEY_PREFIX, 0);
        if (pref != null) {
            if (pref.contains(KEY_STATUS)) {
                String s = pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Lets another component supply the playlist that later expand and save requests act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or an empty or null filename with ERROR_SAVING and an error
     * broadcast; otherwise wraps the playlist in a new loader, which also becomes the loader that
     * a cancel request would target.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlistToSave);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);

                this.broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * Writes both copies so that getStatus, isLoading and similar helpers in other components see
     * each change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(localIntent);
    }
    
    /**
     * commit writes synchronously on the worker thread; its boolean result is not checked.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = this.getSharedPreferences(KEY_PREFIX, 0);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always included so receivers can tell load, expand, save and
     * cancel failures apart; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Every helper below reads the persisted status rather than asking a running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, since an expand can end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is not cancelled while the status is SAVING, so an interrupted save does not leave
     * a half-written file from a cancel here.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, so requests are handled one after another in arrival
     * order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before the extras are checked, so a bad request still moves
                // through LOADING to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename;
                final long maxAge;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // The expander test covers an expander left from an earlier expand request; any of
                // the three checks replaces whatever status loadPlaylist set with
                // CANCELLED_LOADING.
                if (this.cancelled || 
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // The status sent here is the one loadPlaylist set, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why no playlist arrived.
                if (loadedPlaylist == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(localIntent);
                    return;
                }
                if (loadedPlaylist != null) {
                    final Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only after a successful, uncancelled load.
                    Radio99672_PlaylistManager.loadedPlaylist = loadedPlaylist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    this.broadcaster.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expanding works on the static playlist, so without an earlier successful load or
                // setLoadedPlaylist call it ends in ERROR_EXPANDING with no filename or id in the
                // broadcast.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = Radio99672_PlaylistManager.loadedPlaylist;
                String loadedPlaylistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                Playlist newExpandedPlaylist = null;
                boolean saveAfterExpanding = false;
                if (loadedPlaylist != null) {
                    loadedPlaylistId = loadedPlaylist.id;
                    // Resource ids default to 0 when absent, so the caller must supply all four
                    // array ids.
                    filesResId = intent.getIntExtra(EXTRA_FILE_OBJECTS_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; if saving was requested, savePlaylist
                    // then rejects the null name with ERROR_SAVING after the expansion has already
                    // succeeded.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                } else if (loadedPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The new expander keeps the loaded playlist's id and folder and copies
                        // its four metadata fields before the arrays are expanded.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
                        if (this.expander != null) {
                            final String[] mediaFiles = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = loadedPlaylist.description;
                            expander.author = loadedPlaylist.author;
                            expander.category = loadedPlaylist.category;
                            expander.language = loadedPlaylist.language;
                            newExpandedPlaylist = this.expander.expand(mediaFiles, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expand marks the expander cancelled, and this check
                // turns that into CANCELLED_EXPANDING even if a playlist was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }
                if (newExpandedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                } else {
                    // The expanded playlist replaces the shared one and is announced before any
                    // save, so a save failure afterwards does not undo the EXPANDED broadcast.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newExpandedPlaylist);
                    if (newExpandedPlaylist != null) {
                        final Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio99672_PlaylistManager.loadedPlaylist = newExpandedPlaylist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, newExpandedPlaylist.id);
                        this.broadcaster.sendBroadcast(localIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(newExpandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever the static playlist is at this moment, which may be a freshly
                // expanded one.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel request is acted on at once instead of waiting in the work queue
        if (intent != null) {
            // Runs on the main thread while onHandleIntent may be busy on the worker thread, which
            // is why the shared fields are volatile.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still pending or running.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent later passes over it without
        // action.
        return super.onStartCommand(intent, flags, startId);
    }
}
