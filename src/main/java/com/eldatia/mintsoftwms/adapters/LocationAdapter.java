/*
 * Renders each SimpleLocation as a row with warehouse, location name, location type and a stock
 * line. A recycled row view is reused and all four texts are rewritten.
 */
package com.eldatia.mintsoftwms.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.oms.SimpleLocation;

import java.util.List;

public class LocationAdapter extends ArrayAdapter<SimpleLocation> {

    public LocationAdapter(Context context, int resource, List<SimpleLocation> objects){
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(null == convertView){
            convertView = View.inflate(getContext(),R.layout.result_list_item, null);
        }

        TextView warehouseName = (TextView) convertView.findViewById(R.id.product_location_item_warehouse_name);
        TextView locationName = (TextView) convertView.findViewById(R.id.location_list_item_location_name);
        TextView locationType = (TextView) convertView.findViewById(R.id.location_list_item_location_type);
        TextView stockDesc = (TextView)convertView.findViewById(R.id.location_list_item_stock_info);

        // The item is used without a null check, unlike the other adapters here.
        SimpleLocation singleLoc = getItem(position);

        warehouseName.setText(singleLoc.WarehouseName);
        locationName.setText(singleLoc.LocationName);
        locationType.setText(singleLoc.LocationType);

        // Builds the stock line from both counts, e.g. UnAllocated 5 and Allocated 2 give "5
        // Available - 2 Allocated".
        stockDesc.setText(singleLoc.UnAllocated.toString() + " Available - " + singleLoc.Allocated.toString() + " Allocated");

        return convertView;
    }
}
