package com.eldatia.mintsoftwms.fragment.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.eldatia.mintsoftwms.R;

/**
 * Information dialog for a message resource, with a single OK button that closes it.
 */
public class InfoDialogFragment extends DialogFragment
{
    private static final String MESSAGE_ID = "message_id";

    public InfoDialogFragment()
    {
    }

    public InfoDialogFragment(int messageId)
    {
        Bundle args = new Bundle();
        args.putInt(MESSAGE_ID, messageId);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.info)
                .setMessage(requireArguments().getInt(MESSAGE_ID))
                .setPositiveButton(R.string.ok, (dialog, which) ->
                {
                    dismiss();
                });
        return builder.create();
    }
}
