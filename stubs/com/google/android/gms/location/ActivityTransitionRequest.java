// Stand-in for Play services' ActivityTransitionRequest.
package com.google.android.gms.location;

import java.util.List;

public class ActivityTransitionRequest {

    private final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        this.transitions = transitions;
    }

    public List<ActivityTransition> getActivityTransitions() {
        return transitions;
    }
}
