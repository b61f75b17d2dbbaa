// Part of the stand-in of the remote warehouse API server (see stubs/server/README.md).
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the remote warehouse API: an HTTPS server on the host and port of the app's api_url,
 * routing each call by method and by the path of an api_* string of src/main/res/values/api.xml to
 * the handler registered under that string's name. Handlers live in one class per area (XxxApi).
 */
public class StandInServer {
    /** A handler answers with any object (serialised with Gson, status 200) or throws ApiError. */
    public interface Handler {
        Object handle(Request req) throws Exception;
    }

    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?[sd]");
    private static StandInServer instance;

    private final Gson gson = new Gson();
    private final ApiStrings strings = new ApiStrings(new File(ApiStrings.FILE));
    private final Store store = new Store(strings.get("api_url"));
    private final List<Route> routes = new ArrayList<>();
    private final Set<String> loggedInKeys = ConcurrentHashMap.newKeySet();
    private final Set<String> faults = ConcurrentHashMap.newKeySet();
    private final String basePath;

    private static final class Route {
        String name;
        String method;
        Pattern pattern;
        int[] argOrder;
        int literal;
        boolean open;
        Handler handler;
    }

    public static synchronized StandInServer start() {
        if (instance == null) {
            instance = new StandInServer();
        }
        return instance;
    }

    /** Back to the seed data (the logged-in keys stay valid, no fault is pending). */
    public static synchronized void reset() {
        StandInServer s = start();
        s.faults.clear();
        synchronized (s.store) {
            s.store.load();
        }
    }

    /** The next call routed to api string `name` fails as a server error would (500), for tests of error paths. */
    public static void failNext(String name) {
        start().faults.add(name);
    }

    /** The live data, for tests to check what a call changed. */
    public static Store store() {
        return start().store;
    }

    /**
     * A product's image (the ImageUrl of the seed's products): a plain placeholder PNG in one solid colour
     * of the product's own; 404 when no product has that image.
     */
    private void image(HttpExchange exchange) throws IOException {
        String url = exchange.getRequestURI().getPath();
        JsonObject product;
        synchronized (store) {
            product = store.where("products", p -> p.has("ImageUrl") && !p.get("ImageUrl").isJsonNull()
                    && p.get("ImageUrl").getAsString().endsWith(url)).stream().findFirst().orElse(null);
        }
        if (product == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.getHSBColor(product.get("ID").getAsInt() * 0.13f % 1, 0.6f, 0.8f));
        graphics.fillRect(0, 0, 48, 48);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private StandInServer() {
        store.load();
        AuthApi.register(this, store);
        PickingApi.register(this, store);
        OrderApi.register(this, store);
        AsnApi.register(this, store);
        ReturnsApi.register(this, store);
        StockApi.register(this, store);
        LocationApi.register(this, store);
        ReBinningApi.register(this, store);
        PrintApi.register(this, store);

        URI url = URI.create(strings.get("api_url"));
        basePath = url.getPath().endsWith("/") ? url.getPath() : url.getPath() + "/";
        try {
            HttpsServer server = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByName(url.getHost()), url.getPort() < 0 ? 443 : url.getPort()), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-server");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", this::serve);
            server.createContext(basePath + "images/", this::image);
            // Started from a daemon thread, so the server's dispatcher thread is a daemon too.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            throw new IllegalStateException("standin: cannot start on " + url, e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("standin.keystore.password", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance(new File(System.getProperty("standin.keystore", "target/standin.jks")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** The value of an api.xml string (e.g. a param name), or null. */
    public String string(String name) {
        return strings.get(name);
    }

    /** Routes method + the path of api string `name` to handler; the API key must be a logged-in one. */
    public void on(String method, String name, Handler handler) {
        add(method, name, handler, false);
    }

    /** As on(), without the API-key check (login). */
    public void onOpen(String method, String name, Handler handler) {
        add(method, name, handler, true);
    }

    /** Makes a user's APIKey valid for this server run. */
    void logIn(JsonObject user) {
        loggedInKeys.add(user.get("APIKey").getAsString());
    }

    private void add(String method, String name, Handler handler, boolean open) {
        String template = strings.get(name);
        if (template == null) {
            System.err.println("standin: no api string " + name + " in " + ApiStrings.FILE + "; route not registered");
            return;
        }
        Route r = new Route();
        r.name = name;
        r.method = method;
        r.open = open;
        r.handler = handler;
        String path = trimSlashes(template.split("\\?", 2)[0]);
        StringBuilder regex = new StringBuilder();
        List<Integer> order = new ArrayList<>();
        Matcher m = PLACEHOLDER.matcher(path);
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
            r.literal += m.start() - last;
            order.add(m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : order.size());
            last = m.end();
        }
        regex.append(Pattern.quote(path.substring(last)));
        r.literal += path.length() - last;
        r.pattern = Pattern.compile(regex.toString());
        r.argOrder = order.stream().mapToInt(Integer::intValue).toArray();
        routes.add(r);
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            answer = dispatch(ex);
        } catch (ApiError e) {
            status = e.status;
            answer = message(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = message(e.toString());
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        path = trimSlashes(path.startsWith(basePath) ? path.substring(basePath.length()) : path);
        Route route = null;
        Matcher found = null;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(path);
            if (r.method.equalsIgnoreCase(method) && m.matches() && (route == null
                    || r.argOrder.length < route.argOrder.length
                    || (r.argOrder.length == route.argOrder.length && r.literal > route.literal))) {
                route = r;
                found = m;
            }
        }
        if (route == null) {
            throw new ApiError(404, "No stand-in route for " + method + " " + path);
        }
        if (faults.remove(route.name)) {
            throw new ApiError(500, "Stand-in fault on " + route.name);
        }
        if (!strings.get("api_subscription_key").equals(ex.getRequestHeaders().getFirst(strings.get("api_subscription_key_name")))) {
            throw new ApiError(401, "Missing or wrong subscription key");
        }
        String[] args = new String[route.argOrder.length];
        for (int i = 0; i < args.length; i++) {
            args[route.argOrder[i]] = decode(found.group(i + 1));
        }
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (store) {
            String key = ex.getRequestHeaders().getFirst(strings.get("api_key_header"));
            JsonObject user = key == null || !loggedInKeys.contains(key) ? null : store.find("users", "APIKey", key);
            if (user == null && !route.open) {
                throw new ApiError(401, "Unauthorised");
            }
            return route.handler.handle(new Request(Arrays.asList(args), params, body, user));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String trimSlashes(String s) {
        int a = 0;
        int b = s.length();
        while (a < b && s.charAt(a) == '/') {
            a++;
        }
        while (b > a && s.charAt(b - 1) == '/') {
            b--;
        }
        return s.substring(a, b);
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("Message", text);
        return o;
    }
}
