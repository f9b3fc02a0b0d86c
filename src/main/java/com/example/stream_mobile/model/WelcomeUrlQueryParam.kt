/*
 * Ten string parameters made Parcelable by hand: writeToParcel and CREATOR both handle the fields
 * by position in declaration order, so the two must always change together.
 */
package com.example.stream_mobile.model

import android.os.Parcel
import android.os.Parcelable

data class WelcomeUrlQueryParam(
    val companyCode: String,
    val username: String,
    val deviceId: String,
    val challenge: String,
    val challengeId: String,
    val email: String,
    val homepageUrl: String,
    val partnerLinkageId: String,
    val tncConsents: String,
    val lang: String
) : Parcelable {
    /**
     * Strings are written without names, so this order is the format; reordering or adding a field
     * needs the same change in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(companyCode)
        parcel.writeString(username)
        parcel.writeString(deviceId)
        parcel.writeString(challenge)
        parcel.writeString(challengeId)
        parcel.writeString(email)
        parcel.writeString(homepageUrl)
        parcel.writeString(partnerLinkageId)
        parcel.writeString(tncConsents)
        parcel.writeString(lang)
    }

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR gives the static field Android looks up to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<WelcomeUrlQueryParam> {
        /**
         * Any null read back becomes an empty string, so the non-null properties are never null.
         */
        override fun createFromParcel(parcel: Parcel): WelcomeUrlQueryParam = WelcomeUrlQueryParam(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: ""
        )

        /**
         * Array slots start as null, hence the nullable element type.
         */
        override fun newArray(size: Int): Array<WelcomeUrlQueryParam?> = arrayOfNulls(size)
    }
}
