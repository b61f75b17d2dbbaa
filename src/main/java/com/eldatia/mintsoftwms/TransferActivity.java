/*
 * Drives a scan-by-scan stock move between locations in one warehouse: the source, then a product,
 * then any batch, serial or expiry capture, then a destination. handleBarcode sends each scan to
 * the step named by transferStage. API task callbacks, buttons and dialogs advance that stage and
 * reveal the next layout section. SetNextStage picks which product detail is still missing. The
 * submit button sends either a name-based StockTransfer by PUT or an id-based StockMovement by
 * POST, chosen by ApiManager's EditStorageMedia flag. A successful reply clears everything through
 * resetState for the next transfer.
 */
package com.eldatia.mintsoftwms;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ClientSelectionDialog;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.fragment.SerialBatchDialog;
import com.eldatia.mintsoftwms.fragment.SuggestedLocationDialog;
import com.eldatia.mintsoftwms.oms.ClientProduct;
import com.eldatia.mintsoftwms.oms.Location;
import com.eldatia.mintsoftwms.oms.Product;
import com.eldatia.mintsoftwms.oms.StockMovement;
import com.eldatia.mintsoftwms.oms.StockMovementType;
import com.eldatia.mintsoftwms.oms.StockTransfer;
import com.eldatia.mintsoftwms.oms.StorageItem;
import com.eldatia.mintsoftwms.oms.SuggestedLocation;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class TransferActivity extends ScannerActivityBase {
    /**
     * Declaration order is not visiting order: SetNextStage asks for the batch first, then the
     * serial, then the expiry date, and only then moves to DESTINATION_LOCATION.
     */
    public enum TransferStage {FROM_LOCATION, PRODUCT, QUANTITY, EXPIRY_DATE, SERIAL_NO, BATCH_NO, DESTINATION_LOCATION}
    private final String TAG = "TransferActivity";

    private String API_KEY;
    /**
     * Null means not captured yet; SetNextStage checks for null to decide whether to prompt again,
     * and resetState sets both back to null.
     */
    private String SERIAL_NO;
    private String BATCH_NO;

    /**
     * Read once in onCreate, defaulting to true; when set, reaching the destination step first
     * asks the API for suggested locations instead of going straight to the scan prompt.
     */
    private boolean m_SUGGEST_LOCATIONS;

    private Boolean ScanInProcess = false;

    private Integer ORDER_ID = 0;
    /**
     * 0 stands for an unassigned source. A source found only as a storage item leaves this id as
     * it was and fills LOCATION_NAME alone. LOCATION_NAME feeds the StockTransfer body, while the
     * id feeds the StockMovement body and the same-location checks.
     */
    private Integer LOCATION_ID = 0;
    private String LOCATION_NAME = "";
    private Integer PRODUCT_ID = 0;
    /**
     * Starting count set by selectProduct, then raised by product re-scans at the destination step
     * or replaced from the keypad; PRODUCT_CARTON_QTY is the step added per re-scan when the
     * product came from a carton barcode.
     */
    private Integer QUANTITY = 0;
    private Integer PRODUCT_CARTON_QTY = 0;
    private Integer DESTINATION_LOCATION_ID = 0;
    private String DESTINATION_LOCATION_NAME = "";
    /**
     * Set by the All Products button or the keypad's All Stock button. It makes
     * ConstructStockTransfer send quantity 0 and stops product re-scans at the destination step
     * from counting up.
     */
    private Boolean mAllStock = false;

    /**
     * Copied from the product's attributes in selectProduct. A cancelled serial or batch dialog
     * sets its flag false, so SetNextStage stops asking for it.
     */
    private Boolean HAS_BATCH_NO = false;
    private Boolean HAS_SERIAL_NO = false;
    private Boolean HAS_EXPIRY_DATE = false;
    private Boolean IS_CARTON = false;
    /**
     * Held as a yyyy-MM-dd string from the date picker, or null while not chosen.
     */
    private String EXPIRY_DATE = null;
    /**
     * Barcode scanned at the product step. It is compared against later scans to reject a serial
     * or batch equal to it, and to count repeat scans of the product at the destination step.
     */
    private String mProductBarcode = null;

    private TransferActivity.TransferStage transferStage = TransferActivity.TransferStage.FROM_LOCATION;

    /**
     * Ordinal of StockMovementType, sent only as the Action parameter of the POST path; switched
     * to TransferLocation when all stock is chosen and back to Transfer by resetState.
     */
    private Integer mAction = StockMovementType.Transfer.ordinal();

    private TextView fromLocationText;

    private RelativeLayout productSelect;
    private TextView productText;
    private Button mAllProductsButton;


    private RelativeLayout quantitySelect;
    private Button mQtyButton;
    private TextView quantityText;

    private RelativeLayout destinationSelect;
    private TextView destinationText;

    private TextView commentLabel;
    private EditText commentEditText;

    private Button submitButton;

    /**
     * Each field holds the latest task of its kind; mLocationLookupTask is reused for both the
     * source and the destination lookups.
     */
    private APITask mLocationLookupTask;
    private APITask mProductLookupTask;
    private APITask mSuggestedLocationTask;
    private APITask mTransferStockTask;

    private Button mUnassignedButton;

    /**
     * Kept so they can be dismissed when the value arrives from the hardware scanner instead of
     * through the dialog.
     */
    private SuggestedLocationDialog mSuggestedDialog;
    private SerialBatchDialog mBatchDialog;
    private SerialBatchDialog mSerialDialog;
    private KeypadDialog mKeyPadDialog;

    private APITask mStorageItemLookupTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwner(TAG);
        setContentView(R.layout.activity_transfer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The voice preference defaults to false and is passed along to the prompt calls so that
        // spoken feedback follows it.
        m_SUGGEST_LOCATIONS = sharedPreferences.getBoolean(getString(R.string.transfer_inventory_suggest_location_key), true);
        m_VOICE = sharedPreferences.getBoolean(getString(R.string.voice_transfer_pref_key), false);

        fromLocationText = findViewById(R.id.transfer_from_location_text);
        fromLocationText.setText("");

        productSelect = findViewById(R.id.receive_return_layout_two);
        // Only the source row shows at first; each later section is made visible as its step is
        // reached.
        productSelect.setVisibility(View.GONE);
        productText = findViewById(R.id.transfer_inventory_product_text);
        productText.setText("");

        quantitySelect = findViewById(R.id.receive_return_layout_three);
        quantitySelect.setVisibility(View.GONE);
        quantityText = findViewById(R.id.transfer_inventory_quantity_text);
        quantityText.setText("");

        destinationSelect = findViewById(R.id.transfer_destination_select_layout);
        destinationSelect.setVisibility(View.GONE);
        destinationText = findViewById(R.id.transfer_inventory_destination_location);
        destinationText.setText("");


        commentLabel = findViewById(R.id.transfer_comment_label);
        commentEditText = findViewById(R.id.transfer_comment_input);
        setVisibilityOfCommentField(View.GONE);

        submitButton = findViewById(R.id.transfer_button);
        submitButton.setVisibility(View.GONE);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until a destination exists, because the button is only made
                // visible once a destination has been set.
                if (transferStage == TransferStage.DESTINATION_LOCATION) {
                    // The storage-media path addresses locations by name or code, which covers
                    // storage items that have no location id. The other path addresses them by id
                    // and also needs the Action parameter.
                    if (ApiManager.getInstance().EditStorageMedia()) {
                        String json = ConstructStockTransfer();
                        mTransferStockTask = new APITask(TransferActivity.this, APITask.ApiMethod.PUT, getAPIKey(), getString(R.string.api_transfer_stock), json, new TaskListener() {
                            @Override
                            public void onSuccess(String responseBodyFromAPI) {
                                TransferSuccess(responseBodyFromAPI);
                            }

                            @Override
                            public void onError(String error) {
                                Log.d(TAG, "Error Back From API:" + error);
                                scanningPromptFragment.displayError(error);
                                submitButton.setVisibility(View.VISIBLE);
                                setVisibilityOfCommentField(View.VISIBLE);
                            }
                        });
                        // Submit and comment are hidden before the request starts, so a second tap
                        // cannot send it twice. onError shows them again, so a failed transfer can
                        // be retried.
                        submitButton.setVisibility(View.GONE);
                        setVisibilityOfCommentField(View.GONE);
                        mTransferStockTask.execute();
                    } else {
                        String json = ConstructStockMovement();
                        mTransferStockTask = new APITask(TransferActivity.this, APITask.ApiMethod.POST, getAPIKey(), getString(R.string.api_stock_movement), json, new TaskListener() {
                            @Override
                            public void onSuccess(String responseBodyFromAPI) {
                                TransferSuccess(responseBodyFromAPI);
                            }

                            @Override
                            public void onError(String error) {
                                Log.d(TAG, "Error Back From API:" + error);
                                scanningPromptFragment.displayError(error);
                                submitButton.setVisibility(View.VISIBLE);
                                setVisibilityOfCommentField(View.VISIBLE);
                            }
                        });
                        // The Action parameter is how the POST path tells a plain Transfer from a
                        // TransferLocation move of all stock; the JSON body still carries
                        // QUANTITY.
                        mTransferStockTask.addParams("Action", mAction.toString());
                        submitButton.setVisibility(View.GONE);
                        setVisibilityOfCommentField(View.GONE);
                        mTransferStockTask.execute();
                    }
                } else {
                    Log.d(TAG, "Not At Transfer Stock Stage! Current Stage:" + transferStage.toString());
                }
            }
        });

        mAllProductsButton = findViewById(R.id.transfer_inventory_all_products_button);
        mAllProductsButton.setVisibility(View.GONE);
        mAllProductsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All Products skips selectProduct, so no batch, serial or expiry is asked for and
                // no suggestions are fetched. PRODUCT_ID 0 and an "All" quantity go straight to
                // the destination step.
                if (transferStage == TransferStage.PRODUCT) {
                    PRODUCT_ID = 0;
                    productText.setText("All Products");
                    mAllProductsButton.setVisibility(View.GONE);

                    transferStage = TransferStage.DESTINATION_LOCATION;

                    quantitySelect.setVisibility(View.VISIBLE);
                    // TransferLocation together with mAllStock marks the move as everything at the
                    // source; the keypad button is hidden so the quantity cannot be edited back.
                    mAction = StockMovementType.TransferLocation.ordinal();
                    quantityText.setText("All");
                    mQtyButton.setVisibility(View.GONE);

                    destinationSelect.setVisibility(View.VISIBLE);

                    mAllStock = true;

                    scanningPromptFragment.displaySuccess("Scan Destination Location...", m_VOICE);
                }
            }
        });

        mUnassignedButton = findViewById(R.id.transfer_inventory_unassigned_button);
        mUnassignedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bypasses the location lookup: the source becomes id 0 named UNASSIGNED, and the
                // flow advances the same way FinishFromLocation does.
                if (transferStage == TransferStage.FROM_LOCATION) {
                    LOCATION_ID = 0;
                    LOCATION_NAME = "UNASSIGNED";
                    fromLocationText.setText(getString(R.string.unassigned));
                    mUnassignedButton.setVisibility(View.GONE);
                    transferStage = TransferStage.PRODUCT;
                    productSelect.setVisibility(View.VISIBLE);
                    mAllProductsButton.setVisibility(View.VISIBLE);
                    scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_product_prompt), m_VOICE);
                }
            }
        });

        // Only the All Stock custom button switches to an all-stock move. Picking a number keeps
        // the Transfer action, and a zero entry is refused, so with QUANTITY at 5, entering 0
        // leaves it at 5.
        mKeyPadDialog = new KeypadDialog(TransferActivity.this, new KeypadDialog.KeypadDialogListener() {
            @Override
            public void customButton() {
                mAction = StockMovementType.TransferLocation.ordinal();
                mAllStock = true;
                // The text shows "All" while QUANTITY keeps its last number; that number still
                // goes into the StockMovement body.
                quantityText.setText("All");
                mQtyButton.setVisibility(View.GONE);
            }

            @Override
            public void selected(int qty) {
                if(qty != 0){
                    QUANTITY = qty;
                    quantityText.setText(QUANTITY.toString());
                    scanningPromptFragment.displaySuccess("Qty updated to: " + QUANTITY + "!");
                }else{
                    scanningPromptFragment.displaySuccess("Qty cannot be set to Zero!");
                }
            }

            @Override
            public void cancelled() {
            }
        });

        mQtyButton = findViewById(R.id.transfer_inventory_update_quantity_button);
        mQtyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mKeyPadDialog.show();
                // Called after show, so the keypad opens preset to the current quantity rather
                // than empty.
                mKeyPadDialog.setSelected(QUANTITY);
                mKeyPadDialog.setCustomButton("All Stock");
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);
        scanningPromptFragment.resetDisplay("Scan From Location...");

        // Only a warning; scanning is not blocked, and later lookups still send whatever warehouse
        // id ApiManager returns.
        if(!ApiManager.getInstance().validWarehouseId()){
            scanningPromptFragment.displayError("No Warehouse Selected - Select one in Settings!", m_VOICE);
        }

        setActivityTitle();
    }

    /**
     * Finishes this activity before opening the full-screen message, so leaving that screen does
     * not return to a half-filled transfer.
     */
    protected void handleError(String errorText) {
        Intent messageIntent = new Intent(this, FullScreenMessageActivity.class);
        messageIntent.putExtra(getString(R.string.message_text_key), errorText);
        finish();
        startActivity(messageIntent);
    }

    /**
     * Called after a successful transfer to start again at the source step. The HAS_ flags are not
     * touched because selectProduct assigns them for every product.
     */
    public void resetState() {
        transferStage = TransferStage.FROM_LOCATION;
        LOCATION_ID = 0;
        LOCATION_NAME = "";
        fromLocationText.setText("");
        PRODUCT_ID = 0;
        productText.setText("");
        QUANTITY = 0;
        DESTINATION_LOCATION_ID = 0;
        EXPIRY_DATE = null;
        SERIAL_NO = null;
        BATCH_NO = null;
        IS_CARTON = false;
        quantityText.setText("");
        submitButton.setVisibility(View.GONE);
        commentEditText.setText("");
        setVisibilityOfCommentField(View.GONE);
        destinationText.setText("");
        productSelect.setVisibility(View.GONE);
        quantitySelect.setVisibility(View.GONE);
        destinationSelect.setVisibility(View.GONE);
        mUnassignedButton.setVisibility(View.VISIBLE);
        mProductBarcode = null;
        mAllStock = false;
        mAction = StockMovementType.Transfer.ordinal();
    }

    @Override
    public void handleBarcode(String barcode, Integer type) {
        // Each scan means something different per stage; the serial and batch dialogs also feed
        // their typed value, or null on cancel, through here.
        switch (transferStage) {
            case FROM_LOCATION:
                //Lookup Location by name/code
                mLocationLookupTask = new APITask(TransferActivity.this, APITask.ApiMethod.GET, getAPIKey(), String.format(getString(R.string.api_location_LookupId), ApiManager.getInstance().getWarehouseId()), new TaskListener() {
                    @Override
                    public void onSuccess(String responseBodyFromAPI) {
                        Gson gson = new Gson();
                        Location location = gson.fromJson(responseBodyFromAPI, Location.class);
                        if (location.ID.equals(0)) {
                            if (ApiManager.getInstance().EditStorageMedia()) {
                                LookupStorageItemCode(barcode, true);
                            } else {
                                Log.i(TAG, "Unable to find location from Location Barcode: " + barcode);
                                scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location), m_VOICE);
                            }
                        } else {
                            Log.i(TAG, String.format("Setting LOCATION_ID: %d", location.ID));
                            LOCATION_ID = location.ID;
                            LOCATION_NAME = location.LocationName;
                            FinishFromLocation();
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
                // Stored before the lookup so the serial, batch and destination checks can compare
                // later scans with it.
                mProductBarcode = barcode;
                //Lookup Product using Barcode
                mProductLookupTask = new APITask(TransferActivity.this, APITask.ApiMethod.GET, getAPIKey(), getString(R.string.api_mobile_search_barcode), new TaskListener() {
                    @Override
                    public void onSuccess(String responseBodyFromAPI) {
                        // Gson yields null for an empty or literal null body, and Arrays.asList
                        // would then fail, so these cases are caught before parsing.
                        if (responseBodyFromAPI == null || responseBodyFromAPI.isEmpty() || responseBodyFromAPI.equals("null")) {
                            scanningPromptFragment.displayError("Cannot Find Product with Barcode:" + barcode, m_VOICE);
                        } else {
                            Gson gson = new Gson();
                            Product[] products = gson.fromJson(responseBodyFromAPI, Product[].class);
                            List<Product> productList = Arrays.asList(products);
                            if (productList.size() == 0) {
                                scanningPromptFragment.displayError("Cannot Find Product with Barcode:" + barcode, m_VOICE);
                            } else if (productList.size() == 1) {
                                Product product = productList.get(0);
                                selectProduct(product);
                            } else {
                                // Several matches mean the barcode exists for more than one
                                // client; the user picks by client short name, and the choice goes
                                // through the same selectProduct as a single match.
                                List<ClientProduct> clients = new ArrayList<>();
                                for (Product pr : productList) {
                                    ClientProduct clientproduct = new ClientProduct();
                                    clientproduct.Name = pr.ClientShortName;
                                    clientproduct.Product = pr;
                                    clients.add(clientproduct);
                                }

                                ClientSelectionDialog dialog = new ClientSelectionDialog();
                                dialog.setClients(clients);
                                dialog.setListner(new ClientSelectionDialog.ClientSelectListener() {
                                    @Override
                                    public void selected(ClientProduct product) {
                                        selectProduct(product.Product);
                                    }

                                    @Override
                                    public void cancelled() {

                                    }
                                });
                                dialog.show(getFragmentManager(), "ClientSelectionDialog");
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        scanningPromptFragment.displayError(error);
                    }
                });
                mProductLookupTask.addParams("Barcode", barcode);
                // Sent along with the source location id; selectProduct then accepts the product
                // only if its LocationId is 0 or ExistsInLocation is set.
                mProductLookupTask.addParams("LocationId", LOCATION_ID.toString());
                mProductLookupTask.execute();

                break;
            case SERIAL_NO:
                // Null or empty comes from cancelling the dialog. Clearing HAS_SERIAL_NO means
                // SetNextStage skips the serial for the rest of this product.
                if (barcode == null || barcode.isEmpty()) {
                    HAS_SERIAL_NO = false;
                    SetNextStage();
                    return;
                }
                // SERIAL_NO is still null here, so SetNextStage opens a fresh serial dialog after
                // the error and the user is asked again.
                if (barcode.equals(mProductBarcode)) {
                    scanningPromptFragment.displayError("Invalid Serial Number! Cannot be the same as Product Barcode", m_VOICE);
                    SetNextStage();
                    return;
                }
                SERIAL_NO = barcode;
                if (SERIAL_NO != null || !SERIAL_NO.isEmpty()) {
                    productText.append(" SerialNo: " + SERIAL_NO + "\n");
                }
                // Dismissed because the value may have come from the hardware scanner while the
                // dialog was still open.
                if (mSerialDialog != null) {
                    mSerialDialog.dismiss();
                }
                SetNextStage();
                break;
            case BATCH_NO:
                if (barcode == null || barcode.isEmpty()) {
                    HAS_BATCH_NO = false;
                    SetNextStage();
                    return;
                }
                // As with the serial, BATCH_NO stays null, so SetNextStage asks for the batch
                // again.
                if (barcode.equals(mProductBarcode)) {
                    scanningPromptFragment.displayError("Invalid Batch Number! Cannot be the same as Product Barcode", m_VOICE);
                    SetNextStage();
                    return;
                }
                BATCH_NO = barcode;
                productText.append("BatchNo: " + BATCH_NO + "\n");
                if (mBatchDialog != null) {
                    mBatchDialog.dismiss();
                }
                SetNextStage();
                break;
            case DESTINATION_LOCATION:
                if (mSuggestedDialog != null) {
                    mSuggestedDialog.dismiss();
                }
                // Re-scanning the product here counts units instead of looking up a location. For
                // example, a carton of 12 starts at 12 and two re-scans make 36, while a single
                // unit starts at 1 and two re-scans make 3.
                if(!mAllStock && barcode.equals(mProductBarcode)){
                    if(IS_CARTON){
                        QUANTITY += PRODUCT_CARTON_QTY;
                    }else{
                        QUANTITY += 1;
                    }
                    quantityText.setText(QUANTITY.toString());
                    return;
                }

                // "0" or any casing of "unassigned" picks the unassigned destination directly,
                // with no lookup.
                if (barcode.equals("0") || barcode.equalsIgnoreCase("unassigned")) {
                    DESTINATION_LOCATION_ID = 0;
                    DESTINATION_LOCATION_NAME = "UNASSIGNED";
                    submitButton.setVisibility(View.VISIBLE);
                    setVisibilityOfCommentField(View.VISIBLE);
                    destinationText.setText("UNASSIGNED");
                    return;
                }

                // Same lookup as the source step. Not found falls back to a storage item when
                // storage media editing is on, and a match with the source's id is refused.
                mLocationLookupTask = new APITask(TransferActivity.this, APITask.ApiMethod.GET, getAPIKey(), String.format(getString(R.string.api_location_LookupId), ApiManager.getInstance().getWarehouseId()), new TaskListener() {
                    @Override
                    public void onSuccess(String responseBodyFromAPI) {
                        Gson gson = new Gson();
                        Location location = gson.fromJson(responseBodyFromAPI, Location.class);
                        if (location.ID.equals(0)) {
                            if (ApiManager.getInstance().EditStorageMedia()) {
                              LookupStorageItemCode(barcode, false);
                            } else {
                                Log.i(TAG, "Unable to find location from Location Barcode: " + barcode);
                                scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location));
                            }
                        } else if (LOCATION_ID.equals(location.ID)) {
                            scanningPromptFragment.displayError("From and To Location cannot be the same!");
                        } else {
                            scanningPromptFragment.displaySuccess("Destination location set to: " + location.LocationName);
                            DESTINATION_LOCATION_ID = location.ID;
                            DESTINATION_LOCATION_NAME = location.LocationName;
                            submitButton.setVisibility(View.VISIBLE);
                            setVisibilityOfCommentField(View.VISIBLE);
                            destinationText.setText(location.LocationName);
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
        }
    }

    private void selectProduct(Product product) {
        // Batch and serial follow the product's inbound logging flags, while expiry follows its
        // outbound flag.
        HAS_BATCH_NO = product.ProductAttributes.LogBatchInbound;
        HAS_SERIAL_NO = product.ProductAttributes.LogSerialInbound;
        HAS_EXPIRY_DATE = product.ProductAttributes.LogExpiryDateOutbound;
        // LocationId 0 or ExistsInLocation lets the product through; otherwise it is rejected and
        // the stage stays at PRODUCT for another scan.
        if (product.LocationId == 0 || product.ExistsInLocation) {
            QUANTITY = 1;
            // For a carton barcode, the starting quantity is the whole carton. With CartonQty 24,
            // QUANTITY starts at 24 and IS_CARTON makes each later product re-scan add 24.
            if(product.CartonBarcode){
                QUANTITY = product.CartonQty;
                IS_CARTON = true;
                PRODUCT_CARTON_QTY = product.CartonQty;
            }
            productText.setText("SKU:" + product.SKU + " Name:" + product.Name);
            PRODUCT_ID = product.ID;
            SetNextStage();
        } else {
            scanningPromptFragment.displayError(product.Name + " " + product.SKU + " does not exist in Location:" + fromLocationText.getText(), m_VOICE);
        }
    }

    private void displaySuggestedLocations() {
        // Asks for suggested destinations for this product and warehouse. An empty list, an error
        // or cancelling the dialog all fall back to GoToScanLocation, and choosing one goes
        // through selectLocation.
        mSuggestedLocationTask = new APITask(TransferActivity.this, APITask.ApiMethod.GET, getAPIKey(), getString(R.string.api_suggested_locations), new TaskListener() {
            @Override
            public void onSuccess(String responseBodyFromAPI) {
                Gson gson = new Gson();
                SuggestedLocation[] locations = gson.fromJson(responseBodyFromAPI, SuggestedLocation[].class);
                List<SuggestedLocation> locationList = Arrays.asList(locations);
                if (locationList.size() == 0) {
                    GoToScanLocation();
                } else {
                    for (SuggestedLocation location : locationList) {
                        Log.d(TAG, "Suggested Location:" + location.LocationName);
                    }
                    mSuggestedDialog = new SuggestedLocationDialog();
                    mSuggestedDialog.setSuggestedLocations(locationList);
                    mSuggestedDialog.setListener(new SuggestedLocationDialog.SuggestedLocationSelectListener() {
                        @Override
                        public void selected(SuggestedLocation location) {
                            selectLocation(location);
                        }

                        @Override
                        public void cancelled() {
                            GoToScanLocation();
                        }
                    });
                    // The dialog is held in mSuggestedDialog so that scanning a destination
                    // barcode instead dismisses it.
                    mSuggestedDialog.show(getFragmentManager(), "LocationDialog");
                }
            }

            @Override
            public void onError(String error) {
                GoToScanLocation();
            }
        });
        mSuggestedLocationTask.addParams("ProductId", PRODUCT_ID.toString());
        mSuggestedLocationTask.addParams("WarehouseId", ApiManager.getInstance().getWarehouseId().toString());
        mSuggestedLocationTask.execute();
    }

    public void selectLocation(SuggestedLocation location) {
        // Runs first so the quantity and destination sections are visible in both branches,
        // including when the suggestion is refused.
        GoToScanLocation();
        // A suggestion equal to the source id is refused, and the user can still scan a different
        // destination.
        if (LOCATION_ID.equals(location.LocationId)) {
            scanningPromptFragment.displayError("From and To Location cannot be the same!", m_VOICE);
        } else {
            DESTINATION_LOCATION_ID = location.LocationId;
            DESTINATION_LOCATION_NAME = location.LocationName;
            submitButton.setVisibility(View.VISIBLE);
            setVisibilityOfCommentField(View.VISIBLE);
            destinationText.setText(location.LocationName);
        }
    }

    private void setActivityTitle(){
        String desc = getResources().getString(R.string.title_activity_transfer_inventory);
        setTitle(desc);
    }

    private void GoToScanLocation() {
        // Prepares the destination step: All Products is no longer offered, and the quantity
        // becomes editable through the keypad button.
        mAllProductsButton.setVisibility(View.GONE);
        quantitySelect.setVisibility(View.VISIBLE);
        quantityText.setText(QUANTITY.toString());
        mQtyButton.setVisibility(View.VISIBLE);

        destinationSelect.setVisibility(View.VISIBLE);
        scanningPromptFragment.displaySuccess("Scan Destination Location...", m_VOICE);
    }

    private void setVisibilityOfCommentField(int visibility) {
        commentLabel.setVisibility(visibility);
        commentEditText.setVisibility(visibility);
    }

    private void SelectExpiryDate() {
        // The picker opens at today's date. Calendar months are zero-based, just as DatePicker
        // reports them, so selectedmonth 0 is formatted as month 01.
        transferStage = TransferStage.EXPIRY_DATE;
        scanningPromptFragment.displaySuccess("Select Expiry Date", m_VOICE);
        Calendar mcurrentDate = Calendar.getInstance();
        DatePickerDialog mDatePicker = new DatePickerDialog(TransferActivity.this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datepicker, int selectedyear,
                                  int selectedmonth, int selectedday) {
                Calendar mcurrentDate = Calendar.getInstance();
                mcurrentDate.set(Calendar.YEAR, selectedyear);
                mcurrentDate.set(Calendar.MONTH, selectedmonth);
                mcurrentDate.set(Calendar.DAY_OF_MONTH, selectedday);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                EXPIRY_DATE = sdf.format(mcurrentDate.getTime());

                if (EXPIRY_DATE != null) {
                    productText.append(" ExpiryDate: " + EXPIRY_DATE);
                }

                // SetNextStage runs again after the date is set; with the expiry now filled, it
                // goes on to the destination.
                SetNextStage();
            }
        }, mcurrentDate.get(Calendar.YEAR), mcurrentDate.get(Calendar.MONTH), mcurrentDate.get(Calendar.DAY_OF_MONTH));

        // A blank label with an empty handler means the picker offers no cancel choice, so setting
        // a date is the only way forward.
        mDatePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, "", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        mDatePicker.setTitle("Select Expiry Date");
        // Back and a tap outside cannot close it either, since the flow waits for the date.
        mDatePicker.setCancelable(false);
        mDatePicker.show();
    }

    private void EnterSerialNo() {
        // The confirm value goes through handleBarcode as if scanned, and cancel passes null,
        // which handleBarcode treats as no serial for this product.
        transferStage = TransferStage.SERIAL_NO;
        scanningPromptFragment.displaySuccess("Scan Serial Number", m_VOICE);
        // Any earlier serial dialog is closed first, since a repeat prompt after a refused serial
        // would otherwise stack a second dialog.
        if(mSerialDialog != null){
            mSerialDialog.dismiss();
        }

        mSerialDialog = new SerialBatchDialog();
        mSerialDialog.setListener(new SerialBatchDialog.SerialBatchDialogListener() {
            @Override
            public void confirm(String value) {
                TransferActivity.this.handleBarcode(value, 1);
            }

            @Override
            public void cancel() {
                TransferActivity.this.handleBarcode(null, 1);
            }
        });
        mSerialDialog.setType("Serial No");
        mSerialDialog.show(getFragmentManager(), "SerialBatchDialog");

    }

    private void EnterBatchNo() {
        // Mirrors EnterSerialNo for the batch: the value or null goes through handleBarcode under
        // the BATCH_NO stage.
        transferStage = TransferStage.BATCH_NO;
        scanningPromptFragment.displaySuccess("Scan Batch Number", m_VOICE);
        if(mBatchDialog != null){
            mBatchDialog.dismiss();
        }

        mBatchDialog = new SerialBatchDialog();
        mBatchDialog.setListener(new SerialBatchDialog.SerialBatchDialogListener() {
            @Override
            public void confirm(String value) {
                TransferActivity.this.handleBarcode(value, 1);
            }

            @Override
            public void cancel() {
                TransferActivity.this.handleBarcode(null, 1);
            }
        });
        mBatchDialog.setType("Batch No");
        mBatchDialog.show(getFragmentManager(), "SerialBatchDialog");
    }

    private void SetNextStage() {
        // Each detail step calls back into this method once its value is in. For a product needing
        // a batch and an expiry, this goes batch dialog, then serial skipped, then date picker,
        // then destination.
        if (HAS_BATCH_NO && BATCH_NO == null) {
            EnterBatchNo();
        } else if (HAS_SERIAL_NO && SERIAL_NO == null) {
            EnterSerialNo();
        } else if (HAS_EXPIRY_DATE && EXPIRY_DATE == null) {
            SelectExpiryDate();
        } else {
            transferStage = TransferStage.DESTINATION_LOCATION;

            // displaySuggestedLocations only starts a request. The lines below run before its
            // reply arrives, and the reply's dialog or GoToScanLocation can then replace this
            // prompt.
            if(m_SUGGEST_LOCATIONS){
                displaySuggestedLocations();
            }else{
                GoToScanLocation();
            }

            quantityText.setText(QUANTITY.toString());
            mQtyButton.setVisibility(View.VISIBLE);
            setVisibilityOfCommentField(View.VISIBLE);
            destinationSelect.setVisibility(View.VISIBLE);
            scanningPromptFragment.displaySuccess("Product Selected! Scan destination location");
        }
    }

    private String ConstructStockMovement() {
        // Built from ids, with source and destination in the same current warehouse. An all-stock
        // move is marked only by the Action parameter from the submit handler, not by this body.
        StockMovement stockMovement = new StockMovement();
        stockMovement.LocationId = LOCATION_ID;
        stockMovement.ProductId = PRODUCT_ID;
        stockMovement.Quantity = QUANTITY;
        stockMovement.WarehouseId = ApiManager.getInstance().getWarehouseId();
        stockMovement.DestinationLocationId = DESTINATION_LOCATION_ID;
        stockMovement.DestinationWarehouseId = ApiManager.getInstance().getWarehouseId();
        stockMovement.Comment = commentEditText.getText().toString();
        stockMovement.ExpiryDate = EXPIRY_DATE;
        stockMovement.SerialNo = SERIAL_NO;
        stockMovement.BatchNo = BATCH_NO;
        Gson gson = new Gson();
        return gson.toJson(stockMovement);
    }

    private String ConstructStockTransfer() {
        // Built from location names or storage item codes, so it also works for storage items that
        // have no location id; quantity 0 marks an all-stock move, and the expiry goes out as
        // BestBefore.
        StockTransfer stockTransfer = new StockTransfer();
        stockTransfer.setSourceNameOrCode(LOCATION_NAME);
        stockTransfer.setProductId(PRODUCT_ID);
        stockTransfer.setQuantity((mAllStock)? 0 : QUANTITY);
        stockTransfer.setSourceWarehouseId(ApiManager.getInstance().getWarehouseId());
        stockTransfer.setDestinationWarehouseId(ApiManager.getInstance().getWarehouseId());
        stockTransfer.setDestinationNameOrCode(DESTINATION_LOCATION_NAME);
        stockTransfer.setComment(commentEditText.getText().toString());
        stockTransfer.setBestBefore(EXPIRY_DATE);
        stockTransfer.setSerialNo(SERIAL_NO);
        stockTransfer.setBatchNo(BATCH_NO);
        Gson gson = new Gson();
        return gson.toJson(stockTransfer);
    }

    private void TransferSuccess(String json) {
        Gson gson = new Gson();
        // An HTTP success can still carry a refused transfer in ToolkitResult. In that case the
        // values are kept but submit and comment stay hidden until a destination is scanned again,
        // which shows them.
        ToolkitResult toolkitResult = gson.fromJson(json, ToolkitResult.class);
        if (toolkitResult.Success) {
            scanningPromptFragment.displaySuccess(toolkitResult.Message);
            resetState();
        } else {
            scanningPromptFragment.displayError(toolkitResult.Message);
        }
    }

    /**
     * Finds a storage item using it's barcode
     * @param scannedCode - String - Barcode scanned
     */
    private void LookupStorageItemCode(String scannedCode, boolean isFromLocation) {
        // isFromLocation picks whether a found code becomes the source or the destination. Only
        // names are set, not ids, which suits the name-based PUT that applies whenever this lookup
        // is reachable.
        mStorageItemLookupTask = new APITask(TransferActivity.this, APITask.ApiMethod.GET, getAPIKey(),
                getString(R.string.api_storage_item_lookup_code), new TaskListener() {

            @Override
            public void onSuccess(String responseBody) {
                // A null body ends the lookup with no prompt, leaving the stage where it was.
                if (responseBody == null) {
                    return;
                }
                Gson gson = new Gson();
                StorageItem storageItem = gson.fromJson(responseBody, StorageItem.class);

                // Storage items with an SSCC number are refused for both source and destination,
                // whatever their code.
                if(storageItem.getSSCCNumber() != null && !storageItem.getSSCCNumber().isEmpty()) {
                    scanningPromptFragment.displayError("Cannot transfer to/from storage items with SSCC numbers!");
                } else {
                    if(isFromLocation) {
                        if (storageItem.getCode() != null && !storageItem.getCode().isEmpty()) {
                            LOCATION_NAME = storageItem.getCode();
                            FinishFromLocation();
                        } else {
                            Log.i(TAG, "Unable to find location or storage item from barcode: " + scannedCode);
                            scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location), m_VOICE);
                        }
                    } else {
                        if (storageItem.getCode() != null && !storageItem.getCode().isEmpty()) {
                            // DESTINATION_LOCATION_ID is left as it was, since only the name is
                            // used by the StockTransfer body.
                            DESTINATION_LOCATION_NAME = storageItem.getCode();
                            submitButton.setVisibility(View.VISIBLE);
                            setVisibilityOfCommentField(View.VISIBLE);
                            destinationText.setText(DESTINATION_LOCATION_NAME);
                            scanningPromptFragment.displaySuccess("Destination location set to " + storageItem.getCode(), m_VOICE);
                        } else {
                            Log.i(TAG, "Unable to find location or storage item from barcode: " + scannedCode);
                            scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location), m_VOICE);
                        }
                    }
                }
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "Error Back From API:" + error);
                // Any lookup error is shown as the usual incorrect-location prompt, so the user
                // can simply scan again.
                scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location), m_VOICE);
            }
        });
        mStorageItemLookupTask.addParams("storageItemCode", scannedCode);
        mStorageItemLookupTask.addParams("warehouseId", String.valueOf(ApiManager.getInstance().getWarehouseId()));
        mStorageItemLookupTask.execute();
    }

    /**
     * Shared by the location and storage item lookups at the source step, so both move to PRODUCT
     * the same way; it shows LOCATION_NAME, which each caller sets first.
     */
    private void FinishFromLocation() {
        transferStage = TransferStage.PRODUCT;
        mUnassignedButton.setVisibility(View.GONE);
        productSelect.setVisibility(View.VISIBLE);
        mAllProductsButton.setVisibility(View.VISIBLE);
        fromLocationText.setText(LOCATION_NAME);
        scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_product_prompt), m_VOICE);
    }

}
