/*
 * Sends one analytics event each time ExoPlayer reports that a viewing started or stopped playing,
 * tagged with the viewing's course, lecture, resolution, speed, url and device.
 */
package videoanalytics

import android.content.Context
import app.core.common.analytics.Analytics
import com.google.android.exoplayer2.analytics.AnalyticsListener

/** What one viewing is tracked with. */
class VideoAnalyticsBundle(
    courseId: String,
    lectureId: String,
    videoResolution: String,
    playbackSpeed: String,
    url: String,
    deviceId: String
) {
    /**
     * Built once per bundle, so every event of a viewing carries the same values.
     */
    val properties: Map<String, String> = mapOf(
        "course_id" to courseId, "lecture_id" to lectureId, "video_resolution" to videoResolution,
        "playback_speed" to playbackSpeed, "url" to url, "device_id" to deviceId
    )
}

/** Tracks the plays and pauses of one viewing. */
class VideoAnalyticsListener(@Suppress("UNUSED_PARAMETER") context: Context, private val bundle: VideoAnalyticsBundle) : AnalyticsListener {
    override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
        // The properties go out as the map's toString text, such as "{course_id=…, lecture_id=…}".
        Analytics.trackEvent("video", if (isPlaying) "play" else "pause", bundle.properties.toString())
    }
}
