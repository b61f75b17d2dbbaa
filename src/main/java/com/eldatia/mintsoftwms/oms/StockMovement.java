/*
 * Stock movement between locations and warehouses, with product, quantity, optional serial, batch
 * and expiry, and a comment.
 */
package com.eldatia.mintsoftwms.oms;

public class StockMovement {
    public String SerialNo;
    public String BatchNo;
    public Integer ProductId;
    public Integer LocationId;
    public Integer WarehouseId;
    public Integer Quantity;
    public String ExpiryDate;
    public String Comment;
    public Integer DestinationLocationId;
    public Integer DestinationWarehouseId;
}
