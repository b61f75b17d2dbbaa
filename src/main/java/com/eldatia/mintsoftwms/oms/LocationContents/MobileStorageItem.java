/*
 * Models a storage item, such as a pallet or container, that can sit in a location or inside
 * another storage item. Products held directly are in one list and nested items are in a child
 * list of the same type, so a tree of any depth can be built. Parent and location ids link a node
 * back up.
 */
package com.eldatia.mintsoftwms.oms.LocationContents;

import com.eldatia.mintsoftwms.oms.LocationContents.IMobileLocationHierarchy.IMobileLocationHierarchy;
import com.eldatia.mintsoftwms.oms.MobileProductInLocation;

import java.util.List;

public class MobileStorageItem implements IMobileLocationHierarchy
{

    private int StorageItemId;
    private String StorageItemCode;
    private String StorageMediaName;
    private String StorageMediaType;
    private String SSCCNumber;
    private List<MobileProductInLocation> MobileProductInLocations;
    /**
     * Each child is another MobileStorageItem, so walking the hierarchy means recursing through
     * this list at every level; it stays null until set.
     */
    private List<MobileStorageItem> ChildStorageItems;
    /**
     * Boxed types, so a missing parent or location can be held as null, unlike StorageItemId,
     * which defaults to 0.
     */
    private Integer ParentStorageItemId;
    private Integer LocationId;
    /**
     * Defaults to false until setPallet is called.
     */
    private boolean IsPallet;

    public int getStorageItemId()
    {
        return StorageItemId;
    }

    public void setStorageItemId(int value)
    {
        this.StorageItemId = value;
    }

    public String getStorageItemCode()
    {
        return StorageItemCode;
    }

    public void SetStorageItemCode(String StorageItemCode)
    {
        this.StorageItemCode = StorageItemCode;
    }

    public String getStorageMediaName()
    {
        return StorageMediaName;
    }

    public void SetStorageMediaName(String StorageMediaName)
    {
        this.StorageMediaName = StorageMediaName;
    }

    public String getStorageMediaType()
    {
        return StorageMediaType;
    }

    public void SetStorageMediaType(String value)
    {
        this.StorageMediaType = value;
    }

    public String getSSCCNumber()
    {
        return SSCCNumber;
    }

    public void SetSSCCNumber(String SSCCNumber)
    {
        this.SSCCNumber = SSCCNumber;
    }

    public List<MobileProductInLocation> getMobileProductInLocations()
    {
        return MobileProductInLocations;
    }

    public void SetMobileProductInLocations(List<MobileProductInLocation> mobileProductInLocations)
    {
        this.MobileProductInLocations = mobileProductInLocations;
    }

    public List<MobileStorageItem> getChildStorageItems()
    {
        return ChildStorageItems;
    }
    /**
     * Keeps the caller's list reference rather than a copy.
     */
    public void SetChildStorageItems(List<MobileStorageItem> childStorageItems)
    {
        this.ChildStorageItems = childStorageItems;
    }

    public Integer getParentStorageItemId() {
        return ParentStorageItemId;
    }

    public void setParentStorageItemId(Integer parentStorageItemId) {
        ParentStorageItemId = parentStorageItemId;
    }

    public Integer getLocationId() {
        return LocationId;
    }

    public void setLocationId(Integer locationId) {
        LocationId = locationId;
    }

    public boolean isPallet() {
        return IsPallet;
    }

    public void setPallet(boolean pallet) {
        IsPallet = pallet;
    }
}
