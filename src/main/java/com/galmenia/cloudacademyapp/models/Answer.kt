package com.galmenia.cloudacademyapp.models

/**
 * One answer of a question; isCorrect is known once the answer has been checked, selected while
 * the user has it chosen.
 */
data class Answer(
    val id: Int = 0,
    val text: String? = null,
    val isCorrect: Boolean? = null,
    val selected: Boolean = false
)
