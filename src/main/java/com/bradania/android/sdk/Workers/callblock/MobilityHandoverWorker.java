/*
 * Counts mobile handovers from a stream of location fixes paired with phone-state samples, and
 * reports the counts as JSON or as a string map. processLocation stores a copy of each fix and
 * posts the sample to one HandlerThread. There the sample is compared with the network type,
 * serving cell and channel kept from the last valid sample, and each rule that matches adds one to
 * one of twenty counters. The counters, the current and previous sample values and the timing
 * fields are shared between the caller's thread and that worker thread. Callers read results
 * through hasData, writeTo or getData, and reset zeroes the counters while keeping the
 * previous-sample values, so comparisons carry on across report periods.
 */
package com.bradania.android.sdk.Workers.callblock;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;

import org.json.JSONObject;

import com.bradania.android.sdk.location.PassiveLocationTracker;
import com.bradania.android.sdk.telephony.state.PhoneState;
import com.bradania.android.sdk.utils.SdkUtils;

/**
 * Each counter below holds the number of handovers of one kind since the last reset. It is written
 * under a key built from its own name, for example voiceIntraFreqHOGsmCount as
 * "voiceIntraFreqHO_gsm" and srvcc4g2gCount as "SRVCC_4g2g".
 */
public class MobilityHandoverWorker implements SignalWorker {

    /**
     * Intra-frequency counters, one per generation, count a serving-cell change while the network
     * type stays the same. The GSM counters need only the cell change, while the 3G and LTE
     * counters also need the same known channel on both samples.
     */
    private int voiceIntraFreqHOGsmCount;
    private int voiceIntraFreqHO3gCount;
    private int voiceIntraFreqHOLteCount;
    private int dataIntraFreqHOGsmCount;
    private int dataIntraFreqHO3gCount;
    private int dataIntraFreqHOLteCount;
    /**
     * Inter-frequency counters exist only for 3G and LTE. They count a change between two known
     * channels with the network type unchanged, whatever the cell ids are.
     */
    private int voiceInterFreqHO3gCount;
    private int voiceInterFreqHOLteCount;
    private int dataInterFreqHO3gCount;
    private int dataInterFreqHOLteCount;
    /**
     * Voice inter-RAT and SRVCC counters count a change of generation class between consecutive
     * valid voice samples. The 2g3g and 3g2g pair covers GSM and 3G in either direction, and the
     * SRVCC pair covers moves out of LTE. No voice counter exists for a move into LTE.
     */
    private int voiceInterRATHO2g3gCount;
    private int voiceInterRATHO3g2gCount;
    private int srvcc4g2gCount;
    private int srvcc4g3gCount;
    /**
     * Data inter-RAT counters cover all six ordered pairs of the GSM, 3G and LTE classes.
     */
    private int dataInterRATHO2g3gCount;
    private int dataInterRATHO2g4gCount;
    private int dataInterRATHO3g2gCount;
    private int dataInterRATHO3g4gCount;
    private int dataInterRATHO4g2gCount;
    private int dataInterRATHO4g3gCount;

    /**
     * PhoneState.networkType; the is2G/is3G/is4G checks classify it. The previous one is -1 until
     * the first valid sample.
     */
    private int previousNetworkType;
    /**
     * Network type of the sample being processed. Comparing it with previousNetworkType selects
     * between the same-network rules (cell or channel change) and the inter-RAT rules.
     */
    private int networkType;

    /**
     * Serving cell id of the last valid sample that had a known cell, or -1 until one is seen. A
     * sample with an unknown cell leaves it unchanged, so cell 101, then an unknown cell, then
     * cell 102 still counts as a change from 101 to 102.
     */
    private int previousServingCellId;
    /**
     * Channel of the last valid sample that had a known channel. Integer.MAX_VALUE means none has
     * been seen yet, which keeps every channel-based rule from matching on the first sample.
     */
    private int previousChannel;
    /**
     * Single background thread that runs the posted samples one at a time in posting order.
     * processLocation creates it lazily, and release quits it.
     */
    private HandlerThread workerThread;
    private Context appContext;
    /**
     * Copy of the newest fix passed to processLocation. hasData needs it to be non-null, and
     * writeTo writes it when withLoc is set.
     */
    private Location lastLocation = null;

    /**
     * Time of the first valid sample since the last reset or reporting writeTo, with -1 meaning
     * none yet. The field is volatile because the worker thread writes it while the caller's
     * thread reads or clears it.
     */
    private volatile long handoverStartMillis = -1L;
    /**
     * Set to the current time when writeTo reports data, then set back to -1 at the end of that
     * same call. reset also clears it.
     */
    private volatile long lastReportMillis = -1L;

    /**
     * PhoneState's dataState and callState. Together they decide whether a sample counts as voice
     * or data.
     */
    private int dataState;
    /**
     * Serving cell id of the current sample, with PhoneState's MAX_VALUE mapped to -1.
     */
    private int servingCellId;
    /**
     * Channel number of the current sample, copied as is. Integer.MAX_VALUE means unknown.
     */
    private int channel;
    private int callState;

