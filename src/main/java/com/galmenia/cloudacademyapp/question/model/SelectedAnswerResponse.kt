package com.galmenia.cloudacademyapp.question.model

/**
 * The platform's check of the answers chosen for one question.
 */
data class SelectedAnswerResponse(
    val questionId: Int = 0,
    val isCorrect: Boolean = false,
    val correctAnswers: List<Int> = emptyList(),
    val explanation: String? = null,
    val explanationId: Int? = null,
    val link: String? = null
)
