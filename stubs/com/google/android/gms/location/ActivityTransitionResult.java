// Stand-in for Play services' ActivityTransitionResult: events carried in an intent as parallel arrays.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionResult {

    /**
     * Extra keys of this stub; Play services packs the whole result into one extra, so its intents
     * are not read here.
     */
    static final String EXTRA_TYPES = "gms.activity.types";
    static final String EXTRA_TRANSITIONS = "gms.activity.transitions";
    static final String EXTRA_TIMES = "gms.activity.times";

    private final List<ActivityTransitionEvent> events;

    public ActivityTransitionResult(List<ActivityTransitionEvent> events) {
        this.events = events;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPES);
    }

    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] transitions = intent.getIntArrayExtra(EXTRA_TRANSITIONS);
        long[] times = intent.getLongArrayExtra(EXTRA_TIMES);
        List<ActivityTransitionEvent> list = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            list.add(new ActivityTransitionEvent(types[i], transitions[i], times[i]));
        }
        return new ActivityTransitionResult(list);
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return events;
    }
}
