package com.galmenia.cloudacademyapp.networking.response

/**
 * A permission switch for a company or a user, such as SHOW_LIBRARY.
 */
data class UserAction(
    val action: String = "",
    val active: Boolean? = null,
    val reason: String? = null
)
