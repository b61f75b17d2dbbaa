/*
 * Lists the ASNs of one client, given by the client_id_tag extra, in the current warehouse and the
 * same status set as the client list. Each row shows ID, PO reference, supplier, client short
 * name, quantity and a coloured status tag. A tap on a row is routed through handleBarcode exactly
 * like a scanned barcode. The next screen depends on a preference read in onCreate: the flexi
 * putaway screen when it is true (the default), otherwise the item list. A swipe refresh repeats
 * the request.
 */
package com.eldatia.mintsoftwms;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.google.gson.JsonSyntaxException;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.bases.ScannerActivityBase;
import com.eldatia.mintsoftwms.fragment.ScanningPromptFragment;
import com.eldatia.mintsoftwms.oms.asn.ASN;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.eldatia.mintsoftwms.zxing.IntentIntegrator;
import com.eldatia.mintsoftwms.zxing.IntentResult;
import com.raldetia.tagview.TagView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ASNListActivity extends ScannerActivityBase
        implements SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = "ASNListActivity";
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout openOrderListView;
    private RelativeLayout orderListEmptyView;

    private APITask mSearchTask = null;
    /**
     * Read from the intent in onCreate and sent as the ClientId filter; a missing extra stays null
     * and is passed as is.
     */
    private String CLIENT_ID;

    /**
     * Overwritten in onCreate by the stored preference, so this initial false only matters before
     * onCreate runs.
     */
    private boolean mUseFlexiASNScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwner(TAG);
        setContentView(R.layout.activity_order_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        openOrderListView = (LinearLayout) findViewById(R.id.open_order_list_container);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.order_list_swipe_refresh_content);
        orderListEmptyView = (RelativeLayout) findViewById(R.id.order_list_empty_view);

        swipeRefreshLayout.setOnRefreshListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CLIENT_ID = getIntent().getStringExtra(getString(R.string.client_id_tag));
        // An unset preference counts as true, so the flexi putaway screen is the default.
        mUseFlexiASNScreen = sharedPreferences.getBoolean(getString(R.string.asn_use_new_layout_key), true);

        scanningPromptFragment = (ScanningPromptFragment)
                getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);

        setActivityTitle();
        retrieveAvailableASNItems();

    }


    private void setActivityTitle() {
        String title = getResources().getString(R.string.title_activity_asn_awaiting);
        setTitle(title);
    }

    private void retrieveAvailableASNItems() {
        showProgress(true);
        String api_key = ApiManager.getInstance().getAPIKey();
        mSearchTask = new APITask(this, APITask.ApiMethod.GET, api_key,
                getResources().getString(R.string.api_asn_list), new TaskListener() {
            @Override
            public void onSuccess(String msg) {
                handleOrderResults(msg);
            }
            @Override
            public void onError(String msg) {
                showProgress(false);
                Toast.makeText(getApplicationContext(), "Unable to retrieve ASNs", Toast.LENGTH_LONG).show();
            }
        });
        // Same status filter as the client list, narrowed here by client id as well.
        mSearchTask.addParams("ASNStatusId", "3;7;9;10");
        mSearchTask.addParams("ClientId", CLIENT_ID);
        Integer warehouseId = ApiManager.getInstance().getWarehouseId();
        // The warehouse id must already be set in ApiManager, since toString is called on it
        // directly.
        mSearchTask.addParams("WarehouseId",warehouseId.toString());
        mSearchTask.execute((Void) null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode,
                intent);
        // A null result or null contents leave the screen unchanged.
        if (scanResult != null) {
            if (scanResult.getContents() != null) {
                handleBarcode(scanResult.getContents(), 0);
            }
        }
    }

    /**
     * Shows the progress UI and hides the list.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again when the animation ends, so hiding is immediate and
        // only the reappearing list fades in.
        openOrderListView.setVisibility(show ? View.GONE : View.VISIBLE);
        openOrderListView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                openOrderListView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // The swipe spinner follows the same flag as the list visibility.
        swipeRefreshLayout.setRefreshing(show);
    }

    private void handleOrderResults(String jsonString) {
        showProgress(false);
        try {
            // Clearing before parsing stops refreshes from stacking rows and leaves the list empty
            // if parsing fails.
            openOrderListView.removeAllViews();
            Gson gson = new Gson();
            ASN[] ASNs = gson.fromJson(jsonString,
                    ASN[].class);
            // An empty body parses to null and is shown as an empty list.
            List<ASN> ASNList = Arrays.asList(ASNs == null ? new ASN[0] : ASNs);
            if (ASNList.size() == 0) {
                // Only set visible here; onRefresh hides it before the next request.
                orderListEmptyView.setVisibility(View.VISIBLE);
            } else {
                for (ASN asn : ASNList) {
                    View view = getLayoutInflater().inflate(R.layout.open_order_list_item, openOrderListView, false);

                    TextView listItemText = (TextView) view.findViewById(R.id.open_order_list_main_text);
                    TextView listSubItemText = (TextView) view.findViewById(R.id.open_order_list_sub_text);
                    TextView listItemNumText = (TextView) view.findViewById(R.id.open_order_num_items_text);
                    GridLayout itemTagLayout = (GridLayout) view.findViewById(R.id.open_order_item_tag_layout);

                    // Labels are always written and null parts become empty; ID 12 with no PO
                    // reference and supplier "ABC" gives "ID:12 PO: Supplier:ABC".
                    String mainText = "ID:" + asn.ID + " " + "PO:";
                    if (asn.POReference != null)
                        mainText += asn.POReference;
                    mainText += " Supplier:";
                    if (asn.Supplier != null)
                        mainText += asn.Supplier;

                    listItemText.setText(mainText);
                    listSubItemText.setText(asn.CLIENTSHORTNAME);
                    listItemNumText.setText(String.format(Locale.getDefault(), "%d", asn.Quantity));

                    // The ASN id is kept as a string so the click listener can pass it to
                    // handleBarcode as if it had been scanned.
                    view.setTag(R.string.asn_id_tag, asn.ID.toString());

                    // Each row gets one status tag, coloured by createStatusTag.
                    itemTagLayout.addView(createStatusTag(asn, itemTagLayout));

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String barcode = (String) v.getTag(R.string.asn_id_tag);
                            handleBarcode(barcode, 0);
                        }
                    });

                    openOrderListView.addView(view);
                }
            }
        } catch (JsonSyntaxException jse) {
            // On bad JSON the user gets a toast and the full body is logged alongside the parser
            // message.
            Toast.makeText(getApplicationContext(), getString(R.string.error_unable_to_parse_json), Toast.LENGTH_LONG).show();
            Log.e(TAG, String.format("Unable to parse JSON: %s\n\n%s", jsonString, jse.getMessage()));
        }
    }

    private TagView createStatusTag(ASN order, ViewGroup parent) {
        TagView tagView = (TagView) getLayoutInflater().inflate(R.layout.tag_item, parent, false);
        // Status 7 is yellow and every other status green; a Quantity of 3 gives tag text
        // "<GoodsInType> x 3".
        if (order.ASNStatusId.equals(7)) {
            tagView.setTagColor(ContextCompat.getColor(this, R.color.yellow_400));
        } else {
            tagView.setTagColor(ContextCompat.getColor(this, R.color.green_400));
        }
        tagView.setText(order.GoodsInType + " x " + order.Quantity);
        return tagView;
    }

    @Override
    public void handleBarcode(String barcode, Integer quantity) {
        // Both branches pass the barcode text as the ASN id and finish this screen first, so back
        // skips it.
        if (mUseFlexiASNScreen) {
            Intent intent = new Intent(this, ASNFlexiPutawayActivity.class);
            intent.putExtra(getResources().getString(R.string.asn_id_tag), barcode);
            finish();
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ASNItemListActivity.class);
            intent.putExtra(getResources().getString(R.string.asn_id_tag), barcode);
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        // Hidden first because handleOrderResults never hides the empty view on its own.
        orderListEmptyView.setVisibility(View.GONE);
        retrieveAvailableASNItems();
    }
}
