/*
 * Runs the end-of-pick actions for one order on a picker screen: marking it picked, packed or
 * despatched, printing the shipping label and despatch note, and changing the parcel count. Each
 * action builds an APITask for an endpoint string that has the order id filled in. It parses the
 * JSON reply with Gson and reports success or failure through the shared scanning prompt. The host
 * supplies a DespatchActionListener, which decides whether the order may advance and receives
 * successful status results, and a ShowNumberOfParcelsListener for the parcel count. One busy flag
 * is set through setInProgress before each request and cleared at the top of every callback, so
 * only one request runs at a time.
 */
package com.eldatia.mintsoftwms.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.factory.PrinterFactory;
import com.eldatia.mintsoftwms.fragment.dialogs.InfoDialogFragment;
import com.eldatia.mintsoftwms.oms.MobileDocumentResult;
import com.eldatia.mintsoftwms.oms.OrderDocument;
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

public class DespatchActionFragment extends Fragment {
    public static String TAG = "DespatchActionFragment";
    /**
     * Shared status line that receives the success and error messages of every action in this
     * class.
     */
    private ScanningPromptFragment m_ScanningPrompt;
    private DespatchActionListener m_Listener;

    /**
     * Each request has its own task field; the field is replaced each time its action starts and
     * is used only to execute the task just built.
     */
    private APITask m_MarkPicked;
    private APITask m_MarkPickingSkipped;
    private APITask m_MarkPacked;
    private APITask m_MarkDespatched;
    private APITask m_CreateShippingLabelTask;
    private APITask m_GetPrintableShippingLabelTask;
    private APITask m_GetPrintableDespatchNoteTask;
    private APITask  m_PrintDespatchNoteNetworkTask;
    private ShowNumberOfParcelsListener m_ShowNumberOfParcelsListener;

    private ProgressBar m_ProcessBar;

    /**
     * Filled into every endpoint string through String.format, so all requests target this one
     * order.
     */
    private Integer m_OrderId;
    /**
     * Selects between printing on the device (true) and letting the server print (false); it is
     * unboxed by == true comparisons, so it must be non-null before any print action runs.
     */
    private Boolean m_LocalPrinter;
    /**
     * Passed to PrinterFactory when building on-device print jobs; after a system recreation it is
     * the application context.
     */
    private Context m_Context;

    // Api task in process indicator
    private Boolean m_InProcess = false;

    /**
     * Dependencies are kept in fields; the order id and printer flag also go in the arguments
     * Bundle, so that onCreate can rebuild a fragment the system recreates after a configuration
     * change or process death. localPrinter comes in as a primitive, so m_LocalPrinter is never
     * null when built here.
     */
    public static DespatchActionFragment newInstance(ScanningPromptFragment spf, Integer orderId, boolean localPrinter, Context context, DespatchActionListener listener, ShowNumberOfParcelsListener numberOfParcelsListener)
    {
        DespatchActionFragment fragment = new DespatchActionFragment();
        fragment.setScanningPrompt(spf);
        fragment.setOrderId(orderId);
        fragment.setLocalPrinter(localPrinter);
        fragment.setContext(context);
        fragment.setListener(listener);
        fragment.setShowNumberOfParcelsListener(numberOfParcelsListener);
        Bundle args = new Bundle();
        args.putInt("OrderId", orderId);
        args.putBoolean("LocalPrinter", localPrinter);
        fragment.setArguments(args);
        return fragment;

    }
    public void setScanningPrompt(ScanningPromptFragment scanningPrompt) {
        this.m_ScanningPrompt = scanningPrompt;
    }

    public void setListener(DespatchActionListener listener)
    {
        this.m_Listener = listener;
    }

    public void setOrderId(Integer orderId)
    {
        this.m_OrderId = orderId;
    }

    public void setLocalPrinter(Boolean localPrinter)
    {
        this.m_LocalPrinter = localPrinter;
    }

    public void setContext(Context context) { this.m_Context = context; }

