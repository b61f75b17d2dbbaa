// Stand-in for the Newland scanner SDK: no Newland device here, so getInstance() returns null (the
// caller's setup catches the resulting NullPointerException and leaves its manager null).
package com.nlscan.android.scan;

public class ScanManager {

    private ScanManager() {
    }

    public static ScanManager getInstance() {
        return null;
    }

    public void setScanEnable(boolean enable) {
    }

    public void setOutpuMode(int mode) {
    }

    public void stopScan() {
    }
}
