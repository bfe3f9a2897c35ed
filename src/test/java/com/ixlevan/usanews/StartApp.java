/*
 * Steps through the app the way a user would, drawing each screen into a PNG as it goes. AppHost
 * supplies the running app, and host.pump() after each launch or click lets queued work such as
 * service binding, broadcasts and playback state settle before the next step reads the screen.
 * Each launcher row is clicked, the station activity is built from the intent the launcher
 * started, and the track-info context action is sent for the first row. The fixed qualifiers give
 * every screenshot the same 400x700 dp mdpi window, and native graphics mode makes drawing into a
 * Bitmap produce real pixels.
 */
package com.ixlevan.usanews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README: mvn test -Pstart): opens the launcher, opens every station from it,
 * plays its first track and shows its track info, and writes a screenshot of each screen to
 * target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class StartApp {

    /**
     * The path is relative, so it resolves against the working directory the tests run from.
     */
    private final File folder = new File("target/screenshots");

    private void screenshot(View root, String name) throws Exception {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + new File(folder, name + ".png").getPath());
    }

    @Test
    public void start() throws Exception {
        folder.mkdirs();
        AppHost host = new AppHost();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.pump();
        screenshot(launcher.getWindow().getDecorView(), "launcher");
        // The launcher's list is taken as the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            // A null view is enough for the launcher's item click; position and id are both the
            // row index.
            list.performItemClick(null, row, row);
            // The started intent is taken off Robolectric's queue, and its component names the
            // station class to build.
            Intent open = shadowOf(launcher).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<Activity> cls = (Class<Activity>) Class.forName(open.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(cls, open).setup().get();
            host.pump();
            screen.findViewById(R.id.play).performClick();
            host.pump();
            String name = cls.getSimpleName();
            screenshot(screen.getWindow().getDecorView(), name);
            // Item id 0 stands for the first playlist row, and group 6 selects the screen's
            // track-info action.
            RoboMenuItem trackInfo = new RoboMenuItem(0);
            trackInfo.setGroupId(6);
            screen.onContextItemSelected(trackInfo);
            host.pump();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog is captured only when one is actually showing; it is then dismissed so it
            // cannot be mistaken for the next station's.
            if (dialog != null && dialog.isShowing()) {
                screenshot(dialog.getWindow().getDecorView(), name + "_track_info");
                dialog.dismiss();
            }
            // Playback is stopped before the next station is opened.
            screen.findViewById(R.id.stop).performClick();
            host.pump();
        }
    }
}
