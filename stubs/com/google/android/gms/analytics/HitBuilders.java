// Stand-in for Google Analytics' HitBuilders: builds an event hit as a parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public Map<String, String> build() {
            hit.put("&t", "event");
            return new HashMap<>(hit);
        }
    }
}
