/*
 * Describes moving one storage item, found by its code within a warehouse, to a destination given
 * by name or code, with an optional comment.
 */
package com.eldatia.mintsoftwms.oms;

public class StorageItemMovement
{
    private int WarehouseId;
    private String StorageItemCode;
    /**
     * Boxed Boolean, so it can be true, false or unset null; unboxing a null result from the
     * getter into a boolean throws NullPointerException.
     */
    private Boolean IsDestinationStorageMedia;
    private String DestinationNameOrCode;
    private String Comment;

    public int getWarehouseId() {
        return WarehouseId;
    }

    public void setWarehouseId(int warehouseId) {
        WarehouseId = warehouseId;
    }

    public String getStorageItemCode() {
        return StorageItemCode;
    }

    public void setStorageItemCode(String storageItemCode) {
        StorageItemCode = storageItemCode;
    }

    /**
     * The getter drops the Is prefix of the field name.
     */
    public Boolean getDestinationStorageMedia() {
        return IsDestinationStorageMedia;
    }

    public void setDestinationStorageMedia(Boolean destinationStorageMedia) {
        IsDestinationStorageMedia = destinationStorageMedia;
    }

    public String getDestinationNameOrCode() {
        return DestinationNameOrCode;
    }

    public void setDestinationNameOrCode(String destinationNameOrCode) {
        DestinationNameOrCode = destinationNameOrCode;
    }

    public String getComment() {
        return Comment;
    }

    public void setComment(String comment) {
        Comment = comment;
    }
}
