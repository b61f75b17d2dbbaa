/*
 * Return record for a client and warehouse whose photo list starts empty, so callers can append
 * without null checks.
 */
package com.eldatia.mintsoftwms.oms;

import java.util.ArrayList;

public class ExternalReturn {
    public ExternalReturn(Integer clientId, Integer warehouseId) {
        this.clientId = clientId;
        this.warehouseId = warehouseId;
        photos = new ArrayList<>();
    }

    public Integer clientId;
    public Integer warehouseId;
    public ArrayList<String> photos;
}
