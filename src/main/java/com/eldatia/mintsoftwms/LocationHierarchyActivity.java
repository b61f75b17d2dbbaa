/*
 * Looks up a scanned warehouse location or storage item, fetches its contents tree and shows it as
 * rows of child storage items and products, with per-product quantity adjustment. A scan goes
 * through handleBarcode to a lookup request, which sets LOCATION_ID and
 * SEARCH_LOCATION_OR_STORAGE_ITEM and calls getLocationContents. That fetch stores the root in
 * fullHierarchy and renders it through HandleLocationHierarchy, which sets currentItem. View
 * buttons walk down the fetched tree without new requests, and back walks up it through
 * FindParentItem. Plus, minus and save on a product row post a stock-in or stock-out for the
 * difference from the last saved quantity.
 */
package com.eldatia.mintsoftwms;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.oms.Location;
import com.eldatia.mintsoftwms.oms.LocationContents.IMobileLocationHierarchy.IMobileLocationHierarchy;
import com.eldatia.mintsoftwms.oms.LocationContents.MobileLocation;
import com.eldatia.mintsoftwms.oms.LocationContents.MobileStorageItem;
import com.eldatia.mintsoftwms.oms.LocationContents.StockAdjustment;
import com.eldatia.mintsoftwms.oms.MobileProductInLocation;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.eldatia.mintsoftwms.zxing.IntentIntegrator;
import com.eldatia.mintsoftwms.zxing.IntentResult;

import java.util.List;
import java.util.Objects;

