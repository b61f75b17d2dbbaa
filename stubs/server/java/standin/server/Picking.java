// Part of the stand-in of the remote warehouse API server (see stubs/server/README.md).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * The picking model the order, batch and re-binning endpoints share.
 * orders: {ID, OrderNumber, ClientId, WarehouseId, Status (NEW, PICKINGSTARTED, PICKED, PACKED, DESPATCHED),
 * Despatched, AssignedUser, Tote, PickingType (MobilePickingType name or null), BatchId, SubBatchId,
 * NumberOfParcels, CourierService, Comments []}.
 * orderItems: {ID, OrderId, ProductId, LocationId (where it is picked from), Quantity, PickedQuantity,
 * SkippedQuantity, BatchNo, SerialNo, ExpiryDate, OrderDocumentId, Tote, StorageItemCode (picked as the whole carton or
 * pallet holding it)}.
 * batches: {ID, BatchReference, WarehouseId, ZoneId, ClientId, AssignedUser, MobilePickingType, PickingComplete,
 * AssignedTote}; an order joins a batch by its BatchId.
 */
final class Picking {
    private Picking() {
    }

    static int number(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    /** One oms/PickingBreakdown line for each order item. */
    static JsonArray breakdown(Store store, List<JsonObject> items) {
        JsonArray lines = new JsonArray();
        for (JsonObject item : items) {
            JsonObject order = store.find("orders", "ID", item.get("OrderId"));
            JsonObject product = store.find("products", "ID", item.get("ProductId"));
            JsonObject location = store.find("locations", "ID", item.get("LocationId"));
            JsonObject client = store.find("clients", "ID", order.get("ClientId"));
            JsonObject attributes = product.has("ProductAttributes") ? product.getAsJsonObject("ProductAttributes") : new JsonObject();
            JsonObject line = new JsonObject();
            line.add("OrderItemId", item.get("ID"));
            line.add("ProductInLocationId", item.get("ID"));
            line.add("OrderId", order.get("ID"));
            line.add("OrderNumber", order.get("OrderNumber"));
            line.add("LocationId", item.get("LocationId"));
            line.add("StorageItemCode", item.get("StorageItemCode"));
            line.add("Location", location == null ? null : location.get("LocationName"));
            line.add("ProductId", product.get("ID"));
            line.add("Quantity", item.get("Quantity"));
            line.addProperty("TotalQuantity", number(item, "Quantity"));
            line.addProperty("SkippedQuantity", number(item, "SkippedQuantity"));
            line.addProperty("PickedQuantity", number(item, "PickedQuantity"));
            line.addProperty("Complete", number(item, "PickedQuantity") + number(item, "SkippedQuantity") >= number(item, "Quantity"));
            line.add("OrderDocumentId", item.get("OrderDocumentId"));
            line.add("Tote", item.has("Tote") ? item.get("Tote") : order.get("Tote"));
            line.add("BatchNo", item.get("BatchNo"));
            line.add("SerialNo", item.get("SerialNo"));
            line.add("ExpiryDate", item.get("ExpiryDate"));
            line.add("LogBatchOutbound", attributes.get("LogBatchOutbound"));
            line.add("LogSerialOutbound", attributes.get("LogSerialOutbound"));
            line.add("LogExpiryOutbound", attributes.get("LogExpiryDateOutbound"));
            line.addProperty("IsInfiniteStockProduct", product.has("IsInfiniteStockProduct") && product.get("IsInfiniteStockProduct").getAsBoolean());
            for (String field : new String[]{"UPC", "EAN", "SKU", "Name", "ImageUrl", "CartonBarcodes"}) {
                line.add(field, product.get(field));
            }
            line.add("Client", client == null ? null : client.get("ShortName"));
            line.addProperty("ScanLocation", true);
            lines.add(line);
        }
        return lines;
    }

    /**
     * Books a pick of an order (an oms/PickedItem): the item by OrderItemId, else the first of the product with
     * quantity left (at the named location when given); the stock leaves its location, the order's status moves on.
     */
    static Result pick(Store store, int orderId, JsonObject picked) {
        JsonObject order = store.get("orders", "ID", orderId, "Order not found");
        int qty = picked.has("Quantity") && !picked.get("Quantity").isJsonNull() ? picked.get("Quantity").getAsInt() : 1;
        JsonObject item = null;
        if (picked.has("OrderItemId") && !picked.get("OrderItemId").isJsonNull()) {
            item = store.find("orderItems", "ID", picked.get("OrderItemId"));
        }
        if (item == null) {
            String locationName = Stock.text(picked, "LocationBarcode");
            for (JsonObject candidate : store.where("orderItems", "OrderId", orderId)) {
                JsonObject location = store.find("locations", "ID", candidate.get("LocationId"));
                if (Store.matches(candidate.get("ProductId"), picked.get("ProductId").getAsInt()) && left(candidate) > 0
                        && (locationName == null || location == null || Store.matches(location.get("LocationName"), locationName))) {
                    item = candidate;
                    break;
                }
            }
        }
        if (item == null || left(item) < qty) {
            return Result.fail("Nothing left to pick for this product on order " + order.get("OrderNumber").getAsString());
        }
        JsonObject product = store.find("products", "ID", item.get("ProductId"));
        if (Stock.text(item, "StorageItemCode") != null) {
            takeFromStorageItem(store, item, qty);
        } else if (!(product.has("IsInfiniteStockProduct") && product.get("IsInfiniteStockProduct").getAsBoolean())) {
            Stock.remove(store, item.get("ProductId").getAsInt(), item.get("LocationId").getAsInt(), qty,
                    Stock.text(picked, "BatchNo"), Stock.text(picked, "SerialNo"));
        }
        item.addProperty("PickedQuantity", number(item, "PickedQuantity") + qty);
        updateStatus(store, order);
        return Result.ok("Item picked", item.get("ID").getAsInt());
    }

    /** Takes qty of the item's product out of the carton or pallet the item is picked from; 400 when it holds too few. */
    private static void takeFromStorageItem(Store store, JsonObject item, int qty) {
        String code = item.get("StorageItemCode").getAsString();
        JsonObject storageItem = store.get("storageItems", "StorageItemCode", code, "Storage item not found");
        List<JsonObject> rows = store.where(Stock.STOCK, r -> Store.matches(r.get("StorageItemId"), storageItem.get("StorageItemId").getAsInt())
                && Store.matches(r.get("ProductId"), item.get("ProductId").getAsInt()));
        if (rows.stream().mapToInt(r -> number(r, "Quantity")).sum() < qty) {
            throw new ApiError(400, "Not enough stock in " + code);
        }
        for (JsonObject row : rows) {
            int take = Math.min(qty, number(row, "Quantity"));
            row.addProperty("Quantity", number(row, "Quantity") - take);
            qty -= take;
            if (number(row, "Quantity") == 0) {
                store.remove(Stock.STOCK, row);
            }
        }
    }

    static int left(JsonObject item) {
        return number(item, "Quantity") - number(item, "PickedQuantity") - number(item, "SkippedQuantity");
    }

    /** PICKED once nothing is left to pick, else PICKINGSTARTED. */
    static void updateStatus(Store store, JsonObject order) {
        boolean done = true;
        for (JsonObject item : store.where("orderItems", "OrderId", order.get("ID"))) {
            done &= left(item) <= 0;
        }
        order.addProperty("Status", done ? "PICKED" : "PICKINGSTARTED");
    }
}
