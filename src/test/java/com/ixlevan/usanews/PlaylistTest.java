/*
 * Tests of Playlist and its helpers. PlaylistExpander turns parallel arrays of URIs, titles,
 * descriptions and types into a playlist, fetching "playlist" entries from a local StationServer.
 * PlaylistLoader writes and reads playlists as JSON in app-private files with a stored timestamp,
 * and reports failure and cancellation. The remaining tests cover moving through a playlist under
 * repeat and shuffle, how AudioItem decides two items are the same, and PlaylistAdapter rows in a
 * RecyclerView laid out at a fixed size.
 */
package com.ixlevan.usanews;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stationserver.StationServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A playlist of n asset tracks a0.mp3, a1.mp3, ... built without network. */
    private static Playlist assets(int n) {
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "a" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        // The folder "Radio1/radio_playlist_0" is what the round-trip test expects back after
        // loading.
        return new Playlist.PlaylistExpander("id", "Radio1/radio_playlist_0")
                .expand(files, titles, titles, types).build();
    }

    private static int freePort() throws IOException {
        // Binding port 0 picks a free port; the socket is closed so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void expandFetchesPlsAndM3uAndFailsOnABadPlaylistUrl() throws IOException {
        int port = freePort();
        StationServer server = new StationServer(port);
        server.start();
        try {
            String base = "http://localhost:" + port;
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Radio1/radio_playlist_0");
            expander.description = "desc";
            // One entry of each kind. Both "playlist" entries (.pls and .m3u) resolve to the
            // server's /stream as STREAM items, keeping their own titles and descriptions, while
            // the asset keeps its bare name.
            Playlist playlist = expander.expand(
                    new String[]{base + "/listen.pls", base + "/listen.m3u", base + "/files/clip.mp3", "clip.mp3"},
                    new String[]{"Pls", "M3u", "File", "Asset"},
                    new String[]{"d0", "d1", "d2", "d3"},
                    new String[]{"playlist", "playlist", "file", "asset"}).build();
            assertEquals(4, playlist.size());
            for (int i = 0; i < 2; i++) {
                AudioItem stream = playlist.getItem(i);
                assertEquals(base + "/stream", stream.uri);
                assertEquals(AudioItem.TrackType.STREAM, stream.type);
                assertEquals("d" + i, stream.description);
            }
            assertEquals("Pls", playlist.getItem(0).title);
            assertEquals(AudioItem.TrackType.FILE, playlist.getItem(2).type);
            assertEquals("clip.mp3", playlist.getItem(3).uri);
            assertEquals("Radio1/radio_playlist_0", playlist.folder);
            assertEquals("desc", playlist.description);
            assertEquals(0, playlist.getCurrentIndex());

            // A playlist URL the server does not have (404) fails the whole expansion.
            assertNull(new Playlist.PlaylistExpander("id", "f").expand(
                    new String[]{base + "/missing.pls"}, new String[]{"t"}, new String[]{"d"},
                    new String[]{"playlist"}).build());
        } finally {
            server.stop();
        }
    }

    @Test
    public void savedPlaylistRoundTripsAndKeepsItsTimestamp() throws Exception {
        Playlist playlist = assets(3);
        playlist.setCurrentIndex(2);
        playlist.playerState = AudioService.PlaybackState.Paused;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.author = "author";
        // Taken before save, so the stored timestamp must fall between this value and the time
        // after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        Playlist loaded = loader.getPlaylist(context);
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals("id", loaded.id);
        assertEquals("Radio1/radio_playlist_0", loaded.folder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("author", loaded.author);
        assertNull(loaded.language);
        assertEquals(3, loaded.size());
        // isSameAs compares item content, so an item read back from the file matches the original.
        assertTrue(loaded.getItem(1).isSameAs(playlist.getItem(1)));

        // The manager judges staleness by the stored timestamp, not by the file's date.
        File file = context.getFileStreamPath("p.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1000")
                .getBytes(StandardCharsets.UTF_8));
        loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        assertEquals(1000, loader.timestamp);
    }

    @Test
    public void missingAndCorruptFilesFailWithTheirExceptions() throws IOException {
        // A missing file throws FileNotFoundException and marks the loader failed.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasFailed());
        }
        // Malformed JSON, and valid JSON holding only a timestamp. Each must throw an IOException
        // other than FileNotFoundException (that one is caught first and fails), mark the loader
        // failed and yield no playlist.
        for (String text : new String[]{"{not json", "{\"timestamp\":1}"}) {
            try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            loader = new Playlist.PlaylistLoader();
            try {
                loader.load(context, "bad.json");
                fail(text);
            } catch (FileNotFoundException unexpected) {
                fail(text);
            } catch (IOException expected) {
                assertTrue(loader.hasFailed());
                assertNull(loader.getPlaylist(context));
            }
        }
    }

    @Test
    public void cancelStopsLoaderAndExpander() throws IOException {
        new Playlist.PlaylistLoader(assets(1)).save(context, "c.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Marking the loader CANCELLED before load makes it return without throwing, with
        // isCancelled true and no playlist.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "c.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(context));

        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(assets(1));
        saver.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Deletes the file written above, so the missing file afterwards shows that the cancelled
        // save wrote nothing.
        context.deleteFile("c.json");
        try {
            saver.save(context, "c.json");
            fail();
        } catch (IOException expected) {
            assertFalse(context.getFileStreamPath("c.json").exists());
        }

        // A new expander starts pending. After cancel, build returns null even for an asset-only
        // list that needs no network.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "f");
        assertTrue(expander.isPending());
        expander.cancel();
        assertTrue(expander.isCancelled());
        assertNull(expander.expand(new String[]{"a.mp3"}, new String[]{"t"}, new String[]{"d"},
                new String[]{"asset"}).build());
    }

    @Test
    public void sequentialAdvanceStopsAtTheEndsUnlessRepeating() {
        // Sequential mode on three tracks: AUTOMATIC goes 0 → 1 and MANUAL goes 1 → 2. At either
        // end a move returns false and the index stays put.
        Playlist p = assets(3);
        assertTrue(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: back from 0 to 2, and forward from 2 to 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK repeats at the end of a track, but a user's skip still moves.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleAlwaysPicksAnotherTrack() {
        // Alternates next and previous 60 times. Each step must land on a different valid index,
        // and by the end every track must have been visited.
        Playlist p = assets(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 60; i++) {
            int before = p.getCurrentIndex();
            assertTrue(i % 2 == 0 ? p.moveToNext(Playlist.AdvanceReason.MANUAL) : p.moveToPrevious());
            assertNotEquals(before, p.getCurrentIndex());
            assertTrue(p.isValidIndex(p.getCurrentIndex()));
            seen[p.getCurrentIndex()] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void itemsMatchByUriTypeAndTitleButNeverTheEmptyItem() {
        // Items built separately from the same arrays are the same; different positions or null
        // are not. The empty item matches nothing, not even itself, so indexOf reports -1 for it.
        Playlist a = assets(2), b = assets(2);
        assertTrue(AudioItem.areSame(a.getItem(1), b.getItem(1)));
        assertFalse(AudioItem.areSame(a.getItem(0), b.getItem(1)));
        assertFalse(AudioItem.areSame(a.getItem(0), null));
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertEquals(1, a.indexOf(b.getItem(1)));
        assertEquals(-1, a.indexOf(AudioItem.empty()));
        assertTrue(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(null));
    }

    @Test
    public void adapterRowsShowTracksMarkTheCurrentOneAndReportClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = assets(3);
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Playing;
        List<Integer> clicks = new ArrayList<>();
        // Clicks record the row position; the menu callback does nothing.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, clicks::add, (menu, position) -> { },
                playlist, R.layout.audio_list_row);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // A fixed 480x800 measure and layout make the rows exist, so findViewByPosition can return
        // them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // The test adds no decoration itself, so the one counted appears during setAdapter or
        // layout.
        assertEquals(1, list.getItemDecorationCount());
        View row = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Track 1", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        // Only the current row, index 1 while Playing, shows the state view; row 0 hides it.
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_state).getVisibility());
        assertEquals(View.GONE, list.getLayoutManager().findViewByPosition(0)
                .findViewById(R.id.row_state).getVisibility());
        row.performClick();
        assertEquals(List.of(1), clicks);
        // Position 3 is past the last of three items, so getItem returns null.
        assertNull(adapter.getItem(3));
    }
}
