/*
 * Holds an ASN header: supplier, references, status, totals, the warehouse both as an id and as an
 * object, and its line items.
 */
package com.eldatia.mintsoftwms.oms.asn;

import java.util.List;

public class ASN{

    public Integer ID;
    public String Supplier;

    public String Comments;
    public String POReference;

    public String GoodsInType;

    public String CLIENTSHORTNAME;

    public Integer ASNStatusId;

    public Integer Quantity;

    public Integer WarehouseId;

    public ASNWarehouse Warehouse;

    public List<ASNItem> Items;
}
