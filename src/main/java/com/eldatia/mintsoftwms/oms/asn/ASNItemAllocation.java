/*
 * Records part of an ASN line received into a location or storage item.
 */
package com.eldatia.mintsoftwms.oms.asn;

public class ASNItemAllocation
{
    public boolean Complete;
    public Integer Quantity = 0;
    public Integer ASNItemId = 0;
    public Integer LocationId;
    public Integer StorageItemId;

    public String SKU;
    public String BatchNo = "";
    public String SerialNo = "";
    public String ExpiryDate = "";

    /**
     * Joins id, batch, serial and expiry as text: id 7, batch "B1" and the others empty gives
     * "7B1".
     */
    public String getKey()
    {
        return ASNItemId + BatchNo + SerialNo + ExpiryDate;
    }
}
