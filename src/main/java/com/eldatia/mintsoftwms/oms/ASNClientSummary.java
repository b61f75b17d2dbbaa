/*
 * Holds a client's ID, name and a count, with no behaviour.
 */
package com.eldatia.mintsoftwms.oms;

public class ASNClientSummary {
    public Integer ClientId;
    public String Client;
    public Integer Count;
}
