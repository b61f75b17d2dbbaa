/*
 * Lists the kinds of stock movement; ordinal() follows declaration order, so inserting or
 * reordering constants changes every later ordinal.
 */
package com.eldatia.mintsoftwms.oms;

public enum StockMovementType {
    StockIn,
    StockOut,
    Allocate,
    Unallocate,
    Despatch,
    BackOrder,
    UnBackOrder,
    Quarantine,
    UnQuarantine,
    ASNStockIN,
    OnOrder,
    UnOnOrder,
    InTransition,
    UnInTransition,
    TransitionComplete,
    Transfer,
    Scrap,
    TransferLocation,
    Scrap_Return,
    Scrap_OffHand
}
