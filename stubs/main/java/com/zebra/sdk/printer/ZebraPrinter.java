// Stand-in for the Zebra Link-OS SDK's printer: writes what it is sent into its BluetoothConnection,
// whose sent() list a run reads back (see BluetoothConnection). Needs the connection open.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.ZebraImageI;

public class ZebraPrinter {
    private final BluetoothConnection connection;

    ZebraPrinter(BluetoothConnection connection) {
        this.connection = connection;
    }

    public PrinterStatus getCurrentStatus() throws ConnectionException {
        if (!connection.isConnected()) {
            throw new ConnectionException("Connection is not open");
        }
        return new PrinterStatus();
    }

    public void sendCommand(String command) throws ConnectionException {
        connection.write(command);
    }

    public void printImage(ZebraImageI image, int x, int y, int width, int height, boolean insideFormat)
            throws ConnectionException {
        connection.write("IMAGE " + width + "x" + height);
    }
}
