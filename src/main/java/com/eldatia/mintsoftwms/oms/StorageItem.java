/*
 * Holds a storage item's id, code and SSCC number.
 */
package com.eldatia.mintsoftwms.oms;

public class StorageItem {
    private int StorageItemId;
    private String StorageItemCode;
    private String SSCCNumber;

    /**
     * The short accessor names getID and getCode read StorageItemId and StorageItemCode; unset,
     * the id is 0 and the code is null.
     */
    public int getID() {

        return StorageItemId;
    }

    public void setID(int ID) {

        this.StorageItemId = ID;
    }

    public String getCode() {

        return StorageItemCode;
    }

    public void setCode(String Code) {

        this.StorageItemCode = Code;
    }

    public String getSSCCNumber() {

        return SSCCNumber;
    }

    public void setSSCCNumber(String SSCCNumber) {

        this.SSCCNumber = SSCCNumber;
    }
}
