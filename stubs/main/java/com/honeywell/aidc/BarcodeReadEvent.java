// Stand-in for the Honeywell AIDC SDK's read event: a type only; no scanner here raises it.
package com.honeywell.aidc;

public class BarcodeReadEvent {
    public String getBarcodeData() {
        return null;
    }
}
