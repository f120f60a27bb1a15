/*
 * Holds a stream theme's JSON fields, mapped by Gson, and lets Android pass it between components
 * as a Parcelable. The Parcel constructor and writeToParcel handle the seven fields in one fixed
 * order: url, name, image, tickerId, isPremium, type, previewImage. A new field therefore needs a
 * read and a write at the same position. CREATOR hands each parcel to that constructor.
 */
package com.norvirex.norvirex.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MobileStreamTheme : Parcelable {


     /**
      * Unlike the other fields, type has no Gson annotations, and it starts at 0 rather than null.
      */
     var type: Int? = 0

    @SerializedName("url")
    @Expose
     var url: String ? = null

    @SerializedName("name")
    @Expose
     var name: String? = null

    @SerializedName("image")
    @Expose
     var image: String? = null

    @SerializedName("ticker_id")
    @Expose
     var tickerId: Int? = null


    @SerializedName("is_premium")
    @Expose
     var isPremium: Int? = null


    @SerializedName("preview_image")
    @Expose
     var previewImage: String? = null


    constructor(`in`: Parcel) {
        url = `in`.readString()
        name = `in`.readString()
        image = `in`.readString()
        // readValue pairs with writeValue, so a null Int written out comes back as null and the
        // safe cast keeps it null.
        tickerId = `in`.readValue(Int::class.java.classLoader) as? Int
        isPremium = `in`.readValue(Int::class.java.classLoader) as? Int
        type = `in`.readValue(Int::class.java.classLoader) as? Int
        previewImage = `in`.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(name)

        parcel.writeString(image)

        parcel.writeValue(tickerId)
        parcel.writeValue(isPremium)
        parcel.writeValue(type)
        parcel.writeString(previewImage)
    }


    companion object CREATOR : Parcelable.Creator<MobileStreamTheme> {


        override fun createFromParcel(parcel: Parcel): MobileStreamTheme {
            return MobileStreamTheme(parcel)
        }


        override fun newArray(size: Int): Array<MobileStreamTheme?> {
            return arrayOfNulls(size)
        }
    }
}
