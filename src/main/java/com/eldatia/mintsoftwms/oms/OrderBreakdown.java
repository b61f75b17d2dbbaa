/*
 * Order summary with number, client, item count, despatch and status, assignment, existing-tote
 * flag and picking type.
 */
package com.eldatia.mintsoftwms.oms;

public class OrderBreakdown {
    public Integer OrderId;
    public String OrderNumber;
    public String Client;
    public Integer NoOfItems;
    public Boolean Despatched;
    public String AssignedUser;
    public Boolean HasExistingTote;
    public String Status;

    public MobilePickingType PickingType;
}
