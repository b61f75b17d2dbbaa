// Stand-in for the Zebra Link-OS SDK's printer status: the stand-in printer is always ready.
package com.zebra.sdk.printer;

public class PrinterStatus {
    public boolean isReadyToPrint = true;
    public boolean isPaused;
    public boolean isHeadOpen;
    public boolean isPaperOut;

    PrinterStatus() {
    }
}
