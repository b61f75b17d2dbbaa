/*
 * Runs the scanner-driven putaway screen for one ASN. It downloads the ASN named in the launching
 * intent, builds the tabbed pager from it, and then steps through the PickingStage held in Stage:
 * scan a location (or a pallet when pallet putaway is on), scan a product, carton or SSCC, collect
 * any batch, serial or expiry the item needs, and post one allocation per item to the receive
 * endpoint. The location, item, quantity and detail fields are shared between the scan handlers,
 * the manual-receive dialog callbacks and the API callbacks. Products can only be received after
 * the ASN has loaded and a location or pallet has been set.
 */
package com.eldatia.mintsoftwms;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.eldatia.mintsoftwms.adapters.ASNFlexiViewPagerAdapter;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ASNActionFragment;
import com.eldatia.mintsoftwms.fragment.ManualReceiveDialog;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.fragment.SuggestedLocationDialog;
import com.eldatia.mintsoftwms.gs1utils.ApplicationIdentifier;
import com.eldatia.mintsoftwms.gs1utils.ElementStrings;
import com.eldatia.mintsoftwms.listeners.ASNActionListener;
import com.eldatia.mintsoftwms.oms.CartonBarcode;
import com.eldatia.mintsoftwms.oms.Location;
import com.eldatia.mintsoftwms.oms.LocationContents.MobileStorageItem;
import com.eldatia.mintsoftwms.oms.PickingStage;
import com.eldatia.mintsoftwms.oms.SuggestedLocation;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.oms.asn.ASN;
import com.eldatia.mintsoftwms.oms.asn.ASNItem;
import com.eldatia.mintsoftwms.oms.asn.ASNItemAllocation;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Scans reach handleBarcode, which dispatches on Stage. The pager pages and dialogs call back
 * through the ASNActionListener, ManualReceiveListener and ASNActionPageListener methods, and
 * every route that receives stock ends in addItem.
 */
