/*
 * Marks orders as despatched by scanning barcodes that hold the numeric order id. onCreate sets up
 * the layout, the toolbar with up navigation and the prompt fragment. handleBarcode parses each
 * scan and sends one GET despatch request at a time, and ScanInProcess turns away further scans
 * until the response arrives.
 */
package com.eldatia.mintsoftwms;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

public class ScanToDespatchActivity extends ScannerActivityBase {
    private String API_KEY;
    private final String TAG = "ScanToDespatchActivity";

    private APITask mDespatchTask;
    /**
     * True from the moment a request is sent until either callback runs; scans in between are
     * turned away with a wait message.
     */
    private Boolean ScanInProcess = false;
    /**
     * Holds the last order id that parsed, even if it came from a scan that was turned away while
     * a request was running.
     */
    private Integer ORDER_ID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setOwner(TAG);
        // Set layout
        setContentView(R.layout.activity_scan_to_despatch);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        API_KEY = sharedPreferences.getString(getResources().getString(R.string.api_key), null);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        scanningPromptFragment = (ScanningPromptFragment)
                getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);
        setActivityTitle();
    }

    /**
     * Used for request errors, so a failed despatch leaves this screen for a full-screen message.
     */
    protected void handleError(String errormessage) {
        Intent i = new Intent(this, FullScreenMessageActivity.class);
        i.putExtra(getString(R.string.message_text_key), errormessage);
        finish();
        startActivity(i);
    }

    @Override
    public void handleBarcode(String barcode, Integer quantity) {
        try{
            // A barcode such as "ABC", or a number outside the int range, is rejected here before
            // the busy check, so it never changes ScanInProcess.
            ORDER_ID = Integer.parseInt(barcode);
        } catch (Exception e) {
            scanningPromptFragment.displayError("Invalid Order ID!");
            return;
        }

        if (ScanInProcess) {
            scanningPromptFragment.displayError("Please Wait for Despatch Update To Finish!");
        }
        else {
            ScanInProcess = true;
            mDespatchTask = new APITask(ScanToDespatchActivity.this, APITask.ApiMethod.GET,
                    getAPIKey(),
                    String.format(getString(R.string.api_despatch_order), ORDER_ID),
                    new TaskListener() {
                        @Override
                        public void onSuccess(String result) {
                            // The flag is cleared before the result is read, in this callback and
                            // in onError, so the next scan is accepted whatever the outcome.
                            ScanInProcess = false;
                            Gson gson = new Gson();
                            ToolkitResult Result = gson.fromJson(result, ToolkitResult.class);
                            // A Success of false shows the server's message and keeps the screen
                            // open for the next scan.
                            if (Result.Success) {
                                scanningPromptFragment.displaySuccess(Result.Message);
                            } else {
                                scanningPromptFragment.displayError(Result.Message);
                            }
                        }

                        @Override
                        public void onError(String result) {
                            ScanInProcess = false;
                            handleError(result);
                        }
                    });
            mDespatchTask.execute();
        }
    }

    private void setActivityTitle() {
        setTitle(getResources().getString(R.string.title_activity_scan_to_despatch));
    }
}
