// Part of the stand-in of the remote warehouse API server (see stubs/server/README.md).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Stand-in endpoints: book inventory, transfer, bulk transfer, storage item transfer, stock movements. */
final class StockApi {
    /** Ordinals of the app's oms/StockMovementType sent as the Action param. */
    static final int STOCK_IN = 0, STOCK_OUT = 1, TRANSFER = 15, TRANSFER_LOCATION = 17;

    private StockApi() {
    }

    static void register(StandInServer server, Store store) {
        // A refused movement answers Success false with its reason, which the screens show.
        server.on("POST", "api_stock_movement", req -> refusing(() -> move(store, req.paramInt("Action"), req.jsonObject())));
        server.on("GET", "api_mobile_search_barcode", req -> search(store, req.param("Barcode"), req.paramInt("LocationId")));
        // One movement per product; each answer carries the product id as ID, refused rows Success false.
        server.on("POST", "api_bulk_stock_movement", req -> {
            List<Result> answer = new ArrayList<>();
            for (JsonElement movement : req.json(JsonArray.class)) {
                Integer product = movement.getAsJsonObject().get("ProductId").getAsInt();
                try {
                    answer.add(move(store, req.paramInt("Action"), movement.getAsJsonObject()));
                } catch (ApiError e) {
                    Result refused = Result.fail(e.getMessage());
                    refused.ID = product;
                    answer.add(refused);
                }
            }
            return answer;
        });
        server.on("PUT", "api_transfer_stock", req -> refusing(() -> transfer(store, req.jsonObject())));
        server.on("PUT", "api_move_storage_item", req -> refusing(() -> moveStorageItem(store, req.jsonObject())));
    }

    /** Runs a ToolkitResult call, answering a refusal as Success false with its message. */
    private static Result refusing(Supplier<Result> call) {
        try {
            return call.get();
        } catch (ApiError e) {
            return Result.fail(e.getMessage());
        }
    }

    /**
     * oms/Product[] for a barcode (EAN, UPC, SKU or carton barcode), one per client holding it. A carton
     * barcode answers CartonBarcode true and its CartonQty (else 0); with a LocationId, ExistsInLocation
     * says whether the location holds loose stock of it.
     */
    static JsonArray search(Store store, String barcode, Integer locationId) {
        JsonArray answer = new JsonArray();
        int location = locationId == null ? 0 : locationId;
        for (JsonObject product : store.all("products")) {
            int cartonQty = 0;
            boolean found = barcode != null && (Store.matches(product.get("EAN"), barcode)
                    || Store.matches(product.get("UPC"), barcode) || Store.matches(product.get("SKU"), barcode));
            if (!found && barcode != null && product.has("CartonBarcodes")) {
                for (JsonElement carton : product.getAsJsonArray("CartonBarcodes")) {
                    if (Store.matches(carton.getAsJsonObject().get("Barcode"), barcode)) {
                        found = true;
                        cartonQty = carton.getAsJsonObject().get("Quantity").getAsInt();
                    }
                }
            }
            if (found) {
                JsonObject row = Store.pick(List.of(product), "ID", "Name", "ImageUrl", "ProductAttributes", "SKU",
                        "ClientId", "ClientShortName").get(0).getAsJsonObject();
                row.addProperty("CartonBarcode", cartonQty != 0);
                row.addProperty("CartonQty", cartonQty);
                row.addProperty("LocationId", location);
                row.addProperty("ExistsInLocation", location != 0
                        && Stock.qty(store, product.get("ID").getAsInt(), location) > 0);
                answer.add(row);
            }
        }
        return answer;
    }

