/*
 * Keeps one process-wide set of TrafficStats byte counters and turns them into two kinds of
 * figures: totals since a baseline, and mobile throughput since the previous reading.
 * resetCounters sets the baseline and the last-reading marks. getTrafficStats subtracts the
 * baseline without moving anything. getDlMip and getUlMip each measure against their own last
 * reading and then move it forward. All state changes go through synchronized methods of the one
 * instance.
 */
package com.bradania.android.sdk.location;

import android.content.Context;
import android.location.Location;
import android.net.TrafficStats;

/**
 * Device traffic counters (TrafficStats) since the last reset, and the mobile throughput of the
 * last second-long reading in Mbit/s (the "MIP" the packet worker buckets; -1 when not running).
 */
public class TrafficStatsManager {

    private static TrafficStatsManager instance;

    private boolean running = false;
    /**
     * Index order in every array is 0 total Rx, 1 total Tx, 2 mobile Rx, 3 mobile Tx, as read()
     * returns them.
     */
    private long[] base = new long[4];
    private long[] last = new long[4];
    private long[] lastTime = new long[4];

    public static synchronized TrafficStatsManager getInstance() {
        if (instance == null) {
            instance = new TrafficStatsManager();
        }
        return instance;
    }

    private static long[] read() {
        return new long[]{TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes(),
                TrafficStats.getMobileRxBytes(), TrafficStats.getMobileTxBytes()};
    }

    public synchronized void start(Context context, Location location) {
        running = true;
        resetCounters();
    }

    public synchronized void stop() {
        running = false;
    }

    public synchronized void resetCounters() {
        base = read();
        // A copy, so that mip moving last forward never shifts the baseline that getTrafficStats
        // subtracts.
        last = base.clone();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) {
            lastTime[i] = now;
        }
    }

    /** Total Rx, total Tx, mobile Rx, mobile Tx bytes since the last reset. */
    public synchronized Long[] getTrafficStats() {
        long[] now = read();
        Long[] out = new Long[4];
        for (int i = 0; i < 4; i++) {
            out[i] = now[i] - base[i];
        }
        return out;
    }

    private synchronized double mip(int index) {
        if (!running) {
            return -1;
        }
        long[] now = read();
        long time = System.currentTimeMillis();
        long elapsed = time - lastTime[index];
        // A zero gap also avoids dividing by zero; it returns -1 and leaves the marks unchanged,
        // so the next call measures over the full interval.
        if (elapsed <= 0) {
            return -1;
        }
        // Bytes times 8 over 1000 gives kilobits, and kilobits per millisecond equal Mbit/s:
        // 250000 bytes in 1000 ms gives 2.0.
        double mbps = (now[index] - last[index]) * 8.0 / 1000.0 / elapsed;
        last[index] = now[index];
        lastTime[index] = time;
        return mbps;
    }

    public double getDlMip() {
        return mip(2);
    }

    public double getUlMip() {
        return mip(3);
    }
}
