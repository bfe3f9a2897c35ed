/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through in-process local broadcasts. Every step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can poll it through
 * readStatus and the is… helpers without a running service. A load only publishes a playlist it
 * judges fresh, and broadcastPlaylistLoaded stores it in the static loadedPlaylist. Expand and
 * save both read that static, so a load or a setLoadedPlaylist call must come first. Cancellation
 * bypasses the queue: onStartCommand runs on the main thread and flags the current loader and
 * expander while the worker is still busy.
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

public class Radio99693_PlaylistManager extends IntentService {
    /**
     * Actions dispatched by onHandleIntent; CANCEL is acted on in onStartCommand and is a no-op
     * once it reaches the worker queue.
     */
    public static final String ACTION_LOAD= "com.ixlevan.usanews.Radio99693.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND= "com.ixlevan.usanews.Radio99693.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE= "com.ixlevan.usanews.Radio99693.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL= "com.ixlevan.usanews.Radio99693.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME= "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID= "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS= "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID= "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID= "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID= "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID= "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS= "com.ixlevan.usanews.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED= "com.ixlevan.usanews.Radio99693.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.ixlevan.usanews.Radio99693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED= "com.ixlevan.usanews.Radio99693.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED= "com.ixlevan.usanews.Radio99693.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR= "com.ixlevan.usanews.Radio99693.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the SharedPreferences file; PREF_STATUS is its key, and the value stored under it is
     * the enum name of a PlaylistStatus.
     */
    public static final String PREFERENCES= "com.ixlevan.usanews.Radio99693.PlaylistManager";
    public static final String PREF_STATUS= "STATUS";

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
     * these while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class; onStartCommand also calls stopSelf,
     * so the flag lives only as long as this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives each short-lived service instance; written by the loaded and
     * expanded broadcasts and by setLoadedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is; an intent without this
     * extra gets a one-day limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent= new Intent(ACTION_LOAD,null,context,Radio99693_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loads and passes the age test, leaving status FRESH;
     * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
     * loader was cancelled. A new loader goes into the field first so a CANCEL arriving mid-load
     * can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        storage= new Playlist.PlaylistLoader();
        Playlist playlist= null;

        if (storage!=null)
        {
            try
            {
                // Taken before load, so age is measured from when loading began.
                long now= System.currentTimeMillis();

                storage.load(Radio99693_PlaylistManager.this,filename);
                // On cancel the status stays LOADING and null is returned; a failure sets
                // ERROR_LOADING. The caller then checks for cancellation.
                if (!storage.isCancelled() && !storage.hasFailed())
                {
                    // Example: maxAge 86400000 and a timestamp 3600000 ms before now gives age
                    // 3600000, which is fresh; a timestamp after now gives a negative age, which
                    // is STALE.
                    long age= now - storage.timestamp;
                    if (maxAge<=0L || (age >= 0L && age <= maxAge))
                    {
                        playlist= storage.getPlaylist(Radio99693_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the loaded broadcast goes out, which happens
                        // later in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else 
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (storage.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to the ERROR_SAVING status and
     * error broadcast at the end; success returns early after the saved broadcast, and an
     * IOException also falls through to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist==null || filename==null || "".equals(filename))
        {
            // Error: null playlist or no filename given
        }
        else
        {
            // Set before the loader is replaced, so onDestroy sees SAVING and leaves this loader
            // uncancelled while it writes.
            setStatus(PlaylistStatus.SAVING);

            storage= new Playlist.PlaylistLoader(playlist);
            if (storage==null)
            {
                return;
            }
            else try
            {
                storage.save(Radio99693_PlaylistManager.this,filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Error, so log and broadcast it
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * The field feeds the status extra of broadcasts; the preference copy is what readStatus
     * returns to other components.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status= status;
        putStatus(PREF_STATUS,status);
    }

    /**
     * Broadcast that the playlist has been loaded.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        Intent broadcastIntent= new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist= playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that the playlist hasn't been loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent broadcastIntent= new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
        // Filename is optional here and in broadcastError, so the extra is left out when it is
        // null.
        if (filename!=null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that the playlist has been expanded.
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent broadcastIntent= new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist= playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that the playlist has been saved.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent= new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that there's been an error.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent= new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename!=null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId!=null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously; this runs on the worker thread except during construction-free
     * helper calls, so blocking here does not touch the UI thread.
     */
    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs= getSharedPreferences(PREFERENCES,MODE_PRIVATE);
        if (prefs!=null)
        {
            SharedPreferences.Editor editor= prefs.edit();
            if (editor!=null)
            {
                editor.putString(key,status.name());
                editor.commit();
            }
        }
    }

    public Radio99693_PlaylistManager()
    {
        // The name given to the worker thread that runs onHandleIntent.
        super("Radio99693_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager= LocalBroadcastManager.getInstance(Radio99693_PlaylistManager.this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left running; a pending or running load is marked cancelled, and
        // an active expansion is cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (storage!=null && (storage.isPending() || storage.isRunning()))
            {
                storage.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander!=null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on one worker thread, so LOAD, EXPAND and SAVE requests are processed strictly in the
     * order they were started.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent!=null)
        {
            String action= intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename= intent.getStringExtra(EXTRA_FILENAME);
                // One day in milliseconds is used only when the intent has no max-age extra.
                long maxAge= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000);
                if (filename==null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
                else
                {
                    Playlist playlist= loadPlaylist(filename,maxAge);
                    // Cancellation is tested before the result, so a cancelled load reports
                    // CANCELLED_LOADING through the error broadcast even when a playlist came
                    // back.
                    if (cancelled || (storage!=null && storage.isCancelled()) || (expander!=null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if (playlist!=null)
                    {
                        broadcastPlaylistLoaded(filename,playlist);
                    }
                    else
                    {
                        // The status extra set by loadPlaylist tells receivers why nothing was
                        // loaded.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist= null;
                // Reads the static once, so a setLoadedPlaylist call during expansion does not
                // change which playlist is expanded.
                Playlist inPlaylist= loadedPlaylist;
                String playlistId= null;
                if (inPlaylist!=null)
                {
                    playlistId= inPlaylist.id;

                    int filesResId= intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titlesResId= intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    String filename= intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a filename of "" disables saving; a null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean save= !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

                    // A CANCEL seen before expansion starts ends the request with
                    // CANCELLED_EXPANDING and no expansion work.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                        playlist= null;
                        return;
                    }
                    else if (inPlaylist!=null)
                    {
                        Resources resources= getResources();
                        if (resources!= null)
                        {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander= new Playlist.PlaylistExpander(inPlaylist.id,inPlaylist.folder);
                            if (expander!=null)
                            {
                                String[] files= resources.getStringArray(filesResId);
                                String[] titles= resources.getStringArray(titlesResId);
                                String[] descriptions= resources.getStringArray(descriptionsResId);
                                String[] trackTypes= resources.getStringArray(trackTypesResId);

                                // The loaded playlist's description, author, category and language
                                // go to the expander, then the resource arrays are handed to expand.
                                expander.description= inPlaylist.description;
                                expander.author= inPlaylist.author;
                                expander.category= inPlaylist.category;
                                expander.language= inPlaylist.language;
                                playlist= expander.expand(files,titles,descriptions,trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a playlist built by a cancelled expander is
                    // discarded and never published or saved.
                    if (expander!=null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                        return;
                    }

                    if (playlist!=null)
                    {
                        // Status, AudioService and the broadcast (which stores the playlist in
                        // loadedPlaylist) all come before the optional save.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (save)
                        {
                            savePlaylist(playlist,filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
                else
                {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever loadedPlaylist holds now, which is the most recent loaded,
                // expanded or set playlist.
                savePlaylist(loadedPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Ignore; actual cancel is handled in onStartCommand, where this command can preempt processing of
                // other commands. onHandleIntent runs in a single worker thread, which won't find this command
                // until after it's finished processing the prior command.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent!=null)
        {
            String action= intent.getAction();
            boolean cancelling= ACTION_CANCEL.equals(action);

            if (cancelling)
            {
                cancelled= true;
                if (storage!=null)
                {
                    storage.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander!=null)
                {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy.
                stopSelf();
            }
        }

        // Queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that matches no PlaylistStatus
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status= PlaylistStatus.UNKNOWN;
        SharedPreferences prefs= context.getSharedPreferences(PREFERENCES,MODE_PRIVATE);
        if (prefs!=null && prefs.contains(Radio99693_PlaylistManager.PREF_STATUS))
        {
            status= PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPreferencesName() {
        return PREFERENCES+".";
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Lets a caller supply the playlist that EXPAND and SAVE will use without running a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist= playlist;
    }

    /**
     * These helpers read the stored preference, not the field, so they work from any component
     * holding a context.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status= Radio99693_PlaylistManager.readStatus(context);
        boolean expanding= (status== PlaylistStatus.EXPANDING);
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status= Radio99693_PlaylistManager.readStatus(context);
        boolean loadingOrExpanding= (status== PlaylistStatus.LOADING || status== PlaylistStatus.EXPANDING);
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status= Radio99693_PlaylistManager.readStatus(context);
        boolean savingOrExpanding= (status== PlaylistStatus.SAVING || status== PlaylistStatus.EXPANDING);
        return savingOrExpanding;
    }
}
