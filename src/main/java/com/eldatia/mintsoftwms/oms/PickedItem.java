/*
 * Accumulates how many units of one product were picked from a location, either by adding counted
 * quantities or by marking the pick as manual.
 */
package com.eldatia.mintsoftwms.oms;

public class PickedItem {
    public PickedItem() {
    }

    public PickedItem(Integer productId, String locationBarcode, String barcode, String batchno) {
        ProductId = productId;
        LocationBarcode = locationBarcode;
        Barcode = barcode;
        BatchNo = batchno;
        // Quantity starts at zero here so that addPickedItem can add to it.
        Quantity = 0;
    }

    public void addPickedItem(Integer quantity) {
        Quantity += quantity;
    }

    /**
     * Marks the pick as manual and clears any quantity counted so far.
     */
    public void setManual() {
        Quantity = 0;
        Manual = true;
    }

    public boolean Manual = false;
    public Integer ProductId;
    public String LocationBarcode;
    public String Barcode;
    public Integer Quantity;

    public Integer OrderItemId;
    public Integer ProductInLocationId;
    public String SerialNo;
    public String BatchNo;
}
