/*
 * Turns a stream of radio and call-state samples into per-period counters of calls, call time,
 * dropped calls and poor-quality samples, split by GSM, 3G and LTE. Each setLocation call posts
 * one job to a private background thread. That job reads PassiveSampler.lastCell, classifies the
 * signal, updates timers and counters, and then tracks call-state changes on a stack to tell
 * incoming calls from outgoing ones. getData or writeTo read the counters out, and reset clears
 * them, while the timers, the previous-sample fields and the call tracking keep their values
 * across a reset. release quits the thread, and a later setLocation starts a new one.
 */
package com.bradania.android.sdk.Workers.callblock;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Stack;

import org.json.JSONObject;

import com.bradania.android.sdk.location.PassiveLocationTracker;
import com.bradania.android.sdk.telephony.state.Cell;
import com.bradania.android.sdk.utils.SdkUtils;

/**
 * Counts call events and call-quality samples for a period. Each setLocation call takes one sample
 * from PassiveSampler.lastCell on a background thread, and getData or writeTo reports the
 * counts. Call-state tracking is held in static fields, so all instances share it.
 */
public class VoiceTrafficQualityWorker implements SignalWorker {

    /**
     * Application context, used by the worker job for the state-report check and its broadcast.
     */
    private Context context;
    private int mtcNum; // incoming calls
    private int mocNum; // outgoing calls
    private int mtcDur; //incoming
    private int mocDur; //outgoing
    /**
     * Count of state-2 samples taken on LTE.
     */
    private int volteAvailable;
    /**
     * Count of samples taken on LTE in any call state.
     */
    private int campedLteTotal;
    private int cdrNumGsm; // dropped calls
    private int cdrNum3g;
    private int cdrNumLte;
    private int badMosGsm; // bad mos calls
    private int badMos3g;
    private int badMosLte;
    /**
     * Count of samples taken in state 2.
     */
    private int offhookCounter;

    /**
     * Copy of the last location passed to setLocation; reset leaves it in place, and hasData needs
     * it to be non-null.
     */
    private Location location = null;

    /**
     * Time of the first valid sample since the last writeTo or reset, or -1 before one arrives.
     */
    private volatile long startTime = -1;
    private volatile long lastReportTime = -1;
    /**
     * True when the latest sample's service state equals 1; it feeds the out-of-service drop and
     * bad-sample rules in the worker job.
     */
    private volatile boolean outOfServicePending = false;

    /**
     * Signal readings of the latest sample, refilled by every job; Integer.MAX_VALUE means the
     * sample had no such reading.
     */
    private volatile int rsrp = Integer.MAX_VALUE;
    private volatile int rsrq = Integer.MAX_VALUE;
    private volatile int mosScore = Integer.MAX_VALUE;
    private volatile int rssi = Integer.MAX_VALUE;
    private volatile int rscp = Integer.MAX_VALUE;

    /**
     * Run length of consecutive state-2 samples that were bad on any technology or out of service;
     * three in a row start counting bad samples.
     */
    private int consecutiveCount = 0;

    /**
     * Time of the last state-2 sample that confirmed bad signal or out of service on each
     * technology, or -1 once consumed at call end.
     */
    private long gsmLastSeen = -1;
    private long threeGLastSeen = -1;
    private long lteLastSeen = -1;

    /**
     * True when the previous sample was bad on that technology during state 2, so a second bad
     * sample in a row stamps the matching lastSeen time.
     */
    private boolean gsmTimerActive = false;
    private boolean threeGTimerActive = false;
    private boolean lteTimerActive = false;

    /**
     * Time a call ended within 5 s of bad signal on that technology, or Integer.MAX_VALUE when
     * unset; a new call within 30 s of it counts as a drop. Current epoch milliseconds minus
     * Integer.MAX_VALUE is far above 30000, so the unset value never matches.
     */
    private long gsmBadTimer = Integer.MAX_VALUE;
    private long threeGBadTimer = Integer.MAX_VALUE;
    private long lteBadTimer = Integer.MAX_VALUE;

    /**
     * Start of an out-of-service stretch during state 2, for every technology.
     */
    private long outOfServiceStart = Integer.MAX_VALUE;
    /**
     * Time the last call went from state 2 to 0; an out-of-service sample in state 0 within 10 s
     * of it counts as a dropped call.
     */
    private long badCallTimer = Integer.MAX_VALUE;

