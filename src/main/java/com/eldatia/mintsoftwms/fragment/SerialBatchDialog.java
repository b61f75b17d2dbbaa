/*
 * Shows a dialog for typing a serial or batch number, titled with the text given to setType, and
 * reports the outcome through the listener given to setListener. Add passes the typed text to
 * confirm and Cancel calls cancel. Either way the listener runs first and the dialog is then
 * dismissed. Both setters must be called before the dialog is built, because the title and
 * listener are read from plain fields. On dismissal the parent fragment is told too, if it listens
 * for dismissals.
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
import android.widget.Button;
import android.widget.TextView;

import com.eldatia.mintsoftwms.R;

/**
 * Dialog that allows a user to enter a serial or batch number for items
 */
public class SerialBatchDialog extends DialogFragment {

    private static final String TAG = "SerialBatchDialog";

    private Button mAddButton;
    private Button mCancelButton;
    private TextView mData;
    private TextView mTitle;

    /**
     * Optional. Each button checks it for null and simply dismisses when it is unset.
     */
    private SerialBatchDialogListener mSerialBatchDialogListener;
    private String mType;

    public void setListener(SerialBatchDialogListener listener) {
        mSerialBatchDialogListener = listener;
    }

    public interface SerialBatchDialogListener {
        public void confirm(String data);
        public void cancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_serial_batch, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
        builder.setView(view);

        mCancelButton = view.findViewById(R.id.dialog_return_item_cancel_button);
        mAddButton = view.findViewById(R.id.dialog_return_item_add_button);
        mData = view.findViewById(R.id.serial_batch_data);
        mTitle = view.findViewById(R.id.serial_batch_title);

        // mType is read only here, so calling setType after the dialog is built leaves the title
        // unchanged.
        mTitle.setText(mType);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Cancel Button Clicked");

                if(mSerialBatchDialogListener != null) {
                    mSerialBatchDialogListener.cancel();
                }
                dismiss();
            }
        });

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Add Button Clicked");

                if(mSerialBatchDialogListener != null) {
                    // The text is passed exactly as typed, so it can be empty. Nothing is trimmed
                    // or checked.
                    mSerialBatchDialogListener.confirm(mData.getText().toString());
                }
                dismiss();
            }
        });

        return builder.create();
    }

    public void setType(String type){
        mType = type;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Fragment parentFragment = getParentFragment();
        // getParentFragment returns null when the dialog is not nested in a fragment. The
        // instanceof test then fails, so nothing is forwarded.
        if(parentFragment instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) parentFragment).onDismiss(dialog);
        }
    }

}
