/*
 * Login result holding an ID, permission flags and an API key.
 */
package com.eldatia.mintsoftwms.oms;

public class MobileLogin {
    public Integer CID;
    public MobileAppPermissions Permissions;
    public String APIKey;
}
