/*
 * Extends a storage item with the outcome of sending it in a transfer: whether it was submitted,
 * whether it succeeded, and any error text.
 */
package com.eldatia.mintsoftwms.oms;

public class StorageItemTransferItem extends StorageItem
{
    private boolean Success;
    /**
     * Both flags start false until set.
     */
    private boolean Submitted;
    private String ErrorMessage;

    public boolean isSuccess() {
        return Success;
    }

    public void setSuccess(boolean success) {
        Success = success;
    }

    public boolean isSubmitted() {
        return Submitted;
    }

    public void setSubmitted(boolean submitted) {
        Submitted = submitted;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        ErrorMessage = errorMessage;
    }
}
