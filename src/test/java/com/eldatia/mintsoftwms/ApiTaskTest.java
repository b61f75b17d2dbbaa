package com.eldatia.mintsoftwms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.eldatia.mintsoftwms.fragment.dialogs.RetryActionDialogFragment;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiTaskTest {
    private LoginActivity activity;
    private final List<String> answers = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    private final TaskListener listener = new TaskListener() {
        @Override
        public void onSuccess(String s) {
            answers.add(s);
        }

        @Override
        public void onError(String s) {
            errors.add(s);
        }
    };

    @Before
    public void setUp() {
        TestSupport.startServer();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void run(APITask task) {
        int before = answers.size() + errors.size();
        task.execute();
        TestSupport.waitFor(() -> answers.size() + errors.size() > before);
    }

    @Test
    public void wrongApiKeyEndsInTheUnauthorisedMessage() {
        run(new APITask(activity, APITask.ApiMethod.GET, "wrong-key", activity.getString(R.string.api_warehouses), listener));
        assertEquals("Unauthorised! Try logging out and back in!", errors.get(0));
    }

    @Test
    public void offlineRetryCountdownEndsWithTheScreenThatShowedIt() {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new APITask(screen.get(), APITask.ApiMethod.GET, "wrong-key", activity.getString(R.string.api_warehouses), listener).execute();
        TestSupport.waitFor(() -> screen.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RetryActionDialogFragment));

        screen.recreate(); // rotated: the dialog can't get its task back, so it closes
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().getSupportFragmentManager().getFragments().isEmpty());
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21)); // past the 20 s countdown
        assertTrue(answers.isEmpty() && errors.isEmpty());
    }
}
