package com.galmenia.cloudacademyapp.networking.request.`object`

/**
 * Asks for a new quiz session on a quiz or exam, at a difficulty.
 */
data class SessionCreationRequest(
    val quizConfigId: Int? = null,
    val difficulty: String? = null,
    val learningPathId: Int? = null
)
