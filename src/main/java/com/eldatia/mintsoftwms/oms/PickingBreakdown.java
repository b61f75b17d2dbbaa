/*
 * One line of a pick list: what to pick, from which location, for which order, and how much has
 * been picked or skipped so far.
 */
package com.eldatia.mintsoftwms.oms;

import java.util.List;

public class PickingBreakdown {
    public Integer ProductInLocationId;
    public String StorageItemCode;
    public Integer OrderItemId;
    public String OrderNumber;
    public String Location;
    public Integer LocationId;
    public Integer ProductId;
    public String SerialNo;
    public String BatchNo;
    public String ExpiryDate;
    public Integer Quantity;
    public Integer OrderDocumentId;
    public String Tote;

    public Boolean LogBatchOutbound;
    public Boolean LogSerialOutbound;
    public Boolean LogExpiryOutbound;

    public boolean IsInfiniteStockProduct;

    public Integer OrderId;
    public boolean Complete;
    public Integer TotalQuantity;
    public Integer SkippedQuantity;

    public String UPC;
    public String EAN;
    public String SKU;
    public String Name;
    public String ImageUrl;
    public String Client;

    public boolean ScanLocation;

    public List<CartonBarcode> CartonBarcodes;
    public List<SimpleProductInLocation> AssociatedProductInLocations;

    public int currentAPILIndex = 0;
    public boolean Skipped = false;

    /**
     * Starts at zero, so LeftToPick equals Quantity until picks are recorded.
     */
    public Integer PickedQuantity = 0;

    /**
     * Remaining units are Quantity minus PickedQuantity, e.g. 5 - 2 = 3; the result goes negative
     * if more than Quantity is recorded. Quantity must be set before calling, since both values
     * are unboxed.
     */
    public Integer LeftToPick() {
        return Quantity - PickedQuantity;
    }
}
