// Stand-in for Facebook Graph: login, a user's pages and their live videos, kept in memory (plain HTTP server).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class GraphServer {
    /** A profile or a page: a node that live videos can be created on. */
    static final class Node {
        final String id, name, accessToken;
        Node(String id, String name, String accessToken) { this.id = id; this.name = name; this.accessToken = accessToken; }
    }

    static final class LiveVideo {
        final String id, ownerId, title, description, streamKey;
        String status;
        double videoBitrate;
        LiveVideo(String id, String ownerId, String title, String description, String status) {
            this.id = id; this.ownerId = ownerId; this.title = title; this.description = description; this.status = status;
            this.streamKey = "FB-" + id + "-" + UUID.randomUUID().toString().substring(0, 8);
        }
    }

    private final HttpServer server;
    private final Node user = new Node("10001", "Stand-in User", null);
    private final Map<String, String> tokens = new HashMap<>();          // token -> node id
    private final Map<String, Node> pages = new LinkedHashMap<>();
    private final Map<String, LiveVideo> videos = new LinkedHashMap<>();
    private int nextId = 500;

    private GraphServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port (0 = any free port). Point the app at it with -Dfacebook.graph.url=url(). */
    public static GraphServer start(int port) throws IOException {
        return new GraphServer(port);
    }

    public static void main(String[] args) throws IOException {
        GraphServer graph = start(args.length > 0 ? Integer.parseInt(args[0]) : 8094);
        graph.addPage("Demo Cricket Club");
        System.out.println("Graph stand-in at " + graph.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUserId() { return user.id; }

    public synchronized String addPage(String name) {
        String id = String.valueOf(++nextId);
        String token = "PAGE-" + UUID.randomUUID();
        pages.put(id, new Node(id, name, token));
        tokens.put(token, id);
        return id;
    }

    public synchronized String getVideoStatus(String videoId) {
        LiveVideo video = videos.get(videoId);
        return video == null ? null : video.status;
    }

    public synchronized String getVideoOwner(String videoId) {
        LiveVideo video = videos.get(videoId);
        return video == null ? null : video.ownerId;
    }

    /** What the ingest server would report: the bitrate the live video receives. */
    public synchronized void setVideoBitrate(String videoId, double kbps) {
        videos.get(videoId).videoBitrate = kbps;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String[] parts = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String post = "POST".equals(ex.getRequestMethod()) ? "POST" : "GET";
        // POST /login is a stub shortcut: it hands out a user token at once and lists every
        // requested permission as granted, with none declined. Facebook issues tokens only through
        // its OAuth login flow, where the person may decline permissions.
        if (parts.length == 1 && parts[0].equals("login") && post.equals("POST")) {
            String token = "USER-" + UUID.randomUUID();
            tokens.put(token, user.id);
            JsonObject out = new JsonObject();
            out.addProperty("access_token", token);
            out.addProperty("user_id", user.id);
            JsonArray granted = new JsonArray();
            for (String p : params.getOrDefault("permissions", "").split(",")) if (!p.isEmpty()) granted.add(p);
            out.add("granted_permissions", granted);
            out.add("declined_permissions", new JsonArray());
            send(ex, 200, out);
            return;
        }
        String caller = tokens.get(params.get("access_token"));
        if (caller == null) {
            send(ex, 400, error(190, "OAuthException", "Invalid OAuth access token."));
            return;
        }
        if (parts.length == 2 && parts[1].equals("accounts") && post.equals("GET")) {
            // Only the numeric user id is accepted in the path here. Graph also takes me as the
            // id, which this stub answers with an error.
            if (!parts[0].equals(user.id) || !caller.equals(user.id)) {
                send(ex, 400, error(100, "GraphMethodException", "Unsupported get request."));
                return;
            }
            JsonArray data = new JsonArray();
            for (Node page : pages.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", page.id);
                o.addProperty("name", page.name);
                o.addProperty("access_token", page.accessToken);
                data.add(o);
            }
            JsonObject out = new JsonObject();
            // The list carries no paging object, unlike Graph, which pages this edge and adds
            // paging cursors.
            out.add("data", data);
            send(ex, 200, out);
        } else if (parts.length == 2 && parts[1].equals("live_videos") && post.equals("POST")) {
            if (!parts[0].equals(caller)) {
                send(ex, 403, error(200, "OAuthException", "Permissions error: the token does not own " + parts[0]));
                return;
            }
            String id = String.valueOf(++nextId);
            String status = "LIVE_NOW".equals(params.get("status")) ? "LIVE" : "UNPUBLISHED";
            LiveVideo video = new LiveVideo(id, caller, params.get("title"), params.get("description"), status);
            videos.put(id, video);
            JsonObject out = new JsonObject();
            out.addProperty("id", id);
            // Both ingest URLs point at the Host this request came to, not at a Facebook live
            // ingest server.
            out.addProperty("stream_url", streamUrl(ex, "rtmp", video));
            out.addProperty("secure_stream_url", streamUrl(ex, "rtmps", video));
            send(ex, 200, out);
        } else if (parts.length == 1 && videos.containsKey(parts[0])) {
            LiveVideo video = videos.get(parts[0]);
            if (!video.ownerId.equals(caller)) {
                send(ex, 403, error(200, "OAuthException", "Permissions error"));
                return;
            }
            if (post.equals("POST")) {
                if ("true".equals(params.get("end_live_video"))) video.status = "VOD";
                JsonObject out = new JsonObject();
                out.addProperty("id", video.id);
                send(ex, 200, out);
                return;
            }
            JsonObject health = new JsonObject();
            // The bitrate is whatever setVideoBitrate last stored, and 0 until then, rather than
            // measured from an incoming stream as Facebook does.
            health.addProperty("video_bitrate", video.videoBitrate);
            JsonObject ingest = new JsonObject();
            ingest.addProperty("stream_url", streamUrl(ex, "rtmp", video));
            ingest.add("stream_health", health);
            JsonArray ingests = new JsonArray();
            ingests.add(ingest);
            JsonObject out = new JsonObject();
            out.addProperty("id", video.id);
            out.addProperty("title", video.title);
            out.addProperty("description", video.description);
            out.addProperty("status", video.status);
            out.addProperty("permalink_url", "/" + video.ownerId + "/videos/" + video.id + "/");
            out.add("ingest_streams", ingests);
            send(ex, 200, out);
        } else {
            send(ex, 400, error(100, "GraphMethodException", "Unsupported " + post.toLowerCase() + " request."));
        }
    }

    /** The ingest address of a live video, on the host the request came to. */
    private static String streamUrl(HttpExchange ex, String scheme, LiveVideo video) {
        return scheme + "://" + ex.getRequestHeaders().getFirst("Host") + "/rtmp/" + video.streamKey;
    }

    private static JsonObject error(int code, String type, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("type", type);
        e.addProperty("code", code);
        JsonObject out = new JsonObject();
        out.add("error", e);
        return out;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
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
