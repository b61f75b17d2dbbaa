/*
 * Abstract base for picking screens: it loads a PickingBreakdown into fields and views, checks
 * scanned barcodes against the current location, product codes and carton barcodes, and fetches
 * product details to fill an expandable list of label/value extras. It also builds the
 * manual-quantity keypad, the unpickable dialog and the flag-location dialog. Subclasses supply
 * handleBarcode and handleUnpickable, and can override reload, showProgress and getSkipAction.
 * onCreate must run before any load method because it finds the views and the scanning prompt
 * fragment. Scan checks, the keypad and carton limits all read the state that loadProduct sets,
 * and currentExtras builds up across product loads.
 */
package com.eldatia.mintsoftwms.bases;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.diegodobelo.expandingview.ExpandingItem;
import com.diegodobelo.expandingview.ExpandingList;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.Gson;
import com.eldatia.mintsoftwms.FullScreenMessageActivity;
import com.eldatia.mintsoftwms.KeypadDialog;
import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.enums.MenuAction;
import com.eldatia.mintsoftwms.exceptions.NotImplementedException;
import com.eldatia.mintsoftwms.fragment.LocationDialog;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.misc.ExtraInfo;
import com.eldatia.mintsoftwms.oms.CartonBarcode;
import com.eldatia.mintsoftwms.oms.MobilePickingType;
import com.eldatia.mintsoftwms.oms.NewOrderComment;
import com.eldatia.mintsoftwms.oms.PickedItem;
import com.eldatia.mintsoftwms.oms.PickingBreakdown;
import com.eldatia.mintsoftwms.oms.PickingStage;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.DownloadImageTask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.eldatia.mintsoftwms.voice.VoiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PickerActivityBase extends ScannerActivityBase {

    /**
     * Used as the log tag and passed to setOwner in onCreate; it is protected and not final, so a
     * subclass can assign its own value.
     */
    protected String TAG = PickerActivityBase.class.getSimpleName();

    //region Java Variables

    private boolean SCAN_LOCATION = false;

    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolBar;

    /**
     * These three are set by both load methods, cleared by loadProductSkuAndName(null), and read
     * by getProductInfo for the extras and by flagLocation for its OrderId parameter.
     */
    protected String currentOrderNumber = "";
    protected Integer currentOrderId = 0;
    protected String currentClient = "";

    /**
     * addPickedItem appends here, and setLastPickedItemManual, getLastPickedItem and the keypad
     * all work on the last element, so they need at least one prior addPickedItem or get(size - 1)
     * throws IndexOutOfBoundsException.
     */
    protected List<PickedItem> pickedItems = new ArrayList<>();
    /**
     * Only read in this class by the quantity keypad, which preselects it when nonzero; subclasses
     * keep it current through setPickedCount.
     */
    private Integer pickedCount = 0;
    /**
     * Required quantity for the current pick line, taken from breakdown.Quantity; it is the upper
     * bound for both keypad entry and carton scans.
     */
    private Integer itemQuantity = 0;
    private String expiryDate = "";
    private String serialNo = "";
    private String batchNo = "";
    /**
     * Reset to 0 by loadProduct and added to LAST_CARTON_QTY in isCartonTooBig.
     */
    private Integer itemsPicked = 0;
    private PickingStage pickingStage;
    /**
     * JSON keys read from the product-details response, each shown as an extra row under the same
     * label; filled in onCreate.
     */
    private List<String> descriptionLabels;

    /**
     * A value of 0 is treated as an unassigned location, so the flag dialog refuses to flag it.
     */
    protected Integer LOCATION_ID = 0;
    private Integer PRODUCT_ID = 0;
    private String LOCATION = "";
    private String PRODUCT_NAME = "";
    protected String lastScannedProductBarcode = "";
    private String currentEAN = "";
    private String currentUPC = "";
    private String currentSKU = "";
    /**
     * Label/value rows shown in the expanding list, kept unique by label; nothing here clears it,
     * so rows from an earlier product stay and get their values overwritten when the same label
     * arrives again.
     */
    private List<ExtraInfo> currentExtras = new ArrayList<>();
    protected Integer ORDER_ITEM_ID = 0;
    /**
     * Maps a lowercased carton barcode to the number of units in that carton; loadProduct rebuilds
     * it for each product.
     */
    private HashMap<String, Integer> CARTON_LOOKUP = new HashMap<>();
    /**
     * Units counted by the last matched scan: correctBarcode sets it to 1 for a plain product
     * match and to the carton quantity for a carton match.
     */
    private Integer LAST_CARTON_QTY = 1;

    /**
     * Sent as a JSON array by flagLocation; subclasses can read or seed it.
     */
    protected List<Integer> flaggedLocationIds = new ArrayList<>();

    //endregion Java Variables

    //region Android Views

    private TextView nameText;

    private ExpandingList expandingList;

    private ImageView qtyImageView;
    private ImageView locationImageView;
    private ImageView skuImageView;
    private ImageView toolbarImageView;

    private TextView skuText;
    private TextView locationText;
    private TextView expiryText;
    private TextView serialNoText;
    private TextView batchNoText;
    private TextView quantityText;

    private KeypadDialog mKeyPadDialog;

    private AlertDialog unpickableDialog;
    private AlertDialog flagLocationDialog;

    /**
     * Parsed from the launching intent in onCreate; sent with each flag request, and only Standard
     * triggers reload after a successful flag.
     */
    protected MobilePickingType currentMobilePickingType;

    private APITask mAddOrderCommentTask;

    //endregion Android Views

    //region Shared preference variables

    private Boolean shouldDownloadHeaderImage = false;

    //endregion Shared preference variables

    //region Getters and Setters

    protected void setToolbarImageView(ImageView toolbarImageView) {
        this.toolbarImageView = toolbarImageView;
    }


    public final List<PickedItem> getPickedItems() {
        return pickedItems;
    }

    public final Integer getPickedCount() {
        return pickedCount;
    }

    public void setPickedCount(Integer pickedCount) {
        this.pickedCount = pickedCount;
    }

    /**
     * Marks the last picked item as keyed in by hand by clearing its barcode and setting its
     * quantity to the full required quantity; pickedItems must not be empty.
     */
    public void setLastPickedItemManual() {
        pickedItems.get(pickedItems.size() - 1).Barcode = "";
        pickedItems.get(pickedItems.size() - 1).Quantity = getItemQuantity();
    }

    protected final PickedItem getLastPickedItem() {
        return pickedItems.get(pickedItems.size() - 1);
    }

    public final Integer getItemQuantity() {
        return itemQuantity;
    }

    public final Integer getItemsPicked() {
        return itemsPicked;
    }

    public final Integer getProductId() {
        return PRODUCT_ID;
    }

    public final String getProductIdStr() {
        return PRODUCT_ID.toString();
    }

    public final Integer getLocationId() {
        return LOCATION_ID;
    }

    public void setItemsPicked(Integer itemsPicked) {
        this.itemsPicked = itemsPicked;
    }

    public final Toolbar getToolbar(){
        return toolbar;
    }

    /**
     * These getters return an empty string instead of null, so the barcode comparisons below can
     * call toLowerCase safely.
     */
    public final String getCurrentLocation() {
        return (LOCATION != null) ? LOCATION : "";
    }

    public final String getCurrentEAN() {
        return (currentEAN != null) ? currentEAN : "";
    }

    public final String getCurrentUPC() {
        return (currentUPC != null) ? currentUPC : "";
    }

    public final String getCurrentSKU() {
        return (currentSKU != null) ? currentSKU : "";
    }

    public final String getLocationIdStr() {
        return LOCATION_ID.toString();
    }

    /**
     * The scan matches if its lowercased, trimmed text equals the numeric location id or the
     * location name after the same treatment; for example, " A-01 " becomes "a-01" and matches
     * location "A-01".
     */
    public final boolean correctLocation(String scannedBarcode) {
        String lowercaseBarcode = scannedBarcode.toLowerCase().trim();

        if (lowercaseBarcode.equals(getLocationIdStr())) {
            return true;
        }

        if (lowercaseBarcode.equals(getCurrentLocation().toLowerCase().trim())) {
            return true;
        }

        return false;
    }

    public final Integer getORDER_ITEM_ID() {
        return ORDER_ITEM_ID;
    }

    public final Integer getCurrentOrderId() {
        return currentOrderId;
    }

    public final Integer getLAST_CARTON_QTY() {
        return LAST_CARTON_QTY;
    }

    //endregion Getters and Setters

    protected void setExpandingList(ExpandingList expandingList){
        this.expandingList = expandingList;
    }

    protected void flagLocation(){
        // The local variable points to the same list object as flaggedLocationIds, so the add
        // below updates the field right away, before the server answers, and the later assignment
        // keeps that same reference.
        final List<Integer> newFlaggedLocationIds = flaggedLocationIds;

        if (!newFlaggedLocationIds.contains(LOCATION_ID)){
            newFlaggedLocationIds.add(LOCATION_ID);
        }

        Gson gson = new Gson();
        // The body is the whole list as a JSON array, for example [12, 40], not only the current
        // location.
        String newFlaggedLocationIdsString = gson.toJson(newFlaggedLocationIds);
        String urlString = String.format(getString(R.string.api_mark_flag_location), LOCATION_ID);

        // Runs asynchronously; the listener callbacks handle the result.
        APITask task = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), urlString, newFlaggedLocationIdsString, new TaskListener() {
            @Override
            public void onSuccess(String responseString) {
                showProgress(false);

                // The Toast shows the server message whether Success is true or false; a failed
                // result only skips the reload.
                ToolkitResult returnResult = new Gson().fromJson(responseString, ToolkitResult.class);
                flaggedLocationIds = newFlaggedLocationIds;
                if (returnResult.Success) {
                    // reload throws NotImplementedException unless the subclass overrides it, so
                    // Standard-type screens need that override.
                    if (currentMobilePickingType == MobilePickingType.Standard){
                        reload();
                    }
                }
                Toast.makeText(getApplicationContext(), returnResult.Message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        });

        task.addParams("OrderId", currentOrderId.toString());
        task.addParams("MobilePickingType", currentMobilePickingType.toString());

        task.execute((Void) null);
    }

    //region Carton Stuff

    /** Returns true if the given scannedBarcode matches the EAN, UPC, SKU or ID of this product,
     * or one of its CartonBarcode's.
     * Will throw an exception if the scanned carton quantity plus Items Picked is greater than Item Quantity  */
    public final boolean correctBarcode(String scannedBarcode) throws Exception {

        // Reset first so a plain EAN, UPC, SKU or id match counts as one unit, not the quantity of
        // a carton scanned earlier.
        LAST_CARTON_QTY = 1;

        // Trimming and lowercasing makes every comparison below ignore case and surrounding
        // whitespace.
        String lowercaseBarcode = scannedBarcode.toLowerCase().trim();

        // Check EAN
        if (lowercaseBarcode.equals(getCurrentEAN().toLowerCase().trim())) {
            return true;
        }

        // Check if Barcode is UPC of product
        if (lowercaseBarcode.equals(getCurrentUPC().toLowerCase().trim())) {
            return true;
        }

        // Check if Barcode is SKU of product
        if (lowercaseBarcode.equals(getCurrentSKU().toLowerCase().trim())) {
            return true;
        }

        // Check if Barcode is PRODUCT_ID of product
        if (lowercaseBarcode.equals(getProductIdStr())) {
            return true;
        }

        // Product codes are tried first, so a carton is used only when the scan matches none of
        // them; carton keys were lowercased in loadProduct but not trimmed.
        if (!CARTON_LOOKUP.isEmpty()) {

            if (CARTON_LOOKUP.containsKey(lowercaseBarcode)) {
                // Example: carton quantity 6, itemsPicked 4, itemQuantity 10 gives 10, which is
                // not more than 10, so the scan is accepted; with itemsPicked 5 it gives 11 and
                // throws.
                LAST_CARTON_QTY = CARTON_LOOKUP.get(lowercaseBarcode);
                if (isCartonTooBig()) {
                    throw new Exception("Quantity of Scanned Carton is too big!");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True when the last scan's units plus those already picked would go over the required
     * quantity; equality is allowed.
     */
    public Boolean isCartonTooBig() {
        if (getLAST_CARTON_QTY() + getItemsPicked() > getItemQuantity()) {
            return true;
        } else {
            return false;
        }
    }

    //endregion Carton Stuff

    /** Loads only the SKU and name of the given PickingBreakdown, or clears them when it is null. */
    protected void loadProductSkuAndName(PickingBreakdown breakdown) {

        // The null branch clears the order and product identity and redraws the list, but leaves
        // EAN, UPC, location and carton state as they were.
        if (breakdown == null) {
            currentClient = "";
            currentOrderNumber = "";
            currentOrderId = 0;
            currentSKU = "";
            PRODUCT_NAME = "";

            nameText.setText("");
            skuText.setText("");

            updateExpandingList(null);
        } else {
            Integer productId = breakdown.ProductId;

            currentSKU = breakdown.SKU;
            PRODUCT_NAME = breakdown.Name;
            currentClient = breakdown.Client;
            currentOrderNumber = breakdown.OrderNumber;
            currentOrderId = breakdown.OrderId;

            if (breakdown.Name != null && !breakdown.Name.isEmpty()) {
                nameText.setText(breakdown.Name);
            } else {
                nameText.setText(getString(R.string.order_picker_unknown_name));
            }

            nameText.setPadding(2, 2, 2, 2);

            skuText.setText("SKU: " + breakdown.SKU);
            skuText.setPadding(2, 2, 2, 2);

            // Starts the asynchronous product-details request that fills the extras and, if
            // enabled, the product image.
            getProductInfo(productId);
        }
    }

    /** Loads information for the given PickingBreakdown. */
    protected void loadProduct(PickingBreakdown breakdown) {

        // breakdown must not be null, because it is dereferenced at once; this method replaces all
        // pick state for the new line.
        Integer productId = breakdown.ProductId;

        currentEAN = breakdown.EAN;
        currentUPC = breakdown.UPC;
        currentSKU = breakdown.SKU;
        currentClient = breakdown.Client;
        currentOrderNumber = breakdown.OrderNumber;
        currentOrderId = breakdown.OrderId;

        // Counting restarts for every new line, which the carton and keypad checks rely on.
        itemsPicked = 0;
        itemQuantity = breakdown.Quantity;
        expiryDate = breakdown.ExpiryDate;
        serialNo = breakdown.SerialNo;
        batchNo = breakdown.BatchNo;
        PRODUCT_ID = breakdown.ProductId;
        LOCATION_ID = breakdown.LocationId;
        LOCATION = breakdown.Location;
        SCAN_LOCATION = breakdown.ScanLocation;
        PRODUCT_NAME = breakdown.Name;
        ORDER_ITEM_ID = breakdown.OrderItemId;

        locationText.setText(breakdown.Location);
        // Shows progress as 0 of the required quantity, using the order_picker_quantity format.
        setQuantityView(itemsPicked, itemQuantity);
        expiryText.setText(expiryDate);
        serialNoText.setText(serialNo);
        batchNoText.setText(batchNo);

        // set up cartons
        CARTON_LOOKUP = new HashMap<>();
        // Stays 0 until correctBarcode matches something and sets it.
        LAST_CARTON_QTY = 0;

        if (breakdown.CartonBarcodes != null) {

            for (CartonBarcode cartonBarcode : breakdown.CartonBarcodes) {

                if (cartonBarcode != null) {
                    // Keys are lowercased to match the lowercased scan; if two cartons share a
                    // barcode, the later one's quantity wins.
                    CARTON_LOOKUP.put(cartonBarcode.Barcode.toLowerCase(), cartonBarcode.Quantity);
                }
            }
        }

        if (breakdown.Name != null && !breakdown.Name.isEmpty()) {
            nameText.setText(breakdown.Name);
        } else {
            nameText.setText(getString(R.string.order_picker_unknown_name));
        }

        nameText.setPadding(2, 2, 2, 2);

        skuText.setText("SKU: " + breakdown.SKU);
        skuText.setPadding(2, 2, 2, 2);

        // Speaks a prompt such as "Location A-01. Pick 3 Widget" through VoiceManager.
        speakCurrentPick();

        getProductInfo(productId);

        // The prompt is shown without speaking, because the pick was just spoken above.
        setNextStageLocationOrProduct(true, false);
    }

    protected void setNextStageLocationOrProduct(boolean showSuccess, boolean speak){
        if (SCAN_LOCATION) {
            setPickingStage(PickingStage.SCAN_LOCATION, showSuccess, speak);
        }else{
            setPickingStage(PickingStage.SCAN_PRODUCT, showSuccess, speak);
        }
    }

    /**
     * The prompt text appears only when showSuccess is true and only for the three listed stages;
     * the stage is stored either way.
     */
    protected void setPickingStage(PickingStage stage, boolean showSuccess, boolean speak){
        if (showSuccess) {
            switch (stage) {
                case SCAN_PRODUCT:
                    scanningPromptFragment.displaySuccess("Scan Product Barcode", speak);
                    break;
                case SCAN_LOCATION:
                    scanningPromptFragment.displaySuccess("Scan Location Barcode", speak);
                    break;
                case SCAN_TOTE:
                    scanningPromptFragment.displaySuccess("Please Scan Tote", speak);
                    break;
            }
        }

        pickingStage = stage;
    }

    protected PickingStage getPickingStage(){
        return pickingStage;
    }

    /**
     * Built from LOCATION, itemQuantity and PRODUCT_NAME, which loadProduct sets, so it describes
     * the line loaded last.
     */
    protected String currentPickString() {
        return "Location " + LOCATION + ". Pick " + itemQuantity + " " + PRODUCT_NAME;
    }

    protected void speakCurrentPick() {
        VoiceManager.getInstance().speak(currentPickString());
    }

    /**
     * Adds a PickedItem for the given PickingBreakdown
     */
    protected void addPickedItem(PickingBreakdown breakdown) {

        // Updates only currentEAN and itemQuantity from the breakdown and appends an item with an
        // empty skip code; other pick state stays as it was.
        String skipCode = "";
        currentEAN = breakdown.EAN;
        itemQuantity = breakdown.Quantity;

        // Add new PickedItem
        pickedItems.add(new PickedItem(breakdown.ProductId, breakdown.Location, currentEAN, skipCode));
    }

    protected void setQuantityView(Integer qtyCompleted, Integer qtyTotal){
        quantityText.setText(String.format(getString(R.string.order_picker_quantity), qtyCompleted, qtyTotal));
    }

    /**
     * Directs to the FullScreenMessageActivity with a custom error message
     * @param message The error message to display
     */
    protected void handleError(String message) {
        // finish only marks this activity to close, so starting the message screen afterwards
        // still works, and the picker does not stay behind it.
        Intent intent = new Intent(this, FullScreenMessageActivity.class);
        intent.putExtra(getString(R.string.message_text_key), message);
        finish();
        startActivity(intent);
    }

    @Override
    public abstract void handleBarcode(String barcode, Integer quantity);

    public abstract void handleUnpickable();

    /**
     * The order-number row is added only when no row has that label, so an existing row keeps its
     * first value; the client row uses addOrUpdateExtra and so is refreshed.
     */
    protected void getProductInfo(Integer productId) {
        final APITask task = new APITask(this, APITask.ApiMethod.GET, getAPIKey(),
                String.format(getString(R.string.api_get_product_details_func), productId),
                new TaskListener() {
                    @Override
                    public void onSuccess(String responseString) {
                        try {
                            // get order number from pick item
                            ExtraInfo orderNoExtra = new ExtraInfo(getString(R.string.product_info_order_no_label), currentOrderNumber);
                            if (getIndexOfExistingExtra(orderNoExtra) == -1){
                                currentExtras.add(orderNoExtra);
                            }

                            // Add Client Name
                            addOrUpdateExtra(new ExtraInfo(getString(R.string.product_info_client_label), currentClient));

                            JSONObject obj = new JSONObject(responseString);

                            // set up extras

                            for (String label : descriptionLabels){
                                // getString throws JSONException when a label is missing from the
                                // response, which leads to handleError and closes this screen.
                                addOrUpdateExtra(new ExtraInfo(label, obj.getString(label)));
                            }

                            // Passing null redraws only what is already in currentExtras.
                            updateExpandingList(null);

                            // download image
                            if (shouldDownloadHeaderImage) {
                                String imageUrl = obj.getString(getString(R.string.api_product_info_image_url));
                                // The download is skipped when the server gives an empty value or
                                // the text "NULL" or "null".
                                if (!imageUrl.equals("NULL") && !imageUrl.equals("null") && (!imageUrl.isEmpty())) {
                                    new DownloadImageTask(skuImageView).execute(imageUrl);
                                }
                            }
                        } catch (JSONException jsonException) {
                            Log.e(TAG, String.format("getProductInfo: Unable to parse JSON: %s", jsonException.getMessage()));
                            handleError(getString(R.string.error_unable_to_parse_json));
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Errors are only logged, so the screen keeps its current extras and
                        // image.
                        Log.d(TAG, String.format("Received error when retrieving product information: %s", errorMessage));
                        return;
                    }
                });
        task.execute((Void)null);
    }

    /**
     * Posts the comment as JSON to the order-comment endpoint for orderId; the listener takes no
     * action on either outcome.
     */
    protected void AddOrderComment(Integer orderId, NewOrderComment newComment) {

        Gson gson = new Gson();
        String body = gson.toJson(newComment);

        mAddOrderCommentTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_add_order_comment), orderId), body, new TaskListener() {
            @Override
            public void onSuccess(String responseString) {

            }

            @Override
            public void onError(String errorMessage) {

            }
        });

        mAddOrderCommentTask.execute();
    }

    /**
     * Rebuilds the list as one expandable item; the given extras are merged into currentExtras
     * first, and then one sub-row is drawn for each entry.
     */
    protected void updateExpandingList(List<ExtraInfo> extras){
        expandingList.removeAllViews();
        final ExpandingItem newItem = expandingList.createNewItem(R.layout.collapsible_layout);
        newItem.setStateChangedListener(new ExpandingItem.OnItemStateChanged() {
            @Override
            public void itemCollapseStateChanged(boolean isExpanded) {
                // When top collapsing view changes state, bring the ">" to desired rotation
                ImageView imageView = (ImageView) newItem.findViewById(R.id.collapsible_header_icon);
                // Turns the header arrow 180 degrees when expanded and back to 0 when collapsed.
                int rotation = isExpanded ? 180 : 0;
                imageView.animate().rotation(rotation).start();
            }
        });

        if (extras != null){
            for (ExtraInfo extra : extras) {
                addOrUpdateExtra(extra);
            }
        }

        newItem.setIndicatorColorRes(R.color.colorPrimary);

        // The number of sub-items must match currentExtras.size() so that every index in the loop
        // has a view.
        newItem.createSubItems(currentExtras.size());
        for (int i = 0; i < currentExtras.size(); i++) {
            View view = newItem.getSubItemView(i);

            ((TextView) view.findViewById(R.id.collapsible_item_label)).setText(currentExtras.get(i).getLabel());
            ((TextView) view.findViewById(R.id.collapsible_item_main)).setText(currentExtras.get(i).getValue());
        }
    }

    /**
     * Matches rows on label only: a new label is appended, and an existing one keeps its place and
     * gets the new value.
     */
    private void addOrUpdateExtra(ExtraInfo extra){
        int index = getIndexOfExistingExtra(extra);
        if (index == -1){
            currentExtras.add(extra);
        } else {
            currentExtras.get(index).setValue(extra.getValue());
        }
    }

    /**
     * Linear search by label that returns the first matching index, or -1 when no row has that
     * label.
     */
    private int getIndexOfExistingExtra(ExtraInfo extra){
        for (int i = 0; i < currentExtras.size(); i++){
            if (currentExtras.get(i).getLabel().equals(extra.getLabel())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Does nothing here; flagLocation calls it, so a subclass can override it to hide a progress
     * indicator.
     */
    protected void showProgress(Boolean show){

    }

    /**
     * Read in onCreate to choose the unpickable dialog wording; a subclass returning anything else
     * gets the item-level text.
     */
    public MenuAction getSkipAction() {
        return MenuAction.MarkOrderUnpickable;
    }

    /**
     * Called after a successful flag on Standard picking; subclasses must override it or this
     * throws.
     */
    public void reload(){
        throw new NotImplementedException();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setOwner(TAG);

        setContentView(R.layout.activity_order_picker);

        Intent intent = getIntent();

        try {
            // valueOf needs the extra to exactly match a MobilePickingType constant name.
            currentMobilePickingType = MobilePickingType.valueOf(intent.getStringExtra(getString(R.string.mobile_picking_type)));
        } catch(NumberFormatException nfe){
            handleError("Invalid Mobile Picking Type");
        }

        // The voice flag decides whether keypad quantity errors are also spoken.
        m_VOICE = sharedPreferences.getBoolean(getString(R.string.voice_picking_pref_key), false);
        // These names must match keys in the product-details JSON, because getProductInfo reads
        // each one with getString.
        descriptionLabels = new ArrayList<>(Arrays.asList("Name", "Description", "Weight", "EAN"));

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        shouldDownloadHeaderImage = sharedPreferences.getBoolean(getString(R.string.product_image_download_pref_key), false);

        // The prompt fragment must be found here, because setPickingStage and the keypad errors
        // use it.
        scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);

        // Views must be bound before any load or list update, since those methods write to them
        // directly.
        findViews();

        mKeyPadDialog = new KeypadDialog(this, new KeypadDialog.KeypadDialogListener() {
            @Override
            public void cancelled() {
                // Do nothing
            }

            @Override
            public void selected(int quantity) {

                // Example with a required quantity of 10: entering 4 resets itemsPicked to 0,
                // marks the last picked item as manual and passes 4 to handleBarcode; entering 12
                // or 0 shows an error instead.
                if (quantity != 0) {
                    if (quantity <= getItemQuantity()) {
                        setItemsPicked(0);
                        getPickedItems().get(getPickedItems().size() - 1).setManual();
                        // Passes the product id as the barcode, which correctBarcode accepts as a
                        // product match.
                        handleBarcode(PRODUCT_ID.toString(), quantity);
                    } else {
                        String errorMsg = "Quantity: " + quantity + " is greater than required Quantity: " + getItemQuantity();
                        scanningPromptFragment.displayError(errorMsg, m_VOICE);
                    }
                } else {
                    String errorMsg = "Qty cannot be set to Zero!";
                    scanningPromptFragment.displayError(errorMsg);
                }
            }

            @Override
            public void customButton() {
                // Do nothing
            }
        });

        // Chooses between order-level and item-level wording for the unpickable dialog.
        final boolean markOrder = getSkipAction() == MenuAction.MarkOrderUnpickable;

        unpickableDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle((markOrder) ? "Mark Order As Unpickable?" : "Mark Item as Unpickable?")
                .setMessage((markOrder) ? "Are you sure you want to mark this order as unpickable?" : "Are you sure you want to mark this item as unpickable?" )
                .setPositiveButton("Confirm", (dialogInterface, i) -> {
                    try{
                        // Exceptions from the subclass handler are only printed, so the dialog
                        // closes either way.
                        handleUnpickable();
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        // Button colours are set in the show listener because getButton returns null until the
        // dialog has been shown.
        unpickableDialog.setOnShowListener(dialog -> {
                unpickableDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.RED);
                unpickableDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.GREEN);
        });


        flagLocationDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.alert_dark_frame)
                .setTitle("Flag Location")
                .setMessage("Are you sure you want to Flag this Location?")
                .setPositiveButton("Flag", (dialogInterface, i) -> {
                    try{
                        // A location id of 0 is treated as unassigned, so no flag request is sent.
                        if (LOCATION_ID != 0){
                            flagLocation();
                        } else{
                            Toast.makeText(getApplicationContext(), "Cannot flag UNASSIGNED location", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        // Do nothing
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        flagLocationDialog.setOnShowListener(dialog -> {
            flagLocationDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.RED);
            flagLocationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.GREEN);
        });

        // These account settings from ApiManager decide whether the location and quantity icons
        // respond to taps at all.
        if (ApiManager.getInstance().ViewAlternativeLocationsWhenPicking()) {
            locationImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    LocationDialog alertDialog = new LocationDialog();
                    alertDialog.setPRODUCT_ID(getProductId());
                    alertDialog.show(getFragmentManager(), "LocationDialog");
                }
            });
        }

        if (ApiManager.getInstance().ManuallyConfirmPickingQuantity()) {
            qtyImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    mKeyPadDialog.show();

                    // Preselects the running picked count on the keypad when there is one.
                    if (pickedCount != 0) {
                        mKeyPadDialog.setSelected(pickedCount);
                    }
                }
            });
        }
    }

    /**
     * onCreate does not call this, so subclasses must call it after the views are found, since it
     * needs the toolbar.
     */
    protected void setUpMenu(){
        // Inflate a menu to be displayed in the toolbar
        getToolbar().inflateMenu(R.menu.order_picker_menu);
        getToolbar().setOnMenuItemClickListener(item -> {

            int id = item.getItemId();

            // Each menu action only opens its confirmation dialog; the work happens when the
            // positive button is pressed.
            if (id == R.id.action_flag_location) {
                flagLocationDialog.show();
            }
            else if (id == R.id.action_unpickable) {
                unpickableDialog.show();
            }

            return true;
        });
    }

    /**
     * Binds every view this class writes to; onCreate calls it after setContentView.
     */
    private void findViews(){
        collapsingToolBar = findViewById(R.id.order_picker_toolbar_layout);

        toolbar = findViewById(R.id.toolbar);

        setExpandingList(findViewById(R.id.expanding_list_main));

        skuText = findViewById(R.id.order_picker_sku_text);
        nameText = findViewById(R.id.order_picker_name_text);
        locationText = findViewById(R.id.order_picker_location_text);
        quantityText = findViewById(R.id.asn_picker_location_text);
        expiryText = findViewById(R.id.order_picker_expiry_text);
        serialNoText = findViewById(R.id.order_picker_serial_no_text);
        batchNoText = findViewById(R.id.order_picker_batch_no_text);

        locationImageView = findViewById(R.id.order_picker_location_image);
        qtyImageView = findViewById(R.id.order_picker_qty_image);
        skuImageView = findViewById(R.id.product_image);
    }
}
