/*
 * Gson maps a scorecard response onto these properties; the @field: use-site targets put Expose
 * and SerializedName on the backing fields, which Gson reads by reflection.
 */
package com.norvirex.streaming.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The scorecard of scorecard/get-upcoming-scorecard: the inning being played and both teams'
 * innings with their summaries.
 */
class UpcomingMatchDetail {

	@field:Expose
	@field:SerializedName("current_inning")
	var currentInning: Int? = null

	@field:Expose
	@field:SerializedName("team_a")
	var teamAScore: TeamScore = TeamScore()

	@field:Expose
	@field:SerializedName("team_b")
	var teamBScore: TeamScore = TeamScore()
}
