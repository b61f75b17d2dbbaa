// Stand-in for the M3 scanner SDK: no M3 scanner here; the app builds this on every device, so it
// never throws, and no listener is ever called.
package com.m3.sdk.scannerlib;

import android.content.Context;

public class BarcodeManager {
    public BarcodeManager(Context context) {
    }

    public void addListener(BarcodeListener listener) {
    }

    public void dismiss() {
    }
}
