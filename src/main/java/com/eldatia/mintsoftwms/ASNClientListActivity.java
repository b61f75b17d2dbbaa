/*
 * Lists the clients that have ASNs in the current warehouse, using a single GET filtered by
 * warehouse and a set of ASN status ids, and leads the user on to one client's ASN list. onCreate
 * starts the download. handleOrderResults fills the list, or shows the empty view, or jumps
 * straight on when only one client comes back. A row tap, a single result and a barcode scan each
 * finish this screen before starting the next, so back never returns here. A swipe refresh repeats
 * the same request.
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
import com.eldatia.mintsoftwms.oms.ASNClientSummary;
import com.eldatia.mintsoftwms.oms.asn.ASN;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.eldatia.mintsoftwms.zxing.IntentIntegrator;
import com.eldatia.mintsoftwms.zxing.IntentResult;
import com.raldetia.tagview.TagView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ASNClientListActivity extends ScannerActivityBase
        implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Passed to setOwner and used as the log tag; ASNListActivity uses the same string.
     */
    private final String TAG = "ASNListActivity";
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout openOrderListView;
    private RelativeLayout orderListEmptyView;

    /**
     * Holds the most recent request; each refresh replaces it with a new task.
     */
    private APITask mSearchTask = null;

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

        scanningPromptFragment = (ScanningPromptFragment)
                getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);

        setActivityTitle();
        // The download starts as soon as the screen is created, with the progress spinner shown.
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
                getResources().getString(R.string.api_asn_client_list), new TaskListener() {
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
        // The warehouse id must already be set in ApiManager, since toString is called on it
        // directly.
        Integer warehouseId = ApiManager.getInstance().getWarehouseId();
        mSearchTask.addParams("WarehouseId",warehouseId.toString());
        // The four status ids go as one semicolon-separated value; ASNListActivity sends the same
        // value.
        mSearchTask.addParams("ASNStatusId", "3;7;9;10");
        // The cast to Void passes one null argument to the varargs execute.
        mSearchTask.execute((Void) null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode,
                intent);
        // A null result or null contents leave the screen unchanged.
        if (scanResult != null) {
            if (scanResult.getContents() != null) {
                // The quantity argument is passed as 0, and handleBarcode here ignores it. The
                // scanned text is used as the ASN id.
                handleBarcode(scanResult.getContents(), 0);
            }
        }
    }

    /**
     * Shows the progress UI and hides the list.
     */
    private void showProgress(final boolean show) {
        // Platform short animation duration, used for the fade.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again when the animation ends, so hiding takes effect
        // immediately and the fade is only seen when the list reappears.
        openOrderListView.setVisibility(show ? View.GONE : View.VISIBLE);
        openOrderListView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                openOrderListView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // The swipe spinner follows the same flag, so a pull-to-refresh and the first load show
        // the same indicator.
        swipeRefreshLayout.setRefreshing(show);
    }

    private void handleOrderResults(String jsonString) {
        showProgress(false);
        try {
            // Old rows are removed before parsing, so a refresh never duplicates rows and a parse
            // failure leaves the list empty.
            openOrderListView.removeAllViews();
            Gson gson = new Gson();
            ASNClientSummary[] ASNs = gson.fromJson(jsonString,
                    ASNClientSummary[].class);
            List<ASNClientSummary> ASNList = Arrays.asList(ASNs);
            // The empty view is only ever made visible here; onRefresh is what hides it again.
            if (ASNList.size() == 0) {
                orderListEmptyView.setVisibility(View.VISIBLE);
            } else if(ASNList.size() == 1) {
                goToClientAsnList(ASNList.get(0).ClientId.toString());
            } else {
                for (ASNClientSummary cs : ASNList) {
                    // Inflated without attaching so the container's layout params apply; the row
                    // is added explicitly at the end of the loop.
                    View view = getLayoutInflater().inflate(R.layout.open_order_list_item, openOrderListView, false);

                    TextView listItemText = (TextView) view.findViewById(R.id.open_order_list_main_text);
                    TextView listSubItemText = (TextView) view.findViewById(R.id.open_order_list_sub_text);
                    TextView listItemNumText = (TextView) view.findViewById(R.id.open_order_num_items_text);
                    GridLayout itemTagLayout = (GridLayout) view.findViewById(R.id.open_order_item_tag_layout);

                    listItemText.setText(cs.Client);
                    listSubItemText.setText("");
                    // The client's count is formatted with the device locale's digits.
                    listItemNumText.setText(String.format(Locale.getDefault(), "%d", cs.Count));

                    // The client id travels in the row's tag, keyed by a resource id, and the
                    // click listener reads it back from the clicked view.
                    view.setTag(R.string.client_id_tag, cs.ClientId.toString());

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String clientId = (String) v.getTag(R.string.client_id_tag);
                            goToClientAsnList(clientId);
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

    /**
     * Status 7 gets a yellow tag and every other status a green one; the text reads "<GoodsInType>
     * x <Quantity>", for example "... x 5" for a quantity of 5.
     */
    private TagView createStatusTag(ASN order, ViewGroup parent) {
        TagView tagView = (TagView) getLayoutInflater().inflate(R.layout.tag_item, parent, false);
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
        Intent intent = new Intent(this, ASNItemListActivity.class);
        intent.putExtra(getResources().getString(R.string.asn_id_tag), barcode);
        finish();
        startActivity(intent);
    }

    /**
     * The client id goes out under the client_id_tag extra, which ASNListActivity reads in its
     * onCreate.
     */
    public void goToClientAsnList(String clientId) {
        Intent intent = new Intent(this, ASNListActivity.class);
        intent.putExtra(getResources().getString(R.string.client_id_tag), clientId);
        finish();
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Hidden first because handleOrderResults never hides the empty view itself.
        orderListEmptyView.setVisibility(View.GONE);
        retrieveAvailableASNItems();
    }
}
