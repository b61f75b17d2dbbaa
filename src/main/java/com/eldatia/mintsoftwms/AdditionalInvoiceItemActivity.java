/*
 * Lets a user record an extra charge against a client and warehouse and post it to the API. On
 * creation, three GET calls fill the client, warehouse and item-type spinners. Picking a type
 * makes SetAmountFields choose between a flat cost and rate times quantity, by setting RATE and
 * showing the matching layouts. Keypad dialogs and a date picker write into the COST, RATE,
 * QUANTITY and INVOICE_DATE fields, which the text views mirror. Submitting checks that the charge
 * is above zero and that every spinner has a selection, then POSTs the item, and ResetFields runs
 * once the reply arrives.
 */
package com.eldatia.mintsoftwms;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.misc.StringWithId;
import com.eldatia.mintsoftwms.oms.InvoiceItemType;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AdditionalInvoiceItemActivity extends ScannerActivityBase {

    /**
     * Passed to setOwner and used as the log tag when the API returns an error.
     */
    private final String TAG = "AdditionalInvoiceItemActivity";
    /**
     * Holds the POST task of the latest submit; each click of the submit button builds a new one.
     */
    private APITask
            mAddAdditionalInvoiceItemTask;
    private Spinner clientSpinner, invoiceItemTypesSpinner, warehouseSpinner;

    private Button submitButton;
    /**
     * Backing lists for the spinner adapters. Each adapter is built over the list object held at
     * construction time, and loaded items reach the spinner by being appended through the adapter.
     */
    private List<StringWithId> clients = new ArrayList<>();
    private List<StringWithId> warehouses = new ArrayList<>();
    private List<InvoiceItemType> invoiceItemTypes = new ArrayList<>();
    private TextView commentEditText, costText, quantityText, rateText, invoiceDateText;
    private RelativeLayout costLayout, quantityLayout, rateLayout;
    private Button mCostButton, mQtyButton, mRateButton, mInvoiceDateButton;
    private KeypadDialogDecimal mKeyPadDialogDecimalCost;
    private KeypadDialogDecimal mKeyPadDialogDecimalRate;
    private KeypadDialog mKeyPadDialogQuantity;
    /**
     * Flat charge, used only while RATE is 0; the cost keypad keeps it rounded to two decimals.
     */
    private double COST = 0;
    /**
     * Sent unchanged as the InvoiceDate parameter, formatted as a four-digit year, two-digit month
     * and two-digit day joined by dashes.
     */
    private String INVOICE_DATE;
    private String COMMENT;
    /**
     * A value above 0 puts the screen in rate mode, where submit charges RATE times QUANTITY
     * instead of COST.
     */
    private double RATE = 0;
    private int QUANTITY = 0;
    private final static DecimalFormat df = new DecimalFormat("0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwner(TAG);
        setContentView(R.layout.activity_additional_invoice_item);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getResources().getString(R.string.title_activity_add_additional_invoice_item));
        // SetupSelectAdapters and GetUIFields must both run before ResetFields, which reads the
        // type spinner and writes into the text views they look up.
        SetupSelectAdapters();
        GetUIFields();
        ResetFields();
        SetupUpdateButtons();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The prompt fragment is found after the keypad listeners are built; those listeners reach
        // it only from callbacks that run after onCreate returns.
        scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment_invoice);
        SetupSubmitButton();
    }

    private void SetupSelectAdapters() {
        clientSpinner = (Spinner) findViewById(R.id.additional_invoice_item_client_spinner);
        invoiceItemTypesSpinner = (Spinner) findViewById(R.id.additional_invoice_item_type_spinner);
        warehouseSpinner = (Spinner) findViewById(R.id.additional_invoice_item_warehouse_spinner);
        final ArrayAdapter<StringWithId> warehouseAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, warehouses);
        warehouseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        warehouseSpinner.setAdapter(warehouseAdapter);
        // Each list loads through its own GET. On success the JSON array is parsed with Gson into
        // the element type and appended to the adapter, which refreshes the spinner. A failed
        // call, or a reply that does not parse, adds nothing.
        new APITask(this, APITask.ApiMethod.GET, ApiManager.getInstance().getAPIKey(), getString(R.string.api_get_warehouse_selection), new TaskListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    Type collectionType = new TypeToken<ArrayList<StringWithId>>() {
                    }.getType();
                    // The field is pointed at the parsed list, while addAll copies its items into
                    // the list the adapter was built over.
                    warehouses = new Gson().fromJson(response, collectionType);
                    warehouseAdapter.addAll(warehouses);
                    warehouseAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {

            }
        }).execute();
        final ArrayAdapter<StringWithId> clientAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, clients);
        clientAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        clientSpinner.setAdapter(clientAdapter);
        new APITask(this, APITask.ApiMethod.GET, ApiManager.getInstance().getAPIKey(), getString(R.string.api_get_client_selection), new TaskListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    Type collectionType = new TypeToken<ArrayList<StringWithId>>() {
                    }.getType();
                    clients = new Gson().fromJson(response, collectionType);
                    clientAdapter.addAll(clients);
                    clientAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {

            }
        }).execute();
        final ArrayAdapter<InvoiceItemType> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, invoiceItemTypes);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        invoiceItemTypesSpinner.setAdapter(typeAdapter);
        new APITask(this, APITask.ApiMethod.GET, ApiManager.getInstance().getAPIKey(), getString(R.string.api_get_invoice_item_types), new TaskListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    Type collectionType = new TypeToken<ArrayList<InvoiceItemType>>() {
                    }.getType();
                    invoiceItemTypes = new Gson().fromJson(response, collectionType);
                    typeAdapter.addAll(invoiceItemTypes);
                    typeAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
            }
        }).execute();

        // Choosing a type switches between cost mode and rate mode and reloads the type's rate.
        invoiceItemTypesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SetAmountFields();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Scanned barcodes are ignored on this screen.
     */
    @Override
    public void handleBarcode(final String code, final Integer reference) {
    }

    /**
     * Caches the text views that display each value and the layouts that SetAmountFields shows or
     * hides.
     */
    private void GetUIFields() {
        costLayout = findViewById(R.id.additional_invoice_item_layout_cost);
        rateLayout = findViewById(R.id.additional_invoice_item_layout_rate);
        quantityLayout = findViewById(R.id.additional_invoice_item_layout_quantity);
        costText = findViewById(R.id.additional_invoice_item_cost_value_text);
        rateText = findViewById(R.id.additional_invoice_item_rate_value_text);
        quantityText = findViewById(R.id.additional_invoice_item_quantity_value_text);
        invoiceDateText = findViewById(R.id.additional_invoice_item_date_value_text);
        commentEditText = findViewById(R.id.additional_invoice_item_comment_input);
    }

    /**
     * Restores defaults after each submit's reply: quantity 1, cost 0, today's date and an empty comment.
     * If the selected type has a rate, that rate is reloaded. Layout visibility is left as
     * SetAmountFields set it.
     */
    private void ResetFields() {
        // The value texts start hidden, so a cleared cost is not shown as 0. The rate branch below
        // makes the rate and quantity texts visible again.
        costText.setVisibility(View.INVISIBLE);
        rateText.setVisibility(View.INVISIBLE);
        quantityText.setVisibility(View.INVISIBLE);
        QUANTITY = 1;
        COST = 0;
        InvoiceItemType invoiceItemType = (InvoiceItemType) (invoiceItemTypesSpinner.getSelectedItem());
        // No type can be selected until the type list has loaded. A null selection, or a type
        // without a rate, leaves RATE exactly as it was.
        if (invoiceItemType != null && invoiceItemType.getRate() > 0) {
            RATE = invoiceItemType.getRate();
            QUANTITY = 1;
            rateText.setText(String.valueOf(RATE));
            rateText.setVisibility(View.VISIBLE);
            quantityText.setText(String.valueOf(QUANTITY));
            quantityText.setVisibility(View.VISIBLE);

        }
        String date = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        INVOICE_DATE = date;
        invoiceDateText.setText(date);
        COMMENT = "";
        commentEditText.setText(COMMENT);
    }

    /**
     * Each amount button opens a keypad, prefilled with the current value when that value is above
     * 0. Choosing a positive value stores it, shows it and announces it. Zero or less is rejected
     * with an error and leaves the old value in place.
     */
    private void SetupUpdateButtons() {
        // Cost Button
        mKeyPadDialogDecimalCost = new KeypadDialogDecimal(this, new KeypadDialogDecimal.KeypadDialogListener() {
            @Override
            public void selected(Double selectedVal) {

                if (selectedVal > 0) {
                    // Rounds to two decimals: 12.345 becomes round(1234.5) = 1235, and then 12.35.
                    COST = Math.round(selectedVal * 100.0) / 100.0;
                    costText.setText(String.valueOf(COST));
                    costText.setVisibility(View.VISIBLE);
                    scanningPromptFragment.displaySuccess("Cost updated to: " + COST + "!", m_VOICE);
                } else
                    scanningPromptFragment.displayError("Cost cannot be set to 0!");
            }

            @Override
            public void cancelled() {
            }
        });
        mCostButton = (Button) findViewById(R.id.additional_invoice_item_cost_button);
        mCostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mKeyPadDialogDecimalCost.show();
                if (COST > 0)
                    mKeyPadDialogDecimalCost.setSelected(COST);
            }
        });

        // Rate Button
        mKeyPadDialogDecimalRate = new KeypadDialogDecimal(this, new KeypadDialogDecimal.KeypadDialogListener() {
            @Override
            public void selected(Double selectedVal) {
                if (selectedVal > 0) {
                    // Uses the same two-decimal rounding as cost. This overrides the type's own
                    // rate only until the type is chosen again or the fields reset after a submit.
                    RATE = Math.round(selectedVal * 100.0) / 100.0;
                    rateText.setText(String.valueOf(RATE));
                    rateText.setVisibility(View.VISIBLE);
                    scanningPromptFragment.displaySuccess("Rate updated to: " + RATE + "!", m_VOICE);
                } else
                    scanningPromptFragment.displayError("Rate cannot be set to 0!");
            }

            @Override
            public void cancelled() {
            }
        });
        mRateButton = (Button) findViewById(R.id.additional_invoice_item_rate_button);
        mRateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mKeyPadDialogDecimalRate.show();
                if (RATE > 0)
                    mKeyPadDialogDecimalRate.setSelected(RATE);
            }
        });

        // Quantity Button
        mKeyPadDialogQuantity = new KeypadDialog(this, new KeypadDialog.KeypadDialogListener() {
            @Override
            public void selected(int selectedVal) {
                if (selectedVal > 0) {
                    // Whole units only. The quantity counts toward the charge only in rate mode.
                    QUANTITY = selectedVal;
                    quantityText.setText(String.valueOf(QUANTITY));
                    quantityText.setVisibility(View.VISIBLE);
                    scanningPromptFragment.displaySuccess("Quantity updated to: " + QUANTITY + "!", m_VOICE);
                } else
                    scanningPromptFragment.displayError("Quantity cannot be set to zero!", m_VOICE);
            }

            @Override
            public void customButton() {
            }

            @Override
            public void cancelled() {
            }
        });
        mQtyButton = (Button) findViewById(R.id.additional_invoice_item_quantity_button);
        mQtyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mKeyPadDialogQuantity.show();
                if (QUANTITY > 0)
                    mKeyPadDialogQuantity.setSelected(QUANTITY);
            }
        });

        // Invoice Date Button
        mInvoiceDateButton = (Button) findViewById(R.id.additional_invoice_item_date_button);
        mInvoiceDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectInvoiceDate();
            }
        });
    }

    /**
     * Expects a selected type, which the selection listener supplies. A type with a rate above 0
     * loads that rate, resets the quantity to 1, clears COST and hides the cost entry. Any other
     * type zeroes RATE and shows only the cost entry.
     */
    private void SetAmountFields() {
        InvoiceItemType invoiceItemType = (InvoiceItemType) (invoiceItemTypesSpinner.getSelectedItem());
        if (invoiceItemType.getRate()>0) {
            RATE = invoiceItemType.getRate();
            QUANTITY = 1;

            rateText.setText(String.valueOf(RATE));
            quantityText.setText(String.valueOf(QUANTITY));
            COST = 0;
            costLayout.setVisibility(View.GONE);
            rateLayout.setVisibility(View.VISIBLE);
            quantityLayout.setVisibility(View.VISIBLE);
            rateText.setVisibility(View.VISIBLE);
            quantityText.setVisibility(View.VISIBLE);
        } else {
            // Clearing RATE is what sends submit back to COST. COST itself is kept here, so a cost
            // entered earlier still counts.
            RATE=0;
            costLayout.setVisibility(View.VISIBLE);
            rateLayout.setVisibility(View.GONE);
            quantityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The picker always opens on today's date, not on the date chosen before. DatePicker months
     * are zero-based like Calendar's, so the month passes through unchanged in both directions.
     */
    private void SelectInvoiceDate() {
        scanningPromptFragment.displaySuccess("Select Invoice Date", m_VOICE);
        Calendar today = Calendar.getInstance();
        DatePickerDialog dateDlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Starts from the current moment and replaces only the year, month and day; the
                // pattern then drops the time of day.
                Calendar display = Calendar.getInstance();
                display.set(Calendar.YEAR, year);
                display.set(Calendar.MONTH, month);
                display.set(Calendar.DAY_OF_MONTH, day);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                INVOICE_DATE = simpleDateFormat.format((display.getTime()));
                if (INVOICE_DATE != null) {
                    invoiceDateText.setText(INVOICE_DATE);
                }
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        dateDlg.setTitle("Select Invoice Date");
        dateDlg.show();
    }

    private void SetupSubmitButton() {
        submitButton = (Button) findViewById(R.id.create_additional_invoice_item_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comment is read at click time, so edits made right up to submit are
                // included.
                COMMENT = commentEditText.getText().toString();
                Double cost = 0.0;
                if (RATE > 0) {
                    cost = RATE * QUANTITY;
                    COMMENT = COMMENT + String.format(" Quantity: %s@%s", QUANTITY, RATE);
                } else
                    cost = COST;

                // After a reset COST is 0 until the cost keypad sets it, so a flat-cost entry must
                // be keyed before it can be sent.
                if (cost == 0) {
                    scanningPromptFragment.displayError("Overall charges must be greater than 0!");
                    return;
                }

                // A list that failed to load or came back empty leaves its spinner with nothing
                // selected, and the item cannot be sent without it.
                if (clientSpinner.getSelectedItem() == null || invoiceItemTypesSpinner.getSelectedItem() == null || warehouseSpinner.getSelectedItem() == null) {
                    scanningPromptFragment.displayError("Client, type and warehouse must be selected!");
                    return;
                }

                // A reply shows its message, and an error shows the error. The fields reset only
                // once a reply comes, so after an error the entry can be sent again.
                mAddAdditionalInvoiceItemTask = new APITask(AdditionalInvoiceItemActivity.this, APITask.ApiMethod.POST, getAPIKey(), getString(R.string.api_add_additional_invoice_item), new TaskListener() {
                    @Override
                    public void onSuccess(String response) {
                        // The fields reset before the reply is parsed, so they clear even when the
                        // server reports that the item was not added.
                        ResetFields();
                        // Success only picks the prompt style; Message is shown in both cases.
                        ToolkitResult toolkitResult = new Gson().fromJson(response, ToolkitResult.class);
                        if (toolkitResult.Success) {
                            scanningPromptFragment.displaySuccess(toolkitResult.Message);
                        } else {
                            scanningPromptFragment.displayError(toolkitResult.Message);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Log.d(TAG, "Error Back From API:" + error);
                        scanningPromptFragment.displayError(error);
                    }
                });

                // Client and warehouse are sent by id, and the item type by its name.
                mAddAdditionalInvoiceItemTask.addParams("ClientId", String.valueOf(((StringWithId) clientSpinner.getSelectedItem()).id));
                mAddAdditionalInvoiceItemTask.addParams("Type", String.valueOf(((InvoiceItemType) invoiceItemTypesSpinner.getSelectedItem()).getName()));
                mAddAdditionalInvoiceItemTask.addParams("WarehouseId", String.valueOf(((StringWithId) warehouseSpinner.getSelectedItem()).id));
                // Rounded to two decimals like cost and rate, so rate x quantity is sent as money.
                mAddAdditionalInvoiceItemTask.addParams("Amount", String.valueOf(Math.round(cost * 100.0) / 100.0));
                // The date is the one set by the picker or by the last reset, not necessarily
                // today.
                mAddAdditionalInvoiceItemTask.addParams("InvoiceDate", INVOICE_DATE);
                mAddAdditionalInvoiceItemTask.addParams("Comment", COMMENT);
                mAddAdditionalInvoiceItemTask.execute();
            }
        });
    }

}
