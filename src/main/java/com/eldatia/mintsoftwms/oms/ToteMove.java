/*
 * Records units moved from one product-in-location record into a destination tote.
 */
package com.eldatia.mintsoftwms.oms;

public class ToteMove {

    public String DestinationToteBarcode;
    public int OriginProductInLocationId;
    public int Quantity;

    public ToteMove(int originProductInLocationId, int quantity, String destinationToteBarcode) {
        OriginProductInLocationId = originProductInLocationId;
        Quantity = quantity;
        DestinationToteBarcode = destinationToteBarcode;
    }

    /**
     * Adds to the running total: a quantity of 3 followed by addToQuantity(2) gives 5. An int sum
     * past its maximum wraps to a negative value.
     */
    public void addToQuantity(int quantity) {
        this.Quantity += quantity;
    }
}
