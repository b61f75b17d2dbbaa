/*
 * Lets the user pick the warehouse to work in from a list fetched from the API when the dialog is
 * built. The request result fills the list, or its error message replaces the title text. Tapping
 * a warehouse stores its name and id in ApiManager, clears the current zone and closes the dialog.
 * Dismissals are forwarded to the parent fragment when it listens for them.
 */
package com.eldatia.mintsoftwms.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.adapters.AvailableWarehouseAdapter;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.oms.Warehouse;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

import java.util.ArrayList;
import java.util.Arrays;

public class WarehouseSelectionDialog extends DialogFragment {

    private static final String TAG = "WarehouseSelectioDialog";

    private ListView listView;
    private LinearLayout emptyView;
    private ArrayList<Warehouse> availableWarehouses;
    private AvailableWarehouseAdapter adapter;
    private TextView textView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(),R.layout.dialog_warehouse_list , null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
        builder.setView(view);

        // A fresh empty list is made each time the dialog is built, so rows from an earlier fetch
        // never carry over.
        availableWarehouses = new ArrayList<>();
        adapter = new AvailableWarehouseAdapter(getActivity(), R.layout.list_item_warehouses, availableWarehouses);
        emptyView = view.findViewById(R.id.available_warehouse_empty_view);
        listView = view.findViewById(R.id.available_warehouse_list_view);
        textView = view.findViewById(R.id.available_warehouse_text_view);


        // Until the request returns, and whenever it yields no warehouses, the list is empty and
        // the empty view shows in its place.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        final AlertDialog dialog = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Swapping to the empty view hides the rows at once, so a second tap cannot pick
                // another warehouse while the dialog closes.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                Warehouse warehouse = adapter.getItem(position);
                ApiManager.getInstance().SetWarehouse(warehouse.Name, warehouse.ID);
                // The zone is reset to an empty name and id 0 whenever a warehouse is chosen, so
                // no earlier zone stays selected with it.
                ApiManager.getInstance().SetZone("",0);
                textView.setText(warehouse.Name);
                dialog.dismiss();
            }
        });

        APITask getWarehouses = new APITask(getActivity(), APITask.ApiMethod.GET, ApiManager.getInstance().getAPIKey(), getString(R.string.api_warehouses), new TaskListener() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "Warehouse Response:"+data);
                // The response is parsed as a JSON array of Warehouse objects and appended to the
                // list that backs the adapter.
                Warehouse[] warehouses = new Gson().fromJson(data, Warehouse[].class);

                availableWarehouses.addAll(Arrays.asList(warehouses));
                // The adapter must be told of the added rows, or the list view would keep showing
                // the empty view.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String message) {
                // The title shows the failure, so it doesn't look like there are no warehouses.
                textView.setText(message);
            }
        });
        getWarehouses.execute();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Fragment parentFragment = getParentFragment();
        if(parentFragment instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) parentFragment).onDismiss(dialog);
        }
    }
}
