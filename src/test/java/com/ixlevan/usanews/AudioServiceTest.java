/*
 * Robolectric tests of AudioService playback. ShadowMediaPlayer reports every source as a 3000 ms
 * track, and one service per test is driven by direct onStartCommand calls with PLAY and
 * notification action intents. The main looper is idled or advanced so that preparation,
 * completion and error callbacks run. Results are read from STATE_CHANGED and ERROR local
 * broadcasts, from the service's getters, from the playlist's own fields and from the shadow
 * foreground notification. The tests cover repeat and shuffle at track end, player errors, playing
 * a playlist that must first be loaded, and the notification's controls.
 */
package com.ixlevan.usanews;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The action play() sends, and the one the paused notification's resume button must carry.
     */
    private static final String PLAY = "com.ixlevan.usanews.audio.action.PLAY";
    private static final String TRACK_INDEX = "com.ixlevan.usanews.extra.TRACK_INDEX";
    /**
     * Length of every fake track; finishTrack advances the clock by exactly this much.
     */
    private static final int TRACK_MILLIS = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(duration, preparation delay): every source lasts 3000 ms and prepares with no
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
        filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Collects state and error broadcasts in arrival order; states() and lastState() read this
        // list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** A playlist of n remote files http://localhost:1/tN.mp3 (none cached). */
    private static Playlist files(String id, int n) {
        // Type "file" for every entry. The port-1 URIs are only keys and titles here, and the id
        // passed in is what the load test and the notification's content intent match on.
        String[] uris = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            uris[i] = "http://localhost:1/t" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        return new Playlist.PlaylistExpander(id, "Radio99655/radio_playlist_0")
                .expand(uris, titles, titles, types).build();
    }

    private void play(int index) {
        // Always start id 1. The idle afterwards lets the posted prepare and start steps run
        // before the test checks state.
        Intent intent = new Intent(PLAY, null, app, AudioService.class);
        intent.putExtra(TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current track play to its end, then runs what follows. */
    private void finishTrack() {
        // Advancing 3000 ms reaches the end of the track and fires completion; the second idle
        // runs what completion posted, such as starting the next track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS));
        idle();
    }

    /**
     * Keeps only broadcasts carrying a STATE extra, so ERROR broadcasts without one are skipped.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.hasExtra("com.ixlevan.usanews.extra.STATE")) {
                states.add(intent.getStringExtra("com.ixlevan.usanews.extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Throws if no state broadcast has arrived yet.
     */
    private String lastState() {
        List<String> states = states();
        return states.get(states.size() - 1);
    }

    @Test
    public void completionFollowsRepeatAndShuffleModesAndStopsAtTheEnd() {
        // Three tracks; playback starts at index 1.
        Playlist playlist = files("com.ixlevan.usanews.Radio99655", 3);
        service.setPlaylist(playlist);
        play(1);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        // ONE_TRACK: completion replays index 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS: two completions go 1 → 2 → 0, wrapping at the end.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // From index 0, shuffle must pick a different track.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        finishTrack();
        assertNotEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Without repeat, the end of the last track stops playback.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, ending the last track stops playback and keeps index 2, while position
        // becomes -1 and the now-playing text becomes empty.
        play(2);
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(-1, service.getPosition());
        assertEquals("", service.getNowPlayingText());
        assertEquals("Stopped", lastState());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void playerErrorStopsAndBroadcastsTheMessage() {
        // Schedules error (what 1, extra 0) at 1000 ms, before the 3000 ms end, so finishTrack's
        // advance triggers the error instead of completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        service.setPlaylist(files("com.ixlevan.usanews.Radio99655", 2));
        play(0);
        assertTrue(service.isPlaying());
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals("Stopped", lastState());
        // The ERROR broadcast is the very last one, after the "Stopped" state, and carries the
        // localized error text.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.ixlevan.usanews.broadcast.ERROR", error.getAction());
        assertEquals(app.getString(R.string.enf_error_message),
                error.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE"));
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItFirst() {
        // The service holds station 99656's playlist while PLAY asks for 99655 together with a
        // PendingIntent that loads it.
        Playlist other = files("com.ixlevan.usanews.Radio99656", 2);
        service.setPlaylist(other);
        Intent load = new Intent("com.ixlevan.usanews.Radio99655.PlaylistManager.action.LOAD")
                .setClassName(app, "com.ixlevan.usanews.Radio99655_PlaylistManager");
        Intent intent = new Intent(PLAY, null, app, AudioService.class);
        intent.putExtra(TRACK_INDEX, 1);
        intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", "com.ixlevan.usanews.Radio99655");
        intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        idle();
        // Instead of playing, the service fires the load intent and stays stopped.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Another station's load does not start anything; the awaited one plays the track.
        AudioService.onPlaylistLoaded(files("com.ixlevan.usanews.Radio99657", 2));
        idle();
        assertSame(other, service.getPlaylist());
        assertTrue(service.isStopped());
        Playlist loaded = files("com.ixlevan.usanews.Radio99655", 2);
        // The requested id replaces the playlist and plays index 1, the track the earlier PLAY
        // asked for.
        AudioService.onPlaylistLoaded(loaded);
        idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With no playlist at all PLAY only reports an error.
        service.stopPlayback();
        service.setPlaylist(null);
        play(0);
        assertEquals("com.ixlevan.usanews.broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
        assertTrue(service.isStopped());
    }

    @Test
    public void notificationControlsPlaybackAndOpensThePlaylistScreen() {
        service.setPlaylist(files("com.ixlevan.usanews.Radio99655", 3));
        play(1);
        // The foreground notification must show the track title and four service actions in the
        // order PREVIOUS, PAUSE, STOP, NEXT.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1", shadowOf(notification).getContentTitle());
        assertEquals(4, notification.actions.length);
        String[] actions = { "PREVIOUS", "PAUSE", "STOP", "NEXT" };
        for (int i = 0; i < 4; i++) {
            ShadowPendingIntent action = shadowOf(notification.actions[i].actionIntent);
            assertTrue(action.isServiceIntent());
            assertEquals("com.ixlevan.usanews.audio.action." + actions[i], action.getSavedIntent().getAction());
        }
        // Tapping the notification opens the class named by the playlist id, with fromNotification
        // set.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.ixlevan.usanews.Radio99655", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        // Pause leaves the foreground and offers play, which resumes the same track.
        service.onStartCommand(shadowOf(notification.actions[1].actionIntent).getSavedIntent(), 0, 2);
        idle();
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification paused = shadowOf(manager).getAllNotifications().get(0);
        Intent resume = shadowOf(paused.actions[1].actionIntent).getSavedIntent();
        assertEquals(PLAY, resume.getAction());
        service.onStartCommand(resume, 0, 3);
        idle();
        assertTrue(service.isPlaying());
        List<String> states = states();
        // The last state is the resumed one, so "Paused" is the second to last.
        assertEquals("Paused", states.get(states.size() - 2));

        // NEXT moves from Track 1 to Track 2, and PREVIOUS moves back.
        service.onStartCommand(shadowOf(notification.actions[3].actionIntent).getSavedIntent(), 0, 4);
        idle();
        assertEquals("Track 2", service.getNowPlayingText());
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 5);
        idle();
        assertEquals("Track 1", service.getNowPlayingText());

        // STOP clears every notification and makes the service stop itself.
        service.onStartCommand(shadowOf(notification.actions[2].actionIntent).getSavedIntent(), 0, 6);
        idle();
        assertTrue(service.isStopped());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
