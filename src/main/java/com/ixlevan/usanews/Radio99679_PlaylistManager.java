/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by action string, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * such as isExpanding can read progress from any context without a service instance. A
 * successfully loaded or expanded playlist is kept in a static field, which later expand and save
 * requests use as their source. A cancel request is handled in onStartCommand, before queuing, by
 * setting a flag and marking the active loader or expander as cancelled.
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

public class Radio99679_PlaylistManager extends IntentService {

    /**
     * Shared by the action and broadcast names below; getPrefix hands it to other code so it can
     * build the same names.
     */
    private static final String PREFIX =
        "com.ixlevan.usanews.Radio99679.PlaylistManager.";
    /**
     * Preferences file that holds only the status entry, under STATUS_KEY.
     */
    private static final String PREFS_NAME =
        "com.ixlevan.usanews.Radio99679.PlaylistManager";
    // Extras use a different prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX =
        "com.ixlevan.usanews.PlaylistManager.";
    private static final String BROADCAST_ACTION_ERROR =
        PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
        PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
        PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
        PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
        PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL =
        PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND =
        PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD =
        PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
        PREFIX + "action.SAVE";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives any one service instance; a successful load or expand replaces it,
     * and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written on the main thread by onStartCommand and onDestroy while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * broadcastError and the NOT_LOADED broadcast read this field to fill EXTRA_STATUS, so
     * setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age, instead of the one-day
     * default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Radio99679_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when loading succeeds and it is young enough; otherwise it returns
     * null, with the status saying why. On a cancelled load no status is set here, so it stays
     * LOADING until onHandleIntent checks the cancel flags.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the age is measured from the start of the request, not
                // from when reading finished.
                long currentTimeMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillisecs =
                        currentTimeMillisecs - playlistLoader.timestamp;
                    // Example: max age 86400000 and a timestamp 3600000 ms before now give an age
                    // of 3600000, which is in range, so FRESH. A timestamp later than now gives a
                    // negative age, which is STALE unless the max age is 0 or less.
                    if ((maxAgeMillisecs <= 0L) || ((ageMillisecs >= 0L) &&
                        (ageMillisecs <= maxAgeMillisecs))) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been written yet; otherwise it parses the stored enum
     * name, which reflects the last setStatus call from any instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            String key = prefs.getString(STATUS_KEY,
                PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(key);
        }
        return status;
    }
    
    public Radio99679_PlaylistManager() {
        super("Radio99679_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Like the helpers around it, this reads the persisted status, not a live service, so it
     * reports the last recorded step.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null file name or playlist id is left out of the extras; EXTRA_STATUS tells receivers
     * which failure occurred.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // savePlaylist reuses the playlistLoader field, so the loader is left alone while saving;
        // an active expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending() ||
                playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() ||
            playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, used only when the sender gave no max age.
                long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked first, so a cancel that arrives during loading
                    // reports CANCELLED_LOADING even though loadPlaylist left the status at
                    // LOADING.
                    if (cancelled || (playlistLoader != null &&
                        playlistLoader.isCancelled()) || ((playlistExpander != null) &&
                        playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra lets
                        // receivers tell these apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                            .setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null or empty file name never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the static current playlist; with none loaded, it reports
                // ERROR_EXPANDING with neither file name nor id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Each resource id falls back to 0 when its extra is missing.
                    int fileIdsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleIdsId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionIdsId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeIdsId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent
                        .getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // An empty file name turns saving off; a null name still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        save = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before any resource arrays are read, so a request that is already
                    // cancelled does no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else {
                        if (sourcePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                String files[] = null;
                                String titles[] = null;
                                String descriptions[] = null;
                                String trackTypes[] = null;
                                playlistExpander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.folder);
                                if (playlistExpander != null) {
                                    // The four arrays go to expand in the order files, titles,
                                    // descriptions, track types.
                                    files = res.getStringArray(fileIdsId);
                                    titles = res.getStringArray(titleIdsId);
                                    descriptions = res
                                        .getStringArray(descriptionIdsId);
                                    trackTypes = res
                                        .getStringArray(trackTypeIdsId);
                                    // The expander is built from id and folder only, so the
                                    // remaining playlist fields are copied from the source.
                                    playlistExpander.author =
                                        sourcePlaylist.author;
                                    playlistExpander.description =
                                        sourcePlaylist.description;
                                    playlistExpander.category =
                                        sourcePlaylist.category;
                                    playlistExpander.language =
                                        sourcePlaylist.language;
                                    Playlist.PlaylistExpander pe = playlistExpander
                                        .expand(files, titles, descriptions,
                                        trackTypes);
                                    // The built playlist is the expanded result; the expander
                                    // stays in its field, so the cancel check below and a later
                                    // cancel can still reach it.
                                    playlist = pe.build();
                                }
                            }
                        }
                    }
                    // A cancel during expansion wins over a built playlist, which is then
                    // discarded.
                    if ((playlistExpander != null) &&
                        playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast on the same thread, so the
                        // status then moves through SAVING to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; if none exists or the name is missing,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel can
            // reach a load or expansion that onHandleIntent is running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the intent for onHandleIntent, where the cancel action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces playlistLoader with one built around the playlist, which is why onDestroy does not
     * cancel the loader while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) ||
            ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }
    
    /**
     * The field is set first, then the preference, so broadcasts in this service and readStatus
     * callers get the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(STATUS_KEY, status);
    }
    
    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call right after this sees the new
                // status.
                editor.commit();
            }
        }
    }

}
