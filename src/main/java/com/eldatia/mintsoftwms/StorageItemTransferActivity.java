/*
 * Lets a warehouse user scan cartons or pallets into a list and move all of them to one
 * destination in a single step. The mStage field decides how handleBarcode reads each scan. In
 * SCAN_STORAGE_ITEMS a scan is looked up as a storage item and added to mCurrentItems. After the
 * Destination button switches to SCAN_DESTINATION, a scan is tried first as a location and,
 * failing that, as a storage item used as a storage-media destination. The Transfer button sends
 * one PUT per listed item using the shared mDestinationName and mDestinationIsStorageMedia fields.
 * Each response marks its item and calls rebuildList, which relaunches the screen once every
 * listed item has succeeded.
 */
package com.eldatia.mintsoftwms;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.oms.Location;
import com.eldatia.mintsoftwms.oms.StorageItem;
import com.eldatia.mintsoftwms.oms.StorageItemMovement;
import com.eldatia.mintsoftwms.oms.StorageItemTransferItem;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

import java.util.ArrayList;

public class StorageItemTransferActivity extends ScannerActivityBase {
    final private String TAG = "StorgeItemTransferActivity";

    /**
     * SCAN_STORAGE_ITEMS means scans add items to the list, and SCAN_DESTINATION means the next
     * scan picks the destination. Each successful destination pick sets the stage back to
     * SCAN_STORAGE_ITEMS.
     */
    public enum StorageItemTransferStage{
        SCAN_STORAGE_ITEMS,
        SCAN_DESTINATION
    }

    /**
     * Starts in item scanning, which matches the "Scan a carton/pallet to move" prompt shown in
     * onCreate.
     */
    private StorageItemTransferStage mStage = StorageItemTransferStage.SCAN_STORAGE_ITEMS;
    private APITask mLocationLookupTask;
    private APITask mStorageItemLookupTask;
    private Button mTransferButton;
    private Button mDestinationButton;
    private String mDestinationName;
    private TextView mDestinationText;
    /**
     * Stays null until a destination is chosen. It becomes true only when the destination came
     * from the storage-item lookup, and false for a location or for UNASSIGNED. MoveStorageItem
     * copies it into every movement.
     */
    private Boolean mDestinationIsStorageMedia;
    /**
     * Holds the items scanned on this screen, kept unique by ID in LookupStorageItemCode. The
     * movement responses fill in each entry's submitted, success and error fields.
     */
    private ArrayList<StorageItemTransferItem> mCurrentItems;
    private LinearLayout locationsListView;
    private RelativeLayout emptyMessageLayout;
    /**
     * Each pass of the loop in MoveStorageItem overwrites this, so it only refers to the most
     * recently started movement.
     */
    private APITask mMovementTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwner(TAG);
        setContentView(R.layout.activity_storage_item_transfer);
        setTitle(getResources().getString(R.string.title_activity_storage_item_transfer));

        scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);

        // The voice flag comes from the transfer voice preference and is passed to most prompt
        // calls so the messages can be spoken.
        m_VOICE = sharedPreferences.getBoolean(getString(R.string.voice_transfer_pref_key), false);

        mTransferButton = (Button) findViewById(R.id.storage_item_transfer_transfer_button);
        mTransferButton.setOnClickListener(view -> {
            // Transfer is refused only when no destination name is set. The size of the item list
            // is not checked here.
            if ((mDestinationName == null || mDestinationName.isEmpty())) {
                scanningPromptFragment.displayError("Destination must be selected before transfer", m_VOICE);
            }
            else{
                MoveStorageItem();
            }
        });

        mDestinationButton = (Button) findViewById(R.id.storage_item_transfer_destination_button);
        mDestinationButton.setText("Destination");
        mDestinationButton.setOnClickListener(view -> {
            // The button only switches the stage. Pressing it again while already waiting for a
            // destination does nothing.
            if (mStage == StorageItemTransferStage.SCAN_STORAGE_ITEMS) {
                mStage = StorageItemTransferStage.SCAN_DESTINATION;
                scanningPromptFragment.displaySuccess("Scan Destination...", m_VOICE);
            }
        });

        mDestinationText = (TextView) findViewById(R.id.storage_item_transfer_destination);
        mDestinationText.setText("Destination:");

        locationsListView = (LinearLayout) findViewById(R.id.asn_picker_list_view);
        emptyMessageLayout = (RelativeLayout)findViewById(R.id.asn_list_empty_view);
        scanningPromptFragment.displaySuccess("Scan a carton/pallet to move", m_VOICE);
        mCurrentItems = new ArrayList<>();

        // A missing warehouse only produces a warning. Scanning stays possible, and lookups still
        // send whatever ID getWarehouseId returns.
        Boolean warehouseValid = ApiManager.getInstance().validWarehouseId();
        if (!warehouseValid) {
            scanningPromptFragment.displayError("No Warehouse Selected - Select one in Settings!", m_VOICE);
        }

        // The empty-list message stays visible until the first storage item lookup succeeds in the
        // item stage.
        setAwaitingLayout(true);
    }

    private void setAwaitingLayout(Boolean awaiting) {
        if (awaiting)
            emptyMessageLayout.setVisibility(View.VISIBLE);
        else
            emptyMessageLayout.setVisibility(View.GONE);
    }

    /**
     * Finishes this screen before starting the full-screen message, so it is removed from the back
     * stack.
     */
    protected void handleError(String errorMessage)
    {
        //Handle the error condition
        Intent intent = new Intent(this,FullScreenMessageActivity.class);
        intent.putExtra(getString(R.string.message_text_key),errorMessage);
        finish();
        startActivity(intent);
    }

    /**
     * Counts succeeded items first. If all items succeeded, the screen is relaunched with its own
     * intent, so onCreate runs again with an empty list, no destination and the item stage.
     * Otherwise one row per item is redrawn: green with "Successfully moved!" when it succeeded,
     * red with the server message when it failed, and unmarked when not yet submitted. Example:
     * with 3 items of which 2 succeeded, 2 != 3, so the list is redrawn.
     */
    public void rebuildList() {
        locationsListView.removeAllViews();
        int successfulCount = 0;
        for (final StorageItemTransferItem item : mCurrentItems) {
            if (item.isSuccess())
                successfulCount++;
        }
        if (mCurrentItems.size() == successfulCount) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
        else {
            for (final StorageItemTransferItem item : mCurrentItems) {
                LayoutInflater layoutInflater = getLayoutInflater();
                View circleItem = layoutInflater.inflate(R.layout.circle_list_item, locationsListView, false);
                TextView mainText = (TextView) circleItem.findViewById(R.id.circle_list_item_main_text);
                TextView numText = (TextView) circleItem.findViewById(R.id.circle_list_item_no_text);
                mainText.setText(item.getCode());
                TextView subText = (TextView) circleItem.findViewById(R.id.circle_list_item_sub_text);
                if (item.isSubmitted()) {
                    if (item.isSuccess()) {
                        numText.setBackgroundColor(Color.GREEN);
                        subText.setText("Successfully moved!");
                    }
                    else {
                        numText.setBackgroundColor(Color.RED);
                        subText.setText(item.getErrorMessage());
                    }
                }

                locationsListView.addView(circleItem);
            }
        }
    }

    @Override
    public void handleBarcode(String scanValue, Integer action) {
        switch (mStage) {
            case SCAN_DESTINATION:
                // "UNASSIGNED" or "0" in any letter case picks the UNASSIGNED destination without
                // a network lookup. Any other value goes to the location lookup, which can fall
                // back to a storage item.
                if (scanValue.equalsIgnoreCase("UNASSIGNED") || scanValue.equalsIgnoreCase("0")) {
                    mDestinationName = "UNASSIGNED";
                    mDestinationText.setText("Destination: " + mDestinationName);
                    scanningPromptFragment.displaySuccess(mDestinationName + " selected!", m_VOICE);
                    mDestinationIsStorageMedia = false;
                    mStage = StorageItemTransferStage.SCAN_STORAGE_ITEMS;
                }
                else
                    LookupLocation(scanValue);
                break;
            case SCAN_STORAGE_ITEMS:
                // In the item stage every scan goes straight to the storage item lookup.
                LookupStorageItemCode(scanValue);
                break;
        }

    }

    /**
     * Builds one StorageItemMovement per listed item, each with the current warehouse and the same
     * destination. Each is serialised with Gson and sent as its own PUT. The responses come back
     * separately, and each one calls rebuildList, so the screen only relaunches after the response
     * that makes every item succeed.
     */
    private void MoveStorageItem() {
        for (StorageItemTransferItem item : mCurrentItems) {
            StorageItemMovement movement = new StorageItemMovement();
            movement.setWarehouseId(ApiManager.getInstance().getWarehouseId());
            movement.setStorageItemCode(item.getCode());
            movement.setDestinationStorageMedia(mDestinationIsStorageMedia);
            movement.setDestinationNameOrCode(mDestinationName);
            Gson g = new Gson();
            String json = g.toJson(movement);
            mMovementTask = new APITask(this,
                    APITask.ApiMethod.PUT,
                    getAPIKey(),
                    getString(R.string.api_move_storage_item),
                    json,
                    new TaskListener() {
                        @Override
                        public void onSuccess(String json) {
                            Gson gson = new Gson();
                            ToolkitResult toolkitResult = gson.fromJson(json, ToolkitResult.class);
                            // Marking the item submitted is what makes rebuildList colour its row.
                            // The error message is stored only when the result reports failure.
                            item.setSubmitted(true);
                            if (!toolkitResult.Success)
                                item.setErrorMessage(toolkitResult.Message);
                            item.setSuccess(toolkitResult.Success);
                            rebuildList();
                        }

                        @Override
                        public void onError(String errorMessage) {
                            // A transport error leaves the item unsubmitted, so its row stays
                            // unmarked.
                            scanningPromptFragment.displayError("Error: " + errorMessage);
                        }
                    });
            mMovementTask.execute();
            scanningPromptFragment.displaySuccess("All transfer tasks complete.");
        }
    }

    /**
     * Sends a GET to the location lookup for the current warehouse, with the barcode in the
     * "Location" parameter. A returned ID of 0 means no location matched. In that case the same
     * barcode is tried as a storage item, which in the destination stage becomes a storage-media
     * destination.
     */
    private void LookupLocation(String barcodeValue) {
        mLocationLookupTask = new APITask(this,
                APITask.ApiMethod.GET,
                getAPIKey(),
                String.format(getString(R.string.api_location_LookupId), ApiManager.getInstance().getWarehouseId()),
                new TaskListener() {
                    @Override
                    public void onSuccess(String json) {
                        Gson gson = new Gson();
                        Location location = gson.fromJson(json, Location.class);
                        if (!location.ID.equals(0)) {
                            // Name is used when present, otherwise LocationName.
                            mDestinationName = location.Name != null ? location.Name : location.LocationName;
                            mDestinationText.setText("Destination: " + mDestinationName);
                            scanningPromptFragment.displaySuccess(mDestinationName + " selected!", m_VOICE);
                            mDestinationIsStorageMedia = false;
                            mStage = StorageItemTransferStage.SCAN_STORAGE_ITEMS;
                        }
                        else{
                            LookupStorageItemCode(barcodeValue);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        scanningPromptFragment.displayError(errorMessage, m_VOICE);
                    }
                });
        mLocationLookupTask.addParams("Location", barcodeValue);
        mLocationLookupTask.execute();
    }

    /**
     * Used by both stages. The callback checks mStage when the response arrives, not when the scan
     * was made, so the same lookup either adds an item or picks a destination.
     */
    private void LookupStorageItemCode(String barcodeValue) {
        mStorageItemLookupTask = new APITask(this,
                APITask.ApiMethod.GET,
                getAPIKey(),
                getString(R.string.api_storage_item_lookup_code),
                new TaskListener() {
                    @Override
                    public void onSuccess(String json) {
                        Gson gson = new Gson();
                        StorageItem storageItem = gson.fromJson(json, StorageItem.class);
                        if (storageItem != null) {
                            switch (mStage) {
                                case SCAN_DESTINATION:
                                    // A storage item without a code is ignored without any
                                    // message, and the stage stays SCAN_DESTINATION.
                                    if (storageItem.getCode() == null || storageItem.getCode().isEmpty())
                                        return;
                                    mDestinationName = storageItem.getCode();
                                    mDestinationText.setText("Destination: " + mDestinationName);
                                    scanningPromptFragment.displaySuccess(mDestinationName + " selected!", m_VOICE);
                                    mDestinationIsStorageMedia = true;
                                    mStage = StorageItemTransferStage.SCAN_STORAGE_ITEMS;
                                    break;
                                case SCAN_STORAGE_ITEMS:
                                    // The empty-list message is hidden as soon as any item is
                                    // found, including a duplicate.
                                    setAwaitingLayout(false);
                                    // An item whose ID matches one already listed is rejected with
                                    // an error and not added again.
                                    Boolean alreadyScanned = false;
                                    for (StorageItemTransferItem item : mCurrentItems) {
                                        if (item.getID() == storageItem.getID())
                                            alreadyScanned = true;
                                    }
                                    if (alreadyScanned)
                                        scanningPromptFragment.displayError("Carton/pallet already scanned!", m_VOICE);
                                    else {
                                        StorageItemTransferItem containerItem = new StorageItemTransferItem();
                                        containerItem.setID(storageItem.getID());
                                        containerItem.setCode(storageItem.getCode());
                                        mCurrentItems.add(containerItem);
                                        rebuildList();
                                    }
                                    break;
                            }
                        }
                        else {
                            // A null parse result gets a stage-specific "could not find" message.
                            if (mStage == StorageItemTransferStage.SCAN_STORAGE_ITEMS)
                                scanningPromptFragment.displayError("Could not find carton/pallet " + barcodeValue);
                            else
                                scanningPromptFragment.displayError("Could not find destination " + barcodeValue);


                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // A transport error shows the carton/pallet message in either stage.
                        scanningPromptFragment.displayError("Could not find carton/pallet", m_VOICE);
                    }
                });
        // The lookup sends the scanned code together with the current warehouse ID.
        mStorageItemLookupTask.addParams("storageItemCode", barcodeValue);
        mStorageItemLookupTask.addParams("warehouseId", String.valueOf(ApiManager.getInstance().getWarehouseId()));
        mStorageItemLookupTask.execute();
    }
}
