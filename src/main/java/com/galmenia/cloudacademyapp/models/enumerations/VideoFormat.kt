package com.galmenia.cloudacademyapp.models.enumerations

/**
 * Video qualities in the order stored by the video-quality preference (its ordinal).
 */
enum class VideoFormat(private val quality: String) {
    LOW("360p"),
    MEDIUM("540p"),
    HIGH("720p"),
    FULL_HD("1080p");

    fun value(): String = quality

    companion object {
        /** Unknown values fall back to the first quality. */
        @JvmStatic
        fun fromValue(value: String?): VideoFormat = values().firstOrNull { it.quality == value } ?: LOW
    }
}
