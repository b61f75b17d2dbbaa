package standin.server;

import com.google.gson.JsonObject;

/** Stand-in endpoints: book inventory, transfer, bulk transfer, storage item transfer, stock movements. */
final class StockApi {
    /** Ordinals of the app's oms/StockMovementType sent as the Action param. */
    static final int STOCK_IN = 0, STOCK_OUT = 1, TRANSFER = 15, TRANSFER_LOCATION = 17;

    private StockApi() {
    }

    static void register(StandInServer server, Store store) {
        server.on("POST", "api_stock_movement", req -> move(store, req.paramInt("Action"), req.jsonObject()));
    }

    /**
     * Applies one oms/StockMovement: StockIn books in, StockOut books out, Transfer moves the product to
     * DestinationLocationId, TransferLocation moves every product of the location there.
     */
    static Result move(Store store, Integer action, JsonObject movement) {
        int location = movement.get("LocationId").getAsInt();
        int qty = movement.has("Quantity") ? movement.get("Quantity").getAsInt() : 0;
        String batch = Stock.text(movement, "BatchNo");
        String serial = Stock.text(movement, "SerialNo");
        if (action == null) {
            throw new ApiError(400, "Action is required");
        }
        if (action == TRANSFER_LOCATION) {
            int destination = movement.get("DestinationLocationId").getAsInt();
            for (JsonObject row : store.where(Stock.STOCK, r -> Store.matches(r.get("LocationId"), location)
                    && (r.get("StorageItemId") == null || r.get("StorageItemId").isJsonNull()))) {
                row.addProperty("LocationId", destination);
            }
            return Result.ok("All stock transferred", location);
        }
        int product = movement.get("ProductId").getAsInt();
        switch (action) {
            case STOCK_IN:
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
