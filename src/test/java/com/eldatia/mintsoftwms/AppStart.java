/*
 * Walks the app from launch to the main menu under Robolectric and records each screen. It starts
 * the server, finds the launcher activity through the package manager, fills the login fields and
 * saves that screen. It then taps log in, waits for the intent the login starts and builds
 * MainActivity from it by hand. Each screen is drawn into a bitmap and written as a PNG.
 */
package com.eldatia.mintsoftwms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start here (`mvn -Pstart test`): starts the stand-in server, launches the manifest's launcher
 * activity under Robolectric, signs in as a seeded user and opens the main menu, saving each screen it shows
 * as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started before any activity is built, so the requests the screens make have a server to
        // reach.
        TestSupport.startServer();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class comes from the manifest's launch intent, not from a fixed name.
        // setup() runs create, start and resume so the views exist before findViewById.
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ((EditText) launcher.findViewById(R.id.login_username)).setText(TestSupport.USER);
        ((EditText) launcher.findViewById(R.id.login_password)).setText(TestSupport.PASSWORD);
        save(launcher, "1-login");

        launcher.findViewById(R.id.user_log_in_button).performClick();
        // Robolectric does not start the next activity by itself. The test polls until login
        // records a started intent, then builds MainActivity from that intent.
        TestSupport.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        save(main, "2-main-menu");
    }

    private static void save(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        // Width and height are clamped to at least 1 because createBitmap throws on a zero size,
        // which a view that has not been laid out can report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // The quality value of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(dir, name + ".png").getAbsolutePath());
    }
}
