package com.galmenia.cloudacademyapp.networking.response.v3

/**
 * The platform's key for any content: its type slug and its id. Screens hand it on in intents.
 */
data class CompoundID(
    var entityId: String? = null,
    var entityType: String? = null
) : java.io.Serializable
