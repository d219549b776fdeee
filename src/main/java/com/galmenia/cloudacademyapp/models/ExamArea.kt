package com.galmenia.cloudacademyapp.models

import android.os.Parcel
import android.os.Parcelable

/** One area (a skill) of an exam: the score it asks for and, once graded, the score reached. */
data class ExamArea(val title: String? = null, val requiredScore: Int = 0, val score: Int? = null) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeInt(requiredScore)
        dest.writeValue(score)
    }

    companion object CREATOR : Parcelable.Creator<ExamArea> {
        override fun createFromParcel(source: Parcel) =
            ExamArea(source.readString(), source.readInt(), source.readValue(Int::class.java.classLoader) as Int?)

        override fun newArray(size: Int): Array<ExamArea?> = arrayOfNulls(size)
    }
}
