package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in endpoints: location lookup, location contents v1/v2, product search, product locations, suggested locations, additional invoice items, warehouse/client selection lists. */
final class LocationApi {
    private LocationApi() {
    }

    static void register(StandInServer server, Store store) {
        // A location of the warehouse by name or id; an unknown one answers ID 0, as the screens expect.
        server.on("GET", "api_location_LookupId", req -> {
            JsonObject location = location(store, req.argInt(0), req.param("Location"));
            JsonObject answer = new JsonObject();
            answer.addProperty("ID", location == null ? 0 : location.get("ID").getAsInt());
            if (location != null) {
                answer.add("Name", location.get("LocationName"));
                answer.add("LocationName", location.get("LocationName"));
                answer.add("WarehouseId", location.get("WarehouseId"));
            }
            return answer;
        });
        // A carton or pallet by code or SSCC; an unknown one answers an empty item (no code).
        server.on("GET", "api_storage_item_lookup_code", req -> {
            JsonObject item = storageItem(store, req.param("storageItemCode"));
            return item == null ? new JsonObject() : item;
        });
        // Where a product is: every location of it with its loose quantity (SimpleLocation[]).
        server.on("GET", "api_product_locations_func", req -> {
            int productId = Integer.parseInt(req.param("Barcode"));
            JsonArray answer = new JsonArray();
            for (int locationId : stockLocations(store, productId)) {
                JsonObject location = store.find("locations", "ID", locationId);
                JsonObject row = describe(store, location, productId);
                JsonObject product = store.find("products", "ID", productId);
                row.add("Client", product == null ? null : product.get("ClientShortName"));
                answer.add(row);
            }
            return answer;
        });
        // Locations to put a product in: those already holding it first, then the empty ones of the warehouse.
        server.on("GET", "api_suggested_locations", req -> {
            int productId = req.paramInt("ProductId");
            int warehouseId = req.paramInt("WarehouseId");
            JsonArray answer = new JsonArray();
            for (int locationId : stockLocations(store, productId)) {
                JsonObject location = store.find("locations", "ID", locationId);
                if (Store.matches(location.get("WarehouseId"), warehouseId)) {
                    JsonObject row = describe(store, location, productId);
                    row.addProperty("PreviouslyUsed", true);
                    answer.add(row);
                }
            }
            for (JsonObject location : store.where("locations", "WarehouseId", warehouseId)) {
                int id = location.get("ID").getAsInt();
                if (store.where(Stock.STOCK, r -> Store.matches(r.get("LocationId"), id)).isEmpty()) {
                    answer.add(describe(store, location, productId));
                }
            }
            return answer;
        });

        // --- Warehouse and client selection lists (StringWithId: [{"id", "string"}]), issue 8's external return
        // and issue 10's additional invoice item.
        server.on("GET", "api_get_warehouse_selection", req -> selection(store, "warehouses"));
        server.on("GET", "api_get_client_selection", req -> selection(store, "clients"));
        // --- end of selection lists
    }

    /** Each object of the collection as a StringWithId of its ID and Name. */
    private static JsonArray selection(Store store, String collection) {
        JsonArray answer = new JsonArray();
        for (JsonObject o : store.all(collection)) {
            JsonObject row = new JsonObject();
            row.add("id", o.get("ID"));
            row.add("string", o.get("Name"));
            answer.add(row);
        }
        return answer;
    }

    /** A location of the warehouse by its name (any case) or numeric id; null when there is none. */
    static JsonObject location(Store store, int warehouseId, String nameOrId) {
        if (nameOrId == null) {
            return null;
        }
        for (JsonObject location : store.where("locations", "WarehouseId", warehouseId)) {
            if (Store.matches(location.get("LocationName"), nameOrId.trim()) || Store.matches(location.get("ID"), nameOrId.trim())) {
                return location;
            }
        }
        return null;
    }

    /** A storage item by code or SSCC number; null when there is none. */
    static JsonObject storageItem(Store store, String code) {
        if (code == null) {
            return null;
        }
        JsonObject item = store.find("storageItems", "StorageItemCode", code.trim());
        return item != null ? item : store.find("storageItems", "SSCCNumber", code.trim());
    }

    private static Set<Integer> stockLocations(Store store, int productId) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (JsonObject row : store.where(Stock.STOCK, "ProductId", productId)) {
            if (row.get("LocationId") != null && !row.get("LocationId").isJsonNull()) {
                ids.add(row.get("LocationId").getAsInt());
            }
        }
        return ids;
    }

    /** A location with the product's quantity in it, in the fields SimpleLocation and SuggestedLocation share. */
    private static JsonObject describe(Store store, JsonObject location, int productId) {
        JsonObject warehouse = store.find("warehouses", "ID", location.get("WarehouseId"));
        int id = location.get("ID").getAsInt();
        JsonObject row = new JsonObject();
        row.addProperty("LocationId", id);
        row.add("LocationName", location.get("LocationName"));
        row.add("LocationType", location.get("LocationType"));
        row.add("WarehouseId", location.get("WarehouseId"));
        row.add("WarehouseName", warehouse == null ? null : warehouse.get("Name"));
        row.addProperty("UnAllocated", Stock.qty(store, productId, id));
        row.addProperty("UnAllocatedOffHand", 0);
        row.addProperty("Allocated", 0);
        row.addProperty("Quarantined", 0);
        return row;
    }
}
