/*
 * Holds one warehouse location as plain data: its id and name, the product records stored directly
 * in it, and the storage items placed in it, which can nest further through their own child lists.
 */
package com.eldatia.mintsoftwms.oms.LocationContents;

import com.eldatia.mintsoftwms.oms.LocationContents.IMobileLocationHierarchy.IMobileLocationHierarchy;
import com.eldatia.mintsoftwms.oms.MobileProductInLocation;

import java.util.List;

public class MobileLocation implements IMobileLocationHierarchy
{
    private int LocationId;
    private String LocationName;
    /**
     * These two instance fields hide the same-named constants of the interface, and the getters
     * below read these fields, not the interface ones.
     */
    private List<MobileProductInLocation> MobileProductInLocations;
    private List<MobileStorageItem> ChildStorageItems;

    public int getLocationId()
    {
        return LocationId;
    }

    public void setLocationId(int value)
    {
        this.LocationId = value;
    }

    public String getLocationName()
    {
        return LocationName;
    }

    public void setLocationName(String locationName)
    {
        this.LocationName = locationName;
    }

    public List<MobileProductInLocation> getMobileProductInLocations()
    {
        return MobileProductInLocations;
    }

    /**
     * Stores the given list reference itself, so later changes the caller makes to that list show
     * through the getter.
     */
    public void SetMobileProductInLocations(List<MobileProductInLocation> mobileProductInLocations)
    {
        this.MobileProductInLocations = mobileProductInLocations;
    }

    public List<MobileStorageItem> getChildStorageItems()
    {
        return ChildStorageItems;
    }
    public void SetChildStorageItems(List<MobileStorageItem> childStorageItems)
    {
        this.ChildStorageItems = childStorageItems;
    }

}
