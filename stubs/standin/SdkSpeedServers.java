// Stand-in for the SDK's measurement servers (server list, download/upload host, cdn trace, results API, /logs, logDbg, TCP echo); records kept in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * https on 443 of the addresses stubs/hosts gives the hosts: uk.test-server.example (GET
 * /cdn-cgi/trace, GET .../image31.jpg, POST .../upload.php), www.results-api.example (POST
 * /TakenTests.svc/json/SaveMobileTakenTest), logger.example (POST /logDbg); the TCP echo on
 * us-east-1.echo-server.example:9999 (a 'N''Q' frame comes back as 'N''A'); and the SDK back end
 * on 127.0.0.1 (POST /servers?mnc=, POST /logs), reached through the setting bradania.sdk.domain.
 */
public class SdkSpeedServers {
    public static final int DEFAULT_BACKEND_PORT = 8090;
    public static final List<String> logs = new CopyOnWriteArrayList<>();
    public static final List<String> results = new CopyOnWriteArrayList<>();
    public static final List<String> serverListRequests = new CopyOnWriteArrayList<>();
    public static final List<String> debugLogs = new CopyOnWriteArrayList<>();
    public static final AtomicLong bytesDownloaded = new AtomicLong();
    public static final AtomicLong bytesUploaded = new AtomicLong();
    private static final byte[] block = new byte[64 * 1024];
    private static final int FILE_BLOCKS = 256; // 16 MB per download request
    private static String backendUrl;

    /**
     * README start: the back end on its default port.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(start(DEFAULT_BACKEND_PORT));
    }

    /**
     * Starts everything once; backendPort 0 takes a free port. Sets bradania.sdk.domain to the
     * back end and returns its base URL.
     */
    public static synchronized String start(int backendPort) throws Exception {
        if (backendUrl != null) return backendUrl;
        new Random(1).nextBytes(block);
        SSLContext ssl = sslContext();

        HttpsServer speed = https(ssl, "127.0.1.1");
        // The trace body is fixed apart from ip and ts: colo is always LHR, loc always GB, and ts
        // is whole seconds. Cloudflare's trace reports the serving location and the client's
        // country, gives ts with a fraction, and adds fields such as uag, tls and sni.
        speed.createContext("/cdn-cgi/trace", ex -> reply(ex, 200, "text/plain",
                "fl=1\nh=uk.test-server.example\nip=" + ex.getRemoteAddress().getAddress().getHostAddress()
                        + "\nts=" + System.currentTimeMillis() / 1000 + "\nhttp=http/1.1\ncolo=LHR\nloc=GB\n"));
        speed.createContext("/speedtest/", SdkSpeedServers::transfer);
        speed.start();

        HttpsServer resultsApi = https(ssl, "127.0.1.2");
        resultsApi.createContext("/TakenTests.svc/json/SaveMobileTakenTest", ex -> {
            String body = read(ex);
            results.add(body);
            String isp = body.contains("\"ISP\":\"") ? body.split("\"ISP\":\"")[1].split("\"")[0] : "Stand-in ISP";
            reply(ex, 200, "application/json", "{\"SaveMobileTakenTestResult\":{\"User\":{\"Location\":{\"IPAddress\":\""
                    + ex.getRemoteAddress().getAddress().getHostAddress() + "\"}},\"Provider\":{\"Title\":\"" + isp + "\"}}}");
        });
        resultsApi.start();

        HttpsServer logger = https(ssl, "127.0.1.4");
        logger.createContext("/logDbg", ex -> {
            debugLogs.add(read(ex));
            reply(ex, 200, "text/plain", "OK");
        });
        logger.start();

        startEcho(InetAddress.getByName("127.0.1.3"), 9999);

        HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), backendPort), 0);
        backend.setExecutor(Executors.newCachedThreadPool());
        backend.createContext("/servers", ex -> {
            serverListRequests.add(ex.getRequestURI().getQuery() + " " + read(ex));
            reply(ex, 200, "application/json", "[{\"Id\":1,\"Domain\":\"uk.test-server.example\",\"Scheme\":\"https\","
                    + "\"DownloadFolderPath\":\"/speedtest/\",\"UploadFolderPath\":\"/speedtest/\",\"Script\":\"php\","
                    + "\"UserISP\":\"Stand-in ISP\",\"Location\":{}}]");
        });
        backend.createContext("/logs", ex -> {
            logs.add(read(ex));
            reply(ex, 200, "text/plain", "OK");
        });
        backend.start();
        backendUrl = "http://127.0.0.1:" + backend.getAddress().getPort();
        System.setProperty("bradania.sdk.domain", backendUrl);
        return backendUrl;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.p12"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static HttpsServer https(SSLContext ssl, String address) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    // GET image31.jpg: a 16 MB body; POST upload.php: the body is read and counted.
    private static void transfer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (ex.getRequestMethod().equals("GET") && path.endsWith("/image31.jpg")) {
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(200, (long) block.length * FILE_BLOCKS);
                try (OutputStream out = ex.getResponseBody()) {
                    for (int i = 0; i < FILE_BLOCKS; i++) {
                        out.write(block);
                        bytesDownloaded.addAndGet(block.length);
                    }
                }
            } else if (ex.getRequestMethod().equals("POST") && path.endsWith("/upload.php")) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                try (InputStream in = ex.getRequestBody()) {
                    while ((n = in.read(buffer)) != -1) bytesUploaded.addAndGet(n);
                }
                reply(ex, 200, "text/plain", "OK");
            } else {
                reply(ex, 404, "text/plain", "Not found");
            }
        } catch (IOException clientLeft) {
            // the test client drops its connection when a stage ends
        } finally {
            ex.close();
        }
    }

    private static void startEcho(InetAddress address, int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, 50, address);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread t = new Thread(() -> echo(socket));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    // Frame: int32 seq, 'N' 'Q', int16 payload length (little endian), payload.
    private static void echo(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[8];
            while (readFully(in, header, 8)) {
                int length = (header[6] & 0xff) | ((header[7] & 0xff) << 8);
                byte[] frame = new byte[8 + length];
                System.arraycopy(header, 0, frame, 0, 8);
                byte[] payload = new byte[length];
                if (!readFully(in, payload, length)) return;
                System.arraycopy(payload, 0, frame, 8, length);
                if (frame[4] == 'N' && frame[5] == 'Q') frame[5] = 'A';
                out.write(frame);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static boolean readFully(InputStream in, byte[] buffer, int length) throws IOException {
        int read = 0;
        while (read < length) {
            int n = in.read(buffer, read, length - read);
            if (n == -1) return false;
            read += n;
        }
        return true;
    }

    private static String read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
