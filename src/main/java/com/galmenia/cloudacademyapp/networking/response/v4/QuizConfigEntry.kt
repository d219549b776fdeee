/*
 * Quiz config data that ChartDataDeserializer builds from an object-valued y field, with
 * snake_case JSON keys mapped onto these properties.
 */
package com.galmenia.cloudacademyapp.networking.response.v4

import com.fasterxml.jackson.annotation.JsonProperty

class QuizConfigEntry(@JsonProperty("quiz_session_type") val sessionType: String,
                      @JsonProperty("quiz_config_title") val entityTitle: String,
                      @JsonProperty("score_delta") val scoreDelta: Int)
