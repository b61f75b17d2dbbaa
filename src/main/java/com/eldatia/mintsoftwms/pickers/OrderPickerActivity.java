/*
 * Runs the picking of one order line by line, driven by barcode scans. onCreate reads the order id
 * and status from the intent and fetches the order's picking breakdown. handleSearchResults stores
 * the lines, and loadOrderItem walks them to the next incomplete one. handleBarcode then acts on
 * the current picking stage: assign a tote, check the location, count product scans, or confirm an
 * alternative location. Each finished line is posted to the server before the next line loads, and
 * a line can instead be skipped or moved to another location. When no lines remain,
 * finishPickingOrder opens a full-screen message whose wording depends on whether anything was
 * skipped.
 */
package com.eldatia.mintsoftwms.pickers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.eldatia.mintsoftwms.FullScreenMessageActivity;
import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.bases.PickerActivityBase;
import com.eldatia.mintsoftwms.enums.MenuAction;
import com.eldatia.mintsoftwms.enums.OrderStatus;
import com.eldatia.mintsoftwms.enums.OrderType;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.fragment.dialogs.MultiActionDialogFragment;
import com.eldatia.mintsoftwms.misc.StringWithId;
import com.eldatia.mintsoftwms.oms.NewOrderComment;
import com.eldatia.mintsoftwms.oms.PickedItem;
import com.eldatia.mintsoftwms.oms.PickingBreakdown;
import com.eldatia.mintsoftwms.oms.PickingStage;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.eldatia.mintsoftwms.voice.VoiceManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPickerActivity extends PickerActivityBase
{
    /**
     * Passed to setOwner and used as the tag for every log call in this class.
     */
    private final String TAG = "OrderPickerActivity";
    private APITask mAssignToteTask;
    private APITask mMarkItemPicked;
    private APITask mUnpickableTask;
    private APITask confirmAlternateLocationTask;

    /**
     * True when the intent status was PickStarted. While false, the first correct product scan
     * also sends the start-picking request.
     */
    private boolean pickStarted = false;
    /**
     * Parsed from a string extra and formatted into every order-level endpoint used here.
     */
    private Integer ORDER_ID;

    /**
     * Order lines in the order the server returned them; loadOrderItem walks them by
     * currentOrderItemIndex.
     */
    private List<PickingBreakdown> orderContents;
    private int currentOrderItemIndex = -1;

    /**
     * Taken from the first order line's Tote, or set from a scan in the SCAN_TOTE stage.
     */
    private String tote = "";

    /**
     * Set once the server accepts the first skip; stays true for the rest of this order.
     */
    private boolean hasSkippedItem = false;

    /**
     * Replaced by each alternative-location response. A scanned name or a dialog index is looked
     * up in this list.
     */
    private List<StringWithId> availableAlternativeLocations = new ArrayList<>();

    /**
     * Kept so a successful confirmation can dismiss the dialog, whether the location was chosen by
     * tap or by scan.
     */
    private MultiActionDialogFragment alternativeLocationsDialog = null;

    /**
     * The stage in effect before the alternatives dialog opened. It is restored on dismiss and
     * after each confirmation reply.
     */
    private PickingStage lastPickingStage;

    /**
     * Blocks further location scans while a confirmation request is outstanding, so one scan can't
     * send a second request.
     */
    private boolean confirmAlternateLocationTaskInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Sets the owner tag on the base class before the menu is built.
        this.setOwner(TAG);
        setUpMenu();

        final Intent intent = getIntent();
        try
        {
            // A non-numeric extra throws NumberFormatException, which shows the error and returns
            // before any fetch starts.
            ORDER_ID = Integer.parseInt(intent.getStringExtra(getString(R.string.order_id_tag)));
            pickStarted = intent.getStringExtra(getString(R.string.status)).equals(OrderStatus.PickStarted.toString());
        }
        catch (NumberFormatException e)
        {
            handleError("Invalid order ID");
            return;
        }

        // Looked up before the fetch, because the search and scan callbacks write to this prompt.
        scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(
                R.id.scanning_prompt_fragment);

        runSearchTask();
    }

    /**
     * Sends a GET for the order's picking breakdown. A success goes to handleSearchResults and an
     * error goes to handleError.
     */
    private void runSearchTask()
    {
        TaskListener searchFinishedListener = new TaskListener()
        {
            @Override
            public void onSuccess(String apiResponse)
            {
                OrderPickerActivity.this.showProgress(false);
                handleSearchResults(apiResponse);
            }

            @Override
            public void onError(String errorMessage)
            {
                handleError(errorMessage);
            }
        };

        APITask searchOrderTask = new APITask(this, APITask.ApiMethod.GET, this.getAPIKey(), String.format(
                this.getString(R.string.api_get_picking_breakdown_func), ORDER_ID), searchFinishedListener);
        this.showProgress(true);
        searchOrderTask.execute((Void) null);
    }


    /**
     * Chooses the action from the current picking stage. The message of any exception thrown
     * inside is shown on the prompt rather than propagated.
     */
    @Override
    public void handleBarcode(final String value, final Integer quantity)
    {

        try
        {
            switch (this.getPickingStage())
            {
                case SCAN_TOTE:
                    // The tote field is set right after the assign request is sent, before the
                    // server has accepted it.
                    this.assignTote(value);
                    tote = value;
                    break;

                case SCAN_PRODUCT:

                    if (this.correctBarcode(value))
                    {
                        // Kept so sendPickUpdate can replace the item's Barcode with the barcode
                        // actually scanned.
                        lastScannedProductBarcode = value;
                        scanningPromptFragment.displaySuccess("Barcode Scan Successful!");

                        // Only happens for an order not yet started. The request runs separately
                        // from the count update below, which happens at once.
                        if (!this.pickStarted)
                        {
                            TaskListener pickOrderStartedTaskListener = new TaskListener()
                            {
                                @Override
                                public void onSuccess(String apiResponse)
                                {
                                    OrderPickerActivity.this.handlePickStarted(apiResponse);
                                }

                                @Override
                                public void onError(String errorMessage)
                                {
                                    OrderPickerActivity.this.handleError(errorMessage);
                                }
                            };

                            APITask mStartPickTask = new APITask(this, APITask.ApiMethod.GET,
                                    this.getAPIKey(), String.format(
                                    this.getString(R.string.api_start_picking_func), ORDER_ID),
                                    pickOrderStartedTaskListener);
                            mStartPickTask.execute((Void) null);
                        }

                        // Each scan counts quantity times the last carton size. For example, 2
                        // scans of a 6-unit carton add 12 units.
                        updateItemsPicked(quantity * this.getLAST_CARTON_QTY());
                    }
                    else
                    {
                        if(!scanningPromptFragment.isDetached())
                        {
                            scanningPromptFragment.displayError(this.getString(R.string.scanning_incorrect_barcode));
                        }
                    }
                    break;

                case SCAN_LOCATION:
                    if (this.correctLocation(value))
                    {
                        // A matching location moves the stage on to product scanning.
                        this.setPickingStage(PickingStage.SCAN_PRODUCT, true, true);
                    }
                    else
                    {
                        scanningPromptFragment.displayError(this.getString(R.string.scanning_incorrect_location));
                    }
                    break;
                case CONFIRM_ALTERNATE_LOCATION:
                    // Scans are ignored while a confirmation is outstanding; the flag is cleared
                    // in both callbacks of that request.
                    if(confirmAlternateLocationTaskInProgress) break;

                    // Names are compared case-insensitively and the first match is confirmed. With
                    // no match a toast is shown and the stage stays the same.
                    for(StringWithId altLocation : availableAlternativeLocations)
                    {
                        if(altLocation.string.equalsIgnoreCase(value))
                        {
                            this.confirmAlternateLocation(altLocation);
                            return;
                        }
                    }

                    Toast.makeText(getApplicationContext(),
                            "Barcode did not match any suggested alternative locations",
                            Toast.LENGTH_LONG).show();
                    break;

                default:
                    break;
            }
        }
        catch (Exception e)
        {
            scanningPromptFragment.displayError(e.getMessage());
        }
    }

    @Override
    public MenuAction getSkipAction()
    {
        // Tells the base class which menu action counts as skipping the current item.
        return MenuAction.MarkItemUnpickable;
    }

    @Override
    public void handleUnpickable()
    {
        // The order of this list fixes the dialog indexes: 0 is skip and 1 is suggest
        // alternatives.
        final List<String> menuItems = Arrays.asList(
                getString(R.string.skip_product),
                getString(R.string.suggest_alternative_locations));

        MultiActionDialogFragment multiActionDialog = new MultiActionDialogFragment(getString(R.string.do_what_with_product), R.drawable.ic_remove_shopping_cart_black_24dp, menuItems, (dialog, which) -> {
            switch(which)
            {
                case 0:
                    skipProduct();
                    break;
                case 1:
                    suggestOtherProductLocations();
                    break;
                default:
                    Log.d(TAG, "Action has not been implemented");
            }
        });

        multiActionDialog.show(getSupportFragmentManager(), "unpickable_product_actions_dialog");
    }

    /**
     * Re-fetches the breakdown and starts again from the first line. Lines the server marks
     * Complete are passed over by loadOrderItem.
     */
    @Override
    public void reload()
    {
        currentOrderItemIndex = -1;
        runSearchTask();
    }

    private void skipProduct()
    {
        // The skipped mark is sent to the server until it has accepted one in this order; later
        // skips just add a comment and move on. The flag also chooses the partially finished
        // message at the end.
        if(!hasSkippedItem)
        {
            TaskListener skipProductListener = new TaskListener()
            {
                @Override
                public void onSuccess(final String apiResponse)
                {
                    showProgress(false);
                    ToolkitResult result = new Gson().fromJson(
                            apiResponse, ToolkitResult.class);

                    // When the server rejects the skip, the error is shown and the current line
                    // stays loaded.
                    if (result.Success)
                    {
                        hasSkippedItem = true;
                        AddOrderCommentAndLoadNextOrderItem();
                    }
                    else
                    {
                        scanningPromptFragment.displayError(result.Message);
                    }
                }

                @Override
                public void onError(final String error)
                {
                    scanningPromptFragment.displayError(error);
                }
            };

            mUnpickableTask = new APITask(this, APITask.ApiMethod.POST,
                    this.getAPIKey(), String.format(getString(R.string.api_mark_order_picking_skipped), ORDER_ID),
                    skipProductListener);

            mUnpickableTask.execute((Void) null);
        }
        else
        {
            AddOrderCommentAndLoadNextOrderItem();
        }
    }

    /**
     * Records the expected EAN and the JSON of the last picked item as an admin comment. It then
     * loads the next line without waiting for the comment request to finish.
     */
    private void AddOrderCommentAndLoadNextOrderItem()
    {
        NewOrderComment comment = new NewOrderComment();
        PickedItem pickedItem = getLastPickedItem();
        String jsonPickedItem = new Gson().toJson(pickedItem);
        comment.Comment = "Item Skipped! Expected Barcode:" + getCurrentEAN() + " Json:" + jsonPickedItem;
        comment.Admin = true;

        AddOrderComment(ORDER_ID, comment);
        loadOrderItem();
    }

    /**
     * POSTs the flagged location ids as the body and the current location id as a parameter. Any
     * returned locations are offered in a dialog that can be tapped or answered by a scan.
     */
    private void suggestOtherProductLocations()
    {
        TaskListener taskListener = new TaskListener()
        {
            @Override
            public void onSuccess(String apiResponse)
            {
                // A null response gets the same message as a request error.
                if(apiResponse == null) {
                    Toast.makeText(
                            OrderPickerActivity.this.getApplicationContext(),
                            "An error occurred while trying to find alternative locations. Please contact an admin if this persists",
                            Toast.LENGTH_LONG
                    ).show();
                }
                else
                {
                    // A TypeToken is needed so Gson can build a list of StringWithId from the
                    // generic type.
                    Type listType = new TypeToken<ArrayList<StringWithId>>(){}.getType();
                    availableAlternativeLocations = new Gson().fromJson(apiResponse,listType);

                    if(availableAlternativeLocations.isEmpty()) {
                        Toast.makeText(
                                OrderPickerActivity.this.getApplicationContext(),
                                "There are no alternative locations with enough stock for this item",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else
                    {
                        // Saved before the dialog's onShow switches the stage to
                        // CONFIRM_ALTERNATE_LOCATION, so onDismiss can put the stage back.
                        lastPickingStage = getPickingStage();
                        alternativeLocationsDialog = new MultiActionDialogFragment(
                                getString(R.string.scan_or_select_new_location),
                                R.drawable.ic_add_location_black_24dp,
                                getAvailableLocationsStringList(availableAlternativeLocations),
                                new MultiActionDialogFragment.MultiActionDialogActionListener() {
                                    @Override
                                    public void handleActionSelected(DialogInterface dialog, int which) {
                                        // The dialog labels were built from this same list in
                                        // order, so which indexes straight into it.
                                        confirmAlternateLocation(availableAlternativeLocations.get(which));
                                    }

                                    @Override
                                    public void onShow() {
                                        setPickingStage(PickingStage.CONFIRM_ALTERNATE_LOCATION,false, false);
                                    }

                                    @Override
                                    public void onDismiss() {
                                        setPickingStage(lastPickingStage, false, false);
                                    }
                                });

                        alternativeLocationsDialog.show(getSupportFragmentManager(),"unpickable_product_actions_dialog");
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(
                        OrderPickerActivity.this.getApplicationContext(),
                        "An error occurred while trying to find alternative locations. Please contact an admin if this persists",
                        Toast.LENGTH_LONG
                ).show();
            }
        };

        APITask alernateLocationTask = new APITask(
                this,
                APITask.ApiMethod.POST,
                this.getAPIKey(),
                String.format(getString(R.string.api_get_alternate_locations),ORDER_ITEM_ID),
                new Gson().toJson(flaggedLocationIds),
                taskListener
        );

        alernateLocationTask.addParams("LocationId",getLocationIdStr());

        alernateLocationTask.execute();
    }

    /**
     * Keeps the input order so a dialog index maps back to the same StringWithId.
     */
    private List<String> getAvailableLocationsStringList(List<StringWithId> locations)
    {
        List<String> locationNames = new ArrayList<>();

        for(StringWithId location : locations)
        {
            locationNames.add(location.string);
        }

        return locationNames;
    }

    /**
     * Sets the in-progress flag, then POSTs the chosen ProductInLocationId for the current order
     * item. Both callbacks clear the flag and restore the saved stage.
     */
    private void confirmAlternateLocation(StringWithId stringAndId)
    {
        confirmAlternateLocationTaskInProgress = true;

        confirmAlternateLocationTask = new APITask(
                this,
                APITask.ApiMethod.POST,
                this.getAPIKey(),
                String.format(getString(R.string.api_confirm_alternative_location),ORDER_ITEM_ID),
                new TaskListener() {
                    @Override
                    public void onSuccess(String apiResponse) {

                        ToolkitResult result = new Gson().fromJson(
                                apiResponse,
                                ToolkitResult.class
                        );

                        confirmAlternateLocationTaskInProgress = false;
                        setPickingStage(lastPickingStage, false, false);

                        if(result.Success) {

                            // The current location is added once, so later suggestion requests
                            // include it in the flagged list.
                            if(!flaggedLocationIds.contains(LOCATION_ID))
                            {
                                flaggedLocationIds.add(LOCATION_ID);
                            }

                            if(alternativeLocationsDialog != null)
                            {
                                alternativeLocationsDialog.dismiss();
                            }

                            // Re-fetches the order so the line is loaded again with its new
                            // location.
                            reload();
                        }

                        // The server's message is shown whether or not the confirmation succeeded.
                        Toast.makeText(
                                getApplicationContext(),
                                result.Message,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        confirmAlternateLocationTaskInProgress = false;
                        setPickingStage(lastPickingStage, false, false);

                        Toast.makeText(
                            getApplicationContext(),
                            "Could not confirm Alternate Location. Please try again",
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
        );

        confirmAlternateLocationTask.addParams("ProductInLocationId",stringAndId.id.toString());
        confirmAlternateLocationTask.execute();
    }

    /**
     * POSTs the scanned barcode as ToteBarcode. On success it moves to the location or product
     * stage and speaks the pick; on rejection only an error is shown.
     */
    private void assignTote(String tote)
    {
        TaskListener assignToteListener = new TaskListener()
        {
            @Override
            public void onSuccess(final String apiResponse)
            {
                showProgress(false);
                final ToolkitResult result = new Gson().fromJson(apiResponse, ToolkitResult.class);
                if (result.Success)
                {
                    scanningPromptFragment.displaySuccess(result.Message);
                    setNextStageLocationOrProduct(true, false);
                    speakCurrentPick();
                }
                else
                {
                    scanningPromptFragment.displayError(result.Message);
                }
            }

            @Override
            public void onError(final String error)
            {
                scanningPromptFragment.displayError(
                        "Could not assign tote. Please try again.");
            }
        };

        this.mAssignToteTask = new APITask(this, APITask.ApiMethod.POST,
                this.getAPIKey(), String.format(getString(R.string.api_assign_tote), ORDER_ID),
                assignToteListener);

        mAssignToteTask.addParams("ToteBarcode", tote);
        mAssignToteTask.execute((Void) null);
    }

    /**
     * Adds the chunk to the count before sending anything. Reaching or passing the line quantity
     * sends the update. For example, needing 10 with 8 picked and a chunk of 2 gives 10 and sends
     * it; a total below 10 only refreshes the count.
     */
    private void updateItemsPicked(final Integer chunkSize)
    {
        this.updateItemsPickedQty(chunkSize);

        if (this.getItemsPicked() >= this.getItemQuantity())
        {
            sendPickUpdate(chunkSize);
        }
        else
        {
            this.setQuantityView(this.getItemsPicked(), this.getItemQuantity());
        }
    }

    /**
     * Uses the last picked-item record, which loadOrderItem added for the current line.
     */
    private void sendPickUpdate(int chunkSize)
    {
        PickedItem lastPickedItem = this.getPickedItems().get(this.getPickedItems().size() - 1);

        // Update barcode to be the actual barcode
        lastPickedItem.Barcode = lastScannedProductBarcode;

        String jsonPickedItem = new Gson().toJson(lastPickedItem);

        TaskListener markItemPickedListener = new TaskListener()
        {
            @Override
            public void onSuccess(final String apiResponse)
            {
                final ToolkitResult result = new Gson().fromJson(apiResponse, ToolkitResult.class);
                if (result.Success)
                {
                    OrderPickerActivity.this.loadOrderItem();
                }
                else
                {
                    // Takes the chunk back off the count so the scan can be repeated. The same
                    // rollback happens in onError.
                    OrderPickerActivity.this.updateItemsPickedQty(-chunkSize);
                    Log.e(TAG, "Batch Pick Update Result:" + result.Message);
                    Toast.makeText(
                            OrderPickerActivity.this.getApplicationContext(),
                            "Unable to mark item as picked - " + result.Message,
                            Toast.LENGTH_LONG).show();

                    scanningPromptFragment.displayError("Pick Update Failed - Check Order!");
                }
            }

            @Override
            public void onError(final String error)
            {
                OrderPickerActivity.this.updateItemsPickedQty(-chunkSize);
                Log.e(TAG, "Unable to mark item as picked, error sending communicating with API: " + error);
                Toast.makeText(
                        OrderPickerActivity.this.getApplicationContext(),
                        "Unable to mark item as picked",
                        Toast.LENGTH_LONG).show();
            }
        };
        mMarkItemPicked = new APITask(this, APITask.ApiMethod.POST,
                this.getAPIKey(), String.format(
                getString(R.string.api_mark_batch_item_picked), ORDER_ID),
                jsonPickedItem, markItemPickedListener);

        // Asks the server not to try despatch as part of this item update.
        mMarkItemPicked.addParams("AttemptDespatch", "false");
        mMarkItemPicked.execute((Void) null);
    }

    /**
     * Keeps the running count and the last picked item's own quantity in step; a negative chunk
     * rolls both back.
     */
    private void updateItemsPickedQty(final int chunkSize)
    {
        this.setItemsPicked(this.getItemsPicked() + chunkSize);
        (this.getPickedItems().get(this.getPickedItems().size() - 1)).addPickedItem(chunkSize);
    }

    /**
     * Moves on to the next order line that is not yet complete and loads it. If there are no
     * more lines to complete, the order is finished.
     */
    private void loadOrderItem()
    {
        // Get first item that hasn't been picked
        PickingBreakdown currentItem;
        // Passes over completed lines. For example, with lines [complete, incomplete] and the
        // index at -1, index 0 is passed and index 1 is loaded; running past the end finishes the
        // order.
        while (true)
        {
            if (++currentOrderItemIndex >= orderContents.size())
            {
                finishPickingOrder();
                return;
            }

            currentItem = orderContents.get(currentOrderItemIndex);

            // Reaching any line after the first means picking has begun, so no further
            // start-picking request is sent.
            if (!pickStarted && currentOrderItemIndex != 0)
            {
                pickStarted = true;
            }

            if (!currentItem.Complete)
            {
                break;
            }
        }

        this.scanningPromptFragment.resetDisplay();
        // Each loaded line adds a picked-item record; scans, skips and pick updates all act on
        // this newest record.
        this.addPickedItem(currentItem);

        this.loadProduct(currentItem);
    }

    private void handlePickStarted(final String apiOutput)
    {
        try
        {
            // Set before parsing, so even an unreadable response won't cause the start request to
            // be sent again.
            this.pickStarted = true;
            JSONObject resultJson = new JSONObject(apiOutput);
            // The toast appears only when Success reads as "true"; any other value is silent.
            if (resultJson.getString("Success").equals("true"))
            {
                Toast.makeText(
                        this.getApplicationContext(),
                        R.string.order_picker_pick_started,
                        Toast.LENGTH_SHORT).show();
            }
        }
        catch (JSONException e)
        {
            handleError(getResources().getString(R.string.error_unable_to_parse_json));
            Log.e(TAG, String.format("Unable to parse JSON: %s\n\n%s", apiOutput,
                    e.getMessage()));
        }
    }

    /**
     * Redirects user to FullScreenMessageActivity with the finished message.
     */
    private void finishPickingOrder()
    {
        String finishedMessage;

        // A skip accepted by the server at any point makes the finish message the partial one.
        if(hasSkippedItem){
            finishedMessage = getString(R.string.batch_partially_finished_message);
        }
        else
        {
            finishedMessage = getString(R.string.batch_completely_finished_message);
        }

        VoiceManager.getInstance().speak(finishedMessage);

        Intent fullScreenMessage = new Intent(this, FullScreenMessageActivity.class);
        fullScreenMessage.putExtra(getString(R.string.message_text_key), finishedMessage);
        fullScreenMessage.putExtra(getString(R.string.button_activity_key), "com.eldatia.mintsoftwms.OrderListActivity");
        fullScreenMessage.putExtra(getString(R.string.button_text_key),"Start new pick");
        fullScreenMessage.putExtra(getResources().getString(R.string.order_type_tag), OrderType.ORDER.getValue());

        // This activity is finished first and then the message screen is started with the new pick
        // button settings.
        this.finish();
        this.startActivity(fullScreenMessage);
    }

    private void handleSearchResults(String output)
    {
        // An empty body, or the literal text null, is treated as the order not being found.
        if (output == null || output.isEmpty() || output.equals("null"))
        {
            handleError(
                    "Unable to find Order! Are you scanning a valid Order Barcode ? If so contact support with Order ID");
            return;
        }

        // Parse order contents
        Gson gson = new Gson();
        PickingBreakdown[] orderContents;
        orderContents = gson.fromJson(output, PickingBreakdown[].class);

        this.orderContents = Arrays.asList(orderContents);

        if (this.orderContents.isEmpty())
        {
            handleError(String.format(
                    this.getString(R.string.order_picker_no_items), ORDER_ID));
            return;
        }

        // Only the first line's tote is used for the whole order.
        tote = this.orderContents.get(0).Tote;

        // The line is loaded before the tote check, so the SCAN_TOTE stage set below is the one in
        // effect when no tote is assigned.
        this.loadOrderItem();

        if (tote == null || tote.isEmpty())
        {
            this.setPickingStage(PickingStage.SCAN_TOTE, true, true);
        }
        else
        {
            // With a tote already assigned, the picker hears it and the stage set by loading the
            // line is kept.
            VoiceManager.getInstance().speak("Tote already assigned:" + tote);
        }
    }

    private void showProgress(boolean show)
    {

    }
}
