/*
 * Plain data holder summarising one batch: reference, warehouse, client, order count, assigned
 * user, picking type and tote.
 */
package com.eldatia.mintsoftwms.oms;

public class BatchBreakdown {
    public Integer BatchId;
    public String BatchReference;
    public String Warehouse;
    public String Client;
    public Integer NoOfOrders;
    public String AssignedUser;
    public String MobilePickingType;
    public String AssignedTote;
}
