package com.galmenia.cloudacademyapp.networking.response.v3

/**
 * The user's interactions with one entity: feedback, bookmark, and the entity's statistics.
 */
data class InteractionResponse(
    val compoundId: CompoundID? = null,
    val feedback: InteractionFeedback? = null,
    val bookmark: Bookmark? = null,
    val statistics: Statistics? = null
)

data class InteractionFeedback(val isPositive: Boolean? = null)

data class Bookmark(val id: Int? = null, val creationDate: String? = null)

data class Statistics(val studentsCount: Int? = null)
