/*
 * Carries the values of one stock adjustment: which product in which warehouse, how many units,
 * where they go, optional serial and batch numbers, and a free-text comment.
 */
package com.eldatia.mintsoftwms.oms.LocationContents;

public class StockAdjustment
{
    private int WarehouseId;
    private int ProductId;
    /**
     * Plain int with no range check here, so any sign or size the caller sets is kept as is;
     * unset, it is 0.
     */
    private int Quantity;
    /**
     * One string that may hold either a location name or a code.
     */
    private String DestinationNameOrCode;
    private String SerialNo;
    private String BatchNo;
    private String Comment;

    public int getWarehouseId() {
        return WarehouseId;
    }

    public void setWarehouseId(int warehouseId) {
        WarehouseId = warehouseId;
    }

    public int getProductId() {
        return ProductId;
    }

    public void setProductId(int productId) {
        ProductId = productId;
    }

    public int getQuantity() {
        return Quantity;
    }

    public void setQuantity(int quantity) {
        Quantity = quantity;
    }

    public String getDestinationNameOrCode() {
        return DestinationNameOrCode;
    }

    public void setDestinationNameOrCode(String destinationNameOrCode) {
        DestinationNameOrCode = destinationNameOrCode;
    }

    public String getSerialNo() {
        return SerialNo;
    }

    public void setSerialNo(String serialNo) {
        SerialNo = serialNo;
    }

    public String getBatchNo() {
        return BatchNo;
    }

    public void setBatchNo(String batchNo) {
        BatchNo = batchNo;
    }

    public String getComment() {
        return Comment;
    }

    public void setComment(String comment) {
        Comment = comment;
    }
}
