package com.galmenia.cloudacademyapp.networking.response

/**
 * The app configuration the platform hands out: the lowest supported app version and features.
 */
data class ConfigurationResponse(
    val minimumVersion: Int? = null,
    val features: Map<String, Boolean>? = null
)
