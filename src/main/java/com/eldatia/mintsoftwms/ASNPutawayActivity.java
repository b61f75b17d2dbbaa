/*
 * Receives the stock of one ASN into warehouse locations by barcode scanning. On start the ASN is
 * downloaded. The first scan is resolved to a location through the API, and each later scan is
 * matched against the ASN's items. When an item needs a batch, serial or expiry, dialogs collect
 * it before the allocation is added to an in-memory map. Moving to the next location posts the
 * pending allocations to the receive endpoint and resets the state. Finishing posts any remaining
 * allocations, then calls a full or part book-in endpoint. Fields shared by all handlers carry the
 * current location, the item in progress and which extra values are still awaited.
 */
package com.eldatia.mintsoftwms;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.fragment.SerialBatchDialog;
import com.eldatia.mintsoftwms.oms.CartonBarcode;
import com.eldatia.mintsoftwms.oms.Location;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.oms.asn.ASN;
import com.eldatia.mintsoftwms.oms.asn.ASNItem;
import com.eldatia.mintsoftwms.oms.asn.ASNItemAllocation;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every input reaches handleBarcode, whether a hardware scan or a value from the serial, batch or
 * date dialogs, which call it with a quantity of 1.
 */
public class ASNPutawayActivity extends ScannerActivityBase {
    private final String TAG = ASNPutawayActivity.class.getSimpleName();

    /**
     * Null until the GET in downloadASN succeeds; the location lookup, resetLocationDetails and
     * item matching all read it.
     */
    private ASN ASN;
    private Integer ASN_ID;
    private Integer WAREHOUSE_ID;
    private Boolean m_VOICE = false;

    private Button mNextLocationButton;
    private Button mFinishButton;
    private Button mQtyButton;
    private KeypadDialog mKeypadDialog;

    private LinearLayout locationsListView;
    private TextView locationTitleTextView;

    /**
     * Sentinel meaning no location is selected: while LOCATION_ID equals it, the next scan is
     * treated as a location barcode. A lookup response whose ID is 0 is treated as not found.
     */
    private final Integer SEARCH_STATE = 0;
    private Integer LOCATION_ID = SEARCH_STATE;
    /**
     * Key of the most recently added allocation; the quantity button and keypad act on this entry,
     * and it is set to null when the entry is removed or the location is reset.
     */
    private String LAST_ITEM_ALLOCATION_KEY;

    /**
     * Set for the item being scanned when it needs that value; handleBarcode checks batch, then
     * serial, then expiry, so the values are collected in that order.
     */
    private boolean AWAITING_BATCH_CODE = false;
    private boolean AWAITING_SERIAL_CODE = false;
    private boolean AWAITING_EXPIRY_DATE = false;

    /**
     * Batch code per ASN item ID for the current location, so rescanning the same item reuses its
     * batch without prompting; cleared in resetLocationDetails.
     */
    private Map<Integer, String> ExistingBatchCodes;

    private ASNItem ASN_ITEM;
    private ASNItemAllocation ASN_ITEM_ALLOCATION;
    /**
     * Quantity for the item in progress: 1 for a product barcode, or the carton's Quantity when a
     * carton barcode matched; addItem puts it back to 1.
     */
    private Integer ASN_ITEM_QTY = 1;

    /**
     * TreeMap keyed by ASNItemAllocation.getKey(), so allocations with the same key merge their
     * quantities in addItem and are serialized in key order when posted.
     */
    private Map<String, ASNItemAllocation> CurrentItems;

