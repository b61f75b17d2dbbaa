/*
 * Plain data holder for a returned product line, with its reason, quantity and amount still to put
 * away.
 */
package com.eldatia.mintsoftwms.oms;

public class APIReturnItem {
    public Integer ID;
    public Integer ProductId;
    public Integer ReturnReasonId;
    public String SKU;
    public String NAME;
    public String ReturnReasonName;
    public String Comments;
    public Integer Quantity;
    public Integer LeftToPutAway;
    public String Action;
}
