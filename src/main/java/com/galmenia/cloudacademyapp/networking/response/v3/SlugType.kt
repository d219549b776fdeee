/*
 * Maps each catalogue slug to its StripeType and its drawable icon.
 */
package com.galmenia.cloudacademyapp.networking.response.v3

import androidx.annotation.DrawableRes
import com.galmenia.cloudacademyapp.models.StripeType
import com.qa.application.R

/**
 * The catalogue's slugs of the content kinds, with their type and icon.
 */
enum class SlugType(val slug: String, val type: StripeType, @DrawableRes val icon: Int) {
    LEARNING_PATH("learning-paths", StripeType.LEARNING_PATH, R.drawable.ic_lp),
    COURSE("courses", StripeType.COURSE, R.drawable.ic_course),
    LECTURE("lectures", StripeType.LECTURE, R.drawable.ic_lecture_colored),
    LAB("hands-on-labs", StripeType.LAB, R.drawable.ic_lab),
    /**
     * Shares StripeType.LAB and the icon with hands-on-labs, so two slugs map to one type, and a
     * lookup by type alone cannot tell them apart.
     */
    LABPLAYGROUND("lab-playgrounds", StripeType.LAB, R.drawable.ic_lab),
    LABCHALLENGE("lab-challenges", StripeType.LABCHALLENGE, R.drawable.ic_lab_challenge_colored),
    QUIZ("quizzes", StripeType.QUIZ, R.drawable.ic_quiz),
    EXAM("exams", StripeType.EXAM, R.drawable.ic_exam),
    RESOURCE("resources", StripeType.RESOURCE, R.drawable.ic_resource)
}
