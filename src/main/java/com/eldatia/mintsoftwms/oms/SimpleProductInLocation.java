/*
 * Product quantity held in a location for an order item, with an in-tote flag; numeric fields read
 * 0 until set.
 */
package com.eldatia.mintsoftwms.oms;

public class SimpleProductInLocation {
    public int ID;
    public int ProductId;
    public int Quantity;
    public int OrderItemId;
    public int OrderId;
    public String OrderNumber;
    public boolean InTote;
}