    private APITask mLocationLookupTask;
    private APITask mASNGetTask;
    private APITask mReceiveTask;
    private APITask mFinalReceiveTask;
    private APITask mBookInTask;
    private RelativeLayout emptyMessageLayout;
    private AlertDialog finishDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwner("ASNPutawayActivity");
        setContentView(R.layout.activity_asn_putaway);
        setTitle(getResources().getString(R.string.title_activity_asn_putaway));
        scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);
        m_VOICE = sharedPreferences.getBoolean(getString(R.string.voice_asn_pref_key), false);

        mNextLocationButton = (Button) findViewById(R.id.nextLocationButton);
        mNextLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden while the receive request runs; it is shown again by resetLocationDetails
                // or when the receive fails, which lets the user retry.
                mNextLocationButton.setVisibility(View.GONE);
                onLocationChange();
            }

        });
        mFinishButton = (Button) findViewById(R.id.finishButton);
        mFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishDialog is built later in onCreate, but a click can only arrive after
                // onCreate returns, so it is set by then.
                finishDialog.show();
            }
        });
        Intent intent = getIntent();
        try {
            // parseInt throws on a missing or non-numeric extra, and the catch closes the activity
            // through handleError; an exception thrown while starting downloadASN takes the same
            // path.
            ASN_ID = Integer.parseInt(intent.getStringExtra(getString(R.string.asn_id_tag)));
            downloadASN();
        } catch (Exception ex) {
            handleError("Unable to retrieve ASN ID");
        }

        mQtyButton = (Button) findViewById(R.id.increaseQtyButton);
        mQtyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LAST_ITEM_ALLOCATION_KEY != null && !LAST_ITEM_ALLOCATION_KEY.isEmpty()) {
                    mKeypadDialog.show();
                    // Opens the keypad preset to the current quantity of the last added line; the
                    // keypad listener below applies the chosen value.
                    mKeypadDialog.setSelected(CurrentItems.get(LAST_ITEM_ALLOCATION_KEY).Quantity);
                } else {
                    Toast.makeText(getApplicationContext(), "No Item has been scanned! Cannot updated Qty!", Toast.LENGTH_LONG).show();
                }
            }
        });

        locationsListView = (LinearLayout) findViewById(R.id.asn_picker_list_view);
        locationTitleTextView = (TextView) findViewById(R.id.asn_picker_location_text);
        emptyMessageLayout = (RelativeLayout) findViewById(R.id.asn_list_empty_view);

        scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_location_prompt), m_VOICE);
        CurrentItems = new TreeMap<String, ASNItemAllocation>();
        ExistingBatchCodes = new TreeMap<Integer, String>();
        setAwaitingLayout(true);

        // Book In requests a full book-in and Part Book a partial one. Both go through
        // completeASN, which first posts any items not yet received.
        finishDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("ASN Book Stock In")
                .setMessage("Are you sure you want to book in  the ASN - Note you will not be able to make any further changes and all stock will be booked in?")
                .setPositiveButton("Book In", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            completeASN(true);
                        } catch (Exception ex) {
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Part Book", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            completeASN(false);
                        } catch (Exception ex) {
                        }
                    }
                }).create();
        finishDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                // Button colours are set in the show listener because the dialog's buttons only
                // exist once it is shown.
                finishDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.RED);
                finishDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.GREEN);
                finishDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setBackgroundColor(Color.YELLOW);
            }
        });

        mKeypadDialog = new KeypadDialog(this, new KeypadDialog.KeypadDialogListener() {
            @Override
            public void selected(int selected) {
                if(LAST_ITEM_ALLOCATION_KEY != null && !LAST_ITEM_ALLOCATION_KEY.isEmpty()) {
                    // A value of 0 deletes the line instead of setting its quantity. For example,
                    // a line at quantity 5 set to 0 is removed and the last key cleared, so the
                    // quantity button only shows the toast until another item is added.
                    if(selected != 0) {
                        CurrentItems.get(LAST_ITEM_ALLOCATION_KEY).Quantity = selected;
                        scanningPromptFragment.displaySuccess("Qty updated to: " + CurrentItems.get(LAST_ITEM_ALLOCATION_KEY).Quantity + "!");
                    } else {
                        CurrentItems.remove(LAST_ITEM_ALLOCATION_KEY);
                        LAST_ITEM_ALLOCATION_KEY = null;
                        scanningPromptFragment.displaySuccess("Item Successfully Removed!");
                    }
                    rebuildList();
                } else {
                    Toast.makeText(getApplicationContext(), "No Item has been scanned! Cannot updated Qty!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void cancelled() {

            }

            @Override
            public void customButton() {

            }
        });
    }

    private void setAwaitingLayout(Boolean awaiting) {
        if(awaiting) {
            emptyMessageLayout.setVisibility(View.VISIBLE);
        } else {
            emptyMessageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces this screen with a full-screen message carrying the error text; finish and
     * startActivity are both queued, so the message activity still opens.
     */
    protected void handleError(String error) {
        Intent intent = new Intent(this, FullScreenMessageActivity.class);
        intent.putExtra(getString(R.string.message_text_key), error);
        finish();
        startActivity(intent);
    }

    public void downloadASN() {
        //Retrieve ASN Request
        mASNGetTask = new APITask(this, APITask.ApiMethod.GET, getAPIKey(),  String.format(getString(R.string.api_mobile_asn_get), ASN_ID), new TaskListener() {
            public void onSuccess(String data) {
                // WarehouseId is needed for the location lookup URL, and Warehouse.Name is the
                // location title shown before a location is chosen.
                ASN = new Gson().fromJson(data, ASN.class);
                WAREHOUSE_ID = ASN.WarehouseId;
                locationTitleTextView.setText(ASN.Warehouse.Name);
            }

            public void onError(String error) {
                // Without the ASN no scan can be matched, so any download failure ends the
                // activity.
                handleError(getString(R.string.asn_putaway_unable_communicate_msg));
            }
        });
        mASNGetTask.execute();
    }

    /**
     * Both the receive request and the book-in request are built here. When items are pending, the
     * book-in runs only from the receive success callback, so the current location's stock is
     * received before booking. If the receive fails, no book-in is sent and the items stay in
     * CurrentItems.
     */
    public void completeASN(Boolean fullBook) {
        String url = "";
        if(fullBook) {
            url = String.format(getString(R.string.api_asn_book_in_full), ASN_ID);
        } else {
            url = String.format(getString(R.string.api_asn_part_book), ASN_ID);
        }
        mBookInTask = new APITask(this, APITask.ApiMethod.GET, getAPIKey(), url, new TaskListener() {
            public void onSuccess(String data) {
                ToolkitResult result = new Gson().fromJson(data, ToolkitResult.class);
                if(result.Success) {
                    finishASN(result.Message);
                } else {
                    scanningPromptFragment.displayError(result.Message, m_VOICE);
                }
            }

            public void onError(String error) {
                scanningPromptFragment.displayError(error, m_VOICE);
            }
        });

        if(!CurrentItems.isEmpty()) {
            String receivedItemsStr = new Gson().toJson(CurrentItems.values().toArray());
            Log.d(TAG, "receivedItemsStr:" + receivedItemsStr);
            mFinalReceiveTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_asn_receive), ASN_ID), receivedItemsStr, new TaskListener() {
                public void onSuccess(String data) {
                    Log.d(TAG, "ASN Receive Response:" + data);
                    ToolkitResult result = new Gson().fromJson(data, ToolkitResult.class);
                    if (result.Success) {
                        mBookInTask.execute();
                    } else {
                        // On a failed receive only the server message is shown; the book-in task
                        // is never executed.
                        Toast.makeText(getApplicationContext(), result.Message, Toast.LENGTH_LONG).show();
                    }
                }

                public void onError(String error) {
                    scanningPromptFragment.displayError(error, m_VOICE);
                }
            });
            mFinalReceiveTask.execute();
        } else {
            mBookInTask.execute();
        }
    }

    /**
     * Ends the putaway on a full-screen message that offers a button leading to MainActivity.
     */
    public void finishASN(String finalMessage) {
        Intent intent = new Intent(this, FullScreenMessageActivity.class);
        intent.putExtra(getString(R.string.message_text_key), finalMessage);
        intent.putExtra(getString(R.string.button_activity_key), "com.eldatia.mintsoftwms.MainActivity");
        intent.putExtra(getString(R.string.button_text_key), getString(R.string.start_asn_picking_message));
        finish();
        startActivity(intent);
    }

    /**
     * Guards onLocationChange against a second request while a receive is in flight; it is cleared
     * in every outcome of the request.
     */
    private boolean CHANGING_LOCATION = false;

    public void onLocationChange() {
        if (!CHANGING_LOCATION) {
            CHANGING_LOCATION = true;
            // With pending items they are posted first and the reset waits for success; with none
            // the location is reset at once.
            if (!CurrentItems.isEmpty() && !CurrentItems.values().isEmpty()) {
                String data = new Gson().toJson(CurrentItems.values().toArray());
                mReceiveTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_asn_receive), ASN_ID), data, new TaskListener() {
                    public void onSuccess(String data) {
                        Log.d(TAG, "ASN Receive Response:" + data);
                        ToolkitResult result = new Gson().fromJson(data, ToolkitResult.class);
                        if (result.Success) {
                            resetLocationDetails();
                        } else {
                            // Shows Message when the server supplies one and WarningMessage
                            // otherwise.
                            if (result.Message != null) {
                                Toast.makeText(getApplicationContext(), result.Message, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), result.WarningMessage, Toast.LENGTH_LONG).show();
                            }
                            // The items are kept after a failed receive, so showing the button
                            // again lets the same batch be posted again.
                            mNextLocationButton.setVisibility(View.VISIBLE);
                        }
                        CHANGING_LOCATION = false;
                    }

                    public void onError(String error) {
                        CHANGING_LOCATION = false;
                        scanningPromptFragment.displayError(error, m_VOICE);
                        mNextLocationButton.setVisibility(View.VISIBLE);
                    }
                });
                mReceiveTask.execute();
            } else {
                CHANGING_LOCATION = false;
                resetLocationDetails();
            }
        }
    }

    /**
     * Returns to the location-scan state. It clears the listed items, the last key and the
     * remembered batch codes, and restores the warehouse title and the awaiting layout.
     */
    public void resetLocationDetails() {
        locationTitleTextView.setText(ASN.Warehouse.Name);
        scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_location_prompt), m_VOICE);
        locationsListView.removeAllViews();
        CurrentItems.clear();
        LOCATION_ID = SEARCH_STATE;
        LAST_ITEM_ALLOCATION_KEY = null;
        ExistingBatchCodes.clear();
        setAwaitingLayout(true);
        mNextLocationButton.setVisibility(View.VISIBLE);
    }

    /**
     * Redraws every row from CurrentItems rather than patching one row, so it is called after any
     * add, quantity change or removal. An item with quantity 3 and batch B1 shows "Qty: 3 Batch
     * No:B1".
     */
    public void rebuildList() {
        locationsListView.removeAllViews();
        for (ASNItemAllocation item : CurrentItems.values()) {
            View listItem = getLayoutInflater().inflate(R.layout.two_line_list_item, locationsListView, false);
            TextView tvText1 = (TextView) listItem.findViewById(R.id.main_text);
            TextView tvText2 = (TextView) listItem.findViewById(R.id.sub_text);
            tvText1.setText(item.SKU);
            String details = String.format(Locale.getDefault(), "Qty: %d", item.Quantity);
            if(item.BatchNo != null && !item.BatchNo.isEmpty()) {
                details += " Batch No:" + item.BatchNo;
            }
            if(item.SerialNo != null && !item.SerialNo.isEmpty()) {
                details += " Serial No:" + item.SerialNo;
            }
            if(item.ExpiryDate != null && !item.ExpiryDate.isEmpty()) {
                details += " ExpiryDate:" + item.ExpiryDate;
            }
            tvText2.setText(details);
            locationsListView.addView(listItem);
        }
    }

    public void addItem() {
        if (ASN_ITEM_ALLOCATION != null) {
            // A repeat of the same key adds to the stored line. For example, a line at 2 followed
            // by a carton scan of 12 becomes 14. A new key stores the allocation object itself.
            if (CurrentItems.containsKey(ASN_ITEM_ALLOCATION.getKey())) {
                ASNItemAllocation item = CurrentItems.get(ASN_ITEM_ALLOCATION.getKey());
                item.Quantity = item.Quantity + ASN_ITEM_QTY;
            } else {
                CurrentItems.put(ASN_ITEM_ALLOCATION.getKey(), ASN_ITEM_ALLOCATION);
            }
        } else {
            scanningPromptFragment.displayError("Something has gone wrong this!");
        }

        LAST_ITEM_ALLOCATION_KEY = ASN_ITEM_ALLOCATION.getKey();

        // Clearing the in-progress item makes the next product scan start a fresh match instead of
        // reusing this one.
        ASN_ITEM_ALLOCATION = null;
        ASN_ITEM = null;
        ASN_ITEM_QTY = 1;

        AWAITING_BATCH_CODE = false;
        AWAITING_SERIAL_CODE = false;
        AWAITING_EXPIRY_DATE = false;

        scanningPromptFragment.displaySuccess("Success! - Scan next Item...", m_VOICE);
        rebuildList();
    }

    private SerialBatchDialog mSerialDialog;

    /**
     * Any open serial dialog is dismissed before a new one is created. Confirm sends the typed
     * value through handleBarcode, where the AWAITING_SERIAL_CODE branch consumes it.
     */
    public void displaySerialNoPrompt() {
        hideSerialPrompt();
        mSerialDialog = new SerialBatchDialog();
        mSerialDialog.setListener(new SerialBatchDialog.SerialBatchDialogListener() {
            public void confirm(String barcode) {
                handleBarcode(barcode, 1);
            }

            public void cancel() {
            }
        });
        mSerialDialog.setType("Serial No");

        mSerialDialog.show(getFragmentManager(), "SerialBatchDialog");
    }

    public void hideSerialPrompt() {
        if (mSerialDialog != null) {
            mSerialDialog.dismiss();
        }
    }

    private SerialBatchDialog mBatchDialog;

    /**
     * Same pattern as the serial prompt; the value confirmed here is consumed by the
     * AWAITING_BATCH_CODE branch of handleBarcode.
     */
    public void displayBatchPrompt() {
        hideBatchPrompt();
        mBatchDialog = new SerialBatchDialog();

        mBatchDialog.setListener(new SerialBatchDialog.SerialBatchDialogListener() {
            public void confirm(String barcode) {
                handleBarcode(barcode, 1);
            }

            public void cancel() {
            }
        });
        mBatchDialog.setType("Batch No");
        mBatchDialog.show(getFragmentManager(), "SerialBatchDialog");

    }

    public void hideBatchPrompt() {
        if (mBatchDialog != null) {
            mBatchDialog.dismiss();
        }
    }

    /**
     * The picker opens on today's date. The chosen date goes through handleBarcode as a yyyy-MM-dd
     * string, which the AWAITING_EXPIRY_DATE branch stores as the expiry.
     */
    public void displayExpiryDatePrompt() {
        scanningPromptFragment.displaySuccess("Select Expiry Date", m_VOICE);
        final Calendar newCalendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(Calendar.YEAR, year);
                // DatePicker's monthOfYear is zero-based like Calendar.MONTH, so it is set without
                // adjustment.
                newDate.set(Calendar.MONTH, monthOfYear);
                newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                SimpleDateFormat sqlDate = new SimpleDateFormat("yyyy-MM-dd");
                handleBarcode(sqlDate.format(newDate.getTime()), 1);
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle("Select Expiry Date");
        dialog.show();
    }

    /**
     * Routes each input by state. With no location, the input is treated as a location barcode.
     * Otherwise it fills a pending batch, serial or expiry value, in that order. If none is
     * pending, it is matched as a product or carton barcode.
     */
    @Override
    public void handleBarcode(String barcode, Integer qty) {
        if (LOCATION_ID.equals(SEARCH_STATE)) {
            // The lookup URL is built from the warehouse ID, and the scanned text is sent as the
            // Location parameter on the next lines.
            mLocationLookupTask = new APITask(this, APITask.ApiMethod.GET, getAPIKey(), String.format(getString(R.string.api_location_LookupId), WAREHOUSE_ID), new TaskListener() {
                public void onSuccess(String data) {
                    Location l = new Gson().fromJson(data, Location.class);
                    // An ID of 0 means the barcode matched no location, and LOCATION_ID stays in
                    // the search state.
                    if (l.ID.equals(SEARCH_STATE)) {
                        Log.i(TAG, "Unable to find location from Location Barcode: " + barcode);
                        scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location), m_VOICE);
                    } else {
                        Log.i(TAG, String.format("Setting LOCATION_ID: %d", LOCATION_ID));
                        setAwaitingLayout(false);
                        LOCATION_ID = l.ID;
                        locationTitleTextView.setText(ASN.Warehouse.Name + "-" + l.LocationName);
                        scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_product_prompt), m_VOICE);
                    }
                }

                public void onError(String error) {
                    scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_barcode), m_VOICE);
                }
            });
            mLocationLookupTask.addParams("Location", barcode);
            mLocationLookupTask.execute();
        } else {
            if(AWAITING_BATCH_CODE) {
                if(barcode != null && !barcode.isEmpty()) {
                    hideBatchPrompt();
                    // Remembers the batch for this ASN item so later scans of it at this location
                    // skip the prompt.
                    ExistingBatchCodes.put(ASN_ITEM.ID, barcode);
                    AWAITING_BATCH_CODE = false;
                    ASN_ITEM_ALLOCATION.BatchNo = barcode;
                    // Moves on to the next pending value, or adds the item when nothing else is
                    // needed.
                    if (AWAITING_SERIAL_CODE) {
                        scanningPromptFragment.displaySuccess("Please Scan Serial Number", m_VOICE);
                        displaySerialNoPrompt();
                    } else if (AWAITING_EXPIRY_DATE) {
                        scanningPromptFragment.displaySuccess("Select Expiry Date", m_VOICE);
                        displayExpiryDatePrompt();
                    } else {
                        addItem();
                    }
                } else {
                    // An empty batch is rejected and the dialog reopened, so the item cannot be
                    // added without one.
                    scanningPromptFragment.displayError("Batch Code Cannot be Blank!");
                    displayBatchPrompt();
                }
            } else if (AWAITING_SERIAL_CODE) {
                if(barcode != null && !barcode.isEmpty()) {
                    hideSerialPrompt();
                    AWAITING_SERIAL_CODE = false;
                    ASN_ITEM_ALLOCATION.SerialNo = barcode;
                    if (AWAITING_EXPIRY_DATE) {
                        scanningPromptFragment.displaySuccess("Select Expiry Date", m_VOICE);
                        displayExpiryDatePrompt();
                    } else {
                        addItem();
                    }
                } else {
                    scanningPromptFragment.displayError("SerialNo Cannot be Blank!");
                    displaySerialNoPrompt();
                }
            } else if (AWAITING_EXPIRY_DATE) {
                // Any non-empty or empty input is accepted as the expiry here, including a scanned
                // barcode, not only a date from the picker.
                AWAITING_EXPIRY_DATE = false;
                ASN_ITEM_ALLOCATION.ExpiryDate = barcode;
                addItem();
            } else {
                if (ASN_ITEM == null) {
                    for (ASNItem i : ASN.Items) {
                        // A product matches by exact EAN or UPC, by SKU ignoring case, or by
                        // ProductId as text. The first matching item in ASN.Items wins.
                        if ((i.EAN != null && i.EAN.equals(barcode)) || (i.UPC != null && i.UPC.equals(barcode)) || (i.SKU != null && i.SKU.toUpperCase().equals(barcode.toUpperCase())) || i.ProductId.toString().equals(barcode)) {
                            ASN_ITEM = i;
                            break;
                        } else  if (i.CartonBarcodes != null) {
                            for (CartonBarcode cart : i.CartonBarcodes) {
                                if (cart.Barcode != null && cart.Barcode.toLowerCase().equals(barcode.toLowerCase())) {
                                    ASN_ITEM = i;
                                    ASN_ITEM_QTY = cart.Quantity;
                                    break;
                                }
                            }
                            // The inner break only leaves the carton loop, so this stops the item
                            // loop once a carton matched.
                            if(ASN_ITEM != null) break;
                        }
                    }
                }

                if (ASN_ITEM == null) {
                    scanningPromptFragment.displayError("Item doesn't exist in ASN!", m_VOICE);
                    return;
                } else {
                    ASN_ITEM_ALLOCATION = new ASNItemAllocation();
                    ASN_ITEM_ALLOCATION.Quantity = ASN_ITEM_QTY;
                    ASN_ITEM_ALLOCATION.ASNItemId = ASN_ITEM.ID;
                    ASN_ITEM_ALLOCATION.LocationId = LOCATION_ID;
                    ASN_ITEM_ALLOCATION.SKU = ASN_ITEM.SKU;
                }

                // A remembered batch fills the allocation directly; otherwise the batch prompt
                // opens and the rest waits for it.
                if(ASN_ITEM.HasBatchNumber){
                   if(ExistingBatchCodes.containsKey(ASN_ITEM.ID)){
                       ASN_ITEM_ALLOCATION.BatchNo = ExistingBatchCodes.get(ASN_ITEM.ID);
                   } else {
                       AWAITING_BATCH_CODE = true;
                       scanningPromptFragment.displaySuccess("Please Scan Batch Code", m_VOICE);
                       displayBatchPrompt();
                   }
                }

                if (ASN_ITEM.HasSerialNumber) {
                    AWAITING_SERIAL_CODE = true;
                    // The serial prompt opens now only if no batch is pending; otherwise the batch
                    // branch opens it after the batch arrives.
                    if (!AWAITING_BATCH_CODE) {
                        scanningPromptFragment.displaySuccess("Please Scan Serial Number", m_VOICE);
                        displaySerialNoPrompt();
                    }
                }

                if(ASN_ITEM.HasExpiryDate){
                    AWAITING_EXPIRY_DATE = true;
                    // The date picker opens here only when neither batch nor serial is pending;
                    // otherwise the earlier branches open it in turn.
                    if(!AWAITING_BATCH_CODE && !AWAITING_SERIAL_CODE) {
                        scanningPromptFragment.displaySuccess("Select Expiry Date", m_VOICE);
                        displayExpiryDatePrompt();
                    }
                }

                // An item needing no extra values is added straight away.
                if(!AWAITING_BATCH_CODE && !AWAITING_SERIAL_CODE && !AWAITING_EXPIRY_DATE) {
                    addItem();
                }
            }
        }
    }

}
