package com.galmenia.cloudacademyapp.models

/**
 * A quiz or learning-path session as the platform created it.
 */
data class Session(
    val id: Int? = null,
    val mode: String? = null,
    val entityId: String? = null,
    val entityType: String? = null,
    val questions: List<Question>? = null,
    /** An exam's time limit in seconds. */
    val timeLimit: Int? = null
)
