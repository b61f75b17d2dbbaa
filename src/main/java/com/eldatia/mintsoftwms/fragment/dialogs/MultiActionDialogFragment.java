/*
 * Shows a titled list of action labels with an icon and a cancel button, and passes the index of
 * any picked action to a listener. The listener is also told when the dialog is built and when it
 * is dismissed through this fragment; both of those hooks are optional because they are default
 * methods.
 */
package com.eldatia.mintsoftwms.fragment.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.eldatia.mintsoftwms.R;

import java.util.Arrays;
import java.util.List;

public class MultiActionDialogFragment extends DialogFragment
{
    String title;
    int iconId;
    List<String> actions;
    MultiActionDialogActionListener listener;

    public MultiActionDialogFragment(String title, int iconId, List<String> actions, MultiActionDialogActionListener listener)
    {
        this.title = title;
        this.iconId = iconId;
        this.actions = actions;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Arrays.copyOf with String[].class turns the Object array from toArray into the String
        // array that setItems needs; which is the action's index in actions.
        builder.setTitle(this.title)
                .setItems(Arrays.copyOf(actions.toArray(),
                        actions.size(), String[].class), (dialog, which) ->
                {
                    this.listener.handleActionSelected(dialog, which);
                }).setIcon(iconId)
                .setNegativeButton(getString(R.string.cancel), (dialog, which) ->
                {
                    this.dismiss();
                });

        // Runs while the dialog is being built, before it appears on screen.
        this.listener.onShow();

        return builder.create();
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        // The listener hears onDismiss after super.dismiss, both from the cancel button and from
        // onCancel.
        this.listener.onDismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Routing cancels through dismiss also gives the listener an onDismiss when the dialog is
        // cancelled by back press or an outside touch.
        dismiss();
    }

    public interface MultiActionDialogActionListener
    {
        void handleActionSelected(DialogInterface dialog, int which);

        default void onShow()
        {

        }

        default void onDismiss()
        {
        }
    }
}
