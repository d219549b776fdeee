package com.galmenia.cloudacademyapp.networking.response.v3

/**
 * A content session's activity record as the platform returns it.
 */
data class Session(
    val id: Int? = null,
    val entityId: String? = null,
    val entityType: String? = null,
    val progress: Int? = null
)
