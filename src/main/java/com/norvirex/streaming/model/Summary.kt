/*
 * Carries the three display strings of an innings summary (score, over, rr) and is nested inside
 * Inning, which writes it with writeParcelable.
 */
package com.norvirex.streaming.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Summary() : Parcelable {

		@field:Expose
		@field:SerializedName("score")
	var score: String? = null

		@field:Expose
		@field:SerializedName("over")
	var over: String? = null

		@field:Expose
		@field:SerializedName("rr")
	var rr: String? = null

	/**
	 * Reads in the same order writeToParcel writes: score, over, rr. A change to one side must be
	 * mirrored on the other.
	 */
	constructor(parcel: Parcel) : this() {
		score = parcel.readString()
		over = parcel.readString()
		rr = parcel.readString()
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(score)
		parcel.writeString(over)
		parcel.writeString(rr)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<Summary> {
		override fun createFromParcel(parcel: Parcel): Summary {
			return Summary(parcel)
		}

		override fun newArray(size: Int): Array<Summary?> {
			return arrayOfNulls(size)
		}
	}
}
