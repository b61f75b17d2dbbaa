package com.eldatia.mintsoftwms.zxing;

import android.app.Activity;
import android.content.Intent;

/**
 * Reads the result of a barcode scanner activity from onActivityResult.
 */
public final class IntentIntegrator {
    public static final int REQUEST_CODE = 0x0000c0de;

    private IntentIntegrator() {
    }

    /**
     * @return null if the result is not for the scanner's request code; otherwise a result whose
     * contents are the scanned text, or null when the scan was cancelled.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            return new IntentResult(data.getStringExtra("SCAN_RESULT"));
        }
        return new IntentResult(null);
    }
}
