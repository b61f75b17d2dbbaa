// Stand-in for the Zebra Link-OS SDK's Bluetooth printer discovery. There is no Bluetooth here: it
// "finds" the one printer named by the system property "standin.printer" (NAME@MAC, default
// "StandIn Printer@00:11:22:33:44:55") and then finishes; both callbacks are posted to the main
// thread, as the app updates its list adapter from foundPrinter.
package com.zebra.sdk.printer.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zebra.sdk.comm.ConnectionException;

public class BluetoothDiscoverer {
    private BluetoothDiscoverer() {
    }

    public static void findPrinters(Context context, final DiscoveryHandler handler) throws ConnectionException {
        String printer = System.getProperty("standin.printer", "StandIn Printer@00:11:22:33:44:55");
        int at = printer.lastIndexOf('@');
        final DiscoveredPrinter found = new DiscoveredPrinter(printer.substring(at + 1), printer.substring(0, Math.max(at, 0)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.foundPrinter(found);
                handler.discoveryFinished();
            }
        });
    }
}
