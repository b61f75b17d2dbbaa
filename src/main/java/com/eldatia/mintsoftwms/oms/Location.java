/*
 * Plain location record with an ID, two name fields and the owning warehouse ID.
 */
package com.eldatia.mintsoftwms.oms;

public class Location {
    public Integer ID;
    public String Name;
    public String LocationName;
    public Integer WarehouseId;
}
