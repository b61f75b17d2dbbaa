/*
 * Holds a warehouse id and name; toString returns the name, or null if it is unset.
 */
package com.eldatia.mintsoftwms.oms;

public class Warehouse
{
    public Integer ID;
    public String Name;

    @Override
    public String toString()
    {
        return Name;
    }
}
