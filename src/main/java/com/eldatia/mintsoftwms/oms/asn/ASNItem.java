/*
 * Holds one ASN line: product identifiers, expected and received counts, batch, serial and expiry
 * flags, and carton barcodes.
 */
package com.eldatia.mintsoftwms.oms.asn;

import com.eldatia.mintsoftwms.oms.CartonBarcode;

import java.util.List;

public class ASNItem
{
    public Integer ID;
    public Integer ProductId;

    public String SKU;

    public String UPC;
    public String EAN;
    public String NAME;
    public String SSCCNumber;
    public String ProductImageURL;
    public Integer QuantityExpected;
    public Integer QuantityReceieved;
    public boolean LogBatchInbound;
    public boolean HasBatchNumber;
    public boolean LogSerialInbound;
    public boolean HasSerialNumber;
    public boolean LogExpiryInbound;
    public boolean HasExpiryDate;
    public Integer ASNId;
    public List<CartonBarcode> CartonBarcodes;

    /**
     * Builds a label from whichever codes are set: both give "EAN:X UPC:Y", only UPC gives "
     * UPC:Y" with a leading space, and neither gives an empty string.
     */
    public String GetEANUPCStr()
    {
        String result = "";
        if (EAN != null)
            result += "EAN:" + EAN;
        if (UPC != null)
            result += " UPC:" + UPC;

        return result;
    }
}
