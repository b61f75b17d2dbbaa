// Stand-in for the Zebra Link-OS SDK's printer factory: gives the stand-in printer for an open
// BluetoothConnection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public class ZebraPrinterFactory {
    private ZebraPrinterFactory() {
    }

    public static ZebraPrinter getInstance(Connection connection)
            throws ConnectionException, ZebraPrinterLanguageUnknownException {
        if (!(connection instanceof BluetoothConnection) || !((BluetoothConnection) connection).isConnected()) {
            throw new ConnectionException("Connection is not open");
        }
        return new ZebraPrinter((BluetoothConnection) connection);
    }
}
