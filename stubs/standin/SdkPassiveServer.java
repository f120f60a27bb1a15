// Stand-in for the SDK's config endpoint and its /logPM upload (plain HTTP server, state in memory).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * GET /config answers the config JSON held (PUT /config replaces it); POST /logPM takes a Base64
 * body holding a JSON array of passive records and keeps them; GET /logPM lists what was received.
 */
public class SdkPassiveServer {

    public static final String DEFAULT_HOST = "127.0.2.1";
    public static final int DEFAULT_PORT = 8092;

    private final HttpServer server;
    private String config = "{\"version\":1,\"settings\":{}}";
    private final JsonArray records = new JsonArray();

    public SdkPassiveServer(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/config", this::config);
        server.createContext("/logPM", this::logPm);
        server.start();
    }

    /** Start entry: host and port as arguments (defaults 127.0.2.1 8092). */
    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : DEFAULT_HOST;
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        SdkPassiveServer s = new SdkPassiveServer(host, port);
        System.out.println("SDK config/logPM stand-in on " + s.getBaseUrl());
    }

    public static SdkPassiveServer start(String host, int port) throws IOException {
        return new SdkPassiveServer(host, port);
    }

    public String getBaseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void setConfig(String json) {
        config = json;
    }

    public synchronized JsonArray getRecords() {
        return records.deepCopy();
    }

    private void config(HttpExchange ex) throws IOException {
        String body;
        synchronized (this) {
            if ("PUT".equals(ex.getRequestMethod()) || "POST".equals(ex.getRequestMethod())) {
                config = read(ex.getRequestBody());
            }
            body = config;
        }
        send(ex, 200, body);
    }

    private void logPm(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            try {
                String json = new String(Base64.getDecoder().decode(read(ex.getRequestBody()).trim()), StandardCharsets.UTF_8);
                JsonArray batch = JsonParser.parseString(json).getAsJsonArray();
                synchronized (this) {
                    records.addAll(batch);
                }
                send(ex, 200, "{\"received\":" + batch.size() + "}");
            } catch (RuntimeException e) {
                send(ex, 400, "{\"error\":\"bad body\"}");
            }
            return;
        }
        String body;
        synchronized (this) {
            body = records.toString();
        }
        send(ex, 200, body);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
