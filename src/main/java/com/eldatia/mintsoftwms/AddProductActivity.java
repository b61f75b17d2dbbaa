/*
 * Drives a three-step stock-booking screen. Each scan passed to handleBarcode is read according to
 * the current Stage: first as a location barcode, then as a product barcode, then as repeat scans
 * of that product that raise the quantity. Location and product scans start asynchronous APITask
 * lookups. Their listeners store the returned IDs, fill the text views and advance the stage, so
 * the stage moves forward only after a lookup succeeds. resetState returns everything to the
 * location step, and lookup errors are shown in the scanning prompt fragment.
 */
package com.eldatia.mintsoftwms;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.oms.Location;
import com.eldatia.mintsoftwms.oms.Product;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

public class AddProductActivity extends ScannerActivityBase {

    private final String TAG = "BookInventoryActivity";

    private APITask mProductLookupTask;
    private APITask mLocationLookupTask;
    private APITask mBookStockTask;

    /**
     * Zero in each of these means nothing has been chosen yet; resetState sets all three back to
     * zero.
     */
    private Integer PRODUCT_ID = 0;
    private Integer LOCATION_ID = 0;
    private Integer QUANTITY =0;

    private TextView locationText;
    private TextView quantityText;
    private TextView productText;
    private Button mQtyButton;
    private Button button;
    private Button mUnassignedButton;
    private KeypadDialog mKeyPadDialog;

    /**
     * Order of the scanning steps; handleBarcode switches on the current value to decide what a
     * scan means.
     */
    public enum Stage {
        LOCATION,
        PRODUCT,
        QUANTITY
    }

    private Stage stage = Stage.LOCATION;

    /**
     * Barcode of the product scanned in the PRODUCT step, kept so scans in the QUANTITY step can
     * be matched against it; null until a product scan arrives.
     */
    private String mProductBarcode = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setOwner(TAG);

        //Inflate Layout
        setContentView(R.layout.activity_add_product);

        //Setup Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        locationText = findViewById(R.id.add_product_location_text);
        productText = findViewById(R.id.add_product_product_text);
        quantityText = findViewById(R.id.add_product_quantity_text);
        mQtyButton = findViewById(R.id.add_product_update_quantity_button);
        button = findViewById(R.id.add_product_button);
        mUnassignedButton = findViewById(R.id.add_product_unassigned_button);
        scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);
        // resetState writes to the text views and buttons, so it has to follow the findViewById
        // calls above.
        resetState();

        setActivityTitle();
    }

    /*

   Handle an error with a specific activity. Error comes in as a message
    */
    protected void handleError(String message) {

        // Replaces this screen with a full-screen message: the message travels as an extra under
        // the message_text_key string, and finish closes this activity so it is not returned to.
        Intent intent = new Intent(AddProductActivity.this, FullScreenMessageActivity.class);
        intent.putExtra(getString(R.string.message_text_key), message);
        finish();
        startActivity(intent);
    }

    public void resetState() {

        stage = Stage.LOCATION;
        LOCATION_ID = 0;
        locationText.setText("");
        PRODUCT_ID = 0;
        productText.setText("");
        QUANTITY = 0;
        quantityText.setText("");
        button.setVisibility(View.GONE);
        mQtyButton.setVisibility(View.GONE);
        // The unassigned button is offered only while a location is awaited; it is hidden again
        // once a location is found.
        mUnassignedButton.setVisibility(View.VISIBLE);
        mProductBarcode = null;
    }

    @Override
    public void handleBarcode(final String barcode, Integer state) {

        switch (stage) {

            case LOCATION:

                // The lookup URL is built from the current warehouse ID, and the scanned barcode
                // is sent as the Location parameter before execute runs.
                mLocationLookupTask = new APITask(AddProductActivity.this, APITask.ApiMethod.GET, getAPIKey(), String.format(getString(R.string.api_location_LookupId), ApiManager.getInstance().getWarehouseId()), new TaskListener() {

                    @Override
                    public void onSuccess(String response) {
                        final Location location = new Gson().fromJson(response, Location.class);

                        // A returned ID of 0 is treated as no match, so the stage stays at
                        // LOCATION and the user can scan another location.
                        if (location.ID.equals(0)) {
                            Log.i(TAG,"Unable to find location from Location Barcode: " + barcode);
                            scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location));
                        } else {

                            Log.i(TAG, String.format("Setting LOCATION_ID: %d", LOCATION_ID));
                            stage = Stage.PRODUCT;
                            LOCATION_ID = location.ID;
                            mUnassignedButton.setVisibility(View.GONE);
                            locationText.setText(location.LocationName);
                            scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_product_prompt));

                        }
                    }

                    @Override
                    public void onError(String error) {

                        scanningPromptFragment.displayError(error);
                    }

                });

                mLocationLookupTask.addParams("Location", barcode);
                mLocationLookupTask.execute();

                break;

            case PRODUCT:

                // Stored before the lookup runs; if the lookup fails, the stage stays at PRODUCT
                // and the next scan overwrites this value.
                mProductBarcode = barcode;

                mProductLookupTask = new APITask(AddProductActivity.this, APITask.ApiMethod.GET, getAPIKey(), getString(R.string.api_product_search_barcode), new TaskListener() {

                    @Override
                    public void onSuccess(String response) {

                        // An empty body or the literal text null would give no product to read, so
                        // these cases are reported as not found instead of being parsed.
                        if (response != null && !response.isEmpty() && !response.equals("null")) {

                            Product product = new Gson().fromJson(response, Product.class);

                            productText.setText("Name: " + product.Name + " SKU: " + product.SKU);
                            PRODUCT_ID = product.ID;
                            stage = Stage.QUANTITY;
                            // Finding the product counts as the first unit, so the quantity starts
                            // at 1 and both the quantity and book buttons appear.
                            QUANTITY = 1;
                            quantityText.setText(QUANTITY.toString());
                            mQtyButton.setVisibility(View.VISIBLE);
                            button.setVisibility(View.VISIBLE);
                            scanningPromptFragment.displaySuccess("Product Selected! Enter Quantity...");

                        } else {
                            scanningPromptFragment.displayError("Cannot Find Product with Barcode:" + barcode);
                        }

                    }

                    @Override
                    public void onError(String error) {
                        scanningPromptFragment.displayError(error);
                    }
                });

                mProductLookupTask.addParams("Barcode", barcode);
                mProductLookupTask.execute();

                break;

            case QUANTITY: {

                // Each further scan of the same barcode adds one. After the product scan QUANTITY
                // is 1, and a second identical scan makes it 2. Any other barcode leaves the count
                // unchanged and shows an error.
                if (barcode.equals(mProductBarcode)) {
                    QUANTITY++;
                    quantityText.setText(QUANTITY.toString());

                    scanningPromptFragment.displaySuccess("Qty increased to:" + QUANTITY);
                } else {
                    scanningPromptFragment.displayError("Barcode doesn't match selected Product!");
                }

                break;
            }
        }
    }


    private void setActivityTitle(){
        setTitle(getResources().getString(R.string.title_activity_add_product));
    }
}
