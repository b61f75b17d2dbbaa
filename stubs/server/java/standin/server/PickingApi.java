// Part of the stand-in of the remote warehouse API server (see stubs/server/README.md).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
            JsonObject batch = store.get("batches", "ID", req.argInt(0), "Batch not found");
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject order : store.where("orders", "BatchId", req.argInt(0))) {
                items.addAll(store.where("orderItems", "OrderId", order.get("ID")));
            }
            JsonArray lines = Picking.breakdown(store, items);
            return List.of("Bulk", "BulkPaperless", "MultiOrderMultiTote").contains(batch.get("MobilePickingType").getAsString())
                    ? grouped(batch, lines) : lines;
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
        server.on("GET", "api_open_batches_func", req -> {
            JsonArray out = new JsonArray();
            for (JsonObject batch : store.where("batches", "WarehouseId", req.paramInt("WarehouseId"))) {
                String user = batch.get("AssignedUser").getAsString();
                // Re-binning batches are picked as sub-batches from the re-binning menu.
                if (Store.matches(batch.get("PickingComplete"), true) || Store.matches(batch.get("MobilePickingType"), "BulkWithReBinning")
                        || !(user.equals("ALL") || Store.matches(req.user().get("UserName"), user))) {
                    continue;
                }
                JsonObject warehouse = store.find("warehouses", "ID", batch.get("WarehouseId"));
                JsonObject client = store.find("clients", "ID", batch.get("ClientId"));
                JsonObject row = new JsonObject();
                row.add("BatchId", batch.get("ID"));
                row.add("BatchReference", batch.get("BatchReference"));
                row.add("Warehouse", warehouse.get("Name"));
                row.add("Client", client == null ? null : client.get("ShortName"));
                row.addProperty("NoOfOrders", store.where("orders", "BatchId", batch.get("ID")).size());
                row.add("AssignedUser", batch.get("AssignedUser"));
                row.add("MobilePickingType", batch.get("MobilePickingType"));
                row.add("AssignedTote", batch.get("AssignedTote"));
                out.add(row);
            }
            return out;
        });
        // An unknown batch answers null, which the batch list reports as not found.
        server.on("GET", "api_get_batch", req -> store.find("batches", "ID", req.argInt(0)));
        server.on("POST", "api_start_picking_batch_func", req -> {
            JsonObject batch = store.get("batches", "ID", req.argInt(0), "Batch not found");
            for (JsonObject order : store.where("orders", "BatchId", batch.get("ID"))) {
                if (Store.matches(order.get("Status"), "NEW")) {
                    order.addProperty("Status", "PICKINGSTARTED");
                }
            }
            return Result.ok("Picking started", batch.get("ID").getAsInt());
        });
        server.on("POST", "api_assign_tote_batch", req -> {
            JsonObject batch = store.get("batches", "ID", req.argInt(0), "Batch not found");
            String tote = req.param("ToteBarcode");
            boolean inUse = !store.where("batches", b -> b != batch && Store.matches(b.get("AssignedTote"), tote)
                    && !Store.matches(b.get("PickingComplete"), true)).isEmpty()
                    || !store.where("orders", o -> Store.matches(o.get("Tote"), tote)
                    && !Store.matches(o.get("BatchId"), batch.get("ID").getAsInt()) && !Store.matches(o.get("Despatched"), true)).isEmpty();
            if (inUse) {
                return Result.fail("Tote " + tote + " is already in use");
            }
            batch.addProperty("AssignedTote", tote);
            return Result.ok("Tote " + tote + " assigned", batch.get("ID").getAsInt());
        });
        server.on("POST", "api_bulk_progress", req -> {
            int picked = 0;
            for (JsonObject item : batchItems(store, req.argInt(0), 0, req)) {
                JsonObject pick = new JsonObject();
                pick.add("OrderItemId", item.get("ID"));
                pick.addProperty("Quantity", Picking.left(item));
                picked += Picking.pick(store, item.get("OrderId").getAsInt(), pick).Success ? 1 : 0;
            }
            return picked > 0 ? Result.ok("Progress saved", req.argInt(0)) : Result.fail("Nothing left to pick here");
        });
        // MultiTote names the order; Bulk and MOMT send order 0 and the BatchId param.
        server.on("POST", "api_mark_unpickable", req -> {
            List<JsonObject> items = batchItems(store, req.argInt(0) == 0 ? req.paramInt("BatchId") : 0, req.argInt(0), req);
            for (JsonObject item : items) {
                item.addProperty("SkippedQuantity", Picking.number(item, "SkippedQuantity") + Picking.left(item));
            }
            return items.isEmpty() ? Result.fail("Nothing left to pick here") : Result.ok("Marked as unpickable", items.size());
        });
        server.on("POST", "api_move_to_tote_location", req -> {
            JsonObject move = req.jsonObject();
            JsonObject item = store.find("orderItems", "ID", move.get("OriginProductInLocationId"));
            if (item == null) {
                return Result.fail("Product in location not found");
            }
            JsonObject pick = new JsonObject();
            pick.add("OrderItemId", item.get("ID"));
            pick.add("Quantity", move.get("Quantity"));
            Result result = Picking.pick(store, item.get("OrderId").getAsInt(), pick);
            String tote = Stock.text(move, "DestinationToteBarcode");
            if (result.Success && tote != null && !tote.isEmpty()) {
                store.find("orders", "ID", item.get("OrderId")).addProperty("Tote", tote);
            }
            return result;
        });
        server.on("GET", "api_get_order_document", req -> {
            JsonObject document = store.get("orderDocuments", "ID", req.argInt(1), "Order document not found");
            if (!Store.matches(document.get("OrderId"), req.argInt(0))) {
                throw new ApiError(404, "Order document not found");
            }
            return document;
        });
    }

    /** Items left to pick of a batch's orders (batchId 0: of the one order) at the ProductId and LocationId params. */
    private static List<JsonObject> batchItems(Store store, int batchId, int orderId, Request req) {
        return store.where("orderItems", item -> Picking.left(item) > 0
                && Store.matches(item.get("ProductId"), req.paramInt("ProductId"))
                && Store.matches(item.get("LocationId"), req.paramInt("LocationId"))
                && (batchId == 0 ? Store.matches(item.get("OrderId"), orderId)
                : Store.matches(store.find("orders", "ID", item.get("OrderId")).get("BatchId"), batchId)));
    }

    /**
     * Bulk and multi-order lines: one per product and location with what is left to pick in all the
     * batch's orders, each order item listed in AssociatedProductInLocations; the tote is the batch's.
     */
    private static JsonArray grouped(JsonObject batch, JsonArray lines) {
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            int left = Picking.number(line, "Quantity") - Picking.number(line, "PickedQuantity") - Picking.number(line, "SkippedQuantity");
            JsonObject group = groups.computeIfAbsent(line.get("ProductId") + "@" + line.get("LocationId"), k -> {
                line.addProperty("Quantity", 0);
                line.addProperty("PickedQuantity", 0);
                line.add("Tote", batch.get("AssignedTote"));
                line.add("AssociatedProductInLocations", new JsonArray());
                return line;
            });
            group.addProperty("Quantity", Picking.number(group, "Quantity") + left);
            group.addProperty("Complete", Picking.number(group, "Quantity") == 0);
            if (left > 0) {
                JsonObject apil = new JsonObject();
                apil.add("ID", line.get("ProductInLocationId"));
                apil.add("ProductId", line.get("ProductId"));
                apil.addProperty("Quantity", left);
                apil.add("OrderItemId", line.get("OrderItemId"));
                apil.add("OrderId", line.get("OrderId"));
                apil.add("OrderNumber", line.get("OrderNumber"));
                group.getAsJsonArray("AssociatedProductInLocations").add(apil);
            }
        }
        JsonArray out = new JsonArray();
        groups.values().forEach(out::add);
        return out;
    }
}
