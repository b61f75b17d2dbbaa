/*
 * Callback fired when a picking line is manually picked or skipped.
 */
package com.eldatia.mintsoftwms.listeners;

import com.eldatia.mintsoftwms.oms.PickingBreakdown;

public interface PickingActionListener {

    void manualPickOnClick(PickingBreakdown item);
    void skipItemOnClick(PickingBreakdown item);
}
