/*
 * Reduced skill result that Jackson builds through MinifiedUserSkillsDeserializer, which keeps
 * only the first skill's id and score.
 */
package com.galmenia.cloudacademyapp.networking.response.v4

import com.galmenia.cloudacademyapp.profile.MinifiedUserSkillsDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

@JsonDeserialize(using = MinifiedUserSkillsDeserializer::class)
data class MinifiedUserSkills(val skillId: Int, val skillScore: Int?)
