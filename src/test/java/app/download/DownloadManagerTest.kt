/*
 * Each test signs in to the test API served by LearningApiRule and starts a course download
 * through DownloadManager. It then polls with waitUntil until the stored downloadables, Fetch and
 * the Downloads model reach the expected state. setNetwork and the wifi-only preference hold
 * downloads queued on a cellular network until the test releases them. Files on disk come from
 * each lecture's request pairs, whose second value is a path.
 */
package app.download

import org.junit.Rule
import testing.LearningApiRule
import testing.setNetwork
import testing.waitUntil
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.downloads.model.entity.LectureDownloadable
import com.galmenia.cloudacademyapp.models.enumerations.DownloadStatusType
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The download engine end to end: DownloadManager enqueues a course of the replacement API, Fetch
 * fetches its files from that server, and the Downloads screen's model follows the progress.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    @get:Rule val api = LearningApiRule()
    private val course = Entity(compoundId = CompoundID("201", "course"))
    private val courseTag = "CourseDownloadable_201"
    private lateinit var downloads: DownloadViewModel

    @Before
    fun setUp() {
        // Each test starts with no stored downloadables, so the lookups by tag find only what this
        // test made.
        NetworkService.instance.clearDownloadsCache()
        // blockingFirst waits for the sign-in, so every later request runs as the signed-in user.
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
        downloads = DownloadViewModel(app)
    }

    /** Starts the course download and opens the Downloads list on it. */
    private fun startCourseDownload(): GroupEntityDownloadable {
        // With null as the fourth argument the course is stored under its own tag. A later test
        // passes "101" there and gets LearningPathDownloadable_101 instead.
        DownloadManager.downloadCourse(app, course, false, null, null).subscribe()
        // Enqueueing is asynchronous, so storage is polled until the course record appears before
        // the model loads.
        waitUntil { NetworkService.instance.getDownloadables().blockingFirst().any { it.tag == courseTag } }
        downloads.loadDownloads()
        // single fails the test if the course is listed twice or not at all.
        return downloads.downloads.value!!.single { it.tag == courseTag }
    }

    private fun files(lecture: LectureDownloadable) = lecture.childDownloads.flatMap { it.requests }.map { File(it.second) }

    @Test
    fun courseWithTwoLecturesDownloadsIntoFilesAndEndsDownloaded() {
        val download = startCourseDownload()
        // groupStatus is computed from the lectures, so this waits for the whole course rather
        // than one file.
        waitUntil { download.groupStatus == Status.COMPLETED }

        val lectures = download.childDownloads.map { it as LectureDownloadable }
        // In the API's course 201, lectures 211 and 212 come in this order.
        assertEquals(listOf("211", "212"), lectures.map { it.lectureEntity.compoundId?.entityId })
        lectures.forEach { lecture ->
            assertEquals(DownloadStatusType.DOWNLOADED, lecture.lectureEntity.downloadStatus)
            // video, subtitles and the lecture's own entity file
            assertEquals(4, files(lecture).size)
            // Each file must exist and hold bytes. Its path is the failure message.
            files(lecture).forEach { assertTrue(it.path, it.length() > 0) }
        }
        // 100 means every file of every lecture has been counted as downloaded.
        assertEquals(100, download.groupProgress)
    }

    @Test
    fun pausedDownloadWaitsAndCompletesOnResume() {
        // Held on a cellular network until it is paused, so the pause comes before any byte.
        PreferencesHelper.isWifiOnly = true
        setNetwork(ConnectivityManager.TYPE_MOBILE)
        val download = startCourseDownload()
        download.pause()
        waitUntil { download.groupStatus == Status.PAUSED }

        setNetwork(ConnectivityManager.TYPE_WIFI)
        shadowOf(getMainLooper()).idle()
        // Switching to wifi must not restart a paused download: once the looper drains, it is
        // still PAUSED.
        assertEquals(Status.PAUSED, download.groupStatus)

        // Only an explicit resume lets the paused download run to completion.
        download.resume()
        waitUntil { download.groupStatus == Status.COMPLETED }
    }

    @Test
    fun wifiOnlyDownloadWaitsOnCellularNetwork() {
        PreferencesHelper.isWifiOnly = true
        setNetwork(ConnectivityManager.TYPE_MOBILE)
        val download = startCourseDownload()
        // The message appears once the group is known to be waiting. No 360p video file may exist
        // yet.
        waitUntil { download.associatedMessage != null }

        // Held by the network, not failed: the group stays QUEUED.
        assertEquals(Status.QUEUED, download.groupStatus)
        download.childDownloads.map { it as LectureDownloadable }.forEach { lecture ->
            assertFalse(files(lecture).any { it.name.endsWith("mp4_360p") && it.exists() })
        }

        // Wifi lifts the hold with no further call, and the course completes.
        setNetwork(ConnectivityManager.TYPE_WIFI)
        waitUntil { download.groupStatus == Status.COMPLETED }
    }

    @Test
    fun deletingOneLectureKeepsTheRestOfTheCourse() {
        val download = startCourseDownload()
        waitUntil { download.groupStatus == Status.COMPLETED }
        // Destructuring fails unless the course has at least two lectures.
        val (first, second) = download.childDownloads.map { it as LectureDownloadable }

        // As the course screen removes one lecture: out of the stored course, then out of Fetch.
        NetworkService.instance.deleteChildDownloadable(courseTag, first.tag)
            .subscribe { DownloadManager.deleteRequests(it.allRequestIds) }
        // Fetch removes files asynchronously, so the first lecture's video is polled until it is
        // gone.
        waitUntil { files(first).none { it.exists() && it.name.endsWith("mp4_360p") } }
        shadowOf(getMainLooper()).idle()

        val stored = NetworkService.instance.getDownloadables().blockingFirst().single { it.tag == courseTag }
        // Only the second lecture is left in the stored course, and its files stay on disk.
        assertEquals(listOf(second.tag), stored.childDownloads.map { it.tag })
        files(second).forEach { assertTrue(it.path, it.exists()) }
    }

    @Test
    fun addingACourseAgainToItsLearningPathKeepsTheFinishedFiles() {
        val lpTag = "LearningPathDownloadable_101"
        // With learning path "101" the course is stored one level down, inside
        // LearningPathDownloadable_101.
        DownloadManager.downloadCourse(app, course, false, "101", null).subscribe()
        waitUntil { NetworkService.instance.getDownloadables().blockingFirst().any { it.tag == lpTag } }
        downloads.loadDownloads()
        val download = downloads.downloads.value!!.first { it.tag == lpTag }
        waitUntil { download.groupStatus == Status.COMPLETED }

        // Adding the same course again must leave the finished files in place.
        DownloadManager.downloadCourse(app, course, false, "101", null).subscribe()
        shadowOf(getMainLooper()).idle()

        // Two levels are unwrapped here: path to courses, then course to lectures.
        val files = download.childDownloads.flatMap { (it as GroupEntityDownloadable).childDownloads }
            .map { it as LectureDownloadable }.flatMap { files(it) }
        // video, subtitles and entity file of both lectures
        assertEquals(8, files.size)
        files.forEach { assertTrue(it.path, it.exists()) }
    }

    @Test
    fun downloadingOneOverCellularLeavesTheOthersOnWifi() {
        PreferencesHelper.isWifiOnly = true
        setNetwork(ConnectivityManager.TYPE_MOBILE)
        val chosen = startCourseDownload()
        // A second course, 202, is also held on cellular.
        DownloadManager.downloadCourse(app, Entity(compoundId = CompoundID("202", "course")), false, null, null).subscribe()
        waitUntil { NetworkService.instance.getDownloadables().blockingFirst().size == 2 }
        downloads.loadDownloads()
        val other = downloads.downloads.value!!.single { it.tag == "CourseDownloadable_202" }

        // The card's "download over cellular" answer, for the chosen course only.
        DownloadManager.applyNetworkTypeToDownloads(false, course)
        waitUntil { chosen.groupStatus == Status.COMPLETED }

        // Only the chosen course switches to NetworkType.ALL and completes. Course 202 keeps
        // WIFI_ONLY and stays QUEUED.
        assertEquals(NetworkType.ALL, chosen.networkType)
        assertEquals(NetworkType.WIFI_ONLY, other.networkType)
        assertEquals(Status.QUEUED, other.groupStatus)
    }

    @Test
    fun notificationShowsTheCourseAndItsCancelDeletesTheDownload() {
        PreferencesHelper.isWifiOnly = true
        setNetwork(ConnectivityManager.TYPE_MOBILE)
        startCourseDownload()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The notification is polled under id 201. Its title is the API's title for the course.
        waitUntil { notifications.getNotification(201) != null }
        val notification = notifications.getNotification(201)
        assertEquals("Virtual Machines Explained", notification.extras.getString(Notification.EXTRA_TITLE))

        // Sending the Cancel action's PendingIntent must remove the stored record, every Fetch
        // download and then the notification.
        notification.actions.single { it.title == "Cancel" }.actionIntent.send()
        waitUntil { NetworkService.instance.getDownloadables().blockingFirst().none { it.tag == courseTag } }
        var left: List<Download>? = null
        // getDownloads answers through a callback, so the result is polled rather than read at
        // once.
        DownloadManager.fetchInstance.getDownloads { left = it }
        waitUntil { left?.isEmpty() == true }
        assertEquals(null, notifications.getNotification(201))
    }
}
