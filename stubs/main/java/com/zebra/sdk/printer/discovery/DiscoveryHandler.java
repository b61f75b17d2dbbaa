// Stand-in for the Zebra Link-OS SDK's discovery callbacks (called on the main thread here).
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {
    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
