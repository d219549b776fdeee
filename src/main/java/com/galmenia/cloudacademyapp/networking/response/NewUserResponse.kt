/*
 * Maps the JSON of the signed-in user, with nested score, company and action records;
 * PreferencesHelper stores it as a JSON string.
 */
package com.galmenia.cloudacademyapp.networking.response

/**
 * The signed-in user ("me").
 */
data class NewUserResponse(
    val id: Int = 0,
    val firstName: String? = null,
    val lastName: String? = null,
    val avatar: String? = null,
    val hasSubscription: Boolean = false,
    val skillOverall: SkillOverall? = null,
    val defaultCompany: Company? = null,
    val userActions: List<UserAction>? = null,
    val caUserSession: String? = null
)

data class SkillOverall(val score: Int? = null, val leaderboard: Int? = null, val level: String? = null)

/**
 * The company's action switches sit beside the user's own userActions list.
 */
data class Company(val account: Account? = null, val actions: List<UserAction>? = null)

data class Account(val name: String? = null)
