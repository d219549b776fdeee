/*
 * Carries a company's sign-in and return URLs, made Parcelable by hand so they can cross in a
 * Parcel.
 */
package com.galmenia.cloudacademyapp.networking.response

import android.os.Parcel
import android.os.Parcelable

/**
 * A company's sign-in page (request_url) and the address it returns to when done (redirect_url).
 */
data class SSOProviderResponse(val request_url: String? = null, val redirect_url: String? = null) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // request_url is written first, and createFromParcel reads in this order, so swapping
        // these lines would swap the two URLs.
        dest.writeString(request_url)
        dest.writeString(redirect_url)
    }

    companion object CREATOR : Parcelable.Creator<SSOProviderResponse> {
        /**
         * Null URLs survive the round trip, since writeString and readString both allow null.
         */
        override fun createFromParcel(source: Parcel) = SSOProviderResponse(source.readString(), source.readString())
        override fun newArray(size: Int): Array<SSOProviderResponse?> = arrayOfNulls(size)
    }
}
