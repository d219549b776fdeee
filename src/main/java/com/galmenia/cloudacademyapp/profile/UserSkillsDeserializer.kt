/*
 * Converts a JSON response into a UserSkills object using only the first element of its "data"
 * array. That element's "details" array is cut down to its first and last chart points, and absent
 * fields become null.
 */
package com.galmenia.cloudacademyapp.profile

import com.galmenia.cloudacademyapp.networking.response.v4.ChartLine
import com.galmenia.cloudacademyapp.networking.response.v4.UserSkills
import com.galmenia.cloudacademyapp.util.JsonUtils
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class UserSkillsDeserializer : JsonDeserializer<UserSkills>() {

    /**
     * Example: five detail points keep entries 0 and 4, and a single point appears twice. A
     * missing or empty array gives an empty list, and a null parser gives all-null fields. A
     * detail entry that JsonUtils.fromJson turns into null throws at the !!.
     */
    override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): UserSkills {
        // Retrieve json graph in a tree structure
        val node = p?.codec?.readTree<JsonNode>(p)

        // Retrieve data node
        val data = node?.get("data")
        // Retrieve first node of list data
        val firstData = data?.get(0)

        // Create a new list with first and last node for details
        val details = firstData?.get("details")?.takeIf { it.size() > 0 }?.let { nonNullDetail ->
            mutableListOf(
                    JsonUtils.fromJson(nonNullDetail.get(0).toString(), ChartLine::class.java)!!,
                    JsonUtils.fromJson(nonNullDetail.get(nonNullDetail.size() - 1).toString(), ChartLine::class.java)!!
            )
        } ?: emptyList()
        val title = firstData?.get("title")?.asText()
        val type = firstData?.get("type")?.asText()
        val slug = firstData?.get("slug")?.asText()
        // asInt gives 0 when "id" is present but not numeric, and gives null only when the key is
        // absent.
        val id = firstData?.get("id")?.asInt()

        // Build the Object
        return UserSkills(
            skillTitle = title,
            skillType = type,
            skillId = id,
            skillSlug = slug,
            details = details.toList()
        )
    }
}
