/*
 * Tallies how often sampling finds the phone idle, in a call, in a data session, or in both, for
 * the most recent location. setLocation copies the location and posts one task to a dedicated
 * HandlerThread. When both states are known, that task reads PassiveSampler.lastCell and adds one
 * to exactly one of four counters. writeTo and getData expose the non-zero or full tallies; reset
 * clears them, while writeTo clears only the timestamps.
 */
package com.bradania.android.sdk.Workers.callblock;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import org.json.JSONObject;

import com.bradania.android.sdk.location.PassiveLocationTracker;
import com.bradania.android.sdk.telephony.state.PhoneState;

public class PhoneStateWorker implements SignalWorker {
    private Location location = null;
    /**
     * First sample time of the current window, or -1 when there is none; writeTo and reset return
     * it to -1.
     */
    private volatile long startTime = -1;
    private volatile long lastUpdateTime = -1;
    private Context context;
    private HandlerThread handlerThread;

    /**
     * Four mutually exclusive buckets keyed by call activity and data session; each usable sample
     * lands in exactly one.
     */
    private int stateIdle;
    private int stateCall;
    private int stateSession;
    private int stateCallAndSession;

    public PhoneStateWorker(Context context) {
        this.context = context.getApplicationContext();
        this.reset();
    }

    /**
     * Full JSON of all four counters for getData format 2, or null if a put throws.
     */
    private String buildJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("state_idle", stateIdle);
            json.put("state_call", stateCall);
            json.put("state_session", stateSession);
            json.put("state_call_and_session", stateCallAndSession);
        } catch (Exception e) {
            json = null;
        }

        return json != null ? json.toString() : null;
    }

    /**
     * Non-zero counters as decimal strings; an all-zero worker gives an empty map.
     */
    private HashMap<String, Object> buildNonZeroMap() {
        HashMap<String, Object> map = new HashMap<>();
        try {
            if (stateIdle != 0) {
                map.put("state_idle", String.valueOf(stateIdle));
            }
            if (stateCall != 0) {
                map.put("state_call", String.valueOf(stateCall));
            }
            if (stateSession != 0) {
                map.put("state_session", String.valueOf(stateSession));
            }
            if (stateCallAndSession != 0) {
                map.put("state_call_and_session", String.valueOf(stateCallAndSession));
            }
        } catch (Exception ignored) {
        }

        return map;
    }

    private String buildNonZeroJson() {
        JSONObject json = new JSONObject();
        try {
            if (stateIdle != 0) {
                json.put("state_idle", stateIdle);
            }
            if (stateCall != 0) {
                json.put("state_call", stateCall);
            }
            if (stateSession != 0) {
                json.put("state_session", stateSession);
            }
            if (stateCallAndSession != 0) {
                json.put("state_call_and_session", stateCallAndSession);
            }
        } catch (Exception e) {
            json = null;
        }

        return json != null ? json.toString() : null;
    }

    @Override
    public String getName() {
        return "PhoneState";
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void release() {
        if (handlerThread != null)
            handlerThread.quit();
        onRelease();
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void reset() {
        stateIdle = stateCall = stateCallAndSession = stateSession = 0;
        startTime = -1;
        lastUpdateTime = -1;
    }

    @Override
    public void writeTo(JSONObject json, boolean appendLocation) {
        if (!hasData()) {
            return;
        }
        lastUpdateTime = System.currentTimeMillis();
        try {
            if (appendLocation) {
                json.put("Location", PassiveLocationTracker.locationToJson(location));
            }
            if (stateIdle != 0) {
                json.put("state_idle", stateIdle);
            }
            if (stateCall != 0) {
                json.put("state_call", stateCall);
            }
            if (stateSession != 0) {
                json.put("state_session", stateSession);
            }
            if (stateCallAndSession != 0) {
                json.put("state_call_and_session", stateCallAndSession);
            }
        } catch (Exception ignored) {
        }

        startTime = -1;
        lastUpdateTime = -1;
    }

    @Override
    public boolean hasData() {
        // Both a counted sample and a stored location are required.
        int sum = stateIdle + stateCall + stateSession + stateCallAndSession;
        return sum > 0 && location != null;
    }

    @Override
    public void setLocation(final Location location) {
        // Reuses a live thread and replaces one that release has stopped, so samples run one at a
        // time in call order.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("PhoneState");
            handlerThread.start();
        }
        this.location = new Location(location);
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Exceptions, including one from a null lastCell, are swallowed and that sample is
                // dropped.
                try {
                    if (startTime == -1) {
                        startTime = System.currentTimeMillis();
                    }
                    PhoneState state = PassiveSampler.lastCell;
                    // Fall back to the listener-reported values when the primary ones are unset
                    int callState = state.callState;
                    if (callState == Integer.MAX_VALUE) {
                        callState = state.listenerCallState;
                    }
                    int dataState = state.dataState;
                    if (dataState == Integer.MAX_VALUE) {
                        dataState = state.listenerDataConnection;
                    }
                    // A sample counts only when both values are known after the fallbacks;
                    // otherwise nothing is tallied, though startTime was still set.
                    if (callState != Integer.MAX_VALUE && dataState != Integer.MAX_VALUE) {
                        // Any call state other than idle, ringing included, counts as an active
                        // call. Only DATA_CONNECTED counts as a session, so connecting or
                        // suspended data does not. For example a ringing phone with connected data
                        // adds to stateCallAndSession.
                        boolean callActive = callState != TelephonyManager.CALL_STATE_IDLE;
                        boolean sessionActive = dataState == TelephonyManager.DATA_CONNECTED;

                        if (!(callActive) && !(sessionActive))
                            stateIdle++;
                        if (callActive && !(sessionActive))
                            stateCall++;
                        if (!(callActive) && sessionActive)
                            stateSession++;
                        if (callActive && sessionActive)
                            stateCallAndSession++;
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public Object getData(int format) {
        if (format == 0) {
            return buildNonZeroJson();
        } else if (format == 1) {
            return buildNonZeroMap();
        } else if (format == 2) {
            return buildJson();
        } else
            return null;
    }
}
