/*
 * Robolectric tests drive the course screen and CourseViewModel against the learning API served by
 * LearningApiRule, covering lecture listing, playback, progress, downloads and view model cleanup.
 * Most tests first sign in through the NetworkService singleton. They then either open
 * CourseActivity the way the app does, by letting EntityOpener start it from a blank host activity
 * and replaying the recorded intent, or call CourseViewModel directly with a course fetched from
 * the server. Asynchronous outcomes are awaited by polling with waitUntil or by idling the main
 * looper, and stored downloads are read back by tag.
 */
package com.galmenia.cloudacademyapp.course

import android.app.Activity
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.galmenia.cloudacademyapp.downloads.model.entity.CourseDownloadable
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import navigation.EntityOpener
import com.galmenia.cloudacademyapp.video.VideoPlayerActivity
import com.qa.application.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.LearningApiRule
import testing.waitUntil
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The course screen and its view model, against the learning API replacement. */
@RunWith(RobolectricTestRunner::class)
class CourseTest {
    /**
     * Application context handed to every CourseViewModel built here.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Serves the learning API for each test; its server is stopped in one test to make the
     * platform unreachable.
     */
    @get:Rule val api = LearningApiRule()

    /**
     * Empties stored downloads before each test, so a downloadable saved by an earlier test cannot
     * satisfy a stored() check.
     */
    @Before
    fun setUp() = NetworkService.instance.clearDownloadsCache()

    /**
     * Takes the first emission of the downloadables stream, blocking, and returns the one whose
     * tag matches, or null when none does; the tests pass tags of the form
     * CourseDownloadable_<course id>.
     */
    private fun stored(tag: String) = NetworkService.instance.getDownloadables().blockingFirst().firstOrNull { it.tag == tag }

