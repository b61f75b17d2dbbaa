/*
 * Lists the warehouse's open orders or open batches, chosen by the order type in the launching
 * intent, and sends the worker into the matching picker activity. onCreate reads the API key and
 * type, then retrieveOpenOrders issues a GET whose JSON goes to handleOrderResults or
 * handleBatchResults, which inflate one row per item and store its identifiers as view tags for
 * the row's click handler. A tapped row or a scanned id leads to navigateToOrder or
 * navigateToBatchType. While an item is still assigned to "ALL", these first call the assign
 * endpoint and re-enter themselves with assignment off once that succeeds. Swipe-to-refresh
 * repeats the listing request.
 */
package com.eldatia.mintsoftwms;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.enums.OrderStatus;
import com.eldatia.mintsoftwms.enums.OrderType;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.oms.Batch;
import com.eldatia.mintsoftwms.oms.BatchBreakdown;
import com.eldatia.mintsoftwms.oms.MobilePickingType;
import com.eldatia.mintsoftwms.oms.OrderBreakdown;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.pickers.BatchPickerActivity;
import com.eldatia.mintsoftwms.pickers.BulkPickerActivity;
import com.eldatia.mintsoftwms.pickers.MultiOrderMultiTotePickerActivity;
import com.eldatia.mintsoftwms.pickers.MultiTotePickerActivity;
import com.eldatia.mintsoftwms.pickers.OrderFlexiPickerActivity;
import com.eldatia.mintsoftwms.pickers.OrderPickerActivity;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.eldatia.mintsoftwms.zxing.IntentIntegrator;
import com.eldatia.mintsoftwms.zxing.IntentResult;
import com.raldetia.tagview.TagView;

import java.util.Arrays;
import java.util.List;

/**
 * Registers itself as the swipe layout's refresh listener, so a pull gesture on the list calls
 * onRefresh on this activity.
 */
