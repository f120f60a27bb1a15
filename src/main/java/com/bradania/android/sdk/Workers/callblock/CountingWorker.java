/*
 * Tallies string keys once per location update on a worker thread of its own, for the subclasses
 * that pick the keys. setLocation keeps a copy of the fix, makes sure a HandlerThread named after
 * the worker is alive, and posts a call to the subclass's count with the shared last cell reading;
 * count then calls add. The counts map is locked on itself, because add runs on the worker thread
 * while hasData, reset, getData and writeTo are called from other threads. reset clears the counts
 * but keeps the location, and after release a later setLocation starts a fresh thread.
 */
package com.bradania.android.sdk.Workers.callblock;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.bradania.android.sdk.location.PassiveLocationTracker;
import com.bradania.android.sdk.telephony.state.PhoneState;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the small modules that count, once per location tick, named states of the last cell
 * reading (PassiveSampler.lastCell) on their own thread, in the way of the other workers.
 */
abstract class CountingWorker implements SignalWorker {

    protected final Context context;
    private final String name;
    /**
     * LinkedHashMap keeps keys in the order they were first seen, so getData's JSON and writeTo
     * emit them in that order.
     */
    private final Map<String, Integer> counts = new LinkedHashMap<>();
    private Location location = null;
    private HandlerThread handlerThread;

    CountingWorker(Context context, String name) {
        this.context = context.getApplicationContext();
        this.name = name;
    }

    /** Counts one sample of the given reading through {@link #add}. */
    abstract void count(PhoneState state);

    void add(String key) {
        synchronized (counts) {
            // A key seen for the first time gets 1 and each later sighting adds 1, so two data-on
            // samples give {"Service_DataOn": 2}.
            Integer n = counts.get(key);
            counts.put(key, n == null ? 1 : n + 1);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasData() {
        synchronized (counts) {
            // Both a count and a location are needed, so a worker that has just been reset, or
            // never given a location, reports no data and writeTo writes nothing.
            return !counts.isEmpty() && location != null;
        }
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
    public void onRelease() {
    }

    @Override
    public void reset() {
        synchronized (counts) {
            counts.clear();
        }
    }

    @Override
    public Object getData(int format) {
        synchronized (counts) {
            // Format 1 gives a map whose counts are text, so a count of 3 becomes "3"; formats 0
            // and 2 give the same JSON text with numeric counts; any other format gives null.
            if (format == 1) {
                HashMap<String, Object> map = new HashMap<>();
                for (Map.Entry<String, Integer> e : counts.entrySet()) {
                    map.put(e.getKey(), String.valueOf(e.getValue()));
                }
                return map;
            }
            return (format == 0 || format == 2) ? new JSONObject(counts).toString() : null;
        }
    }

    @Override
    public void setLocation(Location location) {
        // A thread quit by release ends up TERMINATED and cannot be started again, so a new one is
        // made in its place.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread(name);
            handlerThread.start();
        }
        // Kept as a copy, so later changes to the caller's Location object do not alter the stored
        // fix.
        this.location = new Location(location);
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Any exception from count is dropped, including one caused by a null reading, so
                // one bad sample costs only that sample.
                try {
                    count(PassiveSampler.lastCell);
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public void writeTo(JSONObject json, boolean writeLocation) {
        if (!hasData()) {
            return;
        }
        try {
            // The location is written only on request; the counts are always written as numbers
            // under their own keys, next to it.
            if (writeLocation) {
                json.put("Location", PassiveLocationTracker.locationToJson(location));
            }
            synchronized (counts) {
                for (Map.Entry<String, Integer> e : counts.entrySet()) {
                    json.put(e.getKey(), e.getValue());
                }
            }
        } catch (Exception ignored) {
        }
    }
}
