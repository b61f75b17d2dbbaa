// Stand-in for the Honeywell AIDC SDK's failed-read event: a type only; no scanner here raises it.
package com.honeywell.aidc;

public class BarcodeFailureEvent {
}
