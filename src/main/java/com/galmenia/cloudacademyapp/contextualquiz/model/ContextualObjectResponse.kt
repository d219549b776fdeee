package com.galmenia.cloudacademyapp.contextualquiz.model

import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID

/**
 * The contextual quiz attached to a piece of content.
 */
data class ContextualObjectResponse(
    val id: Int? = null,
    val title: String? = null,
    val compoundId: CompoundID? = null,
    val questionIds: List<Int> = emptyList()
)
