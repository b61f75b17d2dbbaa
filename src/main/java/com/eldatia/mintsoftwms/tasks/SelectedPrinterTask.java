package com.eldatia.mintsoftwms.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.eldatia.mintsoftwms.R;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;

/**
 * Tries a Bluetooth connection to the chosen printer. On success its address is stored as the
 * connected printer, which PrinterTask then prints to.
 */
public class SelectedPrinterTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "SELECTED_PRINTER_TASK";
    private TextView status;
    private DiscoveredPrinter printer;
    private TaskListener taskListener;
    private Context context;
    private String errorMsg;

    public SelectedPrinterTask(TextView status, DiscoveredPrinter printer, TaskListener taskListener) {
        this.status = status;
        this.printer = printer;
        this.taskListener = taskListener;
        this.context = status.getContext().getApplicationContext();
    }

    @Override
    protected void onPreExecute() {
        status.setText(R.string.connecting_to_printer);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Connection connection = new BluetoothConnection(printer.address);
        boolean success = true;

        try {
            connection.open();
        } catch (ConnectionException e) {
            Log.e(TAG, String.format("Connection exception when connecting to printer: %s", e.getMessage()));
            errorMsg = e.getMessage() != null ? e.getMessage() : context.getString(R.string.unable_to_print);
            success = false;
        } finally {
            try {
                connection.close();
            } catch (ConnectionException e) {
                Log.e(TAG, String.format("Connection exception when closing printer connection: %s", e.getMessage()));
            }
        }

        if (success) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(context.getString(R.string.connected_printer_preference), printer.address)
                    .apply();
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (result) {
            taskListener.onSuccess(context.getString(R.string.connected_to_printer));
        } else {
            taskListener.onError(errorMsg);
        }
    }
}
