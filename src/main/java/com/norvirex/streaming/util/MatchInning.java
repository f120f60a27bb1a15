/*
 * Parses one inning JSON object eagerly in the constructor into final fields, taking the counts
 * and overs from the object and the score text from its nested summary. Missing keys fall back to
 * the optInt and optString defaults instead of throwing. The team names and current inning are
 * kept apart from parsing: they are mutable and are filled in afterwards through setters.
 */
package com.norvirex.streaming.util;

import org.json.JSONObject;

/**
 * One inning of a team read from a scorecard's "innings" array: number, runs, wickets, overs and
 * its "summary" object (score, over, ball, rr).
 */
public class MatchInning {
    private final int inning;
    private final int totalRun;
    private final int totalWickets;
    private final String oversPlayed;
    private final String score;
    private final String over;
    private final String ball;
    private final String currentRunRate;
    /**
     * Set only through its setter after construction, and null until then.
     */
    private String teamAName;
    private String teamBName;
    /**
     * 0 until setCurrentInning is called.
     */
    private int currentInning;

    public MatchInning(JSONObject inningObject) {
        // optInt yields 0 for a missing or non-numeric key, so an incomplete inning reads as 0
        // runs and 0 wickets.
        inning = inningObject.optInt("inning");
        totalRun = inningObject.optInt("total_run");
        // The key is singular ("total_wicket") even though the field is plural.
        totalWickets = inningObject.optInt("total_wicket");
        oversPlayed = inningObject.optString("overs_played");
        JSONObject summary = inningObject.optJSONObject("summary");
        // A missing or non-object summary is replaced by an empty object, so the four reads below
        // take their defaults instead of failing on null.
        if (summary == null) summary = new JSONObject();
        score = summary.optString("score");
        over = summary.optString("over");
        ball = summary.optString("ball");
        // The run rate is kept as the raw string under "rr"; it is not parsed as a number.
        currentRunRate = summary.optString("rr");
    }

    public int getInning() {
        return inning;
    }

    public int getTotalRun() {
        return totalRun;
    }

    public int getTotalWickets() {
        return totalWickets;
    }

    public String getOversPlayed() {
        return oversPlayed;
    }

    public String getScore() {
        return score;
    }

    public String getOver() {
        return over;
    }

    public String getBall() {
        return ball;
    }

    public String getCurrentRunRate() {
        return currentRunRate;
    }

    public void setTeamAName(String teamAName) {
        this.teamAName = teamAName;
    }

    public void setTeamBName(String teamBName) {
        this.teamBName = teamBName;
    }

    public void setCurrentInning(int currentInning) {
        this.currentInning = currentInning;
    }
}
