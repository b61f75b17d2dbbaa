// Part of the stand-in of the remote warehouse API server (see stubs/server/README.md).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in endpoints: orders, order pickers, flexi pick, despatch, scan to despatch, shipping labels and documents.
 * An order is listed as open while not despatched and NEW or PICKINGSTARTED; orders of a batch or sub-batch
 * are picked through their batch and are not listed. Besides the fields in {@link Picking}, an order records
 * PickingSkipped and DespatchNotePrinted. Shipping labels are stored in `orderDocuments` with
 * OrderDocumentTypeId {@link #SHIPPING_LABEL}; despatch notes are made on demand.
 */
final class OrderApi {
    /** oms/MobilePickingType in ordinal order (api_assign_order_to_user sends the ordinal). */
    private static final String[] PICKING_TYPES = {"Standard", "Bulk", "BulkPaperless", "OneLabelPerPick", "FlexiPick",
            "MultiTote", "MultiOrderMultiTote", "BulkWithReBinning"};
    private static final int SHIPPING_LABEL = 2;

    private OrderApi() {
    }

    static void register(StandInServer server, Store store) {
        server.on("GET", "api_open_orders_func", req -> {
            String user = req.user().get("UserName").getAsString();
            JsonArray list = new JsonArray();
            for (JsonObject order : store.where("orders", o -> Store.matches(o.get("WarehouseId"), req.paramInt("WarehouseId"))
                    && open(o) && Stock.text(o, "BatchId") == null && Stock.text(o, "SubBatchId") == null
                    && (Store.matches(o.get("AssignedUser"), "ALL") || Store.matches(o.get("AssignedUser"), user)))) {
                list.add(breakdown(store, order));
            }
            return list;
        });
        server.on("GET", "api_get_order", req -> {
            JsonObject order = store.find("orders", "ID", req.argInt(0));
            return order == null ? JsonNull.INSTANCE : breakdown(store, order);
        });
        server.on("POST", "api_assign_order_to_user", req -> {
            JsonObject order = order(store, req);
            Integer type = req.paramInt("MobilePickingType");
            if (type == null || type < 0 || type >= PICKING_TYPES.length) {
                throw new ApiError(400, "Unknown MobilePickingType " + type);
            }
            order.addProperty("PickingType", PICKING_TYPES[type]);
            order.add("AssignedUser", req.user().get("UserName"));
            return Result.ok("Order " + number(order) + " assigned", order.get("ID").getAsInt());
        });
        server.on("GET", "api_start_picking_func", req -> {
            JsonObject order = order(store, req);
            if (Store.matches(order.get("Status"), "NEW")) {
                order.addProperty("Status", "PICKINGSTARTED");
            }
            return Result.ok("Picking started on order " + number(order), order.get("ID").getAsInt());
        });
        server.on("GET", "api_get_picking_breakdown_func", req ->
                Picking.breakdown(store, store.where("orderItems", "OrderId", order(store, req).get("ID"))));
        server.on("GET", "api_get_order_picking_breakdown_func", req -> {
            JsonObject order = order(store, req);
            JsonObject breakdown = new JsonObject();
            breakdown.add("ID", order.get("ID"));
            breakdown.add("OrderNumber", order.get("OrderNumber"));
            breakdown.add("CourierService", order.get("CourierService"));
            breakdown.addProperty("NumberOfParcels", Picking.number(order, "NumberOfParcels"));
            breakdown.addProperty("Despatched", despatched(order));
            breakdown.add("Breakdown", Picking.breakdown(store, store.where("orderItems", "OrderId", order.get("ID"))));
            return breakdown;
        });
        server.on("POST", "api_mark_order_picking_skipped", req -> {
            JsonObject order = order(store, req);
            order.addProperty("PickingSkipped", true);
            Picking.updateStatus(store, order);
            return Result.ok("Order " + number(order) + " marked as having skipped items", order.get("ID").getAsInt());
        });
        // Other locations of the order's warehouse holding enough loose stock for what is left of the item, as
        // StringWithId {id: location ID, string: location name}; the caller confirms one by its id.
        server.on("POST", "api_get_alternate_locations", req -> {
            JsonObject item = item(store, req.argInt(0));
            JsonObject order = store.get("orders", "ID", item.get("OrderId"), "Order not found");
            List<Integer> flagged = req.body().isEmpty() ? List.of() : Arrays.asList(req.json(Integer[].class));
            Integer current = req.paramInt("LocationId");
            JsonArray locations = new JsonArray();
            for (JsonObject location : store.where("locations", "WarehouseId", order.get("WarehouseId"))) {
                int id = location.get("ID").getAsInt();
                if (!Integer.valueOf(id).equals(current) && !flagged.contains(id)
                        && Stock.qty(store, item.get("ProductId").getAsInt(), id) >= Picking.left(item)) {
                    JsonObject choice = new JsonObject();
                    choice.addProperty("id", id);
                    choice.add("string", location.get("LocationName"));
                    locations.add(choice);
                }
            }
            return locations;
        });
        server.on("POST", "api_confirm_alternative_location", req -> {
            JsonObject item = item(store, req.argInt(0));
            JsonObject location = store.get("locations", "ID", req.paramInt("ProductInLocationId"), "Location not found");
            item.add("LocationId", location.get("ID"));
            return Result.ok("Now picking from " + location.get("LocationName").getAsString(), item.get("ID").getAsInt());
        });
        // The flexi picker skips one unit per call.
        server.on("POST", "api_mark_batch_item_picking_skipped", req -> {
            JsonObject order = order(store, req);
            JsonObject item = item(store, req.paramInt("OrderItemId"));
            if (Picking.left(item) <= 0) {
                return Result.fail("Nothing left to skip on this line");
            }
            item.addProperty("SkippedQuantity", Picking.number(item, "SkippedQuantity") + 1);
            Picking.updateStatus(store, order);
            return Result.ok("Item skipped", item.get("ID").getAsInt());
        });
        server.on("POST", "api_finish_picking_func", req -> moveOn(store, req, "PICKED", "picked"));
        server.on("GET", "api_mark_packed", req -> moveOn(store, req, "PACKED", "packed"));
        server.on("GET", "api_despatch_order", req -> {
            JsonObject order = store.find("orders", "ID", req.argInt(0));
            if (order == null) {
                return Result.fail("Order " + req.arg(0) + " not found");
            }
            if (despatched(order)) {
                return Result.fail("Order " + number(order) + " is already despatched");
            }
            Result result = moveOn(store, req, "DESPATCHED", "despatched");
            if (result.Success) {
                order.addProperty("Despatched", true);
            }
            return result;
        });
        server.on("GET", "api_create_shipping_label", req -> {
            JsonObject order = order(store, req);
            boolean printed = "true".equalsIgnoreCase(req.param("PrintToTool"));
            JsonObject label = document(order, "shipping-label-", "^XA^FO40,40^A0N,50,50^FD" + Stock.text(order, "CourierService")
                    + "^FS^FO40,120^BCN,100,Y,N,N^FD" + number(order) + "^FS^XZ");
            label.addProperty("ID", store.nextId("orderDocuments"));
            label.addProperty("OrderDocumentTypeId", SHIPPING_LABEL);
            label.addProperty("Printed", printed);
            store.add("orderDocuments", label);
            return Result.ok("Shipping label created" + (printed ? " and sent to the printer" : ""), label.get("ID").getAsInt());
        });
        server.on("GET", "api_printable_shipping_label", req -> {
            JsonObject order = order(store, req);
            JsonArray pages = new JsonArray();
            store.where("orderDocuments", d -> Store.matches(d.get("OrderId"), order.get("ID").getAsInt())
                    && Store.matches(d.get("OrderDocumentTypeId"), SHIPPING_LABEL)).forEach(pages::add);
            return pages.isEmpty() ? Result.fail("No shipping label for order " + number(order))
                    : documents("Shipping label for order " + number(order), pages);
        });
        server.on("GET", "api_printable_despatch_note", req -> {
            JsonArray pages = new JsonArray();
            pages.add(despatchNote(store, order(store, req)));
            return documents("Despatch note", pages);
        });
        server.on("GET", "api_print_despatch_note", req -> {
            JsonObject order = order(store, req);
            order.addProperty("DespatchNotePrinted", true);
            return Result.ok("Despatch note for order " + number(order) + " sent to the printer", order.get("ID").getAsInt());
        });
        server.on("GET", "api_order_update_number_of_parcels", req -> {
            JsonObject order = order(store, req);
            Integer parcels = req.paramInt("NumberOfParcels");
            if (parcels == null || parcels < 1) {
                return Result.fail("An order needs at least one parcel");
            }
            order.addProperty("NumberOfParcels", parcels);
            return Result.ok("Number of parcels set to " + parcels, order.get("ID").getAsInt());
        });
    }

    private static JsonObject order(Store store, Request req) {
        return store.get("orders", "ID", req.argInt(0), "Order not found");
    }

    private static JsonObject item(Store store, Integer id) {
        return store.get("orderItems", "ID", id, "Order item not found");
    }

    private static String number(JsonObject order) {
        return order.get("OrderNumber").getAsString();
    }

    private static boolean despatched(JsonObject order) {
        return order.has("Despatched") && order.get("Despatched").getAsBoolean();
    }

    private static boolean open(JsonObject order) {
        return !despatched(order) && (Store.matches(order.get("Status"), "NEW") || Store.matches(order.get("Status"), "PICKINGSTARTED"));
    }

    /** Finish picking, pack or despatch: refused while anything is left to pick, else the order takes the status. */
    private static Result moveOn(Store store, Request req, String status, String done) {
        JsonObject order = order(store, req);
        for (JsonObject item : store.where("orderItems", "OrderId", order.get("ID"))) {
            if (Picking.left(item) > 0) {
                return Result.fail("Order " + number(order) + " still has items to pick");
            }
        }
        order.addProperty("Status", status);
        return Result.ok("Order " + number(order) + " " + done, order.get("ID").getAsInt());
    }

    /** The order as an oms/OrderBreakdown. */
    private static JsonObject breakdown(Store store, JsonObject order) {
        JsonObject client = store.find("clients", "ID", order.get("ClientId"));
        int items = 0;
        for (JsonObject item : store.where("orderItems", "OrderId", order.get("ID"))) {
            items += Picking.number(item, "Quantity");
        }
        JsonObject breakdown = new JsonObject();
        breakdown.add("OrderId", order.get("ID"));
        breakdown.add("OrderNumber", order.get("OrderNumber"));
        breakdown.add("Client", client == null ? null : client.get("ShortName"));
        breakdown.addProperty("NoOfItems", items);
        breakdown.addProperty("Despatched", despatched(order));
        breakdown.addProperty("AssignedUser", order.has("AssignedUser") ? order.get("AssignedUser").getAsString() : "ALL");
        breakdown.addProperty("HasExistingTote", Stock.text(order, "Tote") != null && !Stock.text(order, "Tote").isEmpty());
        breakdown.add("Status", order.get("Status"));
        breakdown.add("PickingType", order.get("PickingType"));
        return breakdown;
    }

    /** An oms/OrderDocument of the order holding the ZPL, Base64 encoded. */
    private static JsonObject document(JsonObject order, String fileName, String zpl) {
        JsonObject document = new JsonObject();
        document.add("OrderId", order.get("ID"));
        document.addProperty("ContentType", "ZPL");
        document.addProperty("FileName", fileName + number(order) + ".zpl");
        document.addProperty("Base64Data", Base64.getEncoder().encodeToString(zpl.getBytes(StandardCharsets.UTF_8)));
        return document;
    }

    private static JsonObject despatchNote(Store store, JsonObject order) {
        StringBuilder zpl = new StringBuilder("^XA^FO40,40^A0N,40,40^FDDespatch note " + number(order) + "^FS");
        int y = 100;
        for (JsonObject item : store.where("orderItems", "OrderId", order.get("ID"))) {
            JsonObject product = store.find("products", "ID", item.get("ProductId"));
            zpl.append("^FO40,").append(y).append("^A0N,30,30^FD").append(Picking.number(item, "PickedQuantity")).append(" x ")
                    .append(product.get("SKU").getAsString()).append("^FS");
            y += 40;
        }
        return document(order, "despatch-note-", zpl.append("^XZ").toString());
    }

    /** An oms/MobileDocumentResult. */
    private static JsonObject documents(String message, JsonArray pages) {
        JsonObject result = new JsonObject();
        result.addProperty("Success", true);
        result.addProperty("Message", message);
        result.add("Pages", pages);
        return result;
    }
}
