package com.eldatia.mintsoftwms.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.adapters.ClientProductAdapter;
import com.eldatia.mintsoftwms.oms.ClientProduct;

import java.util.List;

/**
 * Dialog to allow user to select a client from a list
 */
public class ClientSelectionDialog extends DialogFragment
{
    private static final String TAG = "ClientSelectionDialog";

    /** Client selection listner */
    private ClientSelectListener m_ClientSelectListener;

    /**
     * The list of clients to select from
     */
    private List<ClientProduct> clients;

    /**
     * Adapter to bind clients to a view
     */
    private ClientProductAdapter adapter;

    /**
     * The empty view with text to say clients list is empty
     */
    private LinearLayout emptyView;

    /**
    * The list view to display clients
    */
    private ListView listView;

    /**
     * Static text view for placeholder text
     */
    private TextView textView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Recreated by the system (e.g. on rotation), the dialog has lost its clients and listener,
        // so it closes without building its list.
        if (clients == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        //Inflate the content
        View content = View.inflate(getActivity(), R.layout.dialog_client_list, null);


        // A theme of 0 makes the builder use the activity's default alert dialog theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);

        builder.setView(content);
        // setClients must be called before the dialog is created, because the adapter is built
        // from that list.
        adapter = new ClientProductAdapter(getActivity(), R.layout.list_item_clients, clients);
        emptyView = (LinearLayout) content.findViewById(R.id.clients_empty_view);
        listView = (ListView) content.findViewById(R.id.clients_list_view);
        textView = (TextView) content.findViewById(R.id.client_text_view);

        // The ListView shows emptyView by itself whenever the adapter has no items.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);

        final AlertDialog dialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id)
            {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // The item is read before dismiss so the listener receives the selected client.
                ClientProduct clientProduct = adapter.getItem(position);

                // Fire listener
                if (m_ClientSelectListener != null)
                    m_ClientSelectListener.selected(clientProduct);

                // Dismissing runs onDismiss, which also notifies the parent fragment.
                dialog.dismiss();
            }
        });

        adapter.notifyDataSetChanged();
        return dialog;
    }

    /**
     * The listener is optional. With none set, a selection just closes the dialog.
     */
    public void setListner(ClientSelectListener listener){
        this.m_ClientSelectListener = listener;
    }

    public void setClients(List <ClientProduct> clients)
    {
        this.clients = clients;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        // Back or a tap outside closes the dialog without a selection.
        if (m_ClientSelectListener != null)
            m_ClientSelectListener.cancelled();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // Dismissal is forwarded only when a parent fragment exists and implements
        // OnDismissListener. Otherwise nothing is forwarded.
        Fragment parent = getParentFragment();
        if(parent instanceof DialogInterface.OnDismissListener)
        {
            ((DialogInterface.OnDismissListener) parent).onDismiss(dialog);
        }
    }

    /*
     * Client selection listener
     */
    public interface ClientSelectListener {
        void selected(ClientProduct product);
        void cancelled();
    }
}