public class OrderListActivity extends ScannerActivityBase implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Log tag used when the order type cannot be handled.
     */
    private final String TAG = "OrderListActivity";

    /**
     * Read once in onCreate with a null default when the preference is missing, and passed
     * unchanged to the listing and lookup tasks; the assign methods take their key from
     * getAPIKey() instead.
     */
    private String API_KEY;
    /**
     * Rows are added to this container directly, without an adapter, so each results handler
     * empties it before repopulating.
     */
    private LinearLayout openOrderListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Made visible when a listing comes back empty; only onRefresh hides it again, before the next
     * request.
     */
    private RelativeLayout orderListEmptyView;

    /**
     * Selects the listing endpoint, the title and the barcode lookup, and is forwarded to the
     * order pickers as an int extra.
     */
    private OrderType orderType;

    /**
     * Holds the most recent listing request; each refresh replaces it with a new task.
     */
    private APITask mSearchTask = null;
    /**
     * The two lookup fields hold the latest scan lookup task for batches and orders; each scan
     * overwrites the previous reference.
     */
    private APITask  mBatchLookup = null;
    private APITask mOrderLookup = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get the API Key
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(OrderListActivity.this);
        // Stays null when no key has been saved, since null is the supplied default.
        API_KEY = settings.getString(getResources().getString(R.string.api_key), null);

        // Get the Intent extra
        Intent intent = getIntent();
        // A missing extra falls back to UNKNOWN's integer value; any resulting type other than
        // ORDER or BATCH sends retrieveOpenOrders to the message screen.
        orderType = OrderType.fromInteger(intent.getIntExtra(getString(R.string.order_type_tag), OrderType.UNKNOWN.getValue()));

        // Get elements from view
        openOrderListView = (LinearLayout) findViewById(R.id.open_order_list_container);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.order_list_swipe_refresh_content);
        orderListEmptyView = (RelativeLayout) findViewById(R.id.order_list_empty_view);
        // Pull-to-refresh gestures now call onRefresh on this activity.
        swipeRefreshLayout.setOnRefreshListener(this);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar installed just above, which enables the Up
        // arrow.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Get the scanning prompt fragment
        scanningPromptFragment = (ScanningPromptFragment) getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);

        // Title depends on the order type
        setActivityTitle();

        // First load happens during creation, so the list and spinner state are set before the
        // user can interact.
        retrieveOpenOrders();
    }


    /**
     * Every key-down except Back is forwarded to the scanning prompt fragment, which is how
     * keystrokes from a hardware scanner reach it. Back key-down calls onBackPressed and then
     * finish. Key-ups and other actions go to the default dispatch. The method returns false on
     * every path and ignores the result of the super call.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Comparing the key code inside the negation keeps Back out of this branch, so the
        // fragment never receives it.
        if (event.getAction() == KeyEvent.ACTION_DOWN && !(event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            scanningPromptFragment.onKeyEvent(event);
        } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // onBackPressed runs first and finish follows, so the activity closes even if the back
            // handling does nothing.
            onBackPressed();
            finish();
        } else {
            super.dispatchKeyEvent(event);
        }

        return false;
    }

    /**
     * Only ORDER and BATCH set a title; any other type keeps whatever title the activity already
     * has.
     */
    private void setActivityTitle(){
        if(orderType.equals(OrderType.ORDER)) setTitle(getResources().getString(R.string.title_activity_open_order));
        else if(orderType.equals(OrderType.BATCH)) setTitle(getResources().getString(R.string.title_activity_open_batches));
    }

    /**
     * Depending on the current OrderType, requests the open orders or batches
     */
    private void retrieveOpenOrders(){
        // The spinner is shown before branching. The unknown-type branch does not hide it again
        // because the activity finishes there.
        showProgress(true);

        // Both branches build a GET task with the same key; they differ only in the endpoint
        // string, the success handler and the error toast.
        if(orderType.equals(OrderType.ORDER)) {
            // Api Call to retrieve order listing - passed success / fail methods
            mSearchTask = new APITask(this, APITask.ApiMethod.GET, API_KEY, getResources().getString(R.string.api_open_orders_func), new TaskListener() {
                @Override
                public void onSuccess(String responseString) {
                    // The success handler also hides the spinner, inside handleOrderResults.
                    handleOrderResults(responseString);
                }

                @Override
                public void onError(String message) {
                    // On failure the spinner is stopped and the old rows stay visible, because the
                    // container is only cleared on success.
                    showProgress(false);
                    Toast.makeText(getApplicationContext(), "Unable to retrieve open orders", Toast.LENGTH_LONG).show();
                }
            });
        }
        else if(orderType.equals(OrderType.BATCH)) {
            // Api Call to retrieve batch listing - passed success / fail methods
            mSearchTask = new APITask(this, APITask.ApiMethod.GET, API_KEY, getResources().getString(R.string.api_open_batches_func), new TaskListener() {
                @Override
                public void onSuccess(String responseString) {
                    handleBatchResults(responseString);
                }

                @Override
                public void onError(String message) {
                    showProgress(false);
                    Toast.makeText(getApplicationContext(), "Unable to retrieve open batches", Toast.LENGTH_LONG).show();
                }
            });
        }
        else {
            // Any type other than ORDER or BATCH ends here.
            Log.e(TAG, "Received an unknown order type, panicking.");
            Intent intent = new Intent(this, FullScreenMessageActivity.class);
            intent.putExtra(getString(R.string.message_text_key), "Received invalid order type, this shouldn't happen.");
            // finish is called before startActivity, so the message screen replaces this one
            // rather than stacking above it, and the return skips adding a parameter to a task
            // that was never created.
            finish();
            startActivity(intent);
            return;
        }
        // Add param + execute
        mSearchTask.addParams("WarehouseId", ApiManager.getInstance().getWarehouseId().toString());
        // The WarehouseId parameter from the ApiManager singleton is attached just before this,
        // and both listings are filtered by it; parameters must be added before execute.
        mSearchTask.execute((Void) null);
    }

    /**
     * Scanner results come back here from IntentIntegrator. Only a non-null parse with non-null
     * contents is passed on, so a cancelled scan or an unrelated result does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            // we have a result
            if(scanningResult.getContents() != null) {
                // Barcode type 0 is passed; handleBarcode does not use the type.
                handleBarcode(scanningResult.getContents(), 0);
            }
        }
    }

    /**
     * Shows loading for spinning circle
     * @param show
     */
    private void showProgress(final boolean show) {
        // Fade the list out while loading and back in afterwards
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility changes at once, before the fade begins. When showing progress the list
        // disappears immediately. When hiding progress it reappears and fades toward full opacity.
        openOrderListView.setVisibility(show ? View.GONE : View.VISIBLE);
        openOrderListView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Sets the same visibility again when the fade finishes.
                openOrderListView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // The swipe layout's own spinner serves as the loading indicator. Passing false also stops
        // the spinner that a pull gesture started.
        swipeRefreshLayout.setRefreshing(show);
    }

    /**
     * Processes and displays the results provided by the API
     * @param result
     */
    private void handleOrderResults(String result){
        // Progress is hidden first, so the spinner stops even when the result is empty.
        showProgress(false);
        List<OrderBreakdown> openOrders = null;
        // Old rows are removed before parsing, so repeated refreshes do not duplicate entries.
        openOrderListView.removeAllViews();

        Gson gson = new Gson();

        // The response must be a top-level JSON array of orders; Gson fills an array that
        // Arrays.asList wraps without copying.
        openOrders = Arrays.asList(gson.fromJson(result, OrderBreakdown[].class));


        // With zero orders, the empty view is shown over the now-cleared container and no rows are
        // built.
        if(openOrders.size() == 0){
            orderListEmptyView.setVisibility(View.VISIBLE);
            return;
        }

        // populate list
        for (OrderBreakdown order : openOrders){
            // Inflating with the parent but without attaching gives the row the container's layout
            // params; it is attached explicitly once it is filled.
            View listItem = getLayoutInflater().inflate(R.layout.open_order_list_item, openOrderListView, false);
            TextView listTextView = (TextView)listItem.findViewById(R.id.open_order_list_main_text);
            TextView orderNumTV = (TextView)listItem.findViewById(R.id.open_order_list_sub_text);
            TextView numItemsTV = (TextView)listItem.findViewById(R.id.open_order_num_items_text);
            GridLayout tagLayout = (GridLayout) listItem.findViewById(R.id.open_order_item_tag_layout);
            // The main line shows the order number, the sub line shows the client, and the badge
            // shows the item count.
            listTextView.setText(order.OrderNumber);
            orderNumTV.setText(order.Client);
            numItemsTV.setText(order.NoOfItems.toString());
            // Tags keyed by string resource ids carry the row's state to the click handler: the id
            // as a String, the assigned user, the picking type as a MobilePickingType value, the
            // existing-tote flag and the status.
            listItem.setTag(R.string.order_id_tag, order.OrderId.toString());
            listItem.setTag(R.string.assigned_user, order.AssignedUser);
            listItem.setTag(R.string.mobile_picking_type, order.PickingType);
            listItem.setTag(R.string.has_existing_tote_tag, order.HasExistingTote);
            listItem.setTag(R.string.status, order.Status);

            // Add the status tag and mobile picking type (if there is one)
            tagLayout.addView(createStatusTag(order.Status, tagLayout));
            if(order.PickingType != null) {
                // The enum's toString is passed, and createMobilePickingTypeTag matches that text
                // against the type names to choose a colour.
                tagLayout.addView(createMobilePickingTypeTag(order.PickingType.toString(), tagLayout));
            }

            // Update display count bg colour if it's assigned to ALL users
            if(order.AssignedUser.equals("ALL"))
                numItemsTV.setBackgroundColor(ContextCompat.getColor(this, R.color.green_400));

            // Values are read back from the tapped view's tags. The order object itself is
            // captured only for the picking-type dialog.
            listItem.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    String orderId = (String)view.getTag(R.string.order_id_tag);
                    String assignedUser = (String)view.getTag(R.string.assigned_user);
                    MobilePickingType mobilePickingType = (MobilePickingType) view.getTag(R.string.mobile_picking_type);
                    Boolean hasExistingTote = (Boolean)view.getTag(R.string.has_existing_tote_tag);
                    String orderStatus = (String)view.getTag(R.string.status);

                    // With no picking type the user chooses one first. Otherwise an order still
                    // assigned to "ALL" is assigned before picking, and any other order opens its
                    // picker directly.
                    if(mobilePickingType == null)
                        showChoosePickingTypeDialog(orderId, order);
                    // Assign to user if not already
                    else if(assignedUser.equals("ALL"))
                        assignOrderToUser(orderId, mobilePickingType, orderStatus, hasExistingTote);
                    else
                        navigateToOrder(orderId, false, mobilePickingType, orderStatus, hasExistingTote);
                }
            });

            // Rows keep the order in which the API returned them.
            openOrderListView.addView(listItem);
        }
    }

    /**
     * Builds the batch list the same way as handleOrderResults does for orders: stop progress,
     * clear, parse a JSON array, show the empty view on zero items, then inflate one clickable row
     * per batch.
     */
    private void handleBatchResults(String result){
        showProgress(false);
        List<BatchBreakdown> openBatches = null;
        openOrderListView.removeAllViews();

        Gson gson = new Gson();

        openBatches = Arrays.asList(gson.fromJson(result, BatchBreakdown[].class));

        if(openBatches.size() == 0){
            orderListEmptyView.setVisibility(View.VISIBLE);
            return;
        }

            // populate list
            for (BatchBreakdown batch : openBatches){
                View listItem = getLayoutInflater().inflate(R.layout.open_order_list_item, openOrderListView, false);
                TextView listTextView = (TextView)listItem.findViewById(R.id.open_order_list_main_text);
                TextView numItemsTV = (TextView)listItem.findViewById(R.id.open_order_num_items_text);
                TextView batchSubTV = (TextView)listItem.findViewById(R.id.open_order_list_sub_text);
                GridLayout tagLayout = (GridLayout) listItem.findViewById(R.id.open_order_item_tag_layout);

                // A null reference, the literal text "null" or an empty reference shows the
                // placeholder string; a reference of "null" is shown as the placeholder, not as
                // the word itself.
                if(batch.BatchReference == null || batch.BatchReference.equals("null") || batch.BatchReference.isEmpty())
                    batch.BatchReference = getString(R.string.order_list_unknown_batch_reference);

                listTextView.setText(batch.BatchReference);
                // For batches the badge counts orders, not items.
                numItemsTV.setText(batch.NoOfOrders.toString());

                if(batch.AssignedUser.equals("ALL"))
                    numItemsTV.setBackgroundColor(ContextCompat.getColor(this, R.color.green_400));

                // Unlike order rows, the picking type is stored here as a String, and no status or
                // tote flag is kept.
                listItem.setTag(R.string.batch_id_tag, batch.BatchId.toString());
                listItem.setTag(R.string.mobile_picking_type, batch.MobilePickingType);
                listItem.setTag(R.string.assigned_user, batch.AssignedUser);

                // The sub line joins two formatted resource strings with a space: one takes the
                // batch id and the other the client.
                batchSubTV.setText(String.format(getResources().getString(R.string.order_list_batch_id), batch.BatchId.toString())
                        + " " + String.format(getResources().getString(R.string.client_id_prefix), batch.Client)
                );

                // Add the mobile picking type tag
                tagLayout.addView(createMobilePickingTypeTag(batch.MobilePickingType, tagLayout));

                // Kick off batch picking activity for chosen batch
                listItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picking type is read back as a String, matching how it was stored
                        // above.
                        String batchId = (String)view.getTag(R.string.batch_id_tag);
                        String mobilePickingType = (String)view.getTag(R.string.mobile_picking_type);
                        String assignedUser = (String)view.getTag(R.string.assigned_user);

                        // Whether the batch is still assigned to "ALL" becomes the assignToUser
                        // flag, so unassigned batches are claimed before picking.
                        navigateToBatchType(batchId, mobilePickingType, assignedUser.equals("ALL"));
                    }
                });

                openOrderListView.addView(listItem);
            }
    }

    /**
     * Returns a tag view with the corresponding order status colour
     * @param status
     * @return
     */
    private TagView createStatusTag(String status, ViewGroup parent){
        // OrderStatus.lookup turns the API's status text into the enum that drives both the colour
        // and the displayed label.
        TagView tagView = (TagView) getLayoutInflater().inflate(R.layout.tag_item, parent, false);
        OrderStatus orderStatus = OrderStatus.lookup(status);

        // Cancelled and Failed are red, AwaitingPicking is green, PickStarted is blue, and every
        // other status is teal. Putting default in the middle does not change matching, and each
        // break stops control from falling into the next colour.
        switch(orderStatus){
            case Cancelled:
            case Failed:
                tagView.setTagColor(ContextCompat.getColor(this, R.color.red_400)); break;
            default:
                tagView.setTagColor(ContextCompat.getColor(this, R.color.teal_400)); break;
            case AwaitingPicking:
                tagView.setTagColor(ContextCompat.getColor(this, R.color.green_400));
                break;
            case PickStarted:
                tagView.setTagColor(ContextCompat.getColor(this, R.color.blue_400));
                break;
        }


        // The label comes from toReadableString, not from the raw status string.
        tagView.setText(orderStatus.toReadableString());
        return tagView;
    }

    /**
     * The tag shows the type name as given. OneLabelPerPick and Standard are green, FlexiPick and
     * MultiTote are blue, Bulk is red, BulkPaperless is amber, and any other name, such as
     * MultiOrderMultiTote, is teal.
     */
    private TagView createMobilePickingTypeTag(String text, ViewGroup parent){
        TagView tagView = (TagView) getLayoutInflater().inflate(R.layout.tag_item, parent, false);

        // A null or empty type is shown and coloured as Standard.
        if(text == null || text.isEmpty())
            text = "Standard";

        switch(text){
            case "OneLabelPerPick":
            case "Standard": tagView.setTagColor(ContextCompat.getColor(this, R.color.green_400)); break;
            case "FlexiPick":
            case "MultiTote": tagView.setTagColor(ContextCompat.getColor(this, R.color.blue_400)); break;
            case "Bulk": tagView.setTagColor(ContextCompat.getColor(this, R.color.red_400)); break;
            case "BulkPaperless": tagView.setTagColor(ContextCompat.getColor(this, R.color.amber_400)); break;
            default: tagView.setTagColor(ContextCompat.getColor(this, R.color.teal_400));
        }

        tagView.setText(text);
        return tagView;
    }

    /**
     * Navigates to the picker activity for the specified order
     * @param orderId the id of the order to pick
     * @param assignToUser
     */
    public void navigateToOrder(String orderId, boolean assignToUser, MobilePickingType type, String orderStatus){
        // This overload passes false for the existing-tote flag. The scan path and the
        // picking-type dialog both use it.
        navigateToOrder(orderId, assignToUser, type, orderStatus, false);
    }

    /**
     * When assignToUser is set, the method only starts the assignment. The success callback calls
     * back here with the flag false, so the second call opens the picker and cannot loop.
     */
    public void navigateToOrder(String orderId, boolean assignToUser, MobilePickingType type, String orderStatus, boolean hasExistingTote){
        // Assign order to user if needed
        if (assignToUser) {
            assignOrderToUser(orderId, type, orderStatus, hasExistingTote);
            return;
        }

        // Otherwise, set up the activity + extras
        Intent pickerIntent = null;

        // Only Standard and FlexiPick build a picker intent. Standard passes the order status and
        // picking type, while FlexiPick passes the existing-tote flag instead. Any other type, such
        // as that of an order in a batch, is reported as unsupported.
        switch(type) {
            case Standard:
                pickerIntent = new Intent(this, OrderPickerActivity.class);
                // The Standard picker receives the order id, this screen's order type as an int,
                // the status and the picking type name.
                pickerIntent.putExtra(getResources().getString(R.string.order_id_tag), orderId);
                pickerIntent.putExtra(getResources().getString(R.string.order_type_tag), orderType.getValue());
                pickerIntent.putExtra(getResources().getString(R.string.status), orderStatus);
                pickerIntent.putExtra(getResources().getString(R.string.mobile_picking_type), type.toString());
                break;
            case FlexiPick:
                pickerIntent = new Intent(this, OrderFlexiPickerActivity.class);
                // The FlexiPick picker receives the existing-tote flag in place of the status and
                // picking type.
                pickerIntent.putExtra(getResources().getString(R.string.order_id_tag), orderId);
                pickerIntent.putExtra(getResources().getString(R.string.order_type_tag), orderType.getValue());
                pickerIntent.putExtra(getResources().getString(R.string.has_existing_tote_tag), hasExistingTote);
                break;
            default:
                // The activity stays open and the error is shown in the scanning prompt.
                scanningPromptFragment.displayError("Picking Type:" + type + " is not supported on this version!");
                return;
        }

        // finish comes before startActivity, so the list is not left behind the picker; it is
        // reloaded only when this screen is opened again.
        finish();
        startActivity(pickerIntent);
    }

    /**
     * Navigates to the batch picking activity.
     * @param pickingType
     */
    public void navigateToBatchType(String batchId, String pickingType, boolean assignToUser){
        // A batch with no picking type is rejected before any assignment, so it is never claimed
        // by the user.
        if(pickingType == null){
            scanningPromptFragment.displayError("No Picking Type set on Batch ID:" + batchId);
            return;
        }

        if(assignToUser){
            // Assignment runs first, and its success callback calls this method again with
            // assignToUser false.
            assignBatchToUser(batchId, pickingType);
            return;
        }

        Intent pickingIntent = null;

        // Bulk and BulkPaperless both open BulkPickerActivity and differ only in the tote flag,
        // false and true respectively. Placing default first does not change matching, because
        // Java only takes default when no case matches. Any other type, such as an order's
        // Standard or FlexiPick, has no batch picker and is reported as unsupported.
        switch(pickingType){
            default:
                scanningPromptFragment.displayError("Picking Type:" + pickingType + " is not supported on this version!");
                return;
            case "OneLabelPerPick":
                // The OneLabelPerPick, MultiTote and MultiOrderMultiTote cases each open their own
                // activity and pass only the batch id and the picking type name.
                pickingIntent = new Intent(this, BatchPickerActivity.class);
                pickingIntent.putExtra(getResources().getString(R.string.batch_id_tag), batchId);
                pickingIntent.putExtra(getResources().getString(R.string.mobile_picking_type), pickingType);
                break;
            case "Bulk":
                pickingIntent = new Intent(this, BulkPickerActivity.class);
                pickingIntent.putExtra(getResources().getString(R.string.batch_id_tag), batchId);
                pickingIntent.putExtra(getResources().getString(R.string.tote_id_tag), false);
                pickingIntent.putExtra(getResources().getString(R.string.mobile_picking_type), pickingType);
                break;
            case "MultiTote":
                pickingIntent = new Intent(this, MultiTotePickerActivity.class);
                pickingIntent.putExtra(getResources().getString(R.string.batch_id_tag), batchId);
                pickingIntent.putExtra(getResources().getString(R.string.mobile_picking_type), pickingType);
                break;
            case "MultiOrderMultiTote":
                pickingIntent = new Intent(this, MultiOrderMultiTotePickerActivity.class);
                pickingIntent.putExtra(getResources().getString(R.string.batch_id_tag), batchId);
                pickingIntent.putExtra(getResources().getString(R.string.mobile_picking_type), pickingType);
                break;
            case "BulkPaperless":
                pickingIntent = new Intent(this, BulkPickerActivity.class);
                pickingIntent.putExtra(getResources().getString(R.string.batch_id_tag), batchId);
                pickingIntent.putExtra(getResources().getString(R.string.tote_id_tag), true);
                pickingIntent.putExtra(getResources().getString(R.string.mobile_picking_type), pickingType);
                break;
        }

        // As with orders, this screen finishes before the batch picker starts.
        finish();
        startActivity(pickingIntent);
    }

    /**
     * Posts to the assign endpoint, formatted with the batch id and sent without parameters. A
     * response whose ToolkitResult.Success is true leads on to navigateToBatchType with assignment
     * off. A false Success shows the result's Message. A request failure shows the raw error text.
     */
    public void assignBatchToUser(final String BatchId, final String MobilePickingType) {
        // Assign the batch to the current user
        new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_assign_batch_to_user), BatchId), new TaskListener() {
            @Override
            public void onSuccess(String data) {
                // Hides any spinner before parsing; the parse expects a single ToolkitResult JSON
                // object.
                showProgress(false);

                ToolkitResult ToolkitResult = new Gson().fromJson(data, ToolkitResult.class);

                if(ToolkitResult.Success) {
                    // Will navigate to the correct batch picker based on picking method
                    navigateToBatchType(BatchId, MobilePickingType, false);
                }
                else{
                    scanningPromptFragment.displayError(ToolkitResult.Message);
                }
            }

            @Override
            public void onError(String result) {
                // Request failures pass the task's message straight to the scanning prompt.
                scanningPromptFragment.displayError(result);
            }
        }).execute((Void) null);
    }

    /**
     * Posts to the order assign endpoint, formatted with the order id, and also sends the chosen
     * picking type. Success continues to navigateToOrder with the same type, status and tote flag,
     * and with assignment off. A false Success shows the result's Message, and request errors show
     * the raw text.
     */
    public void assignOrderToUser(final String OrderId, final MobilePickingType MobilePickingType, final String OrderStatus, final boolean HasExistingTote) {
        // Trigger assignment of the order
        APITask ReAsignOrderTask = new APITask(this, APITask.ApiMethod.POST, getAPIKey(), String.format(getString(R.string.api_assign_order_to_user), OrderId), new TaskListener() {
            @Override
            public void onSuccess(String data) {
                // Any spinner is hidden once the assignment response arrives.
                showProgress(false);

                ToolkitResult ToolkitResult = new Gson().fromJson(data, ToolkitResult.class);

                if (ToolkitResult.Success) {
                    // Will navigate to the correct order picker based on picking method   [false - as we just assigned it]
                    navigateToOrder(OrderId, false, MobilePickingType, OrderStatus, HasExistingTote);
                } else {
                    // Display the error
                    scanningPromptFragment.displayError(ToolkitResult.Message);
                }
            }

            @Override
            public void onError(String result) {
                scanningPromptFragment.displayError(result);
            }
        });

        // Ensure that the order is picked by the correct picking method
        ReAsignOrderTask.addParams("MobilePickingType", Integer.valueOf(MobilePickingType.ordinal()).toString());
        // The picking type is sent as its enum ordinal in decimal, so the first declared constant
        // is sent as "0", and reordering MobilePickingType changes the value sent.
        ReAsignOrderTask.execute((Void) null);
    }

    /**
     * Handles a barcode returned by the scanner
     * @param barcode
     */
    @Override
    public void handleBarcode(String barcode, Integer barcodeType) {

        // The barcode is read as a numeric id, and the current order type decides whether an order
        // or a batch is looked up; the barcode type is not used. Text that does not parse leaves
        // the id at 0, which is treated as invalid. For example "12a" and "0" are both rejected,
        // while "00042" becomes 42.
        switch(orderType) {
            case ORDER:
                // Try to cast the barcode to an int
                Integer orderIdScan = 0;
                try
                {
                    // parseInt also throws for leading spaces and for values beyond int range,
                    // such as "3000000000", and both cases leave the id at 0.
                    orderIdScan = Integer.parseInt(barcode);
                }
                catch(Exception E)
                {}

                if(orderIdScan != 0) {
                    // Attempt to fetch the order
                    mOrderLookup = new APITask(this, APITask.ApiMethod.GET, API_KEY, String.format(getResources().getString(R.string.api_get_order), orderIdScan), new TaskListener() {
                        @Override
                        public void onSuccess(String data) {
                            // A null body or the literal text "null" counts as not found and goes
                            // to onError, which ignores its argument.
                            if (data != null && !data.equals("null")) {
                                OrderBreakdown order = new Gson().fromJson(data, OrderBreakdown.class);

                                // Orders that are already despatched are refused, with their
                                // OrderId in the message.
                                if(order.Despatched)
                                    scanningPromptFragment.displayError("Picking already complete for Order ID:" + order.OrderId);
                                else
                                {
                                    if(order.PickingType != null)
                                        navigateToOrder(barcode, order.AssignedUser.equals("ALL"), order.PickingType, order.Status);
                                    else
                                    {
                                        // Order does not have a picking type set up, so ask the user to choose
                                        showChoosePickingTypeDialog(barcode, order);
                                    }
                                }
                            } else onError(data);
                        }

                        @Override
                        public void onError(String result) {
                            // The message quotes the scanned barcode whatever error text arrived.
                            scanningPromptFragment.displayError("Unable to Find Order with ID:" + barcode);
                        }
                    });
                    // Runs asynchronously; the result arrives in the listener above.
                    mOrderLookup.execute((Void) null);
                }
                else
                {
                    // Invalid order id - display error
                    scanningPromptFragment.displayError("Unable to Find Order with ID:" + barcode);
                }
                break;
            case BATCH:
                // Try to cast the barcode to an int
                Integer batchIdScan = 0;
                try
                {
                    batchIdScan = Integer.parseInt(barcode);
                }
                catch(Exception E)
                {}

                // Uses the same numeric parsing as the order path, with 0 meaning unreadable or
                // out of range.
                if(batchIdScan != 0) {
                    // Attempt to fetch the batch
                    mBatchLookup = new APITask(this, APITask.ApiMethod.GET, API_KEY, String.format(getResources().getString(R.string.api_get_batch), batchIdScan), new TaskListener() {
                        @Override
                        public void onSuccess(String data) {
                            if (data != null && !data.equals("null")) {
                                Batch batch = new Gson().fromJson(data, Batch.class);

                                // Batches whose picking is already complete are refused, with
                                // their ID in the message.
                                if(batch.PickingComplete)
                                    scanningPromptFragment.displayError("Picking already complete on Batch ID:" + batch.ID);
                                else
                                {
                                    if(batch.MobilePickingType != null)
                                    {
                                        // From a scan, only these four types proceed.
                                        // BulkPaperless and any other type get the unsupported
                                        // message here, although tapping a BulkPaperless row still
                                        // reaches its case in navigateToBatchType.
                                        switch (batch.MobilePickingType) {
                                            case "OneLabelPerPick":
                                            case "Bulk":
                                            case "MultiTote":
                                            case "MultiOrderMultiTote":
                                                // The batch's own ID is converted to a string and
                                                // used in place of the barcode, and an "ALL"
                                                // assignment makes navigateToBatchType claim the
                                                // batch first.
                                                navigateToBatchType(batch.ID.toString(), batch.MobilePickingType, batch.AssignedUser.equals("ALL"));
                                                break;
                                            default:
                                                scanningPromptFragment.displayError("Picking Type:" + batch.MobilePickingType + " is not supported on this version!");
                                                break;
                                        }
                                    }
                                    else
                                    {
                                        scanningPromptFragment.displayError("No Picking Type set on Batch ID:" + batch.ID);
                                    }
                                }
                            }
                            else onError(data);
                        }

                        @Override
                        public void onError(String result) {
                            // As for orders, the message quotes the barcode, not the error text.
                            scanningPromptFragment.displayError("Unable to Find Batch with ID:" + barcode);
                        }
                    });
                    mBatchLookup.execute((Void) null);
                }
                else
                {
                    // Invalid batch id - display error
                    scanningPromptFragment.displayError("Unable to Find Batch with ID:" + barcode);
                }

                break;
            // Scans are ignored for any other order type.
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // The empty view is hidden here because the result handlers only ever show it; a non-empty
        // reload then leaves it hidden.
        orderListEmptyView.setVisibility(View.GONE);
        retrieveOpenOrders();
    }

    public void showChoosePickingTypeDialog(final String Barcode, final OrderBreakdown Order)
    {
        // The dialog offers Standard on the negative button and FlexiPick on the positive one.
        // Each calls the four-argument navigateToOrder, which sends false for the tote flag, and
        // assigns first when the order is still assigned to "ALL", sending the chosen type with
        // the assignment. Barcode holds the order id as a string, from a scan or from the row's id
        // tag. Any exception during navigation is caught and discarded.
        final AlertDialog Dialog =  new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_shopping_basket_black_24dp)
                .setTitle("Choose Picking Method ?")
                .setNegativeButton("Standard Tote Pick", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try
                        {
                            navigateToOrder(Barcode, Order.AssignedUser.equals("ALL"), MobilePickingType.Standard, Order.Status);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                })
                .setPositiveButton("Flexi Pick", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try
                        {
                            navigateToOrder(Barcode, Order.AssignedUser.equals("ALL"), MobilePickingType.FlexiPick, Order.Status);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }).create();

        // The buttons are coloured in the show listener because getButton is called only once the
        // shown dialog's buttons exist.
        Dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.BLACK);
                Dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.GREEN);
            }
        });

        // Nothing runs until the user picks a button.
        Dialog.show();
    }
}
