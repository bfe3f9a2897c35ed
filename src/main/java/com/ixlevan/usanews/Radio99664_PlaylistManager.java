/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * last loaded playlist from four string-array resources, and saving it, each started by an action
 * intent. Every step of a job records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and its helpers. Results
 * go out as local broadcasts carrying the filename, playlist id or status name, while the playlist
 * itself is handed over through the static lastPlaylist and AudioService callbacks. A CANCEL
 * intent is acted on in onStartCommand on the main thread, which flags and cancels the current
 * loader or expander while the worker is still busy.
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

/**
 * IntentService handles one intent at a time on a single worker thread, so load, expand and save
 * jobs never overlap; onStartCommand and onDestroy reach the shared fields from the main thread.
 */
public class Radio99664_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.ixlevan.usanews.Radio99664.PlaylistManager.";
    /**
     * Extra keys use a shorter prefix than the actions, so an extra key never equals an action
     * name.
     */
    private static final String EXTRA_PREFIX = "com.ixlevan.usanews.PlaylistManager.";
    /**
     * The preferences file holds a single key, "STATUS", written by persistStatus and read by
     * readStatus.
     */
    private static final String PREFERENCES_NAME = "com.ixlevan.usanews.Radio99664.PlaylistManager";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";

    /**
     * These are sent through LocalBroadcastManager, so they reach only receivers in this process
     * whose filters list the action and CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ERROR            = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME           = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID       = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS             = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID      = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance: load and expand write it, expand and save read
     * it, and other classes share it through getLastPlaylist and setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    /**
     * Written on the main thread in onStartCommand and read on the worker, hence volatile. Nothing
     * resets it, so once set, every later load or expand on the same instance reports a
     * cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last persisted status for in-process use, such as onDestroy's SAVING check and
     * the status extra of error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last, for loading or saving, so a cancel from the main thread can
     * reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate; every broadcast in this class relies on that having run.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio99664_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio99664_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit intent aimed at this service; passing it to startService queues a load
     * job.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio99664_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // request that the playlist be fetched regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * @return the loaded playlist, or null if it is older than maxAgeMillisecs or could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status unchanged and returns null; a failed one
                // sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // The age limit applies only when it is positive; the 0 from createLoadIntent
                    // skips it. Example: a limit of 86400000 and a file stamped 90000000 ms before
                    // now gives an age of 90000000, which is over the limit, so STALE is set and
                    // null is returned without reading the playlist. A timestamp in the future
                    // gives a negative age and is also STALE.
                    if (maxAgeMillisecs > 0) {
                        if (age < 0 || age > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent broadcasts the result.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setLastPlaylist(Playlist playlist) {
        Radio99664_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * Only a non-null playlist with a non-empty filename is written; every other case, and any
     * IOException, falls through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader goes into the shared field, and onDestroy leaves it running while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Every status change goes to both the field and preferences; commit writes synchronously, so
     * a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        persistStatus("STATUS", value);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper owner) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = owner.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            String key = "STATUS";
            if (preferences.contains(key)) {
                String statusName = preferences.getString(key, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Each caller passes the key "STATUS", the same key readStatus looks up.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sent only after loader.save returned without an exception.
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra comes from the current status field, so callers set the failure status
     * first; filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers read preferences rather than the field, so any ContextWrapper can use them
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper owner) {
        return (readStatus(owner) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper owner) {
        PlaylistStatus status = readStatus(owner);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper owner) {
        PlaylistStatus status = readStatus(owner);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand, so the manager exists before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader, so it is left alone; any other
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see the job start
                // even if it then fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename ends the job with ERROR_LOADING before any file is
                // touched.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even when a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent local = new Intent();
                            local.setAction(BROADCAST_PLAYLIST_LOADED);
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is set before the broadcast so a receiver calling
                            // getLastPlaylist gets this playlist; the intent itself carries only
                            // the filename and id.
                            lastPlaylist = playlist;
                            local.putExtra(EXTRA_FILENAME, filename);
                            local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(local);
                        }
                    } else {
                        // Reached when nothing loaded and nothing was cancelled. The status extra
                        // tells STALE, NOT_FOUND and ERROR_LOADING apart.
                        Intent local = new Intent();
                        local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        local.putExtra(EXTRA_STATUS, status.name());
                        local.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(local);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored even when there is no lastPlaylist to expand.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = lastPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // An absent resource-id extra reads as 0, which names no resource, so a sender
                    // must supply all four.
                    final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeIdsResId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point ends the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Only the id and folder go to the constructor. The metadata is
                                // copied below so the expanded playlist keeps it.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                                if (expander != null) {
                                    String[] files        = resources.getStringArray(filesResId);
                                    String[] titles       = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] typeIds      = resources.getStringArray(typeIdsResId);

                                    expander.author      = playlist.author;
                                    expander.category    = playlist.category;
                                    expander.description = playlist.description;
                                    expander.language    = playlist.language;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, typeIds).build();
                                }
                            }
                        }
                    }

                    // A cancel during expansion wins over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before the optional save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent local = new Intent();
                            local.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            // This replaces the loaded playlist, so a later SAVE writes the
                            // expanded one.
                            lastPlaylist = expandedPlaylist;
                            local.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(local);
                        }

                        if (saveAfterExpanding) {
                            // The save runs in this same job, so the status moves on from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // Nothing has been loaded to expand, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds right now, loaded or expanded; a null playlist
                // ends in ERROR_SAVING.
                final Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // This runs on the main thread as soon as the intent arrives, not after queued work,
            // so it can stop a job the worker is in the middle of.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Setting the state directly is what loader.isCancelled later reports to the
                    // load path.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service even if other intents are queued,
                // and onDestroy then runs.
                stopSelf();
            }
        }

        // super queues every intent, including CANCEL, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
