/*
 * Location summary with warehouse, type and client, plus stock counts split into allocated,
 * unallocated, off-hand and quarantined.
 */
package com.eldatia.mintsoftwms.oms;

public class SimpleLocation {
    public Integer LocationId;
    public String LocationName;
    public int WarehouseId;
    public String WarehouseName;
    public String LocationType;
    public String Client;
    public Integer Allocated;
    public Integer UnAllocated;
    public Integer UnAllocatedOffHand;
    public Integer Quarantined;



}
