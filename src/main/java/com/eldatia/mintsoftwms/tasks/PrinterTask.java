/*
 * Sends an order document to the Bluetooth printer whose address is stored in default shared
 * preferences, showing progress and errors as toasts posted through the given Handler.
 * doInBackground reads the address, and sendPrint opens the connection. sendPrint then checks the
 * printer is ready and picks ZPL, PNG or raw sending from the document's content type, closing the
 * connection afterwards. snackbarMsg is shared state that each path overwrites with its latest
 * user message. onPostExecute passes that message to the listener's onError on failure, or an
 * empty string to onSuccess.
 */
package com.eldatia.mintsoftwms.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.oms.OrderDocument;
import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;
import com.zebra.sdk.printer.PrinterStatus;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.io.UnsupportedEncodingException;

public class PrinterTask extends AsyncTask<Void, Boolean, Boolean> {
    private static final  String TAG = "PRINTER_TASK";
    /**
     * Holds the most recent user-facing message; sendPrint and showPrinterStatus reset it to an
     * empty string before setting their own.
     */
    private String snackbarMsg;
    private SharedPreferences prefs;
    private Context context;
    private Handler handler;
    private OrderDocument orderDocument;
    private TaskListener taskListener;

    public PrinterTask(Handler handler, Context context, OrderDocument orderDocument, TaskListener taskListener){
        this.context = context;
        this.handler = handler;
        this.orderDocument = orderDocument;
        this.taskListener = taskListener;
        // PREFERENCES
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    @Override
    protected Boolean doInBackground(Void... voids){
        // An empty default means no printer was chosen; any stored value is used directly as the
        // Bluetooth address.
        String connectedPrinter = this.prefs.getString(context.getString(R.string.connected_printer_preference), "");

        if(!connectedPrinter.isEmpty()){
            // This toast is posted before printing is attempted, so a failure toast from sendPrint
            // may follow it.
            snackbarMsg = getAppString(R.string.sent_to_printer);
            handleMessage(snackbarMsg);

            // Call private method to send print
            return sendPrint(connectedPrinter);
        }else {
            snackbarMsg = getAppString(R.string.print_failed) + " " + getAppString(R.string.no_printer_selected);
            handleMessage(snackbarMsg);
            return false;
        }
    }

    /**
     * Returns true only when the status reports ready to print; a connection error while reading
     * the status counts as not ready.
     */
    private Boolean checkPrinterStatus(ZebraPrinter printer){
        try {
            PrinterStatus printerStatus = printer.getCurrentStatus();
            if(printerStatus.isReadyToPrint) {
                Log.i(TAG, "checkPrinterStatus - printer ready");
                return true;
            }

            return false;
        } catch (ConnectionException e) {
            Log.w(TAG, String.format("checkPrinterStatus - ERROR - %s", e.getMessage()));
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Conditions are checked in a fixed order (ready, paused, head open, paper out, then a generic
     * failure), so a printer that is both paused and open reports only paused.
     */
    private void showPrinterStatus(ZebraPrinter printer){
        snackbarMsg = "";

        try {
            PrinterStatus printerStatus = printer.getCurrentStatus();

            if(printerStatus.isReadyToPrint) {
                snackbarMsg = getAppString(R.string.ready_to_print);
            } else if(printerStatus.isPaused) {
                snackbarMsg = getAppString(R.string.print_failed) + " " + getAppString(R.string.printer_paused);
            } else if(printerStatus.isHeadOpen) {
                snackbarMsg = getAppString(R.string.print_failed) + " " + getAppString(R.string.head_open);
            } else if(printerStatus.isPaperOut) {
                snackbarMsg = getAppString(R.string.print_failed) + " " + getAppString(R.string.paper_out);
            } else {
                snackbarMsg = getAppString(R.string.print_failed) + " " + getAppString(R.string.cannot_print);
            }
            handleMessage(snackbarMsg);
        } catch (ConnectionException e) {
            e.printStackTrace();
            snackbarMsg = getAppString(R.string.print_failed) + " " + getAppString(R.string.no_printer);
            handleMessage(snackbarMsg);
        }
    }

    private String getAppString(int resourceId){
        return context.getResources().getString(resourceId);
    }

    /**
     * handleMessage: Posts a Toast to the handler's thread
     * to send info to the user.
     * @param msg Message to show
     */
    private void handleMessage(final String msg) {
        // Posting through the handler lets the Toast be created on the handler's thread instead of
        // the background thread running doInBackground.
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, msg,
                        Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Sends the order document to the printer at the given address.
     * @param address Address for Bluetooth Connection
     */
    private boolean sendPrint(String address) {
        // Instantiate connection for given Bluetooth MAC Address.
        Connection zebraPrinterConnection = new BluetoothConnection(address);
        // This stays true only if the printer was ready and the content was sent without an
        // exception.
        boolean success = true;
        snackbarMsg = "";

        try {
            // Open the connection - physical connection is established here.
            zebraPrinterConnection.open();

            // Failure to determine the printer's language surfaces as the
            // ZebraPrinterLanguageUnknownException handled below.
            ZebraPrinter printer = ZebraPrinterFactory.getInstance(zebraPrinterConnection);

            /*
                Check the contentType and decide how to print based on this
            */

            if(checkPrinterStatus(printer)) {
                // Upper-casing makes the match case-insensitive, e.g. "png" selects the PNG
                // branch.
                switch (orderDocument.ContentType.toUpperCase()){
                    case "ZPL":
                        printZPL(printer);
                        break;
                    case "PNG":
                        printPNG(printer);
                        break;
                    case "RAW":
                        // RAW content is sent as the stored string without Base64 decoding, unlike
                        // the ZPL and PNG branches.
                        printer.sendCommand(orderDocument.Base64Data);
                        break;
                    default:
                        // This falls into the generic catch below, which toasts the message and
                        // returns false.
                        throw new Exception("Content Type not supported! :" + orderDocument.ContentType);
                }

            } else {
                // The status toast explains the failure, and its text becomes the message passed
                // to onError.
                showPrinterStatus(printer);
                success = false;
            }
        } catch (ConnectionException e) {
            Log.e(TAG, String.format("Connection exception when printing: %s\n", e.getMessage()));

            // This message joins its parts with " - ", unlike the other failure messages, which
            // use a single space.
            snackbarMsg = getAppString(R.string.print_failed) + " - " + getAppString(R.string.no_printer);
            handleMessage(snackbarMsg);

            success = false;
        } catch (ZebraPrinterLanguageUnknownException e) {
            Log.e(TAG, String.format("ZebraPrinterLanguageUnknownException in sendPrint: %s", e.getMessage()));
            e.printStackTrace();

            snackbarMsg = getAppString(R.string.print_failed) + " " + e.getMessage();
            handleMessage(snackbarMsg);

            success = false;
        } catch (Exception e){
           // Handle any other exceptions!
            e.printStackTrace();

            snackbarMsg = getAppString(R.string.print_failed) + " " + e.getMessage();
            handleMessage(snackbarMsg);

            success = false;
        } finally {
            try {
                // The finally block closes the connection on every path, including after failures;
                // a close error is only logged and does not change the result.
                zebraPrinterConnection.close();
            } catch (ConnectionException e) {
                Log.e(TAG, String.format("Connection exception when closing printer connection: %s\n", e.getMessage()));
            }
        }

        return success;
    }

    /**
     * Print a string of ZPL to the printer
     * @param printer Printer to send the ZPL to
     * @throws UnsupportedEncodingException If UTF-8 is not supported
     * @throws ConnectionException If the printer connection fails
     */
    private void printZPL(ZebraPrinter printer) throws UnsupportedEncodingException, ConnectionException {

        // Decode Base64 into byte array
        byte[] decodedBytes = Base64.decode(orderDocument.Base64Data, Base64.DEFAULT);

        // Create a String object from the UTF-8 bytes
        String zpl = new String(decodedBytes,"UTF-8");
        // The payload is Base64-decoded and read as UTF-8 text before it is sent as a command.
        printer.sendCommand(zpl);
    }

    /**
     * Print a PNG image to the printer
     * @param printer Printer to send the image to
     * @throws ConnectionException If the printer connection fails
     */
    private void printPNG(ZebraPrinter printer) throws ConnectionException {
        // Decode Base64 into byte array
        byte[] decodedString = Base64.decode(orderDocument.Base64Data, Base64.DEFAULT);
        Bitmap decodedPng = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length );
        // The decoded PNG is printed at position 0,0 with the fixed width and height given here.
        printer.printImage(new ZebraImageAndroid(decodedPng), 0, 0, 812, 1218, false);
    }


    @Override
    protected void onPostExecute(final Boolean result) {
        if (result) {
            // On success, the listener receives an empty string rather than a message.
            taskListener.onSuccess("");
        } else {
            taskListener.onError(snackbarMsg);
        }
    }
}
