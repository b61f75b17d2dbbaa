/*
 * Receives the confirm choice from ConfirmationDialogFragment.
 */
package com.eldatia.mintsoftwms.fragment.dialogs;

public interface DialogCallback
{
    void onDialogConfirm();
}
