/*
 * Picks the header gradient and icon for a kind of content. fromStripeType folds the eleven
 * StripeType constants into seven palettes and maps null to DEFAULT, whose two drawables are both
 * null.
 */
package com.galmenia.cloudacademyapp.models.enumerations

import androidx.annotation.DrawableRes
import com.galmenia.cloudacademyapp.models.StripeType
import com.qa.application.R

/**
 * The header background and icon of a kind of content. DEFAULT has neither.
 */
enum class EntityPalette(@DrawableRes val gradientDrawable: Int?, @DrawableRes private val icon: Int?) {
    LEARNING_PATH(R.drawable.palette_learning_path, R.drawable.ic_lp),
    COURSE(R.drawable.palette_course, R.drawable.ic_course),
    LECTURE(R.drawable.palette_course, R.drawable.ic_lecture_colored),
    LAB(R.drawable.palette_lab, R.drawable.ic_lab),
    QUIZ(R.drawable.palette_quiz, R.drawable.ic_quiz),
    EXAM(R.drawable.palette_exam, R.drawable.ic_exam),
    RESOURCE(R.drawable.palette_resource, R.drawable.ic_resource),
    DEFAULT(null, null);

    /**
     * icon is private, so this getter is its only way out; it returns null for DEFAULT.
     */
    fun getDrawableIcon(): Int? = icon

    companion object {
        @JvmStatic
        fun fromStripeType(type: StripeType?): EntityPalette = when (type) {
            StripeType.LEARNING_PATH -> LEARNING_PATH
            StripeType.COURSE -> COURSE
            StripeType.LECTURE -> LECTURE
            StripeType.LAB, StripeType.LABCHALLENGE, StripeType.LABSTEP -> LAB
            StripeType.QUIZ, StripeType.QUESTION -> QUIZ
            StripeType.EXAM -> EXAM
            StripeType.RESOURCE, StripeType.BLOGPOST -> RESOURCE
            null -> DEFAULT
        }
    }
}
