// Stand-in for the Honeywell AIDC SDK's checked exception for a scanner that can't be claimed.
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {
}