    /**
     * Sets the previous-sample sentinels so that the first valid sample cannot match any cell or
     * channel rule, then zeroes the counters and timestamps through reset. No thread is started
     * until the first fix arrives.
     */
    public MobilityHandoverWorker(Context context) {
        appContext = context.getApplicationContext();
        previousChannel = Integer.MAX_VALUE;
        previousServingCellId = -1;
        previousNetworkType = -1;
        reset();
    }

    /**
     * Serialises only the nonzero counters, so with every counter at zero the result is "{}". If
     * JSONObject throws, the method returns null rather than a partial string. Example: a single
     * LTE data intra-frequency handover gives {"dataIntraFreqHO_lte":1}.
     */
    private String buildJsonString() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            if (voiceIntraFreqHOGsmCount != 0) {
                json.put("voiceIntraFreqHO_gsm", voiceIntraFreqHOGsmCount);
            }
            if (voiceIntraFreqHO3gCount != 0) {
                json.put("voiceIntraFreqHO_3g", voiceIntraFreqHO3gCount);
            }
            if (voiceIntraFreqHOLteCount != 0) {
                json.put("voiceIntraFreqHO_lte", voiceIntraFreqHOLteCount);
            }
            if (dataIntraFreqHOGsmCount != 0) {
                json.put("dataIntraFreqHO_gsm", dataIntraFreqHOGsmCount);
            }
            if (dataIntraFreqHO3gCount != 0) {
                json.put("dataIntraFreqHO_3g", dataIntraFreqHO3gCount);
            }
            if (dataIntraFreqHOLteCount != 0) {
                json.put("dataIntraFreqHO_lte", dataIntraFreqHOLteCount);
            }
            if (voiceInterFreqHO3gCount != 0) {
                json.put("voiceInterFreqHO_3g", voiceInterFreqHO3gCount);
            }
            if (voiceInterFreqHOLteCount != 0) {
                json.put("voiceInterFreqHO_lte", voiceInterFreqHOLteCount);
            }
            if (dataInterFreqHO3gCount != 0) {
                json.put("dataInterFreqHO_3g", dataInterFreqHO3gCount);
            }
            if (dataInterFreqHOLteCount != 0) {
                json.put("dataInterFreqHO_lte", dataInterFreqHOLteCount);
            }
            if (voiceInterRATHO2g3gCount != 0) {
                json.put("voiceInterRATHO_2g3g", voiceInterRATHO2g3gCount);
            }
            if (voiceInterRATHO3g2gCount != 0) {
                json.put("voiceInterRATHO_3g2g", voiceInterRATHO3g2gCount);
            }
            if (srvcc4g2gCount != 0) {
                json.put("SRVCC_4g2g", srvcc4g2gCount);
            }
            if (srvcc4g3gCount != 0) {
                json.put("SRVCC_4g3g", srvcc4g3gCount);
            }
            if (dataInterRATHO2g3gCount != 0) {
                json.put("dataInterRATHO_2g3g", dataInterRATHO2g3gCount);
            }
            if (dataInterRATHO2g4gCount != 0) {
                json.put("dataInterRATHO_2g4g", dataInterRATHO2g4gCount);
            }
            if (dataInterRATHO3g2gCount != 0) {
                json.put("dataInterRATHO_3g2g", dataInterRATHO3g2gCount);
            }
            if (dataInterRATHO3g4gCount != 0) {
                json.put("dataInterRATHO_3g4g", dataInterRATHO3g4gCount);
            }
            if (dataInterRATHO4g2gCount != 0) {
                json.put("dataInterRATHO_4g2g", dataInterRATHO4g2gCount);
            }
            if (dataInterRATHO4g3gCount != 0) {
                json.put("dataInterRATHO_4g3g", dataInterRATHO4g3gCount);
            }
        } catch (Exception ignore) {
            json = null;
        }
        return json != null ? json.toString() : null;
    }

    /**
     * Uses the same nonzero-only selection and keys as buildJsonString, but each value is a
     * decimal string, so a count of 3 becomes "3". With no counts the result is an empty map,
     * never null.
     */
    private HashMap<String, Object> buildStringMap() {
        HashMap<String, Object> map = new HashMap<>();
        try {
            if (voiceIntraFreqHOGsmCount != 0) {
                map.put("voiceIntraFreqHO_gsm", String.valueOf(voiceIntraFreqHOGsmCount));
            }
            if (voiceIntraFreqHO3gCount != 0) {
                map.put("voiceIntraFreqHO_3g", String.valueOf(voiceIntraFreqHO3gCount));
            }
            if (voiceIntraFreqHOLteCount != 0) {
                map.put("voiceIntraFreqHO_lte", String.valueOf(voiceIntraFreqHOLteCount));
            }
            if (dataIntraFreqHOGsmCount != 0) {
                map.put("dataIntraFreqHO_gsm", String.valueOf(dataIntraFreqHOGsmCount));
            }
            if (dataIntraFreqHO3gCount != 0) {
                map.put("dataIntraFreqHO_3g", String.valueOf(dataIntraFreqHO3gCount));
            }
            if (dataIntraFreqHOLteCount != 0) {
                map.put("dataIntraFreqHO_lte", String.valueOf(dataIntraFreqHOLteCount));
            }
            if (voiceInterFreqHO3gCount != 0) {
                map.put("voiceInterFreqHO_3g", String.valueOf(voiceInterFreqHO3gCount));
            }
            if (voiceInterFreqHOLteCount != 0) {
                map.put("voiceInterFreqHO_lte", String.valueOf(voiceInterFreqHOLteCount));
            }
            if (dataInterFreqHO3gCount != 0) {
                map.put("dataInterFreqHO_3g", String.valueOf(dataInterFreqHO3gCount));
            }
            if (dataInterFreqHOLteCount != 0) {
                map.put("dataInterFreqHO_lte", String.valueOf(dataInterFreqHOLteCount));
            }
            if (voiceInterRATHO2g3gCount != 0) {
                map.put("voiceInterRATHO_2g3g", String.valueOf(voiceInterRATHO2g3gCount));
            }
            if (voiceInterRATHO3g2gCount != 0) {
                map.put("voiceInterRATHO_3g2g", String.valueOf(voiceInterRATHO3g2gCount));
            }
            if (srvcc4g2gCount != 0) {
                map.put("SRVCC_4g2g", String.valueOf(srvcc4g2gCount));
            }
            if (srvcc4g3gCount != 0) {
                map.put("SRVCC_4g3g", String.valueOf(srvcc4g3gCount));
            }
            if (dataInterRATHO2g3gCount != 0) {
                map.put("dataInterRATHO_2g3g", String.valueOf(dataInterRATHO2g3gCount));
            }
            if (dataInterRATHO2g4gCount != 0) {
                map.put("dataInterRATHO_2g4g", String.valueOf(dataInterRATHO2g4gCount));
            }
            if (dataInterRATHO3g2gCount != 0) {
                map.put("dataInterRATHO_3g2g", String.valueOf(dataInterRATHO3g2gCount));
            }
            if (dataInterRATHO3g4gCount != 0) {
                map.put("dataInterRATHO_3g4g", String.valueOf(dataInterRATHO3g4gCount));
            }
            if (dataInterRATHO4g2gCount != 0) {
                map.put("dataInterRATHO_4g2g", String.valueOf(dataInterRATHO4g2gCount));
            }
            if (dataInterRATHO4g3gCount != 0) {
                map.put("dataInterRATHO_4g3g", String.valueOf(dataInterRATHO4g3gCount));
            }
        } catch (Exception ignore) {
        }
        return map;
    }

    /**
     * Writes all twenty keys with zeros included, so consumers see the same key set on every call.
     * Returns null if JSONObject throws.
     */
    private String buildFullJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("voiceIntraFreqHO_gsm", voiceIntraFreqHOGsmCount);
            json.put("voiceIntraFreqHO_3g", voiceIntraFreqHO3gCount);
            json.put("voiceIntraFreqHO_lte", voiceIntraFreqHOLteCount);
            json.put("dataIntraFreqHO_gsm", dataIntraFreqHOGsmCount);
            json.put("dataIntraFreqHO_3g", dataIntraFreqHO3gCount);
            json.put("dataIntraFreqHO_lte", dataIntraFreqHOLteCount);
            json.put("voiceInterFreqHO_3g", voiceInterFreqHO3gCount);
            json.put("voiceInterFreqHO_lte", voiceInterFreqHOLteCount);
            json.put("dataInterFreqHO_3g", dataInterFreqHO3gCount);
            json.put("dataInterFreqHO_lte", dataInterFreqHOLteCount);
            json.put("voiceInterRATHO_2g3g", voiceInterRATHO2g3gCount);
            json.put("voiceInterRATHO_3g2g", voiceInterRATHO3g2gCount);
            json.put("SRVCC_4g2g", srvcc4g2gCount);
            json.put("SRVCC_4g3g", srvcc4g3gCount);
            json.put("dataInterRATHO_2g3g", dataInterRATHO2g3gCount);
            json.put("dataInterRATHO_2g4g", dataInterRATHO2g4gCount);
            json.put("dataInterRATHO_3g2g", dataInterRATHO3g2gCount);
            json.put("dataInterRATHO_3g4g", dataInterRATHO3g4gCount);
            json.put("dataInterRATHO_4g2g", dataInterRATHO4g2gCount);
            json.put("dataInterRATHO_4g3g", dataInterRATHO4g3gCount);
        } catch (Exception ignore) {
            json = null;
        }
        return json != null ? json.toString() : null;
    }

    @Override
    public String getName() {
        return "MobilityAndHOs";
    }

    /**
     * Has no work of its own; release calls it after quitting the worker thread.
     */
    @Override
    public void onRelease() {
        // do nothing
    }

    /**
     * Quits the worker thread's looper, after which queued samples are not processed. A later fix
     * creates a new thread once this one has reached the TERMINATED state.
     */
    @Override
    public void release() {
        if (workerThread != null) {
            workerThread.quit();
        }
        onRelease();
    }

    /**
     * Zeroes all twenty counters and both timestamps. The previous network type, cell and channel
     * are kept, so the next sample is still compared with the last one seen before the reset.
     */
    @Override
    public void reset() {

        handoverStartMillis = -1L;
        lastReportMillis = -1L;

        dataInterRATHO4g3gCount = 0;
        dataInterRATHO4g2gCount = 0;
        dataInterRATHO3g4gCount = 0;
        dataInterRATHO3g2gCount = 0;
        dataInterRATHO2g4gCount = 0;
        dataInterRATHO2g3gCount = 0;
        srvcc4g3gCount = 0;
        srvcc4g2gCount = 0;
        voiceInterRATHO3g2gCount = 0;
        voiceInterRATHO2g3gCount = 0;
        dataInterFreqHOLteCount = 0;
        dataInterFreqHO3gCount = 0;
        voiceInterFreqHOLteCount = 0;
        voiceInterFreqHO3gCount = 0;
        dataIntraFreqHOLteCount = 0;
        dataIntraFreqHO3gCount = 0;
        dataIntraFreqHOGsmCount = 0;
        voiceIntraFreqHOLteCount = 0;
        voiceIntraFreqHO3gCount = 0;
        voiceIntraFreqHOGsmCount = 0;
    }

    /**
     * Returns the stored copy rather than the caller's object; null until the first fix arrives.
     */
    @Override
    public Location getLocation() {
        return lastLocation;
    }

    /**
     * Adds the nonzero counters to the caller's object, plus the last fix under "Location" when
     * withLoc is set. If hasData is false it returns without changing the object or the
     * timestamps. The counters are not cleared here; only reset zeroes them. A failing put skips
     * the remaining keys, but the timestamps are still cleared afterwards.
     */
    @Override
    public void writeTo(JSONObject json, boolean withLoc) {
        if (!hasData()) return;
        lastReportMillis = System.currentTimeMillis();
        try {
            if (withLoc) {
                // The fix is non-null at this point because hasData requires it.
                json.put("Location", PassiveLocationTracker.locationToJson(lastLocation));
            }

            if (voiceIntraFreqHOGsmCount != 0) {
                json.put("voiceIntraFreqHO_gsm", voiceIntraFreqHOGsmCount);
            }
            if (voiceIntraFreqHO3gCount != 0) {
                json.put("voiceIntraFreqHO_3g", voiceIntraFreqHO3gCount);
            }
            if (voiceIntraFreqHOLteCount != 0) {
                json.put("voiceIntraFreqHO_lte", voiceIntraFreqHOLteCount);
            }
            if (dataIntraFreqHOGsmCount != 0) {
                json.put("dataIntraFreqHO_gsm", dataIntraFreqHOGsmCount);
            }
            if (dataIntraFreqHO3gCount != 0) {
                json.put("dataIntraFreqHO_3g", dataIntraFreqHO3gCount);
            }
            if (dataIntraFreqHOLteCount != 0) {
                json.put("dataIntraFreqHO_lte", dataIntraFreqHOLteCount);
            }
            if (voiceInterFreqHO3gCount != 0) {
                json.put("voiceInterFreqHO_3g", voiceInterFreqHO3gCount);
            }
            if (voiceInterFreqHOLteCount != 0) {
                json.put("voiceInterFreqHO_lte", voiceInterFreqHOLteCount);
            }
            if (dataInterFreqHO3gCount != 0) {
                json.put("dataInterFreqHO_3g", dataInterFreqHO3gCount);
            }
            if (dataInterFreqHOLteCount != 0) {
                json.put("dataInterFreqHO_lte", dataInterFreqHOLteCount);
            }
            if (voiceInterRATHO2g3gCount != 0) {
                json.put("voiceInterRATHO_2g3g", voiceInterRATHO2g3gCount);
            }
            if (voiceInterRATHO3g2gCount != 0) {
                json.put("voiceInterRATHO_3g2g", voiceInterRATHO3g2gCount);
            }
            if (srvcc4g2gCount != 0) {
                json.put("SRVCC_4g2g", srvcc4g2gCount);
            }
            if (srvcc4g3gCount != 0) {
                json.put("SRVCC_4g3g", srvcc4g3gCount);
            }
            if (dataInterRATHO2g3gCount != 0) {
                json.put("dataInterRATHO_2g3g", dataInterRATHO2g3gCount);
            }
            if (dataInterRATHO2g4gCount != 0) {
                json.put("dataInterRATHO_2g4g", dataInterRATHO2g4gCount);
            }
            if (dataInterRATHO3g2gCount != 0) {
                json.put("dataInterRATHO_3g2g", dataInterRATHO3g2gCount);
            }
            if (dataInterRATHO3g4gCount != 0) {
                json.put("dataInterRATHO_3g4g", dataInterRATHO3g4gCount);
            }
            if (dataInterRATHO4g2gCount != 0) {
                json.put("dataInterRATHO_4g2g", dataInterRATHO4g2gCount);
            }
            if (dataInterRATHO4g3gCount != 0) {
                json.put("dataInterRATHO_4g3g", dataInterRATHO4g3gCount);
            }
        } catch (Exception ignore) {
        }
        // Both timestamps return to -1 after every write that gets past hasData, so the next valid
        // sample starts handoverStartMillis again.
        handoverStartMillis = -1L;
        lastReportMillis = -1L;
    }

    /**
     * True only when at least one counter is above zero and a fix has been stored. Counts without
     * any fix report nothing.
     */
    @Override
    public boolean hasData() {
        boolean hasCounts = voiceIntraFreqHOGsmCount + voiceIntraFreqHO3gCount + voiceIntraFreqHOLteCount
                + dataIntraFreqHOGsmCount + dataIntraFreqHO3gCount + dataIntraFreqHOLteCount
                + voiceInterFreqHO3gCount + voiceInterFreqHOLteCount + dataInterFreqHO3gCount
                + dataInterFreqHOLteCount + voiceInterRATHO2g3gCount + voiceInterRATHO3g2gCount
                + srvcc4g2gCount + srvcc4g3gCount + dataInterRATHO2g3gCount + dataInterRATHO2g4gCount
                + dataInterRATHO3g2gCount + dataInterRATHO3g4gCount + dataInterRATHO4g2gCount
                + dataInterRATHO4g3gCount > 0;
        return hasCounts && lastLocation != null;
    }

    /**
     * Passes the fix with no phone state, so the worker falls back to PassiveSampler.lastCell.
     */
    @Override
    public void setLocation(Location location) {
        processLocation(location, null);
    }

    /**
     * Entry point for each sample; a null fix is ignored and no state changes. The fix is copied
     * on the caller's thread, while the rule checks run later on the worker thread, so successive
     * calls are processed in order, one at a time.
     */
    public void processLocation(final Location location, final PhoneState phoneState) {
        if (location == null) return;
        // Starts a worker thread on first use, and again after an earlier thread has terminated,
        // for example after release.
        if (workerThread == null || workerThread.getState() == Thread.State.TERMINATED) {
            workerThread = new HandlerThread("MobilityAndHOs");
            workerThread.start();
        }
        // Copies the fix with Location's copy constructor, so later changes to the caller's object
        // do not alter what is reported.
        lastLocation = new Location(location);
        // Each call builds a new Handler, but every Handler is bound to the same looper, so all
        // samples share one queue.
        new Handler(workerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the phone state passed in when there is one, otherwise the shared
                    // PassiveSampler.lastCell. If that is also null, the next line throws and the
                    // catch drops the sample.
                    PhoneState finalPhoneState = phoneState;
                    if (finalPhoneState == null) {
                        finalPhoneState = PassiveSampler.lastCell;
                    }
                // These three fields are overwritten even when the sample then fails the validity
                // check below.
                dataState = finalPhoneState.dataState;
                callState = finalPhoneState.callState;
                networkType = finalPhoneState.networkType;
                // A sample counts only when data state, network type and call state are all known,
                // that is, not MAX_VALUE. Otherwise no counter, timestamp or previous-sample value
                // changes.
                if (dataState != Integer.MAX_VALUE &&
                        networkType != Integer.MAX_VALUE &&
                        callState != Integer.MAX_VALUE) {
                    if (handoverStartMillis == -1) {
                        handoverStartMillis = System.currentTimeMillis();
                    }
                    // PhoneState marks an unknown cell id with MAX_VALUE; here -1 means no cell.
                    servingCellId = finalPhoneState.cellId == Integer.MAX_VALUE ? -1 : finalPhoneState.cellId;
                    channel = finalPhoneState.chNumber;

                    // Voice intra frequency (GSM)
                    if (previousServingCellId != -1
                            && servingCellId != -1
                            && servingCellId != previousServingCellId
                            && callState != 0
                            && dataState != 2
                            && previousNetworkType == networkType) {
                        // Reached for a voice sample (callState not 0, dataState not 2) when both
                        // cell ids are known and differ and the network type is unchanged.
                        // Example: GSM cell 101, then GSM cell 102 with callState 1 and dataState
                        // 0, adds one here.
                        if (SdkUtils.isGsmNetwork(networkType)) {
                            getAndIncrementVoiceIntraFreqHOGsmCount(MobilityHandoverWorker.this);
                        }
                    }


                    // Voice intra frequency (3G)
                    if (previousChannel != Integer.MAX_VALUE
                            && channel != Integer.MAX_VALUE
                            && previousChannel == channel
                            && previousServingCellId != -1
                            && servingCellId != -1
                            && servingCellId != previousServingCellId
                            && callState != 0
                            && dataState != 2
                            && previousNetworkType == networkType) {
                        // The 3G and LTE intra-frequency rules also need the same known channel.
                        // For example, 3G cell 101 on channel 10700 followed by cell 102 on
                        // channel 10700 counts here, while cell 102 on channel 10800 matches the
                        // 3G inter-frequency rule instead.
                        if (SdkUtils.is3gNetwork(networkType)) {
                            getAndIncrementVoiceIntraFreqHO3gCount(MobilityHandoverWorker.this);
                        }
                    }

                    // Voice intra frequency (LTE)
                    if (previousChannel != Integer.MAX_VALUE
                            && channel != Integer.MAX_VALUE
                            && previousChannel == channel
                            && previousServingCellId != -1
                            && servingCellId != -1
                            && servingCellId != previousServingCellId
                            && callState != 0
                            && dataState != 2
                            && previousNetworkType == networkType) {
                        // Same conditions as the 3G rule, applied when the network type is classed
                        // as LTE.
                        if (SdkUtils.isLteNetwork(networkType)) {
                            getAndIncrementVoiceIntraFreqHOLteCount(MobilityHandoverWorker.this);
                        }
                    }

                    // Data intra frequency (GSM)
                    if (previousServingCellId != -1
                            && servingCellId != -1
                            && servingCellId != previousServingCellId
                            && callState == 0
                            && (dataState == 2)
                            && previousNetworkType == networkType) {
                        // Data counterpart of the GSM rule, needing callState 0 and dataState
                        // exactly 2. A sample with callState 0 and any other dataState counts as
                        // neither voice nor data, so it matches no rule.
                        if (SdkUtils.isGsmNetwork(networkType)) {
                            getAndIncrementDataIntraFreqHOGsmCount(MobilityHandoverWorker.this);
                        }
                    }

                    // Data intra frequency (3G)
                    if (previousChannel != Integer.MAX_VALUE
                            && channel != Integer.MAX_VALUE
                            && previousChannel == channel
                            && previousServingCellId != -1
                            && servingCellId != -1
                            && servingCellId != previousServingCellId
                            && callState == 0
                            && (dataState == 2)
                            && previousNetworkType == networkType) {
                        // Same-channel, different-cell check as the voice 3G rule, applied to data
                        // samples.
                        if (SdkUtils.is3gNetwork(networkType)) {
                            getAndIncrementDataIntraFreqHO3gCount(MobilityHandoverWorker.this);
                        }
                    }

                    // Data intra frequency (LTE)
                    if (previousChannel != Integer.MAX_VALUE
                            && channel != Integer.MAX_VALUE
                            && previousChannel == channel
                            && previousServingCellId != -1
                            && servingCellId != -1
                            && servingCellId != previousServingCellId
                            && callState == 0
                            && (dataState == 2)
                            && previousNetworkType == networkType) {
                        if (SdkUtils.isLteNetwork(networkType)) {
                            getAndIncrementDataIntraFreqHOLteCount(MobilityHandoverWorker.this);
                        }
                    }

                    // Voice inter frequency (3G)
                    if (previousChannel != Integer.MAX_VALUE
                            && channel != Integer.MAX_VALUE
                            && previousChannel != channel
                            && callState != 0
                            && dataState != 2
                            && previousNetworkType == networkType) {
                        // Inter-frequency rules ignore cell ids. A known channel that differs from
                        // the previous known channel counts even when the serving cell is
                        // unchanged or unknown.
                        if (SdkUtils.is3gNetwork(networkType)) {
                            getAndIncrementVoiceInterFreqHO3gCount(MobilityHandoverWorker.this);
                        }
                    }

                    // Voice inter frequency (LTE)
                    if (previousChannel != Integer.MAX_VALUE
                            && channel != Integer.MAX_VALUE
                            && previousChannel != channel
                            && callState != 0
                            && dataState != 2
                            && previousNetworkType == networkType) {
                        if (SdkUtils.isLteNetwork(networkType)) {
                            getAndIncrementVoiceInterFreqHOLteCount(MobilityHandoverWorker.this);
                        }
                    }

                    // Data inter frequency (3G)
                    if (previousChannel != Integer.MAX_VALUE
                            && channel != Integer.MAX_VALUE
                            && previousChannel != channel
                            && callState == 0
                            && (dataState == 2)
                            && previousNetworkType == networkType) {
                        // Data counterpart of the 3G inter-frequency rule, needing callState 0 and
                        // dataState 2.
                        if (SdkUtils.is3gNetwork(networkType)) {
                            getAndIncrementDataInterFreqHO3gCount(MobilityHandoverWorker.this);
                        }
                    }

                    // Data inter frequency (LTE)
                    if (previousChannel != Integer.MAX_VALUE
                            && channel != Integer.MAX_VALUE
                            && previousChannel != channel
                            && callState == 0
                            && (dataState == 2)
                            && previousNetworkType == networkType) {
                        if (SdkUtils.isLteNetwork(networkType)) {
                            getAndIncrementDataInterFreqHOLteCount(MobilityHandoverWorker.this);
                        }
                    }

                    // Voice inter RAT 2G -> 3G
                    if (SdkUtils.isGsmNetwork(previousNetworkType)
                            && SdkUtils.is3gNetwork(networkType)
                            && callState != 0
                            && dataState != 2) {
                        // Inter-RAT rules compare only the generation class of the previous and
                        // current network type, with no cell or channel check. previousNetworkType is
                        // replaced on every valid sample, so one transition is counted once.
                        getAndIncrementVoiceInterRATHO2g3gCount(MobilityHandoverWorker.this);
                    }

                    // Voice inter RAT 3G -> 2G
                    if (SdkUtils.isGsmNetwork(networkType)
                            && SdkUtils.is3gNetwork(previousNetworkType)
                            && callState != 0
                            && dataState != 2) {
                        // Counts a voice sample whose network type passes isGsmNetwork after one
                        // that passed is3gNetwork.
                        getAndIncrementVoiceInterRATHO3g2gCount(MobilityHandoverWorker.this);
                    }

                    // SRVCC 4G -> 2G
                    if (SdkUtils.isLteNetwork(previousNetworkType)
                            && SdkUtils.isGsmNetwork(networkType)
                            && callState != 0
                            && dataState != 2) {
                        // The SRVCC rules are the voice cases that leave LTE, under the same voice
                        // conditions as the other voice inter-RAT rules.
                        getAndIncrementSrvcc4g2gCount(MobilityHandoverWorker.this);
                    }

                    // SRVCC 4G -> 3G
                    if (SdkUtils.isLteNetwork(previousNetworkType)
                            && SdkUtils.is3gNetwork(networkType)
                            && callState != 0
                            && dataState != 2) {
                        getAndIncrementSrvcc4g3gCount(MobilityHandoverWorker.this);
                    }

                    // Data inter RAT 2G -> 3G
                    if (SdkUtils.isGsmNetwork(previousNetworkType)
                            && SdkUtils.is3gNetwork(networkType)
                            && callState == 0
                            && dataState == 2) {
                        // Data inter-RAT rules mirror the voice ones but need callState 0 and
                        // dataState 2. Example: an LTE sample followed by a 3G sample with
                        // callState 0 and dataState 2 adds one to dataInterRATHO_4g3g.
                        getAndIncrementDataInterRATHO2g3gCount(MobilityHandoverWorker.this);
                    }

                    // Data inter RAT 2G -> 4G
                    if (SdkUtils.isGsmNetwork(previousNetworkType)
                            && SdkUtils.isLteNetwork(networkType)
                            && callState == 0
                            && dataState == 2) {
                        getAndIncrementDataInterRATHO2g4gCount(MobilityHandoverWorker.this);
                    }

                    // Data inter RAT 3G -> 2G
                    if (SdkUtils.is3gNetwork(previousNetworkType)
                            && SdkUtils.isGsmNetwork(networkType)
                            && callState == 0
                            && dataState == 2) {
                        getAndIncrementDataInterRATHO3g2gCount(MobilityHandoverWorker.this);
                    }

                    // Data inter RAT 3G -> 4G
                    if (SdkUtils.isLteNetwork(networkType)
                            && SdkUtils.is3gNetwork(previousNetworkType)
                            && callState == 0
                            && dataState == 2) {
                        getAndIncrementDataInterRATHO3g4gCount(MobilityHandoverWorker.this);
                    }

                    // Data inter RAT 4G -> 2G
                    if (SdkUtils.isLteNetwork(previousNetworkType)
                            && SdkUtils.isGsmNetwork(networkType)
                            && callState == 0
                            && dataState == 2) {
                        getAndIncrementDataInterRATHO4g2gCount(MobilityHandoverWorker.this);
                    }

                    // Data inter RAT 4G -> 3G
                    if (SdkUtils.isLteNetwork(previousNetworkType)
                            && SdkUtils.is3gNetwork(networkType)
                            && callState == 0
                            && dataState == 2) {
                        getAndIncrementDataInterRATHO4g3gCount(MobilityHandoverWorker.this);
                    }

                    // Remember the current state for the next sample
                    previousNetworkType = networkType;
                    // Channel and cell are remembered only when known, so a gap does not erase the
                    // last known value. For example, channel 1300, then an unknown channel, then
                    // 1850 compares 1850 with 1300. The network type, by contrast, is replaced on
                    // every valid sample.
                    if (channel != Integer.MAX_VALUE) {
                        previousChannel = channel;
                    }
                    if (servingCellId != -1) {
                        previousServingCellId = servingCellId;
                    }
                }
                } catch (Exception ignore) {
                }
            }
        });
    }

    @Override
    public Object getData(int type) {
        // Selects the output form: 0 gives the nonzero-only JSON string, 1 the nonzero-only string
        // map, and 2 the JSON string with all twenty keys. Any other type returns null.
        if (type == 0) {
            return buildJsonString();
        } else if (type == 1) {
            return buildStringMap();
        } else if (type == 2) {
            return buildFullJson();
        }
        return null;
    }

    /**
     * Static accessors give outside code the counters and sample fields. Each getAndIncrement
     * method returns the counter's value from before it adds one, as postfix ++ does.
     */
    public static int getAndIncrementVoiceIntraFreqHO3gCount(MobilityHandoverWorker worker) {
        return worker.voiceIntraFreqHO3gCount++;
    }

    public static int getAndIncrementVoiceIntraFreqHOLteCount(MobilityHandoverWorker worker) {
        return worker.voiceIntraFreqHOLteCount++;
    }

    public static int getAndIncrementDataIntraFreqHOGsmCount(MobilityHandoverWorker worker) {
        return worker.dataIntraFreqHOGsmCount++;
    }

    public static int getAndIncrementDataIntraFreqHO3gCount(MobilityHandoverWorker worker) {
        return worker.dataIntraFreqHO3gCount++;
    }

    public static int getAndIncrementVoiceIntraFreqHOGsmCount(MobilityHandoverWorker worker) {
        return worker.voiceIntraFreqHOGsmCount++;
    }

    public static int getAndIncrementDataIntraFreqHOLteCount(MobilityHandoverWorker worker) {
        return worker.dataIntraFreqHOLteCount++;
    }

    public static int getAndIncrementSrvcc4g2gCount(MobilityHandoverWorker worker) {
        return worker.srvcc4g2gCount++;
    }

    public static int getAndIncrementSrvcc4g3gCount(MobilityHandoverWorker worker) {
        return worker.srvcc4g3gCount++;
    }

    public static int getAndIncrementVoiceInterFreqHO3gCount(MobilityHandoverWorker worker) {
        return worker.voiceInterFreqHO3gCount++;
    }

    public static int getAndIncrementVoiceInterFreqHOLteCount(MobilityHandoverWorker worker) {
        return worker.voiceInterFreqHOLteCount++;
    }

    public static int getAndIncrementDataInterFreqHO3gCount(MobilityHandoverWorker worker) {
        return worker.dataInterFreqHO3gCount++;
    }

    public static int getAndIncrementDataInterFreqHOLteCount(MobilityHandoverWorker worker) {
        return worker.dataInterFreqHOLteCount++;
    }

    public static int getAndIncrementVoiceInterRATHO2g3gCount(MobilityHandoverWorker worker) {
        return worker.voiceInterRATHO2g3gCount++;
    }

    public static int getAndIncrementVoiceInterRATHO3g2gCount(MobilityHandoverWorker worker) {
        return worker.voiceInterRATHO3g2gCount++;
    }

    public static int getAndIncrementDataInterRATHO2g3gCount(MobilityHandoverWorker worker) {
        return worker.dataInterRATHO2g3gCount++;
    }

    public static int getAndIncrementDataInterRATHO2g4gCount(MobilityHandoverWorker worker) {
        return worker.dataInterRATHO2g4gCount++;
    }

    public static int getAndIncrementDataInterRATHO3g2gCount(MobilityHandoverWorker worker) {
        return worker.dataInterRATHO3g2gCount++;
    }

    public static int getAndIncrementDataInterRATHO3g4gCount(MobilityHandoverWorker worker) {
        return worker.dataInterRATHO3g4gCount++;
    }

    public static int getAndIncrementDataInterRATHO4g2gCount(MobilityHandoverWorker worker) {
        return worker.dataInterRATHO4g2gCount++;
    }

    public static int getAndIncrementDataInterRATHO4g3gCount(MobilityHandoverWorker worker) {
        return worker.dataInterRATHO4g3gCount++;
    }

    /**
     * Each setter writes the field assigned in its body and returns the value written. For
     * example, setCurrentRatType writes dataState, setCurrentCellId writes networkType and
     * setTargetCellValue writes callState.
     */
    public static int setCurrentRatType(MobilityHandoverWorker worker, int n) {
        worker.dataState = n;
        return n;
    }

    public static int setCurrentCellId(MobilityHandoverWorker worker, int n) {
        worker.networkType = n;
        return n;
    }

    /**
     * Values written to the current-sample fields are overwritten from PhoneState by the next
     * valid sample. Only the previous-sample setters change what the next sample is compared with.
     */
    public static int setServingCellId(MobilityHandoverWorker worker, int n) {
        worker.servingCellId = n;
        return n;
    }

    public static int setNeighbourCellId(MobilityHandoverWorker worker, int n) {
        worker.channel = n;
        return n;
    }

    /**
     * Writes previousNetworkType, which the next valid sample compares with its own network type
     * for both the same-network rules and the inter-RAT rules.
     */
    public static int setPreviousCellId(MobilityHandoverWorker worker, int n) {
        worker.previousNetworkType = n;
        return n;
    }

    /**
     * Writes previousChannel; Integer.MAX_VALUE blocks every channel-based rule for the next
     * sample.
     */
    public static int setPreviousNeighbourCellId(MobilityHandoverWorker worker, int n) {
        worker.previousChannel = n;
        return n;
    }

    /**
     * Writes previousServingCellId; -1 blocks every cell-change rule for the next sample.
     */
    public static int setPreviousServingCellId(MobilityHandoverWorker worker, int n) {
        worker.previousServingCellId = n;
        return n;
    }

    public static int setTargetCellValue(MobilityHandoverWorker worker, int n) {
        worker.callState = n;
        return n;
    }

    /**
     * Overrides the start time; -1 lets the next valid sample set it again.
     */
    public static long setHandoverStartMillis(MobilityHandoverWorker worker, long millis) {
        worker.handoverStartMillis = millis;
        return millis;
    }

    /**
     * Each getter returns the field named in its body, matching the setters above; for example,
     * getCurrentRatType returns dataState.
     */
    public static int getCurrentRatType(MobilityHandoverWorker worker) {
        return worker.dataState;
    }

    public static int getCurrentCellId(MobilityHandoverWorker worker) {
        return worker.networkType;
    }

    public static int getServingCellId(MobilityHandoverWorker worker) {
        return worker.servingCellId;
    }

    public static int getNeighbourCellId(MobilityHandoverWorker worker) {
        return worker.channel;
    }

    public static int getPreviousCellId(MobilityHandoverWorker worker) {
        return worker.previousNetworkType;
    }

    public static int getPreviousNeighbourCellId(MobilityHandoverWorker worker) {
        return worker.previousChannel;
    }

    public static int getPreviousServingCellId(MobilityHandoverWorker worker) {
        return worker.previousServingCellId;
    }

    public static int getTargetCellValue(MobilityHandoverWorker worker) {
        return worker.callState;
    }

    public static long getHandoverStartMillis(MobilityHandoverWorker worker) {
        return worker.handoverStartMillis;
    }

}
