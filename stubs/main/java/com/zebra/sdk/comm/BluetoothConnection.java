// Stand-in for the Zebra Link-OS SDK's Bluetooth printer connection. There is no Bluetooth here: the
// one printer that exists is the one named by the system property "standin.printer" (NAME@MAC,
// default "StandIn Printer@00:11:22:33:44:55"); open() succeeds only for its MAC, otherwise it throws
// ConnectionException("Could not connect to device"). The connection must be open before a printer
// uses it.
//
// What the printer is sent is kept in ONE place a run can read back: BluetoothConnection.sent(), a
// list with one entry per ZebraPrinter.sendCommand (the command string as sent) and per
// ZebraPrinter.printImage (a line "IMAGE <width>x<height>"). Tests may clear it.
package com.zebra.sdk.comm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BluetoothConnection implements Connection {
    private static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

    private final String macAddress;
    private boolean open;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    /** Everything sent to the stand-in printer, oldest first. */
    public static List<String> sent() {
        return SENT;
    }

    @Override
    public void open() throws ConnectionException {
        String printer = System.getProperty("standin.printer", "StandIn Printer@00:11:22:33:44:55");
        String printerMac = printer.substring(printer.lastIndexOf('@') + 1);
        if (macAddress == null || !macAddress.equalsIgnoreCase(printerMac)) {
            throw new ConnectionException("Could not connect to device");
        }
        open = true;
    }

    @Override
    public void close() throws ConnectionException {
        open = false;
    }

    /** Stand-in only: whether open() has succeeded and close() has not been called since. */
    public boolean isConnected() {
        return open;
    }

    /** Stand-in only: what the printer sends through this connection. */
    public void write(String data) throws ConnectionException {
        if (!open) {
            throw new ConnectionException("Connection is not open");
        }
        SENT.add(data);
    }
}
