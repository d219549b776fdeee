/*
 * Holds completion counts per content type, read from JSON keys such as course, exam, quiz and
 * lab.
 */
package com.galmenia.cloudacademyapp.networking.response.v3

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Every count is nullable, so callers must handle null apart from zero.
 */
data class Consumption(
    @JsonProperty("course")
    val completedCourses: Int?,
    @JsonProperty("exam")
    val completedExam: Int?,
    @JsonProperty("quiz")
    val completedQuiz: Int?,
    @JsonProperty("learning_path")
    val completedLPs: Int?,
    @JsonProperty("lab")
    val completedLabs: Int?,
    @JsonProperty("resource")
    val completedResource: Int?
)
