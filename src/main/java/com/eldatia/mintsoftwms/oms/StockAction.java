/*
 * Describes a stock action on a product: destination, quantity, and optional batch, serial,
 * best-before, kit, order and comment, all held in private fields behind getters and setters.
 * ProductId, Quantity and KitId are primitives and read 0 until set, while OrderId is boxed and
 * may stay null. The best-before getter is the only accessor with logic.
 */
package com.eldatia.mintsoftwms.oms;

public class StockAction {
    private String DestinationNameOrCode;

    public String getDestinationNameOrCode() {
        return DestinationNameOrCode;
    }

    public void setDestinationNameOrCode(String destinationNameOrCode) {
        DestinationNameOrCode = destinationNameOrCode;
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

    /**
     * A null or empty best-before comes back as the fixed far-future timestamp, so the returned
     * value is never null or empty; any other text, even blank spaces, is returned unchanged.
     */
    public String getBestBefore() {
        if(BestBefore == null || BestBefore.isEmpty())
        {
            return "9999-12-31 23:59:59.9999999";
        }
        return BestBefore;
    }

    public void setBestBefore(String bestBefore) {
        BestBefore = bestBefore;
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

    public int getKitId() {
        return KitId;
    }

    public void setKitId(int kitId) {
        KitId = kitId;
    }

    public String getComment() {
        return Comment;
    }

    public void setComment(String comment) {
        Comment = comment;
    }

    private int ProductId;

    public Integer getOrderId() {
        return OrderId;
    }

    public void setOrderId(Integer orderId) {
        OrderId = orderId;
    }

    private Integer OrderId;
    private int Quantity;
    private String BestBefore;
    private String SerialNo;
    private String BatchNo;
    private int KitId;
    private String Comment;

}
