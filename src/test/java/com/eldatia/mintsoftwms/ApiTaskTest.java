package com.eldatia.mintsoftwms;

import static org.junit.Assert.assertEquals;

import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
