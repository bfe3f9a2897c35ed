package com.ixlevan.usanews;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCache service manages our AudioCacheMap objects.  Each map holds the cache records of
 * one cache file, and each record describes the cache status of a downloaded file (queued,
 * downloading, downloaded, cancelled, and so on).
 *
 * Maps are loaded by the AudioCacheLoader, saved by the AudioCacheSaver and updated for
 * downloads belonging to another cache file by the AudioCacheUpdater.  The service also passes
 * download requests to the FileDownloader and listens for its broadcasts.
 *
 * Only one map, the current map, is used at a time.  It is used to:
 *
 * 1. Lookup download status of a record
 * 2. Update download status via one of the receiver classes
 * 3. Request a download of a file, which is a two step process that
 *    a. Update the download status to QUEUED
 *    b. Pass the download request to the FileDownloader
 */
public class AudioCacheService extends Service implements CacheConnectionState
{
    /**
     * This is static, so maps outlive a service instance and are shared between instances. It is
     * keyed by cache file name and created on the first put. ConcurrentHashMap accepts no null
     * keys or values, which is why putCacheMap removes the key for a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /*
     * All changes to currentMap are broadcast to receivers using broadcastManager.
     */
    LocalBroadcastManager broadcastManager;

    /*
     * This listener is informed when the deletion of a file succeeds or fails
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean success)
        {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /*
     * The cache map of the currently selected cache file.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /*
     * This listener is informed when the state of a given record object in currentMap changes
     * state.  The status is broadcast to all listeners.
     */
    private CacheConnectionState.StatusListener listener;
    /**
     * Every reported state change stamps lastChangeTime, which makes hasUnsavedChanges true until
     * the next recorded save.
     */
    private CacheConnectionState.StatusListener cacheListener =
        new CacheConnectionState.StatusListener()
        {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.CacheState status)
            {
                lastChangeTime = System.currentTimeMillis();

                // Let all local broadcast manager receivers know about this
                Intent broadcast = new Intent();
                // Receivers get the name() of the enum constant, so renaming a CacheState constant
                // changes what they receive.
                broadcast.setAction("com.ixlevan.usanews.AudioCache.broadcast.STATUS_CHANGE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.ixlevan.usanews.extra.STATUS", status.name());
                broadcast.putExtra("com.ixlevan.usanews.extra.FILE", fromUri);
                broadcastManager.sendBroadcast(broadcast);

                // Also pass the event to the client
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        };
    private String currentFilename = "";

    /**
     * The name of the file handed to the saver.  '' means no save is underway.
     */
    private String saveFilename;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * A load that is started once the running save has finished.  '' means none.
     */
    private String pendingLoadFilename = "";
    private String loadFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Each added item is the url requesting download
     */
    private Set<String> pendingUrls;

    /**
     * This is raised once per startForegroundNotification call. It is lowered once for each
     * finished, cancelled or failed download that was pending or tagged with the current file, and
     * once for each request that started no download. It is clamped at zero, and reaching zero
     * saves the cache and leaves the foreground.
     */
    private int activeDownloads;

    private long lastChangeTime;  // Last time status changed
    private long lastSaveTime;    // Start time of the last save that completed
    private long saveStartTime;   // Start time of the save underway

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Receives the results of the AudioCacheUpdater, which records downloads belonging to a
     * cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.usanews.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.ixlevan.usanews.extra.PATH");

