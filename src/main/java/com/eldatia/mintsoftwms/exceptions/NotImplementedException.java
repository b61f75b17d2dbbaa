package com.eldatia.mintsoftwms.exceptions;

/**
 * Thrown when a required method has not been implemented.
 */
public class NotImplementedException extends RuntimeException
{
    /**
     * Every instance reports this same fixed message.
     */
    @Override
    public String getMessage() {
        return "This method seems to be required but has not yet been implemented!";
    }
}
