/*
 * Skill record with its chart detail lines, parsed by UserSkillsDeserializer instead of Jackson's
 * default binding.
 */
package com.galmenia.cloudacademyapp.networking.response.v4

import com.galmenia.cloudacademyapp.profile.UserSkillsDeserializer
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * Every field except details is nullable, so the deserializer may leave any of them null, but it
 * must always supply a details list.
 */
@JsonDeserialize(using = UserSkillsDeserializer::class)
data class UserSkills(@JsonProperty("title") val skillTitle: String?,
                      @JsonProperty("type") val skillType: String?,
                      @JsonProperty("id") val skillId: Int?,
                      @JsonProperty("slug") val skillSlug: String?,
                      val details: List<ChartLine>)
