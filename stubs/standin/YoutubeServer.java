// Stand-in for the YouTube Data API v3 (liveStreams and liveBroadcasts), kept in memory; https on www.googleapis.com (127.0.3.1:443 by stubs/hosts) with stubs/standin.p12.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class YoutubeServer {
    public static final String HOST = "127.0.3.1";

    private final HttpsServer server;
    private final Map<String, JsonObject> streams = new LinkedHashMap<>();
    private final Map<String, JsonObject> broadcasts = new LinkedHashMap<>();
    private int nextId = 1;

    private YoutubeServer(String host, int port, String keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/youtube/v3/", this::handle);
        server.start();
    }

    /** Starts on www.googleapis.com's address (443), keyed by stubs/standin.p12. */
    public static YoutubeServer start(String keyStore) throws Exception {
        return new YoutubeServer(HOST, 443, keyStore);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/standin.p12");
        System.out.println("YouTube Data API stand-in at https://www.googleapis.com/youtube/v3/");
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a live stream (as liveStreams.insert does) and returns its id. */
    public synchronized String addStream(String title) {
        JsonObject body = new JsonObject();
        JsonObject snippet = new JsonObject();
        snippet.addProperty("title", title);
        body.add("snippet", snippet);
        return insertStream(body).get("id").getAsString();
    }

    /** Sets what liveStreams.list reports: streamStatus (ready, active, inactive...) and health (good, bad, noData...). */
    public synchronized void setStatus(String streamId, String streamStatus, String health) {
        JsonObject status = streams.get(streamId).getAsJsonObject("status");
        status.addProperty("streamStatus", streamStatus);
        status.getAsJsonObject("healthStatus").addProperty("status", health);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/youtube/v3/".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String auth = exchange.getRequestHeaders().getFirst("authorization");
        JsonObject answer;
        int code = 200;
        if (auth == null || !auth.startsWith("Bearer ")) {
            code = 401;
            answer = error(401, "Login Required");
        } else if (exchange.getRequestMethod().equals("GET") && path.equals("liveStreams")) {
            answer = new JsonObject();
            JsonArray items = new JsonArray();
            for (String id : query.getOrDefault("id", "").split(","))
                if (streams.containsKey(id)) items.add(streams.get(id));
            answer.addProperty("kind", "youtube#liveStreamListResponse");
            answer.add("items", items);
        } else if (exchange.getRequestMethod().equals("POST") && path.equals("liveStreams")) {
            answer = insertStream(body(exchange));
        } else if (exchange.getRequestMethod().equals("POST") && path.equals("liveBroadcasts")) {
            answer = body(exchange);
            String id = "bc" + nextId++;
            answer.addProperty("id", id);
            answer.addProperty("kind", "youtube#liveBroadcast");
            broadcasts.put(id, answer);
        } else if (exchange.getRequestMethod().equals("POST") && path.equals("liveBroadcasts/bind")
                && broadcasts.containsKey(query.get("id")) && streams.containsKey(query.get("streamId"))) {
            answer = broadcasts.get(query.get("id"));
            JsonObject details = new JsonObject();
            details.addProperty("boundStreamId", query.get("streamId"));
            answer.add("contentDetails", details);
        } else {
            code = 404;
            answer = error(404, "Not found: " + path);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject insertStream(JsonObject body) {
        String id = "st" + nextId++;
        body.addProperty("id", id);
        body.addProperty("kind", "youtube#liveStream");
        JsonObject cdn = new JsonObject();
        JsonObject ingestion = new JsonObject();
        ingestion.addProperty("ingestionAddress", "rtmp://127.0.0.1:1935/live2");
        ingestion.addProperty("streamName", "key-" + id);
        cdn.add("ingestionInfo", ingestion);
        body.add("cdn", cdn);
        JsonObject status = new JsonObject();
        status.addProperty("streamStatus", "ready");
        JsonObject health = new JsonObject();
        health.addProperty("status", "noData");
        status.add("healthStatus", health);
        body.add("status", status);
        streams.put(id, body);
        return body;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
