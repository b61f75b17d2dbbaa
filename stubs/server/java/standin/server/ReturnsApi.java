// Part of the stand-in of the remote warehouse API server (see stubs/server/README.md).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Stand-in endpoints: returns and external returns. Collections: "orders" (Picking's model, plus ReturnBarcode: the
 * return label's code; Status DESPATCHED can come back) with "orderItems" {ID, OrderId, ProductId, Quantity};
 * "returns" {ID, OrderId (null for an external return), ClientId, WarehouseId, Status, Photos, CreatedBy} with
 * "returnItems" {ID, ReturnId, ProductId, ReturnReasonId, Comments, Action, Quantity, PutAwayQuantity,
 * LocationId, ReturnPhotos}. Refusals answer a ToolkitResult with Success false and the reason.
 */
final class ReturnsApi {
    private ReturnsApi() {
    }

    static void register(StandInServer server, Store store) {
        // An order by its number or its return label barcode; only a despatched one can come back.
        server.on("GET", "api_lookup_order_return", req -> {
            String barcode = req.param("Barcode") == null ? "" : req.param("Barcode").trim();
            JsonObject order = store.find("orders", "OrderNumber", barcode);
            if (order == null) {
                order = store.find("orders", "ReturnBarcode", barcode);
            }
            if (order == null) {
                return Result.fail("No order found for barcode " + barcode);
            }
            if (!Store.matches(order.get("Status"), "DESPATCHED")) {
                return Result.fail("Order " + Stock.text(order, "OrderNumber") + " has not been despatched");
            }
            return Result.ok("Order " + Stock.text(order, "OrderNumber"), order.get("ID").getAsInt());
        });
        server.on("POST", "api_create_return", req -> {
            JsonObject order = store.get("orders", "ID", req.arg(0), "Order " + req.arg(0) + " not found");
            if (!Store.matches(order.get("Status"), "DESPATCHED")) {
                return Result.fail("Order " + Stock.text(order, "OrderNumber") + " has not been despatched");
            }
            JsonObject ret = newReturn(store, req, order.get("ClientId").getAsInt(), order.get("WarehouseId").getAsInt());
            ret.add("OrderId", order.get("ID"));
            return Result.ok("Return " + ret.get("ID") + " created for order " + Stock.text(order, "OrderNumber"),
                    ret.get("ID").getAsInt());
        });
        // The return's items as oms/APIReturnItem.
        server.on("GET", "api_return_items", req -> {
            JsonObject ret = returnOf(store, req.arg(0));
            JsonArray answer = new JsonArray();
            for (JsonObject item : store.where("returnItems", "ReturnId", ret.get("ID"))) {
                JsonObject product = store.find("products", "ID", item.get("ProductId"));
                JsonObject reason = store.find("returnReasons", "ID", item.get("ReturnReasonId"));
                JsonObject row = new JsonObject();
                row.add("ID", item.get("ID"));
                row.add("ProductId", item.get("ProductId"));
                row.add("ReturnReasonId", item.get("ReturnReasonId"));
                row.add("SKU", product.get("SKU"));
                row.add("NAME", product.get("Name"));
                row.add("ReturnReasonName", reason == null ? null : reason.get("Name"));
                row.add("Comments", item.get("Comments"));
                row.add("Quantity", item.get("Quantity"));
                row.addProperty("LeftToPutAway", leftToPutAway(item));
                row.add("Action", item.get("Action"));
                answer.add(row);
            }
            return answer;
        });
        // A product of the return (on its order; of its client for an external return) by EAN, UPC or SKU; null when none.
        server.on("GET", "api_search_barcode_for_return", req -> {
            JsonObject ret = returnOf(store, req.param("ReturnId"));
            String barcode = req.param("Barcode") == null ? "" : req.param("Barcode").trim();
            for (JsonObject product : store.all("products")) {
                boolean onReturn = isExternal(ret) ? Store.matches(product.get("ClientId"), ret.get("ClientId").getAsInt())
                        : ordered(store, ret, product.get("ID").getAsInt()) > 0;
                if (onReturn && (Store.matches(product.get("EAN"), barcode) || Store.matches(product.get("UPC"), barcode)
                        || Store.matches(product.get("SKU"), barcode))) {
                    return product;
                }
            }
            return null;
        });
        // oms/ReturnItem's exposed fields; a return of an order takes back no more than was sent.
        server.on("POST", "api_return_add_item", req -> {
            JsonObject ret = returnOf(store, req.arg(0));
            JsonObject body = req.jsonObject();
            if (Store.matches(ret.get("Status"), "Confirmed")) {
                return Result.fail("Return " + ret.get("ID") + " is already confirmed");
            }
            JsonObject product = store.get("products", "ID", body.get("ProductId"), "Product not found");
            if (store.find("returnReasons", "ID", body.get("ReturnReasonId")) == null) {
                return Result.fail("Choose a return reason");
            }
            int qty = body.has("Quantity") ? body.get("Quantity").getAsInt() : 0;
            if (!isExternal(ret)) {
                int productId = product.get("ID").getAsInt();
                int left = ordered(store, ret, productId) - returned(store, ret.get("OrderId").getAsInt(), productId);
                if (qty > left) {
                    return Result.fail("Only " + left + " of " + Stock.text(product, "SKU") + " left to return on this order");
                }
            }
            JsonObject item = new JsonObject();
            item.addProperty("ID", store.nextId("returnItems"));
            item.add("ReturnId", ret.get("ID"));
            item.add("ProductId", product.get("ID"));
            item.add("ReturnReasonId", body.get("ReturnReasonId"));
            item.add("Comments", body.get("Comments"));
            item.add("Action", body.get("Action"));
            item.addProperty("Quantity", qty);
            item.addProperty("PutAwayQuantity", 0);
            item.add("ReturnPhotos", body.has("ReturnPhotos") ? body.get("ReturnPhotos") : new JsonArray());
            store.add("returnItems", item);
            return Result.ok(Stock.text(product, "SKU") + " added to return " + ret.get("ID"), item.get("ID").getAsInt());
        });
        // Books the item's quantity into stock at the location.
        server.on("POST", "api_return_allocate_item_location", req -> {
            JsonObject ret = returnOf(store, req.arg(0));
            JsonObject item = store.find("returnItems", "ID", req.paramInt("ReturnItemId"));
            if (item == null || !Store.matches(item.get("ReturnId"), ret.get("ID").getAsInt())) {
                return Result.fail("Item " + req.param("ReturnItemId") + " is not on return " + ret.get("ID"));
            }
            JsonObject location = store.find("locations", "ID", req.paramInt("LocationId"));
            if (location == null) {
                return Result.fail("Location " + req.param("LocationId") + " not found");
            }
            Integer qty = req.paramInt("Quantity");
            int left = leftToPutAway(item);
            if (qty == null || qty <= 0 || qty > left) {
                return Result.fail("Only " + left + " of this item left to put away");
            }
            Stock.add(store, item.get("ProductId").getAsInt(), location.get("ID").getAsInt(), qty, null, null, null);
            item.addProperty("PutAwayQuantity", item.get("PutAwayQuantity").getAsInt() + qty);
            item.add("LocationId", location.get("ID"));
            return Result.ok(qty + " put away in " + Stock.text(location, "LocationName"), item.get("ID").getAsInt());
        });
        server.on("POST", "api_return_confirm", req -> {
            JsonObject ret = returnOf(store, req.arg(0));
            if (Store.matches(ret.get("Status"), "Confirmed")) {
                return Result.fail("Return " + ret.get("ID") + " is already confirmed");
            }
            int waiting = store.where("returnItems", i -> Store.matches(i.get("ReturnId"), ret.get("ID").getAsInt())
                    && leftToPutAway(i) > 0).size();
            if (waiting > 0) {
                return Result.fail(waiting + " items still to put away");
            }
            ret.addProperty("Status", "Confirmed");
            ret.add("ConfirmedBy", req.user().get("UserName"));
            return Result.ok("Return " + ret.get("ID") + " confirmed", ret.get("ID").getAsInt());
        });
        // oms/ExternalReturn {clientId, warehouseId, photos}: a return with no order.
        server.on("POST", "api_create_external_return", req -> {
            JsonObject body = req.jsonObject();
            if (store.find("clients", "ID", body.get("clientId")) == null) {
                return Result.fail("Client not found");
            }
            if (store.find("warehouses", "ID", body.get("warehouseId")) == null) {
                return Result.fail("Warehouse not found");
            }
            JsonObject ret = newReturn(store, req, body.get("clientId").getAsInt(), body.get("warehouseId").getAsInt());
            ret.add("Photos", body.has("photos") ? body.get("photos") : new JsonArray());
            return Result.ok("External return " + ret.get("ID") + " created", ret.get("ID").getAsInt());
        });
    }

