/*
 * Fills a container with one row per ASN item, showing either the received items or the
 * outstanding ones depending on the flag set at creation. Each row shows the item name, SKU, SSCC
 * when present, and a received/expected count. On outstanding rows, buttons pass the item to the
 * ASNActionListener for manual receipt, when ApiManager allows it, and for location suggestions.
 * Product images load asynchronously into each row's badge. An empty outstanding list reveals an
 * all-done panel.
 */
package com.eldatia.mintsoftwms.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.listeners.ASNActionListener;
import com.eldatia.mintsoftwms.oms.asn.ASN;
import com.eldatia.mintsoftwms.oms.asn.ASNItem;
import com.eldatia.mintsoftwms.tasks.DownloadImageTask;

/**
 * List of ASN items.
 */
public class ASNListFragment extends Fragment {

    /**
     * ASN
     */
    private ASN m_ASN;
    /**
     * Listener.
     */
    private ASNActionListener m_listener;
    /**
     * Is received or to pick.
     */
    private boolean m_Received;
    /**
     * Required empty public constructor
     */
    public ASNListFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param asn Asn loaded
     * @return A new instance of fragment ASNListFragment.
     */
    public static ASNListFragment newInstance(boolean pIsReceived, ASN asn, ASNActionListener listener) {
        ASNListFragment fragment = new ASNListFragment();
        fragment.setReceived(pIsReceived);
        fragment.setASN(asn);
        fragment.setASNActionListener(listener);
        return fragment;
    }


    public void setReceived(boolean pIsReceived) {
        this.m_Received = pIsReceived;
    }

    /**
     * Set the asn
     */
    public void setASN(ASN asn) {
        this.m_ASN = asn;
    }

    /**
     * Set the listener.
     */
    public void setASNActionListener(ASNActionListener listener) {
        this.m_listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_asn_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fetch the flexi-pick list view from the UI
        LinearLayout flexiPickList = view.findViewById(R.id.flexipick_container);
        int rowCount = 0;
        // Every item lands in exactly one of the two lists. For example, 3 of 5 received goes to
        // the outstanding list, while 5 of 5 or 6 of 5 goes to the received list.
        for (final ASNItem Item : m_ASN.Items) {
            if (m_Received)
            {
                if (Item.QuantityReceieved < Item.QuantityExpected)
                    continue;
            }
            else
            {
                if (Item.QuantityReceieved >= Item.QuantityExpected)
                    continue;
            }
            // Generate a new list item to add to our list view.
            View listItem = getLayoutInflater().inflate(R.layout.flexipick_list_item, flexiPickList, false);
            // Grab references to the appropriate inner views
            TextView mainText = (TextView) listItem.findViewById(R.id.flexipick_list_item_main_text);
            TextView subText = (TextView) listItem.findViewById(R.id.flexipick_list_item_sub_text);
            TextView subText2 = (TextView) listItem.findViewById(R.id.flexipick_list_item_sub_text2);
            TextView subText3 = (TextView) listItem.findViewById(R.id.flexipick_list_item_sub_text3);
            TextView subText4 = (TextView) listItem.findViewById(R.id.flexipick_list_item_sub_text4);
            // The fourth sub-line has no use here, so it is removed from the layout.
            subText4.setVisibility(View.GONE);
            ImageView badge = (ImageView) listItem.findViewById(R.id.flexipick_list_item_badge);
            ImageView manualPickButton = (ImageView) listItem.findViewById(R.id.flexipick_list_item_manual_button);
            ImageView suggestLocationButton = (ImageView) listItem.findViewById(R.id.flexipick_list_item_suggest_location_button);
            mainText.setText(Item.NAME);
            subText.setText("SKU:" + Item.SKU);
            // SSCC is shown only when non-null and non-empty. Otherwise the text is blanked so the
            // layout's default text does not show.
            if (Item.SSCCNumber != null && !Item.SSCCNumber.isEmpty())
                subText2.setText("SSCC:" + Item.SSCCNumber);
            else
                subText2.setText("");

            subText3.setText("Rcvd: " + Item.QuantityReceieved + "/" + Item.QuantityExpected);
            // Only over-receipt is flagged, for example "Rcvd: 6/5". This can happen only in the
            // received list, because outstanding rows always have fewer received than expected.
            if (Item.QuantityReceieved > Item.QuantityExpected)
                subText3.setTextColor(Color.RED);

            // Manual receipt is offered only for outstanding items, and only when ApiManager
            // enables it. Otherwise the button is hidden entirely.
            if (!m_Received  && ApiManager.getInstance().ASNManuallyConfirmReceipt())
                manualPickButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        m_listener.ManualReceive(Item);
                    }
                });
            else
                manualPickButton.setVisibility(View.GONE);

            if (!m_Received)
            {
                // Both the suggest button and the product badge open location suggestions. In the
                // received list the badge gets no click handler.
                suggestLocationButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        m_listener.SuggestLocations(Item);
                    }
                });

                badge.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        m_listener.SuggestLocations(Item);
                    }
                });
            }
            else
                suggestLocationButton.setVisibility(View.GONE);

            // Besides null and empty, the literal strings "NULL" and "null" are treated as no
            // image, so no download is started for them.
            if (Item.ProductImageURL != null && !Item.ProductImageURL.equals("NULL") && !Item.ProductImageURL.equals("null") && !Item.ProductImageURL.isEmpty())
                // Download the product image
                new DownloadImageTask(badge).execute(Item.ProductImageURL);

            flexiPickList.addView(listItem);
            // Counts only the rows actually added, not the items skipped by the filter.
            rowCount = rowCount + 1;
        }
        // The all-done panel applies only to the outstanding list. The lookup is null-checked so a
        // layout without that view is tolerated.
        if (!m_Received && rowCount == 0)
        {
            RelativeLayout pickedAll = (RelativeLayout) view.findViewById(R.id.fragment_picking_list_all_picked);
            if (pickedAll != null)
                pickedAll.setVisibility(View.VISIBLE);
        }
    }
}
