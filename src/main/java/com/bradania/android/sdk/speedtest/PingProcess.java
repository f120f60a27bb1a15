/*
 * Runs the system ping command against the Wi-Fi DHCP gateway on its own thread and records every
 * line the command prints. The constructor resolves the gateway and reads its limits from a
 * Bundle. run() launches the command, reads stdout on this thread and stderr on a helper thread,
 * and puts both into one TreeMap keyed by arrival order. Reading stops at end of output, at a
 * deadline, or after stopPing(). getResults() returns null unless run() has started the ping with
 * routerPing set.
 */
package com.bradania.android.sdk.speedtest;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PingProcess extends Thread {
    private final int ttl = 128;
    private final int packetSize = 32;
    private final boolean dontFragment = false;
    private String gatewayIp;
    private int pingCount;
    private int timeoutMs;
    private int deadlineMs;
    private double sleepSec;
    private Thread errorReaderThread;
    private TreeMap<Integer, String> results;
    private boolean routerPing;
    private boolean running = true;
    private AtomicInteger counter;

    /**
     * The gateway is read from the Wi-Fi service's DHCP info when the object is built and
     * formatted as a dotted IPv4 string. All Bundle values except pingCount are in milliseconds.
     * pingSleep is read as an int but stored in a double, so it can be divided into fractions of a
     * second below.
     */
    public PingProcess(Context context, Bundle params) {
        Context appContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        this.gatewayIp = Formatter.formatIpAddress(dhcpInfo.gateway);

        pingCount = params.getInt("pingCount", 370);
        timeoutMs = params.getInt("pingTimeout", 5000);
        deadlineMs = params.getInt("pingDeadline", 370000);
        sleepSec = params.getInt("pingSleep", 1000);
        routerPing = params.getBoolean("routerPing", true);
        counter = new AtomicInteger();
        counter.set(0);
    }

    @Override
    public void run() {
        // When routerPing is false, the thread ends at once and results stays null.
        if (routerPing) {
            runPing();
        }
    }

    private void runPing() {
        // values arrive in milliseconds, ping expects seconds
        timeoutMs = timeoutMs / 1000;
        deadlineMs = deadlineMs / 1000;
        // Example: a pingSleep of 1000 gives 1.0 s, and 100 gives 0.1 s, which is then raised to
        // 0.2. Integer division truncates the other two values, so 5000 becomes 5 and 1500 would
        // become 1.
        sleepSec = sleepSec / 1000;
        if (sleepSec < 0.2) {
            sleepSec = 0.2;
        }
        results = new TreeMap<>();

        try {
            // The interval prints as a double, such as -i 1.0, while -w and -W get whole seconds.
            final String command = "ping -c " + pingCount + " -i " + sleepSec + " -n -s " + packetSize + " -t " + ttl + " -w " + deadlineMs + " -W " + timeoutMs + " -v " + gatewayIp;
            final Process process = Runtime.getRuntime().exec(command);
            // deadlineMs holds seconds at this point, so multiplying by 1000 turns the default 370
            // back into a 370000 ms wall-clock limit. Both reader loops check that limit between
            // lines.
            final long deadline = System.currentTimeMillis() + deadlineMs * 1000;
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorReaderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BufferedReader readerError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                        String line = readerError.readLine();
                        while (line != null && System.currentTimeMillis() < deadline && running) {
                            // Shares the counter with the stdout loop, so keys from both streams
                            // form one arrival-ordered sequence. Each value is "epochMillis|line".
                            // Both readers put under the map's lock.
                            synchronized (results) {
                                results.put(counter.incrementAndGet(), System.currentTimeMillis() + "|" + line);
                            }
                            line = readerError.readLine();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            });
            errorReaderThread.start();

            // This loop stops at end of stream, at the deadline, or after stopPing(). The checks
            // only run between lines, so a readLine waiting on a silent process returns only when
            // ping prints or exits.
            String line = reader.readLine();
            while (line != null && System.currentTimeMillis() < deadline && running) {
                synchronized (results) {
                    results.put(counter.incrementAndGet(), System.currentTimeMillis() + "|" + line);
                }
                line = reader.readLine();
            }
            // The stderr loop tests the deadline and the running flag, not its interrupt status,
            // so it still ends through its own loop condition or when its stream ends.
            errorReaderThread.interrupt();
        } catch (Exception e) {
            if (errorReaderThread != null) errorReaderThread.interrupt();
        } finally {
            if (errorReaderThread != null) errorReaderThread.interrupt();
        }
    }

    /**
     * Only clears the flag. Each loop sees it after its next line arrives, and the ping process
     * itself is left running.
     */
    public void stopPing() {
        running = false;
    }

    /**
     * Returns the live map, which is null before runPing. The writers hold the map's lock, so a
     * reader that iterates while the loops run needs that lock too.
     */
    public TreeMap<Integer, String> getResults() {
        return results;
    }
}
