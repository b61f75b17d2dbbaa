/*
 * Callback contract through which scanner events deliver scanned data, errors and status messages.
 */
package com.eldatia.mintsoftwms.hardware.zebra;

public interface IOnScannerEvent {

    void onDataScanned(String data);
    void onError();
    void onStatusUpdate(String updateMsg);
}
