/*
 * Describes one innings of a team's score, read from JSON through Gson with an optional nested
 * Summary, and lets it travel in a Parcel. Every number is a nullable Int written with writeValue,
 * so a value missing from the JSON comes back as null after the round trip. TeamScore writes a
 * list of these objects through this writeToParcel and rebuilds them with CREATOR.
 */
package com.norvirex.streaming.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Inning() : Parcelable {

	@field:Expose
	@field:SerializedName("team_id")
	var teamId: Int? = null

	@field:Expose
	@field:SerializedName("inning")
	var inning: Int? = null

	@field:Expose
	@field:SerializedName("inning_start_time")
	var inningStartTime: String? = null

	@field:Expose
	@field:SerializedName("inning_end_time")
	var inningEndTime: String? = null

	@field:Expose
	@field:SerializedName("is_declare")
	var isDeclare: Int? = null

	@field:Expose
	@field:SerializedName("is_forfeited")
	var isForfeited: Int? = null

	@field:Expose
	@field:SerializedName("is_followon")
	var isFollowon: Int? = null

	@field:Expose
	@field:SerializedName("total_run")
	var totalRun: Int? = null

	@field:Expose
	@field:SerializedName("total_wicket")
	var totalWicket: Int? = null

	@field:Expose
	@field:SerializedName("total_extra")
	var totalExtra: Int? = null

	@field:Expose
	@field:SerializedName("overs_played")
	var oversPlayed: String? = null

	@field:Expose
	@field:SerializedName("revised_target")
	var revisedTarget: Int? = null

	@field:Expose
	@field:SerializedName("revised_overs")
	var revisedOvers: Int? = null

	@field:Expose
	@field:SerializedName("penalty_run")
	var penaltyRun: Int? = null

	@field:Expose
	@field:SerializedName("lead_by")
	var leadBy: Int? = null

	@field:Expose
	@field:SerializedName("trail_by")
	var trailBy: Int? = null

	@field:Expose
	@field:SerializedName("summary")
	var summary: Summary? = null

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
	 * one field on either side shifts every later read. The as? cast turns a stored null into null
	 * instead of throwing.
	 */
	constructor(parcel: Parcel) : this() {
		teamId = parcel.readValue(Int::class.java.classLoader) as? Int
		inning = parcel.readValue(Int::class.java.classLoader) as? Int
		inningStartTime = parcel.readString()
		inningEndTime = parcel.readString()
		isDeclare = parcel.readValue(Int::class.java.classLoader) as? Int
		isForfeited = parcel.readValue(Int::class.java.classLoader) as? Int
		isFollowon = parcel.readValue(Int::class.java.classLoader) as? Int
		totalRun = parcel.readValue(Int::class.java.classLoader) as? Int
		totalWicket = parcel.readValue(Int::class.java.classLoader) as? Int
		totalExtra = parcel.readValue(Int::class.java.classLoader) as? Int
		oversPlayed = parcel.readString()
		revisedTarget = parcel.readValue(Int::class.java.classLoader) as? Int
		revisedOvers = parcel.readValue(Int::class.java.classLoader) as? Int
		penaltyRun = parcel.readValue(Int::class.java.classLoader) as? Int
		leadBy = parcel.readValue(Int::class.java.classLoader) as? Int
		trailBy = parcel.readValue(Int::class.java.classLoader) as? Int
		// Uses the Summary class loader so Summary.CREATOR can be found; a null summary written by
		// writeParcelable reads back as null.
		summary = parcel.readParcelable(Summary::class.java.classLoader)
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeValue(teamId)
		parcel.writeValue(inning)
		parcel.writeString(inningStartTime)
		parcel.writeString(inningEndTime)
		parcel.writeValue(isDeclare)
		parcel.writeValue(isForfeited)
		parcel.writeValue(isFollowon)
		parcel.writeValue(totalRun)
		parcel.writeValue(totalWicket)
		parcel.writeValue(totalExtra)
		// oversPlayed is a String, so it goes through writeString rather than writeValue, and the
		// constructor reads it with readString at the same position.
		parcel.writeString(oversPlayed)
		parcel.writeValue(revisedTarget)
		parcel.writeValue(revisedOvers)
		parcel.writeValue(penaltyRun)
		parcel.writeValue(leadBy)
		parcel.writeValue(trailBy)
		parcel.writeParcelable(summary, flags)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<Inning> {
		override fun createFromParcel(parcel: Parcel): Inning {
			return Inning(parcel)
		}

		override fun newArray(size: Int): Array<Inning?> {
			return arrayOfNulls(size)
		}
	}
}
