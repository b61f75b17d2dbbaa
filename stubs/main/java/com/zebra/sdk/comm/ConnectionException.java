// Stand-in for the Zebra Link-OS SDK's checked connection error.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
