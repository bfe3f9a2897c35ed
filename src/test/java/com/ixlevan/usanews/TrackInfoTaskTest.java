/*
 * Drives StreamInfoTask, AssetInfoTask and RemoteInfoTask, used here through their shared
 * TrackInfoTask type, against a local StationServer and Robolectric's shadow
 * MediaMetadataRetriever. setUp makes each task's background work run synchronously inside
 * execute(), so a test only has to idle the main looper to get the results delivered. Every
 * listener and callback call goes into one list, in order. That lets a test check both the
 * sequence of error and result and the case where nothing is delivered at all. The server is
 * started before each test and stopped after it.
 */
package com.ixlevan.usanews;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import stationserver.StationServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private StationServer server;
    private String streamUrl;
    /** Every listener call in order: "onError url code", or the TrackInfo2 / TrackInfo itself. */
    private final List<Object> calls = new ArrayList<>();

    /**
     * Results and errors go into the same list, so a test can assert that onError comes before the
     * empty result.
     */
    private final StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
        @Override
        public void onResult(TrackInfo2 info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int code) {
            calls.add("onError " + url + " " + code);
        }
    };
    /**
     * Asset and remote tasks report through this callback; a null info is recorded as null.
     */
    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Background parts run at once on this thread; results wait on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // freePort gives a port that was free a moment ago; the server binds it on loopback only.
        server = new StationServer(freePort());
        server.start();
        streamUrl = "http://localhost:" + server.getPort() + "/stream";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Port 0 makes the OS choose a free port; the socket closes on return, so the number is free
     * to bind or, unbound, to be refused.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * The list returned is the shared calls list, not a copy, so assert on it before the next run
     * clears it.
     */
    private List<Object> runStream(String url) {
        calls.clear();
        new StreamInfoTask(listener).execute(url);
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    /**
     * The descriptor covers the whole temp file, from offset 0 for f.length() bytes.
     */
    private AssetFileDescriptor tempAsset() throws IOException {
        File f = File.createTempFile("clip", ".mp3");
        f.deleteOnExit();
        Files.write(f.toPath(), StationServer.clip());
        return new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, f.length());
    }

    /**
     * Shadow metadata and exceptions are keyed by this DataSource; it must match the descriptor,
     * offset and length the retriever is given, or the shadow finds nothing.
     */
    private static DataSource source(AssetFileDescriptor afd) {
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Test
    public void statusLineOfStreamHostGivesFiguresAndWholeTitle() {
        // The title holds two commas; the test expects them kept, so only the first six commas may
        // split the figures.
        server.setStatus(3, 1, 8, 100, 5, 128, "Artist, The - Song, Part 2");

        List<Object> got = runStream(streamUrl);

        assertEquals(1, got.size());
        TrackInfo2 info = (TrackInfo2) got.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(8, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist, The - Song, Part 2", info.getDescription());
    }

    @Test
    public void pageThatIsNoStatusLineReportsMinus3ThenEmpty() {
        // Each malformed page must give onError with code -3, then the empty result.
        for (String page : new String[]{
                "<html><body>3,1,8</body></html>",                        // too few fields
                "<html><body>three,1,8,100,5,128,Song</body></html>",     // a figure is no number
                "<html><head><title>Stream admin</title></head></html>"}) { // no body at all
            server.setStatusPage(page);

            // TrackInfo2 has no equals(): the list holds the very empty() object.
            assertEquals(page, Arrays.asList("onError " + streamUrl + " -3", TrackInfo2.empty()),
                    runStream(streamUrl));
        }
    }

    /**
     * Both an HTTP error and a connection failure give code -1, followed by the empty result.
     */
    @Test
    public void ioOrHttpErrorReportsMinus1ThenEmpty() throws IOException {
        // The server has no status page yet: /7.html is 404.
        assertEquals(Arrays.asList("onError " + streamUrl + " -1", TrackInfo2.empty()), runStream(streamUrl));

        // Nothing listens on this port, so the connection is refused.
        String unreachable = "http://localhost:" + freePort() + "/stream";
        assertEquals(Arrays.asList("onError " + unreachable + " -1", TrackInfo2.empty()), runStream(unreachable));
    }

    @Test
    public void cancelledTasksCallNobody() throws IOException {
        server.setStatus(3, 1, 8, 100, 5, 128, "Song");
        // Each task has finished its background part; its result still waits on the main looper.
        TrackInfoTask stream = new StreamInfoTask(listener);
        stream.execute(streamUrl);
        stream.cancel(true);
        TrackInfoTask asset = new AssetInfoTask(callback);
        asset.execute(tempAsset());
        asset.cancel(true);
        TrackInfoTask remote = new RemoteInfoTask(callback);
        remote.execute("http://localhost:" + server.getPort() + "/files/clip.mp3");
        remote.cancel(true);

        shadowOf(Looper.getMainLooper()).idle();

        // No callback of any kind may reach the list once a task is cancelled.
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void assetTagsPreferYearOverDate() throws IOException {
        AssetFileDescriptor afd = tempAsset();
        DataSource ds = source(afd);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Both YEAR and DATE are set; year must still read "1999".
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DATE, "20010101T000000.000Z");

        new AssetInfoTask(callback).execute(afd);
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("The Artist", info.artist);
        assertEquals("The Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void remoteTagsTakeDateWhenThereIsNoYear() {
        String url = "http://localhost:" + server.getPort() + "/files/clip.mp3";
        DataSource ds = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        // Only DATE is set, so its value "2001" has to come through as the year.
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DATE, "2001");

        new RemoteInfoTask(callback).execute(url);
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("The Artist", info.artist);
        assertEquals("The Album", info.album);
        assertEquals("2001", info.year);
    }

    @Test
    public void unreadableFileGivesNull() throws IOException {
        AssetFileDescriptor afd = tempAsset();
        // An exception is registered for each source, so setting the data source fails for both
        // tasks.
        ShadowMediaMetadataRetriever.addException(source(afd), new IllegalArgumentException("not audio"));
        String url = "http://localhost:" + server.getPort() + "/files/missing.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new RuntimeException("setDataSource failed"));

        new AssetInfoTask(callback).execute(afd);
        new RemoteInfoTask(callback).execute(url);
        shadowOf(Looper.getMainLooper()).idle();

        // Each failing task still calls back once, with null, instead of throwing.
        assertEquals(Arrays.asList(null, null), calls);
    }
}
