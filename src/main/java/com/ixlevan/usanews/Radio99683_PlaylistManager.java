/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time
 * in arrival order, and reports each outcome through local broadcasts. Progress goes through
 * setStatus into a volatile field and into shared preferences, so other components can poll it
 * with the static isLoading, isExpanding and isSaving helpers. The playlist most recently loaded
 * or expanded is kept in a static field, and expand and save both act on it, so a load or
 * setCurrentPlaylist must come first. Cancel requests are handled in onStartCommand on the main
 * thread, which sets flags that the worker checks once a load or expansion returns.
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

public class Radio99683_PlaylistManager extends IntentService {

   // Load a saved playlist from a file
   public static final String ACTION_LOAD = "com.ixlevan.usanews.Radio99683.PlaylistManager.action.LOAD";

   // Expand a previously loaded playlist
   public static final String ACTION_EXPAND = "com.ixlevan.usanews.Radio99683.PlaylistManager.action.EXPAND";

   // Save the current playlist
   public static final String ACTION_SAVE = "com.ixlevan.usanews.Radio99683.PlaylistManager.action.SAVE";

   // Cancel loading or expanding
   public static final String ACTION_CANCEL = "com.ixlevan.usanews.Radio99683.PlaylistManager.action.CANCEL";

   // Playlist was loaded
   public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.usanews.Radio99683.PlaylistManager.broadcast.PLAYLIST_LOADED";

   // Playlist was saved
   public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.usanews.Radio99683.PlaylistManager.broadcast.PLAYLIST_SAVED";

   // Playlist was expanded
   public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.usanews.Radio99683.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

   // Playlist was not loaded for some reason
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.usanews.Radio99683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

   // Error loading, expanding or saving
   public static final String BROADCAST_ERROR = "com.ixlevan.usanews.Radio99683.PlaylistManager.broadcast.ERROR";

   /**
    * Names the file to load or save; a load with a missing or empty name fails with ERROR_LOADING.
    */
   public static final String EXTRA_FILENAME = "com.ixlevan.usanews.PlaylistManager.extra.FILENAME";

   /**
    * Zero or less turns off the age check; a load intent without this extra falls back to
    * DEFAULT_MAX_AGE_MILLISECS.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /**
    * This and the next three extras carry string-array resource IDs, which expansion reads with
    * getStringArray and passes to the expander together.
    */
   public static final String EXTRA_DESCRIPTIONS = "com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TITLES = "com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_FILES = "com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TRACK_TYPES = "com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   /**
    * Honoured only when the filename is not the empty string.
    */
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Holds the name of the status current when an error or not-loaded broadcast is sent.
    */
   public static final String EXTRA_STATUS = "com.ixlevan.usanews.PlaylistManager.extra.STATUS";
   public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usanews.PlaylistManager.extra.PLAYLIST_ID";

   /**
    * Shared-preferences file that stores the status under the key "STATUS".
    */
   public static final String PREFS_NAME = "com.ixlevan.usanews.Radio99683.PlaylistManager";
   
   /**
    * 24 * 60 * 60 * 1000 = 86,400,000, which fits in int arithmetic before widening to long.
    */
   public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
   
   /**
    * Set in onCreate and used by every broadcast this service sends.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * Static, so it outlives the service instance; successful loads and expansions replace it, and
    * expand and save read it.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 
   /**
    * Replaced by each load and save; onStartCommand and onDestroy mark it cancelled from the main
    * thread.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
 
   private volatile Playlist.PlaylistExpander playlistExpander;
   
   /**
    * Only ACTION_CANCEL sets this, and nothing resets it, so every later load or expand handled by
    * this instance reports a cancellation.
    */
   private volatile boolean cancelled;
    
   public Radio99683_PlaylistManager() {
      super("Radio99683_PlaylistManager");
   }
   
   /**
    * A max age of 0 makes loadPlaylist skip the staleness check, so an old saved file still loads.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Radio99683_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns null unless the file loads, is not cancelled, and passes the age check. On cancel the
    * status is left unchanged, so it still reads LOADING; a failure sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
     
      Playlist playlist = null;
      
      playlistLoader = new Playlist.PlaylistLoader();
      
      if (playlistLoader == null) return playlist;
      
      try {
         // Time is taken before loading, so the duration of the load itself does not add to the
         // file's age.
         long now = System.currentTimeMillis();
         playlistLoader.load(this, filename);
         if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
         if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist; 
         // Example: with max age 86,400,000 and a file stamped 90,000,000 ms before now, the age
         // exceeds the limit and the status becomes STALE; a negative age (timestamp after now) is
         // also treated as stale.
         long ageMilliseconds = now - playlistLoader.timestamp;
         if (maxAgeMillis > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
         }
         playlist = playlistLoader.getPlaylist(this);
         setStatus(PlaylistStatus.FRESH);
         // AudioService gets the playlist here, before onHandleIntent stores it and sends the
         // loaded broadcast.
         AudioService.onPlaylistLoaded(playlist);
         
      } catch (FileNotFoundException e) {
         // Caught before IOException because FileNotFoundException is a subclass and would
         // otherwise be reported as ERROR_LOADING.
         setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      
      return playlist;
   }
   
   /**
    * Reads the persisted status rather than the field, so it works from any context; valueOf
    * throws if the stored text is not a PlaylistStatus constant name.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper) { 
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (preferences != null) {
         if (preferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
         }
      }
      return playlistStatus;
   }

   /**
    * Adds a trailing dot; the name passed to getSharedPreferences in this class is PREFS_NAME
    * without it.
    */
   public static String getPrefsName() {
      return PREFS_NAME + ".";
   }

