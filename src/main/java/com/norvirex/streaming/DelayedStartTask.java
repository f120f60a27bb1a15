/*
 * Deferred step that opens the batting scorecard when its callback's usePrimaryAction is true and
 * the bowling scorecard otherwise, and does nothing once the callback's activity is finishing.
 */
package com.norvirex.streaming;

public class DelayedStartTask implements Runnable {

    public final MatchDetailCallback matchDetailCallback;

    public DelayedStartTask(MatchDetailCallback matchDetailCallback) {
        this.matchDetailCallback  = matchDetailCallback;
    }

    @Override
    public void run() {
        if (matchDetailCallback.activity.isFinishing())
            return;
        if (matchDetailCallback.usePrimaryAction) {
            matchDetailCallback.activity.showBattingScorecard();
        } else {
            matchDetailCallback.activity.showBowlingScorecard();
        }
    }



}
