package com.eldatia.mintsoftwms.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.eldatia.mintsoftwms.R;

/**
 * Dialog for choosing a parcel count with plus and minus buttons or by typing it. setQuantity must
 * be called before the dialog is created, because the starting value is shown with toString() and
 * a null count would throw. A dialog the system rebuilds (rotation, process restore) has neither
 * count nor listener, so it closes.
 */
public class NumberOfParcelsDialog extends DialogFragment{
    private static final String TAG = "NumberOfParcelsDialog";

    private ImageView    m_CancelButton;
    private ImageView    m_ConfirmButton;
    private EditText     m_QtyText;
    private ImageView    m_AddQtyButton;
    private ImageView    m_MinusQtyButton;
    private NumberOfParcelsListener m_Listener;
    private Integer m_NumberOfParcels;

    public interface NumberOfParcelsListener {
        void CancelNumberOfParcels();
        void ConfirmNumberOfParcels(Integer NumberOfParcels);
    }

    public void setListener(NumberOfParcelsListener listener) {
        this.m_Listener = listener;
    }

    /**
     * Sets the starting count. The plus and minus buttons and typing then change this same field,
     * so the value passed to confirm is the adjusted one.
     */
    public void setQuantity(Integer num_parcels) {
        this.m_NumberOfParcels = num_parcels;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_number_of_parcels, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);

        builder.setView(view);

        m_CancelButton = (ImageView) view.findViewById(R.id.dialog_number_of_parcels_cancel_button);

        m_CancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When a listener is set, closing the dialog is left to it. Without a listener the
                // dialog dismisses itself.
                if(NumberOfParcelsDialog.this.m_Listener != null)
                {
                    NumberOfParcelsDialog.this.m_Listener.CancelNumberOfParcels();
                }
                else {
                    NumberOfParcelsDialog.this.dismiss();
                }
            }
        });

        m_ConfirmButton = (ImageView) view.findViewById(R.id.dialog_number_of_parcels_confirm_button);
        m_ConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm never dismisses on its own, and it does nothing when no listener is set.
                if(NumberOfParcelsDialog.this.m_Listener != null)
                {
                    // Reports the counter field, which follows the digits typed by hand too.
                    NumberOfParcelsDialog.this.m_Listener.ConfirmNumberOfParcels(NumberOfParcelsDialog.this.m_NumberOfParcels);
                }
            }
        });

        m_QtyText = (EditText) view.findViewById(R.id.dialog_number_of_parcels_qty);
        m_QtyText.setText(m_NumberOfParcels.toString());
        m_QtyText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A typed count replaces the counter; an empty field keeps the last count.
                try {
                    NumberOfParcelsDialog.this.m_NumberOfParcels = Integer.valueOf(s.toString());
                } catch (NumberFormatException e) {
                }
            }
        });

        m_MinusQtyButton = (ImageView) view.findViewById(R.id.dialog_number_of_parcels_minus_button);
        m_AddQtyButton = (ImageView) view.findViewById(R.id.dialog_number_of_parcels_plus_button);

        m_AddQtyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no upper limit on the count.
                NumberOfParcelsDialog.this.m_NumberOfParcels++;
                NumberOfParcelsDialog.this.m_QtyText.setText(NumberOfParcelsDialog.this.m_NumberOfParcels.toString());
            }
        });

        m_MinusQtyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Keeps the count from going below zero.
                if(NumberOfParcelsDialog.this.m_NumberOfParcels != 0) {
                    NumberOfParcelsDialog.this.m_NumberOfParcels--;
                    NumberOfParcelsDialog.this.m_QtyText.setText(NumberOfParcelsDialog.this.m_NumberOfParcels.toString());
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Passes the dismiss on to a parent fragment that listens for it, so that parent knows the
        // dialog closed.
        final Fragment parent = getParentFragment();

        if (parent instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)parent).onDismiss(dialog);
        }
    }
}
