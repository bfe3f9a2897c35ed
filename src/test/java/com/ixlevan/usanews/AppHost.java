/*
 * Each test builds one AppHost, calls pump after every action so posted work, background tasks and
 * started services finish, and calls close at the end. The station servers are static and started
 * only by the first instance, while the AudioService controller and the map of started services
 * belong to one instance. The constructor sets Robolectric's shadows so media, storage and
 * settings calls behave as on a device.
 */
package com.ixlevan.usanews;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stationserver.StationServer;

/**
 * The host's part of a run under Robolectric: the station servers, a media player and a tag reader
 * that know the stations' audio, the bound AudioService, and the delivery of started services
 * (Robolectric records startService calls; the host hands each intent to its service).
 */
final class AppHost {

    /**
     * Started on the first construction and shared by every later instance and by serverOn;
     * nothing here stops them.
     */
    private static List<StationServer> servers;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    AppHost() {
        if (servers == null) {
            servers = StationServer.startAll();
        }
        // Background work runs at once, so that a pump sees its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports a 60000 ms (one minute) duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Mounted storage, write permission and the WRITE_SETTINGS app-op let SetRingtoneService
        // write the file and change the default sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Ports basePort to basePort + 46, 47 in all; each clip.mp3 gets the same artist, album
        // and year tags.
        for (int k = 0; k <= 46; k++) {
            // The key must match RemoteInfoTask's setDataSource call, which passes the url with an
            // empty header map.
            DataSource clip = DataSource.toDataSource("http://localhost:" + (StationServer.basePort() + k) + "/files/clip.mp3",
                    new HashMap<String, String>());
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local Radio");
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in Sessions");
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        }
        // Created but not started; registering it lets close destroy it and lets pump send start
        // intents to this same instance.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), audio);
        audioService = audio.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    /** The station server listening on port. */
    static StationServer serverOn(int port) {
        for (StationServer server : servers) {
            if (server.getPort() == port) {
                return server;
            }
        }
        return null;
    }

    /** Destroys the services, so that none of them still listens in the next test. */
    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Idling afterwards runs whatever the services posted while being destroyed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and every started service until nothing is left to do. */
    @SuppressWarnings("unchecked")
    void pump() throws Exception {
        // Capped at 50 rounds, so services that keep starting each other cannot loop forever;
        // after the cap it returns with intents possibly left.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // Other loopers, such as handler threads, may still start services, so they are
                // idled and the queue checked once more before returning.
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    shadowOf(looper).idle();
                }
                shadowOf(Looper.getMainLooper()).idle();
                if ((intent = shadowOf(app).getNextStartedService()) == null) {
                    return;
                }
            }
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // Each IntentService gets a fresh instance that handles the intent synchronously
                // and is then destroyed.
                Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
            } else {
                ServiceController<? extends Service> controller = services.get(cls.getName());
                if (controller == null) {
                    controller = Robolectric.buildService((Class<Service>) cls).create();
                    services.put(cls.getName(), controller);
                }
                // Other services keep one controller, so their state carries over; the round
                // number serves as start id.
                controller.withIntent(intent).startCommand(0, round);
            }
        }
    }
}
