package com.galmenia.cloudacademyapp.networking.response

import android.os.Parcel
import android.os.Parcelable

/**
 * The answer to a sign-in or a token refresh: the access token and the refresh token.
 */
data class NewLoginResponse(
    val token: String? = null,
    val refreshToken: String? = null,
    val message: String? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(token)
        dest.writeString(refreshToken)
        dest.writeString(message)
    }

    companion object CREATOR : Parcelable.Creator<NewLoginResponse> {
        override fun createFromParcel(source: Parcel) =
            NewLoginResponse(source.readString(), source.readString(), source.readString())

        override fun newArray(size: Int): Array<NewLoginResponse?> = arrayOfNulls(size)
    }
}
