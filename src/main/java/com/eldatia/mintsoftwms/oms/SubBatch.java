/*
 * Holds a sub-batch's id, batch id, assigned user and initial picking flag.
 */
package com.eldatia.mintsoftwms.oms;

public class SubBatch
{
    public Integer ID;
    public Integer BatchId;
    public String AssignedUser;
    public Boolean InitialPickingComplete;
}
