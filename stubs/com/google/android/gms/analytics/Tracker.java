// Stand-in for Google Analytics' Tracker: keeps the hits it is sent in memory.
package com.google.android.gms.analytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {
    public final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();

    /**
     * Only kept in hits; nothing is sent.
     */
    public void send(Map<String, String> hit) {
        hits.add(hit);
    }
}
