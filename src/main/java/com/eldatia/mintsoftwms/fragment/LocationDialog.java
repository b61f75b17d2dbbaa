/*
 * Shows a dialog listing the stock locations returned for one product, and starts loading them
 * from the API while the dialog is being built. The list starts empty and fills when the request
 * succeeds. An empty reply or an error closes the dialog with a toast, and tapping any row also
 * closes it. However the dialog closes, the closing is passed on to the parent fragment if that
 * parent listens for dismissals.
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
import android.widget.Toast;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.adapters.LocationAdapter;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.oms.SimpleLocation;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

import java.util.ArrayList;
import java.util.Arrays;

public class LocationDialog extends DialogFragment {

    private static final String TAG = "LocationDialog";
    /**
     * Backing list shared with the adapter; replies are added to it in place so that
     * notifyDataSetChanged can redraw the rows.
     */
    private ArrayList<SimpleLocation> availableLocations;
    private ListView listView;
    private LinearLayout emptyView;
    private TextView textView;
    private LocationAdapter adapter;
    /**
     * Sent as the Barcode parameter. It must be set before the dialog is created, because
     * onCreateDialog reads it once when building the request; if it is never set, 0 is sent.
     */
    private Integer PRODUCT_ID = 0;

    public void setPRODUCT_ID(Integer productId) {
        Log.d(TAG, "setPRODUCT_ID:" + productId);
        PRODUCT_ID = productId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final View view = View.inflate(getActivity(), R.layout.dialog_location_list, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);


        builder.setView(view);

        availableLocations = new ArrayList<>();
        adapter = new LocationAdapter(getActivity(), R.layout.result_list_item, availableLocations);
        emptyView = (LinearLayout) view.findViewById(R.id.available_location_empty_view);
        listView = (ListView) view.findViewById(R.id.available_location_list_view);
        textView = (TextView) view.findViewById(R.id.available_location_text_view);

        // The empty view shows while the list has no rows, which includes the time before the
        // reply arrives.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);

        final AlertDialog dialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The chosen row is not passed anywhere; a tap only swaps to the empty view and
                // dismisses the dialog.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                dialog.dismiss();

            }
        });

        APITask apiTask = new APITask(getActivity(), APITask.ApiMethod.GET, ApiManager.getInstance().getAPIKey(), getResources().getString(R.string.api_product_locations_func), new TaskListener() {

            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "Location Response:" + result);
                Gson gson = new Gson();
                // The JSON array maps straight to SimpleLocation[], and its rows are appended to
                // the existing list rather than replacing it.
                SimpleLocation[] locations = gson.fromJson(result, SimpleLocation[].class);
                availableLocations.addAll(Arrays.asList(locations));
                adapter.notifyDataSetChanged();
                if(availableLocations.isEmpty()){
                    dialog.dismiss();
                    Toast.makeText(getContext(),"No Alternative Locations found!",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                dialog.dismiss();
                Toast.makeText(getContext(),error,Toast.LENGTH_SHORT).show();
            }
        });
        apiTask.addParams("Barcode",PRODUCT_ID.toString());
        // Asks the server to leave out unpickable locations.
        apiTask.addParams("ShowUnpickable","false");
        apiTask.execute((Void) null);


        return dialog;
    }

    /**
     * Forwarded for every way the dialog closes, including a row tap, an empty result and an error.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Fragment parentFragment = getParentFragment();
        // Nothing is forwarded when there is no parent fragment or when the parent does not
        // implement OnDismissListener.
        if (parentFragment instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) parentFragment).onDismiss(dialog);
        }
    }
}
