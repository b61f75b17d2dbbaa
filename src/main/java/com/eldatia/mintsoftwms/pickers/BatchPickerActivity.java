/*
 * Drives a batch pick screen. It loads the batch's picking breakdown, then walks its lines in
 * order and skips those already flagged Complete. The picker scans a location and then a product,
 * and each accepted scan adds to the current line's count. When the count reaches the line's
 * quantity, the pick is posted either after a print (automatic or chosen at the Yes/No prompt) or
 * directly if the prompt is declined. Only a successful post loads the next line, so ORDER_ID,
 * ORDER_DOCUMENT_ID and the newest entry in the picked-items list stay tied to the line on screen
 * until then.
 */
package com.eldatia.mintsoftwms.pickers;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.eldatia.mintsoftwms.FullScreenMessageActivity;
import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.bases.PickerActivityBase;
import com.eldatia.mintsoftwms.factory.PrinterFactory;
import com.eldatia.mintsoftwms.oms.NewOrderComment;
import com.eldatia.mintsoftwms.oms.OrderDocument;
import com.eldatia.mintsoftwms.oms.PickedItem;
import com.eldatia.mintsoftwms.oms.PickingBreakdown;
import com.eldatia.mintsoftwms.oms.PickingStage;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.eldatia.mintsoftwms.voice.VoiceManager;

import java.util.Arrays;
import java.util.List;

/**
 * Picks a batch one breakdown line at a time. Each finished line is confirmed by printing that
 * order's document (unless the print prompt is declined) and then posting the pick, and the batch
 * is marked picked only if no line was skipped.
 */
public class BatchPickerActivity extends PickerActivityBase {

    /**
     * Also passed to setOwner, so it serves as both the owner name and the log tag.
     */
    private String TAG = "BatchPickerActivity";

    private SharedPreferences sharedPreferences;
    private FloatingActionButton floatingActionButton;
    private FloatingActionButton manuallyVerifyFloatingActionButton;
    private AlertDialog manuallyVerifyDialog;
    /**
     * Parsed from the intent in onCreate and used in the breakdown and batch-picked URLs.
     */
    private Integer BATCH_ID;
    /**
     * Copied from each loaded breakdown line; the manual print, comments, document fetch and pick
     * post all read ORDER_ID and ORDER_DOCUMENT_ID, and only loadBatchItem changes them.
     */
    private Integer ORDER_ID;
    private Integer ORDER_DOCUMENT_ID;
    private List<PickingBreakdown> orderContents;
    /**
     * Starts at -1 because loadBatchItem increments before reading, so the first call looks at
     * index 0.
     */
    private int currentOrderItemIndex = -1;
    private DialogInterface.OnClickListener dialogOnClickListener;
    private AlertDialog.Builder dialogBuilder;
    private APITask mMarkBatchItemPicked;
    /**
     * Set only by handleUnpickable and never cleared, so one skip is enough for finishPick to
     * leave the batch unmarked.
     */
    private Boolean hasSkippedItem = false;
    /**
     * Read once in onCreate, so a changed preference takes effect only on a newly created screen.
     */
    private Boolean shouldAutoPrint = false;
    /**
     * Set when a line's quantity is reached and cleared when the next line loads. While set, every
     * product scan is rejected as a duplicate, whether or not the barcode matches.
     */
    private Boolean printingInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setOwner(TAG);
        setUpMenu();

        floatingActionButton = findViewById(R.id.order_picker_fab);
        floatingActionButton.setVisibility(View.VISIBLE);
        manuallyVerifyFloatingActionButton = findViewById(R.id.order_picker_override);
        manuallyVerifyFloatingActionButton.setVisibility(View.VISIBLE);

        //Grab our sharedprefs for checking if the auto print is enabled.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        shouldAutoPrint = sharedPreferences.getBoolean(getString(R.string.auto_print_labels_on_scan_key), false);


        final Intent intent = getIntent();
        try {
            // A missing or non-numeric extra makes parseInt throw NumberFormatException, which is
            // reported through handleError while BATCH_ID stays null.
            BATCH_ID = Integer.parseInt(intent.getStringExtra(getString(R.string.batch_id_tag)));
        } catch (NumberFormatException e){
            handleError("Invalid batch ID");
        }

        if (floatingActionButton != null) {
            floatingActionButton.setOnClickListener((View view) -> {
                Log.i(TAG, "Printing label");


                try {
                    // Records the manual reprint as an admin comment on the current order, with
                    // the expected barcode and the newest picked item as JSON; a failure here is
                    // only logged, so the print below still runs.
                    NewOrderComment comment = new NewOrderComment();
                    PickedItem lastPickedItem = getLastPickedItem();
                    Gson gson = new Gson();
                    String jsonString = gson.toJson(lastPickedItem);
                    comment.Comment = "Manual Print Requested for Order Document ID:" + ORDER_DOCUMENT_ID + " Expected Barcode:" + getCurrentEAN() + " Json:" + jsonString;
                    comment.Admin = true;
                    AddOrderComment(ORDER_ID,comment);
                } catch ( Exception e) {
                    Log.e(TAG, "Unable to Add Order Comment:" + e.getMessage());
                }

                // Passing false prints without posting the pick, so a reprint cannot count the
                // line a second time.
                downloadOrderDocumentAndPrint(false);
            });
        }

