/*
 * Holds a zone id and name; toString returns the name, or null if it is unset.
 */
package com.eldatia.mintsoftwms.oms;

public class Zone
{
    public Integer ID;
    public String Name;

    @Override
    public String toString()
    {
        return Name;
    }
}
