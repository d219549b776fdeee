/*
 * Holds one skill entry parsed from JSON, mapping children_count and type onto Kotlin property
 * names.
 */
package com.galmenia.cloudacademyapp.networking.response.v3

import com.fasterxml.jackson.annotation.JsonProperty

data class UserSkillStripeEntry(
    val title: String,
    @JsonProperty("children_count")
    val childrenCount: Int,
    @JsonProperty("type")
    val skillType: String,
    val slug: String,
    val position: Int,
    val values: SkillData
)
