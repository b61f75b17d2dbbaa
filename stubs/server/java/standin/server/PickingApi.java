package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Stand-in endpoints: batches, batch pickers, and what every picker shares (product details, flags, picks, totes, comments). */
final class PickingApi {
    private PickingApi() {
    }

    static void register(StandInServer server, Store store) {
        server.on("GET", "api_get_product_details_func", req -> {
            JsonObject product = store.get("products", "ID", req.argInt(0), "Product not found");
            JsonObject details = new JsonObject();
            for (String field : new String[]{"Name", "Description", "Weight", "EAN"}) {
                details.add(field, product.get(field));
            }
            details.add(server.string("api_product_info_image_url"), product.get("ImageUrl"));
            return details;
        });
        server.on("POST", "api_mark_flag_location", req -> {
            JsonObject location = store.get("locations", "ID", req.argInt(0), "Location not found");
            location.addProperty("Flagged", true);
            return Result.ok("Location " + location.get("LocationName").getAsString() + " flagged", location.get("ID").getAsInt());
        });
        server.on("POST", "api_mark_batch_item_picked", req -> Picking.pick(store, req.argInt(0), req.jsonObject()));
        server.on("POST", "api_assign_tote", req -> {
            JsonObject order = store.get("orders", "ID", req.argInt(0), "Order not found");
            order.addProperty("Tote", req.param("ToteBarcode"));
            return Result.ok("Tote assigned", order.get("ID").getAsInt());
        });
        server.on("POST", "api_add_order_comment", req -> {
            JsonObject order = store.get("orders", "ID", req.argInt(0), "Order not found");
            if (!order.has("Comments")) {
                order.add("Comments", new JsonArray());
            }
            order.getAsJsonArray("Comments").add(req.jsonObject());
            return Result.ok("Comment added", order.get("ID").getAsInt());
        });
        server.on("POST", "api_assign_batch_to_user", req -> {
            JsonObject batch = store.get("batches", "ID", req.argInt(0), "Batch not found");
            batch.add("AssignedUser", req.user().get("UserName"));
            return Result.ok("Batch assigned", batch.get("ID").getAsInt());
        });
        server.on("GET", "api_get_batch_picking_breakdown", req -> {
            store.get("batches", "ID", req.argInt(0), "Batch not found");
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject order : store.where("orders", "BatchId", req.argInt(0))) {
                items.addAll(store.where("orderItems", "OrderId", order.get("ID")));
            }
            return Picking.breakdown(store, items);
        });
        server.on("POST", "api_mark_batch_picked", req -> {
            JsonObject batch = store.get("batches", "ID", req.argInt(0), "Batch not found");
            batch.addProperty("PickingComplete", true);
            batch.addProperty("ItemsSkipped", "true".equalsIgnoreCase(req.param("ItemsSkipped")));
            for (JsonObject order : store.where("orders", "BatchId", batch.get("ID"))) {
                order.addProperty("Status", "PICKED");
            }
            return Result.ok("Batch picked", batch.get("ID").getAsInt());
        });
    }
}
