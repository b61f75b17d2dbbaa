/*
 * Lets the user put the items of one return back into stock by scanning barcodes. onCreate reads
 * the return id from the launching intent, loads the return's existing items into CurrentItems
 * keyed by item id, and draws them with rebuildList. handleBarcode switches on mScanningMode. In
 * Product mode a barcode is looked up against the return and opens ReturnItemDialog, whose result
 * handleAddItem posts as a new item. A row's put-away button switches to Location mode, where the
 * next scan is resolved to a location and the chosen item is allocated there. The complete button
 * posts the confirmation only once every loaded item is marked put away.
 */
package com.eldatia.mintsoftwms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ReturnItemDialog;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.oms.APIReturnItem;
import com.eldatia.mintsoftwms.oms.Location;
import com.eldatia.mintsoftwms.oms.Product;
import com.eldatia.mintsoftwms.oms.ReturnItem;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ReturnItemsActivity extends ScannerActivityBase {
    private final String TAG = "ReturnItemsActivity";
    /**
     * Zero serves as the "nothing selected" value for ids and quantities, and as the location id
     * that means a lookup found no location.
     */
    private final Integer SEARCH_STATE = 0;

    /**
     * Parsed from the intent's string extra in onCreate and left null if parsing fails; every API
     * path below formats it into its URL or parameters.
     */
    private Integer RETURN_ID;
    /**
     * PRODUCT_ID, PRODUCT_NAME and PRODUCT_SKU hold the product found by the last Product-mode
     * scan; handleAddItem copies them into the new item, and onSaveInstanceState keeps them across
     * a rebuild.
     */
    private Integer PRODUCT_ID = SEARCH_STATE;
    private String PRODUCT_NAME = "";
    private String PRODUCT_SKU = "";
    private Integer LOCATION_ID = SEARCH_STATE;

    /**
     * Set by a row's put-away button, read when the location allocation is posted, and reset to
     * SEARCH_STATE after a successful allocation.
     */
    private Integer mPutAwayReturnItemId = SEARCH_STATE;
    private Integer mPutAwayQuantity = SEARCH_STATE;

    /**
     * Each field holds the latest request of its kind; a new scan or click replaces the reference
     * rather than waiting for the earlier request.
     */
    private APITask mGetReturnItemsTask;
    private APITask mProductLookupTask;
    private APITask mConfirmReturn;
    private APITask mLocationLookupTask;
    private APITask mAllocateItemLocationTask;
    private APITask mAddReturnItemTask;

    private KeypadDialog mKeypadDialog;
    private Button mQtyButton;
    private Button mStopPutAwayButton;
    private Button mCompleteButton;
    /**
     * Starts in Product mode; only the put-away button moves it to Location, and the stop button
     * or a finished allocation moves it back.
     */
    private ScanningMode mScanningMode = ScanningMode.Product;

    /**
     * The item built by the last handleAddItem. Each add callback stores its own item, so an add
     * made before an earlier response arrives is not lost.
     */
    private ReturnItem mLastItem;

    // Currently created ReturnItems
    private Map<String, ReturnItem> CurrentItems;

    private LinearLayout locationsListView;
    private RelativeLayout emptyMessageLayout;
    private TextView locationTitleTextView;
    private AlertDialog finishDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setOwner(TAG);
        // Set layout
        setContentView(R.layout.activity_return_items);
        setTitle(getResources().getString(R.string.title_activity_return_items));

        // Defaults to false when the returns voice preference was never set; the value is passed
        // along with the prompts that accept it.
        m_VOICE = sharedPreferences.getBoolean(getString(R.string.voice_returns_pref_key), false);

        scanningPromptFragment = (ScanningPromptFragment)
                getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);

        // Rebuilt (e.g. turned) while the item dialog is open: the product comes back, and so
        // does the dialog's listener.
        if (savedInstanceState != null) {
            PRODUCT_ID = savedInstanceState.getInt("PRODUCT_ID");
            PRODUCT_NAME = savedInstanceState.getString("PRODUCT_NAME");
            PRODUCT_SKU = savedInstanceState.getString("PRODUCT_SKU");
            // Looked up through getFragmentManager with the "ReturnItemDialog" tag because
            // handleBarcode shows the dialog through that same manager and tag.
            ReturnItemDialog itemDialog = (ReturnItemDialog) getFragmentManager().findFragmentByTag("ReturnItemDialog");
            if (itemDialog != null) {
                itemDialog.setListener(itemResult -> handleAddItem(itemResult));
            }
        }

        mStopPutAwayButton = (Button) findViewById(R.id.return_items_stop_putaway_button);
        // Leaves Location mode without sending anything; the recorded item id and quantity stay
        // until another row's button overwrites them.
        mStopPutAwayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mStopPutAwayButton.setVisibility(View.GONE);
                mScanningMode = ScanningMode.Product;
                scanningPromptFragment.displaySuccess(getString(R.string.return_items_prompt), m_VOICE);
            }
        });
        mStopPutAwayButton.setVisibility(View.GONE);

        mCompleteButton = (Button) findViewById(R.id.return_items_complete_return);
        mCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loop stops at the first item not yet put away; with an empty CurrentItems
                // the flag stays true, so the confirmation is still posted.
                Boolean AllItemsPutAway = true;
                for (ReturnItem j:CurrentItems.values()) {
                    if (!j.PutAway) {
                        AllItemsPutAway = false;
                        break;
                    }
                }
                if (AllItemsPutAway) {
                    // A failure reported through ToolkitResult shows its message and keeps the
                    // user on this screen so they can try again.
                    mConfirmReturn = new APITask(ReturnItemsActivity.this, APITask.ApiMethod.POST,
                            getAPIKey(),
                            String.format(getString(R.string.api_return_confirm), RETURN_ID),
                            new TaskListener() {
                                @Override
                                public void onSuccess(String result) {
                                    Gson gson = new Gson();
                                    ToolkitResult Result = gson.fromJson(result, ToolkitResult.class);
                                    if (Result.Success) {
                                        // Start Success Activity
                                        Intent i=new Intent(getApplicationContext(),ReceiveReturnActivity.class);
                                        i.putExtra(getString(R.string.message_text_key), "Return Complete");
                                        // finish only schedules this activity to close, so
                                        // startActivity on the next line still runs and the user
                                        // lands on ReceiveReturnActivity.
                                        finish();
                                        startActivity(i);
                                    } else {
                                        scanningPromptFragment.displayError(Result.Message);
                                    }
                                }

                                @Override
                                public void onError(String result) {
                                    scanningPromptFragment.displayError(result);
                                }
                            });
                    mConfirmReturn.execute();
                } else {
                    scanningPromptFragment.displayError("All Items must be put away first", m_VOICE);
                }
            }
        });

        // Get Return ID
        Intent intent = getIntent();
        try {
            // A missing extra makes parseInt throw, which is caught here; handleError then
            // finishes this activity and shows the message full screen.
            RETURN_ID = Integer.parseInt(intent.getStringExtra(getString(R.string.return_id_tag)));
        } catch (Exception e) {
            handleError("Unable to retrieve RETURN ID");
        }

        locationsListView = (LinearLayout) findViewById(R.id.return_item_list_view);
        emptyMessageLayout = (RelativeLayout) findViewById(R.id.return_list_empty_view);

        scanningPromptFragment.displaySuccess(getString(R.string.return_items_prompt), m_VOICE);

        // A TreeMap orders its String keys as text, so "10" comes before "9"; the order on screen
        // comes from the sort in rebuildList instead.
        CurrentItems = new TreeMap<>();

        mGetReturnItemsTask = new APITask(this, APITask.ApiMethod.GET,
                getAPIKey(),
                String.format(getString(R.string.api_return_items), RETURN_ID),
                new TaskListener() {
                    @Override
                    public void onSuccess(String result) {
                        Gson gson = new Gson();
                        // The response is a JSON array of APIReturnItem, and each element is
                        // copied field by field into the ReturnItem type this screen works with.
                        APIReturnItem[] APIReturnItemsArray = gson.fromJson(result, APIReturnItem[].class);
                        List<APIReturnItem> APIReturnItems = Arrays.asList(APIReturnItemsArray);
                        for (APIReturnItem i:APIReturnItems) {
                            ReturnItem Item = new ReturnItem();
                            Item.Id = i.ID;
                            Item.Action = i.Action;
                            Item.Quantity = i.Quantity;
                            Item.NAME = i.NAME;
                            Item.SKU = i.SKU;
                            Item.Comments = i.Comments;
                            Item.ProductId = i.ProductId;
                            Item.ReturnReasonId = i.ReturnReasonId;
                            // A LeftToPutAway of zero marks the item as already put away; any
                            // other value leaves PutAway as ReturnItem initialises it.
                            if (i.LeftToPutAway == 0) {
                                Item.PutAway = true;
                            }
                            // Keyed by the server id, so an id that repeats replaces the earlier
                            // entry instead of adding a second row.
                            CurrentItems.put(i.ID.toString(), Item);
                        }
                        rebuildList();
                    }

                    @Override
                    public void onError(String result) {
                        scanningPromptFragment.displayError(result);
                    }
                });
        mGetReturnItemsTask.execute();

        // Hides the empty-list message; nothing in this class shows it again.
        setAwaitingLayout(false);
    }

    private enum ScanningMode {
        Product, Location
    }

    /**
     * Builds a new item from the product kept by the last scan and from the dialog's answers, then
     * attaches the photos and posts it. The item joins CurrentItems only after the server reports
     * Success and returns its id.
     */
    private void handleAddItem(ReturnItemDialog.ReturnItemDialogResult result) {
        ReturnItem ReturnItem = new ReturnItem();
        ReturnItem.ProductId = PRODUCT_ID;
        ReturnItem.SKU = PRODUCT_SKU;
        ReturnItem.NAME = PRODUCT_NAME;
        ReturnItem.Action = result.Action;
        // The dialog returns the reason as chosen by the user, and ApiManager maps it to the id
        // the API expects.
        ReturnItem.ReturnReasonId = ApiManager.getInstance().getReturnReasonId(result.Reason);
        ReturnItem.Comments = result.Comments;
        ReturnItem.Quantity = result.Quantity;
        ReturnItem.ReturnPhotos = new ArrayList<>();
        mLastItem = ReturnItem;

        // Each photo path is read into a bitmap, compressed as JPEG at quality 25 and
        // Base64-encoded with DEFAULT flags, which break the text into lines. An IOException drops
        // only that photo, and the loop goes on with the rest.
        for (String path:result.Photos) {
            Bitmap photo = null;
            try {
                photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.fromFile(new File(path)));
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 25, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream .toByteArray();
                String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
                ReturnItem.ReturnPhotos.add(encoded);
                Log.d(TAG, "Base64");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Only ReturnItem fields marked with @Expose are written to the request body; the response
        // is parsed below with a plain Gson because ToolkitResult needs no such filter.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        mAddReturnItemTask = new APITask(ReturnItemsActivity.this, APITask.ApiMethod.POST,
                getAPIKey(),
                String.format(getString(R.string.api_return_add_item), RETURN_ID),
                gson.toJson(ReturnItem),
                new TaskListener() {
                    @Override
                    public void onSuccess(String result) {
                        Gson gson = new Gson();
                        ToolkitResult Result = gson.fromJson(result, ToolkitResult.class);
                        if (Result.Success) {
                            // The server's id is stored on the item before it becomes the map key,
                            // so a later put-away can look the item up by that id.
                            ReturnItem.Id = Result.ID;
                            CurrentItems.put(Result.ID.toString(), ReturnItem);
                            scanningPromptFragment.displaySuccess(Result.Message);
                            rebuildList();
                        } else {
                            scanningPromptFragment.displayError(Result.Message);
                        }
                    }

                    @Override
                    public void onError(String result) {
                        scanningPromptFragment.displayError(result);
                    }
                });
        mAddReturnItemTask.execute();
    }

    /**
     * Removes every row and inflates a fresh one for each item in CurrentItems. Callers use it
     * after any change to the map or to an item's PutAway flag. It also hides the stop button but
     * does not change mScanningMode.
     */
    public void rebuildList() {
        locationsListView.removeAllViews();
        mStopPutAwayButton.setVisibility(View.GONE);
        List<ReturnItem> newList = new ArrayList<>(CurrentItems.values());
        // Sorting a copy leaves the map untouched and uses ReturnItem's own natural ordering.
        Collections.sort(newList);
        for (final ReturnItem Item : newList) {
            View returnItemLayout = getLayoutInflater().inflate(R.layout.return_list_item, locationsListView, false);
            TextView mainTextView = returnItemLayout.findViewById(R.id.return_list_item_main_text);
            TextView subTextView = returnItemLayout.findViewById(R.id.return_list_item_sub_text);
            TextView badgeView = returnItemLayout.findViewById(R.id.return_list_item_badge);
            Button putAwayButton = returnItemLayout.findViewById(R.id.return_list_item_putaway_button);

            mainTextView.setText(Item.SKU + " - " + Item.NAME);
            // The quantity appears twice, in the badge and at the start of the sub text, and later
            // parts of the sub text are appended to the latter.
            String subText = String.format(Locale.getDefault(), "Qty: %d", Item.Quantity);
            badgeView.setText(String.format(Locale.getDefault(), "%d", Item.Quantity));
            // A put-away item gets a green badge and no button; any other item gets a yellow badge
            // and a put-away button.
            if (Item.PutAway) {
                badgeView.setBackgroundColor(Color.GREEN);
                putAwayButton.setVisibility(View.GONE);
            } else {
                badgeView.setBackgroundColor(Color.YELLOW);
                putAwayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "PutAway Button Clicked ReturnItemId:" + Item.Id.toString());
                        mStopPutAwayButton.setVisibility(View.VISIBLE);
                        scanningPromptFragment.displaySuccess("Scan Location", m_VOICE);
                        mPutAwayReturnItemId = Item.Id;
                        mPutAwayQuantity = Item.Quantity;
                        mScanningMode = ScanningMode.Location;
                    }
                });
            }
            // Comments and Action are appended only when present, for example "Qty: 2
            // Comments:damaged".
            if (Item.Comments != null) {
                subText = subText + " Comments:" + Item.Comments;
            }
            if (Item.Action != null) {
                subText = subText + " Action:" + Item.Action;
            }
            subTextView.setText(subText);

            locationsListView.addView(returnItemLayout);
        }
    }

    /**
     * Shows the empty-list message when the flag is true and hides it otherwise.
     */
    private void setAwaitingLayout(Boolean visible) {
        if (visible) {
            emptyMessageLayout.setVisibility(View.VISIBLE);
        } else {
            emptyMessageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Closes this screen and shows the message on FullScreenMessageActivity; onCreate uses it when
     * the return id cannot be read.
     */
    protected void handleError(String errormessage) {
        Intent i = new Intent(this, FullScreenMessageActivity.class);
        i.putExtra(getString(R.string.message_text_key), errormessage);
        finish();
        startActivity(i);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selected product is saved, since CurrentItems is fetched again by the request
        // that onCreate sends.
        outState.putInt("PRODUCT_ID", PRODUCT_ID);
        outState.putString("PRODUCT_NAME", PRODUCT_NAME);
        outState.putString("PRODUCT_SKU", PRODUCT_SKU);
    }

    @Override
    public void handleBarcode(final String barcode, Integer quantity) {
        // The same scan means a product in Product mode and a location in Location mode.
        switch (mScanningMode) {
            case Location:
                // The warehouse id from ApiManager is formatted into the URL, and the scanned text
                // is sent as the "Location" parameter.
                mLocationLookupTask = new APITask(this, APITask.ApiMethod.GET,
                        getAPIKey(),
                        String.format(getString(R.string.api_location_LookupId), ApiManager.getInstance().getWarehouseId()),
                        new TaskListener() {
                            @Override
                            public void onSuccess(String result) {
                                Gson gson = new Gson();
                                Location l = gson.fromJson(result, Location.class);
                                // A returned ID equal to SEARCH_STATE (zero) means the barcode
                                // matched no location, so no allocation is sent.
                                if (l.ID.equals(SEARCH_STATE)) {
                                    Log.i(TAG, "Unable to find location from Location Barcode: " + barcode);
                                    scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location), m_VOICE);
                                } else {
                                    Log.i(TAG, String.format("Setting LOCATION_ID: %d", LOCATION_ID));

                                    // The allocation needs the item id and quantity saved by the
                                    // put-away button and the location id just found; these
                                    // parameters are added before execute.
                                    mAllocateItemLocationTask = new APITask(ReturnItemsActivity.this, APITask.ApiMethod.POST,
                                            getAPIKey(),
                                            String.format(getString(R.string.api_return_allocate_item_location), RETURN_ID),
                                            new TaskListener() {
                                                @Override
                                                public void onSuccess(String result) {
                                                    Gson gson = new Gson();
                                                    ToolkitResult Result = gson.fromJson(result, ToolkitResult.class);
                                                    if (Result.Success) {
                                                        // The item is marked put away locally instead of
                                                        // being reloaded from the server, and the selection
                                                        // is cleared so the next scan is treated as a
                                                        // product.
                                                        CurrentItems.get(mPutAwayReturnItemId.toString()).PutAway = true;
                                                        mScanningMode = ScanningMode.Product;
                                                        mPutAwayReturnItemId = SEARCH_STATE;
                                                        mPutAwayQuantity = SEARCH_STATE;
                                                        rebuildList();
                                                        scanningPromptFragment.displaySuccess("Item Successfully Put Away", m_VOICE);
                                                    } else {
                                                        scanningPromptFragment.displayError(Result.Message);
                                                    }
                                                }

                                                @Override
                                                public void onError(String result) {
                                                    // A request error leaves Location mode, while a
                                                    // Success of false only shows the message and stays
                                                    // in Location mode so another location can be
                                                    // scanned.
                                                    mScanningMode = ScanningMode.Product;
                                                    mStopPutAwayButton.setVisibility(View.GONE);
                                                    scanningPromptFragment.displayError(result);
                                                }
                                            });
                                    mAllocateItemLocationTask.addParams("ReturnItemId", mPutAwayReturnItemId.toString());
                                    mAllocateItemLocationTask.addParams("LocationId", l.ID.toString());
                                    mAllocateItemLocationTask.addParams("Quantity", mPutAwayQuantity.toString());
                                    mAllocateItemLocationTask.execute();
                                }
                            }

                            @Override
                            public void onError(String result) {
                                scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_barcode), m_VOICE);
                            }
                        });
                mLocationLookupTask.addParams("Location", barcode);
                mLocationLookupTask.execute();
                break;
            case Product:
                // The lookup sends both the barcode and the return id, so it only matches products
                // that belong to this return.
                mProductLookupTask = new APITask(this, APITask.ApiMethod.GET,
                        getAPIKey(), getString(R.string.api_search_barcode_for_return),
                        new TaskListener() {
                            @Override
                            public void onSuccess(String result) {
                                // An empty body or the literal text "null" means no product was
                                // found, and Gson is never asked to parse it.
                                if (result != null && !result.isEmpty() && !result.equals("null")) {
                                    Gson gson = new Gson();
                                    Product product = gson.fromJson(result, Product.class);

                                    // Kept in fields rather than local variables so handleAddItem
                                    // and onSaveInstanceState can read them after the dialog
                                    // closes.
                                    PRODUCT_ID = product.ID;
                                    PRODUCT_NAME = product.Name;
                                    PRODUCT_SKU = product.SKU;

                                    ReturnItemDialog itemDialog = new ReturnItemDialog();
                                    itemDialog.setListener(itemResult -> handleAddItem(itemResult));
                                    itemDialog.show(getFragmentManager(), "ReturnItemDialog");
                                    scanningPromptFragment.displaySuccess("Product Selected! Enter Quantity...");
                                } else {
                                    scanningPromptFragment.displayError("Cannot find Product with Barcode: " + barcode + " associated with this return");
                                }
                            }

                            @Override
                            public void onError(String result) {
                                scanningPromptFragment.displayError(result);
                            }
                        });
                mProductLookupTask.addParams("Barcode", barcode);
                mProductLookupTask.addParams("ReturnId", RETURN_ID.toString());
                mProductLookupTask.execute();
                break;
        }
    }
}
