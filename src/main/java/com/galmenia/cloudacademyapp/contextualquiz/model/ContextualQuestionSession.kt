/*
 * Pairs a session status with the question id from the JSON key question_id.
 */
package com.galmenia.cloudacademyapp.contextualquiz.model

import com.fasterxml.jackson.annotation.JsonProperty

data class ContextualQuestionSession(
        @JsonProperty("question_id") val questionId: Int,
        val status: String)
