/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. It reports progress
 * through a status enum that is kept in a field and persisted to SharedPreferences, and reports
 * results as LocalBroadcastManager broadcasts. Callers send ACTION_LOAD, ACTION_EXPAND,
 * ACTION_SAVE or ACTION_CANCEL intents. A successful load or expand stores its result in the
 * static loadedPlaylist, which expand and save later read, so a load or setLoadedPlaylist must
 * come first. Cancellation is applied in onStartCommand, outside the worker queue, by flagging the
 * current PlaylistLoader or PlaylistExpander, and onDestroy does the same for work still running.
 */
package com.ixlevan.usanews;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio99665_PlaylistManager extends IntentService {
    /**
     * Loader for the current load or save, replaced on every loadPlaylist and savePlaylist call.
     * It is volatile because onStartCommand and onDestroy write its state while onHandleIntent
     * uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Expander for the current expansion. It is stored in the field before expand runs so that
     * onStartCommand and onDestroy can cancel it mid-run.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and not cleared anywhere in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance of the service and by callers of getLoadedPlaylist
     * and setLoadedPlaylist, and it outlives a single service run.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the last setStatus value. It fills EXTRA_STATUS in broadcasts and lets
     * onDestroy detect a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio99665_PlaylistManager() {
        super("Radio99665_PlaylistManager");
    }

    /**
     * Reads the status persisted by saveStatus, not the instance field, so static callers can
     * query it without a running service. It returns UNKNOWN when there are no preferences or no
     * stored key. The stored string always comes from status.name(), so valueOf gets it back as
     * the same enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if ((sp != null) && sp.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio99665_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * True only for LOADING or EXPANDING as last committed to preferences. Terminal states such as
     * FRESH or ERROR_LOADING return false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * True only for SAVING or EXPANDING, because an expansion may be followed by a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it has to be set before the first intent
        // reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so that destroying the service does not cancel the
        // write. Loads still pending or running are cancelled by setting the loader state
        // directly.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work starts, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is 24 hours. createLoadIntent passes
                // NEVER_TOO_OLD instead, which turns the age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loadPlaylist returns, so a cancel arriving during the load
                    // wins even when a playlist came back. In that case the playlist is not
                    // broadcast and loadedPlaylist keeps its old value.
                    if (
                            (cancelled) ||
                            ((playlistStore != null) && playlistStore.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String) null);
                    }
                    else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                }
                else {
                    // A null or empty filename never reaches the loader and is reported as
                    // ERROR_LOADING with no playlist id.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Uses a snapshot of the static playlist, so a concurrent setLoadedPlaylist does
                // not change the playlist being expanded.
                final Playlist collapsed = loadedPlaylist;
                Playlist expanded = null;

                if (collapsed != null) {
                    final String playlistId = collapsed.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    // Resources.getStringArray throws for an id that does not exist, so callers
                    // need to supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this check, so
                    // with the flag set savePlaylist(expanded, null) runs, fails its precondition,
                    // and broadcasts ERROR_SAVING with neither filename nor id.
                    final boolean saveAfter = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, collapsed.id);
                        return;
                    }
                    else if (collapsed != null) {
                        final Resources r = getResources();
                        
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(collapsed.id, collapsed.folder);
                            
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The expander only receives the id and folder through its
                                // constructor, so the other metadata is copied over from the
                                // collapsed playlist.
                                expander.description = collapsed.description;
                                expander.category = collapsed.category;
                                expander.author = collapsed.author;
                                expander.language = collapsed.language;
                                expanded = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked before the result. A cancelled expansion is
                    // discarded even if build produced a playlist, and loadedPlaylist stays the
                    // collapsed one.
                    if (
                            (expander != null) &&
                            expander.isCancelled()
                      )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Given the expanded playlist, before the broadcast below replaces
                        // loadedPlaylist with it.
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        
                        // Saving comes after the broadcast, so receivers get EXPANDED first. The
                        // status then moves through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently static. If loadedPlaylist is null,
                // savePlaylist reports ERROR_SAVING. Setting SAVING here also stops onDestroy from
                // cancelling the loader.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the load or expand it is meant to stop.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy and its own cancellation of any
            // pending loader or expander.
            stopSelf();
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // A fresh loader per call means onStartCommand and onDestroy always act on the loader of
        // the current load.
        playlistStore = new Playlist.PlaylistLoader();
        
        if (playlistStore != null) {
            try {
                // Taken before load so the age is measured from when the request started, not from
                // when reading finished.
                final long loadTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // If cancelled, just return a null Playlist.
                    if (!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    final long ageMillis = loadTimeMillis - playlistStore.timestamp;

                    // Example: with the default 86,400,000 ms and a file stamped 90,000,000 ms
                    // before loadTimeMillis, the age exceeds the limit, so the status is STALE and
                    // null is returned. A negative age, meaning a stamp later than now, is also
                    // stale. A limit of 0 or less skips the check entirely.
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before broadcastPlaylistLoaded
                        // stores it in loadedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // If the exception is thrown there is no file to load.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field like a load, but onDestroy will not cancel it because the
            // status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore == null) {
                return;
            }

            // On success the method returns early. Any IOException falls through to the
            // ERROR_SAVING report below.
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the playlist is null, the filename is null or empty, or the save threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String) null);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is updated before sending, so a receiver calling getLoadedPlaylist
            // already sees the new playlist.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the error status before calling
     * this. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the field and the persisted copy together. Instance code reads the field, while the
     * static helpers read preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus in other
                // components sees the new value once this returns.
                prefsEditor.commit();
            }
        }
    }

    private static final String PREFS_NAME = "com.ixlevan.usanews.Radio99665.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.ixlevan.usanews.Radio99665.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME =
            "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID =
            "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.ixlevan.usanews.PlaylistManager.extra.STATUS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Any value of zero or less disables the staleness check in loadPlaylist.
     */
    public static final long NEVER_TOO_OLD = 0;

    /**
     * Builds an explicit load intent for this service with no age limit, so a saved file is loaded
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, (Uri) null, ctx,
                Radio99665_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NEVER_TOO_OLD);
        return intent;
    }
}
