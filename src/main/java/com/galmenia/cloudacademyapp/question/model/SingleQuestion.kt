package com.galmenia.cloudacademyapp.question.model

/**
 * A question with its explanation, as listed among the user's saved explanations.
 */
data class SingleQuestion(
    val id: Int = 0,
    val text: String? = null,
    val explanationId: Int? = null,
    val explanation: String? = null
)
