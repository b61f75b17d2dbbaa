// Stand-in for the M3 scanner SDK's listener interface (the app's scanner screens implement it).
package com.m3.sdk.scannerlib;

public interface BarcodeListener {
    void onBarcode(String barcode);

    void onBarcode(String barcode, String codeType);

    void onGetSymbology(int nSymbol, int nVal);
}
