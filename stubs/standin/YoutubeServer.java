// Stand-in for the YouTube Data API v3 live calls (liveBroadcasts insert/bind, liveStreams insert/list), kept in memory per OAuth token.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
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

/**
 * Serves live broadcast and stream calls from in-memory maps under one lock, tying each resource
 * to the bearer token that created it; unlike YouTube, part is ignored and the posted body returns
 * whole with ids added.
 */
public class YoutubeServer {
    /** Whether the signed-in channels may stream live; when not, inserts answer liveStreamingNotEnabled. */
    public volatile boolean liveStreamingEnabled = true;

    private final HttpServer server;
    private final boolean https;
    private final Map<String, JsonObject> broadcasts = new LinkedHashMap<>();
    private final Map<String, JsonObject> streams = new LinkedHashMap<>();
    private final Map<String, String> owners = new HashMap<>();   // resource id -> token
    private int nextId = 1;

    private YoutubeServer(HttpServer server, boolean https) {
        this.server = server;
        this.https = https;
        server.createContext("/", this::handle);
        server.start();
    }

    /** Plain HTTP on 127.0.0.1 (0 = any free port); the own-channel screen reaches it through the setting youtube.api.url. */
    public static YoutubeServer start(int port) throws IOException {
        return new YoutubeServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), false);
    }

    /** HTTPS as www.googleapis.com (stubs/hosts: 127.0.3.1) with the stand-in certificate stubs/standin.p12. */
    public static YoutubeServer startGoogleapis(String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.3.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return new YoutubeServer(server, true);
    }

    public static void main(String[] args) throws Exception {
        YoutubeServer youtube = startGoogleapis(args.length > 0 ? args[0] : "stubs/standin.p12");
        System.out.println("YouTube Data API stand-in at " + youtube.url());
    }

    public String url() {
        return (https ? "https://www.googleapis.com" : "http://127.0.0.1:" + server.getAddress().getPort()) + "/youtube/v3/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JsonObject getBroadcast(String id) {
        return broadcasts.get(id);
    }

    /** What YouTube sees of the ingest: the stream's status and health ("active"/"good" once data arrives). */
    public synchronized void setStreamStatus(String streamId, String streamStatus, String health) {
        JsonObject status = streams.get(streamId).getAsJsonObject("status");
        status.addProperty("streamStatus", streamStatus);
        status.getAsJsonObject("healthStatus").addProperty("status", health);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        // Any other token is accepted unchecked, unlike Google, which validates it.
        if (token.isEmpty() || token.equals("null")) {
            send(ex, 401, error(401, "authError", "Request is missing required authentication credential."));
            return;
        }
        String path = ex.getRequestURI().getPath().replaceFirst("^/youtube/v3/", "");
        boolean post = "POST".equals(ex.getRequestMethod());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (post && (path.equals("liveBroadcasts") || path.equals("liveStreams")) && !liveStreamingEnabled) {
            send(ex, 403, error(403, "liveStreamingNotEnabled", "The user is not enabled for live streaming."));
        } else if (post && path.equals("liveBroadcasts")) {
            JsonObject broadcast = JsonParser.parseString(body).getAsJsonObject();
            // One counter serves both broadcasts and streams, giving ids such as bc1 and st2
            // rather than YouTube's video ids.
            String id = "bc" + (nextId++);
            broadcast.addProperty("kind", "youtube#liveBroadcast");
            broadcast.addProperty("id", id);
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("url", "https://i.ytimg.com/vi/" + id + "/default_live.jpg");
            JsonObject thumbnails = new JsonObject();
            thumbnails.add("default", thumbnail);
            broadcast.getAsJsonObject("snippet").add("thumbnails", thumbnails);
            broadcast.getAsJsonObject("status").addProperty("lifeCycleStatus", "created");
            broadcasts.put(id, broadcast);
            owners.put(id, token);
            send(ex, 200, broadcast);
        } else if (post && path.equals("liveStreams")) {
            JsonObject stream = JsonParser.parseString(body).getAsJsonObject();
            String id = "st" + (nextId++);
            stream.addProperty("kind", "youtube#liveStream");
            stream.addProperty("id", id);
            JsonObject ingestion = new JsonObject();
            // The key and ingestion host come from the id and the request's Host header, not from
            // a generated key and YouTube's own ingestion servers.
            ingestion.addProperty("streamName", "key-" + id);
            ingestion.addProperty("ingestionAddress", "rtmp://" + ex.getRequestHeaders().getFirst("Host") + "/live2");
            stream.getAsJsonObject("cdn").add("ingestionInfo", ingestion);
            JsonObject health = new JsonObject();
            health.addProperty("status", "noData");
            JsonObject status = new JsonObject();
            status.addProperty("streamStatus", "ready");
            status.add("healthStatus", health);
            stream.add("status", status);
            streams.put(id, stream);
            owners.put(id, token);
            send(ex, 200, stream);
        } else if (post && path.equals("liveBroadcasts/bind")) {
            JsonObject broadcast = broadcasts.get(query.get("id"));
            String streamId = query.get("streamId");
            // A missing streamId gives 404 here, whereas YouTube unbinds the broadcast when
            // streamId is omitted.
            if (broadcast == null || !streams.containsKey(streamId)
                    || !token.equals(owners.get(query.get("id"))) || !token.equals(owners.get(streamId))) {
                send(ex, 404, error(404, "liveBroadcastNotFound", "Broadcast or stream not found."));
                return;
            }
            JsonObject details = broadcast.has("contentDetails") ? broadcast.getAsJsonObject("contentDetails") : new JsonObject();
            details.addProperty("boundStreamId", streamId);
            broadcast.add("contentDetails", details);
            send(ex, 200, broadcast);
        } else if (!post && path.equals("liveStreams")) {
            JsonArray items = new JsonArray();
            // Without id nothing is listed, since null becomes "null", and mine is not read,
            // unlike YouTube, which lists the caller's streams for mine=true.
            for (String id : String.valueOf(query.get("id")).split(",")) {
                if (streams.containsKey(id) && token.equals(owners.get(id))) items.add(streams.get(id));
            }
            JsonObject out = new JsonObject();
            out.addProperty("kind", "youtube#liveStreamListResponse");
            out.add("items", items);
            send(ex, 200, out);
        } else {
            send(ex, 404, error(404, "notFound", "Not found: " + path));
        }
    }

    private static JsonObject error(int code, String reason, String message) {
        JsonObject item = new JsonObject();
        item.addProperty("reason", reason);
        item.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        e.add("errors", errors);
        JsonObject out = new JsonObject();
        out.add("error", e);
        return out;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
