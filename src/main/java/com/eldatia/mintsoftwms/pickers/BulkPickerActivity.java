/*
 * Runs a bulk batch pick. It loads the batch's breakdown and walks its incomplete lines in order;
 * reaching a line's quantity posts progress for that line's product and location and moves on,
 * with no per-line print or pick post. The server is told the pick has started on the first
 * accepted product scan. When the intent asks for a tote scan, the first loaded line either uses
 * its own tote or asks for one. Skips are posted as unpickable, and at the end the batch is posted
 * as picked with an ItemsSkipped flag.
 */
package com.eldatia.mintsoftwms.pickers;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.FullScreenMessageActivity;
import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.bases.PickerActivityBase;
import com.eldatia.mintsoftwms.oms.PickedItem;
import com.eldatia.mintsoftwms.oms.PickingBreakdown;
import com.eldatia.mintsoftwms.oms.PickingStage;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.eldatia.mintsoftwms.voice.VoiceManager;

import java.util.Arrays;
import java.util.List;

public class BulkPickerActivity extends PickerActivityBase {

    /**
     * Passed to setOwner and used as the log tag.
     */
    private String TAG = "BulkPickerActivity";

    private Integer BATCH_ID;
    private List<PickingBreakdown> orderContents;
    /**
     * Starts at -1 so that the first loadBatchItem call reads index 0.
     */
    private int currentOrderItemIndex = -1;
    /**
     * Set by handleUnpickable; finishPick sends it as ItemsSkipped and uses it to choose between
     * the partial and complete messages.
     */
    private Boolean hasSkippedItem = false;
    /**
     * Taken from the intent and cleared by the first loaded line, so the tote is asked for at most
     * once per screen.
     */
    private boolean ScanTote = false;
    /**
     * Set only when the start call succeeds; mStartPickTask is sent once, on the first accepted
     * product scan.
     */
    private boolean pickStarted = false;
    private APITask mStartPickTask = null;
    /**
     * Replaced with a new task on every skip.
     */
    private APITask mUnpickableTask = null;
    private Boolean printingInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setOwner(TAG);
        setUpMenu();

        //Grab our sharedprefs.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        final Intent intent = getIntent();
        try {
            // A missing or non-numeric batch extra throws before the tote flag is read, so
            // ScanTote stays false and the error goes to handleError.
            BATCH_ID = Integer.parseInt(intent.getStringExtra(getString(R.string.batch_id_tag)));
            ScanTote = intent.getBooleanExtra(getString(R.string.tote_id_tag), false);
        } catch (NumberFormatException e){
            handleError("Invalid batch ID");
        }

