package com.galmenia.cloudacademyapp.networking.response

/**
 * The app configuration the platform hands out: the lowest supported app version, features
 * and the dashboard's tabs.
 */
data class ConfigurationResponse(
    val minimumVersion: Int? = null,
    val features: Map<String, Boolean>? = null,
    val dashboardTabs: List<String> = listOf("Activity", "Downloads")
)