   static void setCurrentPlaylist(Playlist playlist) { 
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename goes straight to ERROR_SAVING; a successful save
    * returns early, and an IOException falls through to the same error path.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         playlistLoader = new Playlist.PlaylistLoader(playlist);
         if (playlistLoader == null) return;
         try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   /**
    * commit writes synchronously, so a getStatus call made right after sees the new value.
    */
   private void setStatus(PlaylistStatus playlistStatus) {
      status = playlistStatus;
      putStatus("STATUS", playlistStatus);
  }

   private void broadcastPlaylistSaved(String filename) {  
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }
   
   private void putStatus(String key, PlaylistStatus playlistStatus) {
      SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(key, playlistStatus.name());
            editor.commit();
         }
      }
   }  
   
   /**
    * The status extra comes from the field, so callers set the status before calling this.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   static boolean isExpanding(ContextWrapper contextWrapper) {
      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }
   
   /**
    * EXPANDING counts as loading here and also as saving in isSaving.
    */
   static boolean isLoading(ContextWrapper contextWrapper) {
      PlaylistStatus playlistStatus = getStatus(contextWrapper);
      return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSaving(ContextWrapper contextWrapper) {
      PlaylistStatus playlistStatus = getStatus(contextWrapper);
      return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this); 
   }

   @Override
   public void onDestroy() {
     // A loader is left running while the status is SAVING; otherwise a running or pending loader
     // is marked cancelled, and an active expander is always cancelled.
     if (status != PlaylistStatus.SAVING) {
        if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
           playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
     }
     if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
        playlistExpander.cancel();
     }
     super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String file = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (file != null && !"".equals(file)) {
               Playlist playlist = loadPlaylist(file, maxAgeMillis);
               // Cancellation is checked after loading returns and takes priority, so a playlist
               // that did load is dropped and CANCELLED_LOADING is broadcast instead.
               if (cancelled || 
                     (playlistLoader != null && playlistLoader.isCancelled()) || 
                     (playlistExpander != null && playlistExpander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(file, null);
               } else {
                  if (playlist != null) {
                     if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The field is updated before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, file);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                     }
                  } else {
                     Intent broadcastPlaylistNotLoaded = new Intent();
                     broadcastPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                     broadcastPlaylistNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
                     broadcastPlaylistNotLoaded.putExtra(EXTRA_FILENAME, file);
                     broadcastManager.sendBroadcast(broadcastPlaylistNotLoaded);
                  }
               }
            } else {
               // Reached when the filename extra is missing or empty.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(file, null);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
           
            // A local copy, so a concurrent setCurrentPlaylist cannot change which playlist this
            // run expands.
            Playlist curPlaylist = currentPlaylist;
            
            if (curPlaylist != null) {

               String playlistId = curPlaylist.id;
               
               Playlist expandedPlaylist = null;
      
               // Each missing resource ID defaults to 0.
               int filesResId = intent.getIntExtra(EXTRA_FILES, 0);
               
               int titlesResId = intent.getIntExtra(EXTRA_TITLES, 0);
               
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
               
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
                
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               
               // A null filename makes "".equals return false, so the flag can still be true;
               // savePlaylist then rejects the null name and reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               
               // A cancel that arrived before this intent stops expansion before any resources are
               // read.
               if (cancelled) { 
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, curPlaylist.id);
                  return;
               } else if (curPlaylist != null) {
                  Resources r = getResources();
                  if (r != null) {
                     playlistExpander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.folder);
                     if (playlistExpander != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        // The new playlist inherits author, category, description and language
                        // from the current one, while expand supplies the tracks.
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.author = curPlaylist.author;
                        expander.category = curPlaylist.category;
                        expander.description = curPlaylist.description;
                        expander.language = curPlaylist.language;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               
               // Checked after expand returns, so a cancellation during expansion discards the
               // result even when one was built.
               if (playlistExpander != null && playlistExpander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (expandedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told first, then the expanded playlist replaces the current
                  // one and the broadcast goes out.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  if (expandedPlaylist != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expandedPlaylist;
                     loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(loadedIntent);
                  }
                  // Saving moves the status from EXPANDED to SAVING and then SAVED or
                  // ERROR_SAVING, and sends its own broadcast.
                  if (saveAfterExpanding) {
                     savePlaylist(expandedPlaylist, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            } else {
               // No playlist to expand, so the error broadcast carries neither filename nor
               // playlist id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
         }
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistLoader != null) {
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
               playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which cancels the loader and expander again if they are
            // still active.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   } 

}
