/*
 * Runs a scanner-driven bulk stock transfer. A first scan resolves the source location. Later
 * scans look up products and add up their quantities. After the to-location button is pressed, a
 * further scan resolves the destination. mStage decides how handleBarcode treats each barcode, and
 * each lookup runs as an APITask whose callback updates the location IDs, the CurrentItems map and
 * the list on screen. The transfer button turns every gathered item into a StockMovement from
 * source to destination in the selected warehouse, posts them as one JSON array, and marks each
 * item with its result before rebuildList redraws the rows.
 */
package com.eldatia.mintsoftwms;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.oms.Location;
import com.eldatia.mintsoftwms.oms.Product;
import com.eldatia.mintsoftwms.oms.StockMovement;
import com.eldatia.mintsoftwms.oms.StockMovementType;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BulkTransferActivity extends ScannerActivityBase {

    private final String TAG = "BulkTransferActivity";
    private RelativeLayout emptyMessageLayout;
    /**
     * Starts at SCAN_FROM_LOCATION. It moves to SCAN_PRODUCTS when a source location lookup
     * succeeds, and to SCAN_TO_LOCATION only when the to-location button is pressed during
     * SCAN_PRODUCTS.
     */
    private BulkTransferStage mStage = BulkTransferStage.SCAN_FROM_LOCATION;
    private LinearLayout locationsListView;
    private TextView mFromLocationText;
    private TextView mToLocationText;
    private Button mTransferLocation;
    private Button mToLocation;
    private APITask mTransferTask;
    private APITask mLocationLookupTask;
    private APITask mProductLookupTask;
    /**
     * 0 means no location has been chosen yet. The transfer click refuses to post while either ID
     * is 0, and a lookup that returns ID 0 is treated as not found, so a lookup never stores 0
     * here.
     */
    private Integer FROM_LOCATION_ID = 0;
    private Integer TO_LOCATION_ID = 0;
    /**
     * Keyed by product ID, with one entry per product, so repeated scans add to one quantity.
     * Because it is a TreeMap, the list rows and the posted movements both come out in ascending
     * product ID order.
     */
    private Map<Integer, BulkTransferItem> CurrentItems;
    private APITask mASNGetTask;

    public enum BulkTransferStage {
        SCAN_FROM_LOCATION,
        SCAN_PRODUCTS,
        SCAN_TO_LOCATION,
    }

    /**
     * One row of the transfer. Submitted, Success and ErrorMessage are filled from the bulk
     * transfer response and decide how rebuildList colours the row.
     */
    public class BulkTransferItem {
        public String SKU;
        public String Name;
        public Integer ProductId;
        public Integer Quantity;
        public boolean Submitted;
        public boolean Success;
        public String ErrorMessage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwner(TAG);
        setContentView(R.layout.activity_bulk_transfer);
        setTitle(getResources().getString(R.string.title_activity_bulk_transfer));

        scanningPromptFragment =
                (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);

        m_VOICE = sharedPreferences.getBoolean(getString(R.string.voice_transfer_pref_key), false);

        this.mTransferLocation = (Button) this.findViewById(R.id.bulk_transfer_transfer_button);

        this.mTransferLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both ends must be set first. For example, with only the source scanned,
                // TO_LOCATION_ID is still 0, so the error is shown and nothing is posted.
                if (TO_LOCATION_ID.equals(0) || FROM_LOCATION_ID.equals(0)) {
                    scanningPromptFragment.displayError("From and To Location must be selected before transfer", m_VOICE);
                    return;
                }

                // Construct the JSON of items to transfer
                List<StockMovement> stockMovements = new ArrayList<>();
                // Every item uses the same source and destination, and both warehouse fields take
                // the currently selected warehouse, so the move stays inside one warehouse. Items
                // {12: qty 3, 40: qty 1} become two movements.
                for (BulkTransferItem item : CurrentItems.values()) {
                    StockMovement stockMove = new StockMovement();
                    stockMove.LocationId = FROM_LOCATION_ID;
                    stockMove.ProductId = item.ProductId;
                    stockMove.Quantity = item.Quantity;
                    stockMove.WarehouseId = ApiManager.getInstance().getWarehouseId();
                    stockMove.DestinationLocationId = TO_LOCATION_ID;
                    stockMove.DestinationWarehouseId = ApiManager.getInstance().getWarehouseId();
                    stockMovements.add(stockMove);
                }

                Gson gson = new Gson();
                String json = gson.toJson(stockMovements);

                mTransferTask = new APITask(BulkTransferActivity.this, APITask.ApiMethod.POST, getAPIKey(),
                        getString(R.string.api_bulk_stock_movement), json, new TaskListener() {

                    @Override
                    public void onSuccess(String response) {

                        // For each, check to see if there is an error..
                        ToolkitResult[] results = new Gson().fromJson(response, ToolkitResult[].class);
                        // Stays true only if every result reports success. An empty results array
                        // leaves it true.
                        Boolean allSuccess = true;

                        for (ToolkitResult result : results) {
                            // Each result's ID is used as a key into CurrentItems, so the response
                            // IDs are expected to be the product IDs that were posted.
                            CurrentItems.get(result.ID).Submitted = true;
                            if (!result.Success) {
                                allSuccess = false;
                                CurrentItems.get(result.ID).ErrorMessage = result.Message;
                            }

                            CurrentItems.get(result.ID).Success = result.Success;
                        }

                        // Both branches redraw, so each row turns green or red. The buttons hidden
                        // before the post stay hidden here; only onError shows them again.
                        if (allSuccess) {
                            rebuildList();
                            scanningPromptFragment.displaySuccess("Bulk Transfer Successful", m_VOICE);
                        } else {
                            rebuildList();
                            scanningPromptFragment.displayError("Unable to Fully Complete Transfer - See Errors", m_VOICE);
                        }
                    }

                    @Override
                    public void onError(String response) {
                        Log.d(TAG, "Error Back From API:" + response);
                        scanningPromptFragment.displayError(response, m_VOICE);
                        // Showing both buttons again lets the same list be retried after a failed
                        // request.
                        mTransferLocation.setVisibility(View.VISIBLE);
                        mToLocation.setVisibility(View.VISIBLE);
                    }
                });
                // Sends the ordinal of StockMovementType.Transfer as a string, so reordering that
                // enum's constants would change the number sent.
                mTransferTask.addParams("Action", Integer.valueOf(StockMovementType.Transfer.ordinal()).toString());
                // Hiding both buttons before executing stops the same list being submitted twice
                // while the request runs. An error shows them again for a retry.
                mTransferLocation.setVisibility(View.GONE);
                mToLocation.setVisibility(View.GONE);
                mTransferTask.execute();
            }
        });

        this.mToLocation = this.findViewById(R.id.bulk_transfer_to_location_button);

        this.mToLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing in any other stage. Once the stage switches, later scans are
                // treated as locations instead of products.
                if (mStage.equals(BulkTransferStage.SCAN_PRODUCTS)) {
                    mStage = BulkTransferStage.SCAN_TO_LOCATION;
                    scanningPromptFragment.displaySuccess("Scan To Location...", m_VOICE);
                }
            }
        });

        mFromLocationText = this.findViewById(R.id.bulk_transfer_from_location);
        mToLocationText = this.findViewById(R.id.bulk_transfer_to_location);
        mFromLocationText.setText("From Location:");
        mToLocationText.setText("To Location:");

        locationsListView = this.findViewById(R.id.asn_picker_list_view);
        emptyMessageLayout = this.findViewById(R.id.asn_list_empty_view);
        scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_location_prompt), m_VOICE);
        // Created before any scan can arrive, because both the product callback and the transfer
        // click read it.
        CurrentItems = new TreeMap<>();

        // Only a warning; the screen stays usable without a warehouse.
        if (!ApiManager.getInstance().validWarehouseId()) {
            scanningPromptFragment.displayError("No Warehouse Selected - Select one in Settings!", m_VOICE);
        }

        // Keeps the empty-state message visible until a location lookup succeeds.
        setAwaitingLayout(true);
    }

    private void setAwaitingLayout(Boolean mAwaiting) {
        if (mAwaiting) {
            emptyMessageLayout.setVisibility(View.VISIBLE);
        } else {
            emptyMessageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Calls finish before starting the message screen, so this activity is not left on the back
     * stack. With no button extras, the message screen's button leads to MainActivity.
     */
    protected void handleError(String message) {
        Intent messageActivityIntent = new Intent(this, FullScreenMessageActivity.class);
        messageActivityIntent.putExtra(getString(R.string.message_text_key), message);
        finish();
        startActivity(messageActivityIntent);
    }

    /**
     * Like handleError, but it also passes a target class name and a button label, which
     * FullScreenMessageActivity uses to start MainActivity by name.
     */
    public void finishASN(String message) {
        Intent messageActivityIntent = new Intent(this, FullScreenMessageActivity.class);
        messageActivityIntent.putExtra(getString(R.string.message_text_key), message);
        messageActivityIntent.putExtra(getString(R.string.button_activity_key), "com.eldatia.mintsoftwms.MainActivity");
        messageActivityIntent.putExtra(getString(R.string.button_text_key), getString(R.string.start_asn_picking_message));
        finish();
        startActivity(messageActivityIntent);
    }

    /**
     * Clears the items, sets both IDs back to the 0 sentinel and resets the labels, but leaves
     * mStage as it is.
     */
    public void resetLocationDetails() {
        scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_location_prompt), m_VOICE);
        locationsListView.removeAllViews();
        CurrentItems.clear();
        TO_LOCATION_ID = FROM_LOCATION_ID = 0;
        mFromLocationText.setText("From Location:");
        mToLocationText.setText("To Location:");
        setAwaitingLayout(true);
    }

    /**
     * Redraws every row from CurrentItems each time instead of updating one row. A row that is not
     * yet submitted keeps its default look. A successful row gets a green quantity, and a failed
     * row gets a red quantity plus the server message.
     */
    public void rebuildList() {
        // Clear the list
        locationsListView.removeAllViews();

        // Loop through the transfer items
        for (final BulkTransferItem item : CurrentItems.values()) {

            // attachToRoot is false, so the row is added to the list only once, by the addView
            // call below.
            View view = getLayoutInflater().inflate(R.layout.circle_list_item, locationsListView, false);

            TextView circleListItem = view.findViewById(R.id.circle_list_item_main_text);
            TextView circleListQty = view.findViewById(R.id.circle_list_item_no_text);
            circleListItem.setText(item.SKU);
            circleListQty.setText(item.Quantity.toString());

            if (item.Submitted) {
                if (item.Success) {
                    circleListQty.setBackgroundColor(Color.GREEN);
                } else {
                    circleListQty.setBackgroundColor(Color.RED);
                    TextView circleListSubText = view.findViewById(R.id.circle_list_item_sub_text);
                    circleListSubText.setText(item.ErrorMessage);
                }
            }

            locationsListView.addView(view);
        }
    }

    @Override
    public void handleBarcode(String barcode, Integer quantity) {

        // The switch reads mStage when the barcode arrives. Both location stages share one lookup.
        switch (mStage) {
            case SCAN_FROM_LOCATION:
            case SCAN_TO_LOCATION:
                // The warehouse ID is formatted into the lookup URL, and the scanned barcode goes
                // in the Location parameter.
                mLocationLookupTask = new APITask(this, APITask.ApiMethod.GET, getAPIKey(),
                        String.format(getString(R.string.api_location_LookupId), ApiManager.getInstance().getWarehouseId()), new TaskListener() {
                    @Override
                    public void onSuccess(String response) {
                        Location newLocationInfo = new Gson().fromJson(response, Location.class);
                        // ID 0 from the lookup means the barcode matched no location, which keeps
                        // 0 free as the "not selected" sentinel.
                        if (newLocationInfo.ID.equals(0)) {
                            Log.i(TAG, "Unable to find location from Location Barcode: " + barcode);
                            scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location), m_VOICE);
                            return;
                        }

                        // mStage is read again when the response arrives, so the stage at that
                        // moment decides which ID is set.
                        switch (mStage) {
                            case SCAN_FROM_LOCATION:
                                FROM_LOCATION_ID = newLocationInfo.ID;
                                Log.i(TAG, String.format("Setting FROM_LOCATION_ID: %d", FROM_LOCATION_ID));
                                setAwaitingLayout(false);
                                mFromLocationText.setText("From Location:" + newLocationInfo.LocationName);
                                // From here, scans are treated as product barcodes.
                                mStage = BulkTransferStage.SCAN_PRODUCTS;
                                scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_product_prompt), m_VOICE);
                                break;
                            case SCAN_TO_LOCATION:
                                // Rejects a destination equal to the source and leaves
                                // TO_LOCATION_ID unchanged.
                                if (newLocationInfo.ID.equals(FROM_LOCATION_ID)) {
                                    scanningPromptFragment.displayError("To and From Location cannot be the same!", m_VOICE);
                                    return;
                                }
                                // The stage stays SCAN_TO_LOCATION, so scanning another location
                                // later replaces the destination.
                                TO_LOCATION_ID = newLocationInfo.ID;
                                Log.i(TAG, String.format("Setting TO_LOCATION_ID: %d", TO_LOCATION_ID));
                                setAwaitingLayout(false);
                                mToLocationText.setText("To Location:" + newLocationInfo.LocationName);
                                scanningPromptFragment.displaySuccess(newLocationInfo.LocationName + " selected!", m_VOICE);
                                break;
                        }
                    }

                    @Override
                    public void onError(String response) {
                        scanningPromptFragment.displayError(response, m_VOICE);
                    }
                });
                mLocationLookupTask.addParams("Location", barcode);
                mLocationLookupTask.execute();
                break;
            case SCAN_PRODUCTS:
                mProductLookupTask = new APITask(this, APITask.ApiMethod.GET, getAPIKey(),
                        getString(R.string.api_mobile_search_barcode), new TaskListener() {
                    @Override
                    public void onSuccess(String response) {

                        // An empty body or the literal text null is reported as no match before
                        // parsing is tried.
                        if (response == null || response.isEmpty() || response.equals("null")) {
                            scanningPromptFragment.displayError("Cannot Find Product with Barcode:" + barcode, m_VOICE);
                            return;
                        }

                        Gson gson = new Gson();
                        Product[] newProducts = gson.fromJson(response, Product[].class);
                        List<Product> newProduct = Arrays.asList(newProducts);
                        if (newProduct.size() == 0) {
                            scanningPromptFragment.displayError("Cannot Find Product with Barcode:" + barcode, m_VOICE);
                            return;
                        }

                        // Only the first match is used.
                        Product p = newProduct.get(0);
                        // Each scan adds 1, or CartonQty when the scanned barcode is a carton
                        // barcode. Scanning a carton of 12 twice gives a quantity of 24.
                        Integer pQty = 1;
                        if (p.CartonBarcode) {
                            pQty = p.CartonQty;
                        }

                        if (CurrentItems.containsKey(p.ID)) {
                            BulkTransferItem item = CurrentItems.get(p.ID);
                            // Adds to the existing entry and leaves any Submitted or Success flags
                            // from an earlier transfer as they were.
                            item.Quantity += pQty;
                        } else {
                            BulkTransferItem item = new BulkTransferItem();
                            item.SKU = p.SKU;
                            item.Name = p.Name;
                            item.ProductId = p.ID;
                            item.Quantity = pQty;
                            item.Submitted = false;
                            item.Success = false;
                            CurrentItems.put(p.ID, item);
                        }

                        // Redraws the list so a new or updated quantity shows at once.
                        rebuildList();

                    }

                    @Override
                    public void onError(String response) {
                        scanningPromptFragment.displayError(response);
                    }
                });
                mProductLookupTask.addParams("Barcode", barcode);
                mProductLookupTask.execute();
                break;
        }
    }

}
