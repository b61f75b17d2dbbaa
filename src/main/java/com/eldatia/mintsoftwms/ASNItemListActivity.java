/*
 * Shows the lines of one ASN and leads on to putaway. The ASN id arrives as a string extra and is
 * parsed to an integer. A bad id sends the user straight to the full-screen message activity.
 * Otherwise downloadASN fetches the ASN with the API key from default shared preferences, and
 * loadAsnItems draws one row per item. The receive button passes the same id on to
 * ASNPutawayActivity.
 */
package com.eldatia.mintsoftwms;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.eldatia.mintsoftwms.oms.asn.ASN;
import com.eldatia.mintsoftwms.oms.asn.ASNItem;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.raldetia.tagview.TagView;

import java.util.Locale;

public class ASNItemListActivity extends AppCompatActivity {
    private final String TAG = "ASNItemListActivity";
    /**
     * Set once in onCreate and reused for the title, the request path and the putaway extra.
     */
    private Integer ASN_ID;
    /**
     * The downloaded ASN; it stays null until the request succeeds, and stays null if the body is
     * empty.
     */
    private ASN ASN;
    private LinearLayout openOrderListView;
    private RelativeLayout orderListEmptyView;
    private String API_KEY;
    private APITask mASNGetTask;
    private Button mReceiveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asn_order_item_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to null when no key is stored, and that value is passed to APITask unchanged.
        API_KEY = prefs.getString(getString(R.string.api_key), null);

        Intent intent = getIntent();
        String asnId = intent.getStringExtra(getString(R.string.asn_id_tag));

        try {
            ASN_ID = Integer.parseInt(asnId);
        } catch (NumberFormatException e) {
            // A missing or non-numeric extra sends the user to the error screen instead of
            // downloading.
            handleError("Unable to retrieve ASN ID");
            // handleError has already finished the activity, so the view setup and the download
            // must be skipped.
            return;
        }
        openOrderListView = (LinearLayout) findViewById(R.id.asn_item_list_container);
        orderListEmptyView = (RelativeLayout) findViewById(R.id.asn_item_list_empty_view);
        // For an id of 42 the title reads "ASN ID:42".
        setTitle("ASN ID:" + ASN_ID);
        mReceiveButton = (Button) findViewById(R.id.asn_item_list_button);

        mReceiveButton.setOnClickListener(new View.OnClickListener() {
          @Override
            public void onClick(View v) {
                goToPutaway();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        downloadASN();
    }

    public void downloadASN() {
        // The api_asn_get resource is used as a format pattern, with ASN_ID as its only argument.
        mASNGetTask = new APITask(this, APITask.ApiMethod.GET, API_KEY,
                String.format(getString(R.string.api_asn_get), ASN_ID),
                new TaskListener() {
                    @Override
                    public void onSuccess(String msg) {
                        Gson gson = new Gson();
                        // Gson returns null for an empty body. loadAsnItems treats null as "no
                        // items". A body that is not JSON goes to the error screen.
                        try {
                            ASN = gson.fromJson(msg, ASN.class);
                        } catch (JsonSyntaxException e) {
                            handleError(getString(R.string.error_unable_to_parse_json));
                            return;
                        }
                        loadAsnItems();
                    }
                    @Override
                    public void onError(String msg) {
                        // Any request failure shows the same communication message, whatever the
                        // server returned.
                        handleError(getString(R.string.asn_putaway_unable_communicate_msg));
                    }
                });
        mASNGetTask.execute();
    }

    private void goToPutaway() {
        Intent intent = new Intent(this, ASNPutawayActivity.class);
        // The id is turned back into a string because the receiving screens read it as a string
        // extra.
        intent.putExtra(getResources().getString(R.string.asn_id_tag), ASN_ID.toString());
        // Finishing first drops this screen from the back stack.
        finish();
        startActivity(intent);
    }

    private void loadAsnItems() {
        openOrderListView.removeAllViews();
        if (ASN == null) {
            orderListEmptyView.setVisibility(View.VISIBLE);
            return;
        }
        // Rows follow the order of the items in the response.
        for (ASNItem item : ASN.Items) {
            View view = getLayoutInflater().inflate(R.layout.open_order_list_item, openOrderListView, false);
            TextView listItemText = (TextView) view.findViewById(R.id.open_order_list_main_text);
            TextView listSubItemText = (TextView) view.findViewById(R.id.open_order_list_sub_text);
            TextView listItemNumText = (TextView) view.findViewById(R.id.open_order_num_items_text);
            GridLayout itemTagLayout = (GridLayout) view.findViewById(R.id.open_order_item_tag_layout);

            listItemText.setText("SKU:" + item.SKU);
            // The sub line shows the item's EAN/UPC text, and the right-hand number shows the
            // quantity expected.
            listSubItemText.setText(item.GetEANUPCStr());
            listItemNumText.setText(String.format(Locale.getDefault(), "%d", item.QuantityExpected));

            openOrderListView.addView(view);
        }

    }

    /**
     * Builds a green tag with the given text; it uses no status-based colour, unlike the list
     * screens' version.
     */
    private TagView createStatusTag(String text, ViewGroup parent) {
        TagView tagView = (TagView) getLayoutInflater().inflate(R.layout.tag_item, parent, false);

        tagView.setTagColor(ContextCompat.getColor(this, R.color.green_400));
        tagView.setText(text);
        return tagView;
    }

    /**
     * Finishes this screen before opening the message screen, so back from the message does not
     * return here.
     */
    protected void handleError(String errorMessage) {
        Intent intent = new Intent(this, FullScreenMessageActivity.class);
        intent.putExtra(getString(R.string.message_text_key), errorMessage);
        finish();
        startActivity(intent);
    }
}
