/*
 * Runs every station screen through its jobs, one test per job, each time opening the screen from
 * the launcher with the intent the launcher itself starts. The parameter is the station number,
 * and resources are found by name from it: Radio<number>_activity_title and the
 * Radio<number>_track_* arrays. AppHost provides the application, the bound AudioService and the
 * local StationServer, and pump() is called after each action so broadcasts and service callbacks
 * land before assertions read the screen. Setup destroys the launcher before building the station
 * screen, and teardown destroys that screen and closes the host, so each test starts with only its
 * own screen alive.
 */
package com.ixlevan.usanews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.graphics.Rect;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;

import stationserver.StationServer;

/** One test per job of a station screen, through the screen as the launcher opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest {

    /**
     * The name pattern labels each run Radio followed by its station number.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
    public static Collection<Object[]> stations() {
        List<Object[]> all = Arrays.asList(new Object[][]{
            {99655},
            {99656},
            {99657},
            {99658},
            {99659},
            {99660},
            {99661},
            {99662},
            {99663},
            {99664},
            {99665},
            {99666},
            {99667},
            {99668},
            {99669},
            {99670},
            {99672},
            {99673},
            {99674},
            {99675},
            {99676},
            {99677},
            {99678},
            {99679},
            {99680},
            {99681},
            {99682},
            {99683},
            {99684},
            {99685},
            {99686},
            {99687},
            {99688},
            {99689},
            {99690},
            {99691},
            {99692},
            {99693},
            {99694},
            {99695},
            {99696},
            {99697},
            {99698},
            {99699},
            {99700},
            {99701},
            {99702},
            // STATIONS-END
        });
        // Running with -Dstation=99660 keeps only that station; leaving the property unset or
        // empty keeps all of them.
        String only = System.getProperty("station");
        List<Object[]> chosen = new ArrayList<>();
        for (Object[] station : all) {
            if (only == null || only.isEmpty() || only.equals(String.valueOf(station[0]))) {
                chosen.add(station);
            }
        }
        return chosen;
    }

    private final int station;
    private AppHost host;
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity screen;

    public StationJobsTest(int station) {
        this.station = station;
    }

    @Before
    public void openFromLauncher() throws Exception {
        host = new AppHost();
        ActivityController<MainActivity> launcherController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity launcher = launcherController.get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // -1 marks no match; if two rows had the same title, the later row would win.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title().equals(String.valueOf(list.getAdapter().getItem(i)))) {
                row = i;
            }
        }
        assertTrue("the launcher lists " + title(), row >= 0);
        list.performItemClick(null, row, row);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        // The launcher must start the activity class named Radio<number> for this station.
        assertEquals("com.ixlevan.usanews.Radio" + station, open.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<AppCompatActivity> cls = (Class<AppCompatActivity>) Class.forName(open.getComponent().getClassName());
        // The launcher is torn down before the screen is built, so only the station screen holds
        // registrations during the test.
        launcherController.pause().stop().destroy();
        controller = Robolectric.buildActivity(cls, open).setup();
        screen = controller.get();
        host.pump();
    }

    @After
    public void close() throws Exception {
        // Receivers left registered with the process-wide LocalBroadcastManager would hear the next test.
        controller.pause().stop().destroy();
        // Pumping after destroy lets the teardown's queued work finish before the host is closed.
        host.pump();
        host.close();
    }

    private Resources res() {
        return host.app.getResources();
    }

    private String[] array(String suffix) {
        // getIdentifier returns 0 for a missing array, and getStringArray then throws
        // Resources.NotFoundException.
        return res().getStringArray(res().getIdentifier("Radio" + station + "_track_" + suffix, "array", host.app.getPackageName()));
    }

    private String title() {
        return res().getString(res().getIdentifier("Radio" + station + "_activity_title", "string", "com.ixlevan.usanews"));
    }

    private int indexOfType(String type) {
        // Gives -1 when the station has no track of that type; the playlist test relies on this.
        return Arrays.asList(array("types")).indexOf(type);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private void click(int id) throws Exception {
        // performClick returns true only when a click listener is set, so this also proves the
        // control is wired.
        assertTrue(screen.findViewById(id).performClick());
        host.pump();
    }

    private void select(int id) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.pump();
    }

    private void contextAction(int group, int position) throws Exception {
        // The item id carries the row position and the group picks the action: 4 is share, 6 is
        // track info, 11 is download and play.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.pump();
    }

    private String text(int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    @Test
    public void opensWithTitleAndPlaylistAndUpReturnsToLauncher() throws Exception {
        assertEquals(title(), String.valueOf(screen.getSupportActionBar().getTitle()));
        assertEquals(array("titles").length, list().getAdapter().getItemCount());
        assertEquals(array("titles")[0], item(0).title);
        // Rows are divided, but the first row gets no divider above it.
        RecyclerView.ItemDecoration divider = list().getItemDecorationAt(0);
        assertTrue(divider instanceof SelectiveDividerItemDecoration);
        Rect first = new Rect();
        Rect second = new Rect();
        // Offsets are asked for the first two child views directly, with no RecyclerView.State
        // passed.
        divider.getItemOffsets(first, list().getChildAt(0), list(), null);
        divider.getItemOffsets(second, list().getChildAt(1), list(), null);
        assertEquals(0, first.top);
        assertTrue(second.top > 0);
        // The now-playing title scrolls as a marquee.
        TextView title = (TextView) screen.findViewById(R.id.track_title);
        assertTrue(title.isFocused());
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());

        // Selecting home starts MainActivity, which is the up navigation being checked.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void playsPausesSkipsAndStopsWithControlsFollowing() throws Exception {
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(host.audioService.getNowPlayingText(), text(R.id.track_title));

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Next moves one index forward from the paused track and resumes playing; prev returns to
        // the original index.
        int before = host.audioService.getPlaylist().getCurrentIndex();
        click(R.id.next);
        assertEquals(before + 1, host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(host.audioService.isPlaying());
        click(R.id.prev);
        assertEquals(before, host.audioService.getPlaylist().getCurrentIndex());

        click(R.id.stop);
        // Stopping resets the elapsed time shown to 0:00 and brings the play button back.
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playsTappedRow() throws Exception {
        int last = list().getAdapter().getItemCount() - 1;
        ((PlaylistAdapter.ItemClickListener) screen).onItemClick(last);
        host.pump();
        assertTrue(host.audioService.isPlaying());
        assertEquals(last, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals(item(last).title, text(R.id.track_title));
    }

    @Test
    public void reopeningTheScreenKeepsTheTrackThatPlays() throws Exception {
        int last = list().getAdapter().getItemCount() - 1;
        ((PlaylistAdapter.ItemClickListener) screen).onItemClick(last);
        host.pump();
        // The screen is destroyed and rebuilt from the same intent; the test then shows the
        // service still plays the tapped row.
        controller.pause().stop().destroy();
        @SuppressWarnings("unchecked")
        Class<AppCompatActivity> cls = (Class<AppCompatActivity>) screen.getClass();
        controller = Robolectric.buildActivity(cls, screen.getIntent()).setup();
        screen = controller.get();
        host.pump();
        assertTrue(host.audioService.isPlaying());
        assertEquals(last, host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void setsShuffleAndRepeat() throws Exception {
        click(R.id.play);
        // Each mode change is checked on the service right after its menu item, ending with
        // shuffle off again.
        select(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
        select(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
        select(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
    }

    @Test
    public void sharesTrack() throws Exception {
        int file = indexOfType("file");
        // Sharing the first file-type row must start ACTION_SEND whose text holds that row's title
        // and URI.
        contextAction(4, file);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(item(file).title));
        assertTrue(text, text.contains(item(file).uri));
    }

    @Test
    public void showsTrackInfoForStreamAndFile() throws Exception {
        int stream = 0;
        // Scans for the first live-stream row; with none, item() runs past the end and throws.
        while (!item(stream).type.isLiveStream()) {
            stream++;
        }
        contextAction(6, stream);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String shoutcast = String.valueOf(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText());
        // Reaching the stream's status page makes the dialog include the online status text.
        assertTrue(shoutcast, shoutcast.contains(host.app.getString(R.string.metadata_status_online)));
        dialog.dismiss();
        // Robolectric prepares a dialog only when it creates it; a device prepares it on every show.
        screen.removeDialog(2);

        contextAction(6, indexOfType("file"));
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The file row's dialog shows this artist and year for that file.
        assertEquals("Local Radio", String.valueOf(((TextView) dialog.findViewById(R.id.artist_text)).getText()));
        assertEquals("2019", String.valueOf(((TextView) dialog.findViewById(R.id.year_text)).getText()));
    }

    @Test
    public void unreachableStreamShowsTitleOnlyAndIsNotAskedAgain() throws Exception {
        int stream = 0;
        while (!item(stream).type.isLiveStream()) {
            stream++;
        }
        // The StationServer behind the stream's port is fetched, and its 7.html page is read first
        // so it can be put back afterwards.
        StationServer server = AppHost.serverOn(Uri.parse(item(stream).uri).getPort());
        String statusPage;
        try (Scanner in = new Scanner(new URL(Uri.parse(item(stream).uri).buildUpon().path("7.html").build().toString()).openStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole response as a single token.
            statusPage = in.useDelimiter("\\A").next();
        }
        // With no status page the stream's status cannot be read, so the dialog falls back to the
        // title alone.
        server.setStatusPage(null);
        try {
            contextAction(6, stream);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(item(stream).title, String.valueOf(((TextView) dialog.findViewById(R.id.title_text)).getText()));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            dialog.dismiss();
            // The page is served again before recreating; the later check that the status text
            // stays hidden shows the earlier failure is remembered, not asked again.
            server.setStatusPage(statusPage);

            controller.recreate();
            screen = controller.get();
            host.pump();
            // Dialog 2 is removed so it is created and prepared anew for the recreated screen.
            screen.removeDialog(2);
            contextAction(6, stream);
            dialog = ShadowDialog.getLatestDialog();
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            // Restored in finally so later tests on the same server get the page even if an
            // assertion failed.
            server.setStatusPage(statusPage);
        }
    }

    @Test
    public void downloadsFileAndPlaysTheCachedCopy() throws Exception {
        int file = indexOfType("file");
        // Any earlier cached copy is deleted, so its existence afterwards proves this action
        // downloaded it.
        File cached = new File(AudioCacheMap.createFilePath(item(file).uri));
        cached.delete();
        // Group 11 downloads the file row and then plays it from the cache, which is why the
        // service must not be streaming.
        contextAction(11, file);
        assertTrue(cached.exists());
        assertTrue(host.audioService.isPlaying());
        assertFalse(host.audioService.isStreaming());
        assertEquals(item(file).uri, host.audioService.getCurrentItem().uri);
    }

    @Test
    public void loadsExpandsSavesAndRefreshesPlaylistUrl() throws Exception {
        int playlistTrack = indexOfType("playlist");
        // The saved playlist lives in the app's private files directory as
        // Radio<number>_playlist.json.
        File saved = host.app.getFileStreamPath("Radio" + station + "_playlist.json");
        // Radio99672_PlaylistManager names its preferences with a trailing dot.
        String prefs = "com.ixlevan.usanews.Radio" + station + ".PlaylistManager" + (station == 99672 ? "." : "");
        SharedPreferences status = host.app.getSharedPreferences(prefs, Activity.MODE_PRIVATE);
        // A station with no playlist-type track must never have saved a playlist file.
        if (playlistTrack < 0) {
            assertFalse(saved.exists());
            return;
        }
        assertTrue(item(playlistTrack).type.isLiveStream());
        assertTrue(item(playlistTrack).uri.endsWith("/stream"));
        assertTrue(saved.exists());
        // The playlist must already have been saved during the screen's opening, with SAVED stored
        // in the manager's preferences.
        assertEquals(PlaylistStatus.SAVED.name(), status.getString("STATUS", ""));

        // With the file deleted, the refresh menu item must load and save the playlist again,
        // rewriting the file and its status.
        saved.delete();
        select(R.id.refresh);
        assertTrue(saved.exists());
        assertEquals(PlaylistStatus.SAVED.name(), status.getString("STATUS", ""));
    }
}
