/*
 * Holds an ASN's warehouse: ids, name, details, transfer and active flags, and the last updating
 * user.
 */
package com.eldatia.mintsoftwms.oms.asn;

public class ASNWarehouse
{
    public Integer ID;
    public Integer ClientId;
    public String Name;
    public String Details;
    public Boolean AllowTransfersIn;
    public Boolean Active;
    public String LastUpdatedByUser;
}
