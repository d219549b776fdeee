/*
 * Pairs the two feedback ratings with their lowercase wire strings.
 */
package com.galmenia.cloudacademyapp.networking.response.v3

enum class FeedbackRating(val rating: String) {
    POSITIVE("positive"),
    NEGATIVE("negative")
}
