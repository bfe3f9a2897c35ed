/*
 * Runs playlist loading, expansion and saving as queued work on the single worker thread of an
 * IntentService, and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the intent action: LOAD reads a file through a Playlist.PlaylistLoader and checks its age,
 * EXPAND builds a new playlist from four string-array resources with a Playlist.PlaylistExpander,
 * and SAVE writes the current playlist out. The static currentPlaylist carries results between
 * requests, so EXPAND and SAVE act on whatever the last successful LOAD or EXPAND stored. Status
 * changes go both to a field and to shared preferences, which the static helpers read. CANCEL is
 * acted on in onStartCommand, on the main thread, by flagging the loader or expander that is in
 * use.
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

public class Radio99699_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance between requests. It is set by a successful
     * load or expansion, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
     * worker thread, hence volatile. status is changed only through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set by a CANCEL intent and checked after a load returns and before an expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio99699_PlaylistManager() {
        super("Radio99699_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent from onHandleIntent and the helpers goes through this instance, so
        // it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING because savePlaylist reuses the playlistLoader
        // field for writing. The expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.Radio99699.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
                // An absent extra gives a default age limit of 86400000 ms, one day.
                // buildLoadIntent passes 0 instead, which turns the age check in loadPlaylist off.
                long maxAge = intent.getLongExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename skips loading entirely and reports ERROR_LOADING
                // with the filename extra omitted.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a returned playlist. Even if loadPlaylist produced
                    // one, CANCELLED_LOADING is reported and currentPlaylist keeps its old value.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixlevan.usanews.Radio99699.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new playlist. Status stays
                            // FRESH, as set in loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING. A loader that reported failure sets ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixlevan.usanews.Radio99699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ixlevan.usanews.Radio99699.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four string arrays are read by these ids, so a caller must pass each
                    // one. An absent extra becomes 0.
                    int playlistFilesId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", 0);
                    int playlistTitlesId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int playlistDescriptionsId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty filename. A null filename still passes
                    // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean savePlaylist = !"".equals(playlistFilename)
                            && intent.getBooleanExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // This check runs before any resources are read, so a CANCEL that arrived
                    // earlier ends the request with only a CANCELLED_EXPANDING broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the source playlist's id and folder, and its
                            // author, description, language and category are copied from the
                            // source before expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (playlistExpander != null) {
                                String[] playlistFiles = resources.getStringArray(playlistFilesId);
                                String[] playlistTitles = resources.getStringArray(playlistTitlesId);
                                String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.language = playlist.language;
                                playlistExpander.category = playlist.category;
                                // The arrays are passed in the order files, titles, descriptions,
                                // track types. build() produces the playlist that is passed on and
                                // stored.
                                expandedPlaylist = playlistExpander.expand(playlistFiles,
                                        playlistTitles,
                                        playlistDescriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, because a CANCEL handled on the main thread
                    // can cancel the expander while it is running.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixlevan.usanews.Radio99699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.ixlevan.usanews.Radio99699.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is recorded even when savePlaylist then rejects a null playlist or
                // filename and switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME"));
            } else if ("com.ixlevan.usanews.Radio99699.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while the worker is busy with an earlier request. The intent is still passed
            // to super and later reaches the empty branch in onHandleIntent.
            if ("com.ixlevan.usanews.Radio99699.PlaylistManager.action.CANCEL".equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        // A new loader per call, kept in the field so onStartCommand and onDestroy can cancel it.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Taken before load, so the time spent loading is not counted toward the age.
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled loader leaves the status at LOADING, and onHandleIntent then records
                // CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Nothing to read.
                    if (!playlistLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // The age is measured from the loader's timestamp to when this call began. For
                    // example, with maxAge 86400000, an age of 90000000 gives STALE. A negative
                    // age is also treated as stale.
                    long age = startTime - playlistLoader.timestamp;
                    // A maxAge of 0 or less disables the check. For example, with
                    // buildLoadIntent's 0, a file of any age is accepted.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only when fresh, and AudioService is notified
                        // before onHandleIntent sends its PLAYLIST_LOADED broadcast.
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist and a null or empty filename fall through to the same ERROR_SAVING path
        // as a failed write.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the field with a loader built for writing. onDestroy checks for the
            // SAVING status so it does not mark this loader cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the error status and broadcast below for failures only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanews.Radio99699.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.usanews.Radio99699.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so callers set the status before calling
        // this.
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field feeds the broadcasts, and the preference is what readStatus and the static queries
     * see from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.usanews.Radio99699.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before the next
                // step, such as a broadcast, runs.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent buildLoadIntent(Context context, String filename) {
        // Max age 0 means loads started through this intent skip the staleness check.
        Intent intent = new Intent("com.ixlevan.usanews.Radio99699.PlaylistManager.action.LOAD", null, context, Radio99699_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like isExpanding and isSavingOrExpanding, this reads the persisted status, not the service's
     * field, so it works without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException for a
     * stored name that no PlaylistStatus constant has.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usanews.Radio99699.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Actions and broadcasts share this prefix. Extras use
     * "com.ixlevan.usanews.PlaylistManager.extra.", which has no Radio99699 segment.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.usanews.Radio99699.PlaylistManager.";
    }
}
