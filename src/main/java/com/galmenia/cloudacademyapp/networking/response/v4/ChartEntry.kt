package com.galmenia.cloudacademyapp.networking.response.v4

import com.galmenia.cloudacademyapp.profile.ChartDataDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * One point of a skill chart: its date text, its value (a score or a QuizConfigEntry) and its
 * time in epoch seconds.
 */
@JsonDeserialize(using = ChartDataDeserializer::class)
data class ChartEntry(val date: String, val entryData: Any?, val timestampDate: Long)
