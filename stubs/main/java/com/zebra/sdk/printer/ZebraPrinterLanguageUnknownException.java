// Stand-in for the Zebra Link-OS SDK's checked error for a printer whose language can't be read
// (the stand-in printer's always can, so it is never thrown).
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
}
