/*
 * Runs three server actions on one ASN: book it in full, part-book it, or mark it awaiting
 * put-away. Each button handler first calls setInProgress(true), which refuses the request unless
 * at least one unit has been received and no other request is running; on acceptance it shows the
 * progress bar. It then sends a GET request built from a string resource and the ASN's ID, and
 * Gson parses the reply into a ToolkitResult. A successful result goes to the listener's Complete;
 * a failed result or an error goes to the scanning prompt. The prompt, ASN and listener must be
 * set, as newInstance does, before the view is created or any action runs.
 */
package com.eldatia.mintsoftwms.fragment;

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
import com.eldatia.mintsoftwms.oms.ToolkitResult;
import com.eldatia.mintsoftwms.oms.asn.ASN;
import com.eldatia.mintsoftwms.oms.asn.ASNItem;
import com.eldatia.mintsoftwms.tasks.APITask;
import com.eldatia.mintsoftwms.tasks.TaskListener;

/**
 * ASN actions.
 */
public class ASNActionFragment extends Fragment {
    /**
     * Listener for completed ASN actions.
     */
    public interface ASNActionPageListener {
        /**
         * Receives the parsed result only when the server reports Success, whichever of the three
         * actions ran.
         */
        void Complete(ToolkitResult result);
    }


    /**
     * Main dialog ui.
     */
    private ScanningPromptFragment m_ScanningPrompt;
    /**
     * ASN
     */
    private ASN m_ASN;
    /**
     * API task in progress.
     */
    private Boolean m_InProcess = false;
    /**
     * Listener.
     */
    private ASNActionPageListener m_Listener;

    /**
     * Process bar to show that processing is happening.
     */
    private ProgressBar m_ProcessBar;
    /**
     * Mark ASN complete task.
     */
    private APITask m_MarkComplete;
    /**
     * Partial book ASN task.
     */
    private APITask m_PartBook;
    /**
     * Identifier for ASN.
     */
    private Integer m_ASNId;

    /**
     * Debug identifier.
     */
    public static String TAG = "ASNActionFragment";