    public void setShowNumberOfParcelsListener(ShowNumberOfParcelsListener listener){this.m_ShowNumberOfParcelsListener = listener;}

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Recreated by the system: the listeners and prompt are those of the picker screen that
        // hosts this page.
        if (m_Listener == null) {
            // Only the order id and printer flag survive in the arguments; the context, prompt and
            // listeners are looked up from the hosting activity instead.
            m_OrderId = getArguments().getInt("OrderId");
            m_LocalPrinter = getArguments().getBoolean("LocalPrinter");
            m_Context = getActivity().getApplicationContext();
            // The activity's layout must contain a ScanningPromptFragment with this id, and the
            // activity must implement both listener interfaces, or these casts throw
            // ClassCastException.
            m_ScanningPrompt = (ScanningPromptFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.scanning_prompt_fragment);
            m_Listener = (DespatchActionListener) getActivity();
            m_ShowNumberOfParcelsListener = (ShowNumberOfParcelsListener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_despatch_actions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        m_ProcessBar = view.findViewById(R.id.fragment_despatch_progress);
        // Stays hidden until setInProgress(true) shows it for a running request.
        m_ProcessBar.setVisibility(View.GONE);

        Button btn = view.findViewById(R.id.fragment_despatch_actions_mark_despatched);
        // Despatching requires every item to be complete and none skipped; each failed check shows
        // a dialog and sends no request.
        btn.setOnClickListener(v -> {
            if (!m_Listener.isComplete())
            {
                showCannotPerformActionDialog(R.string.cannot_perform_action_due_to_outstanding_items);
                return;
            }

            if (m_Listener.hasSkippedItem())
            {
                showCannotPerformActionDialog(R.string.cannot_perform_action_due_to_skipped_item);
                return;
            }

            markDespatched();

        });


        btn = view.findViewById(R.id.fragment_despatch_actions_mark_packed);
        // Packing uses the same two checks as despatching.
        btn.setOnClickListener(v -> {
            if (!m_Listener.isComplete())
            {
                showCannotPerformActionDialog(R.string.cannot_perform_action_due_to_outstanding_items);
                return;
            }

            if (m_Listener.hasSkippedItem())
            {
                showCannotPerformActionDialog(R.string.cannot_perform_action_due_to_skipped_item);
                return;
            }

            markPacked();

        });

        btn = view.findViewById(R.id.fragment_despatch_actions_mark_picked);
        // Unlike pack and despatch, a skipped item does not block picking; it sends the
        // picking-skipped request instead of the normal finish-picking one.
        btn.setOnClickListener(v -> {
            if (!m_Listener.isComplete())
            {
                showCannotPerformActionDialog(R.string.cannot_perform_action_due_to_outstanding_items);
                return;
            }

            if (m_Listener.hasSkippedItem())
            {
                markPickingSkipped();
                return;
            }

            markPicked();

        });

        // The print and parcel buttons run without the listener's completeness checks.
        btn = view.findViewById(R.id.fragment_despatch_actions_print_label);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createShippingLabel();
            }
        });

        btn = view.findViewById(R.id.fragment_despatch_actions_print_depsatch_note);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printDespatchNote();
            }
        });

        btn = view.findViewById(R.id.fragment_despatch_actions_no_of_parcels);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeNumberOfParcels();
            }
        });


    }

    /**
     * The message is a string resource id passed to InfoDialogFragment, which is shown under a
     * fixed tag.
     */
    private void showCannotPerformActionDialog(int message)
    {
        InfoDialogFragment dialog = new InfoDialogFragment(message);
        dialog.show(getFragmentManager(), "cannot_perform_action");
    }

    /**
     * Acts as both a guard and a reset. A start request while busy shows an error on the prompt
     * and returns false, so the caller sends nothing. A start request while idle shows the
     * progress bar and returns true. A stop request always hides the bar, clears the flag and
     * returns true. For example, tapping Mark Packed twice quickly starts one task, and the second
     * tap only shows the wait message.
     */
    public boolean setInProgress(boolean value)
    {
        if (value == true && m_InProcess == true)
        {
            m_ScanningPrompt.displayError("API Task in process please wait...");
            return false;
        }
        else if (value == true)
        {
            m_ProcessBar.setVisibility(View.VISIBLE);
            m_InProcess = true;
            return true;
        }
        else
        {
            m_ProcessBar.setVisibility(View.GONE);
            m_InProcess = false;
            return true;
        }
    }

    public void  createShippingLabel()
    {
        // Asks the server to create the label for the order; with a local printer it then fetches
        // the label and prints it on the device.
        if (setInProgress(true) == true) {

            this.m_CreateShippingLabelTask = new APITask(getActivity(), APITask.ApiMethod.GET, ApiManager.getInstance().getAPIKey(), String.format(getString(R.string.api_create_shipping_label), m_OrderId), new TaskListener() {
                @Override
                public void onSuccess(String rawResult) {

                    // Clearing the flag first matters: printShippingLabelLocal calls
                    // setInProgress(true) again and would be refused if the flag were still set.
                    DespatchActionFragment.this.setInProgress(false);

                    Gson gson = new Gson();
                    ToolkitResult result = gson.fromJson(rawResult, ToolkitResult.class);

                    if (result.Success == true) {
                        m_ScanningPrompt.displaySuccess(result.Message);
                        if (m_LocalPrinter == true)
                        {
                            printShippingLabelLocal();
                        }
                    } else {
                        m_ScanningPrompt.displayError(result.Message);
                    }
                }

                @Override
                public void onError(String error) {
                    DespatchActionFragment.this.setInProgress(false);
                    m_ScanningPrompt.displayError(error);
                }
            });

            // PrintToTool is the inverse of the local printer flag, so the server is asked to
            // print only when the device will not.
            if (m_LocalPrinter == true)
            {
                m_CreateShippingLabelTask.addParams("PrintToTool", "false");
            }
            else
            {
                m_CreateShippingLabelTask.addParams("PrintToTool", "true");
            }

            m_CreateShippingLabelTask.execute((Void) null);

        }
    }

    /**
     * Fetches the label as printable pages and hands each page to its own print job from
     * PrinterFactory.
     */
    public void printShippingLabelLocal()
    {
        if (setInProgress(true) == true)
        {
            m_GetPrintableShippingLabelTask = new APITask(getActivity(), APITask.ApiMethod.GET, ApiManager.getInstance().getAPIKey(), String.format(getString(R.string.api_printable_shipping_label), m_OrderId), new TaskListener() {
                @Override
                public void onSuccess(String rawResult) {

                    // The busy flag is cleared before the print jobs start, so another action can
                    // begin while pages are still printing.
                    setInProgress(false);

                    Gson gson = new Gson();
                    MobileDocumentResult result = gson.fromJson(rawResult, MobileDocumentResult.class);

                    if (result.Success == true) {
                        m_ScanningPrompt.displaySuccess("Printing Shipping Labels...");
                        // Starts one print job per page; each job's failure shows its own error,
                        // and a job's success reports nothing.
                        for (OrderDocument document : result.Pages)
                        {
                            PrinterFactory.getPrintTask(m_Context, document, new TaskListener() {
                                @Override
                                public void onSuccess(String result) {

                                }

                                @Override
                                public void onError(String error) {
                                    m_ScanningPrompt.displayError("Unable to Print: " + error);
                                }
                            }).execute();
                        }
                    } else {

                        m_ScanningPrompt.displayError(result.Message);
                    }
                }

                @Override
                public void onError(String error) {
                    setInProgress(false);
                    m_ScanningPrompt.displayError(error);
                }
            });

            m_GetPrintableShippingLabelTask.execute();

        }
    }

    /**
     * Routes by the printer flag: on-device printing fetches pages, otherwise the server is asked
     * to print.
     */
    public void printDespatchNote()
    {
        if (this.m_LocalPrinter == true)
        {
            printDespatchNoteLocal();
        }
        else
        {
            printDespatchNoteNetwork();
        }
    }

    public void changeNumberOfParcels()
    {
        // With no listener set, the button does nothing.
        if (m_ShowNumberOfParcelsListener != null)
        {
            m_ShowNumberOfParcelsListener.Show();
        }
    }

    /**
     * Same fetch-then-print sequence as printShippingLabelLocal, against the despatch-note
     * endpoint.
     */
    public void printDespatchNoteLocal()
    {

        if (setInProgress(true) == true) {
            m_GetPrintableDespatchNoteTask = new APITask(getActivity(), APITask.ApiMethod.GET, ApiManager.getInstance().getAPIKey(), String.format(getString(R.string.api_printable_despatch_note), m_OrderId), new TaskListener() {
                @Override
                public void onSuccess(String rawResult) {

                    setInProgress(false);

                    Gson gson = new Gson();
                    MobileDocumentResult result = gson.fromJson(rawResult, MobileDocumentResult.class);

                    if (result.Success == true) {
                        m_ScanningPrompt.displaySuccess("Printing Despatch Note...");

                        for (OrderDocument document : result.Pages)
                        {
                            PrinterFactory.getPrintTask(m_Context, document, new TaskListener() {
                                @Override
                                public void onSuccess(String result) {

                                }

                                @Override
                                public void onError(String error) {
                                    m_ScanningPrompt.displayError("Unable to Print: " + error);
                                }
                            }).execute();
                        }
                    } else {

                        m_ScanningPrompt.displayError(result.Message);
                    }
                }

                @Override
                public void onError(String error) {
                    setInProgress(false);
                    m_ScanningPrompt.displayError(error);
                }
            });

            m_GetPrintableDespatchNoteTask.execute();
        }
    }

    public void printDespatchNoteNetwork()
    {


        if (setInProgress(true) == true) {
            // The server prints the note itself, and only its result message comes back.
            this.m_PrintDespatchNoteNetworkTask = new APITask(getActivity(), APITask.ApiMethod.GET, ApiManager.getInstance().getAPIKey(), String.format(getString(R.string.api_print_despatch_note), m_OrderId), new TaskListener() {
                @Override
                public void onSuccess(String rawResult) {

                    setInProgress(false);

                    Gson gson = new Gson();
                    ToolkitResult result = gson.fromJson(rawResult, ToolkitResult.class);

                    if (result.Success == true) {
                        m_ScanningPrompt.displaySuccess(result.Message);
                    } else {
                        m_ScanningPrompt.displayError(result.Message);
                    }
                }

                @Override
                public void onError(String error) {
                    setInProgress(false);
                    m_ScanningPrompt.displayError(error);
                }
            });

            m_PrintDespatchNoteNetworkTask.execute();
        }
    }

    public void markPicked()
    {

        if (setInProgress(true) == true) {

            // Sent as POST, as is the picking-skipped request; the pack and despatch requests use
            // GET.
            this.m_MarkPicked = new APITask(getActivity(), APITask.ApiMethod.POST, ApiManager.getInstance().getAPIKey(), String.format(getString(R.string.api_finish_picking_func), m_OrderId), new TaskListener() {
                @Override
                public void onSuccess(String rawResult) {

                    setInProgress(false);

                    Gson gson = new Gson();
                    ToolkitResult result = gson.fromJson(rawResult, ToolkitResult.class);

                    // Only a successful result reaches the host's Complete; a failure stays on
                    // this screen as a prompt error.
                    if (result.Success == true) {
                        m_Listener.Complete(result);
                    } else {

                        m_ScanningPrompt.displayError(result.Message);
                    }
                }

                @Override
                public void onError(String error) {
                    setInProgress(false);
                    m_ScanningPrompt.displayError(error);
                }
            });

            m_MarkPicked.execute();
        }
    }

    public void markPickingSkipped()
    {
        if (setInProgress(true) == true) {

            // Among this class's buttons, only Mark Picked calls this, and only when the host
            // reports a skipped item.
            this.m_MarkPickingSkipped = new APITask(getActivity(), APITask.ApiMethod.POST, ApiManager.getInstance().getAPIKey(), String.format(getString(R.string.api_mark_order_picking_skipped), m_OrderId), new TaskListener() {
                @Override
                public void onSuccess(String rawResult) {

                    setInProgress(false);

                    Gson gson = new Gson();
                    ToolkitResult result = gson.fromJson(rawResult, ToolkitResult.class);

                    if (result.Success == true) {
                        m_Listener.Complete(result);
                    } else {

                        m_ScanningPrompt.displayError(result.Message);
                    }
                }

                @Override
                public void onError(String error) {
                    setInProgress(false);
                    m_ScanningPrompt.displayError(error);
                }
            });

            m_MarkPickingSkipped.execute((Void) null);
        }

    }

    public void markPacked()
    {
        if (setInProgress(true) == true) {

            // Same flow as markPicked, using the pack endpoint and a GET request.
            this.m_MarkPacked = new APITask(getActivity(), APITask.ApiMethod.GET, ApiManager.getInstance().getAPIKey(), String.format(getString(R.string.api_mark_packed), m_OrderId), new TaskListener() {
                @Override
                public void onSuccess(String rawResult) {
                    setInProgress(false);

                    Gson gson = new Gson();
                    ToolkitResult result = gson.fromJson(rawResult, ToolkitResult.class);

                    if (result.Success == true) {
                        m_Listener.Complete(result);
                    } else {

                        m_ScanningPrompt.displayError(result.Message);
                    }
                }

                @Override
                public void onError(String error) {
                    setInProgress(false);
                    m_ScanningPrompt.displayError(error);
                }
            });

            m_MarkPacked.execute();
        }
    }

    public void markDespatched()
    {
        if (setInProgress(true) == true) {

            // Same flow for the despatch endpoint; the button calls this only after both host
            // checks pass.
            this.m_MarkDespatched = new APITask(getActivity(), APITask.ApiMethod.GET, ApiManager.getInstance().getAPIKey(), String.format(getString(R.string.api_despatch_order), m_OrderId), new TaskListener() {
                @Override
                public void onSuccess(String rawResult) {
                    setInProgress(false);

                    Gson gson = new Gson();
                    ToolkitResult result = gson.fromJson(rawResult, ToolkitResult.class);

                    if (result.Success == true) {
                        m_Listener.Complete(result);
                    } else {

                        m_ScanningPrompt.displayError(result.Message);
                    }
                }

                @Override
                public void onError(String error) {
                    setInProgress(false);
                    m_ScanningPrompt.displayError(error);
                }
            });

            m_MarkDespatched.execute();
        }
    }


    /**
     * Called when the parcel-count button is tapped; what it shows is up to the host.
     */
    public interface ShowNumberOfParcelsListener{
        public void Show();
    }

    /**
     * isComplete and hasSkippedItem are polled on each status-button tap to gate the actions;
     * Complete receives the parsed server result of any successful pick, skipped-pick, pack or
     * despatch request.
     */
    public interface DespatchActionListener
    {
        public boolean isComplete();

        public boolean hasSkippedItem();

        public void Complete(ToolkitResult result);

    }


}
