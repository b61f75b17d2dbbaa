/*
 * Builds one page of the picking screen from an order's picking breakdown, showing either the
 * lines still to pick or the lines already done, as the picked flag says. newInstance keeps
 * breakdown, flag and listener in plain fields, not in the arguments Bundle, so an instance the
 * system rebuilds has no breakdown; onCreate then removes it and onCreateView returns no view.
 * onViewCreated inflates one row per matching breakdown line, filling in name, SKU, location,
 * serial/batch/expiry details and quantities, and it starts an image download for rows that have
 * an image URL. On the picking page the manual-pick and skip buttons pass the tapped line to the
 * listener when the API allows manual confirmation, and an all-picked panel shows when no line is
 * left to pick.
 */
package com.eldatia.mintsoftwms.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.listeners.PickingActionListener;
import com.eldatia.mintsoftwms.oms.OrderPickingBreakdown;
import com.eldatia.mintsoftwms.oms.PickingBreakdown;
import com.eldatia.mintsoftwms.tasks.DownloadImageTask;

/**
 * A simple {@link Fragment} subclass.
 */
public class PickingListFragment extends Fragment {

    /**
     * Source of the rows through its Breakdown list; null only on an instance the system rebuilt.
     */
    private OrderPickingBreakdown m_breakdown;
    /**
     * Receives manual-pick and skip taps; only the picking page wires buttons to it.
     */
    private PickingActionListener m_listener;
    /**
     * True for the page of completed lines, false for the page of lines still to pick.
     */
    private boolean m_picked;

    public PickingListFragment() {
    }

    /**
     * Factory method that sets the picked state, breakdown and listener
     */
    public static PickingListFragment newInstance(final boolean picked,
                                                  OrderPickingBreakdown breakdown,
                                                  PickingActionListener pickingActionListener) {
        // The setters run on the new instance before it is attached, so onCreate already sees the
        // breakdown.
        PickingListFragment pickingListFragment = new PickingListFragment();
        pickingListFragment.setBreakdown(breakdown);
        pickingListFragment.setPicked(picked);
        pickingListFragment.setPickingActionListener(pickingActionListener);
        return pickingListFragment;
    }

    public void setPicked(final boolean picked){
        this.m_picked = picked;
    }

    public void setBreakdown(OrderPickingBreakdown breakdown){
        this.m_breakdown = breakdown;
    }

