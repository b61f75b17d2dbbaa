/*
 * Shows the totes waiting for consolidation in the selected warehouse and runs a two-step scan:
 * first a tote, then the buffer location it is put into. onCreate reads the preferences, checks
 * the warehouse and loads the list with a GET request. The results are parsed with Gson into one
 * row per tote. Scanned barcodes reach handleBarcode, which switches on _currentStage.
 * _currentStage and _toteBarcode carry the accepted tote from the tote step to the location step.
 * A successful location booking resets the stage and reloads the list, and a swipe gesture also
 * reloads it.
 */
package com.eldatia.mintsoftwms;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.oms.ToteAwaitingConsolidation;
import com.eldatia.mintsoftwms.oms.ToteConsolidationStage;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.eldatia.mintsoftwms.zxing.IntentIntegrator;
import com.eldatia.mintsoftwms.zxing.IntentResult;

import java.util.Arrays;
import java.util.List;

/**
 * Implements OnRefreshListener so the swipe gesture on the list calls onRefresh.
 */
public class ToteConsolidationListActivity extends ScannerActivityBase implements SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = ToteConsolidationListActivity.class.getSimpleName();
    /**
     * Holds the latest request; each list load and each scan creates a new task here.
     */
    private APITask _apiTask = null;
    private LinearLayout _toteListView;
    private RelativeLayout _toteListEmptyView;
    private SwipeRefreshLayout _swipeRefreshLayout;
    /**
     * Read from the default preferences in onCreate and sent with every request; it is null if no
     * key was stored.
     */
    private String API_KEY;
    /**
     * Which scan handleBarcode expects next: SCAN_TOTE or SCAN_LOCATION.
     */
    private ToteConsolidationStage _currentStage;
    /**
     * Tote accepted by the server in the SCAN_TOTE step and sent again with the location; null
     * while no tote is accepted.
     */
    private String _toteBarcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tote_consolidation_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Voice flag, false by default, passed to each prompt display call.
        m_VOICE = sharedPref.getBoolean(getString(R.string.voice_picking_pref_key), false);
        API_KEY = sharedPref.getString(getResources().getString(R.string.api_key), null);

        _toteListView = (LinearLayout) findViewById(R.id.open_tote_consolidation_list_container);
        _swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.tote_consolidation_list_swipe_refresh_content);
        _toteListEmptyView = (RelativeLayout) findViewById(R.id.tote_consolidation_list_empty_view);

        _swipeRefreshLayout.setOnRefreshListener(this);

        // Display home as up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must be found before the no-warehouse branch below, which shows its error through this
        // fragment.
        scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);
        setTitle(getResources().getString(R.string.title_activity_totes_waiting));

        // Every new activity instance starts by expecting a tote.
        _currentStage = ToteConsolidationStage.SCAN_TOTE;

        // Check that we are in at least 1 warehouse
        if (!ApiManager.getInstance().validWarehouseId()) {
            // No valid warehouse - Cannot retrieve waiting totes.
            _toteListEmptyView.setVisibility(View.VISIBLE);
            // Nothing is fetched here, so the empty placeholder stays visible.
            scanningPromptFragment.displayError("No Warehouse Selected - Select one in Settings!", m_VOICE);
        } else {
            retrieveToteConsolidationsWaiting();
        }
    }

    /**
     * Get key events from keyboard
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; every other action goes to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            // Back both calls onBackPressed and finishes the activity; every other key-down goes
            // to the scanning prompt fragment rather than to the normal dispatch.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                finish();
            } else {
                scanningPromptFragment.onKeyEvent(event);
            }
        } else {
            super.dispatchKeyEvent(event);
        }
        // Returns false in every case, whatever the branches above did.
        return false;
    }

    /**
     * Get a list of totes awaiting consolidation for this warehouse
     */
    private void retrieveToteConsolidationsWaiting() {

        // Hides the list and starts the refresh spinner; both callbacks below end it, onSuccess
        // through handleToteConsolidationResults and onError directly.
        showProgress(true);

        _apiTask = new APITask(this, APITask.ApiMethod.GET, API_KEY, getResources().getString(R.string.api_open_tote_consolidations_func), new TaskListener() {
            @Override
            public void onSuccess(String result) {
                handleToteConsolidationResults(result);
            }

            @Override
            public void onError(String error) {
                showProgress(false);
                Toast.makeText(getApplicationContext(), "Unable to retrieve waiting totes", Toast.LENGTH_LONG).show();
            }
        });

        // Add params
        int id = ApiManager.getInstance().getWarehouseId();
        // The warehouse id is sent as its string form, e.g. 3 becomes "3".
        _apiTask.addParams("WarehouseId", String.valueOf(id));
        _apiTask.execute((Void) null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A result with null contents is ignored; a barcode is passed on with data 0.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null) {
            if (scanResult.getContents() != null) {
                handleBarcode(scanResult.getContents(), 0);
            }
        }
    }

    /**
     * Animate showing list container
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again when the fade ends, so the final state matches show
        // even after the alpha animation.
        _toteListView.setVisibility(show ? View.GONE : View.VISIBLE);
        _toteListView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                _toteListView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // The swipe spinner follows the same flag, so it stops whenever the list is shown again.
        _swipeRefreshLayout.setRefreshing(show);
    }

    /**
     * Handle JSON response from web service
     */
    private void handleToteConsolidationResults(String jsonString) {

        // Hide progress bar now
        showProgress(false);

        // Clears earlier rows so a reload does not append duplicates.
        _toteListView.removeAllViews();

        // De-serialize totes
        Gson gson = new Gson();
        // The response must be a JSON array of totes; an empty array gives an empty list and the
        // placeholder.
        ToteAwaitingConsolidation toteJsonResults[] = gson.fromJson(jsonString, ToteAwaitingConsolidation[].class);
        List<ToteAwaitingConsolidation> toteList = Arrays.asList(toteJsonResults);

        // Create list of totes
        if (toteList.size() == 0) {
            // Display empty placeholder
            _toteListEmptyView.setVisibility(View.VISIBLE);
        } else {
            _toteListEmptyView.setVisibility(View.GONE);
            for (ToteAwaitingConsolidation toteEntry : toteList) {
                // Inflate view
                View waitingToteView = getLayoutInflater().inflate(R.layout.open_order_list_item, _toteListView, false);

                // Get container
                TextView mainText = (TextView) waitingToteView.findViewById(R.id.open_order_list_main_text);
                TextView numItemsText = (TextView) waitingToteView.findViewById(R.id.open_order_num_items_text);
                TextView subText = (TextView) waitingToteView.findViewById(R.id.open_order_list_sub_text);

                GridLayout gridLayout = (GridLayout) waitingToteView.findViewById(R.id.open_order_item_tag_layout);

                // A null, empty or literal "null" batch name is replaced on the entry itself with
                // the unknown-batch text.
                if((toteEntry.SubBatchName == null) || "null".equals(toteEntry.SubBatchName) || toteEntry.SubBatchName.isEmpty()) {
                    toteEntry.SubBatchName = this.getString(R.string.order_list_unknown_batch_reference);
                }

                // Setup list item
                mainText.setText(toteEntry.SubBatchName);
                // The barcode-and-client line set below replaces this text.
                subText.setText(toteEntry.SubBatchPickedBy);

                // A tote picked by "ALL" gets a green item-count background; the null check comes
                // first so a missing value is skipped.
                if (toteEntry.SubBatchPickedBy != null && toteEntry.SubBatchPickedBy.equals("ALL")){
                    numItemsText.setBackgroundColor(ContextCompat.getColor(this, R.color.green_400));
                }

                // Set tag
                waitingToteView.setTag(R.string.tote_consolidation_tag, toteEntry.BatchId.toString());
                // The batch id (as a string) and the assignee are stored as view tags keyed by
                // string resource ids.
                waitingToteView.setTag(R.string.assigned_user, toteEntry.SubBatchPickedBy);

                // Show tote barcode and client
                subText.setText(String.format(getResources().getString(R.string.tote_consolidation_list_barcode), toteEntry.ToteBarcode) + " " + String.format(getResources().getString(R.string.client_id_prefix), toteEntry.Client));


                // Set click listener
                waitingToteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rows cannot be selected by tapping; progress only comes from scanning a
                        // tote.
                        Toast.makeText(getApplicationContext(), "Please scan a Tote to Proceed.", Toast.LENGTH_LONG).show();
                    }
                });

                // Add item to list view
                _toteListView.addView(waitingToteView);
            }
        }
    }

    @Override
    public void handleBarcode(String tag, Integer data) {

        // The stage decides which endpoint gets the scan. For example, scanning T1 posts it as the
        // tote; if the server succeeds with Message B-01, the prompt asks for location B-01, and
        // scanning B-01 then posts tote T1 with buffer location B-01.
        switch (_currentStage) {
            case SCAN_TOTE:
                // Tote step: posts the scanned barcode and the warehouse id.
                _apiTask = new APITask(this, APITask.ApiMethod.POST, API_KEY, getResources().getString(R.string.api_receive_incoming_tote_func), new TaskListener() {
                    @Override
                    public void onSuccess(String result) {
                        // Get result
                        Gson gson = new Gson();
                        ToolkitResult toolkitResult = gson.fromJson(result, ToolkitResult.class);
                        // Only a successful result moves on to the location step and keeps the
                        // scanned barcode for it.
                        if (toolkitResult.Success) {
                            _currentStage = ToteConsolidationStage.SCAN_LOCATION;
                            _toteBarcode = tag;
                            // A null Message means no buffer location was given, so the user picks
                            // and scans one; otherwise the Message is the location to use.
                            if (toolkitResult.Message == null) {
                                scanningPromptFragment.displaySuccess("No Buffer Location Set. Please Scan Buffer Location", m_VOICE);
                            } else {
                                scanningPromptFragment.displaySuccess("Please put Tote into Buffer Location: " + toolkitResult.Message + " and Scan Location", m_VOICE);
                            }
                        } else {
                            // Failure
                            _toteBarcode = null;
                            // The stage stays SCAN_TOTE, so the next scan is again treated as a
                            // tote.
                            scanningPromptFragment.displayError("Something went wrong: " + toolkitResult.Message, m_VOICE);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // A request failure clears the tote but leaves the stage unchanged; this
                        // prompt call takes no voice flag.
                        _toteBarcode = null;
                        scanningPromptFragment.displayError("Something went wrong while receiving Tote:" + tag);
                    }
                });
                _apiTask.addParams("toteBarcode", tag);
                _apiTask.addParams("warehouseId", String.valueOf(ApiManager.getInstance().getWarehouseId()));
                break;
            case SCAN_LOCATION:
                // Location step: posts the tote kept from the tote step together with the scanned
                // location.
                _apiTask = new APITask(this, APITask.ApiMethod.POST, API_KEY, getResources().getString(R.string.api_receive_incoming_tote_to_buffer_location_func), new TaskListener() {
                    @Override
                    public void onSuccess(String result) {
                        Gson gson = new Gson();
                        ToolkitResult toolkitResult = gson.fromJson(result, ToolkitResult.class);
                        if (toolkitResult.Success) {
                            // Booking succeeded: back to expecting a tote, and the list is
                            // reloaded so the booked tote's state is refreshed.
                            _currentStage = ToteConsolidationStage.SCAN_TOTE;
                            _toteBarcode = null;
                            scanningPromptFragment.displaySuccess(toolkitResult.Message, m_VOICE);
                            // Refresh list so we get the updated totes
                            retrieveToteConsolidationsWaiting();
                        } else {
                            // A rejected location keeps the stage and _toteBarcode, so another
                            // location can be scanned for the same tote.
                            scanningPromptFragment.displayError(toolkitResult.Message, m_VOICE);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // Unlike a rejected result, a request failure drops the tote, so it must
                        // be scanned again.
                        _currentStage = ToteConsolidationStage.SCAN_TOTE;
                        _toteBarcode = null;
                        scanningPromptFragment.displayError("Something went wrong while booking Tote to Buffer Location:" + tag);
                    }
                });
                _apiTask.addParams("warehouseId", String.valueOf(ApiManager.getInstance().getWarehouseId()));
                _apiTask.addParams("toteBarcode", _toteBarcode);
                _apiTask.addParams("bufferLocation", tag);
                break;
        }
        // One execute after the switch serves both stages.
        _apiTask.execute((Void) null);
    }

    @Override
    public void onRefresh() {
        // Without a valid warehouse nothing is fetched, as in onCreate, and the placeholder stays.
        if (!ApiManager.getInstance().validWarehouseId()) {
            // Stops the spinner the swipe gesture started, since no request will end it.
            _swipeRefreshLayout.setRefreshing(false);
            return;
        }
        // Hides the placeholder before the fetch; handleToteConsolidationResults shows it again if
        // the list comes back empty.
        _toteListEmptyView.setVisibility(View.GONE);
        retrieveToteConsolidationsWaiting();
    }
}
