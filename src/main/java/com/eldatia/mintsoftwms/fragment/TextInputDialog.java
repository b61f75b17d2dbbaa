/*
 * Asks the user for one line of text in an alert dialog whose title and positive button label come
 * from string resource ids stored in its arguments. The hosting activity must implement
 * TextInputDialogListener, otherwise attaching fails with a ClassCastException. Pressing the
 * positive button hands the entered text to the listener. Cancelling dismisses without any
 * callback.
 */
package com.eldatia.mintsoftwms.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.eldatia.mintsoftwms.R;

public class TextInputDialog extends DialogFragment {

    TextInputDialogListener listener;
    private static final String TITLE_ID = "title_id";
    private static final String POSITIVE_BUTTON_TEXT_ID = "positive_button_text_id";

    /**
     * Needed for the system to recreate the dialog. An instance made this way has no arguments, so
     * requireArguments in onCreateDialog would throw.
     */
    public TextInputDialog() {
    }

    /**
     * Both arguments are string resource ids: the title and the positive button label. They are
     * kept in the arguments, so a dialog recreated by the system (e.g. on rotation) keeps them.
     */
    public TextInputDialog(int titleId, int positiveButtonTextId) {
        Bundle args = new Bundle();
        args.putInt(TITLE_ID, titleId);
        args.putInt(POSITIVE_BUTTON_TEXT_ID, positiveButtonTextId);
        setArguments(args);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            // The context here is the host activity, which is where the listener must be
            // implemented.
            listener = (TextInputDialogListener) context;
        }catch (ClassCastException e){
            throw new ClassCastException(getActivity().toString() + " does not implement TextInputDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_text_input, null);
        EditText textInput = view.findViewById(R.id.dialog_text_input);
        builder.setView(view)
                .setPositiveButton(requireArguments().getInt(POSITIVE_BUTTON_TEXT_ID), (DialogInterface dialogInterface, int id) -> {
                    listener.onDialogPositiveClick(textInput.getText().toString());
                })
                .setNegativeButton(R.string.cancel , (DialogInterface dialogInterface, int id) -> {
                    TextInputDialog.this.dismiss();
                }).setTitle(requireArguments().getInt(TITLE_ID));
        return builder.create();
    }

    public interface TextInputDialogListener{
        void onDialogPositiveClick(String input);
    }
}
