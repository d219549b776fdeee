package com.galmenia.cloudacademyapp.networking.response.v3

/**
 * A rating the user gave, kept so the screen can show it again.
 */
data class Feedback(
    val entityId: String? = null,
    val sessionId: String? = null,
    val label: String? = null,
    val course: Int? = null,
    val entityType: String? = null
)
