/*
 * Runs a scan-driven re-binning flow for one batch. It loads four things from the API: the batch's
 * item breakdown, its pick totes, and the order-to-tote and order-to-slot maps. It then guides the
 * operator through scanning a pick tote, each product, and the slot or slot tote that belongs to
 * the product's order. handleBarcode acts on the current ReBinningStage, and setReBinStage moves
 * to the next stage and shows its prompt. Between scans the class keeps the current breakdown row,
 * the scan quantity, the expected slot and the two order maps, and the API callbacks update this
 * state. Once no batch row has units left, the batch is marked picked and a completion screen
 * opens.
 */
package com.eldatia.mintsoftwms.pickers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.FullScreenMessageActivity;
import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.bases.PickerActivityBase;
import com.eldatia.mintsoftwms.oms.CartonBarcode;
import com.eldatia.mintsoftwms.oms.PickingBreakdown;
import com.eldatia.mintsoftwms.oms.ReBinningStage;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.eldatia.mintsoftwms.voice.VoiceManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each scan is handled by the current stage. The API calls run asynchronously, and their callbacks
 * choose the next stage, so a stage change can happen after handleBarcode has already returned.
 */
public class ReBinningPickerActivity extends PickerActivityBase {
    private final String TAG = "ReBinningPickerActivity";
    /**
     * Parsed from the launching intent and formatted into every batch-level API path. It stays
     * null if the extra does not parse.
     */
    private Integer BATCH_ID;

    // Object variables start
    private ReBinningStage reBinningStage = ReBinningStage.SCAN_PICKING_TOTE;
    /**
     * Order id to tote barcode. It is filled from the breakdown rows, from the tote map response,
     * and when a slot tote is assigned. The push-through confirmation scan is checked against it.
     */
    private final Map<Integer, String> ToteMap = new HashMap<>();
    /**
     * Order id to slot barcode. It is filled from the slot map response and by assignSlotToOrder,
     * and an entry is removed once its order is marked re-binned.
     */
    private final Map<Integer, String> SlotMap = new HashMap<>();
    /**
     * Breakdown rows for the whole batch. Their Quantity fields are decreased locally as units are
     * scanned, and the remaining counts decide when an order or the batch is done.
     */
    private List<PickingBreakdown> orderContents;
    /**
     * The breakdown row matched by the last product scan. The slot, tote and pick-update steps
     * read its OrderId and OrderItemId.
     */
    private PickingBreakdown thisProduct;
    /**
     * Barcodes accepted in the SCAN_PICKING_TOTE stage. This stays null until the totes response
     * arrives.
     */
    private List<String> PickTowerTotes;
    /**
     * Slot barcode that the SCAN_PRODUCT stage expects when the scanned product's order already
     * has a tote. SCAN_SLOT compares the next scan against it.
     */
    private String expectingSlotScan;
    /**
     * Units taken by the last product scan. It is 1 for a plain barcode, or the carton quantity
     * when a carton barcode matched.
     */
    private int scanQuantity;
    private String productBarcode;

    // Shared Preferences
    private SharedPreferences sharedPreferences;

    // Object variables end

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwner(TAG);
        setUpMenu();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        final Intent intent = getIntent();
        try {
            // A missing or non-numeric extra throws NumberFormatException and is reported through
            // handleError. Integer.parseInt(null) also throws NumberFormatException, so a missing
            // extra takes the same path.
            BATCH_ID = Integer.parseInt(intent.getStringExtra(getString(R.string.batch_id_tag)));
        } catch (NumberFormatException e) {
            handleError("Invalid batch ID");
        }

        scanningPromptFragment.resetDisplay("Scan a Picking Tote to Begin!", m_VOICE);

        // Get Order content
        new APITask(this, APITask.ApiMethod.GET, getAPIKey(),
                String.format(getString(R.string.api_get_batch_picking_breakdown), BATCH_ID),
                new TaskListener() {
                    @Override
                    public void onSuccess(final String result) {
                        showProgress(false);
                        handleGetBatchBreakdownResponse(result);
                    }

                    @Override
                    public void onError(final String errorMessage) {
                        handleError(errorMessage);
                    }
                }).execute((Void) null);

