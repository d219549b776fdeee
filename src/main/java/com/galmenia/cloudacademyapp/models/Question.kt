package com.galmenia.cloudacademyapp.models

/**
 * A quiz question with its answers. Ids keep the platform's string form.
 */
data class Question(
    val question_id: String? = null,
    val discussion_id: String? = null,
    val text: String? = null,
    val explanation: String? = null,
    val answers: List<Answer> = emptyList(),
    val correct_answers_count: Int = 0,
    val position: Int = 0
)
