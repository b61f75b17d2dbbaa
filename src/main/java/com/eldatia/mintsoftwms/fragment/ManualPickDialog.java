/*
 * Shows one picking breakdown line for confirmation. The dialog displays its SKU, name, location
 * and image, a quantity, and serial or batch fields that appear only when the line logs them
 * outbound. The caller configures the fragment through the setters, then onCreateDialog builds the
 * view, seeds the quantity and fields, and tells the listener which scan stage to start in. In
 * manual confirm mode the quantity is adjusted with plus and minus buttons; after
 * setScannedQuantity it is fixed to the scanned amount and the buttons are hidden. Confirm checks
 * the required fields and hands breakdown, quantity, serial and batch to the listener; the dialog
 * never dismisses itself on confirm.
 */
package com.eldatia.mintsoftwms.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.oms.PickingBreakdown;
import com.eldatia.mintsoftwms.oms.PickingStage;
import com.eldatia.mintsoftwms.tasks.DownloadImageTask;

/**
 * Dialog for confirming a pick of one breakdown line, with optional serial and batch capture.
 * setBreakdown must be called before the dialog is created, because onCreateDialog reads it
 * unguarded. A dialog the system rebuilds (rotation, process restore) has neither breakdown nor
 * listener, so it closes.
 */
public class ManualPickDialog extends DialogFragment {
    private static final String TAG = "ManualPickDialog";

    private ImageView m_CancelButton;
    private ImageView m_ConfirmButton;
    private PickingBreakdown m_Breakdown;
    private ManualPickListener m_Listener;
    /**
     * Quantity that Confirm sends; it is seeded in onCreateDialog and afterwards changed only by
     * the plus and minus buttons.
     */
    private Integer m_PickingQty;
    private Integer m_ScannedQuantity = 0;
    /**
     * True until setScannedQuantity is called. It decides whether the quantity is editable,
     * whether the breakdown's stored serial and batch prefill the fields, and whether a scan stage
     * is sent to the listener on creation.
     */
    private Boolean m_ManualConfirmMode = true;

    private ImageView m_AddQtyButton;
    private ImageView m_MinusQtyButton;

    private ConstraintLayout m_SerialLayout;
    private ConstraintLayout m_BatchLayout;
    private TextView m_SerialName;
    private TextView m_BatchName;
    private EditText m_Serial;
    private EditText m_Batch;

    private TextView m_QtyText;

    /**
     * Takes effect only if called before the dialog is created, because onCreateDialog reads both
     * fields once.
     */
    public void setScannedQuantity(Integer qty) {
        m_ScannedQuantity = qty;
        m_ManualConfirmMode = false;
    }

    /**
     * Callbacks to the host: Confirm receives the validated values, and SetStage asks the host to
     * move its scanning to a serial or batch step.
     */
    public interface ManualPickListener {
        void Confirm(PickingBreakdown breakdown, Integer qty, String serialNo, String batchNo);

        void Cancel();

        void SetStage(PickingStage stage);
    }

    public void setBreakdown(PickingBreakdown breakdown) {
        m_Breakdown = breakdown;
    }

    /**
     * Writes straight into the fields assigned in onCreateDialog, so these setters can only be
     * used once the dialog exists.
     */
    public void setBatchNo(String BatchNo) {m_Batch.setText(BatchNo); }
    public void setSerialNo(String SerialNo) {m_Serial.setText(SerialNo); }



