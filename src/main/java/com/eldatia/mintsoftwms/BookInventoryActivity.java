/*
 * Walks a warehouse operator through booking stock into a location: scan a product, pick or scan a
 * location, capture any batch number, serial number and expiry date the product demands, set a
 * quantity, then post one stock-in movement to the API. The single stage field decides what
 * handleBarcode does with each scan, and setNextStage picks the next missing detail in the fixed
 * order batch, serial, expiry, quantity. Lookups and the post run as APITask requests whose
 * listeners advance the stage only on a usable answer. resetState returns everything to product
 * scanning and can keep the current location for the next product.
 */
package com.eldatia.mintsoftwms;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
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
import com.eldatia.mintsoftwms.oms.SuggestedLocation;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Scans reach this screen through handleBarcode, which overrides the scanner base class, so every
 * scan is routed by the current stage rather than by which view has focus.
 */
public class BookInventoryActivity extends ScannerActivityBase {

    private final String TAG = "BookInventoryActivity";

    /**
     * Fields of the movement being built; zero IDs mean nothing chosen yet, and a LOCATION_ID of 0
     * is also what the UnAssigned button sends.
     */
    private Integer PRODUCT_ID = 0;
    private Integer LOCATION_ID = 0;
    private String LOCATION_NAME = "";
    private Integer QUANTITY = 0;
    /**
     * Step added each time the product barcode is re-scanned at the QUANTITY stage; selectProduct
     * sets it to the carton quantity when there is one.
     */
    private Integer QUANTITY_SIZE = 1;
    /**
     * Each HAS_ flag comes from the product's inbound logging attributes; its value stays null
     * until captured, and setNextStage treats "flag true and value null" as the detail still to
     * ask for.
     */
    private boolean HAS_BATCH_NO = false;
    private String BATCH_NO = null;
    private boolean HAS_SERIAL_NO = false;
    private String SERIAL_NO = null;
    private boolean HAS_EXPIRY_DATE = false;
    private String EXPIRY_DATE = null;

    /**
     * Starts at PRODUCT, so the first scan is always treated as a product barcode, not a location.
     */
    private Stage stage = Stage.PRODUCT;

    private TextView locationText;
    private TextView productText;
    private TextView quantityText;
    private Button mQtyButton;
    private KeypadDialog mKeyPadDialog;
    private TextView specificText;
    private Button mUnassignedButton;
    private Button mChangeLocationButton;
    private TextView commentLabel;
    private EditText commentEditText;
    /**
     * Kept so that later scans can be compared with it: a batch or serial equal to it is refused,
     * and at QUANTITY only this barcode raises the count.
     */
    private String mProductBarcode = null;

    /**
     * Read from shared preferences in onCreate; suggestions take priority over staying in the
     * previous location when a product is chosen.
     */
    private boolean m_SUGGEST_LOCATIONS;
    private boolean m_STAY_IN_LOCATION;

    /**
     * Each request is held in a field only while it is built and run; a new scan replaces the
     * previous task of the same kind.
     */
    private APITask mLocationLookupTask;
    private APITask mProductLookupTask;
    private APITask mBookStockTask;
    private APITask mSuggestedLocationTask;

    private SuggestedLocationDialog mSuggestedDialog;

    private Button submitButton;

    /**
     * Kept so that setNextStage and handleBarcode can dismiss an open dialog once a value arrives
     * by scan instead of by typing.
     */
    private SerialBatchDialog mSerialDialog;
    private SerialBatchDialog mBatchDialog;

    /**
     * LOCATION and CONFIRM_LOCATION come after PRODUCT in the flow even though they are listed
     * first; QUANTITY is the only stage at which submit posts.
     */
    public enum Stage {LOCATION, PRODUCT, SERIAL_NO, BATCH_NO, EXPIRY_DATE, QUANTITY, CONFIRM_LOCATION}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwner(TAG);
        setContentView(R.layout.activity_book_inventory);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        locationText = findViewById(R.id.book_inventory_location_text);
        locationText.setText("");
        productText = findViewById(R.id.book_inventory_product_text);
        productText.setText("");
        quantityText = findViewById(R.id.book_inventory_quantity_value_text);
        quantityText.setText("");
        specificText = findViewById(R.id.book_inventory_specific_text);
        specificText.setText("");
        mUnassignedButton = findViewById(R.id.book_inventory_unassigned_button);
        mChangeLocationButton = findViewById(R.id.book_inventory_change_location_button);

