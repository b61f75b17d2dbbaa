// Part of the stand-in of the remote warehouse API server (see stubs/server/README.md).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in endpoints: ASN goods-in. Collections "asns" {ID, ClientId, WarehouseId, ASNStatusId, Supplier,
 * POReference, Comments, GoodsInType, Quantity} and "asnItems" {ID, ASNId, ProductId, QuantityExpected,
 * QuantityReceieved, SSCCNumber}; answers are oms/asn/ASN with its Items filled from the products.
 * Statuses: 3 delivered, 9 receiving, 7 part booked in, 10 awaiting put away (all still to receive), 4 booked in.
 */
public final class AsnApi {
    public static final int DELIVERED = 3, BOOKED_IN = 4, PART_BOOKED = 7, RECEIVING = 9, AWAITING_PUT_AWAY = 10;
    private static final Set<Integer> OPEN = Set.of(DELIVERED, PART_BOOKED, RECEIVING, AWAITING_PUT_AWAY);

    private AsnApi() {
    }

    static void register(StandInServer server, Store store) {
        // Clients with ASNs of the warehouse in the given statuses, with how many each has (ASNClientSummary[]).
        server.on("GET", "api_asn_client_list", req -> {
            Map<Integer, Integer> counts = new LinkedHashMap<>();
            for (JsonObject asn : list(store, req)) {
                counts.merge(asn.get("ClientId").getAsInt(), 1, Integer::sum);
            }
            JsonArray answer = new JsonArray();
            counts.forEach((clientId, count) -> {
                JsonObject client = store.find("clients", "ID", clientId);
                JsonObject row = new JsonObject();
                row.addProperty("ClientId", clientId);
                row.add("Client", client == null ? null : client.get("Name"));
                row.addProperty("Count", count);
                answer.add(row);
            });
            return answer;
        });
        // The ASNs of the warehouse in the given statuses, of one client when ClientId is given.
        server.on("GET", "api_asn_list", req -> {
            JsonArray answer = new JsonArray();
            for (JsonObject asn : list(store, req)) {
                if (empty(req.param("ClientId")) || Store.matches(asn.get("ClientId"), req.param("ClientId"))) {
                    answer.add(view(store, asn));
                }
            }
            return answer;
        });
        server.on("GET", "api_asn_get", req -> view(store, asn(store, req)));
        server.on("GET", "api_mobile_asn_get", req -> view(store, asn(store, req)));
        server.on("POST", "api_asn_receive", req -> receive(store, asn(store, req), req.json(JsonObject[].class)));
        server.on("GET", "api_asn_book_in_full", req -> book(store, asn(store, req), BOOKED_IN, "booked in"));
        server.on("GET", "api_asn_part_book", req -> book(store, asn(store, req), PART_BOOKED, "part booked in"));
        server.on("GET", "api_MarkAwaitingPutAway",
                req -> book(store, asn(store, req), AWAITING_PUT_AWAY, "marked awaiting put away"));
    }

    /** The ASNs of WarehouseId whose status is one of ASNStatusId ("3;7;9;10"; all when absent). */
    private static List<JsonObject> list(Store store, Request req) {
        Set<Integer> statuses = new HashSet<>();
        if (!empty(req.param("ASNStatusId"))) {
            for (String s : req.param("ASNStatusId").split(";")) {
                statuses.add(Integer.parseInt(s.trim()));
            }
        }
        Integer warehouseId = req.paramInt("WarehouseId");
        return store.where("asns", a -> Store.matches(a.get("WarehouseId"), warehouseId)
                && (statuses.isEmpty() || statuses.contains(a.get("ASNStatusId").getAsInt())));
    }

    private static JsonObject asn(Store store, Request req) {
        return store.get("asns", "ID", req.argInt(0), "ASN " + req.arg(0) + " not found");
    }

    /** An ASN as the app's oms/asn/ASN: client short name, warehouse and items with their product's codes. */
    private static JsonObject view(Store store, JsonObject asn) {
        JsonObject answer = asn.deepCopy();
        JsonObject client = store.find("clients", "ID", asn.get("ClientId"));
        answer.add("CLIENTSHORTNAME", client == null ? null : client.get("ShortName"));
        JsonObject warehouse = store.find("warehouses", "ID", asn.get("WarehouseId")).deepCopy();
        warehouse.addProperty("Active", true);
        answer.add("Warehouse", warehouse);
        JsonArray items = new JsonArray();
        for (JsonObject item : store.where("asnItems", "ASNId", asn.get("ID"))) {
            JsonObject row = item.deepCopy();
            JsonObject product = store.find("products", "ID", item.get("ProductId"));
            for (String field : new String[] {"SKU", "EAN", "UPC", "CartonBarcodes"}) {
                row.add(field, product.get(field));
            }
            row.add("NAME", product.get("Name"));
            JsonObject attributes = product.getAsJsonObject("ProductAttributes");
            row.add("LogBatchInbound", attributes.get("LogBatchInbound"));
            row.add("HasBatchNumber", attributes.get("LogBatchInbound"));
            row.add("LogSerialInbound", attributes.get("LogSerialInbound"));
            row.add("HasSerialNumber", attributes.get("LogSerialInbound"));
            row.add("LogExpiryInbound", attributes.get("LogExpiryDateInbound"));
            row.add("HasExpiryDate", attributes.get("LogExpiryDateInbound"));
            items.add(row);
        }
        answer.add("Items", items);
        return answer;
    }

