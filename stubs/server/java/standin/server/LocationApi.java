// Part of the stand-in of the remote warehouse API server (see stubs/server/README.md).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stand-in endpoints: location lookup, location contents v1/v2, product search, product locations, suggested locations, additional invoice items, warehouse/client selection lists. */
final class LocationApi {
    private LocationApi() {
    }

    static void register(StandInServer server, Store store) {
        registerContents(server, store);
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
        // A carton or pallet by code or SSCC; 404 for an unknown one.
        server.on("GET", "api_storage_item_lookup_code", req -> {
            JsonObject item = storageItem(store, req.param("storageItemCode"));
            if (item == null) {
                throw new ApiError(404, "Storage item " + req.param("storageItemCode") + " not found");
            }
            return item;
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
        // Warehouse and client selection lists (StringWithId: [{"id", "string"}]).
        server.on("GET", "api_get_warehouse_selection", req -> selection(store, "warehouses"));
        server.on("GET", "api_get_client_selection", req -> selection(store, "clients"));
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

    /** The locations holding the product (those with a location row: not Unassigned). */
    private static Set<Integer> stockLocations(Store store, int productId) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (JsonObject row : store.where(Stock.STOCK, "ProductId", productId)) {
            if (store.find("locations", "ID", row.get("LocationId")) != null) {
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
        // All of the product in the location, loose or in its cartons and pallets.
        int quantity = 0;
        for (JsonObject stock : store.where(Stock.STOCK, r -> Store.matches(r.get("ProductId"), productId)
                && Store.matches(r.get("LocationId"), id))) {
            quantity += stock.get("Quantity").getAsInt();
        }
        row.addProperty("UnAllocated", quantity);
        row.addProperty("Allocated", allocated(store, productId, id));
        return row;
    }

    /** What orders not yet despatched still have to pick of a product in a location. */
    private static int allocated(Store store, int productId, int locationId) {
        int allocated = 0;
        for (JsonObject item : store.where("orderItems", i -> Store.matches(i.get("ProductId"), productId)
                && Store.matches(i.get("LocationId"), locationId))) {
            // What was bulk-picked into totes and not yet re-binned has left the location already.
            int inTotes = Math.max(0, Picking.number(item, "BulkPickedQuantity") - Picking.number(item, "PickedQuantity"));
            if (!Store.matches(store.find("orders", "ID", item.get("OrderId")).get("Despatched"), true)) {
                allocated += Math.max(0, Picking.left(item) - inTotes);
            }
        }
        return allocated;
    }

    /** Location contents v1/v2, stock adjustments, product search by barcode, additional invoice items. */
    private static void registerContents(StandInServer server, Store store) {
        // Location contents (v1): the loose stock of a location, one row per product (MobileProductInLocation[]).
        server.on("GET", "api_location_contents", req -> {
            int locationId = req.argInt(0);
            Map<Integer, JsonObject> byProduct = new LinkedHashMap<>();
            for (JsonObject row : store.where(Stock.STOCK, r -> Store.matches(r.get("LocationId"), locationId) && loose(r))) {
                JsonObject line = byProduct.computeIfAbsent(row.get("ProductId").getAsInt(),
                        id -> productInLocation(store, id, locationId, null));
                line.addProperty("OnHand", line.get("OnHand").getAsInt() + row.get("Quantity").getAsInt());
            }
            JsonArray answer = new JsonArray();
            byProduct.values().forEach(answer::add);
            return answer;
        });
        // Location contents (v2): a location (by id) or storage item (by code or id) with its child storage
        // items and products, each stock row (batch, serial) on its own.
        server.on("GET", "api_v2_location_contents", req -> {
            if (Boolean.parseBoolean(req.param("isStorageItem"))) {
                JsonObject item = storageItem(store, req.arg(0));
                if (item == null) {
                    item = store.get("storageItems", "StorageItemId", req.argInt(0), "Storage item not found");
                }
                return contents(store, item);
            }
            JsonObject location = store.get("locations", "ID", req.argInt(0), "Location not found");
            int id = location.get("ID").getAsInt();
            JsonObject answer = new JsonObject();
            answer.addProperty("LocationId", id);
            answer.add("LocationName", location.get("LocationName"));
            answer.add("MobileProductInLocations", rows(store, store.where(Stock.STOCK,
                    r -> Store.matches(r.get("LocationId"), id) && loose(r))));
            JsonArray children = new JsonArray();
            for (JsonObject child : store.where("storageItems", c -> Store.matches(c.get("LocationId"), id)
                    && Store.matches(c.get("ParentStorageItemId"), null))) {
                children.add(contents(store, child));
            }
            answer.add("ChildStorageItems", children);
            return answer;
        });
        // Stock adjustments (oms/LocationContents/StockAdjustment) into or out of a location or storage item.
        server.on("POST", "api_stock_in", req -> adjust(store, req.jsonObject(), true));
        server.on("POST", "api_stock_out", req -> adjust(store, req.jsonObject(), false));
        // A product (oms/Product) by EAN, UPC, SKU or carton barcode; an unknown one answers null.
        server.on("GET", "api_product_search_barcode", req -> product(store, req.param("Barcode")));
        // Additional invoice items: the types (oms/InvoiceItemType) and a new item, kept in "invoiceItems".
        server.on("GET", "api_get_invoice_item_types", req -> store.all("invoiceItemTypes"));
        server.on("POST", "api_add_additional_invoice_item", req -> {
            String amount = req.param("Amount");
            if (store.find("invoiceItemTypes", "Name", req.param("Type")) == null) {
                return Result.fail("Unknown invoice item type " + req.param("Type"));
            }
            if (amount == null || Double.parseDouble(amount) <= 0) {
                return Result.fail("Amount must be greater than 0");
            }
            JsonObject item = new JsonObject();
            item.addProperty("ID", store.nextId("invoiceItems"));
            item.addProperty("ClientId", req.paramInt("ClientId"));
            item.addProperty("WarehouseId", req.paramInt("WarehouseId"));
            item.addProperty("Type", req.param("Type"));
            item.addProperty("Amount", Double.parseDouble(amount));
            item.addProperty("InvoiceDate", req.param("InvoiceDate"));
            item.addProperty("Comment", req.param("Comment"));
            item.addProperty("UserName", req.user().get("UserName").getAsString());
            store.add("invoiceItems", item);
            return Result.ok("Additional invoice item added", item.get("ID").getAsInt());
        });
    }

    private static boolean loose(JsonObject row) {
        return row.get("StorageItemId") == null || row.get("StorageItemId").isJsonNull();
    }

    /** A MobileProductInLocation for a product in a location, with no quantity yet. */
    private static JsonObject productInLocation(Store store, int productId, int locationId, JsonObject row) {
        JsonObject product = store.find("products", "ID", productId);
        JsonObject line = new JsonObject();
        line.addProperty("ProductId", productId);
        line.addProperty("LocationId", locationId);
        line.add("ProductName", product == null ? null : product.get("Name"));
        line.add("ProductSKU", product == null ? null : product.get("SKU"));
        line.addProperty("OnHand", 0);
        line.addProperty("Allocated", allocated(store, productId, locationId));
        line.addProperty("BatchNo", row == null ? null : Stock.text(row, "BatchNo"));
        line.addProperty("SerialNo", row == null ? null : Stock.text(row, "SerialNo"));
        return line;
    }

    /** One MobileProductInLocation per stock row. */
    private static JsonArray rows(Store store, List<JsonObject> stock) {
        JsonArray lines = new JsonArray();
        for (JsonObject row : stock) {
            JsonObject line = productInLocation(store, row.get("ProductId").getAsInt(), row.get("LocationId").getAsInt(), row);
            line.add("OnHand", row.get("Quantity"));
            lines.add(line);
        }
        return lines;
    }

    /** A MobileStorageItem: the stored item with its products and, nested, its child storage items. */
    private static JsonObject contents(Store store, JsonObject item) {
        int id = item.get("StorageItemId").getAsInt();
        JsonObject answer = item.deepCopy();
        answer.add("MobileProductInLocations", rows(store, store.where(Stock.STOCK, "StorageItemId", id)));
        JsonArray children = new JsonArray();
        for (JsonObject child : store.where("storageItems", "ParentStorageItemId", id)) {
            children.add(contents(store, child));
        }
        answer.add("ChildStorageItems", children);
        return answer;
    }

    /** Books a StockAdjustment in or out of the location (by name) or storage item (by code) it names. */
    private static Result adjust(Store store, JsonObject adjustment, boolean in) {
        int productId = adjustment.get("ProductId").getAsInt();
        int qty = adjustment.get("Quantity").getAsInt();
        String destination = Stock.text(adjustment, "DestinationNameOrCode");
        String batch = Stock.text(adjustment, "BatchNo");
        String serial = Stock.text(adjustment, "SerialNo");
        JsonObject location = location(store, adjustment.get("WarehouseId").getAsInt(), destination);
        String done = in ? "Stock adjusted in" : "Stock adjusted out";
        if (location != null) {
            int locationId = location.get("ID").getAsInt();
            if (in) {
                // A batch booked in again keeps the expiry it already has here.
                List<JsonObject> batchRows = Stock.rows(store, productId, locationId);
                batchRows.removeIf(r -> !Stock.same(r, "BatchNo", batch));
                Stock.add(store, productId, locationId, qty, batch, serial,
                        batchRows.isEmpty() ? null : Stock.text(batchRows.get(0), "ExpiryDate"));
            } else {
                Stock.remove(store, productId, locationId, qty, batch, serial);
            }
            return Result.ok(done, productId);
        }
        JsonObject item = storageItem(store, destination);
        if (item == null) {
            throw new ApiError(404, "No location or storage item " + destination);
        }
        // Stock inside a carton or pallet: rows carrying its StorageItemId (null batch/serial: none in, any out).
        List<JsonObject> rows = store.where(Stock.STOCK, r -> Store.matches(r.get("StorageItemId"), item.get("StorageItemId"))
                && Store.matches(r.get("ProductId"), productId)
                && (in ? Stock.same(r, "BatchNo", batch) && Stock.same(r, "SerialNo", serial)
                       : (batch == null || Stock.same(r, "BatchNo", batch)) && (serial == null || Stock.same(r, "SerialNo", serial))));
        if (in) {
            Stock.addToItem(store, productId, StockApi.locationOf(store, item), item.get("StorageItemId").getAsInt(), qty,
                    batch, serial, rows.isEmpty() ? null : Stock.text(rows.get(0), "ExpiryDate"));
            return Result.ok(done, productId);
        }
        int available = rows.stream().mapToInt(r -> r.get("Quantity").getAsInt()).sum();
        if (qty <= 0 || available < qty) {
            throw new ApiError(400, "Not enough stock: " + available + " in " + destination + ", " + qty + " asked");
        }
        for (JsonObject row : rows) {
            int take = Math.min(qty, row.get("Quantity").getAsInt());
            row.addProperty("Quantity", row.get("Quantity").getAsInt() - take);
            if (row.get("Quantity").getAsInt() == 0) {
                store.remove(Stock.STOCK, row);
            }
            qty -= take;
        }
        return Result.ok(done, productId);
    }

    /** A copy of the product with that EAN, UPC, SKU or carton barcode (then CartonBarcode, CartonQty set); null when none. */
    static JsonObject product(Store store, String barcode) {
        if (barcode == null) {
            return null;
        }
        for (JsonObject product : store.all("products")) {
            if (Store.matches(product.get("EAN"), barcode) || Store.matches(product.get("UPC"), barcode)
                    || Store.matches(product.get("SKU"), barcode)) {
                return product.deepCopy();
            }
            if (product.has("CartonBarcodes")) {
                for (JsonElement carton : product.getAsJsonArray("CartonBarcodes")) {
                    if (Store.matches(carton.getAsJsonObject().get("Barcode"), barcode)) {
                        JsonObject answer = product.deepCopy();
                        answer.addProperty("CartonBarcode", true);
                        answer.add("CartonQty", carton.getAsJsonObject().get("Quantity"));
                        return answer;
                    }
                }
            }
        }
        return null;
    }
}
