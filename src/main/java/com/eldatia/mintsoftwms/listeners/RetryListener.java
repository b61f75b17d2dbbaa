package com.eldatia.mintsoftwms.listeners;

public interface RetryListener {

    void retry();

    /**
     * Optional, so implementers only have to supply retry.
     */
    default void onCancel() {
        // Do nothing, we can default cancel to do nothing
    }
}