        // Built now but executed from handleBarcode, so the server hears that the pick began only
        // when a product barcode first matches.
        mStartPickTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(),
                String.format(getString(R.string.api_start_picking_batch_func), BATCH_ID), new TaskListener() {
            @Override
            public void onSuccess(String result) {
                pickStarted = true;
            }

            @Override
            public void onError(String error) {
                handleError(error);
            }
        });

        // Fetches the breakdown; on success the progress indicator is hidden and the JSON goes to
        // handleSearchResults.
        APITask batchBreakdownTask = new APITask(this, APITask.ApiMethod.GET, getAPIKey(), String.format(getString(R.string.api_get_batch_picking_breakdown), BATCH_ID),
                new TaskListener() {
                    @Override
                    public void onSuccess(String result) {
                        showProgress(false);
                        handleSearchResults(result);
                    }

                    @Override
                    public void onError(String error) {
                        handleError(error);
                    }
                });
        batchBreakdownTask.execute((Void) null);
    }

    /**
     * When progress is true, the progress post runs before advancing, so getProductId and
     * getLocationId still describe the line just finished; skips and the first load pass false.
     * The index then moves past Complete lines, and finishPick runs once it passes the end. On a
     * tote request, a line with a null or empty Tote goes to SCAN_TOTE, while a line with one
     * shows it and goes to the location or product stage.
     */
    private void loadBatchItem(boolean progress) {
        if (progress)
            updateBulkProgress();
        do {
            currentOrderItemIndex++;
            if (currentOrderItemIndex >= orderContents.size()) {
                finishPick();
                return;
            } else {
                PickingBreakdown currentItem = orderContents.get(currentOrderItemIndex);
                if(!currentItem.Complete) {
                    addPickedItem(currentItem);
                    loadProduct(currentItem);
                    printingInProgress = false;
                    if(ScanTote){
                        ScanTote = false;
                        if(currentItem.Tote == null || currentItem.Tote.isEmpty()){
                            setPickingStage(PickingStage.SCAN_TOTE, true, true);
                        } else {
                            scanningPromptFragment.displaySuccess("Using Tote:"+ currentItem.Tote + ". " + currentPickString(), true);
                            setNextStageLocationOrProduct(true,false);
                        }
                    }
                    break;
                }
            }
        } while(true);
    }

    /**
     * Success is ignored and only errors reach handleError. The parameters are read when this is
     * called, and the next line loads while the request is still in flight.
     */
    private void updateBulkProgress() {
        APITask batchUpdateProgressTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(),
                String.format(getString(R.string.api_bulk_progress), BATCH_ID), new TaskListener() {
                    @Override
                    public void onSuccess(String result) {
                    }

                    @Override
                    public void onError(String error) {
                        handleError(error);
                    }

                });
        batchUpdateProgressTask.addParams("ProductId", getProductId().toString());
        batchUpdateProgressTask.addParams("LocationId", getLocationId().toString());
        batchUpdateProgressTask.execute((Void)null);
    }

    /**
     * Example: a line needing 10 with 8 picked, plus 2, reaches 10, so the next line loads with a
     * progress post; adding 1 instead leaves 9 and updates the quantity view with 9 and 10.
     */
    private void updateItemsPicked(Integer cartonQuantity) {
        setItemsPicked(getItemsPicked() + cartonQuantity);
        PickedItem previousPickedItem = getPickedItems().get(getPickedItems().size() - 1);
        previousPickedItem.addPickedItem(cartonQuantity);
        if (getItemsPicked() >= getItemQuantity()) {
            loadBatchItem(true);
        } else {
            setQuantityView(getItemsPicked(), getItemQuantity());
        }
    }

    /**
     * Parses the breakdown into a fixed-size list; an empty array is reported with the batch ID,
     * and any exception goes to handleError and is logged with the raw response.
     */
    private void handleSearchResults(String result) {
        try {
            orderContents = Arrays.asList(new Gson().fromJson(result, PickingBreakdown[].class));
            if (orderContents.isEmpty()) {
                handleError(String.format(getString(R.string.batch_picker_no_items), BATCH_ID));
            } else {
                loadBatchItem(false);
            }
        } catch (Exception e) {
            handleError(e.getMessage());
            Log.e(TAG, String.format("handleSearchResults JSONException: %s\n\n%s", result, e.getMessage()));
        }
    }

    /**
     * Speaks the message, finishes this picker and opens a full-screen message whose button leads
     * to MainActivity.
     */
    protected void handlePickSuccess(String message) {
        VoiceManager.getInstance().speak(message);
        Intent intent = new Intent(this, FullScreenMessageActivity.class);
        intent.putExtra(getString(R.string.message_text_key), message);
        intent.putExtra(getString(R.string.button_activity_key), "com.eldatia.mintsoftwms.MainActivity");
        intent.putExtra(getString(R.string.button_text_key), getString(R.string.start_picking_new_batch_message));
        finish();
        startActivity(intent);
    }

    /**
     * Posts the batch as picked whether or not lines were skipped. A result without Success shows
     * the server's Message through handleError instead of the closing screen.
     */
    protected void finishPick() {
        APITask batchCompleteTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(),
                String.format(getString(R.string.api_mark_batch_picked), BATCH_ID), new TaskListener() {
                    @Override
                    public void onSuccess(String result) {
                        ToolkitResult ret = new Gson().fromJson(result, ToolkitResult.class);
                        if (ret.Success) {
                            if (hasSkippedItem) {
                                handlePickSuccess(getString(R.string.batch_partially_finished_message));
                            } else {
                                handlePickSuccess(getString(R.string.batch_completely_finished_message));
                            }
                        } else {
                            handleError(ret.Message);
                        }

                    }

                    @Override
                    public void onError(String error) {
                        handleError(error);
                    }
                });
        batchCompleteTask.addParams("ItemsSkipped", hasSkippedItem.toString());
        batchCompleteTask.execute((Void) null);
    }

    @Override
    public void handleBarcode(String barcode, Integer quantity) {
        try {
            switch (getPickingStage()) {
                case SCAN_TOTE:
                    assignTote(barcode);
                    break;
                case SCAN_PRODUCT:
                    if (correctBarcode(barcode)) {
                        if(printingInProgress){
                            scanningPromptFragment.displayError(getString(R.string.order_picker_duplicate_scan_error));
                        }else {
                        if (!pickStarted && mStartPickTask.getStatus() == APITask.Status.PENDING) {
                            mStartPickTask.execute((Void) null);
                        }
                        scanningPromptFragment.displaySuccess(getResources()
                                .getString(R.string.scanning_fragment_awaiting_scan));
                        updateItemsPicked(quantity * getLAST_CARTON_QTY());
                    }} else {
                        if(printingInProgress){
                            scanningPromptFragment.displayError(getString(R.string.order_picker_duplicate_scan_error));
                        } else {
                            scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_barcode));
                        }
                    }
                    break;
                case SCAN_LOCATION:
                    if (correctLocation(barcode)) {
                        setPickingStage(PickingStage.SCAN_PRODUCT, true, true);
                    } else {
                        scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location));
                    }
                    break;
            }
        } catch (Exception e) {
            scanningPromptFragment.displayError(e.getMessage());
        }
    }

    @Override
    public void handleUnpickable() {
        hasSkippedItem = true;
        mUnpickableTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_mark_unpickable), 0),
                new TaskListener() {
                    @Override
                    public void onSuccess(String result) {
                        showProgress(false);
                        ToolkitResult toolkitResult = new Gson().fromJson(result, ToolkitResult.class);
                        if (toolkitResult.Success) {
                            scanningPromptFragment.displaySuccess(toolkitResult.Message, m_VOICE);
                            loadBatchItem(false);
                        } else {
                            scanningPromptFragment.displayError(toolkitResult.Message);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        scanningPromptFragment.displayError(error);
                    }
                });
        mUnpickableTask.addParams("ProductId", getProductId().toString());
        mUnpickableTask.addParams("LocationId", getLocationId().toString());
        mUnpickableTask.addParams("BatchId", BATCH_ID.toString());
        mUnpickableTask.execute((Void) null);
    }

    /**
     * Sends the scanned tote barcode for this batch. On Success it announces the current pick and
     * moves to the location or product stage; otherwise it shows the message and leaves the stage
     * at SCAN_TOTE, so another tote can be scanned.
     */
    private void assignTote(final String barcode) {

        APITask AssignTote = new APITask(this, APITask.ApiMethod.POST, getAPIKey(),
                String.format(getString(R.string.api_assign_tote_batch), BATCH_ID), new TaskListener() {
            @Override
            public void onSuccess(String result) {
                showProgress(false);
                ToolkitResult ret = new Gson().fromJson(result, ToolkitResult.class);
                if (ret.Success) {
                    scanningPromptFragment.displaySuccess(ret.Message);
                    speakCurrentPick();
                    setNextStageLocationOrProduct(true, false);
                } else {
                    scanningPromptFragment.displayError(ret.Message);
                }

            }

            @Override
            public void onError(String error) {
                scanningPromptFragment.displayError(error);
            }
        });
        AssignTote.addParams("ToteBarcode", barcode);
        AssignTote.execute((Void) null);
    }
}
