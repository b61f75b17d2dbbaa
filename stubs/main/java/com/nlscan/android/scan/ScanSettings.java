// Stand-in for the Newland scanner SDK's settings constants: only the output mode the app names.
package com.nlscan.android.scan;

public class ScanSettings {
    public static class Global {
        public static final int VALUE_OUT_PUT_MODE_BROADCAST = 1;
    }
}
