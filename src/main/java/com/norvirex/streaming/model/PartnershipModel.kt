/*
 * Holds one partnership between player A and player B of a team in an innings, read from JSON by
 * Gson through the SerializedName keys. It is not Parcelable, and its only constructor takes a
 * JSONObject. An instance built from that constructor gets only playerAName; every other field
 * stays null.
 */
package com.norvirex.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import org.json.JSONObject

class PartnershipModel {

    /**
     * Each field is nullable and starts null, so a key missing from the JSON leaves its field
     * null.
     */
    @field:Expose
    @field:SerializedName("logo")
    var logo: String? = null

    @field:Expose
    @field:SerializedName("player_a_balls")
    var playerABalls: Int? = null

    @field:Expose
    @field:SerializedName("player_a_runs")
    var playerARuns: Int? = null

    @field:Expose
    @field:SerializedName("total_balls")
    var totalBalls: Int? = null

    @field:Expose
    @field:SerializedName("total_runs")
    var totalRuns: Int? = null

    @field:Expose
    @field:SerializedName("player_b_id")
    var playerBId: Int? = null

    @field:Expose
    @field:SerializedName("player_a_name")
    var playerAName: String? = null

    @field:Expose
    @field:SerializedName("team_id")
    var teamId: Int? = null

    @field:Expose
    @field:SerializedName("player_a_score_balls")
    var playerAScoreBalls: Int? = null

    @field:Expose
    @field:SerializedName("player_a_score_runs")
    var playerAScoreRuns: Int? = null

    @field:Expose
    @field:SerializedName("match_id")
    var matchId: Int? = null

    @field:Expose
    @field:SerializedName("profile_a_photo")
    var profileAPhoto: String? = null

    @field:Expose
    @field:SerializedName("profile_b_photo")
    var profileBPhoto: String? = null

    @field:Expose
    @field:SerializedName("inning")
    var inning: Int? = null

    @field:Expose
    @field:SerializedName("team_name")
    var teamName: String? = null

    @field:Expose
    @field:SerializedName("player_b_score_runs")
    var playerBScoreRuns: Int? = null

    @field:Expose
    @field:SerializedName("player_b_balls")
    var playerBBalls: Int? = null

    @field:Expose
    @field:SerializedName("player_a_id")
    var playerAId: Int? = null

    @field:Expose
    @field:SerializedName("player_b_runs")
    var playerBRuns: Int? = null

    @field:Expose
    @field:SerializedName("player_b_score_balls")
    var playerBScoreBalls: Int? = null

    @field:Expose
    @field:SerializedName("player_b_name")
    var playerBName: String? = null

    /**
     * Reads only the "name" key into playerAName. optString gives an empty string when the key is
     * absent, so {} yields playerAName "" and {"name":"X"} yields "X".
     */
    constructor(jsonObject: JSONObject) {
        playerAName = jsonObject.optString("name")
    }
}
