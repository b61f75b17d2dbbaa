// Stand-in for the Zebra Link-OS SDK's printer connection: see BluetoothConnection.
package com.zebra.sdk.comm;

public interface Connection {
    void open() throws ConnectionException;

    void close() throws ConnectionException;
}
