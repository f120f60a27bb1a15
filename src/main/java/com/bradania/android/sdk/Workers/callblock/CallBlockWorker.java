/*
 * Each setLocation call stores a copy of the location and posts one sampling step to a private
 * HandlerThread. The step reads the latest PhoneState from PassiveSampler.lastCell and records the
 * times of weak-signal readings for each technology, keeping only the last 6 s. When the call
 * state is OFFHOOK within 3 s of an IDLE reading, it counts a block for the current network type,
 * provided the phone was recently connected or the weak samples suffice. Counts build up until
 * reset; writeTo and getData only read them, from the caller's thread.
 */
package com.bradania.android.sdk.Workers.callblock;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.location.PassiveLocationTracker;
import com.bradania.android.sdk.telephony.state.Cell;
import com.bradania.android.sdk.telephony.state.PhoneState;
import com.bradania.android.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Counts call blocks per network type from call state changes and recent weak-signal samples
 */
public class CallBlockWorker implements SignalWorker {

    private Context context;
    /**
     * Null until the first setLocation, so hasData is false before then.
     */
    private Location location = null;

    private volatile long startTime = -1;
    private volatile long lastWriteTime = -1;

    /**
     * A GSM reading is weak when the first key of getGsmCells() is below -101; the WCDMA check
     * uses -110 the same way.
     */
    private final int gsmThreshold = -101;
    private final int wcdmaThreshold = -110;
    /**
     * LTE and NR are weak when either of their two readings is below its threshold.
     */
    private final int lteRsrpThreshold = -114;
    private final int lteRssnrThreshold = -17;
    private final int nrRsrpThreshold = -114;
    private final int nrSinrThreshold = -17;
    /**
     * Used both as the maximum age of a weak sample and as the maximum time since the last
     * connected reading.
     */
    private final int windowMs = 6000;
    /**
     * The longest gap between an IDLE reading and an OFFHOOK reading that still counts as a block.
     */
    private final int idleWindowMs = 3000;
    /**
     * The number of recent weak samples that can stand in for a recent connection.
     */
    private final int minSamples = 2;

    private int gsmCount;
    private int wcdmaCount;
    private int lteCount;
    private int nrCount;
    /**
     * Created lazily by setLocation, and created again once the old thread has terminated.
     */
    private HandlerThread handlerThread;
    /**
     * Millisecond timestamps of weak readings; removeExpiredTimes replaces these lists instead of
     * mutating them.
     */
    private List<Long> gsmTimes = new ArrayList<>();
    private List<Long> wcdmaTimes = new ArrayList<>();
    private List<Long> lteTimes = new ArrayList<>();
    private List<Long> nrTimes = new ArrayList<>();
    /**
     * -1 puts the first comparison far outside the window, so there is no recent connection until
     * a connected reading arrives.
     */
    private long lastActiveTime = -1;
    /**
     * At -1, an OFFHOOK reading before any IDLE reading never counts.
     */
    private long lastIdleTime = -1;

    public CallBlockWorker(Context context) {
        // Keeps the application context; reset then zeroes counters that already start at 0.
        this.context = context.getApplicationContext();
        reset();
    }

    @Override
    public String getName() {
        return "CallBlock";
    }

    /**
     * Only non-zero counts go in, so the map is empty when nothing has been counted.
     */
    private HashMap<String, Object> getCountsMap() {
        final HashMap<String, Object> countsMap = new HashMap<>();
        try {
            if (gsmCount != 0) {
                countsMap.put("CallBlockGSM", gsmCount);
            }
            if (wcdmaCount != 0) {
                countsMap.put("CallBlock3G", wcdmaCount);
            }
            if (lteCount != 0) {
                countsMap.put("CallBlockLTE", lteCount);
            }
            if (nrCount != 0) {
                countsMap.put("CallBlockNR", nrCount);
            }
        } catch (Exception e) {
        }
        return countsMap;
    }

    /**
     * Always has all four keys, zeros included, for example
     * {"CallBlockGSM":0,"CallBlock3G":2,"CallBlockLTE":0,"CallBlockNR":0}.
     */
    private String toJsonAll() {
        JSONObject json = null;
        json = new JSONObject();
        try {
            json.put("CallBlockGSM", gsmCount);
            json.put("CallBlock3G", wcdmaCount);
            json.put("CallBlockLTE", lteCount);
            json.put("CallBlockNR", nrCount);
        } catch (Exception e) {
            json = null;
        }
        return json != null ? json.toString() : null;
    }

