/*
 * Comment text plus an Admin flag that is false unless set.
 */
package com.eldatia.mintsoftwms.oms;

public class NewOrderComment {
    public String Comment;
    public boolean Admin;
}
