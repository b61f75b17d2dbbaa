/*
 * Drives the picking of a single order. onCreate reads the order id from the launching intent and
 * fetches the order's picking breakdown; handleSearchResults then builds a three-tab pager over it
 * (To Pick, Picked, Actions). Every scanned barcode goes through handleBarcode, and the STAGE
 * field decides what the scan means: a product to pick, a tote to assign, or a serial or batch
 * code that a line needs before its pick can be posted. Accepted picks and skips change the shared
 * breakdown in place, and updateOrderPicking then rebuilds the pager and checks whether every line
 * is complete. Results from the manual pick dialog, the parcels dialog and the despatch actions
 * come back through the listener methods this class implements.
 */
package com.eldatia.mintsoftwms.pickers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.eldatia.mintsoftwms.FullScreenMessageActivity;
import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.adapters.ViewPagerAdapter;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.enums.OrderType;
import com.eldatia.mintsoftwms.fragment.DespatchActionFragment;
import com.eldatia.mintsoftwms.fragment.ManualPickDialog;
import com.eldatia.mintsoftwms.fragment.NumberOfParcelsDialog;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.fragment.dialogs.ConfirmationDialogFragment;
import com.eldatia.mintsoftwms.listeners.PickingActionListener;
import com.eldatia.mintsoftwms.oms.CartonBarcode;
import com.eldatia.mintsoftwms.oms.NewOrderComment;
import com.eldatia.mintsoftwms.oms.OrderPickingBreakdown;
import com.eldatia.mintsoftwms.oms.PickedItem;
import com.eldatia.mintsoftwms.oms.PickingBreakdown;
import com.eldatia.mintsoftwms.oms.PickingStage;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

