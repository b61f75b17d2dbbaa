/*
 * Shows a dialog listing Bluetooth Zebra printers and connects to the one the user taps. Discovery
 * starts while the dialog is being built, and each printer it finds is appended to the list behind
 * the adapter. A tap hides the list, shows the empty view with status text, and runs
 * SelectedPrinterTask; success and error both put the message in the text view and dismiss the
 * dialog. On dismissal a parent fragment that implements OnDismissListener is told.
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

import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.adapters.DiscoveredPrinterAdapter;
import com.eldatia.mintsoftwms.tasks.SelectedPrinterTask;
import com.eldatia.mintsoftwms.tasks.TaskListener;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import java.util.ArrayList;

public class PrinterConnectionDialog extends DialogFragment {
  private final static String TAG = "PrinterConnectionDialog";
  /**
   * The same list is shared by the adapter and the discovery handler, so the handler appends here
   * and then notifies the adapter.
   */
  private ArrayList<DiscoveredPrinter> discoveredPrinters;
  private DiscoveredPrinterAdapter adapter;
  private ListView listView;
  private LinearLayout emptyView;
  private TextView textView;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = View.inflate(getActivity(), R.layout.dialog_printer_connect, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);

    builder.setView(view);

    discoveredPrinters = new ArrayList<>();
    adapter = new DiscoveredPrinterAdapter(this.getActivity(), R.layout.list_item_discovered_printer, discoveredPrinters);
    emptyView = view.findViewById(R.id.discovered_printers_empty_view);
    listView = view.findViewById(R.id.discovered_printers_list_view);
    textView = view.findViewById(R.id.discovered_printers_text_view);

    // The empty view is shown while the list has no printers, until discovery finds the first one.
    listView.setEmptyView(emptyView);
    listView.setAdapter(adapter);
    // The dialog is created here, before the click listener, so the task callbacks can dismiss it.
    final AlertDialog dialog = builder.create();
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Hide the list view
        listView.setVisibility(View.GONE);
        // Show the empty view which we will use to inform the user of what's going on
        emptyView.setVisibility(View.VISIBLE);
        // Perform an async task to connect to the chosen printer
        new SelectedPrinterTask(textView, adapter.getItem(position), new TaskListener() {
          @Override
          public void onSuccess(String message) {
            textView.setText(message);
            dialog.dismiss();
          }
          @Override
          public void onError(String message) {
            textView.setText(message);
            dialog.dismiss();
          }
        }).execute();
      }
    });
    // Search for bluetooth printers
    try {
      // The Zebra SDK reports each found printer through foundPrinter, and the end or failure of
      // the search through the other callbacks.
      BluetoothDiscoverer.findPrinters(getActivity(), new DiscoveryHandler() {
        @Override
        public void foundPrinter(DiscoveredPrinter printer) {
          Log.i(TAG, "Discovered a printer");
          // Add the printer to the list
          discoveredPrinters.add(printer);
          // Notify the adapter that data in the list view has changed!
          adapter.notifyDataSetChanged();
        }

        @Override
        public void discoveryFinished() {
          Log.i(TAG, "Discovery finished");
        }

        @Override
        public void discoveryError(String message) {
          Log.i(TAG, "Discovery error");
        }
      });
    } catch (ConnectionException e) {
      // When discovery cannot start, the failure is only logged, and the dialog still opens with
      // its empty view.
      Log.i(TAG, "Printer connection error");
    }
    return dialog;
  }

  @Override
  public void onDismiss(final DialogInterface dialog) {
    super.onDismiss(dialog);
    // The dismissal is passed on only when the parent fragment implements OnDismissListener.
    final Fragment parent = getParentFragment();
    if (parent instanceof DialogInterface.OnDismissListener) {
      ((DialogInterface.OnDismissListener) parent).onDismiss(dialog);
    }
  }
}
