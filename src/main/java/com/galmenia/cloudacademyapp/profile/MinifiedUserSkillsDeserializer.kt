/*
 * Reads only the first element of data: its id, which defaults to 0, and the value of its first
 * details entry, which is null when absent. For example, data [{id 7, details [{value 42}]}] gives
 * MinifiedUserSkills(7, 42).
 */
package com.galmenia.cloudacademyapp.profile

import com.galmenia.cloudacademyapp.networking.response.v4.MinifiedUserSkills
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class MinifiedUserSkillsDeserializer : JsonDeserializer<MinifiedUserSkills>() {

    override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): MinifiedUserSkills {
        val node: JsonNode? = p?.codec?.readTree(p)
        val data = node?.get("data")?.get(0)
        val skillId = data?.get("id")?.asInt() ?: 0
        val score = data?.get("details")?.get(0)?.get("value")?.asInt()
        return MinifiedUserSkills(skillId, score)
    }
}
