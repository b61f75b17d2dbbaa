/*
 * Returned item line; the @Expose fields are the ones Gson includes when its expose-only mode is
 * used, and the others are left out.
 */
package com.eldatia.mintsoftwms.oms;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ReturnItem implements Comparable<ReturnItem> {
    public Integer Id;
    @Expose
    public List<String> ReturnPhotos;
    @Expose
    public String Comments;
    @Expose
    public String Action;
    @Expose
    public Integer Quantity;
    @Expose
    public Integer ReturnReasonId;
    @Expose
    public Integer ProductId;

    public boolean PutAway;

    public String SKU;
    public String NAME;

    /**
     * Orders items by PutAway alone: items not yet put away (false) sort before put-away ones
     * (true), since Boolean.compare(false, true) is negative.
     */
    @Override
    public int compareTo(ReturnItem returnItem) {
        return Boolean.compare(PutAway, returnItem.PutAway);
    }
}
