// Part of the stand-in of the remote warehouse API server (see stubs/server/README.md).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in endpoints: sub-batches, re-binning, tote consolidation.
 * A BulkWithReBinning batch (in `batches`) is split into subBatches {ID, BatchId, Name, WarehouseId, ZoneId,
 * AssignedUser, InitialPickingComplete, PickingStarted}; an order joins one by its SubBatchId. A sub-batch is
 * bulk-picked into picking totes {Barcode, SubBatchId, BatchId, WarehouseId, BufferLocationId}: an order item's
 * BulkPickedQuantity counts what went into a tote, and the stock leaves its location then. Once every sub-batch
 * of a batch is picked, the batch is re-binned: each item goes from a picking tote into its order's slot
 * (`slots` {Barcode, WarehouseId}; the order's Slot) and slot tote (the order's Tote), counted in PickedQuantity.
 * Picked totes wait for consolidation until they are booked into a buffer location (LocationType "Buffer").
 */
final class ReBinningApi {
    private ReBinningApi() {
    }

    static void register(StandInServer server, Store store) {
        // Open sub-batches of the warehouse (and zone, unless 0) that are free or the caller's.
        server.on("GET", "api_open_sub_batches_func", req -> {
            int zoneId = req.paramInt("ZoneId") == null ? 0 : req.paramInt("ZoneId");
            JsonArray answer = new JsonArray();
            for (JsonObject subBatch : store.where("subBatches", "WarehouseId", req.paramInt("WarehouseId"))) {
                if (!subBatch.get("InitialPickingComplete").getAsBoolean() && (zoneId == 0 || Store.matches(subBatch.get("ZoneId"), zoneId))
                        && (free(subBatch) || Store.matches(subBatch.get("AssignedUser"), req.user().get("UserName").getAsString()))) {
                    answer.add(breakdown(store, store.find("batches", "ID", subBatch.get("BatchId")), subBatch, "Name",
                            store.where("orders", "SubBatchId", subBatch.get("ID")).size()));
                }
            }
            return answer;
        });
        server.on("GET", "api_get_sub_batch", req -> Store.pick(List.of(subBatch(store, req.argInt(0))),
                "ID", "BatchId", "AssignedUser", "InitialPickingComplete").get(0));
        server.on("POST", "api_assign_sub_batch_to_user", req -> {
            JsonObject subBatch = subBatch(store, req.argInt(0));
            String user = req.user().get("UserName").getAsString();
            if (!free(subBatch) && !Store.matches(subBatch.get("AssignedUser"), user)) {
                return Result.fail("Sub batch " + subBatch.get("ID") + " is assigned to " + subBatch.get("AssignedUser").getAsString());
            }
            subBatch.addProperty("AssignedUser", user);
            return Result.ok("Sub batch assigned", subBatch.get("ID").getAsInt());
        });
        // One line per product and location: a sub-batch is picked in bulk, into its tote.
        server.on("GET", "api_get_sub_batch_picking_breakdown", req -> {
            JsonObject subBatch = subBatch(store, req.argInt(0));
            Map<String, List<JsonObject>> groups = new LinkedHashMap<>();
            for (JsonObject item : items(store, "SubBatchId", subBatch.get("ID"))) {
                groups.computeIfAbsent(item.get("ProductId") + "@" + item.get("LocationId"), k -> new ArrayList<>()).add(item);
            }
            JsonObject tote = lastTote(store, subBatch);
            JsonArray lines = new JsonArray();
            for (List<JsonObject> group : groups.values()) {
                JsonObject line = Picking.breakdown(store, group.subList(0, 1)).get(0).getAsJsonObject();
                int qty = 0;
                int picked = 0;
                for (JsonObject item : group) {
                    qty += Picking.number(item, "Quantity");
                    picked += Picking.number(item, "BulkPickedQuantity");
                }
                line.addProperty("Quantity", qty);
                line.addProperty("TotalQuantity", qty);
                line.addProperty("PickedQuantity", picked);
                line.addProperty("Complete", picked >= qty);
                line.add("Tote", tote == null ? JsonNull.INSTANCE : tote.get("Barcode"));
                lines.add(line);
            }
            return lines;
        });
        server.on("POST", "api_start_picking_sub_batch_func", req -> {
            JsonObject subBatch = subBatch(store, req.argInt(0));
            subBatch.addProperty("PickingStarted", true);
            for (JsonObject order : store.where("orders", "SubBatchId", subBatch.get("ID"))) {
                order.addProperty("Status", "PICKINGSTARTED");
            }
            return Result.ok("Picking started", subBatch.get("ID").getAsInt());
        });
        // A tote (another one when the last is full) for the sub-batch; one still holding another sub-batch's picks is refused.
        server.on("POST", "api_assign_tote_to_sub_batch", req -> {
            JsonObject subBatch = subBatch(store, req.argInt(0));
            String barcode = req.param("toteBarcode");
            for (JsonObject tote : store.where("totes", "Barcode", barcode)) {
                JsonObject batch = store.find("batches", "ID", tote.get("BatchId"));
                if (!Store.matches(tote.get("SubBatchId"), subBatch.get("ID").getAsInt()) && !Store.matches(batch.get("PickingComplete"), true)) {
                    return Result.fail("Tote " + barcode + " is already in use");
                }
                store.remove("totes", tote);
            }
            JsonObject tote = new JsonObject();
            tote.addProperty("Barcode", barcode);
            tote.add("SubBatchId", subBatch.get("ID"));
            tote.add("BatchId", subBatch.get("BatchId"));
            tote.add("WarehouseId", subBatch.get("WarehouseId"));
            tote.add("BufferLocationId", JsonNull.INSTANCE);
            store.add("totes", tote);
            return Result.ok("Tote " + barcode + " assigned", subBatch.get("ID").getAsInt());
        });
        // A product picked from a location into the tote for every item of the sub-batch needing it there.
        server.on("POST", "api_sub_batch_progress", req -> {
            JsonObject subBatch = subBatch(store, req.argInt(0));
            for (JsonObject item : items(store, "SubBatchId", subBatch.get("ID"))) {
                int left = Picking.number(item, "Quantity") - Picking.number(item, "BulkPickedQuantity");
                if (left > 0 && Store.matches(item.get("ProductId"), req.paramInt("productId"))
                        && Store.matches(item.get("LocationId"), req.paramInt("locationId"))) {
                    Stock.remove(store, req.paramInt("productId"), req.paramInt("locationId"), left, null, null);
                    item.addProperty("BulkPickedQuantity", Picking.number(item, "Quantity"));
                }
            }
            return Result.ok("Progress saved", subBatch.get("ID").getAsInt());
        });
        server.on("POST", "api_mark_sub_batch_picked", req -> {
            JsonObject subBatch = subBatch(store, req.argInt(0));
            if (lastTote(store, subBatch) == null) {
                return Result.fail("No tote assigned to sub batch " + subBatch.get("ID"));
            }
            for (JsonObject item : items(store, "SubBatchId", subBatch.get("ID"))) {
                if (Picking.number(item, "BulkPickedQuantity") < Picking.number(item, "Quantity")) {
                    return Result.fail("Sub batch " + subBatch.get("ID") + " still has items to pick");
                }
            }
            subBatch.addProperty("InitialPickingComplete", true);
            return Result.ok("Sub batch picked", subBatch.get("ID").getAsInt());
        });

        // Batches of the warehouse whose sub-batches are all picked, with the buffer location their totes are in.
        server.on("GET", "api_GetBatchesToReBin", req -> {
            JsonArray answer = new JsonArray();
            for (JsonObject batch : store.where("batches", b -> Store.matches(b.get("WarehouseId"), req.paramInt("warehouseId"))
                    && readyToReBin(store, b) && !Store.matches(b.get("PickingComplete"), true))) {
                JsonObject buffer = null;
                for (JsonObject tote : store.where("totes", "BatchId", batch.get("ID"))) {
                    buffer = buffer != null ? buffer : store.find("locations", "ID", tote.get("BufferLocationId"));
                }
                JsonObject row = breakdown(store, batch, batch, "BatchReference", store.where("orders", "BatchId", batch.get("ID")).size());
                row.add("AssignedTote", buffer == null ? null : buffer.get("LocationName"));
                answer.add(row);
            }
            return answer;
        });
        // A batch ready to re-bin by its id, reference or one of its picking totes; null when none.
        server.on("GET", "api_GetBatchFromScan", req -> {
            String barcode = req.param("barcode");
            JsonObject tote = store.find("totes", "Barcode", barcode);
            for (JsonObject batch : store.where("batches", b -> readyToReBin(store, b))) {
                if (Store.matches(batch.get("ID"), barcode) || Store.matches(batch.get("BatchReference"), barcode)
                        || (tote != null && Store.matches(batch.get("ID"), tote.get("BatchId").getAsInt()))) {
                    return Store.pick(List.of(batch), "ID", "AssignedUser", "MobilePickingType", "PickingComplete").get(0);
                }
            }
            return null;
        });
        server.on("GET", "api_GetTotesForBatch", req -> {
            JsonArray answer = new JsonArray();
            for (JsonObject tote : store.where("totes", "BatchId", batch(store, req.argInt(0)).get("ID"))) {
                answer.add(tote.get("Barcode"));
            }
            return answer;
        });
        server.on("GET", "api_GetToteMap", req -> orderMap(store, batch(store, req.argInt(0)), "Tote"));
        server.on("GET", "api_GetSlotMap", req -> orderMap(store, batch(store, req.argInt(0)), "Slot"));
        server.on("GET", "api_AssignSlotToOrder", req -> {
            JsonObject order = store.get("orders", "ID", req.argInt(0), "Order not found");
            String barcode = req.param("slotBarcode");
            JsonObject slot = store.find("slots", "Barcode", barcode);
            if (slot == null || !Store.matches(slot.get("WarehouseId"), order.get("WarehouseId").getAsInt())) {
                return Result.fail("Slot " + barcode + " not found");
            }
            for (JsonObject other : store.where("orders", "Slot", barcode)) {
                if (other != order) {
                    return Result.fail("Slot " + barcode + " is in use by order " + other.get("OrderNumber").getAsString());
                }
            }
            order.addProperty("Slot", slot.get("Barcode").getAsString());
            return Result.ok("Slot " + barcode + " assigned", order.get("ID").getAsInt());
        });
        // Units of an item taken from a picking tote into the order's slot; no more than the bulk pick put in totes.
        server.on("POST", "api_MarkBatchReBinItemPicked", req -> {
            JsonObject order = store.get("orders", "ID", req.argInt(0), "Order not found");
            JsonObject item = store.find("orderItems", "ID", req.paramInt("orderItemId"));
            if (item == null || !Store.matches(item.get("OrderId"), order.get("ID").getAsInt())) {
                return Result.fail("Item not on order " + order.get("OrderNumber").getAsString());
            }
            int inTotes = Picking.number(item, "BulkPickedQuantity") - Picking.number(item, "PickedQuantity");
            if (req.paramInt("quantity") > inTotes) {
                return Result.fail("Only " + inTotes + " of this item left to re-bin");
            }
            item.addProperty("PickedQuantity", Picking.number(item, "PickedQuantity") + req.paramInt("quantity"));
            Picking.updateStatus(store, order);
            return Result.ok("Item re-binned", item.get("ID").getAsInt());
        });
        // The order's slot tote pushed through: every item must be in it; the slot is free again.
        server.on("GET", "api_MarkReBinned", req -> {
            JsonObject order = store.get("orders", "ID", req.argInt(0), "Order not found");
            for (JsonObject item : store.where("orderItems", "OrderId", order.get("ID"))) {
                if (Picking.left(item) > 0) {
                    return Result.fail("Order " + order.get("OrderNumber").getAsString() + " still has items to re-bin");
                }
            }
            order.addProperty("ReBinned", true);
            order.add("Slot", JsonNull.INSTANCE);
            return Result.ok("Order " + order.get("OrderNumber").getAsString() + " re-binned", order.get("ID").getAsInt());
        });

        // Totes of picked sub-batches not yet in a buffer location.
        server.on("GET", "api_open_tote_consolidations_func", req -> {
            JsonArray answer = new JsonArray();
            for (JsonObject tote : store.where("totes", t -> Store.matches(t.get("WarehouseId"), req.paramInt("WarehouseId"))
                    && Store.matches(t.get("BufferLocationId"), null))) {
                JsonObject subBatch = store.find("subBatches", "ID", tote.get("SubBatchId"));
                if (subBatch.get("InitialPickingComplete").getAsBoolean()) {
                    JsonObject batch = store.find("batches", "ID", tote.get("BatchId"));
                    JsonObject row = new JsonObject();
                    row.add("SubBatchId", subBatch.get("ID"));
                    row.add("BatchId", batch.get("ID"));
                    row.add("Warehouse", store.find("warehouses", "ID", batch.get("WarehouseId")).get("Name"));
                    row.add("Client", store.find("clients", "ID", batch.get("ClientId")).get("ShortName"));
                    row.add("SubBatchName", subBatch.get("Name"));
                    row.add("SubBatchPickedBy", subBatch.get("AssignedUser"));
                    row.add("ToteBarcode", tote.get("Barcode"));
                    answer.add(row);
                }
            }
            return answer;
        });
        // Receives a picked tote; Message suggests the buffer location: the one holding its batch's other totes, else an empty one.
        server.on("POST", "api_receive_incoming_tote_func", req -> {
            JsonObject tote = store.find("totes", "Barcode", req.param("toteBarcode"));
            String refusal = refusal(store, tote, req.param("toteBarcode"), req.paramInt("warehouseId"));
            if (refusal != null) {
                return Result.fail(refusal);
            }
            JsonObject suggested = null;
            for (JsonObject other : store.where("totes", "BatchId", tote.get("BatchId"))) {
                suggested = suggested != null ? suggested : store.find("locations", "ID", other.get("BufferLocationId"));
            }
            for (JsonObject location : store.where("locations", l -> Store.matches(l.get("WarehouseId"), req.paramInt("warehouseId"))
                    && Store.matches(l.get("LocationType"), "Buffer"))) {
                if (suggested == null && store.find("totes", "BufferLocationId", location.get("ID")) == null) {
                    suggested = location;
                }
            }
            return suggested == null ? Result.ok(null, null)
                    : Result.ok(suggested.get("LocationName").getAsString(), suggested.get("ID").getAsInt());
        });
        // Books the tote into a buffer location of the warehouse; one holding another batch's totes is refused.
        server.on("POST", "api_receive_incoming_tote_to_buffer_location_func", req -> {
            JsonObject tote = store.find("totes", "Barcode", req.param("toteBarcode"));
            String refusal = refusal(store, tote, req.param("toteBarcode"), req.paramInt("warehouseId"));
            if (refusal != null) {
                return Result.fail(refusal);
            }
            String name = req.param("bufferLocation");
            JsonObject location = LocationApi.location(store, req.paramInt("warehouseId"), name);
            if (location == null || !Store.matches(location.get("LocationType"), "Buffer")) {
                return Result.fail(name + " is not a buffer location");
            }
            for (JsonObject other : store.where("totes", "BufferLocationId", location.get("ID"))) {
                if (!Store.matches(other.get("BatchId"), tote.get("BatchId").getAsInt())) {
                    return Result.fail(location.get("LocationName").getAsString() + " holds totes of batch " + other.get("BatchId"));
                }
            }
            tote.add("BufferLocationId", location.get("ID"));
            return Result.ok("Tote " + tote.get("Barcode").getAsString() + " booked into " + location.get("LocationName").getAsString(),
                    location.get("ID").getAsInt());
        });
    }