    /** A new open return of the client and warehouse, stored. */
    private static JsonObject newReturn(Store store, Request req, int clientId, int warehouseId) {
        JsonObject ret = new JsonObject();
        ret.addProperty("ID", store.nextId("returns"));
        ret.addProperty("ClientId", clientId);
        ret.addProperty("WarehouseId", warehouseId);
        ret.addProperty("Status", "Open");
        ret.add("CreatedBy", req.user().get("UserName"));
        return store.add("returns", ret);
    }

    private static JsonObject returnOf(Store store, String id) {
        return store.get("returns", "ID", id, "Return " + id + " not found");
    }

    private static boolean isExternal(JsonObject ret) {
        return ret.get("OrderId") == null || ret.get("OrderId").isJsonNull();
    }

    private static int leftToPutAway(JsonObject item) {
        return item.get("Quantity").getAsInt() - item.get("PutAwayQuantity").getAsInt();
    }

    /** How many of the product the return's order sent. */
    private static int ordered(Store store, JsonObject ret, int productId) {
        int total = 0;
        for (JsonObject line : store.where("orderItems", "OrderId", ret.get("OrderId").getAsInt())) {
            if (Store.matches(line.get("ProductId"), productId)) {
                total += line.get("Quantity").getAsInt();
            }
        }
        return total;
    }

    /** How many of the product the order's returns have taken back so far. */
    private static int returned(Store store, int orderId, int productId) {
        int total = 0;
        for (JsonObject ret : store.where("returns", "OrderId", orderId)) {
            for (JsonObject item : store.where("returnItems", "ReturnId", ret.get("ID").getAsInt())) {
                if (Store.matches(item.get("ProductId"), productId)) {
                    total += item.get("Quantity").getAsInt();
                }
            }
        }
        return total;
    }
}
