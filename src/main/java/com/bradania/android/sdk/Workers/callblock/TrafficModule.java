/*
 * Counts each sample by whether the device's mobile byte totals grew since the previous sample,
 * comparing received and sent totals separately.
 */
package com.bradania.android.sdk.Workers.callblock;

import android.content.Context;
import android.net.TrafficStats;

import com.bradania.android.sdk.telephony.state.PhoneState;

/**
 * Counts samples with mobile download traffic (Traffic_DL), upload traffic (Traffic_UL) or none
 * (Traffic_Idle) since the previous sample.
 */
public class TrafficModule extends CountingWorker {

    /**
     * -1 means no sample yet, so the first count only records the totals and adds no key.
     */
    private long lastRx = -1;
    private long lastTx = -1;

    public TrafficModule(Context context) {
        super(context, "Traffic");
    }

    @Override
    void count(PhoneState state) {
        long rx = TrafficStats.getMobileRxBytes();
        long tx = TrafficStats.getMobileTxBytes();
        // If the platform reports -1 because it does not support these totals, lastRx stays
        // negative and this worker never counts anything.
        if (lastRx >= 0) {
            boolean dl = rx > lastRx;
            boolean ul = tx > lastTx;
            if (dl) {
                add("Traffic_DL");
            }
            if (ul) {
                add("Traffic_UL");
            }
            // Download and upload can both be counted in the same sample; idle is counted only
            // when neither total grew.
            if (!dl && !ul) {
                add("Traffic_Idle");
            }
        }
        lastRx = rx;
        lastTx = tx;
    }
}
