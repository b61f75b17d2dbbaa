/*
 * Return reason with an ID, a name, an active flag and a quarantine flag.
 */
package com.eldatia.mintsoftwms.oms;

public class ReturnReason {
    public Integer ID;
    public String Name;
    public Boolean Active;
    public Boolean QuarantineStock;
}
