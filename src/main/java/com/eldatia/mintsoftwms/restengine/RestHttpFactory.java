package com.eldatia.mintsoftwms.restengine;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Builds HTTPS connections for the API. Params go URL-encoded into the query string for every
 * verb; headers with a null value are skipped. POST and PUT send the body as JSON.
 */
public class RestHttpFactory {
    private static final int TIMEOUT_MS = 15000;
    /**
     * Bodies waiting to be written by RestConnectionHandler, keyed by their connection.
     */
    static final Map<HttpURLConnection, byte[]> BODIES = Collections.synchronizedMap(new WeakHashMap<>());

    public static HttpsURLConnection get(String baseUrl, String path, Map<String, String> params,
                                         Map<String, String> headers) throws IOException {
        return open("GET", baseUrl, path, params, headers, null);
    }

    public static HttpsURLConnection post(String baseUrl, String path, Map<String, String> params,
                                          Map<String, String> headers, String body) throws IOException {
        return open("POST", baseUrl, path, params, headers, body);
    }

    public static HttpsURLConnection put(String baseUrl, String path, Map<String, String> params,
                                         Map<String, String> headers, String body) throws IOException {
        return open("PUT", baseUrl, path, params, headers, body);
    }

    private static HttpsURLConnection open(String method, String baseUrl, String path, Map<String, String> params,
                                           Map<String, String> headers, String body) throws IOException {
        StringBuilder url = new StringBuilder(baseUrl).append(path);
        if (params != null && !params.isEmpty()) {
            char separator = path.contains("?") ? '&' : '?';
            for (Map.Entry<String, String> param : params.entrySet()) {
                url.append(separator)
                        .append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=')
                        .append(param.getValue() == null ? "" : URLEncoder.encode(param.getValue(), "UTF-8"));
                separator = '&';
            }
        }

        HttpsURLConnection connection = (HttpsURLConnection) new URL(url.toString()).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }

        if (body != null) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            // Nothing connects here: RestConnectionHandler.doRequest writes the body, so a network
            // failure surfaces there.
            BODIES.put(connection, bytes);
        }
        return connection;
    }
}
