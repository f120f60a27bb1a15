/*
 * Builds a player from one of two JSON shapes, which fill different fields. The JSON constructor
 * reads the match-award shape: name, photo, pro and endorse flags, plus up to four ScoreInfo
 * lines. The squad fields keep their default 0 there. setSquadData reads the squad shape: name,
 * photo and the captain, keeper, squad and substitute flags. It never touches the score lines or
 * the constructor's title and type. org.json's opt calls give "" or 0 for missing keys, so no read
 * throws.
 */
package com.norvirex.streaming.model;

import org.json.JSONObject;

/**
 * A squad member (setSquadData) or the player of the match (the JSON constructor, with up to four
 * score lines: batting and bowling in the first and second innings).
 */
public class Player {
    private String name, photo, playerName, endorse, title;
    private int isCaptain, isWicketKeeper, isInSquad, isSubstitute, isPlayerPro, isEndorsed, type;
    private boolean isPlayerOfTheMatch;
    private ScoreInfo scoreInfoBat1st, scoreInfoBat2nd, scoreInfoBowl1st, scoreInfoBowl2nd;

    public Player() {
    }

    public Player(JSONObject json, String title, boolean isPlayerOfTheMatch, int type) {
        this.title = title;
        this.isPlayerOfTheMatch = isPlayerOfTheMatch;
        this.type = type;
        // name and playerName always get the same value; here it comes from player_name, while
        // setSquadData reads name instead.
        playerName = name = json.optString("player_name");
        photo = json.optString("profile_photo");
        isPlayerPro = json.optInt("is_player_pro");
        endorse = json.optString("endorse");
        isEndorsed = json.optInt("is_endorsed");
        // A missing or non-object entry gives a null line, so callers must null-check each of the
        // four getters.
        scoreInfoBat1st = ScoreInfo.of(json.optJSONObject("bat_1st"), title);
        scoreInfoBat2nd = ScoreInfo.of(json.optJSONObject("bat_2nd"), title);
        scoreInfoBowl1st = ScoreInfo.of(json.optJSONObject("bowl_1st"), title);
        scoreInfoBowl2nd = ScoreInfo.of(json.optJSONObject("bowl_2nd"), title);
    }

    /**
     * Overwrites name, playerName and photo, even after the JSON constructor has run, and sets the
     * four squad flags.
     */
    public void setSquadData(JSONObject json) {
        playerName = name = json.optString("name");
        photo = json.optString("profile_photo");
        isCaptain = json.optInt("is_captain");
        isWicketKeeper = json.optInt("is_wicket_keeper");
        isInSquad = json.optInt("is_in_squad");
        isSubstitute = json.optInt("is_substitute");
    }

    public String getName() { return name; }
    public String getPlayerName() { return playerName; }
    public String getPhoto() { return photo; }
    public int getIsCaptain() { return isCaptain; }
    public int getIsWicketKeeper() { return isWicketKeeper; }
    public int getIsInSquad() { return isInSquad; }
    /**
     * True only when the flag is exactly 1; 0, 2 or a missing key all read as not a substitute.
     */
    public boolean isSubstitute() { return isSubstitute == 1; }
    public int getIsPlayerPro() { return isPlayerPro; }
    public String getEndorse() { return endorse; }
    public int getIsEndorsed() { return isEndorsed; }
    public int getType() { return type; }
    public ScoreInfo getScoreInfoBat1st() { return scoreInfoBat1st; }
    public ScoreInfo getScoreInfoBat2nd() { return scoreInfoBat2nd; }
    public ScoreInfo getScoreInfoBowl1st() { return scoreInfoBowl1st; }
    public ScoreInfo getScoreInfoBowl2nd() { return scoreInfoBowl2nd; }

    /** One innings' figures; a bowling line leaves bowlOver null when the player did not bowl. */
    public static class ScoreInfo {
        private String matchTitle, teamName, batRun, batFour, batSix, strikeRate, onlyRuns,
                bowlOver, maidenOvers, bowlRun, bowlWicket, bowlEco;

        static ScoreInfo of(JSONObject json, String title) {
            if (json == null) return null;
            ScoreInfo info = new ScoreInfo();
            // A line without its own match_title takes the player's title instead, so every line
            // from the JSON constructor carries a title.
            info.matchTitle = json.optString("match_title", title);
            info.teamName = json.optString("team_name");
            info.batRun = json.optString("bat_run");
            info.batFour = json.optString("bat_four");
            info.batSix = json.optString("bat_six");
            info.strikeRate = json.optString("strike_rate");
            info.onlyRuns = json.optString("only_runs");
            // Unlike the other fields, which fall back to "", a missing bowl_over stays null,
            // which is how a line from a player who did not bowl can be told apart.
            info.bowlOver = json.optString("bowl_over", null);
            info.maidenOvers = json.optString("maiden_overs");
            info.bowlRun = json.optString("bowl_run");
            info.bowlWicket = json.optString("bowl_wicket");
            info.bowlEco = json.optString("bowl_eco");
            return info;
        }

        public String getMatchTitle() { return matchTitle; }
        public String getTeamName() { return teamName; }
        public String getBatRun() { return batRun; }
        public String getBatFour() { return batFour; }
        public String getBatSix() { return batSix; }
        public String getStrikeRate() { return strikeRate; }
        public String getOnlyRuns() { return onlyRuns; }
        public String getBowlOver() { return bowlOver; }
        public String getMaidenOvers() { return maidenOvers; }
        public String getBowlRun() { return bowlRun; }
        public String getBowlWicket() { return bowlWicket; }
        public String getBowlEco() { return bowlEco; }
    }
}
