package com.galmenia.cloudacademyapp.models

import android.os.Parcel
import android.os.Parcelable

/**
 * The outcome of a quiz or exam session, handed between the result screens.
 */
data class QuizResultModel(
    val recommendedID: Int? = null,
    val isExam: Boolean = false,
    val correctAnswers: Int = 0,
    val wrongAnswers: Int = 0,
    val skippedAnswers: Int = 0,
    val score: Int = 0,
    val eventContent: String? = null,
    /** An exam's outcome at its pass mark; null for a quiz or an exam not taken yet. */
    val passed: Boolean? = null,
    val areas: List<ExamArea>? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(recommendedID)
        dest.writeInt(if (isExam) 1 else 0)
        dest.writeInt(correctAnswers)
        dest.writeInt(wrongAnswers)
        dest.writeInt(skippedAnswers)
        dest.writeInt(score)
        dest.writeString(eventContent)
        dest.writeValue(passed)
        dest.writeTypedList(areas)
    }

    companion object CREATOR : Parcelable.Creator<QuizResultModel> {
        override fun createFromParcel(source: Parcel) = QuizResultModel(
            source.readValue(Int::class.java.classLoader) as Int?, source.readInt() == 1,
            source.readInt(), source.readInt(), source.readInt(), source.readInt(), source.readString(),
            source.readValue(Boolean::class.java.classLoader) as Boolean?, source.createTypedArrayList(ExamArea)
        )

        override fun newArray(size: Int): Array<QuizResultModel?> = arrayOfNulls(size)
    }
}
