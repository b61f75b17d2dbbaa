// Stand-in for the Honeywell AIDC SDK: no Honeywell scanner service exists here, so create() never
// calls back and the app's shared BarcodeReader stays null. Scans reach the app through key events,
// the typed-input dialog and the broadcasts it listens to.
package com.honeywell.aidc;

import android.content.Context;

public final class AidcManager {

    public interface CreatedCallback {
        void onCreated(AidcManager aidcManager);
    }

    private AidcManager() {
    }

    /** No Honeywell service to bind to: the callback is never called. */
    public static void create(Context context, CreatedCallback callback) {
    }

    public BarcodeReader createBarcodeReader() {
        return new BarcodeReader();
    }

    public void close() {
    }
}