    /**
     * Depth-first walk that collects every lecture title TextView in layout order; a matching view
     * is not searched further, and any other non-group view adds nothing.
     */
    private fun titleViews(view: View): List<TextView> = when {
        view.id == R.id.activity_cavideo_options_list_item_title -> listOf(view as TextView)
        view is ViewGroup -> (0 until view.childCount).flatMap { titleViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Signs in, runs beforeOpening so a test can change schedulers before the screen exists, lets
     * EntityOpener start course 201 from a blank host activity, then builds CourseActivity from
     * the intent the host recorded.
     */
    private fun openCourse(beforeOpening: () -> Unit = {}): CourseActivity {
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
        beforeOpening()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        EntityOpener(host, null).open(Entity(compoundId = CompoundID("201", "course")))
        return Robolectric.buildActivity(CourseActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    /**
     * The qualifiers fix a 411dp by 1000dp mdpi screen, so one dp is one pixel and 1000 is the
     * window's full height; clearing both scheduler handlers puts the real io and main thread
     * schedulers back, so the course answers asynchronously.
     */
    @Test
    @Config(qualifiers = "w411dp-h1000dp-mdpi")
    fun theHeaderLeavesTheTabsAndLecturesTheirRoomAndTheLecturesOfferTheDownload() {
        // The course answers after the screen has made its menu, as on a device.
        val activity = openCourse { RxJavaPlugins.setIoSchedulerHandler(null); RxAndroidPlugins.setMainThreadSchedulerHandler(null) }
        // Two title views means both lectures of course 201 are bound.
        waitUntil { titleViews(activity.window.decorView).size == 2 }
        assertEquals(View.VISIBLE, activity.downloadButton!!.visibility)
        fun height(id: Int) = activity.findViewById<View>(id).height
        // The header must have a height yet leave part of the 1000-pixel window, so the tabs and
        // the pager below it also get more than zero.
        assertTrue(height(R.id.header_layout) in 1 until 1000)
        assertTrue(height(R.id.activity_learning_paths_tabs) > 0)
        assertTrue(height(R.id.learningPathsViewPager) > 0)
    }

    @Test
    fun courseScreenListsTheLecturesOfTheServerAndPlaysOne() {
        val activity = openCourse()
        waitUntil { titleViews(activity.window.decorView).size == 2 }
        val titles = titleViews(activity.window.decorView)
        assertEquals(listOf("What is a virtual machine", "Sizing a virtual machine"), titles.map { it.text.toString() })

        (titles[1].parent as View).performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, player.component!!.className)
        // The course id travels as the parent and the clicked lecture, 212, as the child.
        assertEquals("201", player.getStringExtra("extra-parent-id"))
        assertEquals("212", player.getStringExtra("extra-child-id"))
    }

    @Test
    fun watchingTheLecturesToTheirEndCompletesTheCourseAndItsScreenShowsIt() {
        val activity = openCourse()
        // Both helpers re-read the view tree on each call, because the list is rebuilt when
        // progress changes.
        fun rows() = titleViews(activity.window.decorView).map { it.parent as View }
        fun progress() = rows().map { it.findViewById<ProgressBar>(R.id.activity_cavideo_options_list_item_progressBar).progress }
        // Clicks a row, builds the player from the intent started for a result, waits for its
        // entity, reports two playback state changes in this order to the player, then returns
        // RESULT_CANCELED to the course screen, as when the user leaves the player.
        fun watch(row: Int) {
            rows()[row].performClick()
            val started = shadowOf(activity).nextStartedActivityForResult
            val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, started.intent).setup().get()
            waitUntil { player.entity != null }
            player.binding.fullscreenPlayer.onPlayerStateChanged(true, 3)
            player.binding.fullscreenPlayer.onPlayerStateChanged(true, 4)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        }
        waitUntil { progress() == listOf(0, 0) }
        watch(0)
        waitUntil { progress() == listOf(100, 0) }
        // With one of two lectures finished, the start button offers to resume.
        assertEquals("Resume Course", activity.activityEntityViewPagerBinding.entityStartButton.text.toString())
        watch(1)
        waitUntil { progress() == listOf(100, 100) }
        // With both at 100 the start button is hidden, and the server reports the course as 100.0
        // complete.
        assertEquals(View.GONE, activity.activityEntityViewPagerBinding.entityStartButton.visibility)
        assertEquals(100.0, NetworkService.instance.userEntityDetail("course", "201", true).blockingFirst().progress!!.progressCompleteness)
    }

    /**
     * A single lecture is downloaded first, then the whole course, and both go through the same
     * stored course downloadable.
     */
    @Test
    fun aLectureThenTheWholeCourseAreDownloadedThroughTheViewModel() {
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
        val course = NetworkService.instance.userEntityDetail("course", "201", false).blockingFirst()
        val viewModel = CourseViewModel(app, "CourseDownloadable_201", null)

        // Downloading lecture 211 alone already creates the course downloadable, holding only that
        // lecture as a child.
        viewModel.downloadChildEntity(app, "211", null, course, Bundle(), false, null)
        waitUntil { stored("CourseDownloadable_201") != null }
        assertEquals(listOf("LectureDownloadable_211"), stored("CourseDownloadable_201")!!.childDownloads.map { it.tag })

        // Downloading with children then fills in the other lecture, giving two children.
        viewModel.downloadEntityWithChildren(course, null, app, false, null)
        waitUntil { stored("CourseDownloadable_201")!!.childDownloads.size == 2 }
    }

    /**
     * The free account cannot access course 202, so asking for its download must store nothing.
     */
    @Test
    fun aCourseWithoutAccessIsNotDownloaded() {
        NetworkService.instance.login("free@example.com", "free-secret-2").blockingFirst()
        val course = NetworkService.instance.userEntityDetail("course", "202", false).blockingFirst()
        assertFalse(course.permission!!.canAccess)

        CourseViewModel(app, "CourseDownloadable_202", null).downloadEntityWithChildren(course, null, app, false, null)
        // Idling the main looper lets any posted work run before the absence is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(null, stored("CourseDownloadable_202"))
    }

    /**
     * Removing or cancelling downloads while the server is down must report no error to
     * RxJavaPlugins' global handler, which receives only errors no subscriber handled.
     */
    @Test
    fun removingDownloadsWhileTheCourseCannotBeFetchedRaisesNoUnhandledError() {
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
        val course = NetworkService.instance.userEntityDetail("course", "201", false).blockingFirst()
        val lecture = NetworkService.instance.getLecture("211").blockingFirst().apply { externalID = "201" }
        val viewModel = CourseViewModel(app, "CourseDownloadable_201", null)
        // Dropping cached responses and stopping the server means any fetch of the course now
        // fails.
        NetworkService.instance.cancelAllCache()
        api.server.stop()
        val errors = mutableListOf<Throwable>()
        RxJavaPlugins.setErrorHandler { errors += it }

        viewModel.removeDownload(course, null, null)
        // Its own failure is consumed by the empty error handler, so only unhandled errors reach
        // the list.
        viewModel.cancelLectureDownload(lecture).subscribe({}, {})
        shadowOf(getMainLooper()).idle()
        assertEquals(emptyList<Throwable>(), errors)
    }

    /**
     * A view model cleared through its ViewModelStore must stop following the stored course
     * downloadable.
     */
    @Test
    fun aClearedViewModelFollowsTheStoredDownloadNoLonger() {
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
        val course = NetworkService.instance.userEntityDetail("course", "201", false).blockingFirst()
        // Stores a course downloadable for 201 so there is something to observe.
        NetworkService.instance.saveDownloadable(CourseDownloadable(course, 0)).blockingFirst()
        val io = TestScheduler()
        // Io work is held in a TestScheduler and runs only when triggerActions is called.
        RxJavaPlugins.setIoSchedulerHandler { io }
        val store = ViewModelStore()
        val viewModel = ViewModelProvider(store, CourseViewModel.CourseViewModelFactory(app, "CourseDownloadable_201", null))[CourseViewModel::class.java]

        // two transfers of the course start, then the screen goes
        viewModel.observeDownloadable()
        // A second call starts a second subscription, so clearing must drop both, not just the
        // latest.
        viewModel.observeDownloadable()
        // Clearing the store clears the view model before any queued io work has run.
        store.clear()
        // Running the queued work now must not post a value to the cleared view model's live data.
        io.triggerActions()
        shadowOf(getMainLooper()).idle()
        assertNull(viewModel.getCourseDownloadableLiveData().value)
    }

    /**
     * Two lectures of the same course, saved into path 101 concurrently, must both end up in the
     * path's downloadable.
     */
    @Test
    fun twoLecturesOfACourseInAPathQueuedTogetherAreBothKeptInThePath() {
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
        val course = NetworkService.instance.userEntityDetail("course", "201", false).blockingFirst()
        NetworkService.instance.userEntityDetail("learning_path", "101", false).blockingFirst()
        // The real io scheduler lets the two updates run at the same time.
        RxJavaPlugins.setIoSchedulerHandler(null)
        // The update race is repeated five times, since a single run may happen to order the
        // updates safely.
        repeat(5) {
            val viewModel = CourseViewModel(app, "CourseDownloadable_201", "101")
            // One count per lecture, counted down by each update's callback.
            val answered = CountDownLatch(2)
            course.steps!!.forEach { lecture ->
                viewModel.updateLearningPathEntity("101", CourseDownloadable(course.copy(steps = listOf(lecture)), 0)) { answered.countDown() }
            }
            assertTrue(answered.await(20, TimeUnit.SECONDS))
            // The path holds one course whose children are both lectures; sorting removes the
            // dependence on which update finished first.
            assertEquals(listOf("LectureDownloadable_211", "LectureDownloadable_212"),
                viewModel.getLearningPathDownloadable()!!.childDownloads.single().childDownloads.map { it.tag }.sorted())
        }
    }
}
