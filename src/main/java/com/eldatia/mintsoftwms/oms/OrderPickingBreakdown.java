/*
 * Order header for picking, holding courier and parcel details plus the PickingBreakdown lines to
 * pick.
 */
package com.eldatia.mintsoftwms.oms;

import java.util.List;

public class OrderPickingBreakdown {
    public Integer ID;
    public String OrderNumber;
    public String CourierService;
    public Integer NumberOfParcels;
    public boolean Despatched;

    // Breakdown
    public List<PickingBreakdown> Breakdown;
}