    /**
     * Required empty public constructor
     */
    public ASNActionFragment() {
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ASNActionFragment.
     */
    public static ASNActionFragment newInstance(ScanningPromptFragment scanningPrompt, ASN asn, ASNActionPageListener listener) {
        ASNActionFragment fragment = new ASNActionFragment();
        fragment.setScanningPrompt(scanningPrompt);
        fragment.setASN(asn);
        fragment.setListener(listener);
        return fragment;
    }


    public void setScanningPrompt(ScanningPromptFragment scanningPrompt) {
        this.m_ScanningPrompt = scanningPrompt;
    }


    public void setListener(ASNActionPageListener listener) {
        this.m_Listener = listener;
    }



    public void setASN(ASN asn)
    {
        this.m_ASN = asn;
        // The ID is cached here because the action URLs use it; passing a null ASN would throw at
        // this line.
        this.m_ASNId = asn.ID;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_asn_actions, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bar stays hidden until setInProgress(true) accepts a request.
        m_ProcessBar = view.findViewById(R.id.fragment_asn_progress);
        m_ProcessBar.setVisibility(View.GONE);
        Button markComplete = (Button)view.findViewById(R.id.fragment_asn_actions_mark_complete);
        markComplete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                markComplete();
            }
        });

        Button partBook = (Button)view.findViewById(R.id.fragment_asn_actions_mark_partial_complete);
        partBook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                partBook();
            }
        });

        View awaitingPutAway = view.findViewById(R.id.fragment_asn_actions_mark_awaiting_put_away);
        awaitingPutAway.setOnClickListener(view1 -> markAwaitingPutAway());
    }

    /**
     * Returns whether the caller may go ahead; each refusal shows its reason on the scanning
     * prompt before returning false.
     */
    public boolean setInProgress(boolean inProcess) {
        if (!hasSomethingBeenPicked())
        {
            m_ScanningPrompt.displayError("Please receive at least 1 unit to mark the ASN as Complete.");
            return false;
        }

        // The one busy flag is shared by all three actions, so while any request is running every
        // other button is refused.
        if (inProcess && m_InProcess) {
            m_ScanningPrompt.displayError("API Task in process please wait...");
            return false;
        }

        if (inProcess) {
            m_ProcessBar.setVisibility(View.VISIBLE);
            m_InProcess = true;
            return true;
        }

        m_ProcessBar.setVisibility(View.GONE);
        m_InProcess = false;
        return true;
    }



    /**
     * Example: items expected 5/3 and received 0/0 give false, so the complete actions are
     * refused. If any item has received more than zero, the result is true. If no item expects
     * anything, or the list is empty, the result is also true.
     */
    private boolean hasSomethingBeenPicked()
    {
        for (ASNItem asnItem : m_ASN.Items)
        {
            if (asnItem.QuantityReceieved > 0)
                return true;
        }

        for (ASNItem asnItem : m_ASN.Items)
        {
            if (asnItem.QuantityExpected > 0)
                return false;
        }

        return true;
    }

    public void markComplete()
    {
        if (setInProgress(true)) {
            // The resource string is formatted with the ASN ID to form the endpoint path. The
            // request is a GET carrying the API key held by ApiManager.
            m_MarkComplete = new APITask(getActivity(), APITask.ApiMethod.GET, ApiManager.getInstance().getAPIKey(), String.format(getString(R.string.api_asn_book_in_full), this.m_ASNId), new TaskListener() {
                @Override
                public void onSuccess(String response) {
                    // The busy state is cleared before the reply is parsed, so a rejected result
                    // still frees the buttons.
                    setInProgress(false);
                    Gson gson = new Gson();
                    ToolkitResult result = gson.fromJson(response, ToolkitResult.class);

                    // Success false means the server handled the call but declined it. Its Message
                    // is shown and the listener is not told.
                    if (result.Success) {
                        m_Listener.Complete(result);
                    }
                    else
                    {
                        m_ScanningPrompt.displayError(result.Message);
                    }
                }

                @Override
                public void onError(String serverResponse) {
                    setInProgress(false);
                    m_ScanningPrompt.displayError(serverResponse);
                }
            });

            // execute starts the task asynchronously, and this method returns at once. The outcome
            // arrives later through the listener above.
            m_MarkComplete.execute();
        }
    }

    public void partBook()
    {
        if (setInProgress(true)) {
            // Follows the same flow as markComplete, but uses the part-book endpoint.
            m_PartBook = new APITask(getActivity(), APITask.ApiMethod.GET, ApiManager.getInstance().getAPIKey(), String.format(getString(R.string.api_asn_part_book), this.m_ASNId), new TaskListener() {
                @Override
                public void onSuccess(String response) {
                    setInProgress(false);

                    Gson gson = new Gson();
                    ToolkitResult result = gson.fromJson(response, ToolkitResult.class);

                    if (result.Success) {
                        m_Listener.Complete(result);
                    }
                    else
                    {
                        m_ScanningPrompt.displayError(result.Message);
                    }
                }

                @Override
                public void onError(String serverResponse) {
                    setInProgress(false);
                    m_ScanningPrompt.displayError(serverResponse);
                }
            });

            m_PartBook.execute();
        }
    }


    public void markAwaitingPutAway()
    {
        if (setInProgress(true)) {
            // Unlike the other two actions, this task is held only in a local variable and is not
            // kept in a field.
            APITask awaitingPutAway = new APITask(getActivity(), APITask.ApiMethod.GET, ApiManager.getInstance().getAPIKey(), String.format(getString(R.string.api_MarkAwaitingPutAway), this.m_ASNId), new TaskListener() {
                @Override
                public void onSuccess(String response) {
                    setInProgress(false);

                    Gson gson = new Gson();
                    ToolkitResult result = gson.fromJson(response, ToolkitResult.class);

                    if (result.Success) {
                        m_Listener.Complete(result);
                    }
                    else
                    {
                        m_ScanningPrompt.displayError(result.Message);
                    }
                }

                @Override
                public void onError(String serverResponse) {
                    setInProgress(false);
                    m_ScanningPrompt.displayError(serverResponse);
                }
            });

            awaitingPutAway.execute();
        }
    }
}
