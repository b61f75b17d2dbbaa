package com.eldatia.mintsoftwms.misc;

/**
 * A display string with its id, built by Gson from JSON keys "string" and "id".
 */
public class StringWithId
{
    public String string;
    public Integer id;

    @Override
    public String toString()
    {
        return string;
    }
}