    /**
     * oms/StockTransfer: moves Quantity (0 = all) of ProductId (0 = every product), of the batch/serial when
     * given, from SourceNameOrCode to DestinationNameOrCode, each a location name, a storage item code or
     * UNASSIGNED.
     */
    static Result transfer(Store store, JsonObject transfer) {
        String sourceName = Stock.text(transfer, "SourceNameOrCode");
        String destinationName = Stock.text(transfer, "DestinationNameOrCode");
        JsonObject source = place(store, transfer.get("SourceWarehouseId").getAsInt(), sourceName);
        JsonObject destination = place(store, transfer.get("DestinationWarehouseId").getAsInt(), destinationName);
        if (source.equals(destination)) {
            throw new ApiError(400, "Source and destination are the same");
        }
        int product = transfer.get("ProductId").getAsInt();
        String batch = Stock.text(transfer, "BatchNo");
        String serial = Stock.text(transfer, "SerialNo");
        List<JsonObject> rows = store.where(Stock.STOCK, r -> in(r, source)
                && (product == 0 || Store.matches(r.get("ProductId"), product))
                && (batch == null || Store.matches(r.get("BatchNo"), batch))
                && (serial == null || Store.matches(r.get("SerialNo"), serial)));
        int wanted = transfer.get("Quantity").getAsInt();
        int available = 0;
        for (JsonObject row : rows) {
            available += row.get("Quantity").getAsInt();
        }
        if (available == 0 || available < wanted) {
            throw new ApiError(400, "Not enough stock: " + available + " in " + sourceName + ", " + wanted + " asked");
        }
        int left = wanted == 0 ? available : wanted;
        for (JsonObject row : rows) {
            int have = row.get("Quantity").getAsInt();
            int take = Math.min(have, left);
            if (take == 0) {
                break;
            }
            left -= take;
            if (take == have) {
                store.remove(Stock.STOCK, row);
            } else {
                row.addProperty("Quantity", have - take);
            }
            put(store, destination, row, take);
        }
        return Result.ok("Transferred from " + sourceName + " to " + destinationName, product);
    }

    /**
     * oms/StorageItemMovement: puts a carton or pallet (with what it holds) in a location, in another storage
     * item (IsDestinationStorageMedia) or unassigned.
     */
    static Result moveStorageItem(Store store, JsonObject movement) {
        String code = Stock.text(movement, "StorageItemCode");
        String destinationName = Stock.text(movement, "DestinationNameOrCode");
        int warehouse = movement.get("WarehouseId").getAsInt();
        JsonObject item = LocationApi.storageItem(store, code);
        if (item == null || !Store.matches(item.get("WarehouseId"), warehouse)) {
            throw new ApiError(404, "Storage item " + code + " not found");
        }
        Integer parent = null;
        Integer location = null;
        if (movement.has("IsDestinationStorageMedia") && movement.get("IsDestinationStorageMedia").getAsBoolean()) {
            JsonObject destination = LocationApi.storageItem(store, destinationName);
            if (destination == null || !Store.matches(destination.get("WarehouseId"), warehouse)) {
                throw new ApiError(404, "Storage item " + destinationName + " not found");
            }
            for (JsonObject up = destination; up != null; up = parentOf(store, up)) {
                if (up == item) {
                    throw new ApiError(400, "Cannot move " + code + " into itself or what it holds");
                }
            }
            parent = destination.get("StorageItemId").getAsInt();
        } else if (!isUnassigned(destinationName)) {
            JsonObject destination = LocationApi.location(store, warehouse, destinationName);
            if (destination == null) {
                throw new ApiError(404, "Location " + destinationName + " not found");
            }
            location = destination.get("ID").getAsInt();
        }
        item.addProperty("ParentStorageItemId", parent);
        item.addProperty("LocationId", location);
        relocate(store, item);
        return Result.ok(code + " moved to " + destinationName, item.get("StorageItemId").getAsInt());
    }

    /** Where stock is: {LocationId} for loose stock (0 unassigned) or {LocationId, StorageItemId} in an item. */
    private static JsonObject place(Store store, int warehouse, String nameOrCode) {
        JsonObject place = new JsonObject();
        if (isUnassigned(nameOrCode)) {
            place.addProperty("LocationId", 0);
            return place;
        }
        JsonObject location = LocationApi.location(store, warehouse, nameOrCode);
        if (location != null) {
            place.add("LocationId", location.get("ID"));
            return place;
        }
        JsonObject item = LocationApi.storageItem(store, nameOrCode);
        if (item == null || !Store.matches(item.get("WarehouseId"), warehouse)) {
            throw new ApiError(404, "No location or storage item " + nameOrCode);
        }
        place.addProperty("LocationId", locationOf(store, item));
        place.add("StorageItemId", item.get("StorageItemId"));
        return place;
    }

    private static boolean isUnassigned(String name) {
        return name == null || name.equals("0") || name.equalsIgnoreCase("UNASSIGNED");
    }