    /**
     * Last non-zero network type, used when the current sample reports 0.
     */
    private int lastNetworkType = 0;
    /**
     * Network type of the previous sample, or lastNetworkType when that was 0, used to spot a
     * 3G-to-GSM change during a call.
     */
    private int lastTechnology = 0;

    /**
     * Call state of the previous valid sample, shared by all instances; -1 before the first.
     */
    private static int currentState = -1;
    /**
     * Non-zero states entered since the last return to 0, in order; popped at call end to classify
     * the call.
     */
    private static Stack<Integer> stateStack = new Stack<>();

    /**
     * Set when state 1 is followed by state 2, so the call's state-2 samples count toward mtcDur;
     * cleared at call end.
     */
    private static boolean incomingCall = false;

    /**
     * Thread that runs the sample jobs; created on first use and recreated once it has terminated.
     */
    private HandlerThread handlerThread;

    public VoiceTrafficQualityWorker(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }
    

    @Override
    public String getName() {
        return "VoiceTrafficAndQuality";
    }

    /**
     * Zeroes only the counters and signal readings. Location, the timers, consecutiveCount, the
     * previous-sample fields and the shared call tracking keep their values, so a call in progress
     * carries over into the next period.
     */
    @Override
    public void reset() {
        startTime = -1;
        lastReportTime = -1;
        offhookCounter = 0;
        badMosLte = 0;
        badMosGsm = 0;
        cdrNumLte = 0;
        cdrNum3g = 0;
        campedLteTotal = 0;
        cdrNumGsm = 0;
        volteAvailable = 0;
        mocDur = 0;
        mtcDur = 0;
        mocNum = 0;
        mtcNum = 0;
        rscp = Integer.MAX_VALUE;
        rssi = Integer.MAX_VALUE;
        mosScore = Integer.MAX_VALUE;
        rsrq = Integer.MAX_VALUE;
        rsrp = Integer.MAX_VALUE;
        badMos3g = 0;
    }

