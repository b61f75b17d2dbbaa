// Stand-in for the Zebra Link-OS SDK's discovered printer: its Bluetooth address and friendly name.
package com.zebra.sdk.printer.discovery;

public class DiscoveredPrinter {
    public final String address;
    private final String friendlyName;

    DiscoveredPrinter(String address, String friendlyName) {
        this.address = address;
        this.friendlyName = friendlyName;
    }

    /** The list label: "NAME (MAC)". */
    @Override
    public String toString() {
        return friendlyName + " (" + address + ")";
    }
}
