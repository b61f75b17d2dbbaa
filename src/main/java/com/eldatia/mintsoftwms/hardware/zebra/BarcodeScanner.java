package com.eldatia.mintsoftwms.hardware.zebra;

import android.content.Context;

/**
 * Keeps which activity (owner) holds the Zebra scanner and its UI object. No Zebra EMDK is
 * present, so no scans come from here; release only acts for the current owner and may run twice.
 */
public class BarcodeScanner {
    private static BarcodeScanner instance;
    private static String currentOwner;
    private static IOnScannerEvent uiObject;

    private BarcodeScanner() {
    }

    public static synchronized BarcodeScanner getInstance(Context context, String owner) {
        if (instance == null) {
            instance = new BarcodeScanner();
        }
        currentOwner = owner;
        return instance;
    }

    public static synchronized void registerUIobject(IOnScannerEvent ui) {
        uiObject = ui;
    }

    public static synchronized void unregisterUIobject(String owner) {
        if (owner != null && owner.equals(currentOwner)) {
            uiObject = null;
        }
    }

    public static synchronized void deInitScanner(String owner, boolean force) {
        unregisterUIobject(owner);
    }

    public static synchronized void releaseEmdk(String owner, boolean force) {
        if (owner != null && owner.equals(currentOwner)) {
            uiObject = null;
            currentOwner = null;
            instance = null;
        }
    }
}
