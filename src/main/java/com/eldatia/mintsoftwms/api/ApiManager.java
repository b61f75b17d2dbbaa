/*
 * Holds the app's session state in one shared instance that is created on first use: the API key,
 * CID, user, permissions, return reasons, clients and the chosen zone and warehouse. Setters store
 * what callers pass in. Getters return it, some with fallbacks. The permission getters return a
 * fixed default until setPermissions supplies a non-null object: false for most flags, true for
 * ManageInventory and ReBinning. Return reasons are keyed by name, so callers can turn a name from
 * getReturnReasons back into its ID with getReturnReasonId.
 */
package com.eldatia.mintsoftwms.api;

import com.eldatia.mintsoftwms.oms.Client;
import com.eldatia.mintsoftwms.oms.MobileAppPermissions;
import com.eldatia.mintsoftwms.oms.ReturnReason;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiManager {

    /**
     * Stays null until the first getInstance call creates it. Every later call returns that same
     * object.
     */
    private static ApiManager instance = null;

    private String API_KEY;
    private Integer CID;
    private String USER;

    private MobileAppPermissions m_permissions;

    /**
     * Keyed by reason Name. A later reason with the same name replaces the earlier entry.
     */
    private Map<String,ReturnReason> m_returnReasons = new HashMap<>();
    private List<Client> m_Clients;

    private String ZONE_NAME;
    private Integer ZONE_ID;

    private String WAREHOUSE_NAME;
    private Integer WAREHOUSE_ID;

    protected ApiManager() {
        // Exists only to defeat instantiation.
    }

    public static ApiManager getInstance() {
        if(instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    public String getAPIKey()
    {
        return API_KEY;
    }

    public void setAPIKey(String key)
    {
        API_KEY = key;
    }

    public Integer getCID() {
        return CID;
    }

    public void setCID(Integer CID) {
        this.CID = CID;
    }

    public String getUser() {
        return USER;
    }

    public void setUser(String val) {
        this.USER = val;
    }

    public void setPermissions(MobileAppPermissions permissions)
    {
        m_permissions = permissions;
    }


    /**
     * Builds a new list on every call. Its order follows HashMap iteration, not the order the
     * reasons were added in.
     */
    public List<String> getReturnReasons()
    {
        List<String> names = new ArrayList<>();

        for (ReturnReason reason : m_returnReasons.values()) {
            names.add(reason.Name);
        }

        return names;
    }

    /**
     * Adds to the existing map without clearing it, so reasons from earlier calls stay unless a
     * new one has the same Name. A null list throws NullPointerException in the for-each.
     */
    public void setReturnReasons(List<ReturnReason> reasons )
    {
        for (ReturnReason reason : reasons) {
            m_returnReasons.put(reason.Name, reason);
        }
    }

    public void setClients(List<Client> clients)
    {
        m_Clients = clients;
    }

    public List<Client> GetClients()
    {
        return m_Clients;
    }


    /**
     * Returns 0 for unknown names. For example, after reasons named "A" (ID 5) and "B" (ID 7) are
     * set, "B" gives 7 and "C" gives 0.
     */
    public Integer getReturnReasonId(String reason)
    {
        if( m_returnReasons.containsKey(reason) ){
            return m_returnReasons.get(reason).ID;
        }
        else
            return 0;
    }

    /**
     * Until permissions are set, this picking confirmation flag reads as false.
     */
    public boolean ManuallyConfirmPickingQuantity() {
        if(m_permissions != null)
            return m_permissions.ManuallyConfirmPickingQuantity;
        else
            return false;
    }

    /**
     * Unlike most flags, this defaults to true when no permissions are set.
     */
    public boolean ManageInventory() {
        if(m_permissions != null)
            return m_permissions.ManageInventory;
        else
            return true;
    }

    public boolean ASNManuallyConfirmReceipt() {
        if(m_permissions != null)
            return m_permissions.ASNManuallyConfirmReceipt;
        else
            return false;
    }

    public boolean ManuallyConfirmPick() {
        if(m_permissions != null)
            return m_permissions.ManuallyConfirmPick;
        else
            return false;
    }

    public boolean ViewAlternativeLocationsWhenPicking() {
        if(m_permissions != null)
            return m_permissions.ViewAlternativeLocationsWhenPicking;
       else
            return false;
    }

    public boolean EditStorageMedia() {
        if(m_permissions != null)
            return m_permissions.EditStorageMedia;
        else
            return false;
    }

    public boolean ViewStorageMedia() {
        if(m_permissions != null)
            return m_permissions.ViewStorageMedia;
        else
            return false;
    }
    /////////////////////////////////////////////////////////////////////////////////
    // Zone Settings
    /////////////////////////////////////////////////////////////////////////////////
    public String getZoneName() {
        // The placeholder text stands in for an unset zone name. The warehouse getter, by
        // contrast, returns null.
        if(ZONE_NAME != null)
            return ZONE_NAME;
        else
            return "None Set.";
    }

    public Integer getZoneId() {
        return ZONE_ID;
    }

    public boolean validZoneId() {
        // A zero id counts as no zone, the same as null.
        return (ZONE_ID != null && ZONE_ID != 0);
    }

    /**
     * Name and id are stored together; validZoneId checks only the id, against null and 0.
     */
    public void SetZone(String name, Integer id) {
        ZONE_NAME = name;
        ZONE_ID = id;
    }
    /////////////////////////////////////////////////////////////////////////////////
    // Warehouse Settings
    /////////////////////////////////////////////////////////////////////////////////

    public String getWarehouseName() {
        return WAREHOUSE_NAME;
    }

    public Integer getWarehouseId() {
        return WAREHOUSE_ID;
    }

    public boolean validWarehouseId() {
        // The same rule as validZoneId: null or 0 means no warehouse is chosen.
        return (WAREHOUSE_ID != null && WAREHOUSE_ID != 0);
    }

    public void SetWarehouse(String name, Integer id) {
        WAREHOUSE_NAME = name;
        WAREHOUSE_ID = id;
    }

    /**
     * Defaults to true when no permissions are set, like ManageInventory.
     */
    public boolean ReBinning() {
        if(m_permissions != null)
            return m_permissions.ReBinPicking;
        else
            return true;
    }
}
