// Stand-in for the Honeywell AIDC SDK's read event: just carries the decoded barcode text.
package com.honeywell.aidc;

public class BarcodeReadEvent {
    private final String barcodeData;

    public BarcodeReadEvent(String barcodeData) {
        this.barcodeData = barcodeData;
    }

    public String getBarcodeData() {
        return barcodeData;
    }
}
