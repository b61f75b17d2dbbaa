/*
 * Lists suggested locations for the user to pick from, using the list passed to
 * setSuggestedLocations. Tapping a row reports that location to the listener's selected method and
 * dismisses. The alternative-location button dismisses and then calls cancelled. Both callbacks
 * are skipped when no listener is set. setSuggestedLocations must run before the fragment is
 * created, otherwise onCreate closes it at once. Every dismissal is also forwarded to the parent
 * fragment when it listens for dismissals.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.adapters.SuggestedLocationAdapter;
import com.eldatia.mintsoftwms.oms.SuggestedLocation;

import java.util.ArrayList;
import java.util.List;

public class SuggestedLocationDialog extends DialogFragment {

    private static final String TAG = "SuggestedLocationDialog";

    private ListView listView;
    private LinearLayout emptyView;
    private ArrayList<SuggestedLocation> suggestedLocations;
    private SuggestedLocationAdapter adapter;
    private TextView textView;
    private Button mAltLocationButton;

    private SuggestedLocationSelectListener selectListener;
    private Integer PRODUCT_ID = 0;

    /**
     * Copies the given elements into a new list, so later changes to the caller's list do not
     * reach the adapter. A null argument makes addAll throw.
     */
    public void setSuggestedLocations(List<SuggestedLocation> locations) {
        suggestedLocations = new ArrayList<>();
        suggestedLocations.addAll(locations);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (after a rotation, say), the list and the listener the screen
        // gave are gone, so the dialog is closed instead of built.
        if (suggestedLocations == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(),R.layout.dialog_suggested_location_list , null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
        builder.setView(view);

        // The adapter is backed by suggestedLocations itself, so the rows are exactly the elements
        // handed to setSuggestedLocations.
        adapter = new SuggestedLocationAdapter(getActivity(), R.layout.suggested_location_list_item, suggestedLocations);
        emptyView = view.findViewById(R.id.available_location_empty_view);
        listView = view.findViewById(R.id.available_location_list_view);
        textView = view.findViewById(R.id.available_location_text_view);

        mAltLocationButton = view.findViewById(R.id.suggested_location_alt_button);


        mAltLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Here the dialog is dismissed before cancelled is called, the reverse of the row
                // tap below.
                dismiss();
                if(selectListener != null){
                    selectListener.cancelled();
                }
            }
        });

        // When the list has no rows the empty view is shown in its place, which covers an empty
        // suggestion list.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        final AlertDialog dialog = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hiding the list at once stops a second tap from selecting another location
                // before the dialog closes.
                listView.setVisibility(View.GONE);
                SuggestedLocation suggestedLocation = adapter.getItem(position);
                Log.d(TAG, "Location Selected:"+suggestedLocation.LocationName + " Location ID:"+suggestedLocation.LocationId);
                if(selectListener != null){
                    selectListener.selected(suggestedLocation);
                }
                // This dismisses the AlertDialog rather than the fragment. The selection callback
                // has already run by then.
                dialog.dismiss();
            }
        });

        adapter.notifyDataSetChanged();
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

    public void setListener(SuggestedLocationSelectListener listener){
        selectListener = listener;
    }

    public interface SuggestedLocationSelectListener {
        void selected(SuggestedLocation location);
        void cancelled();
    }
}
