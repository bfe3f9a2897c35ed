/*
 * Runs SetRingtoneService synchronously for each source an audio item can come from: an app asset,
 * an HTTP file served by a local StationServer, and a copy already in the audio cache. After each
 * run it checks that the chosen default sound is a media row titled after the item, and that its
 * file sits in the public folder for that sound type with the expected size. A receiver collects
 * the service's RINGTONE_SET and ERROR broadcasts, and setSound reports the action of the newest
 * one. A live stream is refused with ERROR and leaves the ringtone unset.
 */
package com.ixlevan.usanews;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stationserver.StationServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String FOLDER = "Radio99655/radio_playlist_0";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // External storage is marked mounted before each test, so code that checks for it sees it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
        // Needed because a filter passes only intents whose categories it all lists.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Builds a one-track playlist in FOLDER titled Clip and takes its only item; the type string
     * decides how the service obtains the bytes.
     */
    private static AudioItem item(String uri, String type) {
        return new Playlist.PlaylistExpander("id", FOLDER)
                .expand(new String[] { uri }, new String[] { "Clip" }, new String[] { "" }, new String[] { type })
                .build().getItem(0);
    }

    /**
     * The service receives the item, its folder and a RingtoneManager type, and then the main
     * looper is idled so its broadcast arrives.
     */
    private String setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // If no broadcast arrived, the list is empty and get(-1) throws, which fails the test.
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    /** Checks that the type's default sound is a media row whose file is in the type's folder. */
    private void assertDefault(int type, String directory, long length) {
        // The default for the type must resolve to a content URI that can be queried; its DATA
        // column holds the path of the copied file.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Clip", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            // Only the parent folder's name is compared, for example Ringtones for TYPE_RINGTONE,
            // not the full path.
            assertEquals(directory, file.getParentFile().getName());
            assertEquals(length, file.length());
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmFromAssetRemoteAndCachedFiles() throws IOException {
        long assetLength;
        try (InputStream in = app.getAssets().open(FOLDER + "/clip.mp3")) {
            // The asset stream's available() is taken as the asset's length, which is the size the
            // copied ringtone file must match.
            assetLength = in.available();
        }
        assertEquals("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET",
                setSound(item("clip.mp3", "asset"), RingtoneManager.TYPE_RINGTONE));
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, assetLength);

        int port;
        // ServerSocket(0) asks the system for a free port, which is released again before the
        // StationServer binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        StationServer server = new StationServer(port);
        server.putFile("clip.mp3", StationServer.clip());
        server.start();
        try {
            assertEquals("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET",
                    setSound(item("http://localhost:" + port + "/files/clip.mp3", "file"),
                            RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            // Stopped in finally so the port is freed even when the assertion fails; the
            // cached-copy step below also needs the server down.
            server.stop();
        }
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                StationServer.clip().length);

        // A cached copy is used instead of the network (the server is stopped by now).
        String uri = "http://localhost:" + port + "/files/other/clip.mp3";
        // createFilePath maps the URI to its cache location, and the file gets 123 zero bytes, so
        // a length of 123 proves the cached bytes were copied rather than a downloaded clip.
        File cached = new File(AudioCacheMap.createFilePath(uri));
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[123]);
        }
        assertEquals("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET",
                setSound(item(uri, "file"), RingtoneManager.TYPE_ALARM));
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, 123);
    }

    @Test
    public void refusesALiveStream() {
        assertEquals("com.ixlevan.usanews.SetRingtoneService.ERROR",
                setSound(item("http://localhost:1/stream", "stream"), RingtoneManager.TYPE_RINGTONE));
        // Nothing earlier in this test sets a ringtone, so null shows the refusal left the default
        // untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // No file named after the stream's last path segment was written to the public ringtones
        // folder.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "stream").exists());
    }
}
