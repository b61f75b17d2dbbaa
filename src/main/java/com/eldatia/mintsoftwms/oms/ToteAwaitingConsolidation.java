/*
 * Describes a tote waiting for consolidation, with its sub-batch, batch, warehouse, client, picker
 * and barcode.
 */
package com.eldatia.mintsoftwms.oms;

public class ToteAwaitingConsolidation {
    public Integer SubBatchId;
    public Integer BatchId;
    public String Warehouse;
    public String Client;
    public String SubBatchName;
    public String SubBatchPickedBy;
    public String ToteBarcode;
}
