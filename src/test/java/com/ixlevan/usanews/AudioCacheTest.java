/*
 * Robolectric tests of the audio download cache. A local StationServer serves one audio file and
 * an HTML status page. AudioCacheService is driven through direct onStartCommand calls, and each
 * service it starts (FileDownloader, AudioCacheSaver or AudioCacheLoader) is taken from the shadow
 * application's started-service queue and run by hand. Results are read from local broadcasts
 * gathered by one receiver, from the service's cache items and from files on disk. The last four
 * tests use AudioCacheMap directly to check its state listener, path rules, least-recently-used
 * eviction and merging. tearDown stops the server and destroys every service each test created.
 */
package com.ixlevan.usanews;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stationserver.StationServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * X prefixes extra keys; CACHE and DOWNLOADER prefix action and broadcast names, which are
     * built as prefix + "action." or prefix + "broadcast." + name.
     */
    private static final String X = "com.ixlevan.usanews.extra.";
    private static final String CACHE = "com.ixlevan.usanews.AudioCache.";
    private static final String DOWNLOADER = "com.ixlevan.usanews.FileDownloader.";

    /**
     * Exact body served as show.mp3; a successful download must leave a file equal to it byte for
     * byte.
     */
    private final byte[] audio = "ID3 some audio bytes".getBytes();
    private Application app;
    private StationServer server;
    private String base;
    /**
     * Every matching broadcast, in arrival order. await returns the first match in this list, so a
     * test clears it before waiting again for an action that may already be in it. For example,
     * the second case of the missing-file test would otherwise see the first case's ERROR.
     */
    private final List<Intent> received = new ArrayList<>();
    // LocalBroadcastManager is a singleton that outlives a test, so every service is destroyed
    private final List<ComponentController<?, ?>> controllers = new ArrayList<>();
    /**
     * Runs on the main looper, so a broadcast sent from a worker thread reaches this list only
     * after await idles that looper.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // AsyncTask work then runs inline on the thread that executes it instead of on a
        // background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Registers every AudioCache broadcast name, plus the downloader's and the updater's, so
        // one receiver collects all of them.
        for (String name : Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR")) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        filter.addAction(DOWNLOADER + "broadcast.CANCELLED");
        filter.addAction("com.ixlevan.usanews.AudioCacheUpdater.broadcast.SAVED");
        // An intent filter matches only if it has every category the intent carries, so broadcasts
        // sent with CATEGORY_DEFAULT need this category here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Binding port 0 picks a free port; the socket is closed before the server is created so
        // the server can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            server = new StationServer(s.getLocalPort());
        }
        // Served under /files/show.mp3, the path the download tests request.
        server.putFile("show.mp3", audio);
        // The page the HTML case requests as /7.html; that download must fail with a message
        // naming text/html.
        server.setStatusPage("<html><body>not audio</body></html>");
        server.start();
        base = "http://localhost:" + server.getPort();
    }

    @After
    public void tearDown() {
        // Stops the server first, then destroys each service, then unregisters the receiver so
        // later tests do not collect into this instance's list.
        server.stop();
        for (ComponentController<?, ?> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Calls only onCreate. The controller is kept for tearDown, and tests then call onStartCommand
     * on the instance themselves.
     */
    private AudioCacheService startCache() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * For example, cacheIntent("DELETE", u) gives action
     * "com.ixlevan.usanews.AudioCache.action.DELETE" with u in the FROM_URI extra.
     */
    private static Intent cacheIntent(String action, String uri) {
        Intent intent = new Intent(CACHE + "action." + action);
        intent.putExtra(X + "FROM_URI", uri);
        return intent;
    }

    /**
     * Takes the next intent from the application's started-service queue and checks its target
     * class. If nothing was started, the intent is null and the call throws.
     */
    private Intent nextStarted(Class<?> cls) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the intents through one instance of the service, in order. */
    private <T extends IntentService> void run(Class<T> cls, Intent... intents) {
        // Each intent gets start id i + 1. Because intents are handed over directly, the caller
        // chooses the order in which the worker thread sees them; the cancel test relies on this.
        IntentServiceController<T> controller = Robolectric.buildIntentService(cls).create();
        controllers.add(controller);
        T service = controller.get();
        for (int i = 0; i < intents.length; i++) {
            service.onStartCommand(intents[i], 0, i + 1);
        }
    }

    /** Waits (at most 10 s) for the worker thread's broadcast of the action to arrive. */
    private Intent await(String action) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s. Each round first idles the main looper so
        // pending broadcasts are delivered, then scans the list.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no broadcast " + action);
        // Never reached because fail throws; it satisfies the compiler.
        return null;
    }

    @Test
    public void downloadAutoplaysThenDeleteRemovesIt() throws Exception {
        // Covers a download with autoplay, a repeated request for a cached URI, and then a delete
        // of that entry.
        AudioCacheService service = startCache();
        String uri = base + "/files/show.mp3";
        // Immutable PendingIntent for AudioService's PLAY action, passed as the autoplay target;
        // after the download the test expects AudioService to be started with this action.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent("com.ixlevan.usanews.AudioService.action.PLAY", null, app, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
        Intent download = cacheIntent("DOWNLOAD", uri);
        download.putExtra(X + "AUTOPLAY", true);
        download.putExtra(X + "AUTOPLAY_INTENT", play);
        service.onStartCommand(download, 0, 1);
        // The QUEUED state is set during onStartCommand itself, before any FileDownloader has run.
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(uri).state);

        run(FileDownloader.class, nextStarted(FileDownloader.class));
        Intent downloaded = await(CACHE + "broadcast.DOWNLOADED");
        // createFilePath gives the same path for the same URI, so the test can compute where the
        // file must be.
        String path = AudioCacheMap.createFilePath(uri);
        assertEquals(path, downloaded.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        // A finished download must leave no ".tmp" file beside the final one.
        assertFalse(new File(path + ".tmp").exists());
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.complete);
        assertEquals(path, item.fileName);
        assertEquals("com.ixlevan.usanews.AudioService.action.PLAY", nextStarted(AudioService.class).getAction());

        // A cached file is only reported, not fetched again
        received.clear();
        // Start id 2 on the same instance. The URI is already complete, so the service must start
        // no downloader and must stop its foreground state.
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 2);
        await(CACHE + "broadcast.ALREADY_IN_CACHE");
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A delete removes the file and resets the record to READY and not complete, while keeping
        // the record itself.
        service.onStartCommand(cacheIntent("DELETE", uri), 0, 3);
        Intent deleted = await(CACHE + "broadcast.DELETED");
        assertEquals(path, deleted.getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getCacheItem(uri).complete);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void missingFileAndHtmlPageFail() throws Exception {
        AudioCacheService service = startCache();
        // Each case pairs a URI with a text its error message must contain: a 404 for an absent
        // file, and text/html for the status page.
        String[][] cases = {{base + "/files/gone.mp3", "404"}, {base + "/7.html", "text/html"}};
        for (String[] c : cases) {
            received.clear();
            service.onStartCommand(cacheIntent("DOWNLOAD", c[0]), 0, 1);
            run(FileDownloader.class, nextStarted(FileDownloader.class));
            // The error text travels in the FILE extra.
            String message = await(CACHE + "broadcast.ERROR").getStringExtra(X + "FILE");
            assertTrue(message, message.contains(c[1]));
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(c[0]).state);
            // A failed download must leave neither the final file nor its temporary file.
            assertFalse(new File(AudioCacheMap.createFilePath(c[0])).exists());
            assertFalse(new File(AudioCacheMap.createFilePath(c[0]) + ".tmp").exists());
        }
    }

    @Test
    public void cancelStopsQueuedDownload() throws Exception {
        AudioCacheService service = startCache();
        // A key distinct from the first test's URI, so that test's records and file do not affect
        // this one.
        String uri = base + "/files/show.mp3?cancel";
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        Intent download = nextStarted(FileDownloader.class);
        // Cancelling starts a second FileDownloader intent rather than changing the first one.
        service.cancelDownload(uri);
        Intent cancel = nextStarted(FileDownloader.class);

        // The cancel arrives while the download still waits in the queue
        run(FileDownloader.class, cancel, download);
        // Waits for the downloader's CANCELLED broadcast, not the cache's own.
        await(DOWNLOADER + "broadcast.CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(AudioCacheMap.createFilePath(uri)).exists());
    }

    @Test
    public void saveAndLoadCacheGoThroughSaverAndLoader() throws Exception {
        String uri = base + "/files/saved.mp3";
        String filename = "test_cache.dat";
        AudioCacheService service = startCache();
        // Writes a finished record straight into the service, with no download.
        service.setCacheState(uri, CacheItem.CacheState.DOWNLOADED);
        service.setComplete(uri, true);

        Intent save = new Intent(CACHE + "action.SAVE_CACHE");
        save.putExtra(X + "FILENAME", filename);
        // SAVE_CACHE makes the service start AudioCacheSaver, which the next line runs.
        service.onStartCommand(save, 0, 1);
        run(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
        assertEquals(filename, await(CACHE + "broadcast.SAVED").getStringExtra(X + "FILENAME"));
        // getFileStreamPath resolves the name in the application's private files directory, where
        // the saver writes.
        assertTrue(app.getFileStreamPath(filename).exists());

        // A new service instance selecting the file loads it
        AudioCacheService.putCacheMap(filename, null);
        AudioCacheService other = startCache();
        other.selectFile(filename);
        run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        await(CACHE + "broadcast.LOADED");
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getCacheItem(uri).state);
        assertTrue(other.getCacheItem(uri).complete);

        // A missing file is reported as an error
        received.clear();
        // Loading a file that does not exist must end in an ERROR broadcast from the loader.
        Intent load = new Intent(CACHE + "action.LOAD_CACHE");
        load.putExtra(X + "FILENAME", "missing.dat");
        other.onStartCommand(load, 0, 2);
        run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        await(CACHE + "broadcast.ERROR");
    }

    @Test
    public void updaterRecordsDownloadInItsFile() throws Exception {
        String filename = "other_cache.dat";
        // The updater runs alone, with no AudioCacheService, and writes the record straight into
        // the named cache file.
        Intent update = new Intent("com.ixlevan.usanews.AudioCacheUpdater.action.SET_DOWNLOADED");
        update.putExtra(X + "AUDIO_CACHE_FILENAME", filename);
        update.putExtra(X + "KEY", "http://host/a.mp3");
        update.putExtra(X + "PATH", "/data/a.mp3");
        run(AudioCacheUpdater.class, update);
        await("com.ixlevan.usanews.AudioCacheUpdater.broadcast.SAVED");

        AudioCacheMap map = new AudioCacheMap();
        // A fresh, uncancelled signal lets load read the whole file.
        map.load(app, filename, new CancellationSignal());
        assertTrue(map.isCached("http://host/a.mp3"));
        assertEquals("/data/a.mp3", map.getFilePath("http://host/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getState("http://host/a.mp3"));
    }

    @Test
    public void mapRecordsAndPaths() throws Exception {
        // The first argument is the record limit the eviction test relies on; the second is the
        // delete callback, which is not needed here.
        AudioCacheMap map = new AudioCacheMap(10, null);
        List<String> changes = new ArrayList<>();
        map.statusListener = (uri, state) -> changes.add(uri + " " + state);

        // An unknown key reports NONE and an item with an empty file name, and the lookup does not
        // add it (contains stays false).
        assertEquals(CacheItem.CacheState.NONE, map.getState("u"));
        assertEquals("", map.getItem("u").fileName);
        assertFalse(map.contains("u"));
        // The downloaded flag alone does not make a key cached; it also needs a file path.
        map.setDownloaded("u", true);
        assertFalse(map.isCached("u"));
        map.setFilePath("u", "/x/u.mp3");
        assertTrue(map.isCached("u"));
        map.setProgressAndState("u", 5, CacheItem.CacheState.PAUSED);
        // setDownloaded and setFilePath each notify the listener with the state NONE, and the
        // progress call notifies PAUSED, giving three entries.
        assertEquals(Arrays.asList("u NONE", "u NONE", "u PAUSED"), changes);

        assertEquals("/x/u.mp3", map.getFilePath("u"));
        // The temporary path is the file path with ".tmp" appended.
        assertEquals("/x/u.mp3.tmp", map.getTempPath("u"));
        // A key that is not recorded resolves to itself if absolute, and otherwise to a name under
        // getDirectory().
        assertEquals("/abs/f.mp3", map.getFilePath("/abs/f.mp3"));
        assertEquals(AudioCacheMap.getDirectory() + "/f.mp3", map.getFilePath("f.mp3"));

        // Same URL gives the same path. The name ends in "_show_1.mp3", the space having become an
        // underscore, and a different parent directory in the URL gives a different path.
        String a = AudioCacheMap.createFilePath("http://h/one/show 1.mp3?x=1");
        assertEquals(a, AudioCacheMap.createFilePath("http://h/one/show 1.mp3?x=1"));
        assertTrue(a, a.startsWith(AudioCacheMap.getDirectory() + "/") && a.endsWith("_show_1.mp3"));
        assertNotEquals(a, AudioCacheMap.createFilePath("http://h/two/show 1.mp3?x=1"));

        // A cancelled save leaves no file
        DownloadTask cancelled = new CancellationSignal();
        cancelled.cancel();
        map.save(app, "cancelled.dat", cancelled);
        assertFalse(app.getFileStreamPath("cancelled.dat").exists());
    }

    @Test
    public void mapDropsLeastRecentlyUsedPastCapacity() throws Exception {
        List<String> deletes = new ArrayList<>();
        // Limit of two records; every delete is logged as "uri ok".
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deletes.add(uri + " " + ok));
        File a = File.createTempFile("aaa", ".mp3");
        File b = File.createTempFile("bbb", ".mp3");
        map.setFilePath("a", a.getPath());
        map.setDownloaded("a", true);
        map.setFilePath("b", b.getPath());
        map.setDownloaded("b", true);
        // Reading a makes it more recent than b, so adding c drops b: its file is deleted and
        // reported as "b true".
        map.getItem("a");
        map.setState("c", CacheItem.CacheState.QUEUED);
        assertEquals(Arrays.asList("b true"), deletes);
        assertFalse(b.exists());
        assertTrue(a.exists() && map.contains("a") && !map.contains("b"));

        // A record without a downloaded file goes without a delete
        map.setState("d", CacheItem.CacheState.QUEUED);
        map.setState("e", CacheItem.CacheState.QUEUED);
        assertEquals(Arrays.asList("b true", "a true"), deletes);
        assertFalse(map.contains("c"));
        // Removes a's temporary file if it is still there.
        a.delete();
    }

    @Test
    public void mergeKeepsNewerRecordsAndFilledValues() throws Exception {
        // Each record keeps the time it was last changed. merge keeps, per key, the newer record,
        // but an empty path or an unset flag in that record does not overwrite a filled one.
        AudioCacheMap mine = new AudioCacheMap(10, null);
        AudioCacheMap theirs = new AudioCacheMap(10, null);
        theirs.setFilePath("old", "/theirs/old.mp3");
        theirs.setFilePath("kept", "/theirs/kept.mp3");
        theirs.setDownloaded("kept", true);
        // The sleeps give each group of changes a later time than the one before, so "newer" is
        // unambiguous at millisecond resolution.
        Thread.sleep(5);
        mine.setFilePath("old", "/mine/old.mp3");
        mine.setFilePath("kept", "/mine/kept.mp3");
        mine.setDownloaded("kept", true);
        Thread.sleep(5);
        theirs.setState("kept", CacheItem.CacheState.PAUSED);
        theirs.setState("new", CacheItem.CacheState.QUEUED);
        AudioCacheMap blank = new AudioCacheMap(10, null);
        blank.setState("kept", CacheItem.CacheState.STOPPED);

        mine.merge(theirs);
        // old was last changed in mine, so mine's path stays. kept was last changed in theirs
        // (PAUSED), so theirs' path and state win. new exists only in theirs and is added.
        assertEquals("/mine/old.mp3", mine.getFilePath("old"));
        assertEquals("/theirs/kept.mp3", mine.getFilePath("kept"));
        assertEquals(CacheItem.CacheState.PAUSED, mine.getState("kept"));
        assertEquals(CacheItem.CacheState.QUEUED, mine.getState("new"));

        // A newer record with no path and no flag keeps the filled ones
        mine.merge(blank);
        assertEquals(CacheItem.CacheState.STOPPED, mine.getState("kept"));
        assertEquals("/theirs/kept.mp3", mine.getFilePath("kept"));
        assertTrue(mine.isCached("kept"));
    }
}