    /**
     * True only when at least one counter is above zero and a location has been set; writeTo
     * writes nothing otherwise.
     */
    @Override
    public boolean hasData() {
        int sum = mtcNum + mocNum + mtcDur + mocDur + volteAvailable + cdrNumGsm +
                campedLteTotal + cdrNum3g + cdrNumLte + badMosGsm + badMos3g +
                badMosLte + offhookCounter;
        return sum > 0 && location != null;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    /**
     * Stores a copy of the location and posts one sample job. A new Handler is made on each call,
     * but all of them target the same looper, so jobs run one at a time in call order.
     */
    @Override
    public void setLocation(final Location location) {
        // Starts a thread on first use and again after release has let the previous one terminate.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("VoiceTrafficAndQuality");
            handlerThread.start();
        }

        this.location = new Location(location);

        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Any exception ends the job silently, and the counter changes made before it
                // stay.
                try {
                    // Clears the previous sample's readings so that a value missing now is not
                    // carried over.
                    rssi = mosScore = rscp = rsrp = rsrq = Integer.MAX_VALUE;
                    outOfServicePending = PassiveSampler.lastCell.listenerServiceState == 1;

                    // Sends a state broadcast for each out-of-service sample while reporting is
                    // enabled for this context.
                    if (outOfServicePending && SdkUtils.isStateReportEnabled(context)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("state", "PM_OOS");
                        SdkUtils.sendStateBroadcast(context, bundle);
                    }

                    // Takes the first key of each collection in the cell identity as the reading;
                    // without an identity, the raw fields of lastCell are used instead.
                    Cell c = PassiveSampler.lastCell.cellIdentity;
                    if (c != null) {
                        if (c.getGsmCells().size() > 0) rssi = c.getGsmCells().keyAt(0);
                        if (c.getMosScoreValues().size() > 0) mosScore = c.getMosScoreValues().keyAt(0);
                        if (c.getWcdmaCells().size() > 0) rscp = c.getWcdmaCells().keyAt(0);
                        if (c.getLteCells().size() > 0) rsrp = c.getLteCells().keyAt(0);
                        if (c.getRsrqValues().size() > 0) rsrq = c.getRsrqValues().keyAt(0);
                    } else {
                        rssi = PassiveSampler.lastCell.gsmRssi;
                        mosScore = PassiveSampler.lastCell.gsmBer;
                        rscp = PassiveSampler.lastCell.wcdmaRscp;
                        rsrp = PassiveSampler.lastCell.lteRsrp;
                        rsrq = PassiveSampler.lastCell.lteRsrq;

                        // A raw value of 99 is treated as no reading.
                        if (mosScore == 99) mosScore = Integer.MAX_VALUE;
                    }

                    int call_state = PassiveSampler.lastCell.callState;
                    int networkType = PassiveSampler.lastCell.networkType;

                    // A sample without a valid network type or call state leaves every counter and
                    // timer untouched.
                    if (networkType != Integer.MAX_VALUE && call_state != Integer.MAX_VALUE) {
                        // Zero is not remembered, so later rules can fall back to the last known
                        // type.
                        if (networkType != 0) lastNetworkType = networkType;

                        if (startTime == -1) startTime = System.currentTimeMillis();
                        if (call_state == 2) offhookCounter++;

                        // When a call rings or starts within 30 s of a call that ended in bad
                        // signal, the earlier call counts as dropped for that technology, and its
                        // timer is cleared so it counts only once. E.g. lteBadTimer is set at call
                        // end and state 1 arrives 20 s later: 20000 < 30000, so cdrNumLte rises by
                        // one.
                        if (call_state == 2 || call_state == 1) {
                            long interval = System.currentTimeMillis() - gsmBadTimer;
                            if (interval < 30000) {
                                cdrNumGsm++;
                                gsmBadTimer = Integer.MAX_VALUE;
                            }

                            interval = System.currentTimeMillis() - threeGBadTimer;
                            if (interval < 30000) {
                                cdrNum3g++;
                                threeGBadTimer = Integer.MAX_VALUE;
                            }

                            interval = System.currentTimeMillis() - lteBadTimer;
                            if (interval < 30000) {
                                cdrNumLte++;
                                lteBadTimer = Integer.MAX_VALUE;
                            }
                        }

                        // GSM is bad below -95 RSSI or with a quality value above 4. The first bad
                        // state-2 sample on GSM only arms gsmTimerActive, the second in a row
                        // stamps gsmLastSeen, and any other sample disarms it; 3G and LTE below
                        // follow the same pattern.
                        boolean gsm_bad = (rssi != Integer.MAX_VALUE && rssi < -95) || (mosScore != Integer.MAX_VALUE && mosScore > 4);
                        if (gsm_bad && SdkUtils.isGsmNetwork(networkType) && call_state == 2) {
                            if (gsmTimerActive) gsmLastSeen = System.currentTimeMillis();
                            gsmTimerActive = true;
                        } else gsmTimerActive = false;

                        // Being out of service in state 2 stamps the time for the current or last
                        // known type at once, without needing two samples.
                        if (call_state == 2 && outOfServicePending && (SdkUtils.isGsmNetwork(networkType) || SdkUtils.isGsmNetwork(lastNetworkType))) {gsmLastSeen = System.currentTimeMillis();}

                        // 3G is bad below -99 RSCP.
                        boolean three_g_bad = (rscp != Integer.MAX_VALUE && rscp < -99);
                        if (three_g_bad && SdkUtils.is3gNetwork(networkType) && call_state == 2) {
                            if (threeGTimerActive) threeGLastSeen = System.currentTimeMillis();
                            threeGTimerActive = true;
                        } else threeGTimerActive = false;

                        if (call_state == 2 && outOfServicePending && (SdkUtils.is3gNetwork(networkType) || SdkUtils.is3gNetwork(lastNetworkType))) {threeGLastSeen = System.currentTimeMillis();}

                        // LTE is bad below -113 RSRP or below -18 RSRQ.
                        boolean lte_bad = (rsrp != Integer.MAX_VALUE && rsrp < -113) || (rsrq != Integer.MAX_VALUE && rsrq < -18);
                        if (lte_bad && SdkUtils.isLteNetwork(networkType) && call_state == 2) {
                            if (lteTimerActive) lteLastSeen = System.currentTimeMillis();
                            lteTimerActive = true;
                        } else lteTimerActive = false;

                        if (call_state == 2 && outOfServicePending && (SdkUtils.isLteNetwork(networkType) || SdkUtils.isLteNetwork(lastNetworkType))){
                            lteLastSeen = System.currentTimeMillis();
                        }

                        // An out-of-service stretch in state 2 counts one drop per 4 s. The first
                        // sample records the start. The first sample at least 4000 ms later counts
                        // a drop for the first of GSM, 3G or LTE that matches the current or last
                        // type, then restarts the stretch. E.g. out-of-service samples at 0, 2 and
                        // 5 s give one drop at 5 s.
                        if (call_state == 2 && outOfServicePending) {
                            if (outOfServiceStart == Integer.MAX_VALUE) {
                                outOfServiceStart = System.currentTimeMillis();
                            }
                            if ((System.currentTimeMillis() - outOfServiceStart) >= 4000){
                                if (SdkUtils.isGsmNetwork(networkType) || SdkUtils.isGsmNetwork(lastNetworkType)){
                                    cdrNumGsm++;
                                } else if (SdkUtils.is3gNetwork(networkType) || SdkUtils.is3gNetwork(lastNetworkType)){
                                    cdrNum3g++;
                                } else if(SdkUtils.isLteNetwork(networkType) || SdkUtils.isLteNetwork(lastNetworkType)){
                                    cdrNumLte++;
                                }
                                outOfServiceStart = Integer.MAX_VALUE;
                            }
                        } else {
                            outOfServiceStart = Integer.MAX_VALUE;
                        }

                        // badCallTimer is set further down when a call ends, so this only matches
                        // out-of-service idle samples in later jobs up to 10 s after that call.
                        if (call_state == 0 && outOfServicePending && badCallTimer != Integer.MAX_VALUE && System.currentTimeMillis() - badCallTimer <= 10000){
                            if (SdkUtils.isGsmNetwork(networkType) || SdkUtils.isGsmNetwork(lastNetworkType)){
                                cdrNumGsm++;
                            } else if (SdkUtils.is3gNetwork(networkType) || SdkUtils.is3gNetwork(lastNetworkType)){
                                cdrNum3g++;
                            } else if (SdkUtils.isLteNetwork(networkType) || SdkUtils.isLteNetwork(lastNetworkType)){
                                cdrNumLte++;
                            }
                            badCallTimer = Integer.MAX_VALUE;
                        }

                        // At call end, a technology stamped bad within the last 5 s arms its 30-s
                        // timer and clears its stamp; a stamp of -1 never matches, since the
                        // difference is then the whole epoch time.
                        if (call_state == 0){
                            if ((System.currentTimeMillis() - gsmLastSeen) <= 5000){
                                gsmBadTimer = System.currentTimeMillis();
                                gsmLastSeen = -1;
                            }
                            if ((System.currentTimeMillis() - threeGLastSeen) <= 5000){
                                threeGBadTimer = System.currentTimeMillis();
                                threeGLastSeen = -1;
                            }
                            if ((System.currentTimeMillis() - lteLastSeen) <= 5000){
                                lteBadTimer = System.currentTimeMillis();
                                lteLastSeen = -1;
                            }
                        }

                        // Counts state-2 samples in a row that are bad on any technology or out of
                        // service; any other sample resets the run to zero.
                        if (call_state == 2 && (gsm_bad || three_g_bad || lte_bad || outOfServicePending)) consecutiveCount ++;
                        else consecutiveCount = 0;

                        // A state-2 sample on GSM that directly follows a 3G sample counts as a
                        // bad 3G sample.
                        if (call_state == 2 && SdkUtils.isGsmNetwork(networkType) && SdkUtils.is3gNetwork(lastTechnology)) {
                            badMos3g++;
                        }

                        // After three bad samples in a row, or at once when out of service, each
                        // technology that is bad or matches the out-of-service type gains one.
                        // Unlike the drop rules, several technologies may rise on the same sample.
                        if (call_state == 2 && (consecutiveCount >= 3 || outOfServicePending)){
                            if (gsm_bad || (outOfServicePending && (SdkUtils.isGsmNetwork(networkType) || SdkUtils.isGsmNetwork(lastNetworkType)))) badMosGsm ++;
                            if (three_g_bad || (outOfServicePending && (SdkUtils.is3gNetwork(networkType) || SdkUtils.is3gNetwork(lastNetworkType)))) badMos3g ++;
                            if (lte_bad || (outOfServicePending && (SdkUtils.isLteNetwork(networkType) || SdkUtils.isLteNetwork(lastNetworkType)))) badMosLte ++;
                        }

                        if (networkType == TelephonyManager.NETWORK_TYPE_LTE)campedLteTotal++;
                        // A call held on LTE is carried by VoLTE.
                        if (networkType == TelephonyManager.NETWORK_TYPE_LTE && call_state == 2) volteAvailable++;
                        // currentState still holds the previous sample's state here, so this
                        // catches the change from 1 to 2 of an answered incoming call.
                        if (currentState == 1 && call_state == 2) {incomingCall = true;}

                        // Call time is counted in samples, one for each state-2 job.
                        if (call_state == 2) {
                            if (incomingCall) {
                                mtcDur++;
                            } else {
                                mocDur++;
                            }
                        }

                        // Only a change of state is handled. Non-zero states are pushed, and a
                        // return to 0 pops the stack: a top of 2 means a call was held, and a 1
                        // beneath it makes that call incoming. E.g. 1,2,0 holds [1,2] and counts
                        // mtcNum; 2,0 holds [2] and counts mocNum; 1,0 counts nothing.
                        int rilState = call_state;
                        if (getCurrentState() != rilState) {
                            setCurrentState(rilState);

                            if (getCurrentState() == 0) {
                                if (!getStateStack().isEmpty() && getStateStack().pop() == 2) {
                                    if (!getStateStack().isEmpty() && getStateStack().pop() == 1) mtcNum++;
                                    else mocNum++;
                                    badCallTimer = System.currentTimeMillis();
                                }
                                incomingCall = false;
                                getStateStack().clear();
                            } else {getStateStack().push(getCurrentState());}
                        }

                        // Kept for the next sample's 3G-to-GSM check.
                        lastTechnology = (networkType == 0) ? lastNetworkType : networkType;
                    }
                } catch (Exception ignore) {}
            }
        });
    }

    /**
     * Accessors for the static call tracking shared by all instances; setCurrentState returns the
     * value it stored.
     */
    private static int getCurrentState() {return currentState;}
    private static Stack<Integer> getStateStack() {return stateStack;}

    private static int setCurrentState(int currentState) {return VoiceTrafficQualityWorker.currentState = currentState;}

    /**
     * Type 0 gives a JSON string of the non-zero counters, type 1 a map of the non-zero counters
     * as strings, and type 2 a JSON string of all 13 counters including zeros; any other type
     * gives null.
     */
    @Override
    public Object getData(int type) {
        if (type == 0) return toJsonNonZero();
        else if (type == 1) return toMap();
        else if (type == 2) return toJsonNonZeroAll();
        return null;
    }

    /**
     * Hook run by release after the thread is told to quit; it is empty here.
     */
    @Override
    public void onRelease() {

    }

    /**
     * Quitting the looper ends the thread, and queued jobs that have not yet started do not run.
     */
    @Override
    public void release() {
        if (handlerThread != null) handlerThread.quit();
        onRelease();
    }

    /**
     * Writes every counter, zero or not, under the same keys as the other outputs; returns null if
     * a put throws.
     */
    private String toJsonNonZeroAll() {
        JSONObject json = new JSONObject();
        try {
            json.put("MTC_Num", mtcNum);
            json.put("MOC_Num", mocNum);
            json.put("MTC_Dur", mtcDur);
            json.put("MOC_Dur", mocDur);
            json.put("Volte_ava" , volteAvailable);
            json.put("Camped_lte_tot", campedLteTotal);
            json.put("CDr_Num_gsm", cdrNumGsm);
            json.put("CDr_Num_3g", cdrNum3g);
            json.put("CDr_Num_lte", cdrNumLte);
            json.put("BadMos_Num_gsm", badMosGsm);
            json.put("BadMos_Num_3g", badMos3g);
            json.put("BadMos_Num_Lte", badMosLte);
            json.put("OffhookCounter", offhookCounter);

        } catch (Exception e) {
            json = null;
        }

        return json != null ? json.toString() : null;
    }

    /**
     * Uses the same keys but writes only non-zero counters, so a period with no counts gives the
     * string of an empty JSON object.
     */
    private String toJsonNonZero() {
        JSONObject json = new JSONObject();
        try {
            if (mtcNum != 0) json.put("MTC_Num", mtcNum);
            if (mocNum != 0) json.put("MOC_Num", mocNum);
            if (mtcDur != 0) json.put("MTC_Dur", mtcDur);
            if (mocDur != 0) json.put("MOC_Dur", mocDur);
            if (volteAvailable != 0) json.put("Volte_ava" , volteAvailable);
            if (campedLteTotal != 0) json.put("Camped_lte_tot", campedLteTotal);
            if (cdrNumGsm != 0) json.put("CDr_Num_gsm", cdrNumGsm);
            if (cdrNum3g != 0) json.put("CDr_Num_3g", cdrNum3g);
            if (cdrNumLte != 0) json.put("CDr_Num_lte", cdrNumLte);
            if (badMosGsm != 0) json.put("BadMos_Num_gsm", badMosGsm);
            if (badMos3g != 0) json.put("BadMos_Num_3g", badMos3g);
            if (badMosLte != 0) json.put("BadMos_Num_Lte", badMosLte);
            if (offhookCounter != 0) json.put("OffhookCounter", offhookCounter);
        } catch (Exception e) {
            json = null;
        }

        return json != null ? json.toString() : null;
    }

    /**
     * Puts the non-zero counters in as decimal strings; if a put throws, the entries added before
     * it are still returned.
     */
    private HashMap<String, Object> toMap() {
        HashMap<String, Object> params = new HashMap<>();
        try {
            if (mtcNum != 0) params.put("MTC_Num", String.valueOf(mtcNum));
            if (mocNum != 0) params.put("MOC_Num", String.valueOf(mocNum));
            if (mtcDur != 0) params.put("MTC_Dur", String.valueOf(mtcDur));
            if (mocDur != 0) params.put("MOC_Dur", String.valueOf(mocDur));
            if (volteAvailable != 0) params.put("Volte_ava" , String.valueOf(volteAvailable));
            if (campedLteTotal != 0) params.put("Camped_lte_tot", String.valueOf(campedLteTotal));
            if (cdrNumGsm != 0) params.put("CDr_Num_gsm", String.valueOf(cdrNumGsm));
            if (cdrNum3g != 0) params.put("CDr_Num_3g", String.valueOf(cdrNum3g));
            if (cdrNumLte != 0) params.put("CDr_Num_lte", String.valueOf(cdrNumLte));
            if (badMosGsm != 0) params.put("BadMos_Num_gsm", String.valueOf(badMosGsm));
            if (badMos3g != 0) params.put("BadMos_Num_3g", String.valueOf(badMos3g));
            if (badMosLte != 0) params.put("BadMos_Num_Lte", String.valueOf(badMosLte));
            if (offhookCounter != 0) params.put("OffhookCounter", String.valueOf(offhookCounter));
        } catch (Exception ignore) {}

        return params;
    }

    /**
     * Adds the location, when asked, and the non-zero counters to the caller's object, but only
     * when hasData is true. Counters are not cleared here, so they keep growing until reset; only
     * startTime and lastReportTime go back to -1.
     */
    @Override
    public void writeTo(JSONObject json, boolean sendLocation) {
        if (!hasData()) return;

        lastReportTime = System.currentTimeMillis();
        try {
            // If a put throws, the keys after it are skipped and the object keeps what was already
            // added.
            if (sendLocation) json.put("Location", PassiveLocationTracker.locationToJson(location));

            if (mtcNum != 0) json.put("MTC_Num", mtcNum);
            if (mocNum != 0) json.put("MOC_Num", mocNum);
            if (mtcDur != 0) json.put("MTC_Dur", mtcDur);
            if (mocDur != 0) json.put("MOC_Dur", mocDur);
            if (volteAvailable != 0) json.put("Volte_ava" , volteAvailable);
            if (campedLteTotal != 0) json.put("Camped_lte_tot", campedLteTotal);
            if (cdrNumGsm != 0) json.put("CDr_Num_gsm", cdrNumGsm);
            if (cdrNum3g != 0) json.put("CDr_Num_3g", cdrNum3g);
            if (cdrNumLte != 0) json.put("CDr_Num_lte", cdrNumLte);
            if (badMosGsm != 0) json.put("BadMos_Num_gsm", badMosGsm);
            if (badMos3g != 0) json.put("BadMos_Num_3g", badMos3g);
            if (badMosLte != 0) json.put("BadMos_Num_Lte", badMosLte);
            if (offhookCounter != 0) json.put("OffhookCounter", offhookCounter);
        } catch (Exception ignore) {}

        startTime = -1;
        lastReportTime = -1;
    }
}
