/*
 * Receives a return against an existing order by scanning its barcode. The first scan sends a GET
 * lookup, stores the returned ID in ORDER_ID and reveals the action sections. While that ID is
 * non-zero, further scans are rejected. Two buttons each POST a create-return request for the
 * stored order: one opens ReturnItemsActivity with the new return ID, and the other resets
 * ORDER_ID and the layout for the next scan. A third button leaves for
 * ReceiveExternalReturnActivity. Responses from both calls are parsed with Gson into
 * ToolkitResult, and failures are shown through the scanning prompt fragment.
 */
package com.eldatia.mintsoftwms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

public class ReceiveReturnActivity extends ScannerActivityBase {

    private final String TAG = "ReceiveReturnActivity";
    /**
     * Zero means no order is in progress, which is why handleBarcode looks one up only at zero. A
     * successful lookup sets it, and a successful scan-next create clears it back to zero.
     * Comparisons against 0 unbox the Integer.
     */
    private Integer ORDER_ID; // Keeps track of the ID of the order being worked with

    /**
     * Shared by both create-return buttons; each click replaces the reference with a freshly built
     * task.
     */
    private APITask mCreateReturnTask;
    private APITask  mLookupOrderReturnTask;

    private RelativeLayout
            sectionOne,
            sectionTwo,
            sectionThree;

    private Button
            receiveExternalReturnButton,
            mConfirmItemsButton,
            mScanNextReturn;

    private TextView mReceiveReturnOrLabel,
            mOrderNumberText;

