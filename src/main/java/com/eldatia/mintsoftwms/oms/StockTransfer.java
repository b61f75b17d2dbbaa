/*
 * Adds source and destination warehouse fields and a source name or code to the fields inherited
 * from StockAction.
 */
package com.eldatia.mintsoftwms.oms;

public class StockTransfer extends StockAction
{


    /**
     * The fields are public as well as having accessors, so direct writes and setter calls change
     * the same value.
     */
    public int SourceWarehouseId;
    public String SourceNameOrCode;
    public int DestinationWarehouseId;

    public int getSourceWarehouseId() {
        return SourceWarehouseId;
    }

    public void setSourceWarehouseId(int sourceWarehouseId) {
        SourceWarehouseId = sourceWarehouseId;
    }

    public String getSourceNameOrCode() {
        return SourceNameOrCode;
    }

    public void setSourceNameOrCode(String sourceNameOrCode) {
        this.SourceNameOrCode = sourceNameOrCode;
    }

    public int getDestinationWarehouseId() {
        return DestinationWarehouseId;
    }

    public void setDestinationWarehouseId(int destinationWarehouseId) {
        DestinationWarehouseId = destinationWarehouseId;
    }

}