        manuallyVerifyDialog = new AlertDialog.Builder(BatchPickerActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Manually Override Barcode Verification")
                .setMessage("Are you sure you want to override this pick?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try
                        {
                            // The override goes through setLastPickedItemManual and then posts the
                            // pick directly, with no print, advancing the line the same way a
                            // normal pick does.
                            setLastPickedItemManual();
                            // Tell the server we picked this item.
                            sendBatchPickUpdate();
                        } catch ( Exception ex) {
                            // Failures of the manual override are ignored.
                        }

                    }
                }).setNegativeButton("No", null).create();

        if (manuallyVerifyFloatingActionButton != null) {
            manuallyVerifyFloatingActionButton.setOnClickListener((View view) -> {
                Log.i(TAG, "Manually Verfying Item");
                manuallyVerifyDialog.show();
            });
        }

        // Answer to the print prompt: Yes prints and then posts the pick, No posts it without
        // printing.
        dialogOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        downloadOrderDocumentAndPrint(true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        sendBatchPickUpdate();
                        break;
                }
            }
        };
        // Kept as a builder, so each finished line calls show() on it, which creates a fresh
        // dialog every time.
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.batch_picker_confirm_print_message).setPositiveButton("Yes", dialogOnClickListener)
                .setNegativeButton("No", dialogOnClickListener);

        // Fetches the batch breakdown; on success the progress indicator is hidden and the JSON
        // goes to handleSearchResults, which loads the first incomplete line.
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
     * Fetches the document for the current ORDER_ID and ORDER_DOCUMENT_ID and prints it;
     * MarkPicked decides whether a successful print goes on to post the pick. A fetch error goes
     * to handleError and posts nothing.
     */
    private void downloadOrderDocumentAndPrint(boolean MarkPicked){
        APITask orderDocumentTask = new APITask(this, APITask.ApiMethod.GET, getAPIKey(),
                String.format(getString(R.string.api_get_order_document), ORDER_ID, ORDER_DOCUMENT_ID), new TaskListener() {
            @Override
            public void onSuccess(String result) {
                OrderDocument orderDocument = new Gson().fromJson(result, OrderDocument.class);
                handlePrintOrderDoc(orderDocument, MarkPicked);
            }

            @Override
            public void onError(String error) {
                handleError(error);
            }
        });
        orderDocumentTask.execute((Void) null);
    }

    /**
     * Posts the newest picked item, the one loadBatchItem added for the current line, against the
     * current order. Only when the result reports Success does the picked count grow by that
     * item's Quantity and the next line load. A failed result or a transport error leaves the line
     * loaded with printingInProgress still set, so further product scans for it are refused.
     */
    private void sendBatchPickUpdate() {
        PickedItem itemToPick = getPickedItems().get(getPickedItems().size() - 1);
        Gson gson = new Gson();
        String json = gson.toJson(itemToPick);
        mMarkBatchItemPicked = new APITask(this, APITask.ApiMethod.POST, getAPIKey(),
                String.format(getString(R.string.api_mark_batch_item_picked), ORDER_ID), json, new TaskListener() {
            @Override
            public void onSuccess(String result) {
                ToolkitResult toolkitResult = new Gson().fromJson(result, ToolkitResult.class);
                if (toolkitResult.Success) {
                    setPickedCount(getPickedCount() + itemToPick.Quantity);
                    loadBatchItem();
                } else {
                    Log.e(TAG, "Batch Pick Update Result:" + toolkitResult.Message);
                    Toast.makeText(getApplicationContext(), "Unable to mark item as picked - " + toolkitResult.Message, Toast.LENGTH_LONG).show();
                    scanningPromptFragment.displayError("Pick Update Failed - Check Order!");
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Unable to mark item as picked, error sending communicating with API.");
                Toast.makeText(getApplicationContext(), "Unable to mark item as picked", Toast.LENGTH_LONG).show();
            }
        });
        mMarkBatchItemPicked.execute((Void)null);
    }

    /**
     * Hands the document to the printer task from PrinterFactory. A print error only logs and
     * shows a toast, so even with MarkPicked set the pick is not posted and the line stays
     * current.
     */
    private void handlePrintOrderDoc(OrderDocument orderDocument, final boolean MarkPicked) {

        PrinterFactory.getPrinterTask(BatchPickerActivity.this, orderDocument, new TaskListener() {
            @Override
            public void onSuccess(String result) {
                if ( MarkPicked) {
                    // Tell the server we've picked this item.
                    sendBatchPickUpdate();
                }

            }

            @Override
            public void onError(String error) {
                Log.e(TAG, String.format("OrderPickerActivity unable to print: %s", error));
                Toast.makeText(getApplicationContext(), "Unable to print", Toast.LENGTH_LONG).show();
            }
        }).execute();

    }

    /**
     * Moves to the next line whose Complete flag is false. Example: with lines [Complete, not
     * Complete] and the index at -1, index 0 is passed over and index 1 becomes current; once the
     * index passes the end, finishPick runs instead. Loading a line updates the order IDs, adds a
     * new picked item and clears printingInProgress so product scans are accepted again.
     */
    private void loadBatchItem() {
        do {

            currentOrderItemIndex++;
            if (currentOrderItemIndex >= orderContents.size()) {
                finishPick();
                return;
            } else {
                PickingBreakdown currentItem = orderContents.get(currentOrderItemIndex);
                if(!currentItem.Complete) {

                    ORDER_ID = currentItem.OrderId;
                    ORDER_DOCUMENT_ID = currentItem.OrderDocumentId;
                    scanningPromptFragment.resetDisplay();
                    addPickedItem(currentItem);
                    loadProduct(currentItem);
                    printingInProgress = false;
                    break;
                }
            }
        }while(true);
    }

    /**
     * Adds a scan's quantity to both the running count and the newest picked item. Example: a line
     * needing 6 with 4 picked, plus 3, gives 7, which is at least 6, so the line finishes; with 2
     * picked it gives 5 instead, and the quantity view is updated with 5 and 6.
     */
    private void updateItemsPicked(Integer cartonQuantity) {
        setItemsPicked(getItemsPicked() + cartonQuantity);
        // Update the last picked item by the QTY.
        PickedItem previousPickedItem = getPickedItems().get(getPickedItems().size() - 1);
        previousPickedItem.addPickedItem(cartonQuantity);
        // Do we still need more items?
        if (getItemsPicked() >= getItemQuantity()) {
            printingInProgress = true;
            if ( shouldAutoPrint){
                // Print the label and mark the item as picked.
                downloadOrderDocumentAndPrint(true);
            } else {
                // Finished this item, do we want to print out the next label?

                dialogBuilder.show();
            }
        } else {
            // no not yet, we are still looking for more.
            setQuantityView(getItemsPicked(), getItemQuantity());
        }
    }

    /**
     * Parses the breakdown JSON into a fixed-size list. An empty array is reported together with
     * the batch ID, and any exception thrown while parsing or loading the first line goes to
     * handleError and is logged with the raw response.
     */
    private void handleSearchResults(String result) {

        try {
            orderContents = Arrays.asList(new Gson().fromJson(result, PickingBreakdown[].class));
            if (orderContents.isEmpty()) {
                handleError(String.format(getString(R.string.batch_picker_no_items), BATCH_ID));
            } else {
                loadBatchItem();
            }
        } catch (Exception e) {
            handleError(e.getMessage());
            Log.e(TAG, String.format("handleSearchResults JSONException: %s\n\n%s", result, e.getMessage()));
        }
    }

    /**
     * Speaks the message, finishes this picker and opens a full-screen message whose button leads
     * to MainActivity for a new batch.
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
     * With a skipped line the batch is left unmarked and the partial message shows at once.
     * Otherwise the batch is posted as picked, and any successful response leads to the complete
     * message.
     */
    protected void finishPick() {
        if (hasSkippedItem) {
            handlePickSuccess(getString(R.string.batch_partially_finished_message));
        } else {
            APITask batchCompleteTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(),
                    String.format(getString(R.string.api_mark_batch_picked), BATCH_ID), new TaskListener() {
                        @Override
                        public void onSuccess(String result) {
                            handlePickSuccess(getString(R.string.batch_completely_finished_message));
                        }

                        @Override
                        public void onError(String error) {
                            handleError(error);
                        }
                    });
            batchCompleteTask.execute((Void) null);
        }
    }

    @Override
    public void handleBarcode(String barcode, Integer quantity) {
        try {
            switch (getPickingStage()) {
                case SCAN_LOCATION:
                    if (correctLocation(barcode)) {
                        setPickingStage(PickingStage.SCAN_PRODUCT, true, true);
                    } else {
                        scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location));
                    }
                    break;
                case SCAN_PRODUCT:
                    if (correctBarcode(barcode)) {
                        if(printingInProgress){
                            scanningPromptFragment.displayError(getString(R.string.order_picker_duplicate_scan_error));
                        }else {
                        if (isCartonTooBig()) {
                            scanningPromptFragment.displayError("Quantity of Scanned Carton is too big!");
                        } else {

                            scanningPromptFragment.displaySuccess();
                            updateItemsPicked(quantity * getLAST_CARTON_QTY());
                        }
                    }} else {
                        if(printingInProgress){
                            scanningPromptFragment.displayError(getString(R.string.order_picker_duplicate_scan_error));
                        } else {
                            scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_barcode));
                        }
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
        NewOrderComment comment = new NewOrderComment();
        PickedItem lastPickedItem = getLastPickedItem();
        Gson gson = new Gson();
        String jsonString = gson.toJson(lastPickedItem);
        comment.Comment = "Item Skipped! Expected Barcode:" + getCurrentEAN() + " Json:" + jsonString;
        comment.Admin = true;
        AddOrderComment(ORDER_ID,comment);
        loadBatchItem();
    }

}