        mChangeLocationButton.setVisibility(View.GONE);

        // The voice flag defaults to off, stay-in-location to off and location suggestions to on
        // when the preference has never been saved.
        m_VOICE = sharedPreferences.getBoolean(getString(R.string.voice_book_inventory_pref_key), false);
        m_STAY_IN_LOCATION = sharedPreferences.getBoolean(getString(R.string.book_inventory_stay_in_location_pref_key), false);
        m_SUGGEST_LOCATIONS = sharedPreferences.getBoolean(getString(R.string.book_inventory_suggest_location_key), true);

        // Only shown while a kept location is in use; it clears that location so the next product
        // asks for a location again.
        mChangeLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetState(true);
            }
        });

        // Ignored outside the LOCATION stage, so a stray tap cannot change a location already
        // confirmed.
        mUnassignedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stage == Stage.LOCATION) {
                    LOCATION_ID = 0;
                    locationText.setText("UnAssigned");
                    mUnassignedButton.setVisibility(View.GONE);
                    setNextStage();
                }
            }
        });

        mUnassignedButton.setVisibility(View.GONE);

        commentLabel = findViewById(R.id.book_inventory_comment_label);
        commentEditText = findViewById(R.id.book_inventory_comment_input);

        setVisibilityOfCommentField(View.GONE);

        submitButton = findViewById(R.id.book_inventory_button);
        submitButton.setVisibility(View.GONE);

        // Builds the movement from the collected fields and posts it; taps at any other stage are
        // only logged.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stage == Stage.QUANTITY) {
                    // The comment is read from the text box at the moment of the tap, so edits
                    // made after a refused post are included in the retry.
                    StockMovement movement = new StockMovement();
                    movement.LocationId = LOCATION_ID;
                    movement.ProductId = PRODUCT_ID;
                    movement.Quantity = QUANTITY;
                    movement.WarehouseId = ApiManager.getInstance().getWarehouseId();
                    movement.Comment = commentEditText.getText().toString();

                    if (SERIAL_NO != null) {
                        movement.SerialNo = SERIAL_NO;
                    } else {
                        movement.SerialNo = null;
                    }

                    if (BATCH_NO != null) {
                        movement.BatchNo = BATCH_NO;
                    } else {
                        movement.BatchNo = null;
                    }

                    if (EXPIRY_DATE != null) {
                        movement.ExpiryDate = EXPIRY_DATE;
                    } else {
                        movement.ExpiryDate = null;
                    }

                    // A default Gson leaves null fields out of the JSON, so unset serial, batch or
                    // expiry values are simply absent from the body.
                    Gson gson = new Gson();

                    String jsonToSend = gson.toJson(movement);
                    // The movement is sent as the JSON body; the reply is parsed as a
                    // ToolkitResult whose Success flag decides what happens next.
                    mBookStockTask = new APITask(BookInventoryActivity.this, APITask.ApiMethod.POST, getAPIKey(), getString(R.string.api_stock_movement), jsonToSend, new TaskListener() {
                        @Override
                        public void onSuccess(String response) {
                            Gson gson = new Gson();
                            ToolkitResult result = gson.fromJson(response, ToolkitResult.class);
                            // On success the form resets, keeping the location only when
                            // stay-in-location is on; on refusal the message is shown and the
                            // collected fields stay as they were.
                            if (result.Success) {
                                scanningPromptFragment.displaySuccess(result.Message);
                                resetState(!m_STAY_IN_LOCATION);
                            } else {
                                scanningPromptFragment.displayError(result.Message);
                                submitButton.setVisibility(View.VISIBLE);
                                setVisibilityOfCommentField(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            Log.d(TAG, "Error Back From API:" + error);
                            scanningPromptFragment.displayError(error);
                            submitButton.setVisibility(View.VISIBLE);
                            setVisibilityOfCommentField(View.VISIBLE);
                        }
                    });
                    // The action is sent as the enum's ordinal, so the value posted depends on the
                    // order of StockMovementType's constants.
                    Integer type = StockMovementType.StockIn.ordinal();
                    // Hiding submit before the request is sent stops a second tap from posting the
                    // same movement again. A failed or refused post shows it again for a retry.
                    submitButton.setVisibility(View.GONE);
                    setVisibilityOfCommentField(View.GONE);
                    mBookStockTask.addParams("Action", type.toString());
                    mBookStockTask.execute();
                } else {
                    Log.d(TAG, "Not At Book Stock Stage! Current Stage:" + stage.toString());
                }
            }
        });

        // Lets the operator type a quantity instead of scanning the product repeatedly; the typed
        // value replaces the count rather than adding to it.
        mKeyPadDialog = new KeypadDialog(BookInventoryActivity.this, new KeypadDialog.KeypadDialogListener() {
            @Override
            public void selected(int qty) {
                // A zero from the keypad leaves QUANTITY unchanged and only shows a message.
                if (qty != 0) {
                    QUANTITY = qty;
                    quantityText.setText(QUANTITY.toString());
                    scanningPromptFragment.displaySuccess("Qty updated to: " + QUANTITY + "!", m_VOICE);
                } else {
                    scanningPromptFragment.displaySuccess("Qty cannot be set to Zero!", m_VOICE);
                }
            }

            @Override
            public void cancelled() {

            }

            @Override
            public void customButton() {

            }
        });

        mQtyButton = findViewById(R.id.book_inventory_update_quantity_button);
        mQtyButton.setVisibility(View.GONE);

        // The current quantity is pushed into the keypad after show so it opens on the count
        // already built up.
        mQtyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mKeyPadDialog.show();
                mKeyPadDialog.setSelected(QUANTITY);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The prompt fragment must be found here, before any scan or reset, because nearly every
        // handler writes its messages through it.
        scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);
        scanningPromptFragment.displaySuccess("Scan Product...", m_VOICE);
        // The warehouse ID feeds the location lookup, suggestions and the movement itself, so a
        // missing one is flagged at once; scanning is not blocked.
        if (!ApiManager.getInstance().validWarehouseId()) {
            scanningPromptFragment.displayError("No Warehouse Selected - Select one in Settings!", m_VOICE);
        }
        setActivityTitle();
    }

    /**
     * Replaces this screen with a full-screen message; finish is called first so that Back from
     * the message does not return here.
     */
    protected void handleError(String error) {
        Intent intent = new Intent(this, FullScreenMessageActivity.class);
        intent.putExtra(getString(R.string.message_text_key), error);
        finish();
        startActivity(intent);
    }

    /**
     * startAtLocation true clears the location as well; false keeps LOCATION_ID and its name and
     * offers the change-location button. Either way the stage goes back to PRODUCT.
     */
    public void resetState(Boolean startAtLocation) {
        stage = Stage.PRODUCT;

        scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_product_prompt), m_VOICE);

        if (startAtLocation) {
            LOCATION_ID = 0;
            LOCATION_NAME = "";
            locationText.setText("");
            mChangeLocationButton.setVisibility(View.GONE);
        } else {
            mChangeLocationButton.setVisibility(View.VISIBLE);
        }

        mUnassignedButton.setVisibility(View.GONE);

        // Every per-product value goes back to its initial state, including QUANTITY_SIZE to 1, so
        // nothing from the previous product leaks into the next movement.
        PRODUCT_ID = 0;
        HAS_BATCH_NO = false;
        BATCH_NO = null;
        HAS_EXPIRY_DATE = false;
        EXPIRY_DATE = null;
        HAS_SERIAL_NO = false;
        SERIAL_NO = null;
        productText.setText("");
        QUANTITY = 0;
        QUANTITY_SIZE = 1;
        quantityText.setText("");
        specificText.setText("");
        submitButton.setVisibility(View.GONE);
        commentEditText.setText("");
        setVisibilityOfCommentField(View.GONE);

        mQtyButton.setVisibility(View.GONE);
        mProductBarcode = null;
    }

    @Override
    public void handleBarcode(final String barcode, Integer quantity) {
        switch (stage) {
            case LOCATION:
                // The warehouse ID is formatted into the lookup path and the scanned text goes as
                // the Location parameter.
                mLocationLookupTask = new APITask(BookInventoryActivity.this, APITask.ApiMethod.GET, getAPIKey(), String.format(getString(R.string.api_location_LookupId), ApiManager.getInstance().getWarehouseId()), new TaskListener() {
                    @Override
                    public void onSuccess(String response) {
                        Gson gson = new Gson();
                        Location location = gson.fromJson(response, Location.class);
                        // The lookup answers with ID 0 for an unknown barcode; only a non-zero ID
                        // is accepted, and any open suggestion dialog is closed because the scan
                        // has chosen for it.
                        if (location.ID.equals(0)) {
                            Log.i(TAG, "Unable to find location from Location Barcode: " + barcode);
                            scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location));
                        } else {
                            Log.i(TAG, String.format("Setting LOCATION_ID: %d", location.ID));
                            LOCATION_ID = location.ID;
                            mUnassignedButton.setVisibility(View.GONE);
                            locationText.setText(location.LocationName);
                            if (mSuggestedDialog != null) {
                                mSuggestedDialog.dismiss();
                            }
                            setNextStage();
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
            // Only reached after a suggested location was picked. With LOCATION_ID 42 and name
            // "A-01-B", scanning "42" or "a-01-b" both pass; the name match ignores case.
            case CONFIRM_LOCATION:
                // The scan may be either the location ID or its name
                if (barcode.toLowerCase().equals(LOCATION_ID.toString()) || barcode.toLowerCase().equals(LOCATION_NAME.toLowerCase())) {
                    setNextStage();
                } else {
                    scanningPromptFragment.displayError("Location:" + barcode + " does not match:" + LOCATION_NAME);
                }
                break;
            case PRODUCT:
                // The barcode is stored before the lookup so later batch, serial and quantity
                // checks can compare against it.
                mProductBarcode = barcode;
                mProductLookupTask = new APITask(BookInventoryActivity.this, APITask.ApiMethod.GET, getAPIKey(), getString(R.string.api_mobile_search_barcode), new TaskListener() {
                    @Override
                    public void onSuccess(String response) {
                        // An empty body or the literal text null is treated the same as no match.
                        if (response != null && !response.isEmpty() && !response.equals("null")) {
                            Gson gson = new Gson();
                            Product[] outProductArray = gson.fromJson(response, Product[].class);
                            List<Product> outProducts = Arrays.asList(outProductArray);
                            if (outProducts.size() == 0) {
                                scanningPromptFragment.displayError("Cannot Find Product with Barcode:" + barcode);
                            } else if (outProducts.size() == 1) {
                                Product product = outProducts.get(0);
                                selectProduct(product);
                            } else {
                                List<ClientProduct> clientProducts = new ArrayList<>();
                                for (Product currentProduct : outProducts) {
                                    ClientProduct newClientProduct = new ClientProduct();
                                    newClientProduct.Name = currentProduct.ClientShortName;
                                    newClientProduct.Product = currentProduct;
                                    clientProducts.add(newClientProduct);
                                }
                                ClientSelectionDialog dialog = new ClientSelectionDialog();
                                dialog.setClients(clientProducts);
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
            // An empty value or one equal to the product barcode leaves BATCH_NO null, so
            // setNextStage lands on BATCH_NO again and opens a fresh dialog: the batch cannot be
            // skipped this way.
            case BATCH_NO:
                if (barcode == null || barcode.isEmpty()) {
                    setNextStage();
                } else {
                    if (barcode.equals(mProductBarcode)) {
                        scanningPromptFragment.displayError("Invalid Batch Number! Cannot be the same as Product Barcode", m_VOICE);
                        setNextStage();
                    } else {
                        // Lines are appended, so specificText lists batch, serial and expiry in
                        // the order captured.
                        BATCH_NO = barcode;
                        specificText.append("BatchNo: " + BATCH_NO + "\n");
                        if (mBatchDialog != null) {
                            mBatchDialog.dismiss();
                        }
                        setNextStage();
                    }
                }
                break;
            // Same rules as the batch branch: only a non-empty value that differs from the product
            // barcode is stored and moves the flow on.
            case SERIAL_NO:
                if (barcode == null || barcode.isEmpty()) {
                    setNextStage();
                } else {
                    if (barcode.equals(mProductBarcode)) {
                        scanningPromptFragment.displayError("Invalid Serial Number! Cannot be the same as Product Barcode", m_VOICE);
                        setNextStage();
                    } else {
                        SERIAL_NO = barcode;
                        specificText.append("SerialNo: " + SERIAL_NO + "\n");
                        if (mSerialDialog != null) {
                            mSerialDialog.dismiss();
                        }
                        setNextStage();
                    }
                }
                break;
            // Each re-scan of the product adds one step; with a carton quantity of 12 the count
            // goes 12, 24, 36. Any other barcode is refused and the count is unchanged.
            case QUANTITY:
                if (barcode.equals(mProductBarcode)) {
                    QUANTITY = QUANTITY + QUANTITY_SIZE;
                    quantityText.setText(QUANTITY.toString());
                    scanningPromptFragment.displaySuccess("Qty increased to:" + QUANTITY);
                } else {
                    scanningPromptFragment.displayError("Barcode doesn't match selected Product!");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks for the first detail the product needs that is still missing, in the order batch,
     * serial, expiry; once none is missing it moves to QUANTITY. Each captured value calls this
     * again, so the chain ends at QUANTITY.
     */
    public void setNextStage() {
        if (HAS_BATCH_NO && BATCH_NO == null) {
            stage = Stage.BATCH_NO;
            scanningPromptFragment.displaySuccess("Scan Batch Number", m_VOICE);
            if (mBatchDialog != null) {
                mBatchDialog.dismiss();
            }
            // Any previous batch dialog is dismissed first so only one is open; a value confirmed
            // in the dialog goes through handleBarcode exactly like a scan.
            mBatchDialog = new SerialBatchDialog();
            mBatchDialog.setListener(new SerialBatchDialog.SerialBatchDialogListener() {
                @Override
                public void confirm(String barcode) {
                    handleBarcode(barcode, 1);
                }

                @Override
                public void cancel() {

                }
            });
            mBatchDialog.setType("Batch No");
            mBatchDialog.show(getFragmentManager(), "SerialBatchDialog");

        } else if (HAS_SERIAL_NO && SERIAL_NO == null) {
            stage = Stage.SERIAL_NO;
            scanningPromptFragment.displaySuccess("Scan Serial Number", m_VOICE);
            if (mSerialDialog != null) {
                mSerialDialog.dismiss();
            }
            mSerialDialog = new SerialBatchDialog();
            mSerialDialog.setListener(new SerialBatchDialog.SerialBatchDialogListener() {
                @Override
                public void confirm(String barcode) {
                    handleBarcode(barcode, 1);
                }

                @Override
                public void cancel() {

                }
            });
            mSerialDialog.setType("Serial No");
            mSerialDialog.show(getFragmentManager(), "SerialBatchDialog");

        } else if (HAS_EXPIRY_DATE && EXPIRY_DATE == null) {
            // The date picker opens on today's date taken from the device calendar.
            stage = Stage.EXPIRY_DATE;
            scanningPromptFragment.displaySuccess("Select Expiry Date", m_VOICE);
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);


            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    // DatePicker months and Calendar.MONTH both count from 0, so monthOfYear can
                    // be set directly; month index 2 is written as "03" by the format below.
                    Calendar selectedExpiryDateCalendar = Calendar.getInstance();
                    selectedExpiryDateCalendar.set(Calendar.YEAR, year);
                    selectedExpiryDateCalendar.set(Calendar.MONTH, monthOfYear);
                    selectedExpiryDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // Dates are sent as year-month-day text, the form stored in EXPIRY_DATE and
                    // posted in the movement.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    EXPIRY_DATE = format.format(selectedExpiryDateCalendar.getTime());
                    specificText.append("ExpiryDate: " + EXPIRY_DATE);
                    setNextStage();
                }
            }, year, month, day);
            datePickerDialog.setTitle("Select Expiry Date");
            // Back and a tap outside cannot close it, since no scan can give the date instead.
            datePickerDialog.setCancelable(false);
            // Its Cancel button gives the product up: back to product scanning in this location.
            datePickerDialog.setOnCancelListener(dialog -> resetState(false));
            datePickerDialog.show();
        } else {
            // Everything the product needs is captured: quantity editing, comment and submit
            // appear, and the change-location button is hidden so the location cannot change under
            // a movement in progress.
            stage = Stage.QUANTITY;
            quantityText.setText(QUANTITY.toString());
            mQtyButton.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
            setVisibilityOfCommentField(View.VISIBLE);
            mChangeLocationButton.setVisibility(View.GONE);
            scanningPromptFragment.displaySuccess("Product Selected! Enter Quantity...");
        }
    }

    /**
     * Copies the product's ID and its inbound logging flags, sets the starting quantity, then
     * decides how the location is chosen.
     */
    private void selectProduct(Product product) {
        productText.setText("Name: " + product.Name + " SKU: " + product.SKU);
        PRODUCT_ID = product.ID;
        HAS_BATCH_NO = product.ProductAttributes.LogBatchInbound;
        HAS_SERIAL_NO = product.ProductAttributes.LogSerialInbound;
        HAS_EXPIRY_DATE = product.ProductAttributes.LogExpiryDateInbound;

        mUnassignedButton.setVisibility(View.VISIBLE);

        // With a carton quantity both the start count and the re-scan step become that quantity;
        // otherwise the count starts at 1 and QUANTITY_SIZE keeps its value, which resetState and
        // the field start as 1.
        if (product.CartonQty != 0) {
            QUANTITY_SIZE = QUANTITY = product.CartonQty;
        } else {
            QUANTITY = 1;
        }

        stage = Stage.LOCATION;

        // Suggestions win even when a location is kept; the kept location is reused only with
        // suggestions off and a non-zero LOCATION_ID, so an UnAssigned location is asked for
        // again.
        if (m_SUGGEST_LOCATIONS) {
            displaySuggestedLocations();
        } else if (m_STAY_IN_LOCATION && LOCATION_ID != 0) {
            setNextStage();
        } else {
            stage = Stage.LOCATION;
            scanningPromptFragment.displaySuccess("Scan Location...", m_VOICE);
        }
    }

    /**
     * Asks the API for locations suited to this product in the current warehouse; stage is already
     * LOCATION, so a location scanned while the dialog is open is still accepted.
     */
    private void displaySuggestedLocations() {
        mSuggestedLocationTask = new APITask(BookInventoryActivity.this, APITask.ApiMethod.GET, getAPIKey(), getString(R.string.api_suggested_locations), new TaskListener() {
            @Override
            public void onSuccess(String response) {
                Gson gson = new Gson();
                SuggestedLocation[] locationArray = gson.fromJson(response, SuggestedLocation[].class);
                List<SuggestedLocation> outList = Arrays.asList(locationArray);
                // No suggestions falls back to scanning a location.
                if (outList.size() == 0) {
                    stage = Stage.LOCATION;
                    scanningPromptFragment.displaySuccess("Scan Location...", m_VOICE);
                } else {
                    for (SuggestedLocation loc : outList) {
                        Log.d(TAG, "Suggested Location:" + loc.LocationName);
                    }

                    mSuggestedDialog = new SuggestedLocationDialog();
                    mSuggestedDialog.setSuggestedLocations(outList);
                    mSuggestedDialog.setListener(new SuggestedLocationDialog.SuggestedLocationSelectListener() {
                        @Override
                        public void selected(SuggestedLocation location) {
                            selectLocation(location);
                        }

                        // Cancelling the list leaves the operator scanning a location by hand.
                        @Override
                        public void cancelled() {
                            stage = Stage.LOCATION;
                            scanningPromptFragment.displaySuccess("Scan Location...", m_VOICE);
                        }

                    });
                    mSuggestedDialog.show(getFragmentManager(), "LocationDialog");
                }
            }

            @Override
            public void onError(String error) {
                scanningPromptFragment.displayError(error);
            }
        });
        // PRODUCT_ID must already be set by selectProduct, since it is read here when the request
        // is built.
        mSuggestedLocationTask.addParams("ProductId", PRODUCT_ID.toString());
        mSuggestedLocationTask.addParams("WarehouseId", ApiManager.getInstance().getWarehouseId().toString());
        mSuggestedLocationTask.execute();
    }

    /**
     * A picked suggestion is not final: the stage becomes CONFIRM_LOCATION, and the next scan must
     * match this location's ID or name before the flow goes on.
     */
    public void selectLocation(SuggestedLocation location) {
        stage = Stage.CONFIRM_LOCATION;
        locationText.setText(location.LocationName);
        LOCATION_ID = location.LocationId;
        LOCATION_NAME = location.LocationName;
        // INVISIBLE rather than GONE keeps the button's space in the layout while it cannot be
        // used.
        mUnassignedButton.setVisibility(View.INVISIBLE);
        scanningPromptFragment.displaySuccess("Scan Location To Confirm...", m_VOICE);
    }

    private void setActivityTitle() {
        setTitle(getResources().getString(R.string.title_activity_book_inventory));
    }

    /**
     * The label and input always change visibility together, so the comment box never shows
     * without its label.
     */
    private void setVisibilityOfCommentField(int visibility) {
        commentLabel.setVisibility(visibility);
        commentEditText.setVisibility(visibility);
    }
}