        // Loads the list of pick totes that the opening scan is validated against.
        new APITask(this, APITask.ApiMethod.GET, getAPIKey(),
                String.format(getString(R.string.api_GetTotesForBatch), BATCH_ID),
                new TaskListener() {
                    @Override
                    public void onSuccess(final String result) {
                        showProgress(false);
                        handleGetPickingTotesResponse(result);
                    }

                    @Override
                    public void onError(final String errorMessage) {
                        handleError(errorMessage);
                    }
                }).execute((Void) null);

        // Loads the saved order-to-tote assignments. These overwrite any tote taken from the
        // breakdown rows, whichever response arrives first.
        new APITask(this, APITask.ApiMethod.GET, getAPIKey(),
                String.format(getString(R.string.api_GetToteMap), BATCH_ID),
                new TaskListener() {
                    @Override
                    public void onSuccess(final String result) {
                        showProgress(false);
                        handleToteMapResponse(result);
                    }

                    @Override
                    public void onError(final String errorMessage) {
                        handleError(errorMessage);
                    }
                }).execute((Void) null);

        // Loads the saved order-to-slot assignments that are used for the "place item in slot"
        // prompts.
        new APITask(this, APITask.ApiMethod.GET, getAPIKey(),
                String.format(getString(R.string.api_GetSlotMap), BATCH_ID),
                new TaskListener() {
                    @Override
                    public void onSuccess(final String result) {
                        showProgress(false);
                        handleSlotMapResponse(result);
                    }

                    @Override
                    public void onError(final String errorMessage) {
                        handleError(errorMessage);
                    }
                }).execute((Void) null);
    }


    /**
     * Posts one scanned product (order item id, quantity, barcode) to the order's pick endpoint.
     * If the flag is true, which is the SCAN_SLOT path, a success clears the expected slot and
     * this callback chooses the next stage. If it is false, which is the SCAN_SLOT_TOTE path,
     * assignSlotToteToOrder's callback advances the stage, and this call only reports failures.
     */
    private void sendBatchPickUpdate(final boolean clearSlotAndHandleSuccess) {
        scanningPromptFragment.displaySuccess("Verifying...", false);
        // The row and quantity are captured now, so a failure restores exactly what this scan
        // took, even if thisProduct or scanQuantity change before the response arrives.
        final PickingBreakdown pickedProduct = thisProduct;
        final int pickedQuantity = scanQuantity;
        final APITask task = new APITask(this, APITask.ApiMethod.POST, getAPIKey(),
                String.format(getString(R.string.api_MarkBatchReBinItemPicked), thisProduct.OrderId),
                new TaskListener() {
                    @Override
                    public void onSuccess(final String result) {
                        if (clearSlotAndHandleSuccess) {
                            expectingSlotScan = null;
                        }

                        final Gson gson = new Gson();
                        final ToolkitResult toolkitResult = gson.fromJson(result, ToolkitResult.class);
                        if (toolkitResult.Success) {
                            if (clearSlotAndHandleSuccess) {
                                final String slotBarcode = SlotMap.get(thisProduct.OrderId);
                                // The scanned quantity was already subtracted, so "last" means no
                                // row of this order has units left. The operator is then asked to
                                // confirm push-through instead of scanning more product.
                                if (isLastItemInOrder()) {
                                    setReBinStage(ReBinningStage.SCAN_SLOT_CONFIRM_PUSH_THROUGH, true, slotBarcode);
                                } else {
                                    setReBinStage(ReBinningStage.SCAN_PRODUCT, false);
                                    scanningPromptFragment.displaySuccess("Place item in " + slotBarcode + " and scan next product.", m_VOICE);
                                }
                            }
                        } else {
                            Log.e(TAG, "Batch Pick Update Result:" + toolkitResult.Message);
                            Toast.makeText(getApplicationContext(), "Unable to mark item as picked - " + toolkitResult.Message, Toast.LENGTH_LONG).show();
                            // Back to product scanning. The quantity subtracted for this scan is
                            // added back, so the unit is scanned and posted again.
                            pickedProduct.Quantity += pickedQuantity;
                            setReBinStage(ReBinningStage.SCAN_PRODUCT, true);
                        }
                    }

                    @Override
                    public void onError(final String errorMessage) {
                        Log.e(TAG, "Unable to mark item as picked, error sending communicating with API.");
                        Toast.makeText(getApplicationContext(), "Unable to mark item as picked", Toast.LENGTH_LONG).show();
                        // A transport error is handled like a rejected result: the units go back
                        // on the row and the operator rescans the product.
                        pickedProduct.Quantity += pickedQuantity;
                        setReBinStage(ReBinningStage.SCAN_PRODUCT, true);
                    }
                });
        task.addParams("orderItemId", String.valueOf(thisProduct.OrderItemId));
        task.addParams("quantity", String.valueOf(scanQuantity));
        task.addParams("barcode", productBarcode);
        task.execute((Void) null);
    }


    /**
     * Parses the batch breakdown into orderContents and seeds ToteMap from rows that carry a
     * non-empty Tote. An empty array ends the activity with the "no items" error.
     */
    private void handleGetBatchBreakdownResponse(final String jsonString) {
        try {

            final Gson gson = new Gson();
            orderContents = Arrays.asList(gson.fromJson(jsonString, PickingBreakdown[].class));
            if (orderContents.isEmpty()) {
                handleError(String.format(getString(R.string.batch_picker_no_items), BATCH_ID));
            } else {
                for (final PickingBreakdown pickingBreakdown : orderContents) {
                    if (pickingBreakdown.Tote != null && !pickingBreakdown.Tote.isEmpty()) {
                        // Only the first tote seen for each order is kept. An entry already put
                        // there by handleToteMapResponse is not replaced.
                        if (!ToteMap.containsKey(pickingBreakdown.OrderId)) {
                            ToteMap.put(pickingBreakdown.OrderId, pickingBreakdown.Tote);
                        }
                    }
                }
            }
        } catch (final Exception e) {
            handleError(e.getMessage());
            Log.e(TAG, String.format("handleGetBatchBreakdownResponse JSONException: %s\n\n%s", jsonString, e.getMessage()));
        }
    }

    /**
     * Called when the push-through scan leaves no row in the batch with units remaining. On
     * success it opens the completion screen, and a failed or rejected result goes to handleError.
     */
    protected void finishBatchPick() {
        final APITask finishPickTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(),
                String.format(getString(R.string.api_mark_batch_picked), BATCH_ID),
                new TaskListener() {
                    @Override
                    public void onSuccess(final String result) {
                        final Gson gson = new Gson();
                        final ToolkitResult toolkitResult = gson.fromJson(result, ToolkitResult.class);
                        if (toolkitResult.Success) {
                            handleSuccessfulFinishBatchPick(getString(R.string.batch_completely_finished_message));
                        } else {
                            handleError(toolkitResult.Message);
                        }
                    }

                    @Override
                    public void onError(final String errorMessage) {
                        handleError(errorMessage);
                    }
                });
        finishPickTask.execute((Void) null);
    }

    /**
     * Speaks the message and replaces this activity with a full-screen message whose button leads
     * to the sub-batch list, named by class string.
     */
    protected void handleSuccessfulFinishBatchPick(final String message) {
        VoiceManager.getInstance().speak(message);
        final Intent intent = new Intent(this, FullScreenMessageActivity.class);
        intent.putExtra(getString(R.string.message_text_key), message);
        intent.putExtra(getString(R.string.button_activity_key),
                "com.eldatia.mintsoftwms.SubBatchListActivity");
        intent.putExtra(getString(R.string.button_text_key),
                getString(R.string.start_picking_new_batch_message));
        finish();
        startActivity(intent);
    }

    @Override
    public void handleBarcode(final String barcode, final Integer quantity) {
        try {
            switch (reBinningStage) {
                case SCAN_PICKING_TOTE:
                    // The tote is only checked for membership in the batch's tote list and is not
                    // stored. Any listed tote unlocks product scanning.
                    if (PickTowerTotes.contains(barcode)) {
                        setReBinStage(ReBinningStage.SCAN_PRODUCT, true);
                    } else {
                        scanningPromptFragment.displayError(getString(R.string.tote_not_on_batch), m_VOICE);
                    }
                    break;

                case SCAN_PRODUCT:
                    // The match state is reset before the search, so a non-null thisProduct after
                    // any loop iteration means that iteration matched.
                    thisProduct = null;
                    productBarcode = null;
                    scanQuantity = 1;

                    for (final PickingBreakdown productInOrder : orderContents) {
                        // Rows that are complete or already fully scanned are skipped. A product
                        // that appears in several orders is therefore matched to its first row
                        // that still has units.
                        if (productInOrder.Complete || productInOrder.Quantity <= 0) continue;

                        // Matching ignores case and the scan's surrounding spaces. The candidates
                        // are tried in this order: EAN, UPC, SKU, numeric ProductId, then carton
                        // barcodes.
                        final String barcodeLower = barcode.toLowerCase().trim();

                        if (barcodeLower.equals(getEAN(productInOrder).toLowerCase().trim())) {
                            thisProduct = productInOrder;
                        } else if (barcodeLower.equals(getUPC(productInOrder).toLowerCase().trim())) {
                            thisProduct = productInOrder;
                        } else if (barcodeLower.equals(getSKU(productInOrder).toLowerCase().trim())) {
                            thisProduct = productInOrder;
                        } else if (barcodeLower.equals(String.valueOf(productInOrder.ProductId))) {
                            thisProduct = productInOrder;
                        } else {
                            if (productInOrder.CartonBarcodes != null) {
                                // Carton barcodes are lowercased but not trimmed here. A scan
                                // equals a carton key only if the stored barcode has no
                                // surrounding spaces.
                                Map<String, Integer> cartonMap = new HashMap<String, Integer>();
                                for (final CartonBarcode cartonBarcode : productInOrder.CartonBarcodes) {
                                    if (cartonBarcode != null) {
                                        cartonMap.put(cartonBarcode.Barcode.toLowerCase(), cartonBarcode.Quantity);
                                    }
                                }

                                if (!cartonMap.isEmpty() && cartonMap.containsKey(barcodeLower)) {
                                    scanQuantity = cartonMap.get(barcodeLower);
                                    // A carton bigger than what is left is refused, e.g. a carton
                                    // of 6 against 4 remaining: its units are scanned instead.
                                    if (scanQuantity > productInOrder.Quantity) {
                                        scanningPromptFragment.displayError("Please break up carton!", m_VOICE);
                                        return;
                                    }
                                    thisProduct = productInOrder;
                                }
                            }
                        }

                        if (thisProduct != null) {
                            thisProduct = productInOrder;
                            productBarcode = barcode;
                            break;
                        }
                    }

                    if (thisProduct != null) {
                        loadProductSkuAndName(thisProduct);
                        final String orderTote = ToteMap.get(thisProduct.OrderId);
                        // The units are taken off the row as soon as the product is recognised.
                        // For example, Quantity 3 becomes 2 after a single scan, or 1 after a
                        // carton of 2, before any slot is scanned or the pick is posted.
                        thisProduct.Quantity = thisProduct.Quantity - scanQuantity;
                        // An order that already has a tote goes straight to slot confirmation. An
                        // order without one must first be given an empty slot and then a slot
                        // tote.
                        if (orderTote != null) {
                            final String slotBarcode = SlotMap.get(thisProduct.OrderId);
                            setReBinStage(ReBinningStage.SCAN_SLOT, false);
                            expectingSlotScan = slotBarcode;
                            scanningPromptFragment.displaySuccess(getString(R.string.place_item_in_slot_x, slotBarcode), m_VOICE);
                        } else {
                            setReBinStage(ReBinningStage.SCAN_EMPTY_SLOT, true);
                        }
                    } else {
                        loadProductSkuAndName(null);
                        scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_barcode), m_VOICE);
                    }
                    break;

                case SCAN_EMPTY_SLOT:
                    // The scanned barcode is sent as the new slot for the current product's order.
                    // On success, assignSlotToOrder records it in SlotMap and asks for a slot
                    // tote.
                    assignSlotToOrder(barcode, thisProduct.OrderId);
                    break;

                case SCAN_SLOT_TOTE:
                    // The tote assignment and the pick update are sent together and do not wait
                    // for each other. The tote callback decides the next stage, and a failed pick
                    // update sends the operator back to product scanning.
                    assignSlotToteToOrder(barcode, thisProduct.OrderId);
                    sendBatchPickUpdate(false);
                    break;

                case SCAN_SLOT:
                    // The comparison is exact and case-sensitive, unlike product matching.
                    if (expectingSlotScan.equals(barcode)) {
                        sendBatchPickUpdate(true);
                    } else {
                        scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_slot), m_VOICE);
                    }
                    break;

                case SCAN_SLOT_CONFIRM_PUSH_THROUGH:
                    // Push-through is confirmed by scanning the order's tote. The slot barcode was
                    // only shown in the prompt.
                    final String toteBarcode = ToteMap.get(thisProduct.OrderId);
                    if (toteBarcode != null && toteBarcode.equals(barcode)) {
                        // The re-bin call is not waited on. The loop below looks at the whole
                        // batch, not just this order, to choose between scanning more product and
                        // finishing.
                        markOrderAsReBinned(thisProduct.OrderId);

                        for (final PickingBreakdown order : orderContents) {
                            if (!order.Complete && order.Quantity > 0) {
                                loadProductSkuAndName(null);
                                setReBinStage(ReBinningStage.SCAN_PRODUCT, true);
                                return;
                            }
                        }
                        finishBatchPick();
                    } else {
                        scanningPromptFragment.displayError(getString(R.string.incorrect_barcode_scan_slot_tote_to_confirm_push_through), m_VOICE);
                    }
                    break;
            }
        } catch (Exception e) {
            scanningPromptFragment.displayError(e.getMessage());
        }
    }


    @Override
    public void handleUnpickable() {
    }

    /**
     * Stores the batch's pick tote barcodes. An empty list ends the activity with the "no totes"
     * error.
     */
    private void handleGetPickingTotesResponse(final String jsonString) {
        try {
            final Gson gson = new Gson();
            PickTowerTotes = Arrays.asList(gson.fromJson(jsonString, String[].class));
            if (PickTowerTotes.isEmpty()) {
                handleError(String.format(getString(R.string.batch_picker_no_totes), BATCH_ID));
            }
        } catch (Exception e) {
            handleError(e.getMessage());
            Log.e(TAG, String.format("handleGetPickingTotesResponse JSONException: %s\n\n%s", jsonString, e.getMessage()));
        }
    }

    /**
     * Adds each saved order-to-tote pair to ToteMap and overwrites existing keys. An empty array
     * changes nothing.
     */
    private void handleToteMapResponse(final String jsonString) {
        try {
            final Gson gson = new Gson();
            final List<MapEntity> toteMap = Arrays.asList(gson.fromJson(jsonString, MapEntity[].class));
            if (!toteMap.isEmpty()) {
                for (final MapEntity mapEntity : toteMap) {
                    ToteMap.put(mapEntity.OrderId, mapEntity.Value);
                }
            }
        } catch (Exception e) {
            handleError(e.getMessage());
            Log.e(TAG, String.format("handleToteMapResponse JSONException: %s\n\n%s", jsonString, e.getMessage()));
        }
    }

    /**
     * Adds each saved order-to-slot pair to SlotMap and overwrites existing keys. An empty array
     * changes nothing.
     */
    private void handleSlotMapResponse(final String jsonString) {
        try {
            final Gson gson = new Gson();
            final List<MapEntity> slotMap = Arrays.asList(gson.fromJson(jsonString, MapEntity[].class));
            if (!slotMap.isEmpty()) {
                for (final MapEntity mapEntity : slotMap) {
                    SlotMap.put(mapEntity.OrderId, mapEntity.Value);
                }
            }
        } catch (Exception e) {
            handleError(e.getMessage());
            Log.e(TAG, String.format("handleSlotMapResponse JSONException: %s\n\n%s", jsonString, e.getMessage()));
        }
    }


    /**
     * Passes an empty slot barcode. Only the SCAN_SLOT_CONFIRM_PUSH_THROUGH prompt formats that
     * argument.
     */
    private void setReBinStage(final ReBinningStage newStage, final boolean announceStage) {
        setReBinStage(newStage, announceStage, "");
    }

    /**
     * When announceStage is false, the stage changes silently, and the caller shows its own
     * prompt, such as "place item in slot X".
     */
    private void setReBinStage(ReBinningStage newStage, final boolean announceStage, final String slotBarcode) {
        if (announceStage) {
            switch (newStage) {
                case SCAN_PICKING_TOTE:
                    scanningPromptFragment.displaySuccess(getString(R.string.scan_picking_tower_tote), m_VOICE);
                    break;
                case SCAN_PRODUCT:
                    // Clears the product details shown for the previous scan before asking for the
                    // next product.
                    loadProductSkuAndName(null);
                    scanningPromptFragment.displaySuccess(getString(R.string.scan_product_barcode), m_VOICE);
                    break;
                case SCAN_EMPTY_SLOT:
                    scanningPromptFragment.displaySuccess(getString(R.string.place_item_in_empty_slot), m_VOICE);
                    break;
                case SCAN_SLOT_TOTE:
                    scanningPromptFragment.displaySuccess(getString(R.string.scan_slot_tote), m_VOICE);
                    break;
                case SCAN_SLOT:
                    scanningPromptFragment.displaySuccess(getString(R.string.scan_slot), m_VOICE);
                    break;
                case SCAN_SLOT_CONFIRM_PUSH_THROUGH:
                    scanningPromptFragment.displaySuccess(String.format(getString(R.string.correct_barcode_scan_slot_tote_to_confirm_push_through), slotBarcode), m_VOICE);
                    break;
            }
        }
        // The stage is set after the prompt, so the next scan is handled by the new stage.
        reBinningStage = newStage;
    }

    /**
     * Asks the server to assign the scanned slot to the order, with the slot barcode as a
     * parameter. Only a successful result records it locally and moves on to the slot tote scan. A
     * failure leaves the stage at SCAN_EMPTY_SLOT, so the operator can scan another slot.
     */
    private void assignSlotToOrder(final String slotBarcode, final int orderId) {
        final APITask task = new APITask(this, APITask.ApiMethod.GET, getAPIKey(),
                String.format(getString(R.string.api_AssignSlotToOrder), orderId),
                new TaskListener() {
                    @Override
                    public void onSuccess(final String result) {
                        showProgress(false);
                        final Gson gson = new Gson();
                        final ToolkitResult toolkitResult = gson.fromJson(result, ToolkitResult.class);
                        if (toolkitResult.Success) {
                            SlotMap.put(orderId, slotBarcode);
                            setReBinStage(ReBinningStage.SCAN_SLOT_TOTE, true);
                        } else {
                            scanningPromptFragment.displayError(toolkitResult.Message, m_VOICE);
                        }
                    }

                    @Override
                    public void onError(final String errorMessage) {
                        scanningPromptFragment.displayError(errorMessage, m_VOICE);
                    }
                });
        task.addParams("slotBarcode", slotBarcode);
        task.execute((Void) null);
    }

    /**
     * Returns false if any row of the current product's order is still incomplete with units left.
     * For example, if an order has one row with Quantity 2, the first scan leaves 1 (false) and
     * the second leaves 0 (true).
     */
    private boolean isLastItemInOrder() {
        for (final PickingBreakdown pickingBreakdown : orderContents) {
            if (pickingBreakdown.OrderId.equals(thisProduct.OrderId) && !pickingBreakdown.Complete && pickingBreakdown.Quantity > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Posts the scanned slot tote for the order. On success it records the tote in ToteMap, so
     * later products of this order skip the empty-slot steps, then it either asks for push-through
     * confirmation or returns to product scanning.
     */
    private void assignSlotToteToOrder(final String toteBarcode, final int orderId) {
        final APITask task = new APITask(this, APITask.ApiMethod.POST, getAPIKey(),
                String.format(getString(R.string.api_assign_tote), orderId),
                new TaskListener() {
                    @Override
                    public void onSuccess(final String result) {
                        showProgress(false);
                        final Gson gson = new Gson();
                        final ToolkitResult toolkitResult = gson.fromJson(result, ToolkitResult.class);
                        if (toolkitResult.Success) {
                            ToteMap.put(orderId, toteBarcode);
                            final String slotBarcode = SlotMap.get(orderId);
                            if (isLastItemInOrder()) {
                                setReBinStage(ReBinningStage.SCAN_SLOT_CONFIRM_PUSH_THROUGH, true, slotBarcode);
                            } else {
                                setReBinStage(ReBinningStage.SCAN_PRODUCT, false);
                                scanningPromptFragment.displaySuccess("Place item in " + slotBarcode + " and scan next product.", m_VOICE);
                            }
                        } else {
                            scanningPromptFragment.displayError(toolkitResult.Message, m_VOICE);
                        }
                    }

                    @Override
                    public void onError(final String errorMessage) {
                        scanningPromptFragment.displayError(errorMessage, m_VOICE);
                    }
                });
        // The parameter key is capitalised here, unlike the other requests' keys.
        task.addParams("ToteBarcode", toteBarcode);
        task.execute((Void) null);
    }

    /**
     * Tells the server the order is re-binned. On success the order's slot is dropped from
     * SlotMap, and a rejected result only shows a toast without changing the stage.
     */
    private void markOrderAsReBinned(final int orderId) {
        final APITask task = new APITask(this, APITask.ApiMethod.GET, getAPIKey(),
                String.format(getString(R.string.api_MarkReBinned), orderId),
                new TaskListener() {
                    @Override
                    public void onSuccess(final String result) {
                        showProgress(false);
                        final Gson gson = new Gson();
                        final ToolkitResult toolkitResult = gson.fromJson(result, ToolkitResult.class);
                        if (toolkitResult.Success) {
                            SlotMap.remove(orderId);
                        } else {
                            Toast.makeText(getApplicationContext(), "Unable to mark item as rebinned - " + toolkitResult.Message, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(final String errorMessage) {
                        scanningPromptFragment.displayError(errorMessage, m_VOICE);
                    }
                });
        task.execute((Void) null);
    }


    /**
     * Null barcode fields become "" so that toLowerCase in the matching loop never runs on null.
     */
    private String getUPC(final PickingBreakdown pickingBreakdown) {
        return (pickingBreakdown.UPC != null) ? pickingBreakdown.UPC : "";
    }

    private String getEAN(final PickingBreakdown pickingBreakdown) {
        return (pickingBreakdown.EAN != null ? pickingBreakdown.EAN : "");
    }

    private String getSKU(final PickingBreakdown pickingBreakdown) {
        return (pickingBreakdown.SKU != null ? pickingBreakdown.SKU : "");
    }

    /**
     * Gson target for both the tote map and slot map responses. Value holds a tote barcode or a
     * slot barcode, depending on which endpoint produced it.
     */
    public static class MapEntity {
        public Integer OrderId;
        public String Value;
    }

}
