package com.eldatia.mintsoftwms.oms;

/**
 * Each constant names a scan step; nothing here enforces their order.
 */
public enum ReBinningStage {
    SCAN_PICKING_TOTE, // ID the tote at the pick tunnel
    SCAN_PRODUCT,
    SCAN_SLOT, // Form asks for the name of the slot that has the product we're taking out
    SCAN_EMPTY_SLOT,
    SCAN_SLOT_TOTE, // Then, identify the tote currently at the empty slot
    SCAN_SLOT_CONFIRM_PUSH_THROUGH
}
