/*
 * Immutable value of one activity transition; all three fields are final and set only by the
 * constructor, so a record never changes after it is built.
 */
package com.bradania.android.sdk.model;

/**
 * One activity transition as Activity Recognition reports it: activity type, transition type and
 * its elapsed real time in nanoseconds ("at", "tt", "ertn" of the ARE state broadcast).
 */
public class ActivityTransitionRecord {

    public final int activityType;
    public final int transitionType;
    public final long elapsedTime;

    public ActivityTransitionRecord(int activityType, int transitionType, long elapsedTime) {
        this.activityType = activityType;
        this.transitionType = transitionType;
        this.elapsedTime = elapsedTime;
    }
}
