/*
 * Abstract base activity that wires up several vendors' barcode scanners and sends every scan to
 * the subclass's handleBarcode, on the UI thread, with scanType 1. onCreate tries Honeywell, PL,
 * Newland and M3 setup in turn. Each failure is logged rather than thrown, and any device field
 * left null makes the later lifecycle steps skip that device. onResume claims or opens the
 * scanners and registers broadcast receivers, and onPause releases and unregisters them. onStop
 * and onDestroy release the Zebra scanner through BarcodeScanner and shut down M3, and onRestart
 * sets M3 up again. Key presses other than back, and text typed into the input dialog, are also
 * routed as input.
 */
package com.eldatia.mintsoftwms.bases;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.device.ScanDevice;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerUnavailableException;
import com.m3.sdk.scannerlib.Barcode;
import com.m3.sdk.scannerlib.BarcodeListener;
import com.m3.sdk.scannerlib.BarcodeManager;
import com.eldatia.mintsoftwms.MainActivity;
import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.fragment.TextInputDialog;
import com.eldatia.mintsoftwms.hardware.zebra.BarcodeScanner;
import com.eldatia.mintsoftwms.hardware.zebra.IOnScannerEvent;
import com.nlscan.android.scan.ScanManager;
import com.nlscan.android.scan.ScanSettings;

import java.util.HashMap;
import java.util.Map;

