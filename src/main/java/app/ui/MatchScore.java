package app.ui;

/**
 * One batter's row of a scorecard. Runs, balls, fours, sixes and minutes of -1 mean "no figure"
 * (a batter still to bat).
 */
public class MatchScore {
    private int playerId, matchId, teamId, runs, balls, fours, sixes, minutes;
    private String name, howToOut;

    public int getPlayerId() { return playerId; }
    public void setPlayerId(int playerId) { this.playerId = playerId; }
    public int getMatchId() { return matchId; }
    public void setMatchId(int matchId) { this.matchId = matchId; }
    public int getTeamId() { return teamId; }
    public void setTeamId(int teamId) { this.teamId = teamId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getHowToOut() { return howToOut; }
    public void setHowToOut(String howToOut) { this.howToOut = howToOut; }
    public int getRuns() { return runs; }
    public void setRuns(int runs) { this.runs = runs; }
    public int getBalls() { return balls; }
    public void setBalls(int balls) { this.balls = balls; }
    public int getFours() { return fours; }
    public void setFours(int fours) { this.fours = fours; }
    public int getSixes() { return sixes; }
    public void setSixes(int sixes) { this.sixes = sixes; }
    public int getMinutes() { return minutes; }
    public void setMinutes(int minutes) { this.minutes = minutes; }
}