    public void setListener(ManualPickListener listener) {
        m_Listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the system re-created the fragment. Turning showsDialog off
        // before dismissing keeps onCreateDialog, which would read the absent breakdown, from
        // running.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //Create and assign the view
        View view = View.inflate(getActivity(), R.layout.dialog_manual_pick, null);

        //Create our dialog object
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
        builder.setView(view);

        //Obtain the buttons and page contents

        m_CancelButton = view.findViewById(R.id.dialog_manual_pick_cancel_button);
        m_CancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set, closing is left to the listener; without one, the dialog
                // closes itself.
                if (m_Listener != null) m_Listener.Cancel();
                else dismiss();
            }
        });

        m_ConfirmButton = view.findViewById(R.id.dialog_manual_pick_confirm_button);
        m_ConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_Listener != null) {
                    String SerialNo = null;
                    String BatchNo = null;

                    // Serial is checked before batch, and the first empty required field stops the
                    // confirm: its label turns red and the host is switched to scanning that
                    // value. With both logged and both blank, only serial is flagged.
                    if (m_Breakdown.LogSerialOutbound) {
                        if (m_Serial.getText().toString().isEmpty()) {
                            m_SerialName.setTextColor(Color.RED);
                            m_Listener.SetStage(PickingStage.SCAN_SERIAL);
                            return;
                        } else {
                            // Resets a label that an earlier failed attempt turned red.
                            m_SerialName.setTextColor(Color.BLACK);
                            SerialNo = m_Serial.getText().toString();
                        }
                    }
                    if (m_Breakdown.LogBatchOutbound) {
                        if (m_Batch.getText().toString().isEmpty()) {
                            m_BatchName.setTextColor(Color.RED);
                            m_Listener.SetStage(PickingStage.SCAN_BATCHNO);
                            return;
                        } else {
                            m_BatchName.setTextColor(Color.BLACK);
                            BatchNo = m_Batch.getText().toString();
                        }
                    }

                    // A null serial or batch here means the line does not log that value.
                    m_Listener.Confirm(m_Breakdown, m_PickingQty, SerialNo, BatchNo);
                }
            }
        });

        ImageView ProductImage = view.findViewById(R.id.dialog_manual_pick_product_image);
        // Skips a null URL, an empty one, and the literal text "NULL" or "null"; any other value
        // is fetched asynchronously into the image view.
        if (m_Breakdown.ImageUrl != null && !m_Breakdown.ImageUrl.equals("NULL") && !m_Breakdown.ImageUrl.equals("null") && !m_Breakdown.ImageUrl.isEmpty()) {
            new DownloadImageTask(ProductImage)
                    .execute(m_Breakdown.ImageUrl);
        }

        TextView breakdownSKU = view.findViewById(R.id.dialog_manual_pick_sku);
        breakdownSKU.setText("SKU: " + m_Breakdown.SKU);

        TextView breakdownName = view.findViewById(R.id.dialog_manual_pick_name);
        breakdownName.setText("Name: " + m_Breakdown.Name);

        TextView breakdownLocation = view.findViewById(R.id.dialog_manual_pick_location);
        breakdownLocation.setText("Location: " + m_Breakdown.Location);

        // Starts at the full remaining quantity, or at the scanned quantity in scanned-quantity mode; plus
        // and minus keep it within 0 to LeftToPick().
        m_PickingQty = m_Breakdown.LeftToPick();

        m_QtyText = view.findViewById(R.id.dialog_manual_pick_qty);
        // The quantity text is display only; it changes only through the buttons.
        m_QtyText.setEnabled(false);
        if (!m_ManualConfirmMode) {
            m_PickingQty = m_ScannedQuantity;
            m_QtyText.setText(m_ScannedQuantity.toString());
            TextView headerTxt = view.findViewById(R.id.dialog_manual_pick_title);
            headerTxt.setText("Extra Picking Details");
        } else {
            m_QtyText.setText(m_PickingQty.toString());
        }

        // modeSet keeps the opening stage on the first logged field, so a line logging both serial
        // and batch starts on SCAN_SERIAL.
        Boolean modeSet = false;

        m_SerialLayout = view.findViewById(R.id.dialog_manual_pick_serial_group);
        m_SerialName = view.findViewById(R.id.dialog_manual_pick_serial_name);
        m_Serial = view.findViewById(R.id.dialog_manual_pick_serial_field);
        if (!m_Breakdown.LogSerialOutbound) {
            m_SerialLayout.setVisibility(View.GONE);
        } else {
            // The stored serial prefills the field only in manual confirm mode; in scanned mode it
            // stays blank until setSerialNo fills it.
            if (m_ManualConfirmMode)
                if (m_Breakdown.SerialNo != null)
                    m_Serial.setText(m_Breakdown.SerialNo);

            if (m_ManualConfirmMode && !modeSet) {
                modeSet = true;
                // m_Listener is used without a null check here, so setListener must precede dialog
                // creation when the line logs serial or batch in manual mode.
                m_Listener.SetStage(PickingStage.SCAN_SERIAL);
            }
        }

        m_BatchLayout = view.findViewById(R.id.dialog_manual_receive_batch_group);
        m_BatchName = view.findViewById(R.id.dialog_manual_pick_batch_name);
        m_Batch = view.findViewById(R.id.dialog_manual_pick_batch_field);
        if (!m_Breakdown.LogBatchOutbound) {
            m_BatchLayout.setVisibility(View.GONE);
        } else {
            if (m_ManualConfirmMode)
                if (m_Breakdown.BatchNo != null)
                    m_Batch.setText(m_Breakdown.BatchNo);

            if (m_ManualConfirmMode && !modeSet) {
                m_Listener.SetStage(PickingStage.SCAN_BATCHNO);
            }
        }

        m_AddQtyButton = view.findViewById(R.id.dialog_manual_pick_plus_button);
        if (m_ManualConfirmMode) {
            m_AddQtyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Upper bound is LeftToPick(): with 5 left and the quantity already at 5,
                    // pressing plus does nothing.
                    if (m_PickingQty < m_Breakdown.LeftToPick()) {
                        m_PickingQty++;
                        m_QtyText.setText(m_PickingQty.toString());
                    }
                }
            });
        } else {
            m_AddQtyButton.setVisibility(View.GONE);
        }

        m_MinusQtyButton = view.findViewById(R.id.dialog_manual_pick_minus_button);
        if (m_ManualConfirmMode) {
            m_MinusQtyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Lower bound is 0, and Confirm does not reject a zero quantity.
                    if (m_PickingQty != 0) {
                        m_PickingQty--;
                        m_QtyText.setText(m_PickingQty.toString());
                    }
                }
            });
        } else {
            m_MinusQtyButton.setVisibility(View.GONE);
        }

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Forwards the dismissal to a parent fragment that implements OnDismissListener, so the
        // hosting fragment learns the dialog closed.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) parentFragment).onDismiss(dialog);
        }
    }
}
