/*
 * Lists the open sub batches for the selected warehouse and zone, and opens one in the
 * bulk-with-rebinning picker when its row is tapped or its numeric ID is scanned.
 * retrieveSubBatches fetches the list, and handleSubBatchResults builds one row per batch, storing
 * the batch ID and assigned user as view tags that the click handler reads back. Both the tap and
 * the scan go through navigateToBatchType. When a batch needs assigning, it first POSTs an
 * assignment and, on success, calls itself again with assignNeeded false, which finishes this
 * screen and starts the picker. Swipe-to-refresh repeats the fetch, and showProgress hides the
 * list while the fetch runs.
 */
package com.eldatia.mintsoftwms;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.oms.BatchBreakdown;
import com.eldatia.mintsoftwms.oms.SubBatch;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.pickers.BulkWithReBinningPickerActivity;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.eldatia.mintsoftwms.zxing.IntentIntegrator;
import com.eldatia.mintsoftwms.zxing.IntentResult;
import com.raldetia.tagview.TagView;

import java.util.Arrays;
import java.util.List;

public class SubBatchListActivity extends ScannerActivityBase implements SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = "SubBatchListActivity";

    private LinearLayout openSubBatchListView;
    private RelativeLayout subBatchListEmptyView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Read in onCreate from the default shared preferences and used for the list and batch
     * lookups. assignSubBatchToUser uses getAPIKey() instead.
     */
    private String API_KEY;
    private APITask mSearchTask = null;
    private APITask mBatchLookup = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_batch_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The voice flag is read from the base class's sharedPreferences using the picking voice
        // key. The API key below is read from the default preferences fetched on the line above.
        m_VOICE = sharedPreferences.getBoolean(getString(R.string.voice_picking_pref_key), false);
        API_KEY = sharedPref.getString(getResources().getString(R.string.api_key), null);

        openSubBatchListView = (LinearLayout) findViewById(R.id.open_sub_batch_list_container);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.sub_batch_list_swipe_refresh_content);
        subBatchListEmptyView = (RelativeLayout)findViewById(R.id.sub_batch_list_empty_view);

        swipeRefreshLayout.setOnRefreshListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);

        setTitle(getResources().getString(R.string.title_activity_sub_batch_list));

        // Without a warehouse, the empty view and an error are shown and nothing is fetched. A
        // missing zone only warns, and the fetch still runs with whatever zone ID ApiManager
        // returns.
        Boolean warehouseValid = ApiManager.getInstance().validWarehouseId();
        if (!warehouseValid){
            subBatchListEmptyView.setVisibility(View.VISIBLE);
            scanningPromptFragment.displayError("No Warehouse Selected - Select one in Settings!", m_VOICE);
        }else {
            Boolean zoneValid = ApiManager.getInstance().validZoneId();
            if (!zoneValid) {
                scanningPromptFragment.displayError("No Zone Selected - Select one in Settings to Filter Results!", m_VOICE);

            }
            retrieveSubBatches();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    onBackPressed();
                    finish();
                    break;
                default:
                    scanningPromptFragment.onKeyEvent(event);
                    break;
            }
            return false;
        }
        super.dispatchKeyEvent(event);
        return false;
    }

    /**
     * Shows progress, then GETs the open sub batches with WarehouseId and ZoneId parameters. On
     * success handleSubBatchResults hides the progress. On error it is hidden here and a toast is
     * shown.
     */
    private void retrieveSubBatches(){
        showProgress(true);

        mSearchTask = new APITask(this,
                APITask.ApiMethod.GET,
                API_KEY,
                getResources().getString(R.string.api_open_sub_batches_func),
                new TaskListener() {
                    @Override
                    public void onSuccess(String result) {
                        handleSubBatchResults(result);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        showProgress(false);
                        Toast.makeText(getApplicationContext(), "Unable to retrieve open sub batches", Toast.LENGTH_LONG).show();
                    }
                });

        int warehouseId = ApiManager.getInstance().getWarehouseId();
        int zoneId = ApiManager.getInstance().getZoneId();

        mSearchTask.addParams("WarehouseId", String.valueOf(warehouseId));
        mSearchTask.addParams("ZoneId", String.valueOf(zoneId));
        mSearchTask.execute((Void) null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null) {
            final String batchBarcode = result.getContents();
            if (batchBarcode != null)
                handleBarcode(batchBarcode, 0);
        }
    }

    /**
     * Shows the progress UI and hides the sub batch list.
     */
    private void showProgress(final boolean show) {
        // Visibility is set at once and then again when the fade ends, so the final state matches
        // the flag even if the animation is cut short.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        openSubBatchListView.setVisibility(show ? View.GONE : View.VISIBLE);
        openSubBatchListView.animate().setDuration(shortAnimTime).alpha(
                show ? 0f : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                openSubBatchListView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // The swipe spinner follows the same flag, which also ends a pull-to-refresh once the
        // results arrive.
        swipeRefreshLayout.setRefreshing(show);
    }

    private void handleSubBatchResults(String json){
        //Hide "progress" UI element
        showProgress(false);

        //Clear out current contents of openSubBatchListView
        openSubBatchListView.removeAllViews();

        Gson gson = new Gson() ;
        // Gson reads a JSON array into BatchBreakdown objects, and Arrays.asList wraps it as a
        // fixed-size list.
        BatchBreakdown[] batchBreakdownArray = gson.fromJson(json, BatchBreakdown[].class);
        List<BatchBreakdown> batchBreakdowns = Arrays.asList(batchBreakdownArray);

        // Only an empty result shows the empty view. It is not hidden here for a non-empty result;
        // onRefresh hides it before fetching.
        if (batchBreakdowns.size() == 0){
            subBatchListEmptyView.setVisibility(View.VISIBLE);
        }else {
            //Iterate through the batch breakdowns to create new views in layout
            for (final BatchBreakdown batchBreakdown : batchBreakdowns) {
                LayoutInflater layoutInflater = getLayoutInflater();
                View batchBreakdownListItem = layoutInflater.inflate(R.layout.open_order_list_item, openSubBatchListView, false);
                TextView mainText = (TextView) batchBreakdownListItem.findViewById(R.id.open_order_list_main_text);
                TextView numItems = (TextView) batchBreakdownListItem.findViewById(R.id.open_order_num_items_text);
                TextView subText = (TextView) batchBreakdownListItem.findViewById(R.id.open_order_list_sub_text);
                GridLayout batchTagsLayout = (GridLayout) batchBreakdownListItem.findViewById(R.id.open_order_item_tag_layout);

                //check for null or empty batch reference
                if (batchBreakdown.BatchReference == null || batchBreakdown.BatchReference.equals("null") || batchBreakdown.BatchReference.isEmpty()){
                    batchBreakdown.BatchReference = getString(R.string.order_list_unknown_batch_reference);
                }

                mainText.setText(batchBreakdown.BatchReference);

                numItems.setText(batchBreakdown.NoOfOrders.toString());

                // A green count badge marks batches that are unassigned or assigned to "ALL", the
                // same test the click handler uses for assignNeeded.
                if (batchBreakdown.AssignedUser == null || batchBreakdown.AssignedUser.equals("ALL")) {
                    numItems.setBackgroundColor(ContextCompat.getColor(SubBatchListActivity.this, R.color.green_400));
                }

                //set tags
                batchBreakdownListItem.setTag(R.string.sub_batch_id_tag, batchBreakdown.BatchId.toString());
                batchBreakdownListItem.setTag(R.string.mobile_picking_type, batchBreakdown.MobilePickingType);
                batchBreakdownListItem.setTag(R.string.assigned_user, batchBreakdown.AssignedUser);

                // The sub text is the formatted batch ID string and the formatted client string
                // joined by one space.
                String subText1 = String.format(getResources().getString(R.string.sub_batch_list_batch_id), batchBreakdown.BatchId.toString());
                String subText2 = String.format(getResources().getString(R.string.client_id_prefix), batchBreakdown.Client);
                subText.setText(subText1 + " " +subText2);

                //create tags and add to layout
                TagView t = createMobilePickingTypeTag(batchTagsLayout);
                batchTagsLayout.addView(t);

                batchBreakdownListItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String batchId = (String) v.getTag(R.string.sub_batch_id_tag);
                        String assignedUser = (String) v.getTag(R.string.assigned_user);
                        // For example, an assigned user of "ALL" or null leads to an assignment
                        // POST first, while a named user opens the picker directly.
                        Boolean assignNeeded = (assignedUser == null || assignedUser.equals("ALL"));
                        navigateToBatchType(batchId, assignNeeded);

                    }
                });

                //Add the view to the layout parent view
                openSubBatchListView.addView(batchBreakdownListItem);
            }


        }

    }

    private TagView createMobilePickingTypeTag(ViewGroup parent){
        LayoutInflater layoutInflater = getLayoutInflater();
        TagView t = (TagView) layoutInflater.inflate(R.layout.tag_item, parent, false);
        t.setTagColor(ContextCompat.getColor(SubBatchListActivity.this, R.color.teal_400));
        t.setText("Bulk With ReBinning");
        return t;
    }

    /**
     * When no assignment is needed, the picker is started in bulk-with-rebinning mode with the
     * tote flag set to true.
     */
    public void navigateToBatchType(String subBatchId, boolean assignNeeded) {
        //assign the sub batch to the user first if needed, otherwise open the picker

        if (assignNeeded) {
            assignSubBatchToUser(subBatchId);
        } else {
            Intent i = new Intent(this, BulkWithReBinningPickerActivity.class);
            i.putExtra(getResources().getString(R.string.sub_batch_id_tag), subBatchId);
            i.putExtra(getResources().getString(R.string.tote_id_tag), true);
            i.putExtra(getResources().getString(R.string.mobile_picking_type), "BulkWithReBinning");
            // Finishing before starting the picker removes this list from the back stack.
            finish();
            startActivity(i);
        }
    }

    /**
     * POSTs to the assignment endpoint formatted with the sub batch ID. A successful ToolkitResult
     * reopens navigateToBatchType without assignment, which starts the picker. A failed result or
     * a transport error shows the message in the prompt fragment.
     */
    public void assignSubBatchToUser(final String SubBatchId){
        APITask assignTask = new APITask(this,
                APITask.ApiMethod.POST,
                getAPIKey(),
                String.format(getString(R.string.api_assign_sub_batch_to_user), SubBatchId),
                new TaskListener() {
                    @Override
                    public void onSuccess(String json) {
                        showProgress(false);
                        Gson gson = new Gson();
                        ToolkitResult toolkitResult = gson.fromJson(json, ToolkitResult.class);
                        if (toolkitResult.Success) {
                            navigateToBatchType(SubBatchId,false);
                        } else {
                            scanningPromptFragment.displayError(toolkitResult.Message);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        scanningPromptFragment.displayError(errorMessage);
                    }
                });
        assignTask.execute((Void) null);
    }

    @Override
    public void handleBarcode(String barcodeValue, Integer action) {
        Integer batchId = 0;
        try{
            batchId = Integer.parseInt(barcodeValue);
        }catch(Exception e){
            //ignore
        }
        if (batchId == 0) {
            scanningPromptFragment.displayError("Unable to Find Sub Batch with ID:" + barcodeValue);
            return;
        }
        mBatchLookup = new APITask(this,
                APITask.ApiMethod.GET,
                API_KEY,
                String.format(getResources().getString(R.string.api_get_sub_batch), batchId),
                new TaskListener() {
                    @Override
                    public void onSuccess(String json) {
                        Gson gson = new Gson();
                        SubBatch subBatch = gson.fromJson(json, SubBatch.class);
                        if (subBatch.InitialPickingComplete)
                            scanningPromptFragment.displayError("Picking already complete on Sub Batch ID:" + subBatch.ID);
                        else
                            navigateToBatchType(subBatch.ID.toString(), true);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        scanningPromptFragment.displayError("Unable to Find Batch with ID:"+barcodeValue);
                    }
                });
        mBatchLookup.execute((Void) null);
    }

    @Override
    public void onRefresh() {
        // Without a valid warehouse nothing is fetched, as in onCreate, and the empty view stays.
        if (!ApiManager.getInstance().validWarehouseId()) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        // The empty view is hidden before fetching so that results can show. handleSubBatchResults
        // shows it again if the new list is empty.
        subBatchListEmptyView.setVisibility(View.GONE);
        retrieveSubBatches();
    }
}
