/*
 * Finds a product from a barcode and lists where it is stored. A scan reaches handleBarcode
 * through the scanner base, and the search button calls it with the typed text; it asks the API
 * for the product, and showProduct then fills the header, starts the image download and requests
 * the product's locations. Both lookups work on the locations list that backs the list view
 * through the adapter, and the scanning prompt shows each outcome. The locations request is only
 * made once a product has been found.
 */
package com.eldatia.mintsoftwms;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.adapters.LocationAdapter;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.oms.Product;
import com.eldatia.mintsoftwms.oms.SimpleLocation;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.DownloadImageTask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Looks a product up by a scanned or typed barcode, then shows it with every location holding it.
 */
public class ProductLocationsActivity extends ScannerActivityBase {

    private final String TAG = "ProductLocationsActivity";

    private EditText barcodeText;
    private View productLayout;
    private ImageView productImage;
    private TextView productName;
    private TextView productSku;
    /**
     * Backs the adapter; changed in place, and each change is followed by notifyDataSetChanged so
     * the list view redraws.
     */
    private final ArrayList<SimpleLocation> locations = new ArrayList<>();
    private LocationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwner(TAG);
        setContentView(R.layout.activity_product_locations);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.search_activity_name));

        barcodeText = findViewById(R.id.location_barcode_text);
        productLayout = findViewById(R.id.product_locations_product_layout);
        productImage = findViewById(R.id.product_locations_product_image);
        productName = findViewById(R.id.product_locations_product_name);
        productSku = findViewById(R.id.product_locations_product_sku);

        adapter = new LocationAdapter(this, R.layout.result_list_item, locations);
        ListView listView = findViewById(R.id.location_search_results_view);
        listView.setAdapter(adapter);

        // A typed barcode is searched just as a scanned one.
        findViewById(R.id.location_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Spaces around a typed barcode are trimmed; an empty field gets an inline error
                // and no request is made.
                String barcode = barcodeText.getText().toString().trim();
                if (barcode.isEmpty()) {
                    barcodeText.setError(getString(R.string.error_missing_barcode));
                } else {
                    // A typed search passes 0 as the source.
                    handleBarcode(barcode, 0);
                }
            }
        });

        scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);
        scanningPromptFragment.resetDisplay(getString(R.string.scan_product_barcode));
    }

    @Override
    public void handleBarcode(final String barcode, Integer source) {
        APITask productLookupTask = new APITask(this, APITask.ApiMethod.GET, getAPIKey(), getString(R.string.api_product_search_barcode), new TaskListener() {
            @Override
            public void onSuccess(String response) {
                // Old locations are cleared before the outcome is known, so a miss leaves an empty
                // list with the product header hidden.
                locations.clear();
                adapter.notifyDataSetChanged();
                // An empty body, or the literal text "null", means no product matched the barcode.
                if (response != null && !response.isEmpty() && !response.equals("null")) {
                    showProduct(new Gson().fromJson(response, Product.class));
                } else {
                    productLayout.setVisibility(View.GONE);
                    scanningPromptFragment.displayError(getString(R.string.error_invalid_barcode, barcode));
                }
            }

            @Override
            public void onError(String error) {
                // A failed request clears nothing, so the previous product and its locations stay
                // on screen.
                scanningPromptFragment.displayError(error);
            }
        });
        productLookupTask.addParams("Barcode", barcode);
        productLookupTask.execute();
    }

    private void showProduct(Product product) {
        productName.setText(product.Name);
        productSku.setText(product.SKU);
        // The placeholder icon replaces any previous product's picture at once; the download, when
        // there is a URL, overwrites it later.
        productImage.setImageResource(R.drawable.ic_tag_black_48px);
        if (product.ImageUrl != null && !product.ImageUrl.isEmpty()) {
            new DownloadImageTask(productImage).execute(product.ImageUrl);
        }
        productLayout.setVisibility(View.VISIBLE);

        APITask locationsTask = new APITask(this, APITask.ApiMethod.GET, getAPIKey(), getString(R.string.api_product_locations_func), new TaskListener() {
            @Override
            public void onSuccess(String response) {
                // Results are added to the list cleared in handleBarcode; an empty array gives the
                // no-locations message, otherwise the prompt shows the product name.
                SimpleLocation[] found = new Gson().fromJson(response, SimpleLocation[].class);
                locations.addAll(Arrays.asList(found));
                adapter.notifyDataSetChanged();
                if (locations.isEmpty()) {
                    scanningPromptFragment.displayError(getString(R.string.no_product_locations));
                } else {
                    scanningPromptFragment.displaySuccess(product.Name);
                }
            }

            @Override
            public void onError(String error) {
                scanningPromptFragment.displayError(error);
            }
        });
        // The product id goes as the Barcode parameter; unpickable locations are shown too.
        locationsTask.addParams("Barcode", product.ID.toString());
        locationsTask.addParams("ShowUnpickable", "true");
        locationsTask.execute();
    }
}
