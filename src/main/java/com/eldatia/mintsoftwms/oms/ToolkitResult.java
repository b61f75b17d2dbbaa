/*
 * Holds an operation's outcome: success flag, message, warning text and an id.
 */
package com.eldatia.mintsoftwms.oms;

public class ToolkitResult {
    public Boolean Success;
    public String Message;
    public String WarningMessage;
    public Integer ID;
}
