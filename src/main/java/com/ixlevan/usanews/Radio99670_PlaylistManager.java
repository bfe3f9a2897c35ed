/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread, records the latest status in shared preferences and reports each outcome as a local
 * broadcast. onHandleIntent dispatches by action. Load reads a file through
 * Playlist.PlaylistLoader and checks its age. Expand rebuilds the current playlist from four
 * string-array resources through Playlist.PlaylistExpander and may then save it. Save writes the
 * static current playlist, which a successful load or expand replaces. Cancel intents are caught
 * in onStartCommand on the main thread, which sets the volatile flags and the loader and expander
 * states that the worker checks afterwards.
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
* A background service to load, expand and save playlists.
*/
public class Radio99670_PlaylistManager extends IntentService {
  private static final String PACKAGE_PREFIX = "com.ixlevan.usanews.Radio99670.PlaylistManager.";
  private static final String PREFS_NAME = "com.ixlevan.usanews.Radio99670.PlaylistManager";
  private static final String EXTRA_PREFIX = "com.ixlevan.usanews.PlaylistManager.extra.";
  public static final String PREF_STATUS = "STATUS";
  private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  /**
   * Mirrors the value last passed to setStatus; it is volatile because onDestroy reads it on the
   * main thread while onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel intent in onStartCommand; the load path checks it after loading, and the
   * expand path checks it before building.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so the playlist outlives a single service instance; it is read by the expand and save
   * actions and replaced by setCurrentPlaylist, a successful load or a successful expand.
   */
  static private Playlist currentPlaylist;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Radio99670_PlaylistManager() {
    super("Radio99670_PlaylistManager");
  }

  /**
   * Passes a maximum age of 0, which loadPlaylist treats as no staleness limit; an intent without
   * this extra would fall back to one day in onHandleIntent.
   */
  static Intent newLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio99670_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getPackagePrefix() {
    return PACKAGE_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns a playlist only when the loader is neither cancelled nor failed and the data is fresh
   * enough; otherwise it returns null and the status records why. The age is measured from the
   * time captured before loading, so for a maximum of 86400000 and data stamped two days earlier,
   * dataAge is 172800000, the playlist is STALE and null is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null) return playlist;
    try {
      long currentTime = System.currentTimeMillis();
      loader.load(this, filename);
      if (!(loader.isCancelled() || loader.hasFailed())) {
        long dataAge = currentTime - loader.timestamp;
        // a non-positive maximum age means the saved data never goes stale
        if (maxAgeMillis <= 0 || (dataAge >= 0 && dataAge <= maxAgeMillis)) {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      } else if (!loader.isCancelled()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
   * broadcast; a failed write ends the same way after the stack trace is printed.
   */
  private void savePlaylist(Playlist playlistInstance, String filename) {
    if (playlistInstance != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader with a saving one matters to onDestroy, which leaves the loader alone
      // while the status is SAVING so that a write in progress is not cancelled.
      loader = new Playlist.PlaylistLoader(playlistInstance);
      if (loader == null) return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendPlaylistSaved(filename);
        return;                                 // === EXIT ==>
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(filename, null);
  }

  /**
   * Lets other components query progress without binding to the service, by reading the persisted
   * name; UNKNOWN is returned when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Updates the field and the preference together; commit writes synchronously, so the preference
   * holds the new status before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(PREF_STATUS, status);
  }

  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void sendPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void sendError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries whatever setStatus stored last, which is why every caller sets the status before
    // calling this.
    intent.putExtra(EXTRA_STATUS, status.name());      // name of the active member of PlaylistStatus
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The broadcast manager must exist before onHandleIntent runs, and onCreate runs before any
    // intent is handled.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isPending() || loader.isRunning())
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning())
        expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService can deliver a null intent, and there is nothing to do with one.
    if (intent == null) return;                                       // == EXIT ==>
    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);    // one day
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendError(filename, null);
      } else {
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Cancellation is checked before the result, so a cancelled load reports CANCELLED_LOADING
        // even when a playlist came back.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendError(filename, null);
        } else if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        } else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the static playlist, so a load or a call to setCurrentPlaylist must
      // come first.
      Playlist originalPlaylist = currentPlaylist;
      if (originalPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, null);
        return;                                                       // == EXIT ==>
      }
      String id = originalPlaylist.id;
      // Each of the four ids must name a string-array resource; 0 is the default when an extra is
      // missing, and Resources rejects that id with an exception.
      int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      Playlist playlistInstance = null;
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saving needs both the flag and a non-empty filename; a null filename passes this test, and
      // savePlaylist then reports ERROR_SAVING.
      boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, originalPlaylist.id);
        return;                                                       // == EXIT ==>
      } else {
        Resources res = getResources();
        if (res != null) {
          expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
          if (expander != null) {
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] trackTypes = res.getStringArray(trackTypesId);
            // The expanded playlist takes its metadata from the original, and its id and folder
            // come from the constructor above.
            expander.description = originalPlaylist.description;
            expander.author = originalPlaylist.author;
            expander.category = originalPlaylist.category;
            expander.language = originalPlaylist.language;
            playlistInstance = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Cancellation is tested before the null result, so stopping during expansion reports
      // CANCELLED_EXPANDING rather than an error.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, id);
      } else if (playlistInstance == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, id);
      } else {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService gets the expanded playlist before currentPlaylist is replaced and listeners
        // are told.
        AudioService.onPlaylistExpanded(playlistInstance);
        if (playlistInstance != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlistInstance;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistInstance.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        // The save runs after the EXPANDED broadcast, so listeners see the expansion first and
        // then SAVING followed by SAVED or ERROR_SAVING.
        if (save)
          savePlaylist(playlistInstance, filename);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      Playlist playlistInstance = currentPlaylist;
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlistInstance, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // nothing needed here; cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent joins the worker queue, so a cancel reaches a
    // running load or expand at once instead of waiting behind it. The intent is still passed on
    // to super, which queues it for the empty branch in onHandleIntent.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null)
        expander.cancel();
      // Stopping the service leads to onDestroy, which cancels any loader or expander still
      // pending or running, unless a save is under way.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
