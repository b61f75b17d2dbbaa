/*
 * Shows a confirm/cancel alert whose message comes from a string resource and reports confirmation
 * to the supplied DialogCallback.
 */
package com.eldatia.mintsoftwms.fragment.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.eldatia.mintsoftwms.R;

public class ConfirmationDialogFragment extends DialogFragment
{
    private int messageId;
    DialogCallback callback;

    public ConfirmationDialogFragment(int messageId, DialogCallback callback)
    {
        this.messageId = messageId;
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(this.messageId).setNegativeButton(R.string.cancel, (dialog, which) ->
        {
            // Cancel only closes the dialog, and the callback is never told.
            dismiss();
        }).setPositiveButton(R.string.confirm, (dialog, which) ->
        {
            // Only the confirm button reaches the callback given at construction.
            this.callback.onDialogConfirm();
        });
        return builder.create();
    }
}
