package com.galmenia.cloudacademyapp.networking.response.v3

/**
 * Whether the user may open a resource (decided by the server from the subscription), where, and
 * what the user must do otherwise (such as "subscribe").
 */
data class ResourcePermission(
    val canAccess: Boolean = false,
    val url: String? = null,
    val actionRequired: String? = null
)
