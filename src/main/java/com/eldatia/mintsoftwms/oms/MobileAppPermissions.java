/*
 * Boolean flags for the mobile app's permissions, each false unless set; MobileLogin carries one
 * instance of them.
 */
package com.eldatia.mintsoftwms.oms;

public class MobileAppPermissions {
    public boolean ManuallyConfirmPick;
    public boolean ManuallyConfirmPickingQuantity;
    public boolean ASNManuallyConfirmReceipt;
    public boolean ManageInventory;
    public boolean ViewAlternativeLocationsWhenPicking;
    public boolean ViewStorageMedia;
    public boolean EditStorageMedia;
    public boolean ManuallyOverrideLocationVerification;
    public boolean ReBinPicking;
}
