// Stand-in for the Zebra Link-OS SDK's wrapper of an Android Bitmap as a printable image.
package com.zebra.sdk.graphics.internal;

import android.graphics.Bitmap;

import com.zebra.sdk.graphics.ZebraImageI;

public class ZebraImageAndroid implements ZebraImageI {
    public ZebraImageAndroid(Bitmap bitmap) {
    }
}
