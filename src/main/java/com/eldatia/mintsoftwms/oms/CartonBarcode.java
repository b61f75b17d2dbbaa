/*
 * Pairs a barcode string with a quantity, with no logic or validation.
 */
package com.eldatia.mintsoftwms.oms;

public class CartonBarcode {
    public String Barcode;
    public Integer Quantity;
}
