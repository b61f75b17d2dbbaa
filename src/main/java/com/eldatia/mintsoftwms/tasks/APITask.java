package com.eldatia.mintsoftwms.tasks;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.fragment.dialogs.RetryActionDialogFragment;
import com.eldatia.mintsoftwms.listeners.RetryListener;
import com.eldatia.mintsoftwms.restengine.RestConnectionHandler;
import com.eldatia.mintsoftwms.restengine.RestHttpFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * APITask
 * An async task for calling the API
 *
 */
public class APITask extends AsyncTask<Void, Boolean, Boolean> implements RetryListener {
    private final String TAG = "APITask";
    public enum ApiMethod {
        GET, POST, PUT
    }
    /**
     * Auto Retry Limit is the number of times to automatically retry a request
     * before a manual retry is needed
     */
    private final int AUTO_RETRY_LIMIT = 5;
    /** The Retry Count is the number of times the request has been retried **/
    private int retryCount = 0;
    /** URL to call **/
    private final String url;
    /** Activity that started the Request **/
    private final Activity activity;
    private final TaskListener taskListener;
    /** Resources Retrieved from activity **/
    private final Resources resources;
    /** Type of API Method **/
    private final ApiMethod apiMethod;
    /** API Key **/
    private final String apiKey;
    /** Underlying HttpsURLConnection used for the request */
    private HttpsURLConnection connection;
    /**
     * Not final because setParams replaces it; retry hands this same map to the new task, so added
     * params carry over.
     */
    private Map<String, String> params = new HashMap<>();
    /**
     * Rebuilt by every constructor, so a retried task gets fresh headers from resources and
     * apiKey.
     */
    private final Map<String, String> headers = new HashMap<>();
    private final String data;
    /** RestConnectionHandler Being used **/
    private RestConnectionHandler connectionHandler;
    /** Set when the endpoint URL can't be built; onPostExecute reports it through onError. */
    private String urlError;

    /**
     * Constructor for GET Request
     * @param activity Activity Starting Request
     * @param apiMethod api method, e.g. get, post
     * @param url The endpoint url to call
     * @param listener Listener for when call completes
     */
    public APITask(final Activity activity, final ApiMethod apiMethod, final String apiKey,
                   final String url, final TaskListener listener) {
        this(activity, apiMethod, apiKey, url, null, listener);
    }

    /**
     * Constructor for POST or PUT Request
     * @param activity Activity Starting Request
     * @param apiMethod api method, e.g. get, post
     * @param url The endpoint url to call
     * @param data JSON Data to be sent
     * @param listener Listener for when call completes
     */
    public APITask(final Activity activity, final ApiMethod apiMethod, final String apiKey,
                   final String url, final String data,
                    final TaskListener listener) {
        this.activity = activity;
        this.resources = activity.getResources();
        this.apiMethod = apiMethod;
        this.apiKey = apiKey;
        this.url = url;
        this.data = data;

        // Every request carries both the subscription key header and the API key header; header
        // names come from string resources.
        headers.put(resources.getString(R.string.api_subscription_key_name),
                resources.getString(R.string.api_subscription_key));
        headers.put(resources.getString(R.string.api_key_header), apiKey);

        taskListener = listener;
    }

    /**
     * Setter method for updating the retry count
     * @param retryCount int for number of times the call has been retried
     * @return this APITask
     */
    private APITask setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    /**
     * Setter method for updating the params for the call
     * @param params parameters for the HTTP Call
     * @return this APITask
     */
    private APITask setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    /**
     * Add a param to the map of parameters to be sent with the API Call
     * @param key String key for the param to add
     * @param value String value for the param to add
     */
    public void addParams(final String key, final String value) {
        params.put(key, value);
    }

