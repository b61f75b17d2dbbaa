/*
 * Holds one candidate location for stock with its warehouse, type and per-state quantities; the
 * boxed counts and location id may be null when unset.
 */
package com.eldatia.mintsoftwms.oms;

public class SuggestedLocation
{
    public String WarehouseName;
    public int WarehouseId;
    public String LocationName;
    public Integer LocationId;
    public String LocationType;
    public Integer UnAllocated;
    public Integer UnAllocatedOffHand;
    public Integer Allocated;
    public Integer Quarantined;
    public boolean DefaultLocation;

    public boolean PreviouslyUsed;
}
