/*
 * Lists printers found by the printer discovery library, one text row each. Each row is built from
 * the printer's toString.
 */
package com.eldatia.mintsoftwms.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eldatia.mintsoftwms.R;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;

import java.util.List;

public class DiscoveredPrinterAdapter extends ArrayAdapter<DiscoveredPrinter> {
    public DiscoveredPrinterAdapter(Context context, int resource, List<DiscoveredPrinter> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates the printer row only when no recycled view is given.
        if(null == convertView){
            convertView = View.inflate(getContext(),R.layout.list_item_discovered_printer, null);
        }

        TextView printerName = (TextView) convertView.findViewById(R.id.printerName);

        // A null entry shows "Error" in place of the printer text.
        if(getItem(position)!=null){
            printerName.setText(getItem(position).toString());
        }else{
            printerName.setText("Error");
        }
        return convertView;
    }
}
