/*
 * Marks types that hold products and nested storage items; interface fields are implicitly public
 * static final, so both lists here are constants fixed at null.
 */
package com.eldatia.mintsoftwms.oms.LocationContents.IMobileLocationHierarchy;

import com.eldatia.mintsoftwms.oms.LocationContents.MobileStorageItem;
import com.eldatia.mintsoftwms.oms.MobileProductInLocation;

import java.util.List;

public interface IMobileLocationHierarchy
{
    List<MobileProductInLocation> MobileProductInLocations = null;
    List<MobileStorageItem> ChildStorageItems = null;
}
