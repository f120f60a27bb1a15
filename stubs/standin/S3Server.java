// Stand-in for Amazon S3: a plain HTTP server keeping objects in memory (PUT stores bucket/key, GET returns it).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class S3Server {
    /** The setting the S3 client reads (com.amazonaws.services.s3.AmazonS3Client.ENDPOINT_PROPERTY). */
    public static final String ENDPOINT_PROPERTY = "s3.endpoint";
    public static final int DEFAULT_PORT = 8093;

    private final HttpServer server;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> acls = new ConcurrentHashMap<>();

    private S3Server(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server (port 0: any free port) and points the s3.endpoint setting at it. */
    public static S3Server start(int port) throws IOException {
        S3Server s3Server = new S3Server(port);
        System.setProperty(ENDPOINT_PROPERTY, s3Server.url());
        return s3Server;
    }

    public static void main(String[] args) throws IOException {
        S3Server s3Server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("S3 stand-in at " + s3Server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The stored object bucket/key, or null. */
    public byte[] getObject(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any Authorization value starting with AWS and a space counts as signed, with no check of
        // the signature or key, while S3 verifies both. A Signature Version 4 header, which starts
        // AWS4-HMAC-SHA256, counts as unsigned here.
        boolean signed = auth != null && auth.startsWith("AWS ") && auth.length() > 4 && !auth.equals("AWS null");
        byte[] body = new byte[0];
        int code;
        if (path.indexOf('/') < 1) {
            code = 400;
        } else if (exchange.getRequestMethod().equals("PUT")) {
            if (!signed) {
                code = 403;
            } else {
                try (InputStream in = exchange.getRequestBody()) {
                    objects.put(path, in.readAllBytes());
                }
                String acl = exchange.getRequestHeaders().getFirst("x-amz-acl");
                acls.put(path, acl != null ? acl : "private");
                code = 200;
            }
        } else if (exchange.getRequestMethod().equals("GET")) {
            byte[] object = objects.get(path);
            if (object == null) {
                code = 404;
            } else if (!signed && !"public-read".equals(acls.get(path))) {
                code = 403;
            } else {
                body = object;
                code = 200;
            }
        } else {
            code = 405;
        }
        // Error replies have no body here, where S3 sends an XML error document.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
