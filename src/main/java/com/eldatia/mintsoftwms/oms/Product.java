/*
 * Product record with its client ownership, optional attributes, carton barcode settings, and
 * whether and where it exists in a location.
 */
package com.eldatia.mintsoftwms.oms;

public class Product {
    public Integer ID;
    public String Name;
    public String ImageUrl;
    public ProductAttributes ProductAttributes;
    public String SKU;
    public Integer ClientId;
    public String ClientShortName;
    public boolean CartonBarcode;
    public Integer CartonQty;
    public boolean ExistsInLocation;
    public int LocationId;
}
