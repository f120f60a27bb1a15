package app.ui;

/**
 * One bowler's row of a scorecard, or one fall of wicket (name of the batter out, runs and
 * wicket number at the fall, over).
 */
public class InningsData {
    private int playerId, matchId, teamId, runs, wickets, maidens;
    private String name, overs, balls;

    public int getPlayerId() { return playerId; }
    public void setPlayerId(int playerId) { this.playerId = playerId; }
    public int getMatchId() { return matchId; }
    public void setMatchId(int matchId) { this.matchId = matchId; }
    public int getTeamId() { return teamId; }
    public void setTeamId(int teamId) { this.teamId = teamId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getRuns() { return runs; }
    public void setRuns(int runs) { this.runs = runs; }
    public int getWickets() { return wickets; }
    public void setWickets(int wickets) { this.wickets = wickets; }
    public int getMaidens() { return maidens; }
    public void setMaidens(int maidens) { this.maidens = maidens; }
    public String getOvers() { return overs; }
    public void setOvers(String overs) { this.overs = overs; }
    public String getBalls() { return balls; }
    public void setBalls(String balls) { this.balls = balls; }
}
