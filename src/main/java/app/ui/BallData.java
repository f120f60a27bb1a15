package app.ui;

import org.json.JSONObject;

/**
 * The latest ball of an over as the scorer sends it (one element of "match_over_balls"). Absent
 * keys read as 0 or "".
 */
public class BallData {
    private final String ball, outHow, power, impact, velocity, twist;
    private final int isOut, boundary, run, extraRun;

    public BallData(JSONObject json) {
        ball = json.optString("ball");
        isOut = json.optInt("is_out");
        outHow = json.optString("out_how");
        boundary = json.optInt("is_boundary");
        run = json.optInt("run");
        extraRun = json.optInt("extra_run");
        power = json.optString("power");
        impact = json.optString("impact");
        velocity = json.optString("velocity");
        twist = json.optString("twist");
    }

    public String getBall() { return ball; }
    public int getIsOut() { return isOut; }
    public String getOutHow() { return outHow; }
    public int getBoundary() { return boundary; }
    public int getRun() { return run; }
    public int getExtraRun() { return extraRun; }
    public String getPower() { return power; }
    public String getImpact() { return impact; }
    public String getVelocity() { return velocity; }
    public String getTwist() { return twist; }
}
