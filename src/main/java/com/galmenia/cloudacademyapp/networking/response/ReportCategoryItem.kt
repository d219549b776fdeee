/*
 * Makes a report category Parcelable by hand so it can travel in a Parcel.
 */
package com.galmenia.cloudacademyapp.networking.response

import android.os.Parcel
import android.os.Parcelable

/**
 * A kind of issue a user can report on a question or explanation.
 */
data class ReportCategoryItem(val id: Int = 0, val label: String = "") : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The order of writes must match the reads in createFromParcel.
        dest.writeInt(id)
        dest.writeString(label)
    }

    companion object CREATOR : Parcelable.Creator<ReportCategoryItem> {
        /**
         * Reads in write order, id then label; a null label comes back as an empty string.
         */
        override fun createFromParcel(source: Parcel) = ReportCategoryItem(source.readInt(), source.readString() ?: "")
        override fun newArray(size: Int): Array<ReportCategoryItem?> = arrayOfNulls(size)
    }
}
