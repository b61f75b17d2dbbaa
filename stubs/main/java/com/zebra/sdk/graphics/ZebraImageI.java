// Stand-in for the Zebra Link-OS SDK's printable-image type.
package com.zebra.sdk.graphics;

public interface ZebraImageI {
}