    /**
     * Gives "{}" when every count is zero.
     */
    private String toJson() {
        JSONObject json = null;
        json = new JSONObject();
        try {
            if (gsmCount != 0) {
                json.put("CallBlockGSM", gsmCount);
            }
            if (wcdmaCount != 0) {
                json.put("CallBlock3G", wcdmaCount);
            }
            if (lteCount != 0) {
                json.put("CallBlockLTE", lteCount);
            }
            if (nrCount != 0) {
                json.put("CallBlockNR", nrCount);
            }
        } catch (Exception e) {
            json = null;
        }
        return json != null ? json.toString() : null;
    }

    /**
     * Keeps entries at most 6000 ms old. For example, at now=10000 an entry at 3000 is 7000 old
     * and is dropped, while one at 5000 is kept. It runs only in steps that have a cell identity,
     * so steps without one leave older entries in place.
     */
    private void removeExpiredTimes() {
        List<Long> temp = new ArrayList<>();
        for (Long pastTime : gsmTimes) {
            if (System.currentTimeMillis() - pastTime <= windowMs) {
                temp.add(pastTime);
            }
        }
        gsmTimes = new ArrayList<>(temp);
        temp.clear();

        for (Long pastTime : wcdmaTimes) {
            if (System.currentTimeMillis() - pastTime <= windowMs) {
                temp.add(pastTime);
            }
        }
        wcdmaTimes = new ArrayList<>(temp);
        temp.clear();

        for (Long pastTime : lteTimes) {
            if (System.currentTimeMillis() - pastTime <= windowMs) {
                temp.add(pastTime);
            }
        }
        lteTimes = new ArrayList<>(temp);
        temp.clear();

        for (Long pastTime : nrTimes) {
            if (System.currentTimeMillis() - pastTime <= windowMs) {
                temp.add(pastTime);
            }
        }
        nrTimes = new ArrayList<>(temp);
    }


