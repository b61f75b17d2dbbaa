// Stand-in for the M3 scanner SDK: no M3 scanner here; the app builds this on every device, so it
// never throws and does nothing.
package com.m3.sdk.scannerlib;

import android.content.Context;

public class Barcode {
    public Barcode(Context context) {
    }

    public void setScanner(boolean enable) {
    }
}
