// Stand-in for the Honeywell AIDC SDK's barcode reader: no scanner here; every method does nothing
// and no event is ever delivered.
package com.honeywell.aidc;

import java.util.Map;

public final class BarcodeReader {

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    BarcodeReader() {
    }

    public void addBarcodeListener(BarcodeListener listener) {
    }

    public void removeBarcodeListener(BarcodeListener listener) {
    }

    public void setProperties(Map<String, Object> properties) {
    }

    public void claim() throws ScannerUnavailableException {
    }

    public void release() {
    }

    public void close() {
    }
}
