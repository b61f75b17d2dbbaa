package com.eldatia.mintsoftwms.zxing;

/**
 * Result of a scan returned to onActivityResult. Contents are null when the scan was cancelled.
 */
public final class IntentResult {
    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
