/*
 * Counts, for each location tick, the sample's active connection type under a "Network_" key;
 * saveCellInfo is a separate static helper that adds one tally to a caller-supplied histogram of
 * rival-cell counts.
 */
package com.bradania.android.sdk.Workers.callblock;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.util.SparseIntArray;

import com.bradania.android.sdk.telephony.state.PhoneState;

import java.util.List;

/**
 * Counts samples per active connection type (Network_LTE, Network_WIFI...). saveCellInfo keeps,
 * for the speed test, how often each number of rival cells was seen: cells whose signal is within
 * 6 dB of the serving cell's (poor dominance).
 */
public class NetworkModule extends CountingWorker {

    public NetworkModule(Context context) {
        super(context, "Network");
    }

    @Override
    void count(PhoneState state) {
        // A sample with no active connection type adds nothing.
        if (state.activeConnType != null) {
            add("Network_" + state.activeConnType);
        }
    }

    /**
     * Example: serving cell at -90 dBm, unregistered cells at -94, -97 and -85 dBm; the limit is
     * -96, so -94 and -85 count, rivals is 2 and counts[2] goes up by one.
     */
    public static void saveCellInfo(List<CellInfo> cellInfos, SparseIntArray counts) {
        if (cellInfos == null || counts == null) {
            return;
        }
        Integer serving = null;
        for (CellInfo info : cellInfos) {
            // Only the first registered cell is taken as the serving one.
            if (info.isRegistered()) {
                serving = dbmOf(info);
                break;
            }
        }
        // Nothing is counted when no cell is registered or the serving cell is of a technology
        // that dbmOf does not read.
        if (serving == null || serving == Integer.MAX_VALUE) {
            return;
        }
        int rivals = 0;
        for (CellInfo info : cellInfos) {
            int dbm = dbmOf(info);
            if (!info.isRegistered() && dbm != Integer.MAX_VALUE && dbm >= serving - 6) {
                rivals++;
            }
        }
        synchronized (counts) {
            // SparseIntArray.get returns 0 for a missing key, so the first time a rival count is
            // seen it is stored as 1.
            counts.put(rivals, counts.get(rivals) + 1);
        }
    }

    private static int dbmOf(CellInfo info) {
        if (info instanceof CellInfoLte) return ((CellInfoLte) info).getCellSignalStrength().getDbm();
        if (info instanceof CellInfoWcdma) return ((CellInfoWcdma) info).getCellSignalStrength().getDbm();
        if (info instanceof CellInfoGsm) return ((CellInfoGsm) info).getCellSignalStrength().getDbm();
        if (info instanceof CellInfoCdma) return ((CellInfoCdma) info).getCellSignalStrength().getDbm();
        // MAX_VALUE marks a cell of another technology, and both loops skip such cells.
        return Integer.MAX_VALUE;
    }
}
