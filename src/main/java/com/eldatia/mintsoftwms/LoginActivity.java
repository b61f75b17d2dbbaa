/*
 * Signs a user in and starts the app's session. The link toggles between standard and workspace
 * login, which changes the endpoint, shows the organisation field and adds a WorkspaceName
 * parameter. attemptLogin validates the fields and posts the credentials through APITask; on
 * success startSession fills the ApiManager singleton, saves the API key, restores the saved
 * warehouse and zone, then fetches return reasons before opening MainActivity. Progress and form
 * swap visibility while a request is out, and errors appear on the password field.
 */
package com.eldatia.mintsoftwms;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.oms.MobileLogin;
import com.eldatia.mintsoftwms.oms.ReturnReason;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.google.gson.Gson;

import java.util.Arrays;

/**
 * Launcher screen: signs the user in (standard, or workspace with an organisation name), sets up
 * the session in ApiManager, loads the return reasons, then opens the main menu.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText mWorkspaceView;
    private EditText mUsernameView;
    private EditText mPasswordView;
    private TextView mUseWorkspaceText;
    private View mProgressView;
    private View mLoginFormView;

    /**
     * Starts as standard login; flipped by the link and read again on each sign-in attempt.
     */
    private boolean useWorkspace = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mWorkspaceView = findViewById(R.id.login_workspaceOrgName);
        mUsernameView = findViewById(R.id.login_username);
        mPasswordView = findViewById(R.id.login_password);
        mProgressView = findViewById(R.id.login_progress);
        mLoginFormView = findViewById(R.id.login_form);

        mUseWorkspaceText = findViewById(R.id.login_use_workspace_text);
        mUseWorkspaceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useWorkspace = !useWorkspace;
                // A hidden workspace field keeps its text, but that text is neither checked nor
                // sent while useWorkspace is false.
                mWorkspaceView.setVisibility(useWorkspace ? View.VISIBLE : View.GONE);
                mUseWorkspaceText.setText(useWorkspace ? R.string.switch_to_standard_login : R.string.switch_to_workspace_username);
            }
        });

        Button signInButton = findViewById(R.id.user_log_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        TextView version = findViewById(R.id.login_app_version);
        version.setText(getString(R.string.app_version, BuildConfig.VERSION_NAME));
    }

    /**
     * Checks that every shown field is filled in, then calls the standard or workspace login.
     */
    private void attemptLogin() {
        // Username and workspace are trimmed, but the password is sent exactly as typed, spaces
        // included.
        final String username = mUsernameView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        String workspace = mWorkspaceView.getText().toString().trim();

        // The checks run from the bottom field up, so a later one overwrites an earlier one and
        // the error goes to the topmost empty field: with username and password both empty, only
        // the username shows it.
        EditText missing = null;
        if (TextUtils.isEmpty(password)) {
            missing = mPasswordView;
        }
        if (TextUtils.isEmpty(username)) {
            missing = mUsernameView;
        }
        if (useWorkspace && TextUtils.isEmpty(workspace)) {
            missing = mWorkspaceView;
        }
        if (missing != null) {
            missing.setError(getString(R.string.error_field_required));
            missing.requestFocus();
            return;
        }

        showProgress(true);
        APITask loginTask = new APITask(this, APITask.ApiMethod.POST, null,
                getString(useWorkspace ? R.string.api_workspace_auth_func : R.string.api_auth_func), "", new TaskListener() {
            @Override
            public void onSuccess(String result) {
                MobileLogin login = new Gson().fromJson(result, MobileLogin.class);
                startSession(username, login);
            }

            @Override
            public void onError(String message) {
                // Any failure, whatever its message, is shown as an invalid login on the password
                // field, with the form back in view.
                showProgress(false);
                mPasswordView.setError(getString(R.string.error_invalid_login));
                mPasswordView.requestFocus();
            }
        });
        // The workspace name is added first, then the user and password under keys taken from
        // string resources.
        if (useWorkspace) {
            loginTask.addParams("WorkspaceName", workspace);
        }
        loginTask.addParams(getString(R.string.api_auth_user), username);
        loginTask.addParams(getString(R.string.api_auth_pass), password);
        loginTask.execute();
    }

    /**
     * Stores the session, restores the warehouse and zone chosen in settings (0 when none), then
     * loads the return reasons before opening the main menu.
     */
    private void startSession(String username, MobileLogin login) {
        final ApiManager apiManager = ApiManager.getInstance();
        // The session is set on the ApiManager singleton before anything else; the key is also
        // passed straight to the return-reasons request below.
        apiManager.setAPIKey(login.APIKey);
        apiManager.setCID(login.CID);
        apiManager.setUser(username);
        apiManager.setPermissions(login.Permissions);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Saved under api_key; log out in SettingsActivity removes it again.
        prefs.edit().putString(getString(R.string.api_key), login.APIKey).apply();
        // Warehouse and zone come from what SettingsActivity stored when its dialogs closed; with
        // nothing stored the name is empty and the id 0.
        apiManager.SetWarehouse(prefs.getString(getString(R.string.selected_warehouse), ""),
                prefs.getInt(getString(R.string.selected_warehouse_preference), 0));
        apiManager.SetZone(prefs.getString(getString(R.string.selected_zone), ""),
                prefs.getInt(getString(R.string.selected_zone_preference), 0));

        new APITask(this, APITask.ApiMethod.GET, login.APIKey, getString(R.string.api_return_reasons), new TaskListener() {
            @Override
            public void onSuccess(String result) {
                // Only once the reasons have loaded does the main menu open, and finish removes
                // this screen so Back does not return to it.
                apiManager.setReturnReasons(Arrays.asList(new Gson().fromJson(result, ReturnReason[].class)));
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onError(String message) {
                // If the reasons fail, the user stays here with the message on the password field
                // while ApiManager keeps the session set above; signing in again repeats both
                // requests.
                showError(message);
            }
        }).execute();
    }

    private void showError(String message) {
        showProgress(false);
        mPasswordView.setError(message);
    }

    private void showProgress(final boolean show) {
        // The two views always show opposite states.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