public abstract class ScannerActivityBase extends AppCompatActivity
        implements ScanningPromptFragment.OnFragmentInteractionListener, BarcodeReader.BarcodeListener, IOnScannerEvent, BarcodeListener, TextInputDialog.TextInputDialogListener {

    private final String TAG = ScannerActivityBase.class.getSimpleName();

    //** Voice Prompt */
    protected Boolean m_VOICE = false;

    /////////////////////////////////////////////////////////////////////////////////
    // SCANNER IMPLEMENTATION
    /////////////////////////////////////////////////////////////////////////////////

    //**////////////////////////////////////////////////////////////////////////////**//
    //*                               SCANDEVICE STUFF                               *//
    //**////////////////////////////////////////////////////////////////////////////**//
    protected SharedPreferences sharedPreferences;

    //** PL SCANNER */
    protected ScanDevice mScanDevice = null;

    //** Newland */
    protected ScanManager mScanMgr = null;

    //** M3 */
    protected BarcodeManager mBarcodeManger = null;

    //** M3 Smart Mobile*/
    protected Barcode mBarcode = null;

    //**////////////////////////////////////////////////////////////////////////////**//
    //*                               Honeywell STUFF                                *//
    //**////////////////////////////////////////////////////////////////////////////**//
    protected BarcodeReader barcodeReader;

    /**
     * Subclasses are expected to assign this fragment: dispatchKeyEvent forwards non-back keys to
     * it, and onResume shows Honeywell claim errors through it.
     */
    protected ScanningPromptFragment scanningPromptFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default app preferences, opened here so subclasses can use them.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Each setup is independent, so a device missing one vendor's library still gets the
        // others.
        setupHoneywellBarcodeScanner();
        setupPLScanScanner();
        setupNewlandScanner();
        setupM3Scanner();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are routed. Key-up and other actions go to super but still report
        // false.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // Back both triggers the normal back handling and finishes the activity, then
                    // reports the key as not consumed.
                    onBackPressed();
                    finish();
                    return false;
                default:
                    // The fragment's return value decides whether the key counts as consumed.
                    return scanningPromptFragment.onKeyEvent(event);
            }
        }
        super.dispatchKeyEvent(event);
        return false;
    }

    /**
     * Used as the owner key for every BarcodeScanner call. Set it before onResume so that
     * registering and later releasing use the same name.
     */
    protected String m_Owner = ScannerActivityBase.class.getSimpleName();

    /** This method says that this activity is the Owner of the Scanner **/
    protected void setOwner(String name)
    {
        m_Owner = name;
    }

    /**
     *                          Setting up Honeywell Barcode Scanner
     * */
    private void setupHoneywellBarcodeScanner() {

        // use the shared scanner instance from MainActivity
        barcodeReader = MainActivity.getBarcodeObject();

        // The reader is shared from MainActivity. When it is null, Honeywell setup is skipped
        // here, as are claim, release and listener removal later.
        if (barcodeReader != null) {
            Log.d(TAG, "Setting Up Barcode reader...");
            barcodeReader.addBarcodeListener(this);
            Log.d(TAG, "Barcode Reader Listener added...");
            // set some defaults for options that need them
            Map<String, Object> properties = new HashMap<>();
            // Enables the listed symbologies, transmits UPC-A and EAN-13 check digits, disables
            // Aztec, Codabar and PDF417, caps Code 39 at 10 characters and turns off bad-read
            // notification.
            properties.put("DEC_CODE128_ENABLED", true);
            properties.put("DEC_GS1_128_ENABLED", true);
            properties.put("DEC_QR_ENABLED", true);
            properties.put("DEC_CODE39_ENABLED", true);
            properties.put("DEC_DATAMATRIX_ENABLED", true);
            properties.put("DEC_UPCA_ENABLE", true);
            properties.put("DEC_UPCA_CHECK_DIGIT_TRANSMIT", true);
            properties.put("DEC_EAN13_ENABLED", true);
            properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
            properties.put("DEC_AZTEC_ENABLED", false);
            properties.put("DEC_CODABAR_ENABLED", false);
            properties.put("DEC_I25_ENABLED", true);
            properties.put("DEC_PDF417_ENABLED", false);
            properties.put("DEC_CODE39_MAX_LENGTH", 10);
            properties.put("DEC_WINDOW_MODE", true);
            properties.put("NTF_BAD_READ_ENABLED", false);
            barcodeReader.setProperties(properties);
        }
    }


    /**
     *                          Setting up PL Scanner
    * */
    private void setupPLScanScanner() {
        try {
            // The error is caught when the PL classes are absent on the device. mScanDevice then
            // stays null, so onResume and onPause skip it.
            mScanDevice = new ScanDevice();
        } catch (NoClassDefFoundError e) {
            Log.e(TAG, "Unable to Setup PL Scanner");
        }
    }

    /**
     *                          Setting up Newland Barcode Scanner
    * */
    private void setupNewlandScanner() {
        try {
            mScanMgr = ScanManager.getInstance();
            mScanMgr.setScanEnable(true);
            // Broadcast output mode makes results arrive as intents, which mResultReceiver picks
            // up.
            mScanMgr.setOutpuMode(ScanSettings.Global.VALUE_OUT_PUT_MODE_BROADCAST);
        } catch (Exception e) {
            // If getInstance succeeded before a later call threw, mScanMgr stays non-null and the
            // resume and pause steps still use it.
            Log.e(TAG, "Unable to Setup Newland Scanner" + e.getMessage());
        }
    }

    /**
     *                          Setting up M3 Barcode Scanner
     * */
    private void setupM3Scanner() {
        try {
            // Both objects are created before the listener is added, so a constructor failure
            // leaves no listener registered.
            mBarcode = new Barcode(this);
            mBarcodeManger = new BarcodeManager(this);
            mBarcode.setScanner(true);
            mBarcodeManger.addListener(this);
        } catch (Exception e) {
            Log.e(TAG, "Unable to Setup M3 Scanner" + e.getMessage());
        }
    }

    public void shutDownM3Scanner()
    {
        try {
            // Dismisses the manager and then switches the scanner off. Exceptions are logged so
            // the lifecycle method that called this still completes.
            if (mBarcodeManger != null) {
                mBarcodeManger.dismiss();
                mBarcode.setScanner(false);
            }

        } catch (Exception e) {
            Log.e(TAG, "Unable to Shutdown M3 Scanner" + e.getMessage());
        }
    }


    /**
     *                          To receive Scanned Barcode from M3 Scanner
     * */
    @Override
    public void onBarcode(final String barcode) {
        Log.d(TAG, "onBarcode:" + barcode);

        // runOnUiThread runs the handler at once if already on the UI thread, otherwise it posts
        // it, so handleBarcode always runs on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleBarcode(barcode, 1);
            }
        });
    }

    /**
     * Only the single-argument M3 callback delivers scans; the variant with a code type is
     * ignored.
     */
    @Override
    public void onBarcode(String barcode, String codeType) {
    }

    @Override
    public void onDialogPositiveClick(String input) {
        // Typed input is handled exactly like a scan, with scanType 1, and is called directly
        // rather than posted.
        handleBarcode(input, 1);
    }
    /**
     *                          To receive Scanned Barcode from Honeywell Scanner
     * */
    @Override
    public void onBarcodeEvent(final BarcodeReadEvent barcodeReadEvent) {
        // The barcode data is read once to log it and again inside the runnable.
        Log.d(TAG, "onBarcodeEvent:" + barcodeReadEvent.getBarcodeData());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleBarcode(barcodeReadEvent.getBarcodeData(), 1);
            }
        });
    }

    /**
     *                          To receive Scanned Barcode from Zebra Scanner
     * */
    @Override
    public void onDataScanned(final String scanData) {
        // Zebra scans come through the IOnScannerEvent callback and go the same way as the other
        // vendors.
        Log.d(TAG, "onBarcodeEvent:" + scanData);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleBarcode(scanData, 1);
            }
        });
    }

    @Override
    public void onGetSymbology(int nSymbol, int nVal) {
    }

    @Override
    public void onStatusUpdate(String updateMsg) {
        Log.d(TAG, "ScanStatus: " + updateMsg);
    }

    @Override
    public void onError() {
        Log.d(TAG, "onError() ");
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
        Log.d(TAG, "onFailureEvent");
    }


    protected final String getAPIKey() {
        return ApiManager.getInstance().getAPIKey();
    }


    @Override
    public void onResume(){
        super.onResume();

        if (barcodeReader != null) {
            try {
                // The claim is taken on every resume and released in onPause. If the scanner is
                // unavailable, an error shows in the prompt fragment instead.
                barcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                scanningPromptFragment.displayError(this.getString(R.string.honeywell_scanner_unavailable_message));
            }
        }
        Log.d(TAG, "onResumeCalled");

        // Sets up the Zebra scanner under the owner name and passes this activity as the UI
        // object.
        BarcodeScanner.getInstance(this, m_Owner);
        BarcodeScanner.registerUIobject(this);

        if(mScanDevice != null) {
            // The scanner is opened before the receiver for the "scan.rcv.message" action is
            // registered.
            mScanDevice.openScan();

            // listener for scanner
            final IntentFilter scanFilter = new IntentFilter();
            scanFilter.addAction("scan.rcv.message");
            registerReceiver(mScanReceiver, scanFilter);
        }

        if(mScanMgr != null) {
            // listener for Newland Scanner
            final IntentFilter resultFilter = new IntentFilter("nlscan.action.SCANNER_RESULT");
            // The filter admits only the Newland result action.
            registerReceiver(mResultReceiver, resultFilter);
        }

        if(mBarcode != null){
            // Re-enables the M3 scanner that onPause turned off.
            mBarcode.setScanner(true);
        }

    }

    @Override
    public void onPause(){
        super.onPause();

        if (barcodeReader != null) {
            // release the scanner claim
            barcodeReader.release();
        }

        // Unregisters by owner name, so this must match the name used in onResume.
        BarcodeScanner.unregisterUIobject(m_Owner);

        // The receivers onResume registered are unregistered here, so each resume adds only one.
        if (mScanDevice != null) {
            mScanDevice.stopScan();
            unregisterReceiver(mScanReceiver);
        }

        if(mScanMgr != null) {
            mScanMgr.stopScan();
            unregisterReceiver(mResultReceiver);
        }

        if(mBarcode != null){
            mBarcode.setScanner(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Deinitializes and releases the Zebra scanner, then dismisses M3. onDestroy repeats the
        // release and the M3 shutdown.
        BarcodeScanner.deInitScanner(m_Owner, false);
        Log.d(TAG, "onStop");
        BarcodeScanner.releaseEmdk(m_Owner, false);
        shutDownM3Scanner();
    }

    /** onStop dismissed the M3 manager, so coming back sets the M3 scanner up again. */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mBarcodeManger != null) {
            // Makes new Barcode and BarcodeManager objects and adds this listener again, since
            // onStop dismissed the old manager.
            setupM3Scanner();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (barcodeReader != null) {
            // Detaches from the shared reader so it stops calling into this destroyed activity.
            barcodeReader.removeBarcodeListener(this);
        }
        Log.d(TAG, "onDestroy");
        BarcodeScanner.releaseEmdk(m_Owner, false);
        shutDownM3Scanner();
    }

    /**
     * Every path in this class passes scanType 1.
     */
    abstract public void handleBarcode(final String barcodeStr, Integer scanType);


    /** Receives barcodes broadcast by the PL scanner. */
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] barocode = intent.getByteArrayExtra("barocode");
            // Intents without the byte-array extra are ignored.
            if (barocode == null) {
                return;
            }
            int barocodelen = intent.getIntExtra("length", 0);
            // Clamps the length to the array. For example, a length of 20 with 12 bytes gives 12,
            // a negative length gives 0, and a missing extra gives 0, which makes an empty string.
            barocodelen = Math.max(0, Math.min(barocodelen, barocode.length));

            Log.d(TAG, "----codetype--" + intent.getByteExtra("barcodeType",(byte) 0 ));
            // Decodes with the platform's default charset.
            final String barcodeStr = new String(barocode, 0, barocodelen);
            Log.d(TAG, barcodeStr);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleBarcode(barcodeStr, 1);
                }
            });
        }
    };


    private BroadcastReceiver mResultReceiver = new BroadcastReceiver() {
        // The action is checked again in onReceive even though the registered filter already
        // limits it.
        final String SCAN_ACTION = "nlscan.action.SCANNER_RESULT";

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {

                String action = intent.getAction();

                if (action != null && SCAN_ACTION.equals(action)) {
                    // Only the "SCAN_BARCODE1" extra is read. A null value produces no call to
                    // handleBarcode.
                    final String barcodeValue = intent.getStringExtra("SCAN_BARCODE1");

                    if (barcodeValue != null) {
                        Log.d(TAG, barcodeValue);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleBarcode(barcodeValue, 1);
                            }
                        });
                    }
                }
            }
        }
    };
}
