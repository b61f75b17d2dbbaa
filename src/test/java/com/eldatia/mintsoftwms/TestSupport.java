package com.eldatia.mintsoftwms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** Shared steps of the screen tests: the stand-in server, signing in, scanning, the prompt and waiting for API answers. */
public final class TestSupport {
    public static final String USER = "picker@example.com";
    public static final String PASSWORD = "picker";

    private TestSupport() {
    }

    /**
     * Starts the stand-in server (once) and puts its data back to the seed. Robolectric's MediaPlayer also gets
     * media info for the scan tones (raw/correct, raw/incorrect), which the scanning prompt plays.
     */
    public static void startServer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        StandInServer.start();
        StandInServer.reset();
    }

    /** Runs the main looper until the condition holds, while API tasks answer on their own threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in on the login screen as the user would and returns the main menu it opens. */
    public static MainActivity signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.user_log_in_button).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        return (MainActivity) Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * Chooses warehouse 1 and the given preferences (key id, then a Boolean, Integer or String value, ...; another
     * warehouse among them) as the settings screen stores them, then signs in.
     */
    public static MainActivity signInToWarehouse(String user, String password, Object... prefs) {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.selected_warehouse_preference), 1);
        for (int i = 0; i < prefs.length; i += 2) {
            String key = app.getString((Integer) prefs[i]);
            if (prefs[i + 1] instanceof Boolean) {
                editor.putBoolean(key, (Boolean) prefs[i + 1]);
            } else if (prefs[i + 1] instanceof Integer) {
                editor.putInt(key, (Integer) prefs[i + 1]);
            } else {
                editor.putString(key, (String) prefs[i + 1]);
            }
        }
        editor.commit();
        return signIn(user, password);
    }

    /** Follows the intent the activity started last into a new running activity. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Types a barcode as a keyboard-wedge scanner does: its keys, then Enter. */
    public static void scan(Activity activity, String barcode) {
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(barcode.toCharArray())) {
            activity.dispatchKeyEvent(event);
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The text the scanning prompt shows. */
    public static String prompt(Activity activity) {
        return ((TextView) activity.findViewById(R.id.scanning_textview)).getText().toString();
    }
}
