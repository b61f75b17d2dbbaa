/*
 * Signs in through LoginActivity against a freshly started StandInServer and checks both outcomes.
 * A good login stores the API key and opens the main menu, with buttons gated by the account's
 * permissions. A bad password keeps the login screen with an error on the password field.
 */
package com.eldatia.mintsoftwms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import com.eldatia.mintsoftwms.api.ApiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void signingInOpensTheMainMenuWithTheButtonsItsPermissionsAllow() {
        // This account lacks ManageInventory, which the button check below relies on.
        MainActivity main = TestSupport.signIn("limited@example.com", "limited");

        // The key held by ApiManager must also be saved in default shared preferences under the
        // api_key string, so it is read back and compared.
        String key = ApiManager.getInstance().getAPIKey();
        assertEquals(key, PreferenceManager.getDefaultSharedPreferences(main)
                .getString(main.getString(R.string.api_key), null));
        // Without ManageInventory the book inventory button shows red and does nothing.
        Button bookInventory = main.findViewById(R.id.main_book_inventory_button);
        bookInventory.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordStaysOnTheLoginScreenWithTheError() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(TestSupport.USER);
        EditText password = login.findViewById(R.id.login_password);
        password.setText("wrong");
        login.findViewById(R.id.user_log_in_button).performClick();
        // The login answer comes later, so the test waits for the error instead of checking at
        // once.
        TestSupport.waitFor(() -> password.getError() != null);

        assertEquals(login.getString(R.string.error_invalid_login), password.getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
