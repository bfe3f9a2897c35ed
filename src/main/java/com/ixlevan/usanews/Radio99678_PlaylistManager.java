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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio99678_PlaylistManager extends IntentService {

    /**
     * Actions start with getActionPrefix(); the EXTRA_ keys below use a different prefix, so they
     * do not match it.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.ixlevan.usanews.Radio99678.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = "com.ixlevan.usanews.Radio99678.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = "com.ixlevan.usanews.Radio99678.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlevan.usanews.Radio99678.PlaylistManager.action.CANCEL";

    // Extras
    private static final String EXTRA_FILENAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
    /**
     * Value is in milliseconds; 0 or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MSEC = "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.ixlevan.usanews.PlaylistManager.extra.STATUS";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usanews.Radio99678.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usanews.Radio99678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.ixlevan.usanews.Radio99678.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usanews.Radio99678.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usanews.Radio99678.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Preferences.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.ixlevan.usanews.Radio99678.PlaylistManager";
    /**
     * Holds a PlaylistStatus name(); getStoredStatus parses it back with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Default maximum age of a loaded playlist file (one day).
     */
    private static final long MAX_AGE_MSEC_DEFAULT = 86400000L;

    // Objects.
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Volatile because onStartCommand reads these on the main thread while onHandleIntent replaces
     * them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * The current playlist, shared statically so it need not be passed as extra data.
     */
    private static Playlist currentPlaylist;

    /**
     * Current status of this service; also stored in the shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Whether the task was cancelled.
     */
    private volatile boolean cancelled;

    /**
     * IntentService needs a public no-argument constructor so the system can create it; the string
     * names the worker thread.
     */
    public Radio99678_PlaylistManager() {
        super("Radio99678_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file, regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Radio99678_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check. An intent without this extra gets MAX_AGE_MSEC_DEFAULT in
        // onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MSEC, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a local file and hands it to AudioService.
     *
     * @param filename
     * @param maxAge maximum age of the file in milliseconds; 0 or less accepts any age
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist result = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader == null) {
            return result;
        }

        try {

            // The time is taken before load(), so the age is measured from when the request
            // started.
            long current = System.currentTimeMillis();

            fileLoader.load(this, filename);

            // Don't do anything if the task was cancelled.
            if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                // A failure is stored as ERROR_LOADING; onHandleIntent decides what to report.
                if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            long age = current - fileLoader.timestamp;

            // With maxAge 86,400,000, a lastModified 90,000,000 ms old is STALE. A file time ahead
            // of the clock gives a negative age, which is also STALE, but only when maxAge is
            // positive.
            if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                setStatus(PlaylistStatus.STALE);
                return result;
            } else {
                // FRESH is set only after loadPlaylist returns without an IOException.
                result = fileLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught before the
            // general handler.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the status stored in the shared preferences.
     *
     * @param context the ApplicationContext of the activity, service, etc. (generally not its base context)
     * @return status
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preferences file as saveStatus, so other components can read what the service
        // wrote.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);

        // valueOf throws IllegalArgumentException for a name with no matching constant. Renaming
        // an enum constant therefore breaks values stored earlier.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * @return action prefix
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usanews.Radio99678.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // A static field shared by every caller in the process, with no synchronization.
        currentPlaylist = playlist;
    }

    /**
     * Saves a Playlist object to a Playlist (local) file.
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Null or empty input is reported as ERROR_SAVING before any file is opened.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing fileLoader lets onStartCommand cancel this save. onDestroy leaves it running
        // while status is SAVING.
        this.fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader == null) {
            return;
        }

        try {
            fileLoader.save(this, filename);
            // Status is stored before the broadcast, so receivers that read it see SAVED.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets status for this service and in the application's shared preferences so it can be accessed by other objects.
     *
     * @param status
     * @see #getStoredStatus(ContextWrapper)
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read it.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Store a playlist status in the application's preferences.
     *
     * @param key
     * @param status
     */
    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, status.name());
        // commit() writes synchronously, so the status is stored before any broadcast that
        // follows. That is acceptable here because it runs on the worker thread.
        editor.commit();
    }

    /**
     * Broadcasts an error with a custom intent to any BroadcastReceivers. Must have saved the error status first.
     *
     * @param filename the name of the file that had an error
     * @param id       the id of the playlist that had an error
     * @see #saveStatus(String, PlaylistStatus)
     */
    private void broadcastError(String filename, String id) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers must call setStatus before this.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the current playlist that's stored statically, eliminating the need to serialize a playlist and pass it
     * as extra data.
     *
     * @return {@link Playlist}
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return whether the playlist manager is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // Reads preferences rather than the field, so it works without a reference to the service.
        return (getStoredStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return whether the manager is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStoredStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return whether the current playlist is being expanded or saved
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStoredStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this being set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load, or a save not marked SAVING, is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
                // Cancels by writing the state field directly; no loader method is called.
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action;
        String filename;

        if (intent != null) {

            action = intent.getAction();

            if (ACTION_PLAYLIST_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the one-day default applies; createLoadIntent always sends 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSEC, MAX_AGE_MSEC_DEFAULT);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // cancelled is set on the main thread by onStartCommand, so it is checked after
                // the load returns.
                if (cancelled ||
                        (fileLoader != null && fileLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist get this playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                Playlist origPlaylist = null;

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String id = null;
                boolean save = false;

                // Expansion works on the static current playlist, not on data carried by the
                // intent.
                origPlaylist = currentPlaylist;
                if (origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                id = origPlaylist.id;

                // Each id is required. A missing extra gives 0, and getStringArray(0) throws
                // Resources.NotFoundException.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    // The cancelled outcome is reported once and handling ends here.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                } else {

                    Resources resources = getResources();
                    if (resources != null) {

                        // Assigned to the field before building, so a cancel can reach it during
                        // build().
                        expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.folder);
                        if (expander != null) {

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.category = origPlaylist.category;
                            expander.language = origPlaylist.language;
                            expander.description = origPlaylist.description;
                            expander.author = origPlaylist.author;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during build overrides any result that was produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist get the
                        // expanded list.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Runs after EXPANDED is broadcast; savePlaylist sends its own saved or error
                    // broadcast.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }

            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // Null currentPlaylist or an empty filename turns SAVING into ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));


            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel is handled here, on the calling thread, so it takes effect while onHandleIntent()
        // is still working on an earlier action.

        String action;
        if (intent != null) {

            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never cleared in this instance, so any later LOAD or EXPAND it handles is
                // reported as cancelled.
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // running.
                stopSelf();
            }
        }

        // super queues the intent for the worker thread; there, CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
