/*
 * Mutable probe record; the round trip is receivedNanos minus sentNanos whenever receivedNanos is
 * not 0.
 */
package com.bradania.android.sdk.speedtest.model;

/**
 * One TCP echo probe: when it was sent, when its reply came (0 = none) and the reply's size.
 */
public class Sample {
    public long sentMillis;
    public long sentNanos;
    public long receivedNanos;
    public int size;
}