    /**
     * Books each ASNItemAllocation into stock (loose at LocationId, or into the pallet StorageItemId) and raises
     * its item's received quantity. All of them are checked first: one refused refuses the lot.
     */
    private static Result receive(Store store, JsonObject asn, JsonObject[] allocations) {
        int asnId = asn.get("ID").getAsInt();
        if (!OPEN.contains(asn.get("ASNStatusId").getAsInt())) {
            return Result.fail("ASN " + asnId + " is already booked in");
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject allocation : allocations) {
            JsonObject item = store.find("asnItems", "ID", allocation.get("ASNItemId"));
            if (item == null || !Store.matches(item.get("ASNId"), asnId)) {
                return Result.fail("Item " + allocation.get("ASNItemId") + " is not on ASN " + asnId);
            }
            String refused = refusal(store, asn, item, allocation);
            if (refused != null) {
                return Result.fail(refused);
            }
            items.add(item);
        }
        int units = 0;
        for (int i = 0; i < allocations.length; i++) {
            JsonObject allocation = allocations[i];
            JsonObject item = items.get(i);
            int qty = allocation.get("Quantity").getAsInt();
            int productId = item.get("ProductId").getAsInt();
            String batch = text(allocation, "BatchNo");
            String serial = text(allocation, "SerialNo");
            String expiry = text(allocation, "ExpiryDate");
            JsonObject pallet = pallet(store, allocation);
            if (pallet == null) {
                Stock.add(store, productId, allocation.get("LocationId").getAsInt(), qty, batch, serial, expiry);
            } else {
                Stock.addToItem(store, productId, StockApi.locationOf(store, pallet), pallet.get("StorageItemId").getAsInt(),
                        qty, batch, serial, expiry);
            }
            item.addProperty("QuantityReceieved", item.get("QuantityReceieved").getAsInt() + qty);
            units += qty;
        }
        if (asn.get("ASNStatusId").getAsInt() == DELIVERED) {
            asn.addProperty("ASNStatusId", RECEIVING);
        }
        return Result.ok(units + " units received on ASN " + asnId, asnId);
    }

    /** Why one allocation can't be received, or null. */
    private static String refusal(Store store, JsonObject asn, JsonObject item, JsonObject allocation) {
        JsonObject product = store.find("products", "ID", item.get("ProductId"));
        String sku = product.get("SKU").getAsString();
        JsonElement qty = allocation.get("Quantity");
        if (qty == null || qty.isJsonNull() || qty.getAsInt() <= 0) {
            return "Quantity of " + sku + " must be at least 1";
        }
        if (pallet(store, allocation) == null) {
            JsonElement locationId = allocation.get("LocationId");
            JsonObject location = locationId == null || locationId.isJsonNull() ? null
                    : store.find("locations", "ID", locationId);
            if (location == null || !Store.matches(location.get("WarehouseId"), asn.get("WarehouseId"))) {
                return "Location " + locationId + " is not in the ASN's warehouse";
            }
        }
        JsonObject attributes = product.getAsJsonObject("ProductAttributes");
        if (attributes.get("LogSerialInbound").getAsBoolean()) {
            if (text(allocation, "SerialNo") == null) {
                return "A serial number is required for " + sku;
            }
            if (qty.getAsInt() != 1) {
                return "Serial number " + text(allocation, "SerialNo") + " can only be received once";
            }
        }
        if (attributes.get("LogBatchInbound").getAsBoolean() && text(allocation, "BatchNo") == null) {
            return "A batch number is required for " + sku;
        }
        if (attributes.get("LogExpiryDateInbound").getAsBoolean() && text(allocation, "ExpiryDate") == null) {
            return "An expiry date is required for " + sku;
        }
        return null;
    }

    /** The storage item an allocation goes into; null when StorageItemId is missing or 0 (loose stock). */
    private static JsonObject pallet(Store store, JsonObject allocation) {
        JsonElement id = allocation.get("StorageItemId");
        return id == null || id.isJsonNull() || id.getAsInt() == 0 ? null : store.find("storageItems", "StorageItemId", id);
    }

    /** Book in, part book or mark awaiting put away: the ASN's new status; refused when closed or nothing received. */
    private static Result book(Store store, JsonObject asn, int status, String done) {
        int asnId = asn.get("ID").getAsInt();
        if (!OPEN.contains(asn.get("ASNStatusId").getAsInt())) {
            return Result.fail("ASN " + asnId + " is already booked in");
        }
        int received = 0;
        int expected = 0;
        for (JsonObject item : store.where("asnItems", "ASNId", asnId)) {
            received += item.get("QuantityReceieved").getAsInt();
            expected += item.get("QuantityExpected").getAsInt();
        }
        if (received == 0) {
            return Result.fail("Nothing has been received on ASN " + asnId);
        }
        asn.addProperty("ASNStatusId", status);
        return Result.ok("ASN " + asnId + " " + done + ": " + received + " of " + expected + " units received", asnId);
    }

    /** A string field; null when missing, JSON null or empty (the classic screen sends "" for none). */
    private static String text(JsonObject o, String field) {
        String v = Stock.text(o, field);
        return v == null || v.isEmpty() ? null : v;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
