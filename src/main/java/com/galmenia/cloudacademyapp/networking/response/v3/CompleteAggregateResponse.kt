/*
 * Holds a user's name, public profile id and consumption counts, mapped by Jackson from snake_case
 * JSON keys.
 */
package com.galmenia.cloudacademyapp.networking.response.v3

import com.fasterxml.jackson.annotation.JsonProperty

data class CompleteAggregateResponse(
    @JsonProperty("first_name")
    val firstName: String,
    @JsonProperty("last_name")
    val lastName: String,
    @JsonProperty("public_profile_id")
    val profileId: String,
    val consumption: Consumption
)
