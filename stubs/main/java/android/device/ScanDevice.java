// Stand-in for the PL/Urovo device scanner (android.device.ScanDevice): no scanner here; no scan
// starts from it. Scans reach the app through key events and the "scan.rcv.message" broadcasts it
// listens to. On a real PL device the framework's own class takes precedence over this one.
package android.device;

public class ScanDevice {
    public ScanDevice() {
    }

    /** No scanner to open: returns false. */
    public boolean openScan() {
        return false;
    }

    public boolean stopScan() {
        return false;
    }
}
