// Part of the stand-in of the remote warehouse API server (see stubs/server/README.md).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The stand-in's data, in memory: named collections of JSON objects, seeded from every *.json file of
 * stubs/server/data. Each file is an object whose members are arrays; arrays of the same name are
 * joined across files (in file-name order). Objects use the field names of the app's oms/ classes;
 * an ImageUrl is stored as a path, which the api_url is put in front of on loading.
 * Handlers run one at a time (the server locks the store), so they may read and change freely.
 */
public class Store {
    private Map<String, List<JsonObject>> data = new HashMap<>();
    private final String apiUrl;

    public Store(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /** Replaces everything with a fresh copy of the seed files. */
    public synchronized void load() {
        File[] files = new File("stubs/server/data").listFiles((d, n) -> n.endsWith(".json"));
        Arrays.sort(files);
        Map<String, List<JsonObject>> fresh = new HashMap<>();
        for (File f : files) {
            try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                    List<JsonObject> list = fresh.computeIfAbsent(e.getKey(), k -> new ArrayList<>());
                    for (JsonElement o : e.getValue().getAsJsonArray()) {
                        JsonObject object = o.getAsJsonObject();
                        String image = Stock.text(object, "ImageUrl");
                        if (image != null) {
                            object.addProperty("ImageUrl", apiUrl + image);
                        }
                        list.add(object);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("standin: bad seed file " + f, e);
            }
        }
        data = fresh;
    }

    /** A copy of the list of a collection (empty if none); the objects themselves are the live ones. */
    public synchronized List<JsonObject> all(String collection) {
        return new ArrayList<>(data.getOrDefault(collection, List.of()));
    }

    /** The first object whose field matches value (see {@link #matches}), or null. */
    public synchronized JsonObject find(String collection, String field, Object value) {
        for (JsonObject o : data.getOrDefault(collection, List.of())) {
            if (matches(o.get(field), value)) {
                return o;
            }
        }
        return null;
    }

    /** Like find, but 404 with message when nothing matches. */
    public JsonObject get(String collection, String field, Object value, String message) {
        JsonObject o = find(collection, field, value);
        if (o == null) {
            throw new ApiError(404, message);
        }
        return o;
    }

    public List<JsonObject> where(String collection, String field, Object value) {
        return where(collection, o -> matches(o.get(field), value));
    }

    public synchronized List<JsonObject> where(String collection, Predicate<JsonObject> filter) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : data.getOrDefault(collection, List.of())) {
            if (filter.test(o)) {
                out.add(o);
            }
        }
        return out;
    }

    /** The highest "ID" in the collection plus one (1 when empty). */
    public synchronized int nextId(String collection) {
        int max = 0;
        for (JsonObject o : data.getOrDefault(collection, List.of())) {
            if (o.has("ID") && o.get("ID").isJsonPrimitive()) {
                max = Math.max(max, o.get("ID").getAsInt());
            }
        }
        return max + 1;
    }

    public synchronized JsonObject add(String collection, JsonObject o) {
        data.computeIfAbsent(collection, k -> new ArrayList<>()).add(o);
        return o;
    }

    public synchronized boolean remove(String collection, JsonObject o) {
        List<JsonObject> list = data.get(collection);
        return list != null && list.removeIf(x -> x == o);
    }

    /**
     * Whether a stored field equals value: null matches a missing or null field; numbers compare
     * numerically (also against a numeric string, e.g. a path arg); other strings case-insensitively;
     * booleans by value.
     */
    public static boolean matches(JsonElement e, Object value) {
        if (e == null || e.isJsonNull()) {
            return value == null;
        }
        if (value == null || !e.isJsonPrimitive()) {
            return false;
        }
        if (value instanceof Boolean) {
            return e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean() == (Boolean) value;
        }
        Double a = number(e.getAsString());
        Double b = number(value.toString());
        if (value instanceof Number || (a != null && b != null && e.getAsJsonPrimitive().isNumber())) {
            return a != null && a.equals(b);
        }
        return e.getAsString().equalsIgnoreCase(value.toString());
    }

    private static Double number(String s) {
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** Convenience: a JSON array of the given objects, each cut down to the named fields. */
    public static JsonArray pick(List<JsonObject> objects, String... fields) {
        JsonArray out = new JsonArray();
        for (JsonObject o : objects) {
            JsonObject c = new JsonObject();
            for (String f : fields) {
                if (o.has(f)) {
                    c.add(f, o.get(f));
                }
            }
            out.add(c);
        }
        return out;
    }
}
