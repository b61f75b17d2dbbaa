/*
 * Shows each ClientProduct as one text row. It uses the product's Name field rather than toString.
 */
package com.eldatia.mintsoftwms.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.oms.ClientProduct;

import java.util.List;

public class ClientProductAdapter extends ArrayAdapter<ClientProduct> {
    public ClientProductAdapter(Context context, int resource, List<ClientProduct> objects){
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates the client row layout only when no recycled view is given.
        if(null == convertView){
            convertView = View.inflate(getContext(),R.layout.list_item_clients, null);
        }

        TextView clientName = (TextView) convertView.findViewById(R.id.clientName);

        // A null entry shows "Error" instead of a name.
        if(getItem(position)!=null){
            clientName.setText(getItem(position).Name);
        }else{
            clientName.setText("Error");
        }
        return convertView;
    }
}