    private static boolean in(JsonObject row, JsonObject place) {
        JsonElement item = row.get("StorageItemId");
        return place.has("StorageItemId") ? Store.matches(item, place.get("StorageItemId").getAsInt())
                : (item == null || item.isJsonNull()) && Store.matches(row.get("LocationId"), place.get("LocationId").getAsInt());
    }

    /** Adds qty of a taken stock row to a place, joining a row of the same product, batch, serial and expiry. */
    private static void put(Store store, JsonObject place, JsonObject taken, int qty) {
        int product = taken.get("ProductId").getAsInt();
        if (!place.has("StorageItemId")) {
            Stock.add(store, product, place.get("LocationId").getAsInt(), qty, Stock.text(taken, "BatchNo"),
                    Stock.text(taken, "SerialNo"), Stock.text(taken, "ExpiryDate"));
            return;
        }
        Stock.addToItem(store, product, place.get("LocationId").getAsInt(), place.get("StorageItemId").getAsInt(), qty,
                Stock.text(taken, "BatchNo"), Stock.text(taken, "SerialNo"), Stock.text(taken, "ExpiryDate"));
    }

    private static JsonObject parentOf(Store store, JsonObject item) {
        JsonElement parent = item.get("ParentStorageItemId");
        return parent == null || parent.isJsonNull() ? null : store.find("storageItems", "StorageItemId", parent.getAsInt());
    }

    /** The location an item stands in, through the items holding it; 0 when unassigned. */
    static int locationOf(Store store, JsonObject item) {
        JsonObject top = item;
        while (parentOf(store, top) != null) {
            top = parentOf(store, top);
        }
        JsonElement location = top.get("LocationId");
        return location == null || location.isJsonNull() ? 0 : location.getAsInt();
    }

    /** Sets the location of the stock in an item, and in the items it holds, to where the item now is. */
    private static void relocate(Store store, JsonObject item) {
        int id = item.get("StorageItemId").getAsInt();
        for (JsonObject row : store.where(Stock.STOCK, "StorageItemId", id)) {
            row.addProperty("LocationId", locationOf(store, item));
        }
        for (JsonObject child : store.where("storageItems", "ParentStorageItemId", id)) {
            relocate(store, child);
        }
    }

    /**
     * Applies one oms/StockMovement: StockIn books in, StockOut books out, Transfer moves the product to
     * DestinationLocationId, TransferLocation moves all of the product (every product when ProductId is 0)
     * of the location there. StockIn refuses a serial number already in stock.
     */
    static Result move(Store store, Integer action, JsonObject movement) {
        int location = movement.get("LocationId").getAsInt();
        int qty = movement.has("Quantity") ? movement.get("Quantity").getAsInt() : 0;
        String batch = Stock.text(movement, "BatchNo");
        String serial = Stock.text(movement, "SerialNo");
        if (action == null) {
            throw new ApiError(400, "Action is required");
        }
        int product = movement.get("ProductId").getAsInt();
        if (action == TRANSFER_LOCATION) {
            int destination = movement.get("DestinationLocationId").getAsInt();
            for (JsonObject row : store.where(Stock.STOCK, r -> Store.matches(r.get("LocationId"), location)
                    && (product == 0 || Store.matches(r.get("ProductId"), product))
                    && (r.get("StorageItemId") == null || r.get("StorageItemId").isJsonNull()))) {
                row.addProperty("LocationId", destination);
            }
            return Result.ok("All stock transferred", location);
        }
        switch (action) {
            case STOCK_IN:
                if (serial != null && !store.where(Stock.STOCK, r -> Store.matches(r.get("ProductId"), product)
                        && Store.matches(r.get("SerialNo"), serial) && r.get("Quantity").getAsInt() > 0).isEmpty()) {
                    throw new ApiError(400, "Serial number " + serial + " is already in stock");
                }
                Stock.add(store, product, location, qty, batch, serial, Stock.text(movement, "ExpiryDate"));
                return Result.ok("Stock booked in", product);
            case STOCK_OUT:
                Stock.remove(store, product, location, qty, batch, serial);
                return Result.ok("Stock booked out", product);
            case TRANSFER:
                Stock.move(store, product, location, movement.get("DestinationLocationId").getAsInt(), qty, batch, serial);
                return Result.ok("Stock transferred", product);
            default:
                throw new ApiError(400, "Unsupported stock movement " + action);
        }
    }
}