public class ASNFlexiPutawayActivity
        extends ScannerActivityBase
        implements ASNActionListener,
        ManualReceiveDialog.ManualReceiveListener,
        ASNActionFragment.ASNActionPageListener
{
    private Toolbar toolbar;

    private ViewPager2 viewPager;
    private ASNFlexiViewPagerAdapter adapter;

    /**
     * Taken from the downloaded ASN and sent with location and pallet lookups, so it is null until
     * downloadASN succeeds.
     */
    private Integer WAREHOUSE_ID;
    private final String TAG = "ASNFlexiPutawayActivity";

    /**
     * Zero acts as the "no location" value, both for LOCATION_ID and for a lookup result whose ID
     * means the barcode matched nothing.
     */
    private final Integer SEARCH_STATE = 0;

    /**
     * Each task field holds only the most recently started request of its kind; starting a new one
     * replaces the reference.
     */
    private APITask mASNGetTask;
    private APITask mLocationLookupTask;
    private APITask mReceiveTask;
    private APITask mStorageItemLookupTask;
    private SuggestedLocationDialog mSuggestedDialog;
    private APITask mSuggestedLocationTask;
    private FloatingActionButton m_NextLocationButton;
    /**
     * True while a scan is being handled as an SSCC. In that state addItem does not open the
     * manual dialog for missing details; it counts the item instead, and the receive callback
     * skips its own refresh.
     */
    private boolean mSSCCScan;
    /**
     * Counts SSCC items skipped for missing serial, batch or expiry during one SSCC scan.
     * refreshScreen sets it back to zero.
     */
    private int mMissingAttributeCount;
    /**
     * When set, a barcode that is not a location is looked up as a pallet, and prompts mention
     * pallets and SSCCs.
     */
    private boolean mUsePalletPutaway;

    private Boolean m_VOICE = false;
    private ASN ASN;
    private Integer ASN_ID;
    private ASNItem ASN_ITEM;
    /**
     * Both manual-receive paths treat 0 as "no location chosen yet" and refuse to receive.
     */
    private Integer LOCATION_ID = SEARCH_STATE;
    private String LOCATION_NAME = "";

    /**
     * Quantity sent in the next allocation: 1 for a plain product scan, the carton's Quantity for
     * a carton barcode, QuantityExpected for each SSCC item, or the value from the dialog.
     */
    private Integer ASN_ITEM_QTY = 1;
    private String EXPIRY_DATE = null;
    private String BATCH_NO = null;
    private String SERIAL_NO = null;
    /**
     * Null until a pallet is scanned; it is sent as the allocation's StorageItemId and checked by
     * ManualReceive as an alternative to a location.
     */
    private Integer STORAGE_ITEM_ID;

    private ManualReceiveDialog m_ManualReceiveDialog;
    /**
     * Current step of the scan workflow; handleBarcode reads it to decide what a scanned barcode
     * means.
     */
    private PickingStage Stage = PickingStage.SCAN_LOCATION;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setOwner(TAG);
        setContentView(R.layout.activity_asn_flexi_putaway);
        setTitle(getResources().getString(R.string.title_activity_asn_putaway));

        // Read once at creation, so a change to the setting takes effect only when the screen is
        // opened again.
        mUsePalletPutaway = ApiManager.getInstance().EditStorageMedia();

        scanningPromptFragment = (ScanningPromptFragment)getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);
        m_VOICE = sharedPreferences.getBoolean(getString(R.string.voice_asn_pref_key), false);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        m_NextLocationButton = (FloatingActionButton) findViewById(R.id.asn_flexi_next_location_button);

        m_NextLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLocationChange();
            }
        });

        Intent intent = getIntent();

        // A missing extra makes Integer.parseInt(null) throw NumberFormatException, which lands in
        // the catch and shows the error screen instead of the putaway screen.
        try {
            ASN_ID = Integer.parseInt( intent.getStringExtra(getString(R.string.asn_id_tag)));
            downloadASN();
        }
        catch (Exception e){
            handleError("Unable to retrieve ASN ID");
        }

    }

    /**
     * Closes this screen and shows the message full screen. The ASN cannot be worked without a
     * successful download, so there is nothing to return to.
     */
    protected void handleError(String message) {
        Intent intent = new Intent(this, FullScreenMessageActivity.class);

        intent.putExtra(
                getString(R.string.message_text_key),
                message);

        finish();
        startActivity(intent);
    }

    /**
     * Handles the downloading of the ASN once the ASN ID has been sent by the initial activity opening this up.
     */
    public void downloadASN()
    {
        // The ASN ID is formatted into the endpoint string. On success the whole screen is set up
        // from the response, and on failure the screen is replaced by an error message.
        mASNGetTask = new APITask(this,
                APITask.ApiMethod.GET,
                getAPIKey(),
                String.format(getString(R.string.api_mobile_asn_get),
                        ASN_ID),
                new TaskListener() {
                    @Override
                    public void onSuccess(String result) {
                        // The parsed ASN is kept as the single model that the pager, product
                        // matching and local received counts all work from.
                        ASN = new Gson().fromJson(result, ASN.class);
                        WAREHOUSE_ID = ASN.WarehouseId;

                        String title = "ASN:" + ASN.ID;
                        if (ASN.POReference != null)
                            title += " PO:" + ASN.POReference;
                        toolbar.setTitle(title);

                        // The pager is built only here, after the ASN exists. refreshScreen
                        // depends on viewPager being set by this call.
                        handleTabs();

                        if (mUsePalletPutaway)
                            scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_location_or_pallet_prompt), m_VOICE);
                        else
                            scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_location_prompt), m_VOICE);

                    }

                    @Override
                    public void onError(String errorString) {
                        handleError(getString(R.string.asn_putaway_unable_communicate_msg));
                    }
                });
        mASNGetTask.execute();
    }


    /**
     * Called through Complete when the Actions page finishes the ASN. The message screen carries a
     * button that opens ASNListActivity, given by class name, with the start-picking text.
     */
    public void finishASN(String message)
    {
        Intent intent = new Intent(this, FullScreenMessageActivity.class);

        intent.putExtra(
                getString(R.string.message_text_key),
                message);
        // The target activity is passed as a fully qualified class name string, so renaming that
        // class requires changing this text too.
        intent.putExtra(
                getString(R.string.button_activity_key),
                "com.eldatia.mintsoftwms.ASNListActivity");
        intent.putExtra(
                getString(R.string.button_text_key),
                getString(R.string.start_asn_picking_message));

        finish();
        startActivity(intent);
    }


    /**
     * Accepts a location from a lookup, a verified suggestion or a dialog choice. The button tint
     * shows the state: yellow while a suggested location waits for a confirming scan, green once
     * products can be scanned.
     */
    public void handleLocationResult(Location location, Boolean suggested)
    {
        Log.i(TAG, String.format("Setting LOCATION_ID: %d", LOCATION_ID));
        LOCATION_ID = location.ID;
        LOCATION_NAME = location.LocationName;
        toolbar.setTitle("Location:" + location.LocationName);

        // A suggested location is not trusted until it is scanned; the VERIFY_LOCATION branch of
        // handleBarcode compares the scan and calls back here with suggested false.
        if (suggested) {
            scanningPromptFragment.displaySuccess("Scan Location To Confirm...", m_VOICE);
            Stage = PickingStage.VERIFY_LOCATION;
            m_NextLocationButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.yellow_400)));
        }
        else {
            scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_product_prompt), m_VOICE);
            Stage = PickingStage.SCAN_PRODUCT;
            m_NextLocationButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.green_400)));
        }

    }

    /**
     * Bound to the floating button, so the operator can drop the current location or pallet at any
     * step.
     */
    public void onLocationChange()
    {
        resetLocationDetails();
    }


    /**
     * Returns to the first step with a red button. STORAGE_ITEM_ID is cleared only in pallet mode;
     * without pallet putaway it is never set by a scan.
     */
    public void resetLocationDetails()
    {
        if(mUsePalletPutaway) {
            scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_location_or_pallet_prompt), m_VOICE);
            STORAGE_ITEM_ID = 0;
        } 
        else {
            scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_location_prompt), m_VOICE);
        }
        // Zero makes ManualReceive and Confirm refuse to receive until a new location is scanned.
        LOCATION_ID = 0;
        LOCATION_NAME = "";
        Stage = PickingStage.SCAN_LOCATION;
        toolbar.setTitle("Location:");
        m_NextLocationButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.red_400)));
    }

    /**
     * Sends one allocation for ASN_ITEM at LOCATION_ID, or asks for missing details first.
     * allExtraDetailsSupplied may move Stage to a detail-scan step. Each detail scan calls back
     * here, so a product needing a serial and a batch goes: call, serial prompt, serial scan,
     * call, batch prompt, batch scan, call, send.
     */
    public void addItem(){
        // Put back when an SSCC scan skips this item, so no detail scan is left waiting.
        PickingStage stage = Stage;

        //Check the Required extra labels have been scanned
        if (allExtraDetailsSupplied())
        {
            //If a Dialog was used to Enter the Quantity to be received
            if (m_ManualReceiveDialog != null)
            {
                m_ManualReceiveDialog.dismiss();
                ASN_ITEM_QTY = this.m_ManualReceiveDialog.getPickingQty();
                m_ManualReceiveDialog = null;
            }

            // Batch, serial and expiry go into the allocation only when the item's Log flag asks
            // for them. Values parsed from a GS1 barcode for an item without the flag are dropped.
            ASNItemAllocation allocation = new ASNItemAllocation();
            allocation.ASNItemId = ASN_ITEM.ID;
            allocation.LocationId = LOCATION_ID;
            allocation.Quantity = ASN_ITEM_QTY;
            // The Gson body is a one-element list, e.g. an allocation of item 7, location 12,
            // quantity 6 sent as a JSON array holding that single object.
            allocation.StorageItemId = STORAGE_ITEM_ID;

            if (ASN_ITEM.LogBatchInbound)
                allocation.BatchNo = BATCH_NO;

            if (ASN_ITEM.LogSerialInbound)
                allocation.SerialNo = SERIAL_NO;

            if (ASN_ITEM.LogExpiryInbound)
                allocation.ExpiryDate = EXPIRY_DATE;

            // The local count is raised before sending, so a rebuilt pager from ASN shows the new
            // total. A failed receive takes it back off.
            ASN_ITEM.QuantityReceieved += ASN_ITEM_QTY;
            // The callbacks may run after ASN_ITEM and ASN_ITEM_QTY have been replaced by another
            // scan, so the item and quantity to roll back are captured here.
            final ASNItem receivedItem = ASN_ITEM;
            final Integer receivedQty = ASN_ITEM_QTY;

            List<ASNItemAllocation> allocations = new ArrayList<>();
            allocations.add(allocation);
            String data = new Gson().toJson(allocations);

            mReceiveTask = new APITask(this,
                    APITask.ApiMethod.POST,
                    getAPIKey(),
                    String.format(getString(R.string.api_asn_receive), ASN_ID),
                    data,
                    new TaskListener() {
                        @Override
                        public void onSuccess(String result) {
                        Log.d(TAG, "ASN Receive Response:" + result);
                        ToolkitResult toolkitResult = new Gson().fromJson(result, ToolkitResult.class);
                        // Both outcomes put Stage back to SCAN_PRODUCT, so the same location stays
                        // active for the next product.
                        if (toolkitResult.Success)
                        {
                            Stage = PickingStage.SCAN_PRODUCT;

                            if (mUsePalletPutaway)
                                scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_product_sscc_or_location_prompt), m_VOICE);
                            else
                                scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_product_select_new_location_prompt), m_VOICE);

                            // During an SSCC scan several receives are sent in a row and
                            // handleProductOrSSCCScan rebuilds the pager once after its loop.
                            if (!mSSCCScan)
                                refreshScreen();
                        }
                        else
                        {
                            Stage = PickingStage.SCAN_PRODUCT;
                            // Rolls back the increment made before sending. For example, a
                            // received count of 4 raised to 10 for a quantity of 6 returns to 4,
                            // and the pager is rebuilt to show it.
                            receivedItem.QuantityReceieved -= receivedQty;
                            refreshScreen();
                            if(toolkitResult.Message != null)
                                Toast.makeText(getApplicationContext(), toolkitResult.Message, Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getApplicationContext(), toolkitResult.WarningMessage, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(String errorString) {
                        Stage = PickingStage.SCAN_PRODUCT;
                        receivedItem.QuantityReceieved -= receivedQty;
                        refreshScreen();
                        scanningPromptFragment.displayError(errorString, m_VOICE);
                    }
                });
            mReceiveTask.execute();

            // While in this stage handleBarcode rejects every scan, until a callback moves Stage
            // back to SCAN_PRODUCT.
            Stage = PickingStage.AWAITING_API_RESPONSE;
        }
        else {
            // An SSCC scan receives many items at once, so an item missing details is counted and
            // skipped. The stage saved at entry is put back so the next SSCC item is not left in a
            // detail-scan step.
            if (mSSCCScan) {
                mMissingAttributeCount++;
                Stage = stage;
                return;
            }

            // Only one dialog is opened. If it is already showing, the detail-scan branches of
            // handleBarcode pass later scans into it.
            if (m_ManualReceiveDialog == null) {
                m_ManualReceiveDialog = new ManualReceiveDialog();
                m_ManualReceiveDialog.setASNItem(ASN_ITEM);
                m_ManualReceiveDialog.setListener(this);
                m_ManualReceiveDialog.setQuantity(ASN_ITEM_QTY);
                m_ManualReceiveDialog.show(getFragmentManager(), "ManualReceiveDialog");
            }
        }
    }

    @Override
    public void handleBarcode(String barcode, Integer barcodeType)
    {
        // Every scan is routed by the current Stage. The same barcode text can mean a location, a
        // product, a detail value or a location check, depending on the step.
        switch (Stage) // No point in running i.e parsing code and looping over data to find products when we're waiting on acceptance of a product quantity
        {
            case AWAITING_API_RESPONSE:
                scanningPromptFragment.displayError("Awaiting API Response...");
                break;
            case SCAN_LOCATION: // Default state always scanning location
                lookupLocation(barcode);
                break;
            case SCAN_PRODUCT:
                handleProductOrSSCCScan(barcode);
                break;
            case SCAN_BATCHNO:
                BATCH_NO = barcode;
                if (m_ManualReceiveDialog != null) {
                    this.m_ManualReceiveDialog.setBatchNo(barcode);
                }
                addItem();
                break;
            case SCAN_SERIAL:
                SERIAL_NO = barcode;
                if (m_ManualReceiveDialog != null) {
                    this.m_ManualReceiveDialog.setSerialNo(barcode);
                }
                addItem();
                break;
            case SCAN_EXPIRY_DATE:
                // A date such as 2027-06-30, the form the receive dialog sends. Parsing only
                // decides acceptance; the raw barcode text is what gets stored. On failure Stage
                // stays here for another scan.
                SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    mSdf.parse(barcode);
                } catch (ParseException e) {
                    Log.e(TAG, "Unable to parse Date from Barcode:" + barcode);
                    scanningPromptFragment.displayError("Invalid Date Format cannot parse!");
                    break;
                }
                EXPIRY_DATE = barcode;
                addItem();
                break;
            case VERIFY_LOCATION:
                // The check passes if the scan equals the numeric location ID or the location
                // name, ignoring case. For location 15 named "A-01", scanning "15" or "a-01"
                // confirms it.
                if (!barcode.toLowerCase().equals(LOCATION_ID.toString()) && !barcode.toLowerCase().equals(LOCATION_NAME.toLowerCase())) {
                    scanningPromptFragment.displayError("Location:" + barcode + " does not match:" + LOCATION_NAME);
                }
                else {
                    Location LOCATION_DTO = new Location();
                    LOCATION_DTO.LocationName = LOCATION_NAME;
                    LOCATION_DTO.ID = LOCATION_ID;
                    handleLocationResult(LOCATION_DTO, false);
                }
                break;
        }

    }


    /**
     * Checks serial, then batch, then expiry, and stops at the first missing one required by
     * ASN_ITEM. As a side effect it sets Stage and the prompt for that value, so callers only need
     * the boolean. An empty string counts as missing.
     */
    public Boolean allExtraDetailsSupplied(){
        if(ASN_ITEM.LogSerialInbound && (SERIAL_NO == null || SERIAL_NO.isEmpty()))
        {
            Stage = PickingStage.SCAN_SERIAL;
            scanningPromptFragment.displaySuccess("Please Scan Serial Number", m_VOICE);
            return false;
        }
        else if(ASN_ITEM.LogBatchInbound && (BATCH_NO == null || BATCH_NO.isEmpty()))
        {
            Stage = PickingStage.SCAN_BATCHNO;
            scanningPromptFragment.displaySuccess("Please Scan Batch Code", m_VOICE);
            return false;
        }
        else if(ASN_ITEM.LogExpiryInbound && (EXPIRY_DATE == null || EXPIRY_DATE.isEmpty()))
        {
            Stage = PickingStage.SCAN_EXPIRY_DATE;
            scanningPromptFragment.displaySuccess("Select Expiry Date", m_VOICE);
            return false;
        }
        return true;
    }

    /**
     * Builds a new adapter from ASN so the tabs show the current local QuantityReceieved values.
     * It also clears the SSCC missing-detail count, so any message using that count must be shown
     * before this call.
     */
    private void refreshScreen() {

        mMissingAttributeCount = 0;
        adapter = new ASNFlexiViewPagerAdapter(this, ASN, scanningPromptFragment, this, this::Complete);
        viewPager.setAdapter(adapter);
    }


    /**
     * Sets up the pager and its tabs. Complete is passed in as the callback the pages use when the
     * ASN is finished.
     */
    private void handleTabs(){
        adapter = new ASNFlexiViewPagerAdapter(this, ASN, scanningPromptFragment, this, this::Complete);

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                Log.d(TAG, "Changing Page");
            }
        });

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Tabs are named by position: 0 is items not received, 1 is received items, and any later
        // position is the actions page.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                if(position == 0) {
                    tab.setText("Not Received");
                }
                else if(position == 1) {
                    tab.setText("Received ");
                }
                else {
                    tab.setText("Actions ");
                }
            }
        }).attach();
    }

    /**
     * Opened from a pager item. Either a location or a pallet must be active. The dialog's answer
     * comes back through Confirm or Cancel.
     */
    @Override
    public void ManualReceive(ASNItem item) {

        // LOCATION_ID is an Integer and is unboxed here; it starts at 0 rather than null, so the
        // comparison does not start out null.
        if (LOCATION_ID == 0 && (STORAGE_ITEM_ID == null || STORAGE_ITEM_ID == 0)) {
            scanningPromptFragment.displayError("Location must be selected first!");
            return;
        }

        ASN_ITEM = item;
        m_ManualReceiveDialog = new ManualReceiveDialog();
        m_ManualReceiveDialog.setASNItem(ASN_ITEM);
        m_ManualReceiveDialog.setListener(this);
        m_ManualReceiveDialog.show(getFragmentManager(), "ManualReceiveDialog");
    }

    /**
     * Asks the server for locations for this item's product in the ASN's warehouse and offers them
     * in a dialog. A chosen location still needs a confirming scan.
     */
    @Override
    public void SuggestLocations(ASNItem item) {
        mSuggestedLocationTask = new APITask(this,
                APITask.ApiMethod.GET,
                getAPIKey(),
                getString(R.string.api_suggested_locations),
                new TaskListener() {
                    @Override
                    public void onSuccess(String result) {

                        //Handle the returned suggested locations
                        List<SuggestedLocation> mSuggestedLocations = Arrays.asList(new Gson().fromJson(result, SuggestedLocation[].class));

                        // An empty result opens no dialog and leaves the current stage unchanged.
                        if (mSuggestedLocations.size() != 0)
                        {
                            for (SuggestedLocation sl : mSuggestedLocations)
                            {
                                Log.d(TAG, "Suggested Location:" + sl.LocationName);
                            }

                            mSuggestedDialog = new SuggestedLocationDialog();
                            mSuggestedDialog.setSuggestedLocations(mSuggestedLocations);
                            mSuggestedDialog.setListener(new SuggestedLocationDialog.SuggestedLocationSelectListener() {
                                public void selected(SuggestedLocation location) {

                                    Location LOCATION_DTO = new Location();
                                    LOCATION_DTO.LocationName = location.LocationName;
                                    LOCATION_DTO.ID = location.LocationId;
                                    LOCATION_DTO.WarehouseId = location.WarehouseId;
                                    // Passing true sends the choice to VERIFY_LOCATION rather than
                                    // straight to product scanning.
                                    handleLocationResult(LOCATION_DTO, true);
                                }

                                public void cancelled() {
                                    resetLocationDetails();
                                }
                            });
                            mSuggestedDialog.show(getFragmentManager(), "LocationDialog");
                        }
                    }

                    @Override
                    public void onError(String errorString) {
                    }
                });
        // The product and warehouse are sent as request parameters, and ASN.WarehouseId needs the
        // ASN to be downloaded already.
        mSuggestedLocationTask.addParams("ProductId", item.ProductId.toString());
        mSuggestedLocationTask.addParams("WarehouseId", ASN.WarehouseId.toString());
        mSuggestedLocationTask.execute();
    }

    /**
     * Receives the dialog's quantity and details. The dialog field must be set when this runs,
     * because it is dismissed without a null check. Clearing mSSCCScan lets addItem open the
     * dialog again if details are still missing.
     */
    @Override
    public void Confirm(ASNItem item, Integer qty, String batchNo, String SerialNo, String expiryDate) {
        m_ManualReceiveDialog.dismiss();
        m_ManualReceiveDialog = null;
        mSSCCScan = false;

        // The dialog is already closed at this point, so a rejected quantity of zero needs a new
        // manual receive.
        if (qty == 0){
            scanningPromptFragment.displayError("Cannot Confirm Qty of Zero!");
            return;
        }

        // Unlike ManualReceive, this accepts only a location ID. A pallet scan also sets
        // LOCATION_ID from the storage item, so a pallet passes when its location ID is not zero.
        if (LOCATION_ID == 0) {
            scanningPromptFragment.displayError("Location must be selected first!");
            return;
        }

        ASN_ITEM = item;
        ASN_ITEM_QTY = qty;
        BATCH_NO = batchNo;
        SERIAL_NO = SerialNo;
        EXPIRY_DATE = expiryDate;
        addItem();
    }

    @Override
    public void Complete(ToolkitResult result) {
        finishASN(result.Message);
    }


    /**
     * Leaves the location in place and returns to product scanning.
     */
    @Override
    public void Cancel() {
        if (m_ManualReceiveDialog != null)
        {
            m_ManualReceiveDialog.dismiss();
            m_ManualReceiveDialog = null;
        }

        Stage = PickingStage.SCAN_PRODUCT;
        if (mUsePalletPutaway)
            scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_product_or_sscc_prompt), m_VOICE);
        else
            scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_product_prompt), m_VOICE);

    }

    /**
     * Lets a page switch the scan step directly. Only serial and batch steps show a prompt here;
     * any other stage is set without changing the prompt.
     */
    @Override
    public void SetMode(PickingStage stage) {
        Stage = stage;

        switch (Stage)
        {
            case SCAN_SERIAL:
                scanningPromptFragment.displaySuccess(
                        "Please Scan Serial Number", m_VOICE);
                break;
            case SCAN_BATCHNO:
                scanningPromptFragment.displaySuccess(
                        "Please Scan Batch Code", m_VOICE);
                break;
        }
    }

    /**
     * Looks up the barcode as a location in the current warehouse. A result whose ID equals
     * SEARCH_STATE means no match, and pallet mode then retries the same barcode as a pallet.
     */
    private void lookupLocation(String barcode)
    {
        mLocationLookupTask = new APITask(this,
                APITask.ApiMethod.GET,
                getAPIKey(),
                String.format(getString(R.string.api_location_LookupId), WAREHOUSE_ID),
                new TaskListener() {
                    @Override
                    public void onSuccess(String result) {
                        Location LOCATION_DTO = new Gson().fromJson(result, Location.class);
                        // equals is used because both sides are Integer objects; a null ID in the
                        // response would throw here.
                        if (LOCATION_DTO.ID.equals(SEARCH_STATE))
                        {
                            if(mUsePalletPutaway)
                                lookupStorageItem(barcode);
                            else {
                                //Unable to find location from barcode
                                Log.i(TAG, "Unable to find location from Location Barcode: " + barcode);
                                scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location), m_VOICE);
                            }
                        }
                        else {
                            handleLocationResult(LOCATION_DTO, false);
                        }
                    }

                    @Override
                    public void onError(String errorString) {
                        //Location not found from barcode
                        scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_barcode), m_VOICE);
                    }
                });
        mLocationLookupTask.addParams("Location", barcode);
        mLocationLookupTask.execute();
    }

    /**
     * Accepts the code only if it names a pallet. The pallet's own location then becomes
     * LOCATION_ID, so receives made against the pallet also carry a location.
     */
    private void lookupStorageItem(String storageItemCode)
    {
        mStorageItemLookupTask = new APITask(this,
                APITask.ApiMethod.GET,
                getAPIKey(),
                getString(R.string.api_storage_item_lookup_code),
                new TaskListener() {
                    @Override
                    public void onSuccess(String result) {

                        MobileStorageItem storageItem = new Gson().fromJson(result, MobileStorageItem.class);
                        // A null body or a storage item ID of 0 is treated as not found.
                        if (storageItem == null || storageItem.getStorageItemId() == 0) {
                            //Unable to find storage item from barcode
                            scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location_or_pallet), m_VOICE);
                            return;
                        }

                        if (!storageItem.isPallet()) {
                            //Not a pallet result
                            scanningPromptFragment.displayError("Scanned barcode is not a pallet!");
                            return;
                        }

                        if(mUsePalletPutaway)
                            scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_product_or_sscc_prompt), m_VOICE);
                        else
                            scanningPromptFragment.displaySuccess(getString(R.string.asn_putaway_scanning_product_prompt), m_VOICE);

                        // Sets the same state handleLocationResult would, but the title shows the
                        // pallet code instead of a location name.
                        STORAGE_ITEM_ID = storageItem.getStorageItemId();
                        LOCATION_ID = storageItem.getLocationId();
                        Stage = PickingStage.SCAN_PRODUCT;
                        m_NextLocationButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ASNFlexiPutawayActivity.this, R.color.green_400)));
                        toolbar.setTitle("Pallet: " + storageItem.getStorageItemCode());
                    }
                    @Override
                    public void onError(String errorString) {
                        //Storage item not found from barcode
                        scanningPromptFragment.displayError(getString(R.string.scanning_incorrect_location_or_pallet), m_VOICE);
                    }
                });
        mStorageItemLookupTask.addParams("storageItemCode", storageItemCode);
        mStorageItemLookupTask.addParams("warehouseId", String.valueOf(WAREHOUSE_ID));
        mStorageItemLookupTask.execute();
    }

    /**
     * Matches a scan to an ASN item. It clears the previous item's quantity and details first, so
     * values from an earlier scan never carry over. If nothing matches, ASN_ITEM stays null and an
     * error is shown.
     */
    private void handleProductOrSSCCScan(String scanned)
    {
        ASN_ITEM = null;
        ASN_ITEM_QTY = 0;
        BATCH_NO = null;
        EXPIRY_DATE = null;
        SERIAL_NO = null;

        // Items are tried in ASN order, and the first product or carton match wins. If an earlier
        // item's SSCC matches, a later item whose product code matches is not reached.
        for (ASNItem item : ASN.Items)
        {
            //Determine if the barcode is an SSCC or Gtin
            ElementStrings.ParseResult barcode_fields = ElementStrings.parse(scanned);

            String sscc = "";
            String foundGTIN = "";

            // If the scan parses as GS1 element strings, its batch, lot, serial and expiry
            // overwrite the cleared fields and are used for whichever item matches. If it does not
            // parse, sscc and foundGTIN stay empty and only raw-text matches apply.
            if (!barcode_fields.isEmpty())
            {
                sscc = barcode_fields.getString(ApplicationIdentifier.SSCC);
                foundGTIN = barcode_fields.getString(ApplicationIdentifier.GTIN);
                BATCH_NO = barcode_fields.getString(ApplicationIdentifier.BATCH_OR_LOT_NUMBER);
                SERIAL_NO = barcode_fields.getString(ApplicationIdentifier.SERIAL_NUMBER);
                EXPIRY_DATE =  barcode_fields.getString(ApplicationIdentifier.EXPIRATION_DATE);
            }


            //Found by standard product barcode
            if ((item.EAN != null && (item.EAN.equals(scanned) || (foundGTIN != null && !foundGTIN.isEmpty() && item.EAN.equals(foundGTIN)))) ||
                (item.UPC != null && (item.UPC.equals(scanned) || (foundGTIN != null && !foundGTIN.isEmpty() && item.UPC.equals(foundGTIN)))) ||
                (item.SKU != null && item.SKU.equalsIgnoreCase(scanned)) ||
                (item.ProductId.toString().equals(scanned)))
            {
                // Match order is EAN or UPC (raw text or parsed GTIN), then SKU ignoring case,
                // then the numeric ProductId as text. For example, "abc123" matches SKU "ABC123"
                // and receives a quantity of 1.
                ASN_ITEM = item;
                ASN_ITEM_QTY = 1;
                mSSCCScan = false;
                break;
            }
            //Check if the product has a carton barcode associated with it. This takes priority over SSCC barcode
            else if(item.CartonBarcodes != null && !item.CartonBarcodes.isEmpty())
            {
                // Carton barcodes compare ignoring case. A matching carton receives its Quantity
                // in one allocation, e.g. a carton of 12 sets ASN_ITEM_QTY to 12.
                for (CartonBarcode barcode : item.CartonBarcodes)
                {
                    if(barcode.Barcode != null && barcode.Barcode.toLowerCase().equals(scanned.toLowerCase())) {
                        ASN_ITEM = item;
                        ASN_ITEM_QTY = barcode.Quantity;
                        mSSCCScan = false;
                        break;
                    }
                }

                if (ASN_ITEM != null){
                    break;
                }
            }
            //Fallback to SSCC item is found via barcode (also for an item whose carton barcodes did not match)
            if (itemSsccMatchesBarcode(item.SSCCNumber, scanned, sscc))
            {
                // Reached only when this item matched neither a product code nor a carton. Every
                // item sharing the SSCC is then received at its full QuantityExpected through
                // addItem.
                mSSCCScan = true;

                //Loop through whole ASN to find any other products with the same SSCC
                for(ASNItem sameSSCCItem : ASN.Items)
                {
                    if (itemSsccMatchesBarcode(sameSSCCItem.SSCCNumber, scanned, sscc))
                    {
                        ASN_ITEM = sameSSCCItem;
                        // For each item sharing the SSCC, addItem either sends its allocation or
                        // counts it as missing details. It does not prompt, because mSSCCScan is
                        // already true.
                        ASN_ITEM_QTY = sameSSCCItem.QuantityExpected;
                        addItem();
                    }
                }
                // The count must be read before refreshScreen, which resets it to zero.
                if (mMissingAttributeCount > 0)
                {
                    scanningPromptFragment.displayError(mMissingAttributeCount + " products were missing serial, batch, or expiry info. Please manually book in.");
                }

                //Rebuild the view pager with the updated quantities
                refreshScreen();

                break;
            }
        }

        // Reached when no item matched by product, carton or SSCC.
        if (ASN_ITEM == null){
            scanningPromptFragment.displayError("Item doesn't exist in ASN!", m_VOICE);
            return;
        }

        // A product or carton match is received here. An SSCC match has already sent its
        // allocations inside the loop.
        if (!mSSCCScan)
            addItem();
    }


    /**
     * True when the item has an SSCC and it equals either the raw scan or the SSCC parsed from GS1
     * data. Null or empty candidates never match, so an item with no SSCC is never picked by an
     * empty parse.
     */
    private boolean itemSsccMatchesBarcode(String itemSSCC, String barcode, String parsedSSCC)
    {
        if (itemSSCC != null)
        {
            if (barcode != null && !barcode.isEmpty() && itemSSCC.equals(barcode))
                return true;
            else if (parsedSSCC != null && !parsedSSCC.isEmpty() && itemSSCC.equals(parsedSSCC))
                return true;
        }

        return false;
    }
}