    public void setPickingActionListener(PickingActionListener listener){
        this.m_listener = listener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system (rotation, process restore) without its breakdown: the picker makes
        // new pages once the breakdown has reloaded, so this one goes, and shows nothing meanwhile.
        if (m_breakdown == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Returning null means onViewCreated is never called, so it never reads a null breakdown.
        return m_breakdown == null ? null : layoutInflater.inflate(R.layout.fragment_picking_list, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        LinearLayout lineLayout = view.findViewById(R.id.flexipick_container);

        int numItems = 0;

        for(final PickingBreakdown pick_breakdown : m_breakdown.Breakdown){

            // Don't add any items in the wrong list
            if( (m_picked && !pick_breakdown.Complete) || (!m_picked && pick_breakdown.Complete) ){
                // A line is shown only when its Complete flag equals m_picked: the picked page
                // keeps complete lines, the picking page keeps incomplete ones.
                continue;
            }

            View item = getLayoutInflater().inflate(R.layout.flexipick_list_item, lineLayout, false);

            // Product Name
            TextView name_text = item.findViewById(R.id.flexipick_list_item_main_text);

            // SKU
            TextView sku_text = item.findViewById(R.id.flexipick_list_item_sub_text);

            // Location in warehouse
            TextView location_text = item.findViewById(R.id.flexipick_list_item_sub_text2);

            // Quantity + Complete/Partial Picked Status
            TextView quantity_text = item.findViewById(R.id.flexipick_list_item_sub_text3);

            // Serial / Batch / Expiry Details
            TextView details_text = item.findViewById(R.id.flexipick_list_item_sub_text4);

            // Skipped Quantity
            TextView skipped_text = item.findViewById(R.id.flexipick_list_item_sub_text5);

            // Product image
            ImageView image_view = item.findViewById(R.id.flexipick_list_item_badge);

            // Manual Button
            ImageView manual_button = item.findViewById(R.id.flexipick_list_item_manual_button);

            // Skip Button
            ImageView skip_button = item.findViewById(R.id.flexipick_list_item_skip);

            // Hide this button
            ImageView location_button = item.findViewById(R.id.flexipick_list_item_suggest_location_button);
            // The shared row layout has a suggest-location button that this screen does not use.
            location_button.setVisibility(View.GONE);

            name_text.setText(pick_breakdown.Name);
            sku_text.setText("SKU:" + pick_breakdown.SKU);

            if(pick_breakdown.StorageItemCode != null && !pick_breakdown.StorageItemCode.isEmpty()) {
                // For example, StorageItemCode "T1" and Location "A-01" give "L: T1 A-01"; with no
                // code the text is "L: A-01".
                location_text.setText("L: " + pick_breakdown.StorageItemCode + " " + pick_breakdown.Location);
            }else{
                location_text.setText("L: " + pick_breakdown.Location);
            }

            // Each detail that is present adds its tag and a trailing space, so serial "X9" with
            // batch "B2" gives "S:X9 B:B2 ".
            String details_str = "";

            if(pick_breakdown.SerialNo != null && !pick_breakdown.SerialNo.isEmpty()) {
                details_str += "S:" + pick_breakdown.SerialNo + " ";
            }

            if(pick_breakdown.BatchNo != null && !pick_breakdown.BatchNo.isEmpty()) {
                details_str += "B:" + pick_breakdown.BatchNo + " ";
            }

            if(pick_breakdown.ExpiryDate != null && !pick_breakdown.ExpiryDate.isEmpty()) {
                details_str += "ED:" + pick_breakdown.ExpiryDate + " ";
            }

            if(details_str != null && !details_str.isEmpty()){
                details_text.setText(details_str);
            }
            else{
                // The details line is hidden when there is no serial, batch or expiry.
                details_text.setVisibility(View.GONE);
            }

            // Picked UI
            if(m_picked) {

                skipped_text.setVisibility(View.VISIBLE);
                // The picked page shows the picked and skipped counts through string resources.
                quantity_text.setText(getString(R.string.flexipick_picked, pick_breakdown.PickedQuantity.toString()));
                skipped_text.setText(getString(R.string.flexipick_skipped, pick_breakdown.SkippedQuantity.toString()));

            }
            // Picking UI
            else {
                skipped_text.setVisibility(View.GONE);
                String quantity = Integer.toString(pick_breakdown.Quantity);
                String picked_quantity = Integer.toString(pick_breakdown.PickedQuantity);
                // Formats picked out of ordered, for example with the arguments "2" and "5".
                quantity_text.setText(getString(R.string.flexipick_picked_out_of, picked_quantity, quantity));
            }

            // Manual Pick / Skip Button Listeners
            if(!m_picked && ApiManager.getInstance().ManuallyConfirmPick()) {
                // Each lambda captures this row's line, so each button reports its own row.
                manual_button.setOnClickListener(v -> {
                    m_listener.manualPickOnClick(pick_breakdown);
                });
                skip_button.setOnClickListener(v -> {
                    m_listener.skipItemOnClick(pick_breakdown);
                });
            } else {
                // On the picked page, or when manual confirmation is off, both buttons are hidden.
                manual_button.setVisibility(View.GONE);
                skip_button.setVisibility(View.GONE);
            }

            String thumbnail = pick_breakdown.ImageUrl;

            // URL values that are null, empty or the text "null"/"NULL" start no download, and
            // such rows keep the layout's image.
            if(thumbnail != null && !thumbnail.equals("NULL") && !thumbnail.equals("null") && !thumbnail.isEmpty()){
                // The download task gets the row's image view and the ic_trans_24dp drawable.
                DownloadImageTask downloadImageTask = new DownloadImageTask(image_view, ContextCompat.getDrawable(getContext(), R.drawable.ic_trans_24dp));
                downloadImageTask.execute(pick_breakdown.ImageUrl);
            }

            lineLayout.addView(item);

            // Counts only rows that passed the filter above, and the all-picked check below uses
            // this count.
            numItems++;
        }

        // No Items to pick, show view
        if(!m_picked && numItems == 0){
            RelativeLayout all_picked_layout = view.findViewById(R.id.fragment_picking_list_all_picked);

            // The null check lets a layout without this panel pass without a crash.
            if(all_picked_layout != null) {
                all_picked_layout.setVisibility(View.VISIBLE);
            }
        }
    }
}
