package com.galmenia.cloudacademyapp.networking.response.v4

/**
 * A skill's score line and its extra (quiz events) line, as the profile chart shows them.
 */
data class SkillsResult(val skillTitle: String, val scoreData: ChartLine, val extraData: ChartLine)
