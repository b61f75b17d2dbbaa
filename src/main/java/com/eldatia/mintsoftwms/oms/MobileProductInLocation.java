/*
 * Stock line for one product in one location, with batch, serial, on-hand and allocated counts.
 */
package com.eldatia.mintsoftwms.oms;

public class MobileProductInLocation {
    public String BatchNo;
    public String SerialNo;
    public Integer OnHand;
    public Integer Allocated;
    public Integer ProductId;
    public Integer LocationId;
    public String ProductSKU;
    public String ProductName;
}
