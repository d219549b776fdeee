package com.galmenia.cloudacademyapp.networking.response

/**
 * The graded result of an uploaded quiz session.
 */
data class SessionUploadResponse(
    val sessionId: Int? = null,
    val correctAnswers: Int = 0,
    val wrongAnswers: Int = 0,
    val skippedAnswers: Int = 0,
    val score: Int = 0,
    /** CORRECT, WRONG or SKIPPED by question id. */
    val statuses: Map<String, String> = emptyMap()
)