    /**
     * Starting at zero makes the first scanned barcode trigger an order lookup rather than the
     * busy error.
     */
    public ReceiveReturnActivity() {
        ORDER_ID = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwner(TAG);

        setContentView(R.layout.activity_receive_return);

        // get a toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // set m_VOICE global value
        m_VOICE = sharedPreferences.getBoolean(getString(R.string.voice_returns_pref_key), false);

        // set layout
        this.sectionOne = findViewById(R.id.receive_return_layout_one);
        this.sectionTwo = findViewById(R.id.receive_return_layout_two);
        // Sections two and three and the "or" label stay hidden until a lookup succeeds, and
        // scan-next hides them again, so the initial layout only offers scanning or an external
        // return.
        this.sectionTwo.setVisibility(View.GONE);
        this.sectionThree = findViewById(R.id.receive_return_layout_three);
        this.sectionThree.setVisibility(View.GONE);
        this.mReceiveReturnOrLabel = findViewById(R.id.receiveReturnOrLabel);
        this.mReceiveReturnOrLabel.setVisibility(View.GONE);

        this.receiveExternalReturnButton = findViewById(R.id.add_external_return_button);
        this.receiveExternalReturnButton.setOnClickListener(view -> {
                    // Calling finish() removes this screen from the back stack, so going back from
                    // the external return screen does not land here.
                    finish();
                    Intent intent = new Intent(view.getContext(), ReceiveExternalReturnActivity.class);
                    startActivity(intent);
                }
        );


        // get reference to textview
        this.mOrderNumberText = findViewById(R.id.receive_return_order_text);

        // get reference to confirm items button
        this.mConfirmItemsButton = findViewById(R.id.receive_return_items_button);
        this.mConfirmItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request path is built by substituting the current ORDER_ID into the
                // create-return format string, so the value stored by the last successful lookup
                // decides which order the return is created for.
                mCreateReturnTask = new APITask(ReceiveReturnActivity.this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_create_return), ORDER_ID), new TaskListener() {
                    @Override
                    public void onSuccess(String response) {
                        Gson gson = new Gson();
                        ToolkitResult result = gson.fromJson(response, ToolkitResult.class);
                        if(result.Success){
                            Intent intent = new Intent(view.getContext(), ReturnItemsActivity.class);
                            // The new return ID is converted to a string and sent under the key
                            // held in return_id_tag. This screen then finishes, so it does not
                            // remain behind the items screen.
                            intent.putExtra(getResources().getString(R.string.return_id_tag), result.ID.toString());
                            finish();
                            startActivity(intent);
                        }else{
                            if(result.ID != 0){
                                scanningPromptFragment.displayError(result.Message);
                            }else{
                                scanningPromptFragment.displayError(result.Message);
                            }
                        }
                    }

                    @Override
                    public void onError(String response) {
                        // The raw response text from a failed request is shown directly as the
                        // error.
                        scanningPromptFragment.displayError(response);
                    }
                });
                mCreateReturnTask.execute();
            }
        });

        // create the return and reset for the next scan
        this.mScanNextReturn = findViewById(R.id.receive_return_scan_next);
        this.mScanNextReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCreateReturnTask = new APITask(ReceiveReturnActivity.this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_create_return), ORDER_ID), new TaskListener() {
                    @Override
                    public void onSuccess(String response) {
                        Gson gson = new Gson();
                        ToolkitResult result = gson.fromJson(response, ToolkitResult.class);
                        if(result.Success){

                            // Unlike the confirm button, this path keeps the activity open and
                            // only shows a success prompt.
                            scanningPromptFragment.displaySuccess("Return Added! Scan Next Return");
                            // Clearing ORDER_ID re-enables lookups in handleBarcode, and the
                            // visibility changes below restore the layout set up in onCreate. The
                            // order text also returns to its prompt.
                            ORDER_ID = 0;
                            mOrderNumberText.setText("Scan Return");
                            receiveExternalReturnButton.setVisibility(View.VISIBLE);
                            sectionTwo.setVisibility(View.GONE);
                            sectionThree.setVisibility(View.GONE);
                            mReceiveReturnOrLabel.setVisibility(View.GONE);

                        }else{
                            if(result.ID != 0){
                                scanningPromptFragment.displayError(result.Message);
                            }else{
                                scanningPromptFragment.displayError(result.Message);
                            }
                        }
                    }

                    @Override
                    public void onError(String response) {
                        scanningPromptFragment.displayError(response);
                    }
                });
                mCreateReturnTask.execute();
            }
        });

        // showing the back button in action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is looked up after the click listeners are attached; those listeners only
        // touch it when a request completes, by which point this assignment has run.
        scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);
        String message = getIntent().getStringExtra(getString(R.string.message_text_key));
        // A message passed in the launching intent under message_text_key replaces the default
        // prompt. For example, another screen can hand over a status line when it starts this one.
        scanningPromptFragment.resetDisplay(message != null ? message : "Scan Return Barcode...");
        setActivityTitle();
    }

    @Override
    public void handleBarcode(final String barcode, final Integer quantity) {
        // Choosing the branch by ORDER_ID keeps one return in progress at a time. For example,
        // after a lookup stores 1234, every further scan takes the else branch until scan-next
        // resets the ID to 0 or the confirm button closes the screen.
        if(this.ORDER_ID == 0) { // No record in process, scan for one
            // get order details from 'barcode' and begin return process
            this.mLookupOrderReturnTask = new APITask(ReceiveReturnActivity.this, APITask.ApiMethod.GET, getAPIKey(), getString(R.string.api_lookup_order_return), new TaskListener() {
                @Override
                public void onSuccess(String response) {

                    // Parse response and save somewhere
                    Gson gson = new Gson();
                    ToolkitResult result = gson.fromJson(response, ToolkitResult.class);

                    if (result.Success) {
                        scanningPromptFragment.displaySuccess(result.Message);
                        // The stored ID is what both create-return buttons format into their POST
                        // path.
                        ORDER_ID = result.ID;
                        // The server's message text is shown as the order label and replaces the
                        // "Scan Return" prompt.
                        mOrderNumberText.setText(result.Message);
                        receiveExternalReturnButton.setVisibility(View.GONE);
                        sectionTwo.setVisibility(View.VISIBLE);
                        sectionThree.setVisibility(View.VISIBLE);
                        mReceiveReturnOrLabel.setVisibility(View.VISIBLE);

                    } else {
                        if (result.ID != 0) {
                            scanningPromptFragment.displayError(result.Message);
                        } else {
                            scanningPromptFragment.displayError(result.Message);
                        }
                    }
                }
                /**
                 * Called if an error occurs while sending our request.
                 */
                @Override
                public void onError(String response) {
                    scanningPromptFragment.displayError(response);
                }
            });

            // The scanned text goes to the lookup as the "Barcode" request parameter. It must be
            // added before execute() so it is included in the request.
            this.mLookupOrderReturnTask.addParams("Barcode", barcode);
            this.mLookupOrderReturnTask.execute();
        } else { // work in process with returns, no scanning until this one is finished
            // inform user to complete current return before scanning the next
            scanningPromptFragment.displayError("Action Selected Return before scanning the next!", m_VOICE);
        }
    }

    /**
     * The window title comes from a string resource.
     */
    private void setActivityTitle(){

        // get window title resource
        String windowTitle = getResources().getString(R.string.title_activity_receive_return);

        // set window title
        setTitle(windowTitle);
    }
}