    /**
     * Provides the main execution for this task
     * In order, this:
     * Checks Connection to the internet
     * Sets up the HttpsURLConnection that will be used
     * Performs the HttpsURLConnection
     * @param voids Nothing is passed through
     * @return Boolean: True: Response back from server, False: An error or no response from server
     */
    @Override
    protected Boolean doInBackground(final Void... voids) {
        try {
            // Connectivity is checked before any connection is built; the offline path shows a
            // retry dialog and returns false.
            if (RestConnectionHandler.isConnected(activity.getApplicationContext())) {
                setupConnection();

                connectionHandler = new RestConnectionHandler(connection);

                connectionHandler.doRequest();
                return connectionHandler.isResponseOK();
            } else {
                final String message = "Device is not connected to the internet";
                Log.e(TAG, message);

                // True for retryCount 0 to 4; from the sixth attempt (retryCount 5) the dialog is
                // created with false.
                final boolean autoRetry = retryCount < AUTO_RETRY_LIMIT;

                final RetryActionDialogFragment retryActionDialogFragment = new RetryActionDialogFragment(
                        this, R.drawable.ic_baseline_wifi_off_24, R.string.connection_error, autoRetry
                );

                // The starting activity must be a FragmentActivity, or this cast throws
                // ClassCastException.
                retryActionDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "");
            }
        } catch (MalformedURLException malformedURLException) {
            final String message = String.format("MalformedURLException: %s", malformedURLException.getMessage());
            Log.e(TAG, message);
            urlError = message;
        } catch (IOException ioException) {
            // A 401 is only logged, with no retry dialog; every other IO failure offers a manual
            // retry.
            // Opening the connection can fail before the handler exists; that counts as no response.
            final int responseCode = connectionHandler != null ? connectionHandler.getResponseCode() : -1;
            if(responseCode!= 401){
                final String message = String.format("Problem with server: %s", ioException.getMessage());
                Log.e(TAG, message);

                final RetryActionDialogFragment retryActionDialogFragment = new RetryActionDialogFragment(
                        this, R.drawable.ic_baseline_warning_24, R.string.server_error, false
                );
                retryActionDialogFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "");

            }else{
                final String message = String.format("User Unauthorized: %s", ioException.getMessage());
                Log.e(TAG, message);
            }
        }

        // Every failure path reaches this; onPostExecute then reports using the handler's response
        // code, or the URL error.
        return false;
    }

    /**
     * Sets up the HttpsUrlConnection to be used by the RestConnectionHandler
     * @throws IOException Thrown if there is an network error
     */
    private void setupConnection() throws IOException {
        // No default is needed: ApiMethod has exactly these three values, so connection is always
        // assigned.
        switch (apiMethod) {
            case GET:
                connection = RestHttpFactory.get(resources.getString(R.string.api_url), url, params, headers);
                break;
            case POST:
                // A null body is sent as an empty string for POST and PUT.
                connection = RestHttpFactory.post(resources.getString(R.string.api_url), url, params, headers, (data != null ? data : ""));
                break;
            case PUT:
                connection = RestHttpFactory.put(resources.getString(R.string.api_url), url, params, headers, (data != null ? data : ""));
                break;
        }
    }

    /**
     * Method for calling onSuccess or onError of our taskListener depending on the response
     * @param result boolean passed in from previous method
     */
    @Override
    protected void onPostExecute(final Boolean result) {
        // True only when the handler reported an OK response.
        if (result) {
            taskListener.onSuccess(connectionHandler.getResponse());
        } else if(this.connectionHandler != null) {
            switch (this.connectionHandler.getResponseCode()) {
                case 401:
                    taskListener.onError("Unauthorised! Try logging out and back in!");
                    break;
                case 500:
                    taskListener.onError("Unknown Server Error! Check Error Logs for:" + url );
                    break;
                default:
                    taskListener.onError("Unhandled Error Code from API Request:" + connectionHandler.getResponseCode()
                            + " Response:" + connectionHandler.getResponse());
                    break;
            }
        } else if (urlError != null) {
            taskListener.onError(urlError);
        }
    }

    /**
     * Implementation of onRetry for RetryAction Dialog, i.e. what to do when a retry occurs
     */
    @Override
    public void retry() {
        // The count carries into the new task, so the auto-retry limit applies across the whole
        // retry chain.
        retryCount++;

        // An AsyncTask can execute only once, so each retry runs a fresh instance.
        new APITask(activity, apiMethod, apiKey, url, data, taskListener)
                .setRetryCount(retryCount)
                .setParams(params).execute();
    }

    /**
     * Implementation of onCancel for RetryAction Dialog, i.e. what to do when a call is cancelled
     */
    @Override
    public void onCancel() {
        // Cancelling the dialog ends the chain with an error callback.
        taskListener.onError("There is a connection issue. Please try again.");
    }
}
