package com.galmenia.cloudacademyapp.networking.response

import com.galmenia.cloudacademyapp.models.ExamArea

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
    val statuses: Map<String, String> = emptyMap(),
    /** An exam's: passed at its pass mark, and each area's score. */
    val passed: Boolean? = null,
    val areas: List<ExamArea>? = null
)
