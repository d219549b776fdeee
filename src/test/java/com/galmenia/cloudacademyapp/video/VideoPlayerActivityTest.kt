package com.galmenia.cloudacademyapp.video

import android.content.Intent
import android.net.Uri
import android.view.View
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.qa.application.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.LearningApiRule
import testing.waitUntil

/** The lecture player: what it plays, what it reports, and what it refuses. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {
    @get:Rule val api = LearningApiRule()

    private fun open(user: String, password: String, courseId: String, lectureId: String): VideoPlayerActivity {
        NetworkService.instance.clearDownloadsCache()
        NetworkService.instance.login(user, password).blockingFirst()
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity::class.java)
            .putExtra("extra-parent-id", courseId).putExtra("extra-child-id", lectureId).putExtra("entity-type", "course")
        return Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
    }

    @Test
    fun lectureIsPlayedFromItsSourceAndItsViewingReachesTheServer() {
        val activity = open("pro@example.com", "pro-secret-1", "201", "211")
        waitUntil { activity.entity != null }
        val player = activity.binding.fullscreenPlayer
        assertEquals(Uri.parse("${api.server.baseUrl}files/video/211-360p.mp4"), player.currentMediaSource!!.mediaItem.localConfiguration!!.uri)
        assertNull(NetworkService.instance.lectureDetail("211", false).blockingFirst().session)

        // ExoPlayer reports the video ready: the viewing is sent as a session
        player.onPlayerStateChanged(true, 3)
        waitUntil { NetworkService.instance.lectureDetail("211", false).blockingFirst().session?.id != null }
    }

    @Test
    fun lectureOfAPaidCourseIsNotPlayedWithoutSubscription() {
        val activity = open("free@example.com", "free-secret-2", "202", "221")
        waitUntil { activity.binding.userErrorDescription.text.isNotEmpty() }
        assertEquals(activity.getString(R.string.video_locked), activity.binding.userErrorDescription.text.toString())
        assertEquals(View.VISIBLE, activity.binding.errorView.visibility)
        assertNull(activity.binding.fullscreenPlayer.currentMediaSource)
    }
}