                    // Post the intent that autoplays only once the file is actually available
                    if (intent.getBooleanExtra("com.ixlevan.usanews.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, and the
                                // autoplay is then dropped.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignore it, nothing to do
                            }
                        }
                    }
                    // Only a url still pending changes the count. The file is reported as
                    // downloaded either way.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Tell clients the file's been downloaded by referring to the actual file
                        // and not the url.
                        broadcastDownloaded(fromUri, toPath);
                        // A url that only arrived through a DOWNLOADING broadcast is pending
                        // without having raised the count. The clamp to zero absorbs the extra
                        // decrement.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            // Passing true also removes the download notification, since it shares
                            // the foreground id.
                            stopForeground(true);
                        }
                    } else {
                        // Tell clients the file's been downloaded by referring to the actual file
                        // and not the url.
                        broadcastDownloaded(fromUri, toPath);
                    }

                }

            } else if ("com.ixlevan.usanews.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled or failed updater runs are not reported to clients. They only release
                // the pending url and its count.
                String fromUri = intent.getStringExtra("com.ixlevan.usanews.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlevan.usanews.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.usanews.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives messages from the FileDownloader:
     *      EVENTS
     *      - DOWNLOADING   download started
     *      - DOWNLOADED    download complete
     *      - PROGRESS      progress of download
     *      - CANCELLED     download cancelled
     *      - ERROR         download error occurred
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixlevan.usanews.extra.AUDIO_CACHE_FILENAME");
            // A missing file name makes isCurrent false. Such a download is then handled only if
            // its url is already in the current map.
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.ixlevan.usanews.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.usanews.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    /*
                     * Only process downloads identified as belonging to this cache.
                     */
                    if (isCurrent || currentMap.contains(fromUri)) {

                        String toPath = intent.getStringExtra("com.ixlevan.usanews.extra.TO_PATH");
                        currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Track the url as pending even if it was not queued by queueDownload
                        addPendingUrl(fromUri);

                        // Let all local broadcast manager receivers know about this
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ixlevan.usanews.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ixlevan.usanews.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.ixlevan.usanews.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.ixlevan.usanews.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.usanews.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    /*
                     * Only process downloads identified as belonging to this cache.
                     */
                    if (isCurrent || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlevan.usanews.extra.TO_PATH");

                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // We may just get a downloaded broadcast with no previous notification
                        // the download was ever made.
                        boolean wasActive;

                        // The autoplay intent is sent only on DOWNLOADED, never on DOWNLOADING or
                        // PROGRESS.
                        if (intent.getBooleanExtra("com.ixlevan.usanews.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Ignore it, nothing to do
                                }
                            }
                        }

                        // wasActive must be read before the url leaves pendingUrls below, because
                        // isPending is false afterwards. A download tagged with the current file
                        // name counts as active even when this service never saw it queued.
                        wasActive = isCurrent || isPending(fromUri);
                        // Removing the url here also keeps the updater's later SAVED result for
                        // the same url from lowering activeDownloads a second time.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Tell clients the file's been downloaded by referring to the actual file
                        // and not the url.
                        broadcastDownloaded(fromUri, toPath);
                        if (wasActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    /*
                     * Downloads belonging to another cache file are recorded by the updater.
                     */
                    if (!isCurrent) {
                        // This is not an else. A url that is in the current map but tagged with
                        // another cache file is handled above and also forwarded here, so both
                        // caches record it.
                        String toPath = intent.getStringExtra("com.ixlevan.usanews.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0)
                        {
                            Intent updater = new Intent("com.ixlevan.usanews.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copy the extras from the source intent
                            if (intent != null) {
                                // Copying all extras carries the autoplay flag and pending intent
                                // along. The three putExtra calls below then overwrite any keys of
                                // the same name.
                                updater.putExtras(intent.getExtras());
                            }

                            updater.putExtra("com.ixlevan.usanews.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.ixlevan.usanews.extra.KEY", fromUri);
                            updater.putExtra("com.ixlevan.usanews.extra.PATH", toPath);

                            // On Android O and later, a service started this way must call
                            // startForeground soon after starting, or the system raises an error.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }

            /*
             * Show the download progress in the notification, titled with the file's name.
             */
            if ("com.ixlevan.usanews.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.usanews.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    /*
                     * Only process downloads identified as belonging to this cache.
                     */
                    if (isCurrent || currentMap.contains(fromUri)) {

                        // Missing extras read as 0. Both values are cast to int for the
                        // notification, so sizes above 2,147,483,647 bytes wrap. For example,
                        // 3,000,000,000 becomes -1,294,967,296.
                        long progress = intent.getLongExtra("com.ixlevan.usanews.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ixlevan.usanews.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.ixlevan.usanews.extra.TO_PATH");
                        String fileTitle = "";
                        Notification notification;

                        if (toPath != null) {
                            fileTitle = toPath;
                            // The title is the last path segment. "/a/b/show.mp3" gives
                            // "show.mp3". A backslash is tried only when there is no slash, so
                            // "c:\x\y.mp3" gives "y.mp3". A path with neither separator is used
                            // whole.
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                fileTitle = toPath.substring(slash + 1);
                            }
                        }

                        // The builder is shared, so text set here persists into later builds until
                        // queueDownload resets it to "".
                        notification = getNotificationBuilder()
                                .setContentText(fileTitle)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // This uses the same id as startForeground, so it replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            }

            /*
             * Mark the item for the given URI as cancelled.
             */
            if ("com.ixlevan.usanews.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.usanews.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    /*
                     * Only process downloads identified as belonging to this cache.
                     */
                    if (isCurrent || currentMap.contains(fromUri)) {
                        currentMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        /*
                         * We may just get a cancelled broadcast with no previous notification
                         * the download was ever made.
                         */
                        boolean wasActive = isCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (wasActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                }
            }

            if ("com.ixlevan.usanews.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.usanews.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    /*
                     * Only process downloads identified as belonging to this cache.
                     */
                    if (isCurrent || currentMap.contains(fromUri)) {
                        String error;

                        currentMap.setState(fromUri, CacheItem.CacheState.ERROR);

                        // A given message is sent in the FILE extra. Without one, broadcastError
                        // sends FILE as "".
                        error = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {

                            // Let all local broadcast manager receivers know about this
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ixlevan.usanews.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.ixlevan.usanews.extra.FILE", error);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        /*
                         * We may just get an error broadcast with no previous notification
                         * of the download ever being made.
                         */
                        boolean wasActive = isCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (wasActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts the running downloads and keeps the service in the foreground with the download
     * notification.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Lowers the count raised by a request that started no download.
     */
    private void releaseForegroundNotification()
    {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /*
     * The number of records a new cache map is created with.
     */
    static int getDefaultCacheSize()
    {
        // This is used for the field-initialized map and for maps created in onCreate and
        // setCurrentFile.
        return 1024;
    }

    public static void putCacheMap(String key, AudioCacheMap map)
    {
        // Null or empty keys are ignored.
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String key)
    {
        // This returns null before the first put and for a null or empty key.
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtain the broadcast manager as part of creating the service
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O (API 26). Earlier versions post
        // notifications without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the channel id in getNotificationBuilder.
            // IMPORTANCE_LOW shows the notification without sound.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // VISIBILITY_SECRET keeps the notification off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Create the current map if there is none yet
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            // The map built by the field initializer already has mapListener, because that field
            // is declared above currentMap.
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        // cacheListener is declared after currentMap, so it is still null when the field
        // initializer runs. It is attached here instead.
        currentMap.statusListener = cacheListener;

        // Register for all download broadcasts from the file downloader
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlevan.usanews.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlevan.usanews.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlevan.usanews.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlevan.usanews.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Register for all save broadcasts from the file saver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlevan.usanews.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlevan.usanews.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // saveFilename starts out null. Here "" marks that no save is running.
                saveFilename = "";
            }
        }

        // Register for all loader broadcasts
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlevan.usanews.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlevan.usanews.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlevan.usanews.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // loadFilename starts out null. Here "" marks that no load is running.
                loadFilename = "";
            }
        }

        // Register for all save broadcasts from the updater
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlevan.usanews.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlevan.usanews.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // We can just release the receivers when the service is destroyed
        if (downloaderReceiver != null) {
            // Receivers are released before the final save below, so this instance never handles
            // that save's result.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the current cache if it changed
        saveCurrentCache();

        // Ensure no listeners remaining to receive updates to the current map
        if (currentMap != null) {
            // The map can outlive this service in the static cacheMaps. Detaching the listeners
            // keeps it from calling back into a destroyed service. setCurrentFile reattaches them
            // when the map is selected again.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        // Clear the current state so that any updates get ignored
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    private boolean hasUnsavedChanges()
    {
        // Both values are wall-clock milliseconds. A change in the same millisecond as a recorded
        // save counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Tells clients that the requested file is already in the cache at the given path.
     */
    private void broadcastAlreadyInCache(String fromUri, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlevan.usanews.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlevan.usanews.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ixlevan.usanews.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingUrl(String fromUri)
    {
        if (pendingUrls == null) {
            // The set is created on first use and set back to null once emptied, so isPending must
            // allow for null.
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Requests the download of the url into the current cache.  A file already in the cache is
     * only reported, unless overwrite is set.
     */
    public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent)
    {
        /*
         * A download already requested for the same url is not requested again.
         */
        if (isPending(fromUri)) {
            // A url already pending returns true without a second request or a second count.
            return true;
        }
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            /*
             * There is a file by this name in the cache and the user does not want to
             * overwrite it.
             */
            if (!overwrite && currentMap.isCached(fromUri)) {
                String toPath = currentMap.getFilePath(fromUri);
                // The record can say cached while the file is gone. In that case the download goes
                // ahead.
                if (new File(toPath).exists()) {
                    currentMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    releaseForegroundNotification();
                    return true;
                }
            }

            // When offline, false is returned and the record is left as it was.
            if (NetworkState.isConnected()) {
                String toPath;

                currentMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                // Make sure the storage directories exist for the downloader
                new File(currentMap.getDirectory()).mkdirs();
                toPath = currentMap.createFilePath(fromUri);

                // The path is stored in the record before the downloader starts, and the intent
                // reads it back from there.
                currentMap.setFilePath(fromUri, toPath);

                // Hand the download to the FileDownloader
                Intent myIntent = new Intent(this, FileDownloader.class);
                myIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", fromUri);
                myIntent.putExtra("com.ixlevan.usanews.extra.TO_PATH", currentMap.getFilePath(fromUri));
                myIntent.putExtra("com.ixlevan.usanews.extra.ACCEPT_HEADER", "audio/*");
                myIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads this extra from downloader broadcasts to decide
                // whether a download belongs to the current cache.
                myIntent.putExtra("com.ixlevan.usanews.extra.AUDIO_CACHE_FILENAME", currentFilename);
                myIntent.putExtra("com.ixlevan.usanews.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    myIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                myIntent.putExtra("com.ixlevan.usanews.extra.OVERWRITE", false);

                // Reject html pages served instead of audio
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                myIntent.putStringArrayListExtra("com.ixlevan.usanews.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(myIntent);

                // A pending url makes later requests for it return early, and lets its completion
                // lower activeDownloads.
                addPendingUrl(fromUri);
                return true;

            }
        }

        // Nothing to do
        releaseForegroundNotification();
        return false;
    }

    public final boolean downloadFile(String fromUri)
    {
        return queueDownload(fromUri, false, false, null);
    }

    public final void cancelDownload(String fromUri)
    {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = currentMap.getState(fromUri);
            // Only queued or downloading records are cancelled. The outcome arrives as a
            // downloader CANCELLED broadcast.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent myIntent = new Intent("com.ixlevan.usanews.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                myIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", fromUri);
                myIntent.putExtra("com.ixlevan.usanews.extra.TIMESTAMP", System.currentTimeMillis());
                myIntent.putExtra("com.ixlevan.usanews.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(myIntent);
            }
        }
    }

    /**
     * Deletes the cached file of the url.  A file that no longer exists only has its record reset.
     */
    public final boolean deleteFile(final String fromUri)
    {
        String path;

        // This returns false unless the url is cached and the device is connected.
        if (currentMap != null && fromUri != null && fromUri.length() > 0 && NetworkState.isConnected()
                && currentMap.isCached(fromUri)) {
            path = currentMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                // The delete runs as a task, and true is returned before it completes. The outcome
                // is broadcast as DELETED or as ERROR. A null or empty path returns true with
                // nothing changed.
                if (new File(path).exists()) {
                    new FileDeleteTask(
                            new FileDeleteTask.Listener()
                            {
                                @Override
                                public void onComplete(boolean success)
                                {
                                    if (success) {
                                        currentMap.setDownloaded(fromUri, false);
                                        currentMap.setState(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        String error = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                        broadcastErrorMessage(fromUri, error);
                                    }
                                }
                            }).execute(path);
                } else {
                    // A file already gone only has its record reset, with no DELETED broadcast.
                    currentMap.setDownloaded(fromUri, false);
                    currentMap.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Asks the AudioCacheLoader to load the cache map of the given file, unless that load is
     * already underway.
     */
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0) {

            // Only load if there's no load of this name in progress already
            if (!filename.equals(loadFilename)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlevan.usanews.extra.FILENAME", filename);

                loadFilename = filename;
                startService(intent);
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    public final void setProgress(String fromUri, int progress)
    {
        if (currentMap != null) {
            currentMap.setProgress(fromUri, progress);
        }
    }

    public final void setProgressState(String fromUri, int progress, CacheItem.CacheState status)
    {
        if (currentMap != null) {
            currentMap.setProgressAndState(fromUri, progress, status);
        }
    }

    public final void setCacheState(String fromUri, CacheItem.CacheState status)
    {
        if (currentMap != null) {
            currentMap.setState(fromUri, status);
        }
    }

    public final void setComplete(String fromUri, boolean isDownloadComplete)
    {
        if (currentMap != null) {
            currentMap.setDownloaded(fromUri, isDownloadComplete);
        }
    }

    /**
     * Makes the given cache file the current one.  The cache of the file left behind is saved
     * first.
     */
    public final void selectFile(String filename)
    {
        // filename must not be null. An empty name is ignored.
        if (filename.length() > 0) {
            // The file being left is stored and saved while currentMap still holds its map.
            // setCurrentFile then replaces currentMap, so this order must stay.
            if (currentMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // On the first selection, the map is not saved under an empty name. Its records go
                // into the new file's map instead.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // No file selected yet, so the records of the current map move to the new one
                    setCurrentFile(filename, true);
                    return;
                }

                // Key the cache map by the file name we're about to leave behind
                putCacheMap(currentFilename, currentMap);

                // Save the cache of the file we're leaving
                saveCacheFor(currentFilename);
            }

            // Set the new current file
            setCurrentFile(filename, false);
        }
    }

    private void setCurrentFile(String filename, boolean mergeCurrent)
    {
        AudioCacheMap nextMap = getCacheMap(filename);
        // A new map is registered under the name before the loader starts, so the LOADED result
        // can find it. Until then it is empty.
        if (nextMap == null) {
            nextMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            nextMap.statusListener = cacheListener;
            putCacheMap(filename, nextMap);

            // Start the job of loading the map with the user's cache items
            // The currentMap is valid on return but may not be fully loaded.
            startLoader(filename);
        } else {
            // Listeners are reattached because onDestroy clears them from maps that stay in
            // cacheMaps.
            nextMap.deleteListener = mapListener;
            nextMap.statusListener = cacheListener;

            /*
             * Merge the records of the current map into the next map.
             */
            if (mergeCurrent && currentMap != null && nextMap != currentMap) {
                // This merges only when mergeCurrent is set and the map found differs from the
                // current one. A freshly created map above gets no merge.
                nextMap.merge(currentMap);
            }
        }

        currentMap = nextMap;
        currentFilename = filename;
    }

    /**
     * We save only if the cache was changed since the last save.
     */
    private void saveCurrentCache()
    {
        // This skips the save when nothing changed since the last recorded save.
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFilename, currentMap);
        }
    }

    /**
     * Saves the current map under the given file name.
     */
    private void saveCacheFor(String filename)
    {
        // This saves unconditionally, changed or not.
        startSaver(filename, currentMap);
    }

    /*
     * Merges the records of a saved cache file into the current cache and deletes that file.
     */
    public final void mergeAndDeleteCache(String filename)
    {
        // filename must not be null. Files marked not found, and the current file, are skipped.
        if (filename.length() > 0) {
            if (!isCacheNotFound(filename) && !filename.equals(currentFilename)) {
                Intent myIntent = new Intent(this, AudioCacheLoader.class);
                myIntent.putExtra("com.ixlevan.usanews.extra.FILENAME", filename);
                // The loader reports back with this flag set, and AudioCacheLoaderReceiver then
                // takes the merge path.
                myIntent.putExtra("com.ixlevan.usanews.extra.MERGE_AND_DELETE", true);
                startService(myIntent);
            }
        }
    }

    final void broadcastDeleted(String fromUri, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlevan.usanews.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlevan.usanews.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ixlevan.usanews.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlevan.usanews.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlevan.usanews.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlevan.usanews.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error tied to no particular file.
        broadcast.putExtra("com.ixlevan.usanews.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String filename, String error)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlevan.usanews.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("com.ixlevan.usanews.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlevan.usanews.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlevan.usanews.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ixlevan.usanews.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlevan.usanews.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlevan.usanews.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private boolean isCacheNotFound(String filename)
    {
        Context context;
        SharedPreferences sharedPreferences;

        // An empty name counts as not found.
        if (filename.length() <= 0) {
            return true;
        }

        context = this;
        sharedPreferences = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        return sharedPreferences != null &&
                sharedPreferences.getBoolean("notfound_" + filename, false);
    }

    static private void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes in the background, but getBoolean sees the new value at once.
                    editor.apply();
                }
            }
        }
    }

    boolean isPending(String fromUri)
    {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    public final CacheItem getCacheItem(String fromUri)
    {
        if (currentMap != null) {
            return currentMap.getItem(fromUri);
        }
        // After onDestroy clears currentMap, lookups return empty values instead of failing.
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri)
    {
        if (currentMap != null) {
            return currentMap.contains(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri)
    {
        if (currentMap != null) {
            return currentMap.isCached(fromUri);
        }
        return false;
    }

    public final String getCacheDirectory()
    {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    public final String getFilePath(String fromUri)
    {
        if (currentMap != null) {
            return currentMap.getFilePath(fromUri);
        }
        return "";
    }

    public final String getTempPath(String fromUri)
    {
        if (currentMap != null) {
            return currentMap.getTempPath(fromUri);
        }
        return "";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.ixlevan.usanews.AudioCache.action.START")) {
            // Starting the service is all there is to do
        } else if (action.equals("com.ixlevan.usanews.AudioCache.action.SAVE_CACHE")) {
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlevan.usanews.extra.ONLY_IF_CHANGED", false);
            String filename = intent.getStringExtra("com.ixlevan.usanews.extra.FILENAME");
            // An empty name falls back to the current file. With neither, startSaver does nothing.
            if ((filename == null || filename.length() == 0)) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Without ONLY_IF_CHANGED, a save is forced.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheFor(filename);
            }
        } else if (action.equals("com.ixlevan.usanews.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlevan.usanews.extra.FILENAME");
            if ((filename == null || filename.length() == 0)) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.ixlevan.usanews.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.ixlevan.usanews.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra("com.ixlevan.usanews.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlevan.usanews.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT");

            // Start the downloader for this file
            queueDownload(fromUri,overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.ixlevan.usanews.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixlevan.usanews.extra.FROM_URI");
            deleteFile(fromUri);
        }

        // With START_NOT_STICKY, the service is not restarted after its process is killed until
        // another command arrives.
        return  START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        /*
         * Returning true has onRebind called when clients bind again.
         */
        return true;
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.usanews.extra.FILENAME");
                // Only the result of the latest save is used. If a save of another name started
                // before this one reported, saveFilename was replaced and this result is ignored.
                if (filename != null && filename.equals(saveFilename)) {

                    // lastSaveTime is the time the save began, so a change stamped while the save
                    // was running still compares as unsaved in hasUnsavedChanges.
                    lastSaveTime = saveStartTime;

                    // Let all local broadcast manager receivers know about this
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixlevan.usanews.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ixlevan.usanews.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    saveFilename = "";

                    // A deferred load starts once the save has ended, whether the outcome is
                    // SAVED, CANCELLED or ERROR.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            } else if ("com.ixlevan.usanews.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.usanews.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastCancelled(filename);
                    saveFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }

            } else if ("com.ixlevan.usanews.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.usanews.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastError();
                    saveFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the results of the AudioCacheLoader.  A normal load makes the loaded map current;
     * a merge-and-delete load merges the current map into the loaded one, deletes the loaded
     * file and marks it as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.usanews.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (!intent.getBooleanExtra("com.ixlevan.usanews.extra.MERGE_AND_DELETE", false)) {
                        // A load that finishes after another file was selected is ignored here.
                        if (filename.equals(currentFilename)) {

                            // Track the cache item with respect to the given file name
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadFilename = "";

                        }

                    } else {
                        AudioCacheMap nextMap;

                        // nextMap is assigned only when the first test fails. Short-circuit
                        // evaluation therefore guarantees it holds the looked-up map in the else
                        // branch.
                        if ((filename != null && filename.equals(currentFilename)) ||
                                (nextMap = getCacheMap(filename)) == null) {
                            // Nothing to merge
                        } else {

                            /*
                             * Make the loaded map current, with the records of the former
                             * current map merged into it.
                             */
                            nextMap.deleteListener = mapListener;
                            nextMap.statusListener = cacheListener;
                            if (nextMap != currentMap && currentMap != null) {
                                nextMap.merge(currentMap);
                            }
                            // The loaded map becomes current but is stored under the current file
                            // name, not the loaded one. The loaded name is dropped from cacheMaps
                            // below.
                            currentMap = nextMap;

                            // Key the merged map by the current file name
                            putCacheMap(currentFilename, currentMap);

                            /*
                             * Delete the loaded file, if it exists.
                             */
                            File appFile;
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The outcome of the delete is ignored.
                            appFile = getFileStreamPath(filename);
                            String path = appFile.getAbsolutePath();
                            if (appFile.exists()) {
                                new FileDeleteTask(
                                        new FileDeleteTask.Listener() {
                                            @Override
                                            public void onComplete(boolean success) {
                                            }
                                        }).execute(path);
                            }

                            // Marking the file not found makes later mergeAndDeleteCache calls
                            // skip it, because isCacheNotFound reads the same preference key.
                            // Nothing in this class clears the mark.
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            // Stamping a change makes the next saveCurrentCache write the merged
                            // map.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                }

            } else if ("com.ixlevan.usanews.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.usanews.extra.FILENAME");
                if (filename != null && filename.equals(loadFilename)) {
                    broadcastCancelled(filename);
                    loadFilename = "";
                }

            } else if ("com.ixlevan.usanews.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.usanews.extra.FILENAME");
                // Merge loads are started directly by mergeAndDeleteCache, not through
                // startLoader, so loadFilename is never set for them. Their results are not
                // matched against it.
                if (intent.getBooleanExtra("com.ixlevan.usanews.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }

            } else if ("com.ixlevan.usanews.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.usanews.extra.FILENAME");
                if (!intent.getBooleanExtra("com.ixlevan.usanews.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Hands the map to the AudioCacheSaver for saving under the given file name, unless a save
     * of that name is already underway.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null) {
            // Only save if there's no save of this name running already
            if (!filename.equals(saveFilename)) {

                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the file name, so the map is first put into cacheMaps
                // under that name.
                putCacheMap(filename, map);
                intent.putExtra("com.ixlevan.usanews.extra.FILENAME", filename);

                saveFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }

        }
    }
}
