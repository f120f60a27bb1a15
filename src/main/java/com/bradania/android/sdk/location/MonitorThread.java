/*
 * A daemon thread that, once started, looks for a UPnP gateway a single time, then waits for
 * refresh calls. Each refresh reads the router's received and sent byte totals and passes them, as
 * digit strings, to the listeners added since the last refresh, then drops those listeners. Errors
 * (event 300) also go to the listener given to the constructor, which never hears the counters.
 * isReady turns true once discovery ends, even when it failed; isRunning stays true from start
 * until an interrupt ends the loop.
 */
package com.bradania.android.sdk.location;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the router's own byte counters over UPnP (an Internet Gateway Device's
 * WANCommonInterfaceConfig service). Events: 100 = total bytes received, 200 = total bytes sent,
 * 300 = an error text. Listeners added with addListener hear the next refresh only.
 */
public class MonitorThread extends Thread {
    public interface MonitorListener {
        void onEvent(int event, Object o);
    }

    private static final String SERVICE = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";
    private final MonitorListener mainListener;
    /**
     * CopyOnWriteArrayList lets other threads call addListener while run copies and clears the
     * list.
     */
    private final List<MonitorListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean ready = false;
    private volatile boolean running = false;
    /**
     * Guarded by this object's lock, so several refresh calls made before the thread wakes are
     * served by a single round.
     */
    private boolean refreshRequested = false;
    /**
     * Written only by run, before ready is set; null means no gateway, and then every refresh
     * reports an error.
     */
    private String controlUrl;

    public MonitorThread(Context context, MonitorListener listener) {
        mainListener = listener;
        setDaemon(true);
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isRunning() {
        return running;
    }

    public void addListener(MonitorListener listener) {
        listeners.add(listener);
    }

    public synchronized void refresh() {
        refreshRequested = true;
        notifyAll();
    }

    @Override
    public void run() {
        running = true;
        try {
            try {
                controlUrl = discover();
            } catch (Exception e) {
                // Listeners added before discovery ended hear this error, and because they are not
                // removed here they also hear the next refresh.
                emit(listeners, 300, "UPnP discovery: " + e.getMessage() + ";");
            }
            ready = true;
            while (!isInterrupted()) {
                // wait gives up the lock so refresh can set the flag; an interrupt during wait
                // throws InterruptedException, which ends the thread through the outer catch.
                synchronized (this) {
                    while (!refreshRequested) wait();
                    refreshRequested = false;
                }
                // The listeners are copied and then removed, so a listener added while a round is
                // running is kept for the next round.
                List<MonitorListener> targets = new CopyOnWriteArrayList<>(listeners);
                listeners.removeAll(targets);
                if (controlUrl == null) {
                    emit(targets, 300, "UPnP: no gateway;");
                    continue;
                }
                try {
                    // Received is queried before sent; if the first query fails, listeners get
                    // only a 300 error, and if the second fails they get 100 and then 300.
                    emit(targets, 100, query("GetTotalBytesReceived", "NewTotalBytesReceived"));
                    emit(targets, 200, query("GetTotalBytesSent", "NewTotalBytesSent"));
                } catch (Exception e) {
                    emit(targets, 300, "UPnP query: " + e.getMessage() + ";");
                }
            }
        } catch (InterruptedException ignored) {
        } finally {
            running = false;
        }
    }

    private void emit(List<MonitorListener> targets, int event, Object o) {
        // The main listener hears an error before the round's listeners do.
        if (mainListener != null && event == 300) mainListener.onEvent(event, o);
        for (MonitorListener l : targets) l.onEvent(event, o);
    }

    /**
     * SSDP search for a gateway, then its description for the counters' control URL; null when
     * no gateway answers within 2 s.
     */
    private String discover() throws Exception {
        // MX: 1 asks gateways to answer within 1 s, which fits inside the 2 s receive timeout.
        String search = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                + "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n";
        String location = null;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(2000);
            byte[] data = search.getBytes("US-ASCII");
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("239.255.255.250"), 1900));
            byte[] buffer = new byte[2048];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            // Only the first reply is read, so with several gateways the fastest one is used.
            socket.receive(reply);
            // The LOCATION header is matched without regard to case at the start of any line; its
            // value is the URL of the gateway's description document.
            Matcher m = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)").matcher(new String(buffer, 0, reply.getLength(), "US-ASCII"));
            if (m.find()) location = m.group(1);
        } catch (java.net.SocketTimeoutException timeout) {
            return null;
        }
        if (location == null) return null;
        // A null body makes http send a plain GET for the description.
        String description = http(location, null, null);
        // DOTALL lets the lazy match cross lines, so it takes the first controlURL after the
        // service type; a relative path is resolved against the description's URL to give an
        // absolute one on the same host.
        Matcher m = Pattern.compile("<serviceType>" + Pattern.quote(SERVICE) + "</serviceType>.*?<controlURL>([^<]+)</controlURL>", Pattern.DOTALL).matcher(description);
        return m.find() ? new URL(new URL(location), m.group(1).trim()).toString() : null;
    }

    private String query(String action, String field) throws Exception {
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + SERVICE
                + "\"/></s:Body></s:Envelope>";
        String reply = http(controlUrl, body, SERVICE + "#" + action);
        // Takes the digits inside the named element, so
        // <NewTotalBytesReceived>12345</NewTotalBytesReceived> gives "12345"; if the element is
        // missing, the exception here is reported by run as event 300.
        Matcher m = Pattern.compile("<" + field + ">(\\d+)</" + field + ">").matcher(reply);
        if (!m.find()) throw new Exception("no " + field);
        return m.group(1);
    }

    private static String http(String url, String body, String soapAction) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The 2 s limit applies to connecting and to each read, which keeps a round short when the
        // gateway stops answering.
        conn.setConnectTimeout(2000);
        conn.setReadTimeout(2000);
        try {
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // For a status of 400 or above, getInputStream throws, and the caller reports that as
            // an error.
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