    @Override
    public void reset() {
        nrCount = 0;
        lteCount = 0;
        wcdmaCount = 0;
        gsmCount = 0;
        startTime = -1;
        lastWriteTime = -1;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void release() {
        if (handlerThread != null) {
            handlerThread.quit();
        }
        onRelease();
    }

    @Override
    public void writeTo(JSONObject json, boolean forceGps) {
        if (!hasData())
            return;
        lastWriteTime = System.currentTimeMillis();

        try {
            if (forceGps) {
                // location is non-null here because hasData checked it.
                json.put("Location", PassiveLocationTracker.locationToJson(location));
            }
            if (gsmCount != 0) {
                json.put("CallBlockGSM", gsmCount);
            }
            if (wcdmaCount != 0) {
                json.put("CallBlock3G", wcdmaCount);
            }
            if (lteCount != 0) {
                json.put("CallBlockLTE", lteCount);
            }
            if (nrCount != 0) {
                json.put("CallBlockNR", nrCount);
            }
        } catch (Exception e) {
        }
        // Only these markers go back to -1.
        startTime = -1;
        lastWriteTime = -1;
    }

    @Override
    public boolean hasData() {
        return (gsmCount + wcdmaCount + lteCount + nrCount) > 0 && location != null;
    }

    @Override
    public void setLocation(Location location) {
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("CallBlock");
            handlerThread.start();
        }

        // Copied on the caller's thread before posting, so later changes to the caller's object do
        // not leak in.
        this.location = new Location(location);
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Marks the first step since the last reset or write.
                    if (startTime == -1) {
                        startTime = System.currentTimeMillis();
                    }
                    // If lastCell is null, the NullPointerException lands in the catch below and
                    // the step does nothing.
                    PhoneState lastCell = PassiveSampler.lastCell;
                    // A service state of 1 is treated as connected and refreshes lastActiveTime;
                    // data states 0 and 3 set dataTransmission.
                    boolean isConnected = lastCell.listenerServiceState == 1;
                    int dataState = lastCell.dataState;
                    boolean dataTransmission = dataState == 0 || dataState == 3;
                    int callState = lastCell.callState;
                    int networkType = lastCell.networkType;

                    Cell cellIdentity = lastCell.cellIdentity;

                    if (isConnected) {
                        lastActiveTime = System.currentTimeMillis();
                    }
                    if (cellIdentity != null) {
                        // Each technology compares only the first key of its SparseArray; for LTE,
                        // an RSRP key of -118 marks the sample weak whatever the RSSNR.
                        if (cellIdentity.getType().contentEquals("Gsm")) {
                            if (cellIdentity.getGsmCells().size() > 0 && cellIdentity.getGsmCells().keyAt(0) < gsmThreshold) {
                                gsmTimes.add(System.currentTimeMillis());
                            }
                        } else if (cellIdentity.getType().contentEquals("Wcdma")) {
                            if (cellIdentity.getWcdmaCells().size() > 0 && cellIdentity.getWcdmaCells().keyAt(0) < wcdmaThreshold) {
                                wcdmaTimes.add(System.currentTimeMillis());
                            }
                        } else if (cellIdentity.getType().contentEquals("Lte")) {
                            if ((cellIdentity.getLteCells().size() > 0 && cellIdentity.getLteCells().keyAt(0) < lteRsrpThreshold) || (cellIdentity.getLteRssnr().size() > 0 && cellIdentity.getLteRssnr().keyAt(0) < lteRssnrThreshold)) {
                                lteTimes.add(System.currentTimeMillis());
                            }
                        } else if (cellIdentity.getType().contentEquals("Nr")) {
                            if ((cellIdentity.getNrRsrp().size() > 0 && cellIdentity.getNrRsrp().keyAt(0) < nrRsrpThreshold) || (cellIdentity.getNrSinr().size() > 0 && cellIdentity.getNrSinr().keyAt(0) < nrSinrThreshold)) {
                                nrTimes.add(System.currentTimeMillis());
                            }
                        }
                        removeExpiredTimes();
                    }

                    if (callState == TelephonyManager.CALL_STATE_IDLE) {
                        lastIdleTime = System.currentTimeMillis();
                    }

                    // For example, an IDLE step at t=0 followed by an OFFHOOK step at t=2500
                    // qualifies, while one at t=3500 does not. Each qualifying OFFHOOK step
                    // counts, so two such steps after one IDLE add two.
                    if (callState == TelephonyManager.CALL_STATE_OFFHOOK && System.currentTimeMillis() - lastIdleTime <= idleWindowMs) {
                        // Unlike the three rules below, GSM does not need dataTransmission when it
                        // relies on samples.
                        if (SdkUtils.isGsmNetwork(networkType) && (System.currentTimeMillis() - lastActiveTime <= windowMs || hasEnoughSamples("Gsm"))) {
                            gsmCount++;
                        }
                        if (SdkUtils.is3gNetwork(networkType) && (System.currentTimeMillis() - lastActiveTime <= windowMs || (hasEnoughSamples("Wcdma") && dataTransmission))) {
                            wcdmaCount++;
                        }
                        if (SdkUtils.isLteNetwork(networkType) && (System.currentTimeMillis() - lastActiveTime <= windowMs || (hasEnoughSamples("Lte") && dataTransmission))) {
                            lteCount++;
                        }
                        if (SdkUtils.isNrNetworkType(networkType) && (System.currentTimeMillis() - lastActiveTime <= windowMs || (hasEnoughSamples("Nr") && dataTransmission))) {
                            nrCount++;
                        }
                    }
                } catch (Exception e) {

                }
            }

        });
        return;
    }

    @Override
    public void onRelease() {

    }

    /**
     * 0 gives the JSON of non-zero counts, 1 a HashMap of non-zero counts, 2 the JSON of all four
     * counts, and any other value null.
     */
    @Override
    public Object getData(int type) {
        switch (type) {
            case 0:
                return toJson();
            case 1:
                return getCountsMap();
            case 2:
                return toJsonAll();
            default:
                return null;
        }
    }

    /**
     * True when the category's list holds at least minSamples (2) timestamps; an unknown category
     * gives false.
     */
    private boolean hasEnoughSamples(String networkCategory) {
        if (networkCategory.contentEquals("Gsm")) {
            return !(gsmTimes.size() < minSamples);
        } else if (networkCategory.contentEquals("Wcdma")) {
            return !(wcdmaTimes.size() < minSamples);
        } else if (networkCategory.contentEquals("Lte")) {
            return !(lteTimes.size() < minSamples);
        } else if (networkCategory.contentEquals("Nr")) {
            return !(nrTimes.size() < minSamples);
        }
        return false;
    }

}
