package com.eldatia.mintsoftwms.oms;

/**
 * With Gson's default enum handling, names must match incoming values exactly; an unknown value
 * becomes null.
 */
public enum MobilePickingType {
    Standard,
    // Pre Pick 1 - Fill Tote 1 - Fill Tote 2

    Bulk,
    // Pick Product Qty Across Orders
    // User manually delivers orders/batches to people
    BulkPaperless,
    // Pick Product Qty Across Orders
    // Print all bulk pick labels before/after
    OneLabelPerPick,
    // Pick Item - Apply Label - Repeat
    FlexiPick,
    MultiTote,
    MultiOrderMultiTote,
    BulkWithReBinning,
}
