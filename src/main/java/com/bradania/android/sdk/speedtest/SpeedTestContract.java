/*
 * Interfaces between a latency test and its consumers: a listener told when the test ends, and a
 * read-only view of the finished test's settings, counts, samples and results.
 */
package com.bradania.android.sdk.speedtest;

import com.bradania.android.sdk.speedtest.model.Sample;

import java.util.TreeMap;

public interface SpeedTestContract {
    interface ResultListener {
        void onFinished(boolean error);
    }

    /**
     * A finished latency test's settings and counts.
     */
    interface SpeedTestSource {
        String getType();

        String getCity();

        String getHostName();

        long getStartTime();

        long getEndTime();

        /**
         * These getters return boxed Integers, so a caller unboxing them must handle null.
         */
        Integer getDuration();

        Integer getTimeout();

        Integer getPayloadSize();

        Integer getSleep();

        Integer getErrors();

        Integer getReconnects();

        Integer getUnknownCount();

        Integer getDropCount();

        Sample[] getSamples();

        Integer getOutOfOrderCount();

        /**
         * A TreeMap, so iterating the results follows ascending integer keys.
         */
        TreeMap<Integer, String> getResults();
    }
}
