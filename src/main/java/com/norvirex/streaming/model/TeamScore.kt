/*
 * Bundles one team's id, name, summary text and overs with its list of Inning objects, read from
 * JSON by Gson and passed through Parcels. Unlike Inning, summary here is a plain String.
 */
package com.norvirex.streaming.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class TeamScore() : Parcelable {

	@field:Expose
	@field:SerializedName("innings")
	var innings: List<Inning> = ArrayList()

	@field:Expose
	@field:SerializedName("id")
	var id: Int? = null

	@field:Expose
	@field:SerializedName("name")
	var name: String? = null

	@field:Expose
	@field:SerializedName("summary")
	var summary: String? = null

	@field:Expose
	@field:SerializedName("overs_played")
	var oversPlayed: String? = null

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * innings is written last, element by element through Inning.writeToParcel, so the Parcel
	 * constructor must read it last too.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeValue(id)
		parcel.writeString(name)
		parcel.writeString(summary)
		parcel.writeString(oversPlayed)
		parcel.writeTypedList(innings)
	}

	companion object CREATOR : Parcelable.Creator<TeamScore> {
		override fun createFromParcel(parcel: Parcel): TeamScore {
			return TeamScore(parcel)
		}

		override fun newArray(size: Int): Array<TeamScore?> {
			return arrayOfNulls(size)
		}
	}

	constructor(parcel: Parcel) : this() {
		id = parcel.readValue(Int::class.java.classLoader) as? Int
		name = parcel.readString()
		summary = parcel.readString()
		oversPlayed = parcel.readString()
		// Rebuilds the list through Inning.CREATOR; the result is a new ArrayList.
		innings = parcel.createTypedArrayList(Inning)!!
	}
}
