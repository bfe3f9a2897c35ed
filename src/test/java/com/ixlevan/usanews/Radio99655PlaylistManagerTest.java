/*
 * Drives Radio99655_PlaylistManager directly as an intent service, one request at a time, and
 * checks the single local broadcast each request sends and the status the manager then reports. A
 * receiver registered before each test collects every outcome the manager may broadcast into a
 * shared list. handle builds the request, empties that list, runs the service on the test thread,
 * idles the main looper so the queued broadcast is delivered, and insists exactly one arrived. The
 * manager's current playlist is static and outlives a test, so it is reset to null first: the save
 * test stages one, and the error test relies on nothing being staged.
 */
package com.ixlevan.usanews;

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

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The LOAD, SAVE and EXPAND branches of the manager that the station screen's job test does not take. */
@RunWith(RobolectricTestRunner.class)
public class Radio99655PlaylistManagerTest {

    /**
     * Actions and broadcasts share this prefix with its trailing dot, while extras use the
     * separate EXTRA prefix below, which has no station number in it.
     */
    private static final String P = "com.ixlevan.usanews.Radio99655.PlaylistManager.";
    private static final String EXTRA = "com.ixlevan.usanews.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // All five outcomes are heard, so an unexpected broadcast still counts against the
        // one-broadcast check in handle instead of going unnoticed.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // An IntentFilter passes only intents whose categories it all lists, so broadcasts
        // carrying the default category would be dropped without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Radio99655_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Handles one request and returns the broadcast it sent. */
    private Intent handle(String action, long maxAge) {
        Intent intent = new Intent(P + "action." + action, null, context, Radio99655_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "Radio99655_playlist.json");
        // A negative maxAge leaves the extra out, so the manager falls back to whatever default it
        // applies.
        if (maxAge >= 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        // Cleared per request so the broadcast counted below can only come from this request.
        broadcasts.clear();
        // handleIntent runs the service's work synchronously here instead of on a worker thread.
        Robolectric.buildIntentService(Radio99655_PlaylistManager.class, intent).create().handleIntent();
        // Local broadcasts are delivered through the main looper, so they reach the list only
        // after it idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    private PlaylistStatus status() {
        return Radio99655_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savesThenLoadsFreshAndRefusesStaleCopy() throws Exception {
        // A one-track playlist of an asset clip is staged as the manager's current playlist for
        // SAVE to write.
        Playlist staged = new Playlist.PlaylistExpander(Radio99655.class.getName(), "Radio99655/radio_playlist_0")
                .expand(new String[]{"clip.mp3"}, new String[]{"Jingle"}, new String[]{""}, new String[]{"asset"}).build();
        Radio99655_PlaylistManager.setCurrentPlaylist(staged);
        assertEquals(P + "broadcast.PLAYLIST_SAVED", handle("SAVE", -1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        Intent loaded = handle("LOAD", -1);
        assertEquals(P + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(staged.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("clip.mp3", Radio99655_PlaylistManager.getCurrentPlaylist().getItem(0).uri);
        assertEquals(PlaylistStatus.FRESH, status());

        // The saved copy is now at least 5 ms old, so a maximum age of 1 ms makes the manager
        // report it STALE and refuse to load it.
        Thread.sleep(5);
        Intent stale = handle("LOAD", 1);
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals(PlaylistStatus.STALE.name(), stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void reportsErrorsWhenNothingIsStaged() {
        // With the current playlist still null from setup, EXPAND and SAVE both have nothing to
        // work on and answer with ERROR plus a specific status.
        Intent expand = handle("EXPAND", -1);
        assertEquals(P + "broadcast.ERROR", expand.getAction());
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), expand.getStringExtra(EXTRA + "STATUS"));

        Intent save = handle("SAVE", -1);
        assertEquals(P + "broadcast.ERROR", save.getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), save.getStringExtra(EXTRA + "STATUS"));
    }
}
