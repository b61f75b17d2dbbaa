/*
 * Plain fields describing a batch: its assigned user, picking type and completion.
 */
package com.eldatia.mintsoftwms.oms;

public class Batch {
    public Integer ID;
    public String AssignedUser;
    public String MobilePickingType;
    public Boolean PickingComplete;
}
