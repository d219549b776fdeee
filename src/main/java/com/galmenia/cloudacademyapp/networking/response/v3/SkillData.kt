/*
 * Holds a skill's nullable score, nullable projected score and level string.
 */
package com.galmenia.cloudacademyapp.networking.response.v3

data class SkillData(
    val score: Int?,
    val projected_score: Int?,
    val level: String
)