    private static JsonObject subBatch(Store store, int id) {
        return store.get("subBatches", "ID", id, "Sub batch not found");
    }

    private static JsonObject batch(Store store, int id) {
        return store.get("batches", "ID", id, "Batch not found");
    }

    private static boolean free(JsonObject assignable) {
        return Store.matches(assignable.get("AssignedUser"), null) || Store.matches(assignable.get("AssignedUser"), "ALL");
    }

    /** Order items of the orders whose field matches value. */
    private static List<JsonObject> items(Store store, String orderField, Object value) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject order : store.where("orders", orderField, value)) {
            items.addAll(store.where("orderItems", "OrderId", order.get("ID")));
        }
        return items;
    }

    private static JsonObject lastTote(Store store, JsonObject subBatch) {
        List<JsonObject> totes = store.where("totes", "SubBatchId", subBatch.get("ID"));
        return totes.isEmpty() ? null : totes.get(totes.size() - 1);
    }

    /** A BulkWithReBinning batch whose sub-batches are all picked into totes. */
    private static boolean readyToReBin(Store store, JsonObject batch) {
        List<JsonObject> subBatches = store.where("subBatches", "BatchId", batch.get("ID"));
        return Store.matches(batch.get("MobilePickingType"), "BulkWithReBinning") && !subBatches.isEmpty()
                && subBatches.stream().allMatch(s -> s.get("InitialPickingComplete").getAsBoolean());
    }

    /** An oms/BatchBreakdown row of a batch or sub-batch. */
    private static JsonObject breakdown(Store store, JsonObject batch, JsonObject of, String reference, int orders) {
        JsonObject warehouse = store.find("warehouses", "ID", batch.get("WarehouseId"));
        JsonObject client = store.find("clients", "ID", batch.get("ClientId"));
        JsonObject row = new JsonObject();
        row.add("BatchId", of.get("ID"));
        row.add("BatchReference", of.get(reference));
        row.add("AssignedUser", of.get("AssignedUser"));
        row.addProperty("NoOfOrders", orders);
        row.add("MobilePickingType", batch.get("MobilePickingType"));
        row.add("Warehouse", warehouse == null ? null : warehouse.get("Name"));
        row.add("Client", client == null ? null : client.get("ShortName"));
        return row;
    }

    /** ReBinningPickerActivity.MapEntity {OrderId, Value} for each order of the batch with the field set. */
    private static JsonArray orderMap(Store store, JsonObject batch, String field) {
        JsonArray answer = new JsonArray();
        for (JsonObject order : store.where("orders", "BatchId", batch.get("ID"))) {
            if (!Store.matches(order.get(field), null)) {
                JsonObject entry = new JsonObject();
                entry.add("OrderId", order.get("ID"));
                entry.add("Value", order.get(field));
                answer.add(entry);
            }
        }
        return answer;
    }

    /** Why a tote can't be received: unknown in the warehouse, still being picked, or already in a buffer location; null when it can. */
    private static String refusal(Store store, JsonObject tote, String barcode, int warehouseId) {
        if (tote == null || !Store.matches(tote.get("WarehouseId"), warehouseId)) {
            return "Tote " + barcode + " not found";
        }
        if (!store.find("subBatches", "ID", tote.get("SubBatchId")).get("InitialPickingComplete").getAsBoolean()) {
            return "Tote " + barcode + " is still being picked";
        }
        return Store.matches(tote.get("BufferLocationId"), null) ? null : "Tote " + barcode + " is already in a buffer location";
    }
}
