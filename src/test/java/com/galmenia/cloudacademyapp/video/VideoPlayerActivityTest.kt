/*
 * Opens VideoPlayerActivity for a course and lecture after signing in against the learning API
 * replacement. It waits until the activity has loaded its entity before reading the ExoPlayer
 * media source it set. The first tests cover the streamed URL, the session sent once playback is
 * ready, playback from a downloaded file, and the locked state for a free user. The choose helper
 * taps an option button, finds the RecyclerView in the latest dialog and clicks the row showing
 * the given text, so the later tests can check quality, speed, subtitle and playlist choices.
 */
package com.galmenia.cloudacademyapp.video

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import app.download.DownloadManager
import app.download.DownloadViewModel
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.tonyodev.fetch2.Status
import com.qa.application.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.LearningApiRule
import testing.texts
import testing.waitUntil
import java.io.File

/** The lecture player: what it plays, what it reports, and what it refuses. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {
    @get:Rule val api = LearningApiRule()

    private fun open(user: String, password: String, courseId: String, lectureId: String, clearDownloads: Boolean = true): VideoPlayerActivity {
        // Downloads are cleared by default so the lecture streams, rather than playing a file the
        // download test left. That test passes false to keep its own file.
        if (clearDownloads) NetworkService.instance.clearDownloadsCache()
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
        // Without a choice, the lecture streams its 360p file from the replacement server's files
        // path.
        assertEquals(Uri.parse("${api.server.baseUrl}files/video/211-360p.mp4"), player.currentMediaSource!!.mediaItem.localConfiguration!!.uri)
        // No viewing session exists before playback starts.
        assertNull(NetworkService.instance.lectureDetail("211", false).blockingFirst().session)

        // ExoPlayer reports the video ready: the viewing is sent as a session
        player.onPlayerStateChanged(true, 3)
        waitUntil { NetworkService.instance.lectureDetail("211", false).blockingFirst().session?.id != null }
    }

    @Test
    fun aDownloadedLectureIsPlayedFromItsFile() {
        NetworkService.instance.clearDownloadsCache()
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
        // The view model is created before the download starts, so that loadDownloads can later
        // list the stored downloadable.
        val downloads = DownloadViewModel(RuntimeEnvironment.getApplication())
        // The result is only subscribed; the test then polls the service until a downloadable
        // tagged for course 201 is stored.
        DownloadManager.downloadCourse(RuntimeEnvironment.getApplication(), Entity(compoundId = CompoundID("201", "course")), false, null, null).subscribe()
        waitUntil { NetworkService.instance.getDownloadables().blockingFirst().any { it.tag == "CourseDownloadable_201" } }
        downloads.loadDownloads()
        val course = downloads.downloads.value!!.single { it.tag == "CourseDownloadable_201" }
        // The group status comes from the fetch2 downloader and reaches COMPLETED once all the
        // course's files are written.
        waitUntil { course.groupStatus == Status.COMPLETED }

        // clearDownloads is false so the completed download survives into the player.
        val activity = open("pro@example.com", "pro-secret-1", "201", "211", clearDownloads = false)
        waitUntil { activity.entity != null }
        val played = activity.binding.fullscreenPlayer.currentMediaSource!!.mediaItem.localConfiguration!!.uri
        // The played URI's path must name a non-empty local file; the URI itself is the failure
        // message.
        assertTrue(played.toString(), File(played.path!!).length() > 0)
    }

    @Test
    fun lectureOfAPaidCourseIsNotPlayedWithoutSubscription() {
        // The free user opens lecture 221 of paid course 202.
        val activity = open("free@example.com", "free-secret-2", "202", "221")
        waitUntil { activity.binding.userErrorDescription.text.isNotEmpty() }
        assertEquals(activity.getString(R.string.video_locked), activity.binding.userErrorDescription.text.toString())
        assertEquals(Color.WHITE, activity.binding.userErrorDescription.currentTextColor)
        assertEquals(View.VISIBLE, activity.binding.errorView.visibility)
        // No media source is set at all, so nothing is loaded for a locked lecture.
        assertNull(activity.binding.fullscreenPlayer.currentMediaSource)
        // The paywall is offered, as elsewhere in the app.
        assertEquals("com.galmenia.cloudacademyapp.activities.PricingActivity", shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** Taps one of the player's option buttons, then the row of the list it opens whose [text] view shows [row]. */
    private fun choose(activity: VideoPlayerActivity, button: Int, text: Int, row: String) {
        activity.binding.fullscreenPlayer.findViewById<View>(button).performClick()
        // The click opens a dialog through posted main-thread work, which must run before the
        // dialog exists.
        shadowOf(getMainLooper()).idle()
        // The dialog's decor view is searched depth-first for its options list.
        val list = list(ShadowDialog.getLatestDialog().window!!.decorView)!!
        // The row's position in texts is used as its child index, so the row must be laid out
        // among the list's children.
        list.getChildAt(list.texts(text).indexOf(row)).performClick()
        // Idling again applies the choice, such as a source reload, before the caller asserts.
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Returns the view itself if it is a RecyclerView. Otherwise it returns the first match found
     * depth-first through children in order, or null if there is none.
     */
    private fun list(view: View): RecyclerView? = view as? RecyclerView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { list(it) }

    /**
     * Waiting for the entity guarantees a media source exists before an option is changed.
     */
    private fun playingFirstLecture() = open("pro@example.com", "pro-secret-1", "201", "211").also { waitUntil { it.entity != null } }

    private fun playing(activity: VideoPlayerActivity) = activity.binding.fullscreenPlayer.currentMediaSource!!.mediaItem.localConfiguration!!.uri

    @Test
    fun anotherQualityReloadsItsSourceAtTheSamePositionAndShowsItsLabel() {
        val activity = playingFirstLecture()
        val player = activity.binding.fullscreenPlayer
        // Seeking to 42 s first shows whether the quality switch keeps the position.
        player.actualPlayer!!.seekTo(42_000)

        choose(activity, R.id.quality, R.id.activity_cavideo_options_item_text, "720p")
        assertEquals(Uri.parse("${api.server.baseUrl}files/video/211-720p.mp4"), playing(activity))
        // The reloaded 720p source resumes at the same 42 000 ms.
        assertEquals(42_000L, player.actualPlayer!!.currentPosition)
        assertEquals("720p", player.findViewById<TextView>(R.id.quality).text.toString())
    }

    @Test
    fun aSpeedChangesThePlayersRate() {
        val activity = playingFirstLecture()
        choose(activity, R.id.playback_rate, R.id.activity_cavideo_options_item_text, "1.5x")
        val player = activity.binding.fullscreenPlayer
        // The chosen row sets ExoPlayer's playback speed and the button's label together.
        assertEquals(1.5f, player.actualPlayer!!.playbackParameters.speed)
        assertEquals("1.5x", player.findViewById<TextView>(R.id.playback_rate).text.toString())
    }

    @Test
    fun aSubtitleLanguageLoadsItsFileWithTheVideo() {
        val activity = playingFirstLecture()
        choose(activity, R.id.subtitle, R.id.activity_cavideo_options_item_text, "Spanish")
        // Choosing a subtitle replaces the plain source with a MergingMediaSource of video and
        // subtitles.
        val merged = activity.binding.fullscreenPlayer.currentMediaSource as MergingMediaSource
        // The private mediaSources array is read by reflection. Destructuring takes its first two
        // sources as the video and the subtitle track.
        val (video, subtitles) = (MergingMediaSource::class.java.getDeclaredField("mediaSources").apply { isAccessible = true }.get(merged) as Array<*>).map { it as MediaSource }
        assertEquals(Uri.parse("${api.server.baseUrl}files/video/211-360p.mp4"), video.mediaItem.localConfiguration!!.uri)
        // The subtitle file is named by lecture id and language code, 211-es for Spanish, and the
        // video keeps its default 360p file.
        assertEquals(Uri.parse("${api.server.baseUrl}files/subtitles/211-es.vtt"), subtitles.mediaItem.localConfiguration!!.subtitleConfigurations.single().uri)
    }

    @Test
    fun aLectureChosenFromTheListIsPlayed() {
        val activity = playingFirstLecture()
        choose(activity, R.id.playlist, R.id.activity_cavideo_options_list_item_title, "Sizing a virtual machine")
        // The switch to lecture 212 loads asynchronously, so the test polls for the entity before
        // reading the source.
        waitUntil { activity.entity?.compoundId?.entityId == "212" }
        assertEquals(Uri.parse("${api.server.baseUrl}files/video/212-360p.mp4"), playing(activity))
    }
}
