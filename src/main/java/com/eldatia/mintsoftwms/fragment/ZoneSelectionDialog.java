/*
 * Shows a dialog listing the zones of the warehouse currently held by ApiManager. The zones come
 * from an APITask GET request, and Gson parses them into the list behind the adapter. Tapping a
 * zone stores its name and ID back into ApiManager and closes the dialog. The list, adapter and
 * views are fields built in onCreateDialog, so the request callbacks and the click listener all
 * work on the same instances. On dismissal the event is passed on to the parent fragment when that
 * fragment listens for dismissals.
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
import com.eldatia.mintsoftwms.adapters.AvailableZoneAdapter;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.oms.Zone;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

import java.util.ArrayList;
import java.util.Arrays;

public class ZoneSelectionDialog extends DialogFragment {
    private static final String TAG = "ZoneSelectioDialog";
    private LinearLayout emptyView;
    private TextView textView;
    private ListView listView;
    private AvailableZoneAdapter adapter;
    /**
     * Backing list the adapter was built with; it is filled in place so notifyDataSetChanged can
     * pick up the new rows.
     */
    private ArrayList<Zone> availableZones;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = View.inflate(getActivity(), R.layout.dialog_zone_list, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
        builder.setView(view);
        availableZones = new ArrayList<>();
        adapter = new AvailableZoneAdapter(getActivity(), R.layout.list_item_warehouses, availableZones);
        emptyView = (LinearLayout) view.findViewById(R.id.available_zone_empty_view);
        listView = (ListView) view.findViewById(R.id.available_zone_list_view);
        textView = (TextView) view.findViewById(R.id.available_zone_text_view);
        // While the adapter holds no zones the list shows emptyView instead, which covers the time
        // before the request returns.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        // The dialog is created before the click listener is set so that the listener can close
        // it.
        final AlertDialog dialog = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Swapping to the empty view hides the list as soon as a choice is made, before
                // the dialog goes away.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                Zone selectedZone = adapter.getItem(position);
                // position indexes the adapter, so the chosen zone follows whatever order the
                // server returned.
                ApiManager.getInstance().SetZone(selectedZone.Name, selectedZone.ID);
                textView.setText(selectedZone.Name);
                dialog.dismiss();
            }
        });

        // Loads the zones for the current warehouse id. A failed request leaves the list empty and
        // shows its error in the title.
        new APITask(getActivity(), APITask.ApiMethod.GET,
                ApiManager.getInstance().getAPIKey(), getString(R.string.api_warehouse_zones,
                ApiManager.getInstance().getWarehouseId()), new TaskListener() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "Zone Response:" + result);
                Gson gson = new Gson();
                // The response must be a JSON array of zone objects; an empty array adds nothing
                // and leaves the empty view showing.
                Zone[] zones = gson.fromJson(result, Zone[].class);
                availableZones.addAll(Arrays.asList(zones));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String result) {
                textView.setText(result);
            }
        }).execute();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The parent is only told when it implements OnDismissListener; otherwise the dismissal
        // stops here.
        final Fragment fragment = getParentFragment();
        if (fragment instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) fragment).onDismiss(dialog);
        }
    }
}
