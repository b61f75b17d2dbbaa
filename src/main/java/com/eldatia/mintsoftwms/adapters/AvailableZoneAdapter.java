/*
 * Shows each Zone as one text row using its toString. It reuses the warehouse row layout and that
 * layout's warehouseName view.
 */
package com.eldatia.mintsoftwms.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.oms.Zone;

import java.util.List;

public class AvailableZoneAdapter extends ArrayAdapter<Zone> {
    public AvailableZoneAdapter(Context context, int resource, List<Zone> objects){
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is given.
        if(null == convertView){
            convertView = View.inflate(getContext(),R.layout.list_item_warehouses, null);
        }

        TextView warehouseName = (TextView) convertView.findViewById(R.id.warehouseName);

        // A null entry shows "Error" rather than a zone name.
        if(getItem(position)!=null){
            warehouseName.setText(getItem(position).toString());
        }else{
            warehouseName.setText("Error");
        }
        return convertView;
    }
}
