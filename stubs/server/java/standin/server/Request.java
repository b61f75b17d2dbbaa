// Part of the stand-in of the remote warehouse API server (see stubs/server/README.md).
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import java.util.Map;

/** One call as a handler sees it: path args (the %N$s of the api string), query params, body, user. */
public class Request {
    private static final Gson GSON = new Gson();

    private final List<String> args;
    private final Map<String, String> params;
    private final String body;
    private final JsonObject user;

    Request(List<String> args, Map<String, String> params, String body, JsonObject user) {
        this.args = args;
        this.params = params;
        this.body = body;
        this.user = user;
    }

    /** Path arg i (0 for %1$s), URL-decoded. */
    public String arg(int i) {
        return args.get(i);
    }

    /** Path arg i as an int; 400 when it is not a number. */
    public int argInt(int i) {
        return toInt("path argument " + (i + 1), arg(i));
    }

    /** Query param (URL-decoded), or null when absent. */
    public String param(String name) {
        return params.get(name);
    }

    /** Query param as an Integer, or null when absent or empty; 400 when it is not a number. */
    public Integer paramInt(String name) {
        String v = param(name);
        return v == null || v.isEmpty() ? null : toInt(name, v);
    }

    /** The raw body ("" when none). */
    public String body() {
        return body;
    }

    /** The body parsed with Gson into type (a POJO, JsonArray, SomeType[].class ...); 400 when it won't parse. */
    public <T> T json(Class<T> type) {
        try {
            return GSON.fromJson(body, type);
        } catch (RuntimeException e) {
            throw new ApiError(400, "Bad request body: " + e.getMessage());
        }
    }

    public JsonObject jsonObject() {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "Bad request body: " + e.getMessage());
        }
    }

    /** The logged-in user (its object in collection "users"); null only on open routes. */
    public JsonObject user() {
        return user;
    }

    private static int toInt(String what, String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Not a number for " + what + ": " + v);
        }
    }
}
