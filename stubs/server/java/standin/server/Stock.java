// Part of the stand-in of the remote warehouse API server (see stubs/server/README.md).
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

/**
 * Stock on hand, shared by every area that moves stock: collection "stock", rows
 * {ProductId, LocationId, Quantity, BatchNo, SerialNo, ExpiryDate, ClientId}. All these methods but addToItem
 * handle loose stock only: rows carrying a StorageItemId (stock inside a carton or pallet) are left alone.
 * A null batch or serial means "any" when taking stock and "none" when adding it.
 */
public final class Stock {
    public static final String STOCK = "stock";

    private Stock() {
    }

    /** Books qty in; joins the row of the same product, location, batch, serial and expiry, or adds one. */
    public static JsonObject add(Store store, int productId, int locationId, int qty,
                                 String batch, String serial, String expiry) {
        for (JsonObject row : rows(store, productId, locationId)) {
            if (same(row, "BatchNo", batch) && same(row, "SerialNo", serial) && same(row, "ExpiryDate", expiry)) {
                row.addProperty("Quantity", row.get("Quantity").getAsInt() + qty);
                return row;
            }
        }
        return store.add(STOCK, newRow(store, productId, locationId, qty, batch, serial, expiry));
    }

    /**
     * Books qty into a carton or pallet: a row carrying its StorageItemId, at locationId (where the item stands);
     * joins the row of the same product, batch, serial and expiry, or adds one.
     */
    public static void addToItem(Store store, int productId, int locationId, int storageItemId, int qty,
                                 String batch, String serial, String expiry) {
        for (JsonObject row : store.where(STOCK, r -> Store.matches(r.get("StorageItemId"), storageItemId)
                && Store.matches(r.get("ProductId"), productId))) {
            if (same(row, "BatchNo", batch) && same(row, "SerialNo", serial) && same(row, "ExpiryDate", expiry)) {
                row.addProperty("Quantity", row.get("Quantity").getAsInt() + qty);
                return;
            }
        }
        JsonObject row = newRow(store, productId, locationId, qty, batch, serial, expiry);
        row.addProperty("StorageItemId", storageItemId);
        store.add(STOCK, row);
    }

    private static JsonObject newRow(Store store, int productId, int locationId, int qty,
                                     String batch, String serial, String expiry) {
        JsonObject row = new JsonObject();
        row.addProperty("ProductId", productId);
        row.addProperty("LocationId", locationId);
        row.addProperty("Quantity", qty);
        row.addProperty("BatchNo", batch);
        row.addProperty("SerialNo", serial);
        row.addProperty("ExpiryDate", expiry);
        JsonObject product = store.find("products", "ID", productId);
        if (product != null && product.has("ClientId")) {
            row.add("ClientId", product.get("ClientId"));
        }
        return row;
    }

    /**
     * Books qty out of the location (from rows of that batch/serial, or any when null or empty), dropping rows
     * that reach 0. Refuses with 400 when there is not enough. Returns the parts taken (copies of the
     * rows with the Quantity taken), so a caller can put them elsewhere.
     */
    public static List<JsonObject> remove(Store store, int productId, int locationId, int qty,
                                          String batch, String serial) {
        List<JsonObject> rows = new ArrayList<>();
        int available = 0;
        for (JsonObject row : rows(store, productId, locationId)) {
            if ((batch == null || batch.isEmpty() || same(row, "BatchNo", batch))
                    && (serial == null || serial.isEmpty() || same(row, "SerialNo", serial))) {
                rows.add(row);
                available += row.get("Quantity").getAsInt();
            }
        }
        if (qty <= 0 || available < qty) {
            throw new ApiError(400, "Not enough stock: " + available + " in location, " + qty + " asked");
        }
        List<JsonObject> taken = new ArrayList<>();
        for (JsonObject row : rows) {
            int have = row.get("Quantity").getAsInt();
            int take = Math.min(have, qty);
            if (take == 0) {
                break;
            }
            JsonObject part = row.deepCopy();
            part.addProperty("Quantity", take);
            taken.add(part);
            qty -= take;
            if (take == have) {
                store.remove(STOCK, row);
            } else {
                row.addProperty("Quantity", have - take);
            }
        }
        return taken;
    }

    /** Moves qty from one location to another, keeping batch, serial and expiry. */
    public static void move(Store store, int productId, int fromLocationId, int toLocationId, int qty,
                            String batch, String serial) {
        for (JsonObject part : remove(store, productId, fromLocationId, qty, batch, serial)) {
            add(store, productId, toLocationId, part.get("Quantity").getAsInt(),
                    text(part, "BatchNo"), text(part, "SerialNo"), text(part, "ExpiryDate"));
        }
    }

    /** Loose quantity of a product in a location (all batches). */
    public static int qty(Store store, int productId, int locationId) {
        int total = 0;
        for (JsonObject row : rows(store, productId, locationId)) {
            total += row.get("Quantity").getAsInt();
        }
        return total;
    }

    /** Loose rows of a product in a location. */
    public static List<JsonObject> rows(Store store, int productId, int locationId) {
        return store.where(STOCK, r -> Store.matches(r.get("ProductId"), productId)
                && Store.matches(r.get("LocationId"), locationId)
                && (r.get("StorageItemId") == null || r.get("StorageItemId").isJsonNull()));
    }

    /** A string field, null when missing or JSON null. */
    public static String text(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Whether a row's field equals value, any case; null and empty are the same. */
    static boolean same(JsonObject row, String field, String value) {
        String v = text(row, field);
        return (v == null || v.isEmpty()) ? (value == null || value.isEmpty()) : v.equalsIgnoreCase(value);
    }
}
