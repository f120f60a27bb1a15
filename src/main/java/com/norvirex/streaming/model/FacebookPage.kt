/*
 * Holds one page entry with its access token, id and name, read from JSON through Gson and passed
 * between Android components as a Parcelable. isCheck has no JSON key mapping and acts as a local
 * selection flag.
 */
package com.norvirex.streaming.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class FacebookPage() : Parcelable {
    @SerializedName("access_token")
    var accessToken: String? = ""

    @SerializedName("id")
    var id: String? = ""

    @SerializedName("name")
    var name: String? = ""

    var isCheck: Boolean = false

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match the Parcel constructor exactly; isCheck goes as one byte, 1 for
     * true and 0 for false.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accessToken)
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeByte(if (isCheck) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<FacebookPage> {
        override fun createFromParcel(parcel: Parcel): FacebookPage {
            return FacebookPage(parcel)
        }

        override fun newArray(size: Int): Array<FacebookPage?> {
            return arrayOfNulls(size)
        }
    }

    constructor(parcel: Parcel): this() {
        accessToken = parcel.readString()
        id = parcel.readString()
        name = parcel.readString()
        isCheck = parcel.readByte().toInt() != 0
    }

    /**
     * Leaves accessToken as an empty string and isCheck false.
     */
    constructor(name: String, id: String?): this() {
        this.name = name
        this.id = id
    }
}