public class OrderFlexiPickerActivity extends ScannerActivityBase implements
        PickingActionListener, ManualPickDialog.ManualPickListener, DespatchActionFragment.DespatchActionListener , DespatchActionFragment.ShowNumberOfParcelsListener, NumberOfParcelsDialog.NumberOfParcelsListener {
    /**
     * Used both as the owner name given to setOwner and as the tag for every log call in this
     * class.
     */
    private final String TAG = "OrderFlexiPicker";
    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolBar;
    private ViewPager2 viewPager;
    private ViewPagerAdapter adapter;
    /**
     * mSearchTask and mStartPickTask are built once in onCreate. The others are built again for
     * each request, just before they are executed.
     */
    private APITask mSearchTask, mStartPickTask, mAssignToteTask, mMarkItemPicked, mAddOrderCommentTask, mMarkItemPickingSkippedTask, mChangeNumberOfParcelsTask;
    /**
     * Stays null if the order id extra is missing or is not a number, because onCreate then
     * returns before any task or listener is created.
     */
    private Integer ORDER_ID;
    private boolean pickStarted = false;
    private int currentOrderItemIndex = -1;
    private ManualPickDialog m_ManualPickDialog;
    private String tote = "";
    /**
     * Filled by handleSearchResults. Scans, picks, skips and the parcels dialog all read and
     * change this one object, so the local quantities stay shared across the tabs.
     */
    private OrderPickingBreakdown breakdown;
    /**
     * Set once the server accepts a skip. It is reported through hasSkippedItem() and is never
     * cleared.
     */
    private boolean hasSkippedItem = false;
    private FloatingActionButton mToteButton;
    /**
     * True only when every breakdown line has Complete set. It is worked out on load and again
     * after each accepted pick or skip.
     */
    private boolean pickingComplete = false;
    /**
     * The line being picked right now. It is chosen by a product scan, a manual pick or a skip,
     * and the serial and batch stages check their scans against it.
     */
    private PickingBreakdown PICKING_ITEM = null;
    /**
     * Units posted per pick. It is 1 for an ordinary scan, the carton's Quantity when a carton
     * barcode matched, and the typed amount for a manual confirm.
     */
    private Integer PICKING_QTY = 1;
    /**
     * Sent as the Barcode of each picked item. Confirm sets it to "" so that manual picks carry no
     * scanned code.
     */
    private String LAST_SCANNED_BARCODE = "";
    private String EXPIRY_DATE = null, BATCH_NO = null, SERIAL_NO = null;
    private NumberOfParcelsDialog m_NumberOfParcelsDialog;

    /**
     * True unless the print-API preference is turned on. It is passed to the pager adapter.
     */
    private Boolean LOCAL_PRINTER = false;

    /**
     * Comes from the intent, or becomes true after a successful tote assignment. While it is true,
     * the tote button and tote scans only show an error.
     */
    private boolean TOTE_ASSIGNED =false;

    /**
     * Decides how handleBarcode reads a scan. AWAITING_API_RESPONSE has no case in that switch, so
     * scans made in that stage are dropped.
     */
    private PickingStage STAGE = PickingStage.SCAN_PRODUCT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwner(TAG);
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(this);
        // The preference defaults to false, so a local printer is assumed unless the print API has
        // been switched on.
        if (!settings.getBoolean(getString(R.string.use_print_api_preference_key), false))
            LOCAL_PRINTER = true;
        setContentView(R.layout.activity_flexipick);
        Intent intent = getIntent();
        try {
            // Integer.parseInt also throws NumberFormatException on a null string, so a missing
            // extra takes the same early return. The layout is then shown with no data and no tote
            // button handler.
            ORDER_ID = Integer.parseInt(intent.getStringExtra(getString(R.string.order_id_tag)));
            TOTE_ASSIGNED = intent.getBooleanExtra(getString(R.string.has_existing_tote_tag),false);
        } catch (NumberFormatException e) {
            return;
        }
        toolbar = findViewById(R.id.toolbar);
        scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);
        createSearchTask();
        // The start-picking call's results are ignored. It is executed only from
        // handleSearchResults, after a breakdown with at least one line has loaded.
        mStartPickTask = new APITask(this, APITask.ApiMethod.GET, getAPIKey(), String.format(getString(R.string.api_start_picking_func), ORDER_ID), new TaskListener() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(String error) {
            }
        });
        mSearchTask.execute((Void) null);
        mToteButton = findViewById(R.id.flexipick_tote_button);
        mToteButton.setOnClickListener(view -> handleToteButtonClick());
    }

    /**
     * Toggles between tote scanning and product scanning. In any other stage, such as SCAN_SERIAL
     * or AWAITING_API_RESPONSE, a press does nothing unless a tote is already assigned.
     */
    private void handleToteButtonClick() {
        if(TOTE_ASSIGNED) {
            scanningPromptFragment.displayError("A tote has already been assigned to this order");
            return;
        }
        if (STAGE == PickingStage.SCAN_PRODUCT) {
            activateToteScan();
            scanningPromptFragment.displaySuccess("Please Scan Tote");
        }
        else if (STAGE == PickingStage.SCAN_TOTE) {
            deactivateToteScan();
            scanningPromptFragment.displaySuccess("Please Scan Product");
        }
    }

    private void assignTote(String barcode) {
        if(TOTE_ASSIGNED) {
            scanningPromptFragment.displayError("A tote has already been assigned to this order");
            return;
        }
        // Every outcome of the call, whether success, rejection or transport error, ends in
        // deactivateToteScan, which returns STAGE to SCAN_PRODUCT and turns the button red.
        mAssignToteTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_assign_tote), ORDER_ID), new TaskListener() {
            @Override
            public void onSuccess(String result) {
                ToolkitResult toolkitResult = new Gson().fromJson(result, ToolkitResult.class);
                if (toolkitResult.Success) {
                    deactivateToteScan();
                    TOTE_ASSIGNED = true;
                    scanningPromptFragment.displaySuccess(toolkitResult.Message);
                }
                else {
                    deactivateToteScan();
                    scanningPromptFragment.displayError(toolkitResult.Message);
                }
            }

            @Override
            public void onError(String error) {
                deactivateToteScan();
                scanningPromptFragment.displayError(error);
            }
        });
        mAssignToteTask.addParams("ToteBarcode", barcode);
        mAssignToteTask.execute((Void) null);
        // STAGE is set after execute is called. Scans made before the callback runs fall into the
        // stage with no case and are ignored.
        STAGE = PickingStage.AWAITING_API_RESPONSE;
    }
    
    /**
     * A green tint marks tote-scan mode. deactivateToteScan restores red and product scanning, and
     * both helpers are the only places here that pair the tint with the stage.
     */
    private void activateToteScan() {
        mToteButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.green_400)));
        STAGE = PickingStage.SCAN_TOTE;
    }

    private void deactivateToteScan() {
        mToteButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.red_400)));
        STAGE = PickingStage.SCAN_PRODUCT;
    }

    private void createSearchTask() {
        mSearchTask = new APITask(this, APITask.ApiMethod.GET, getAPIKey(), String.format(getString(R.string.api_get_order_picking_breakdown_func), ORDER_ID), new TaskListener() {
                    @Override
                    public void onSuccess(String result) {
                        handleSearchResults(result);
                    }

                    @Override
                    public void onError(String error) {
                        scanningPromptFragment.displayError(error);
                    }
                }
        );
    }

    /**
     * The scanCount argument is not read. Any exception thrown inside the switch, for example when
     * breakdown has not loaded yet, is caught and its message is shown in the prompt.
     */
    @Override
    public void handleBarcode(String barcode, Integer scanCount) {
        try {
            switch (STAGE) {
                case SCAN_TOTE: {
                    assignTote(barcode);
                    break;
                }
                case SCAN_SERIAL: {
                    // When the line names a fixed SerialNo, the scan must match it exactly. When
                    // it does not, any scanned value is taken as the serial.
                    if (PICKING_ITEM.SerialNo != null && !PICKING_ITEM.SerialNo.isEmpty()) {
                        if(!PICKING_ITEM.SerialNo.equals(barcode)) {
                            scanningPromptFragment.displayError("SerialNo:" + barcode + " does not match :" + PICKING_ITEM.SerialNo);
                            return;
                        }
                    }
                    SERIAL_NO = barcode;
                    if (m_ManualPickDialog != null)
                        m_ManualPickDialog.setSerialNo(SERIAL_NO);

                    // Going through sendPickUpdate again lets allExtraDetailsSupplied ask for the
                    // batch code next if the line also logs batches. Otherwise the pick is posted.
                    sendPickUpdate(false, PICKING_ITEM, PICKING_QTY);
                    break;
                }
                case SCAN_BATCHNO: {
                    if (PICKING_ITEM.BatchNo != null && !PICKING_ITEM.BatchNo.isEmpty()) {
                        if(!PICKING_ITEM.BatchNo.equals(barcode)) {
                            scanningPromptFragment.displayError("BatchNo:" + barcode + " does not match :" + PICKING_ITEM.BatchNo);
                            return;
                        }
                    }
                    BATCH_NO = barcode;
                    if (m_ManualPickDialog != null)
                        m_ManualPickDialog.setBatchNo(BATCH_NO);
                    sendPickUpdate(false, PICKING_ITEM , PICKING_QTY);
                    break;
                }
                case SCAN_PRODUCT: {
                    // Records that some line matched the barcode even if that line was fully
                    // picked, so the error below can say "already picked" instead of "cannot
                    // find".
                    Boolean productFound = false;
                    LAST_SCANNED_BARCODE = barcode;

                    // Clears what the previous pick left behind, so an earlier serial, batch or
                    // carton quantity is never sent with this product.
                    PICKING_ITEM = null;
                    SERIAL_NO = null;
                    BATCH_NO = null;
                    PICKING_QTY = 1;
                    for (PickingBreakdown item : breakdown.Breakdown) {
                        // Lines stored on a carton or pallet are skipped once nothing is left to
                        // pick on them.
                        if (item.StorageItemCode != null && !item.StorageItemCode.isEmpty()
                                && item.LeftToPick() == 0)
                            continue;

                        // EAN, UPC and the ProductId text must match exactly, while SKU ignores
                        // case. A matching line with nothing left continues the loop, so a later
                        // line for the same product can be chosen. For example, with two lines for
                        // one EAN, the first with 0 left and the second with 3, the second becomes
                        // PICKING_ITEM.
                        if (item.EAN != null && item.EAN.equals(barcode)
                                || item.UPC != null && item.UPC.equals(barcode)
                                || item.SKU != null && item.SKU.equalsIgnoreCase(barcode)
                                || item.ProductId.toString().equals(barcode)) {
                            productFound = true;
                            if (item.LeftToPick() == 0)
                                continue;
                            PICKING_ITEM = item;
                            break;
                        } else if (item.CartonBarcodes != null && !item.CartonBarcodes.isEmpty()) {
                            for (CartonBarcode cb : item.CartonBarcodes) {
                                if (cb.Barcode != null && cb.Barcode.equalsIgnoreCase(barcode)) {
                                    PICKING_ITEM = item;
                                    PICKING_QTY = cb.Quantity;
                                    break;
                                }
                            }
                        } else if (item.StorageItemCode != null && item.StorageItemCode.equalsIgnoreCase(barcode)) {
                            //pick all items on this carton code
                            for (PickingBreakdown pb : breakdown.Breakdown) {
                                // A storage item code picks every line sharing that code, each
                                // with its full Quantity. The method then returns without running
                                // the checks below.
                                if (pb.StorageItemCode != null && pb.StorageItemCode.equalsIgnoreCase(barcode)) {
                                    sendPickUpdate(false, pb, pb.Quantity);
                                }
                            }
                            return;
                        }
                    }

                    // The checks run in order, and the first one that holds picks the message. For
                    // example, a carton barcode worth 6 units on a line with 4 left gives
                    // "Quantity is greater than needed!". A line held on a carton or pallet can
                    // only be picked by scanning the carton or pallet code.
                    if (PICKING_ITEM == null) {
                        if (productFound)
                            scanningPromptFragment.displayError("All Required Qty already picked!");
                        else
                            scanningPromptFragment.displayError("Cannot find any Products with Barcode:" + barcode);
                    } else if (PICKING_ITEM.Complete)
                        scanningPromptFragment.displayError("All Required Qty already picked!");
                    else if (PICKING_ITEM.LeftToPick() < PICKING_QTY)
                        scanningPromptFragment.displayError("Quantity is greater than needed!");
                    else if (PICKING_ITEM.LeftToPick() == 0)
                        scanningPromptFragment.displayError("All Required Qty already picked!");
                    else if (PICKING_ITEM.StorageItemCode != null && !PICKING_ITEM.StorageItemCode.isEmpty())
                        scanningPromptFragment.displayError("This item is on a carton/pallet. Please scan the carton/pallet code instead!");
                    else {
                        sendPickUpdate(false, PICKING_ITEM, PICKING_QTY);
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // The exception's message is shown as the prompt text.
            scanningPromptFragment.displayError(ex.getMessage());
        }
    }

    /**
     * Serial is checked before batch. The first missing detail switches STAGE to its scan stage,
     * prompts for it (spoken when m_VOICE is set) and returns false. The next matching scan fills
     * the detail and calls sendPickUpdate again.
     */
    public Boolean allExtraDetailsSupplied(PickingBreakdown pb)
    {
        if(pb.LogSerialOutbound)
        {
            if(SERIAL_NO == null || SERIAL_NO.isEmpty())
            {
                STAGE = PickingStage.SCAN_SERIAL;
                scanningPromptFragment.displaySuccess("Please Scan Serial Number",m_VOICE.booleanValue());
                return false;
            }
        }
        if(pb.LogBatchOutbound)
        {
            if(BATCH_NO == null || BATCH_NO.isEmpty())
            {
                STAGE = PickingStage.SCAN_BATCHNO;
                scanningPromptFragment.displaySuccess("Please Scan Batch Code",m_VOICE.booleanValue());
                return false;
            }
        }

        return true;
    }

    /**
     * When every detail is present, the pick is posted to the line's order. Otherwise the manual
     * pick dialog is opened so the user can enter the missing serial or batch.
     */
    private void sendPickUpdate(Boolean manual,final PickingBreakdown pb,Integer qty)
    {
        if(allExtraDetailsSupplied(pb))
        {
            // Any open manual dialog is closed before posting, so a dialog left from the
            // detail-gathering step does not stay on screen.
            if (m_ManualPickDialog != null) {
                m_ManualPickDialog.dismiss();
                m_ManualPickDialog = null;
            }
            final PickedItem pi = new PickedItem();
            pi.Barcode = LAST_SCANNED_BARCODE;
            pi.Quantity = qty;
            pi.Manual = manual;
            pi.OrderItemId = pb.OrderItemId;
            pi.ProductId = pb.ProductId;
            pi.SerialNo = SERIAL_NO;
            pi.BatchNo = BATCH_NO;
            pi.ProductInLocationId = pb.ProductInLocationId;

            // The PickedItem is sent as the JSON body, together with AttemptDespatch=false, so a
            // pick never triggers despatch on its own.
            String paramStr = new Gson().toJson(pi);

            mMarkItemPicked = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_mark_batch_item_picked), pb.OrderId), paramStr,
                    new TaskListener() {
                        @Override
                        public void onSuccess(String result) {
                            ToolkitResult tkResult = new Gson().fromJson(result, ToolkitResult.class);

                            if (tkResult.Success) {
                                // Local quantities change only after the server reports Success,
                                // so a rejected or failed post leaves the quantities as they were.
                                pb.PickedQuantity += qty;
                                updateOrderPicking(pb);
                            } else {
                                Log.e(TAG, "Batch Pick Update Result:" + tkResult.Message);
                                Toast.makeText(getApplicationContext(), "Unable to mark item as picked - " + tkResult.Message, Toast.LENGTH_LONG).show();
                                // Back to product scanning, so the next scan is not taken as a serial or batch code.
                                STAGE = PickingStage.SCAN_PRODUCT;
                                scanningPromptFragment.displayError("Pick Update Failed - Check Order!");
                            }
                        }

                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "Unable to mark item as picked, error sending communicating with API.");
                            Toast.makeText(getApplicationContext(), "Unable to mark item as picked", Toast.LENGTH_LONG).show();
                            // A transport error also resets STAGE, so a pending serial or batch
                            // request is dropped and the next scan is read as a product.
                            STAGE = PickingStage.SCAN_PRODUCT;
                            scanningPromptFragment.displayError(error);
                        }
                    });
            mMarkItemPicked.addParams("AttemptDespatch", "false");
            mMarkItemPicked.execute((Void) null);
        }
        else {
            // The null check makes sure only one dialog opens while details are missing. The
            // dialog is filled with the scanned quantity, and the serial and batch cases of
            // handleBarcode write scanned values into it.
            if (m_ManualPickDialog == null) {
                m_ManualPickDialog = new ManualPickDialog();
                m_ManualPickDialog.setBreakdown(pb);
                m_ManualPickDialog.setListener(this);
                m_ManualPickDialog.setScannedQuantity(PICKING_QTY);
                m_ManualPickDialog.show(getFragmentManager(), "ManualPickDialog");
            }
        }
    }



    /**
     * Marks the line complete once LeftToPick reaches 0, then resets the quantity and stage and
     * rebuilds the pager. pickingComplete stays true only if no line is incomplete; when that is
     * so, the pager moves to the Actions tab.
     */
    private void updateOrderPicking(PickingBreakdown pb) {
        if (pb.LeftToPick() == 0)
            pb.Complete = true;

        PICKING_QTY = 1;
        STAGE = PickingStage.SCAN_PRODUCT;
        refreshScreen();
        pickingComplete = true;

        for (PickingBreakdown i : breakdown.Breakdown) {
            if (!i.Complete) {
                pickingComplete = false;
                break;
            }
        }

        if (pickingComplete) {
            // Position 2 is the tab that handleTabs labels "Actions".
            viewPager.setCurrentItem(2, true);
            scanningPromptFragment.displaySuccess("Picking Complete");
        } else
            scanningPromptFragment.displaySuccess("Scan Product Barcode");
    }

    /**
     * Closes this screen and opens a full-screen message whose button leads to the order list by
     * class name, with the order type passed in the extras.
     */
    private void finishPickingOrder(final String message) {
        Intent intent = new Intent(this, FullScreenMessageActivity.class);
        intent.putExtra(getString(R.string.message_text_key), message);
        intent.putExtra(getString(R.string.button_activity_key), "com.eldatia.mintsoftwms.OrderListActivity");
        intent.putExtra(getString(R.string.button_text_key), "Start new pick");
        intent.putExtra(getResources().getString(R.string.order_type_tag), OrderType.ORDER.getValue());
        OrderFlexiPickerActivity.this.finish();
        OrderFlexiPickerActivity.this.startActivity(intent);

    }

    /**
     * Builds a fresh adapter from the current breakdown on every call, so the tabs show the
     * updated quantities. handleTabs must already have set viewPager.
     */
    private void refreshScreen() {
        adapter = new ViewPagerAdapter(this, breakdown, scanningPromptFragment, breakdown.ID, LOCAL_PRINTER, getApplicationContext(), OrderFlexiPickerActivity.this, OrderFlexiPickerActivity.this ,this);
        viewPager.setAdapter(adapter);
    }

    /**
     * Sets up the pager and its tabs once per load. The mediator titles positions 0 and 1, and
     * every later position gets the Actions title.
     */
    private void handleTabs() {
        adapter = new ViewPagerAdapter(this, breakdown, scanningPromptFragment, breakdown.ID, LOCAL_PRINTER, getApplicationContext(), OrderFlexiPickerActivity.this, OrderFlexiPickerActivity.this,this);

        viewPager = (ViewPager2) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                Log.d(TAG,"Changing Page");
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        new TabLayoutMediator(tabLayout,viewPager,(tab,i)-> {
            if(i==0)
                tab.setText("To Pick ");
            else if(i==1)
                tab.setText("Picked ");
            else
                tab.setText("Actions ");
        }).attach();

    }

    /**
     * Empty text, "null", or a breakdown with no lines leaves the screen without a pager and never
     * starts the pick. pickingComplete is the AND of every line's Complete: lines with values true
     * and false give false.
     */
    private void handleSearchResults(String result) {
        if (result == null || result.isEmpty() || result.equals("null")) {
            return;
        }
        breakdown = new Gson().fromJson(result, OrderPickingBreakdown.class);

        if (breakdown.Breakdown.isEmpty())
            return;

        pickingComplete = true;
        for (PickingBreakdown i : breakdown.Breakdown)
            pickingComplete &= i.Complete;

        toolbar.setTitle(breakdown.OrderNumber);
        handleTabs();
        // The start-picking request is sent only after the tabs have been built from a breakdown
        // that has lines.
        mStartPickTask.execute();
    }

    /**
     * Unlike the dialog opened from sendPickUpdate, this one is not given a scanned quantity.
     */
    @Override
    public void manualPickOnClick(PickingBreakdown pde) {
        PICKING_ITEM = pde;
        m_ManualPickDialog = new ManualPickDialog();
        m_ManualPickDialog.setBreakdown(pde);
        m_ManualPickDialog.setListener(this);
        m_ManualPickDialog.show(getFragmentManager(), "ManualPickDialog");
    }

    /**
     * The skip is sent only after confirmation. Once the server accepts it, the line's Quantity is lowered by
     * PICKING_QTY and SkippedQuantity is raised by the same amount. For example, with PICKING_QTY
     * at 1, a line of 5 becomes 4 with one skipped.
     */
    @Override
    public void skipItemOnClick(final PickingBreakdown item) {
        // The confirmation runs this lambda only on approval. The request posts OrderItemId to the
        // skip endpoint for ORDER_ID, and a rejection from the server leaves local quantities
        // unchanged.
        ConfirmationDialogFragment newFragment = new ConfirmationDialogFragment(R.string.skip_item_confirmation, () -> {
            mMarkItemPickingSkippedTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_mark_batch_item_picking_skipped), ORDER_ID), new TaskListener() {
                @Override
                public void onSuccess(String result) {
                    ToolkitResult tkResult = new Gson().fromJson(result, ToolkitResult.class);
                    if (!tkResult.Success) {
                        scanningPromptFragment.displayError(tkResult.Message);
                        return;
                    }
                    PICKING_ITEM = item;
                    hasSkippedItem = true;
                    // The admin comment records the item's JSON before SkippedQuantity and
                    // Quantity are adjusted below, so it shows the line as it was before the skip.
                    NewOrderComment oc = new NewOrderComment();
                    oc.Comment = "Item Skipped! Json: " + new Gson().toJson(item);
                    oc.Admin = true;
                    addOrderComment(ORDER_ID, oc);
                    PICKING_ITEM.SkippedQuantity += PICKING_QTY;
                    PICKING_ITEM.Quantity -= PICKING_QTY;
                    updateOrderPicking(PICKING_ITEM);
                }

                @Override
                public void onError(String error) {
                    scanningPromptFragment.displayError("Cannot skip item!");
                }
            });
            mMarkItemPickingSkippedTask.addParams("OrderItemId", item.OrderItemId.toString());
            mMarkItemPickingSkippedTask.execute((Void) null);
        });
        newFragment.show(getSupportFragmentManager(), "skip_item_confirmation");
    }

    /**
     * Posts the comment and ignores both the result and any error.
     */
    private void addOrderComment(Integer orderId, NewOrderComment comment) {
        String data = new Gson().toJson(comment);
        mAddOrderCommentTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(
                getString(R.string.api_add_order_comment), orderId), data, new TaskListener() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(String error) {
            }
        });
        mAddOrderCommentTask.execute();
    }

    /**
     * Zero is rejected after the dialog has already been closed. A serial or batch from the dialog
     * is kept only when the line logs it and the value is non-empty, and it must match any fixed
     * value the line carries. A missing detail then makes sendPickUpdate open a new dialog, since
     * the reference was cleared above.
     */
    @Override
    public void Confirm(final PickingBreakdown pb, Integer qty, final String serial, final String batch) {
        m_ManualPickDialog.dismiss();
        m_ManualPickDialog = null;

        if (qty == 0 ) {
            scanningPromptFragment.displayError("Cannot Confirm Qty of Zero!");
            return;
        }

        PICKING_ITEM = pb;
        SERIAL_NO = null;
        BATCH_NO = null;

        if(pb.LogSerialOutbound && serial != null && !serial.isEmpty()) {
            if (PICKING_ITEM.SerialNo != null && !PICKING_ITEM.SerialNo.isEmpty()) {
                if (!PICKING_ITEM.SerialNo.equals(serial)) {
                    scanningPromptFragment.displayError("SerialNo:" + serial + " does not match :" + PICKING_ITEM.SerialNo);
                    return;
                }
            }
            SERIAL_NO = serial;
        }
        if(pb.LogBatchOutbound && batch != null && !batch.isEmpty()) {
            if (PICKING_ITEM.BatchNo != null && !PICKING_ITEM.BatchNo.isEmpty()) {
                if (!PICKING_ITEM.BatchNo.equals(batch)) {
                    scanningPromptFragment.displayError("BatchNo:" + batch + " does not match :" + PICKING_ITEM.BatchNo);
                    return;
                }
            }
            BATCH_NO = batch;
        }

        PICKING_QTY = qty;
        LAST_SCANNED_BARCODE = "";
        sendPickUpdate(true, pb, PICKING_QTY);
    }

    /**
     * Closes the manual dialog if one is open and drops any pending serial or batch request by
     * going back to product scanning.
     */
    @Override
    public void Cancel() {
        if (m_ManualPickDialog != null) {
            m_ManualPickDialog.dismiss();
            m_ManualPickDialog = null;
        }
        STAGE = PickingStage.SCAN_PRODUCT;
        scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_product_prompt));
    }

    /**
     * Ends picking with the server's message shown on the full-screen message screen.
     */
    @Override
    public void Complete(ToolkitResult result) {
        finishPickingOrder(result.Message);
    }

    @Override
    public boolean hasSkippedItem() {
        return hasSkippedItem;
    }

    @Override
    public boolean isComplete() {
        return pickingComplete;
    }



    /**
     * Only the serial and batch stages show a prompt. Any other stage is set without one.
     */
    @Override
    public void SetStage(PickingStage stage) {
        STAGE = stage;
        switch (STAGE)
        {
            case SCAN_SERIAL:
                scanningPromptFragment.displaySuccess("Please Scan Serial Number",m_VOICE.booleanValue());
                break;
            case SCAN_BATCHNO:
                scanningPromptFragment.displaySuccess("Please Scan Batch Code",m_VOICE.booleanValue());
                break;
        }
    }

    /**
     * The null check keeps a second parcels dialog from opening. The dialog starts from the
     * breakdown's current NumberOfParcels.
     */
    @Override
    public void Show() {

        if (m_NumberOfParcelsDialog == null) {
            m_NumberOfParcelsDialog = new NumberOfParcelsDialog();

            m_NumberOfParcelsDialog.setQuantity(breakdown.NumberOfParcels);
            m_NumberOfParcelsDialog.setListener(this);
            m_NumberOfParcelsDialog.show(getFragmentManager(), "NumberOfParcelsDialog");
        }
    }

    /**
     * The new count is sent as a GET parameter to the order's update endpoint, using ApiManager's
     * key. The local NumberOfParcels changes only when the server reports Success, and the dialog
     * is closed on every outcome.
     */
    @Override
    public void ConfirmNumberOfParcels(final Integer NumberOfParcels) {
        Log.d(TAG,"Number Of Parcels:"+NumberOfParcels);
        mChangeNumberOfParcelsTask = new APITask(this, APITask.ApiMethod.GET, ApiManager.getInstance().getAPIKey(),
                String.format(getString(R.string.api_order_update_number_of_parcels), breakdown.ID),
                new TaskListener() {
                    @Override
                    public void onSuccess(String result) {
                        ToolkitResult toolkitResult = new Gson().fromJson(result, ToolkitResult.class);
                        if (toolkitResult.Success)
                        {
                            breakdown.NumberOfParcels = NumberOfParcels;
                            scanningPromptFragment.displaySuccess(toolkitResult.Message);
                        }
                        else {
                            scanningPromptFragment.displayError(toolkitResult.Message);
                        }
                        CancelNumberOfParcels();
                    }

                    @Override
                    public void onError(String error) {
                        scanningPromptFragment.displayError(error);
                        CancelNumberOfParcels();
                    }
                }
        );
        mChangeNumberOfParcelsTask.addParams("NumberOfParcels",NumberOfParcels.toString());
        mChangeNumberOfParcelsTask.execute((Void) null);

    }

    /**
     * Used both by the dialog's cancel and after a parcels request finishes. The field is cleared
     * so that Show can open a new dialog later.
     */
    @Override
    public void CancelNumberOfParcels() {
        if (m_NumberOfParcelsDialog != null) {
            m_NumberOfParcelsDialog.dismiss();
            m_NumberOfParcelsDialog = null;
        }
    }
}