public class LocationHierarchyActivity extends ScannerActivityBase
        implements SwipeRefreshLayout.OnRefreshListener
{

    /**
     * Holds the rows built by HandleLocationHierarchy; its visibility and alpha are driven by
     * showProgress.
     */
    private LinearLayout openOrderListView;
    /**
     * Only ever hidden, on refresh and on resume; nothing in this class makes it visible.
     */
    private RelativeLayout orderListEmptyView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private final String TAG = "StockInLocationActivity";
    /**
     * Path segment formatted into the contents URL: the storage item code right after a storage
     * item scan, otherwise the numeric id as text from setLocation.
     */
    private String SEARCH_LOCATION_OR_STORAGE_ITEM;
    /**
     * Zero means nothing is selected, and getLocationContents fetches only when this is nonzero; a
     * switch change resets it to zero.
     */
    private Integer LOCATION_ID = 0;
    /**
     * Mode set by the switch: it picks the lookup request in handleBarcode, the type parsed in
     * getLocationContents, and the isStorageItem parameter sent with the contents fetch.
     */
    private Boolean isStorageItem = false;
    /**
     * Root of the last fetched tree; back navigation searches only inside it, so walking up never
     * goes above what one fetch returned.
     */
    private IMobileLocationHierarchy fullHierarchy = null;
    /**
     * Node currently rendered; save uses it as the adjustment destination and back starts its
     * search from it.
     */
    private IMobileLocationHierarchy currentItem = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwner(TAG);
        setContentView(R.layout.activity_location_hierarchy);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        openOrderListView = (LinearLayout) findViewById(R.id.open_order_list_container);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.order_list_swipe_refresh_content);
        orderListEmptyView = (RelativeLayout) findViewById(R.id.location_empty_view);


        Switch scanStorageSwitch = findViewById(R.id.switch_scan_storage_item);

        swipeRefreshLayout.setOnRefreshListener(this);

        // The prompt fragment has to be found before SetDefaultScanningPrompt and before any scan
        // result or key event uses it.
        scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);
        SetDefaultScanningPrompt();

        scanStorageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Switching mode only changes how the next scan and contents fetch are read. The
                // list already shown stays until then, but its id is dropped, so a refresh or
                // resume does not fetch it in the other mode.
                isStorageItem = checked;
                LOCATION_ID = 0;
                SetDefaultScanningPrompt();

            }
        });

        // The home arrow reaches onOptionsItemSelected, which walks up the tree the same way as
        // back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("Stock In Location");

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here, and non-back keys go to the prompt fragment
        // instead of default handling; key-up events pass to super. The method returns false in
        // every case.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Hardware back also calls finish once it leaves for home, unlike the toolbar home
            // button, which only calls onBackPressed. A walk up one level stays here.
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                IMobileLocationHierarchy shown = currentItem;
                onBackPressed();
                if (currentItem == shown)
                    finish();
            }
            else
                scanningPromptFragment.onKeyEvent(event);
        } else {
            super.dispatchKeyEvent(event);
        }

        return false;
    }

    /**
     * Fetches and renders the contents of the selected location or storage item. LOCATION_ID and
     * SEARCH_LOCATION_OR_STORAGE_ITEM must already be set, by setLocation or by the storage item
     * lookup, or nothing is requested.
     */
    private void getLocationContents() {

        if (LOCATION_ID != 0) {
            showProgress(true);

            APITask apiTask = new APITask(this, APITask.ApiMethod.GET, ApiManager.getInstance().getAPIKey(),
                    String.format(getResources().getString(R.string.api_v2_location_contents), SEARCH_LOCATION_OR_STORAGE_ITEM), new TaskListener() {
                @Override
                public void onSuccess(String apiResponse) {
                    // A body that is null, empty or the literal text "null" counts as no contents:
                    // the spinner stops and the rows already shown stay.
                    if (apiResponse == null || apiResponse.isEmpty() || apiResponse.equals("null")) {
                        showProgress(false);
                        Toast.makeText(getApplicationContext(), "Unable to retrieve Location contents!", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // In storage mode setLocation swaps the search key from the scanned code to
                    // the numeric id, so if the fetched item has id 42, later refreshes request
                    // "42".
                    if (isStorageItem) {
                        MobileStorageItem mobileStorageItem = new Gson().fromJson(apiResponse, MobileStorageItem.class);
                        setLocation(mobileStorageItem.getStorageItemId());
                        fullHierarchy = mobileStorageItem;
                        HandleLocationHierarchy(mobileStorageItem);
                    } else {
                        MobileLocation mobileLocation = new Gson().fromJson(apiResponse, MobileLocation.class);
                        // The fetched object becomes both root and current node, so any earlier
                        // walk down the tree is reset to its top.
                        fullHierarchy = mobileLocation;
                        HandleLocationHierarchy(mobileLocation);

                    }


                }

                @Override
                public void onError(String apiResponse) {
                    showProgress(false);
                    Toast.makeText(getApplicationContext(), "Unable to retrieve Location contents!", Toast.LENGTH_LONG).show();
                }
            });

            // The mode flag travels as a request parameter next to the path segment.
            apiTask.addParams("isStorageItem", String.valueOf(isStorageItem));
            apiTask.execute();
        } else {
            // With nothing selected, warn when no warehouse is set, otherwise reset the prompt to
            // ask for a scan.
            if(!ApiManager.getInstance().validWarehouseId())
                scanningPromptFragment.displayError("No Warehouse Selected - Select one in Settings!");
            else {
                SetDefaultScanningPrompt();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera scans from the zxing integrator arrive here; only a result with non-null text
        // reaches handleBarcode, always with type 0.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null && scanResult.getContents() != null) {
            String contents = scanResult.getContents();
            handleBarcode(contents, 0);
        }
    }

    /**
     * Toggles list and spinner together: true hides the list and starts the refresh spinner, false
     * shows the list and stops it. Visibility is set both before the alpha fade and again when it
     * ends.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        openOrderListView.setVisibility(show ? View.GONE : View.VISIBLE);
        openOrderListView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                openOrderListView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        swipeRefreshLayout.setRefreshing(show);
    }

    /**
     * Renders one node: sets the title, clears all rows, then adds child storage item rows before
     * product rows, so storage items always sit above products. Classes are matched exactly, so
     * any other implementation of the interface leaves the list empty with the title unchanged. It
     * also stops the spinner, ending any fetch in progress visually.
     */
    private void HandleLocationHierarchy(IMobileLocationHierarchy newCurrentItem) {
        currentItem = newCurrentItem;
        showProgress(false);
        openOrderListView.removeAllViews();

        List<MobileStorageItem> children = null;
        List<MobileProductInLocation> productInLocationList = null;
        if (newCurrentItem.getClass() == MobileLocation.class) {
            MobileLocation location = (MobileLocation) newCurrentItem;
            setTitle(location.getLocationName());
            children = location.getChildStorageItems();
            productInLocationList = location.getMobileProductInLocations();
        }
        else if(newCurrentItem.getClass() == MobileStorageItem.class){
            MobileStorageItem storageItem = (MobileStorageItem) newCurrentItem;
            setTitle(storageItem.getStorageItemCode());
            children = storageItem.getChildStorageItems();
            productInLocationList = storageItem.getMobileProductInLocations();
        }

        if(children != null)
            PopulateChildStorageItemView(children);

        if (productInLocationList != null)
            PopulateProductInLocationsView(productInLocationList);
    }

    /**
     * Builds one row per child storage item, showing its code, SSCC, media icon and a view button.
     */
    private void PopulateChildStorageItemView(List<MobileStorageItem> childStorageItems) {
        for (MobileStorageItem childStorageItem : childStorageItems) {
            final View orderListItem = getLayoutInflater().inflate(R.layout.storage_item_list_item, openOrderListView, false);
            TextView storageCode = (TextView) orderListItem.findViewById(R.id.storage_item_list_item_storage_item_name);
            storageCode.setText(childStorageItem.getStorageItemCode());

            String sscc = childStorageItem.getSSCCNumber();
            TextView ssccTV = (TextView) orderListItem.findViewById(R.id.storage_item_list_item_storage_item_sscc);
            // A missing or empty SSCC hides the label with INVISIBLE rather than GONE, so the row
            // keeps its height.
            if (sscc != null && sscc.length() > 0)
                ssccTV.setText("SSCC: " + sscc);
            else
                ssccTV.setVisibility(View.INVISIBLE);

            ImageView storageIcon = (ImageView) orderListItem.findViewById(R.id.storage_item_image);

            // Media types other than these two keep the layout's default icon; the carton icon
            // height of 75 is in pixels, as layout params are.
            if (Objects.equals(childStorageItem.getStorageMediaType(), "Pallet")) {
                storageIcon.setImageResource(R.drawable.power_input_48px);
            } else if (Objects.equals(childStorageItem.getStorageMediaType(), "Carton")) {
                storageIcon.setImageResource(R.drawable.inventory_2_48px);
                storageIcon.getLayoutParams().height = 75;
            }

            Button viewButton = (Button) orderListItem.findViewById(R.id.storage_item_list_item_view_button);
            // The button is hidden for leaves with neither children nor products; otherwise a tap
            // re-renders the child from the tree already in memory, with no request.
            if ((childStorageItem.getChildStorageItems() == null || childStorageItem.getChildStorageItems().size() == 0)
                    && (childStorageItem.getMobileProductInLocations() == null || childStorageItem.getMobileProductInLocations().size() == 0))
                viewButton.setVisibility(View.INVISIBLE);
            else
                viewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentItem = childStorageItem;
                        HandleLocationHierarchy(childStorageItem);
                    }
                });

            openOrderListView.addView(orderListItem);
        }
    }


    /**
     * Builds one row per product. Tags on the quantity view hold the product id, the working
     * quantity changed by plus and minus, and the allocated quantity; the save button's tag holds
     * the last saved quantity, and save posts the difference between the two.
     */
    private void PopulateProductInLocationsView(List<MobileProductInLocation> productInLocationList) {
        for (MobileProductInLocation productLocation : productInLocationList) {
            final View orderListItem = getLayoutInflater().inflate(R.layout.location_list_item, openOrderListView, false);
            TextView productName = (TextView) orderListItem.findViewById(R.id.location_list_item_product_name);
            productName.setText(productLocation.ProductName);

            TextView productSKU = (TextView) orderListItem.findViewById(R.id.location_list_item_sku);
            productSKU.setText(productLocation.ProductSKU);

            TextView stockQty = (TextView) orderListItem.findViewById(R.id.location_list_item_stock_qty);
            // Tags use string resource ids as keys because setTag with a key needs a resource id;
            // the shown quantity starts at OnHand.
            stockQty.setText(productLocation.OnHand.toString());
            stockQty.setTag(R.string.product_id_tag, productLocation.ProductId);
            stockQty.setTag(R.string.quantity_id_tag, productLocation.OnHand);
            stockQty.setTag(R.string.allocated_quantity_id_tag, productLocation.Allocated);

            TextView stockInfo = (TextView) orderListItem.findViewById(R.id.location_list_item_stock_info);
            stockInfo.setText(productLocation.OnHand.toString() + " Available" + " - " + productLocation.Allocated.toString() + " Allocated");


            Button saveButton = (Button) orderListItem.findViewById(R.id.location_list_item_save_button);
            // The save button stays hidden until plus or minus changes the quantity, and it is
            // hidden again after every save attempt; a failed post shows it again for a retry.
            saveButton.setVisibility(View.GONE);
            // Baseline for the save comparison; it moves only after a post that reports success.
            saveButton.setTag(R.string.quantity_id_tag, productLocation.OnHand);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Handle Change to the Quantity
                    RelativeLayout vg = (RelativeLayout) v.getParent();

                    TextView stockQty = (TextView) vg.findViewById(R.id.location_list_item_stock_qty);
                    Integer newQTY = (Integer) stockQty.getTag(R.string.quantity_id_tag);
                    Integer allocatedQTY = (Integer) stockQty.getTag(R.string.allocated_quantity_id_tag);
                    Integer productId = (Integer) stockQty.getTag(R.string.product_id_tag);

                    Integer originalQTY = (Integer) v.getTag(R.string.quantity_id_tag);

                    LinearLayout linearLayout = (LinearLayout) vg.getParent().getParent();
                    final TextView stockInfo = (TextView) linearLayout.findViewById(R.id.location_list_item_stock_info);


                    // The difference sets direction and size: with a baseline of 10, a working
                    // quantity of 7 posts a stock-out of 3 and 12 posts a stock-in of 2. Equal
                    // values post nothing.
                    if (!originalQTY.equals(newQTY)) {

                        StockAdjustment stockAdjustment = new StockAdjustment();
                        Log.d(TAG, "Quantity has changed!");

                        String webURL;
                        Integer changeQTY;
                        //Is Stock In?
                        if (newQTY > originalQTY) {

                            //Add Stock In Values
                            changeQTY = newQTY - originalQTY;
                            Log.d(TAG, "Increasing Quantity by:" + changeQTY);
                            webURL = getString(R.string.api_stock_in);
                        } else {
                            //Add Stock Out Values
                            changeQTY = originalQTY - newQTY;
                            Log.d(TAG, "Decreasing Quantity by:" + changeQTY);
                            webURL = getString(R.string.api_stock_out);
                        }


                        // The destination is the node on screen at tap time, by storage item code
                        // or by location name.
                        if (currentItem.getClass() == MobileStorageItem.class) {
                            MobileStorageItem currentStorageItem = (MobileStorageItem) currentItem;
                            stockAdjustment.setDestinationNameOrCode(currentStorageItem.getStorageItemCode());
                        } else {
                            MobileLocation currentLocation = (MobileLocation) currentItem;
                            stockAdjustment.setDestinationNameOrCode(currentLocation.getLocationName());
                        }

                        stockAdjustment.setQuantity(changeQTY);
                        stockAdjustment.setProductId(productId);
                        stockAdjustment.setWarehouseId(ApiManager.getInstance().getWarehouseId());
                        // Batch and serial numbers come from the product record captured when the
                        // row was built.
                        stockAdjustment.setBatchNo(productLocation.BatchNo);
                        stockAdjustment.setSerialNo(productLocation.SerialNo);
                        stockAdjustment.setComment("Adjusted via mobile app.");

                        String postBody = new Gson().toJson(stockAdjustment);

                        APITask apiTask = new APITask(LocationHierarchyActivity.this, APITask.ApiMethod.POST, getAPIKey(),
                                webURL, postBody, new TaskListener() {
                            @Override
                            public void onSuccess(String apiResponse) {
                                // On success the baseline moves to the new quantity, so the next
                                // save sends only further changes. On a reported failure the
                                // message is shown and both baseline and working quantity stay as
                                // they were.
                                ToolkitResult toolkitResult = new Gson().fromJson(apiResponse, ToolkitResult.class);

                                if (toolkitResult.Success) {
                                    scanningPromptFragment.displaySuccess(toolkitResult.Message);
                                    stockInfo.setText(newQTY.toString() + " Available" + " - " + allocatedQTY.toString() + " Allocated");
                                    v.setTag(R.string.quantity_id_tag, newQTY);
                                } else {
                                    scanningPromptFragment.displayError(toolkitResult.Message);
                                }
                            }

                            @Override
                            public void onError(String apiResponse) {
                                Log.d(TAG, "Error Back From API:" + apiResponse);
                                scanningPromptFragment.displayError(apiResponse);
                                v.setVisibility(View.VISIBLE);
                            }
                        });

                        // The button is hidden as soon as the request starts, so the same change
                        // is not posted again while it runs unless plus or minus shows the button
                        // again.
                        apiTask.execute();
                        //Hide save button
                        v.setVisibility(View.GONE);
                    } else {
                        Log.d(TAG, "Quantity hasn't changed!");
                        scanningPromptFragment.displayError("Quantity hasn't changed!");
                        v.setVisibility(View.GONE);
                    }
                }
            });

            // Plus raises the working quantity by one with no upper bound and reveals save.
            Button plusButton = (Button) orderListItem.findViewById(R.id.location_list_item_plus_button);
            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RelativeLayout vg = (RelativeLayout) v.getParent();

                    TextView stockQty = (TextView) vg.findViewById(R.id.location_list_item_stock_qty);
                    Integer currentQty = (Integer) stockQty.getTag(R.string.quantity_id_tag);
                    Log.d(TAG, currentQty.toString());
                    Integer newQty = currentQty + 1;
                    stockQty.setTag(R.string.quantity_id_tag, newQty);
                    stockQty.setText(newQty.toString());

                    Button saveButton = (Button) vg.findViewById(R.id.location_list_item_save_button);
                    saveButton.setVisibility(View.VISIBLE);

                }
            });

            Button minusButton = (Button) orderListItem.findViewById(R.id.location_list_item_minus_button);
            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RelativeLayout vg = (RelativeLayout) v.getParent();

                    TextView stockQty = (TextView) vg.findViewById(R.id.location_list_item_stock_qty);
                    Integer currentQty = (Integer) stockQty.getTag(R.string.quantity_id_tag);
                    Log.d(TAG, currentQty.toString());
                    // Minus stops at zero, so the working quantity never goes negative, and save
                    // is revealed only when a decrement happened.
                    if (currentQty != 0) {
                        Integer newQty = currentQty - 1;
                        stockQty.setTag(R.string.quantity_id_tag, newQty);
                        stockQty.setText(newQty.toString());

                        Button saveButton = (Button) vg.findViewById(R.id.location_list_item_save_button);
                        saveButton.setVisibility(View.VISIBLE);
                    }
                }
            });

            openOrderListView.addView(orderListItem);
        }
    }

    /**
     * Turns a scan into a selection and then fetches its contents. Storage mode looks the code up
     * with the warehouse id as parameters; location mode puts the warehouse id in the URL and
     * sends the barcode as the Location parameter.
     */
    @Override
    public void handleBarcode(final String barcode, Integer type) {
        if (isStorageItem) {
            APITask apiTask = new APITask(LocationHierarchyActivity.this, APITask.ApiMethod.GET, getAPIKey(),
                    getString(R.string.api_storage_item_lookup_code), new TaskListener() {
                @Override
                public void onSuccess(String apiResponse) {
                    MobileStorageItem mobileStorageItem = new Gson().fromJson(apiResponse, MobileStorageItem.class);
                    // LOCATION_ID is set directly rather than through setLocation, so the first
                    // contents request uses the storage item code as its search key.
                    LOCATION_ID = mobileStorageItem.getStorageItemId();
                    SEARCH_LOCATION_OR_STORAGE_ITEM = mobileStorageItem.getStorageItemCode();

                    getLocationContents();
                }

                @Override
                public void onError(String apiResponse) {
                    scanningPromptFragment.displayError("Could not find storage item with ID: " + barcode);
                }
            });

            apiTask.addParams("storageItemCode", barcode);
            apiTask.addParams("warehouseId", String.valueOf(ApiManager.getInstance().getWarehouseId()));
            apiTask.execute();
        } else {
            APITask apiTask = new APITask(this, APITask.ApiMethod.GET, getAPIKey(),
                    String.format(getString(R.string.api_location_LookupId), ApiManager.getInstance().getWarehouseId()), new TaskListener() {
                @Override
                public void onSuccess(String apiResponse) {

                    Location location = new Gson().fromJson(apiResponse, Location.class);
                    // A response ID of 0 means no location matched the barcode.
                    if (location.ID.equals(0)) {
                        Log.i(TAG, "Unable to find location from Location Barcode: " + barcode);
                        scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location));
                    } else {
                        // setLocation must run before getLocationContents, since the fetch is
                        // skipped while LOCATION_ID is 0.
                        setLocation(location.ID);
                        scanningPromptFragment.displaySuccess("Location Found!");
                        SetDefaultScanningPrompt();
                        getLocationContents();
                    }
                }

                @Override
                public void onError(String apiResponse) {
                    scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_barcode));
                }
            });

            apiTask.addParams("Location", barcode);
            apiTask.execute();
        }
    }

    /**
     * Prompt text follows the current mode; it is reset on create, on a switch change, after a
     * location is found and when nothing is selected.
     */
    private void SetDefaultScanningPrompt() {
        if (isStorageItem)
            scanningPromptFragment.resetDisplay("Scan Storage Item Code...");
        else
            scanningPromptFragment.resetDisplay("Scan Location...");
    }


    /**
     * Refetches the selected node, replacing the tree and jumping back to its top.
     */
    @Override
    public void onRefresh() {
        orderListEmptyView.setVisibility(View.GONE);
        getLocationContents();
    }

    /**
     * Every resume refetches as well; on first start LOCATION_ID is 0, so only the prompt is
     * reset.
     */
    @Override
    public void onResume() {
        super.onResume();
        orderListEmptyView.setVisibility(View.GONE);
        getLocationContents();

    }

    /**
     * Stores the id and its decimal text as the search key, so 17 becomes "17".
     */
    public void setLocation(Integer id) {
        LOCATION_ID = id;
        SEARCH_LOCATION_OR_STORAGE_ITEM = id.toString();
        Log.i(TAG, String.format("Setting LOCATION_ID: %d", LOCATION_ID));
    }

    /**
     * Finds the node above child inside root, returning null at the top. A location has no parent.
     * For example, with root location 5 holding pallet 10 holding carton 11: carton 11 has parent
     * id 10, so the search finds pallet 10; pallet 10 has parent id 0 and location id 5, which
     * matches the root, so the location is returned; the location itself gives null.
     */
    private IMobileLocationHierarchy FindParentItem(IMobileLocationHierarchy root, IMobileLocationHierarchy child) {
        IMobileLocationHierarchy parent = null;
        Integer parentID, childLocationID;

        if (child.getClass() == MobileLocation.class)
            return null;

        MobileStorageItem childStorageItem = (MobileStorageItem) child;

        parentID = childStorageItem.getParentStorageItemId();
        childLocationID = childStorageItem.getLocationId();

        if (root.getClass() == MobileLocation.class) {
            MobileLocation location = (MobileLocation) root;

            if (parentID != null && parentID != 0) {
                return SearchStorageItemsForParent(location.getChildStorageItems(), parentID);
            } else if ((childLocationID != null && childLocationID != 0) && location.getLocationId() == childLocationID.intValue())
                return location;
        } else if (root.getClass() == MobileStorageItem.class) {
            MobileStorageItem storageItem = (MobileStorageItem) root;
            // A storage item root whose child has a null or zero parent id falls through to null,
            // so backing out of a scanned top-level storage item goes home.
            if (parentID != null && parentID != 0) {
                if (storageItem.getStorageItemId() == parentID.intValue())
                    return storageItem;
                else
                    return SearchStorageItemsForParent(storageItem.getChildStorageItems(), parentID);
            }
        }
        return parent;
    }

    /**
     * Searches depth-first in list order, and the first id match wins; null means no item in this
     * branch matched.
     */
    private IMobileLocationHierarchy SearchStorageItemsForParent(List<MobileStorageItem> storageItems, Integer parentID) {
        for (MobileStorageItem storageItem : storageItems) {
            if (storageItem.getStorageItemId() == parentID.intValue())
                return storageItem;
            else {
                List<MobileStorageItem> nestedChildren = storageItem.getChildStorageItems();
                if (nestedChildren != null && nestedChildren.size() != 0) {
                    // Keep searching the remaining siblings when this branch has no match
                    IMobileLocationHierarchy found = SearchStorageItemsForParent(nestedChildren, parentID);
                    if (found != null)
                        return found;
                }
            }
        }
        return null;
    }

    /**
     * Walks one level up the fetched tree and re-renders the parent without a request. At the top,
     * or before anything is fetched, it starts MainActivity; it calls neither super nor finish,
     * and hardware back adds the finish in dispatchKeyEvent.
     */
    @Override
    public void onBackPressed() {
        IMobileLocationHierarchy parent = null;
        if(fullHierarchy != null && currentItem != null)
            parent = FindParentItem(fullHierarchy, currentItem);
        if(parent == null) {
            Intent home = new Intent(getApplicationContext(),MainActivity.class);
            startActivity(home);
        }
        else {
            HandleLocationHierarchy(parent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow uses the same walk-up as back but never finishes the activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



}
