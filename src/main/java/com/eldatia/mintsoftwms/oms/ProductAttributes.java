/*
 * Flags for whether batch, serial and expiry date are logged on inbound and outbound movements;
 * each may be null.
 */
package com.eldatia.mintsoftwms.oms;

public class ProductAttributes {
    public Boolean LogBatchInbound;
    public Boolean LogSerialInbound;
    public Boolean LogExpiryDateInbound;

    public Boolean LogBatchOutbound;
    public Boolean LogSerialOutbound;
    public Boolean LogExpiryDateOutbound;
}
