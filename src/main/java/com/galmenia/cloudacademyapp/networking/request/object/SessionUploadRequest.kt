package com.galmenia.cloudacademyapp.networking.request.`object`

/**
 * The answers of a quiz session taken (offline or online), sent for grading.
 */
data class SessionUploadRequest(
    val sessionId: Int? = null,
    val answers: Map<Int, List<Int>> = emptyMap()
)
