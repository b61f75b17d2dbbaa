package com.eldatia.mintsoftwms.factory;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.oms.OrderDocument;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.PrinterTask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

/**
 * Factory class to generate printer tasks.
 */
public class PrinterFactory
{
    /** Debug tag */
    public static String TAG = "PrinterFactory";

    /**
     * Fetches a printer task for the given order document.
     *
     * @param document the document to print.
     * @return the printer task which can be executed.
     */
    public static AsyncTask<Void, Boolean, Boolean> getPrinterTask(Activity activity, OrderDocument document, TaskListener listener)
    {
        // Check to see if the user intends to use the API to print.
        Context c = activity.getApplicationContext();
        // Fetch the shared preferences for this application.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        // The preference defaults to false when unset, so the local printer task is used unless
        // API printing is switched on.
        if(sharedPrefs.getBoolean(c.getString(R.string.use_print_api_preference_key), false))
        {
            // The API key is read from shared preferences. If it was never stored, null is passed
            // on to the task.
            return getAPITask(activity, c, document, listener, sharedPrefs.getString(c.getResources().getString(R.string.api_key), null));
        }

        // Return default printer task.
        return getPrintTask(c, document, listener);
    }

    /**
     * Creates an API task for printing the document.
     *
     * @param document the document to print.
     * @return the task which can be executed
     */
    private static APITask getAPITask(Activity activity, Context c, OrderDocument document, TaskListener listener, String apiKey)
    {
        // document.ID is the only argument to the endpoint format string, and the request is
        // always a GET.
        return new APITask(activity, APITask.ApiMethod.GET, apiKey, String.format(c.getString(R.string.api_print_order_document_func), document.ID), listener);
    }

    /**
     * Returns a new printer task.
     *
     * @param document the document to be printed.
     * @param listener the response listener for the task.
     */
    public static PrinterTask getPrintTask(Context c, OrderDocument document, TaskListener listener)
    {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread with a Looper, such as the main thread. Otherwise the Handler constructor
        // throws.
        return new PrinterTask(new Handler(), c, document, listener);
    }

}
