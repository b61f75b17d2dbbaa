/*
 * Renders each SuggestedLocation as a row with "name - type", a sub line and a star icon. The sub
 * line and the icon are chosen separately from the PreviouslyUsed and DefaultLocation flags.
 */
package com.eldatia.mintsoftwms.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.oms.SuggestedLocation;

import java.util.List;

/**
 * Adapter to handle custom layout of a suggested location item
 */

public class SuggestedLocationAdapter extends ArrayAdapter<SuggestedLocation> {

    public SuggestedLocationAdapter(Context context, int resource, List<SuggestedLocation> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = View.inflate(getContext(), R.layout.suggested_location_list_item, null);
        }

        TextView mainTextView = (TextView) convertView.findViewById(R.id.suggested_location_main_text);
        TextView subTextView = (TextView) convertView.findViewById(R.id.suggested_location_sub_text);

        SuggestedLocation singleSugLoc = getItem(position);

        // For example, LocationName A1 and LocationType Shelf give "A1 - Shelf".
        mainTextView.setText(singleSugLoc.LocationName + " - " + singleSugLoc.LocationType);

        // A previously used location shows the note instead of its stock counts; otherwise the
        // line reads like "5 Available - 2 Allocated".
        if (singleSugLoc.PreviouslyUsed) {
            subTextView.setText("Previously used for this product");
        } else {
            subTextView.setText(singleSugLoc.UnAllocated.toString() + " Available - " + singleSugLoc.Allocated.toString() + " Allocated");
        }

        ImageView selectedImg = (ImageView) convertView.findViewById(R.id.suggested_location_image);
        // DefaultLocation wins over PreviouslyUsed: a location that is both gets the filled star
        // while its sub line still says previously used. A previously used non-default location
        // gets the outline star, and any other location gets the half star.
        if (singleSugLoc.DefaultLocation) {
            // Show filled star
            selectedImg.setBackground(getContext().getDrawable(R.drawable.ic_star_black_24dp));
        } else if (singleSugLoc.PreviouslyUsed) {
            // Show star outline
            selectedImg.setBackground(getContext().getDrawable(R.drawable.ic_star_border_black_24dp));
        } else {
            // Show half star
            selectedImg.setBackground(getContext().getDrawable(R.drawable.ic_star_half_black_24dp));
        }

        return convertView;
    }
}
