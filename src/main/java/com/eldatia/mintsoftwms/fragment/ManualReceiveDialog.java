/*
 * Shows one ASN item being received, with its SKU, name and image, an editable quantity, and
 * serial, batch and expiry inputs that appear only when the item logs them inbound. The caller
 * sets the item and listener, optionally a scanned quantity, then onCreateDialog builds the view,
 * seeds the quantity from what is still outstanding, and tells the listener which scan mode to
 * start in. Whether the quantity can be changed depends on the ApiManager setting
 * ASNManuallyConfirmReceipt, not on scanned-quantity mode. Confirm validates serial then batch,
 * reads the expiry from the date picker, takes any typed quantity, and passes everything to the
 * listener without dismissing the dialog.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.api.ApiManager;
import com.eldatia.mintsoftwms.oms.PickingStage;
import com.eldatia.mintsoftwms.oms.asn.ASNItem;
import com.eldatia.mintsoftwms.tasks.DownloadImageTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ManualReceiveDialog extends DialogFragment {
    private static final String TAG = "ManualReceiveDialog";

    private ImageView m_CancelButton;
    private ImageView m_ConfirmButton;
    private ASNItem m_ASNItem;
    private ManualReceiveListener m_Listener;
    /**
     * Quantity passed to Confirm; getPickingQty returns null for it until onCreateDialog has run.
     */
    private Integer m_PickingQty;
    private DatePicker m_DatePicker;

    private ImageView m_AddQtyButton;
    private ImageView m_MinusQtyButton;
    private ConstraintLayout m_SerialLayout;
    private ConstraintLayout m_BatchLayout;
    private ConstraintLayout m_ExpiryLayout;

    private TextView m_SerialName;
    private TextView m_BatchName;
    private TextView m_DateName;
    private TextView m_ExpiryName;

    private EditText m_Serial;
    private EditText m_Batch;
    private EditText m_QtyText;

    private Integer m_ScannedQuantity = 0;
    /**
     * Set to false by setQuantity; here it only decides whether an opening scan mode is sent to
     * the listener.
     */
    private Boolean m_ManualConfirmMode = true;

    public interface ManualReceiveListener {
        /**
         * Batch comes before serial in this signature, and the confirm handler passes them in that
         * order.
         */
        void Confirm(ASNItem item, Integer qty, String batchNo, String serialNo, String ExpiryDate);

        void Cancel();

        void SetMode(PickingStage stage);
    }

    public void setASNItem(ASNItem item) {
        m_ASNItem = item;
    }

    public void setListener(ManualReceiveListener listener) {
        m_Listener = listener;
    }

    /**
     * Writes into a field assigned in onCreateDialog, so it is callable only after the dialog
     * exists.
     */
    public void setBatchNo(String batchNo) {
        m_Batch.setText(batchNo);
    }

    public void setSerialNo(String serialNo) {
        m_Serial.setText(serialNo);
    }

    /**
     * Must be called before onCreateDialog. A quantity of 0 leaves the default of expected minus
     * received, though the mode still switches.
     */
    public void setQuantity(Integer qty) {
        m_ScannedQuantity = qty;
        m_ManualConfirmMode = false;
    }

    public Integer getPickingQty() {
        return m_PickingQty;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Create and assign the view
        View view = View.inflate(getActivity(), R.layout.dialog_manual_receive, null);

        //Create our dialog object
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
        builder.setView(view);

        //Obtain the buttons and page contents

        m_CancelButton = view.findViewById(R.id.dialog_manual_pick_cancel_button);
        m_CancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                    String ExpiryDate = null;

                    // Serial, then batch, are required when logged. The first empty one turns its
                    // label red, switches the host to scanning it, and aborts the confirm.
                    if (m_ASNItem.LogSerialInbound) {
                        if (m_Serial.getText().toString().isEmpty()) {
                            m_SerialName.setTextColor(Color.RED);
                            m_Listener.SetMode(PickingStage.SCAN_SERIAL);
                            return;
                        } else {
                            m_SerialName.setTextColor(Color.BLACK);
                            SerialNo = m_Serial.getText().toString();
                        }
                    }
                    if (m_ASNItem.LogBatchInbound) {
                        if (m_Batch.getText().toString().isEmpty()) {
                            m_BatchName.setTextColor(Color.RED);
                            m_Listener.SetMode(PickingStage.SCAN_BATCHNO);
                            return;
                        } else {
                            m_BatchName.setTextColor(Color.BLACK);
                            BatchNo = m_Batch.getText().toString();
                        }
                    }
                    // When expiry is logged it is always sent, since the picker always holds a
                    // date. DatePicker's month and Calendar.MONTH are both zero-based, so they
                    // copy over without an offset; the current time of day is dropped by the
                    // yyyy-MM-dd format.
                    if (m_ASNItem.LogExpiryInbound) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, m_DatePicker.getYear());
                        calendar.set(Calendar.MONTH, m_DatePicker.getMonth());
                        calendar.set(Calendar.DAY_OF_MONTH, m_DatePicker.getDayOfMonth());
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        String strDate = simpleDateFormat.format(calendar.getTime());
                        ExpiryDate = strDate;
                    }

                    // A typed quantity overrides the button-tracked one; blank text, or text that
                    // fails to parse, keeps m_PickingQty as it was. For example, the field edited
                    // to "7" while m_PickingQty is 6 sends 7.
                    if (!m_QtyText.getText().toString().isEmpty()) {
                        try {
                            Integer enteredQty = Integer.parseInt(m_QtyText.getText().toString());
                            if (enteredQty != m_PickingQty) {
                                m_PickingQty = enteredQty;
                            }
                        } catch (Exception ex) {
                        }
                    }

                    m_Listener.Confirm(m_ASNItem, m_PickingQty, BatchNo, SerialNo, ExpiryDate);
                }
            }
        });

        ImageView ProductImage = view.findViewById(R.id.dialog_manual_pick_product_image);
        // Skips a null, empty, "NULL" or "null" URL; any other value is fetched asynchronously
        // into the image view.
        if (m_ASNItem.ProductImageURL != null && !m_ASNItem.ProductImageURL.equals("NULL") && !m_ASNItem.ProductImageURL.equals("null") && !m_ASNItem.ProductImageURL.isEmpty()) {
            new DownloadImageTask(ProductImage)
                    .execute(m_ASNItem.ProductImageURL);
        }

        TextView breakdownSKU = view.findViewById(R.id.dialog_manual_pick_sku);
        breakdownSKU.setText("SKU: " + m_ASNItem.SKU);

        TextView breakdownName = view.findViewById(R.id.dialog_manual_pick_name);
        breakdownName.setText("Name: " + m_ASNItem.NAME);

        // Defaults to the outstanding quantity: expected 10 and received 4 give 6. A non-zero
        // scanned quantity replaces it, so setQuantity(3) gives 3.
        m_PickingQty = m_ASNItem.QuantityExpected - m_ASNItem.QuantityReceieved;
        if (m_ScannedQuantity != 0) m_PickingQty = m_ScannedQuantity;
        m_QtyText = view.findViewById(R.id.dialog_manual_pick_qty);
        m_QtyText.setText(m_PickingQty.toString());

        m_MinusQtyButton = view.findViewById(R.id.dialog_manual_pick_minus_button);
        m_AddQtyButton = view.findViewById(R.id.dialog_manual_pick_plus_button);
        // This setting alone decides editability. When it is off, the buttons are hidden and the
        // field is disabled, so the seeded quantity is what gets sent.
        if (ApiManager.getInstance().ASNManuallyConfirmReceipt()) {

            m_AddQtyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No upper limit is applied here, so the quantity can exceed what is
                    // outstanding.
                    m_PickingQty++;
                    m_QtyText.setText(m_PickingQty.toString());
                }
            });

            m_MinusQtyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Minus stops at 0.
                    if (m_PickingQty != 0) {
                        m_PickingQty--;
                        m_QtyText.setText(m_PickingQty.toString());
                    }
                }
            });
        } else {
            m_AddQtyButton.setVisibility(View.GONE);
            m_MinusQtyButton.setVisibility(View.GONE);
            m_QtyText.setEnabled(false);
        }

        // modeSet makes the first logged field, in the order serial, batch, expiry, the starting
        // scan mode.
        Boolean modeSet = false;

        m_SerialLayout = view.findViewById(R.id.dialog_manual_receive_serial_group);
        m_SerialName = view.findViewById(R.id.dialog_manual_receive_serial_name);
        m_Serial = view.findViewById(R.id.dialog_manual_receive_serial_field);
        if (!m_ASNItem.LogSerialInbound) {
            m_SerialLayout.setVisibility(View.GONE);
        } else {
            if (m_ManualConfirmMode && !modeSet) {
                modeSet = true;
                // m_Listener is called without a null check, so in manual confirm mode a listener
                // must be set before creation whenever any field is logged.
                m_Listener.SetMode(PickingStage.SCAN_SERIAL);
            }
        }

        m_BatchLayout = view.findViewById(R.id.dialog_manual_receive_batch_group);
        m_BatchName = view.findViewById(R.id.dialog_manual_receive_batch_name);
        m_Batch = view.findViewById(R.id.dialog_manual_receive_batch_field);
        if (!m_ASNItem.LogBatchInbound) {
            m_BatchLayout.setVisibility(View.GONE);
        } else {
            if (m_ManualConfirmMode && !modeSet) {
                modeSet = true;
                m_Listener.SetMode(PickingStage.SCAN_BATCHNO);
            }
        }

        m_ExpiryLayout = view.findViewById(R.id.dialog_manual_receive_expirydate_group);
        m_DateName = view.findViewById(R.id.dialog_manual_receive_date_name);
        m_ExpiryName = view.findViewById(R.id.dialog_manual_receive_expiry_name);
        m_DatePicker = view.findViewById(R.id.dialog_manual_receive_date_picker);
        // The expiry group is hidden unless logged; SCAN_EXPIRY_DATE is sent only when neither
        // serial nor batch already claimed the starting mode.
        if (!m_ASNItem.LogExpiryInbound) {
            m_ExpiryLayout.setVisibility(View.GONE);
        } else {
            if (m_ManualConfirmMode && !modeSet) {
                m_Listener.SetMode(PickingStage.SCAN_EXPIRY_DATE);
            }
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
