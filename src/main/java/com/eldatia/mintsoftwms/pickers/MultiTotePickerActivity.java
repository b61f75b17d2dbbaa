/*
 * Runs a batch pick in which each picked product line goes into a tote belonging to its order. The
 * batch's picking breakdown is fetched and walked row by row, skipping completed rows, while
 * handleBarcode moves the operator through the location, product and tote scans for each row.
 * ToteMap caches which tote each order uses: it is seeded from the breakdown and extended when the
 * operator assigns a new tote. Confirming the tote posts the pick and advances to the next row.
 * When no rows remain, the batch is marked picked and a full-screen message replaces this screen.
 */
package com.eldatia.mintsoftwms.pickers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiTotePickerActivity extends PickerActivityBase {

    private String TAG = "MultiTotePickerActivity";
    /**
     * Breakdown rows from the server, in server order; currentOrderItemIndex points into this
     * list.
     */
    private List<PickingBreakdown> orderContents;
    private Integer BATCH_ID;
    /**
     * Starts at -1 so the pre-increment in loadBatchItem lands on row 0; loadBatch resets it to -1
     * before each walk.
     */
    private int currentOrderItemIndex = -1;
    /**
     * hasSkippedItem is set by handleUnpickable and later chooses the completion message and the
     * ItemsSkipped parameter.
     */
    private Boolean hasSkippedItem = false, printingInProgress = false;
    /**
     * True only after the start-picking request has succeeded.
     */
    private boolean pickStarted = false;
    private APITask mStartPickTask = null;
    private APITask mUnpickableTask = null;
    private APITask mMarkBatchItemPicked = null;
    private APITask mAssignToteTask = null;
    /**
     * Maps order id to tote barcode; used both to prompt the operator and to check the scanned
     * tote.
     */
    private Map<Integer, String> ToteMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwner(TAG);
        setUpMenu();
        final Intent intent = getIntent();
        try {
            // A missing extra and a non-numeric extra both raise NumberFormatException;
            // handleError is then called and BATCH_ID stays null.
            BATCH_ID = Integer.parseInt(intent.getStringExtra(getString(R.string.batch_id_tag)));
        } catch (NumberFormatException ex) {
            handleError("Invalid batch ID");
        }
        // Built here but not run; handleBarcode executes it on the first correct product scan.
        mStartPickTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_start_picking_batch_func), BATCH_ID), new TaskListener() {
            @Override
            public void onSuccess(String message) {
                pickStarted = true;
            }

            @Override
            public void onError(String message) {
                handleError(message);
            }
        });
        loadBatch();
    }

    /**
     * Fetches the batch breakdown; on success, rewinds the index so the walk starts again from the
     * first row.
     */
    public void loadBatch() {
        APITask searchOrders = new APITask(this, APITask.ApiMethod.GET, getAPIKey(), String.format(getString(R.string.api_get_batch_picking_breakdown), BATCH_ID), new TaskListener() {
            @Override
            public void onSuccess(String message) {
                currentOrderItemIndex = -1;
                showProgress(false);
                handleSearchResults(message);
            }

            @Override
            public void onError(String message) {
                handleError(message);
            }
        });

        searchOrders.execute((Void) null);

    }

    /**
     * With true, the tote has been confirmed, so the current pick is posted; that request's
     * success handler calls back with false. With false, advances to the next row not marked
     * Complete, or finishes the batch when none is left.
     */
    private void loadBatchItem(boolean printLabel) {
        if (printLabel) {
            sendBatchPickUpdate();
        } else {
            PickingBreakdown item;
            while (true) {
                // Example: rows [Complete, not Complete] and index -1; index 0 is skipped, and
                // index 1 is chosen.
                if (++currentOrderItemIndex < orderContents.size()) {
                    item = orderContents.get(currentOrderItemIndex);
                    if (!item.Complete) {
                        break;
                    }
                } else {
                    finishPick();
                    return;
                }
            }
            scanningPromptFragment.resetDisplay();
            addPickedItem(item);
            loadProduct(item);
        }
    }

    /**
     * Adds to the running count and to the latest PickedItem, and returns true once the required
     * quantity is reached or passed. The display is capped at the required quantity. For example,
     * with 5 required and 3 already picked, adding 4 gives 7, shows 5/5 and returns true.
     */
    private boolean updateItemsPicked(Integer quantityToAdd) {
        setItemsPicked(getItemsPicked() + quantityToAdd);
        PickedItem item = getPickedItems().get(getPickedItems().size() - 1);
        item.addPickedItem(quantityToAdd);
        if (getItemsPicked() >= getItemQuantity()) {
            setQuantityView(getItemQuantity(), getItemQuantity());
            return true;
        } else {
            setQuantityView(getItemsPicked(), getItemQuantity());
        }
        return false;
    }

    /**
     * Parses the JSON array of rows. Any exception, including a parse failure, goes to
     * handleError, and the raw body is logged.
     */
    private void handleSearchResults(String message) {
        try {
            PickingBreakdown[] items = new Gson().fromJson(message, PickingBreakdown[].class);
            orderContents = Arrays.asList(items);
            if (orderContents.isEmpty()) {
                handleError(String.format(getString(R.string.batch_picker_no_items), BATCH_ID));
            } else {
                for (PickingBreakdown item : orderContents) {
                    if (item.Tote != null) {
                        // Only the first non-empty tote per order is kept; later rows of the same
                        // order that name another tote don't replace it.
                        if (!item.Tote.isEmpty() && !ToteMap.containsKey(item.OrderId)) {
                            ToteMap.put(item.OrderId, item.Tote);
                        }
                    }
                }
                // Starts the walk at the first row that is not complete.
                loadBatchItem(false);
            }
        } catch (Exception ex) {
            handleError(ex.getMessage());
            Log.e(TAG, String.format("handleSearchResults JSONException: %s\n\n%s", message, ex.getMessage()));
        }

    }

    /**
     * Speaks a confirmation and opens the message screen, whose button leads to MainActivity. This
     * activity is finished so that back navigation doesn't return to the finished batch.
     */
    protected void handlePickSuccess(String message) {
        VoiceManager.getInstance().speak("Picking Complete!");
        Intent intent = new Intent(this, FullScreenMessageActivity.class);
        intent.putExtra(getString(R.string.message_text_key), message);
        intent.putExtra(getString(R.string.button_activity_key), "com.eldatia.mintsoftwms.MainActivity");
        intent.putExtra(getString(R.string.button_text_key), getString(R.string.start_picking_new_batch_message));
        finish();
        startActivity(intent);
    }

    /**
     * Completes the latest PickedItem with the last scanned product barcode and the order item id,
     * then posts it as JSON for the current order. Only a response whose Success is true adds the
     * item quantity to the picked count and moves on. A false result or a transport error changes
     * neither the row nor the stage here, so scanning the tote again resends the update.
     */
    private void sendBatchPickUpdate() {
        final PickedItem item = getPickedItems().get(getPickedItems().size() - 1);
        item.Barcode = lastScannedProductBarcode;
        item.OrderItemId = getORDER_ITEM_ID();
        String json = new Gson().toJson(item);

        mMarkBatchItemPicked = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_mark_batch_item_picked), getCurrentOrderId()), json,
                new TaskListener() {
                    @Override
                    public void onSuccess(String message) {
                        ToolkitResult result = new Gson().fromJson(message, ToolkitResult.class);
                        if (!result.Success) {
                            Log.e(TAG, "Batch Pick Update Result:" + result.Message);
                            Toast.makeText(getApplicationContext(), "Unable to mark item as picked - " + result.Message, Toast.LENGTH_LONG).show();
                            scanningPromptFragment.displayError("Pick Update Failed - Check Order!");
                        } else {
                            setPickedCount(getPickedCount() + item.Quantity);
                            loadBatchItem(false);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Log.e(TAG, "Unable to mark item as picked, error sending communicating with API.");
                        Toast.makeText(getApplicationContext(), "Unable to mark item as picked", Toast.LENGTH_LONG).show();
                    }
                });
        mMarkBatchItemPicked.addParams("AttemptDespatch", "false");
        mMarkBatchItemPicked.execute((Void) null);
    }

    /**
     * Posts batch completion along with whether any row was skipped. A true Success picks the
     * partial or complete message from hasSkippedItem; anything else goes to handleError.
     */
    protected void finishPick() {
        APITask markBatchComplete = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_mark_batch_picked), BATCH_ID), new TaskListener() {
            @Override
            public void onSuccess(String message) {
                ToolkitResult result = new Gson().fromJson(message, ToolkitResult.class);
                if (!result.Success) {
                    handleError(result.Message);
                } else {
                    if (hasSkippedItem) {
                        handlePickSuccess(getString(R.string.batch_partially_finished_message));
                    } else {
                        handlePickSuccess(getString(R.string.batch_completely_finished_message));
                    }
                }
            }

            @Override
            public void onError(String message) {
                handleError(message);
            }
        });
        markBatchComplete.addParams("ItemsSkipped", hasSkippedItem.toString());
        markBatchComplete.execute((Void) null);
    }

    /**
     * Dispatches on the current stage. Any exception thrown while handling a scan is shown as an
     * error on the prompt instead of propagating.
     */
    @Override
    public void handleBarcode(String scannedBarcode, Integer scannedQuantity) {
        try {
            switch (getPickingStage()) {
                case SCAN_TOTE:
                    // If the order has no tote mapped, get returns null, equals is false, and the
                    // scan is rejected.
                    if (scannedBarcode.equals(ToteMap.get(getCurrentOrderId()))) {
                        loadBatchItem(true);
                    } else {
                        scanningPromptFragment.displayError("Wrong Tote Expecting:" + ToteMap.get(getCurrentOrderId()), m_VOICE);
                    }
                    break;
                // A correct location unlocks the product scan for this row.
                case SCAN_LOCATION:
                    if (correctLocation(scannedBarcode)) {
                        setPickingStage(PickingStage.SCAN_PRODUCT, true, true);
                    } else {
                        scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location));
                    }
                    break;
                case ASSIGN_TOTE:
                    assignTote(scannedBarcode);
                    break;
                case SCAN_PRODUCT:
                    // Only a barcode that correctBarcode accepts counts toward the quantity.
                    if (correctBarcode(scannedBarcode)) {
                        lastScannedProductBarcode = scannedBarcode;
                        // The start request is sent once, on the first scan; pickStarted is set
                        // only in that request's success handler.
                        if (!pickStarted && mStartPickTask.getStatus() == APITask.Status.PENDING) {
                            mStartPickTask.execute((Void) null);
                        }
                        // Each scan counts as scannedQuantity cartons of the last carton size; for
                        // example, a quantity of 2 with cartons of 6 adds 12.
                        if (updateItemsPicked(scannedQuantity * getLAST_CARTON_QTY())) {
                            // An order that already has a tote goes straight to tote confirmation;
                            // otherwise the operator must first scan an empty tote to assign one.
                            if (ToteMap.containsKey(getCurrentOrderId())) {
                                scanningPromptFragment.displaySuccess("Place in Tote: " + ToteMap.get(getCurrentOrderId()) + " then scan tote to confirm", m_VOICE);
                                setPickingStage(PickingStage.SCAN_TOTE, false, false);
                            } else {
                                setPickingStage(PickingStage.ASSIGN_TOTE, false, false);
                                scanningPromptFragment.displaySuccess("Scan an empty tote", m_VOICE);
                            }
                        } else {
                            // The required quantity is not yet reached, so the stage stays at
                            // SCAN_PRODUCT for further scans.
                            scanningPromptFragment.displaySuccess(getResources().getString(R.string.scanning_fragment_awaiting_scan));
                        }
                    } else {
                        scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_barcode));
                    }
                    break;
            }
        } catch (Exception ex) {
            scanningPromptFragment.displayError(ex.getMessage());
        }
    }

    /**
     * Marks the current product and location as unpickable for the current order. The skip flag is
     * set before the request, so it stays true even if the request fails. On success the walk
     * moves to the next row without posting a pick for this one.
     */
    @Override
    public void handleUnpickable() {
        hasSkippedItem = true;
        mUnpickableTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_mark_unpickable), getCurrentOrderId()), new TaskListener() {
            @Override
            public void onSuccess(String message) {
                showProgress(false);
                ToolkitResult result = new Gson().fromJson(message, ToolkitResult.class);
                if (!result.Success) {
                    scanningPromptFragment.displayError(result.Message);
                } else {
                    scanningPromptFragment.displaySuccess(result.Message, m_VOICE);
                    loadBatchItem(false);
                }
            }

            @Override
            public void onError(String message) {
                scanningPromptFragment.displayError(message);
            }
        });
        // getProductId and getLocationId must be non-null here, because toString is called on them
        // directly.
        mUnpickableTask.addParams("ProductId", getProductId().toString());
        mUnpickableTask.addParams("LocationId", getLocationId().toString());
        mUnpickableTask.execute((Void) null);
    }

    /**
     * Posts the scanned barcode as the current order's tote. On success, the mapping is recorded
     * and the stage moves to SCAN_TOTE, so the next scan of the same barcode confirms placement.
     * On failure, the stage stays at ASSIGN_TOTE and another tote can be scanned.
     */
    private void assignTote(final String ToteBarcode) {
        mAssignToteTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_assign_tote), getCurrentOrderId()), new TaskListener() {
            @Override
            public void onSuccess(String message) {
                showProgress(false);
                ToolkitResult result = new Gson().fromJson(message, ToolkitResult.class);
                if (!result.Success) {
                    scanningPromptFragment.displayError(result.Message);
                } else {
                    setPickingStage(PickingStage.SCAN_TOTE, false, false);
                    // Recording the tote here makes later rows of the same order skip assignment
                    // and go straight to SCAN_TOTE.
                    ToteMap.put(getCurrentOrderId(), ToteBarcode);
                    scanningPromptFragment.displaySuccess("Place " + getItemQuantity() + " in " + ToteBarcode + " then scan tote to confirm", m_VOICE);
                }
            }

            @Override
            public void onError(String message) {
                scanningPromptFragment.displayError(message);
            }
        });
        mAssignToteTask.addParams("ToteBarcode", ToteBarcode);
        mAssignToteTask.execute((Void) null);
    }
}
