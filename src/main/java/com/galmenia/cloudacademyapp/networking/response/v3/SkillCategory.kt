/*
 * Holds a skill category's title, slug and ordering position as plain data.
 */
package com.galmenia.cloudacademyapp.networking.response.v3

data class SkillCategory(
    val title: String,
    val slug: String,
    val position: Int
)
