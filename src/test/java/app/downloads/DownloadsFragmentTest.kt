/*
 * Each test starts with course 201 stored but held on a cellular network. It opens
 * DownloadsFragment in a Robolectric activity and drives the cards: deleting, the pause and resume
 * button shown only for courses, the prompt to download over cellular, and how quiz work in
 * WorkManager sets a stored quiz's status. Cards are found by laying out the RecyclerView by hand
 * and polling until a card with the wanted title is bound.
 */
package app.downloads

import org.junit.Rule
import testing.LearningApiRule
import testing.setNetwork
import testing.waitUntil
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.download.DownloadManager
import app.downloads.ui2.DownloadsFragment
import com.galmenia.cloudacademyapp.downloads.model.entity.QuizDownloadable
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.synchronizer.workers.QuizDownloadWorker
import com.qa.application.R
import com.tonyodev.fetch2.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

/** The Downloads tab on its own, over downloads that DownloadManager makes from the replacement API. */
@RunWith(RobolectricTestRunner::class)
class DownloadsFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    @get:Rule val api = LearningApiRule()
    private val courseTag = "CourseDownloadable_201"

    @Before
    fun setUp() {
        // Stored downloadables from earlier tests would add cards and break the single() checks
        // below.
        NetworkService.instance.clearDownloadsCache()
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
        // Held on a cellular network, so the screen opens before the course's files come in.
        PreferencesHelper.isWifiOnly = true
        setNetwork(ConnectivityManager.TYPE_MOBILE)
        DownloadManager.downloadCourse(app, Entity(compoundId = CompoundID("201", "course")), false, null, null).subscribe()
        // The course record must be stored before any test opens the screen, so it is always
        // listed.
        waitUntil { stored().any { it.tag == courseTag } }
    }

    private fun stored() = NetworkService.instance.getDownloadables().blockingFirst()

    private fun openScreen(): DownloadsFragment {
        val fragment = DownloadsFragment()
        // setup() takes the activity to the resumed state, and commitNow attaches the fragment
        // before this returns.
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    /** The card of the download titled [title], once the list shows it. */
    private fun card(fragment: DownloadsFragment, title: String): View {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.downloads_list)
        var card: View? = null
        waitUntil {
            // No window lays the list out here, so without measure and layout the RecyclerView
            // binds no cards to search.
            list.measure(0, 0)
            // Fixed bounds of 1080 by 4000 pixels leave room to bind several cards at once.
            list.layout(0, 0, 1080, 4000)
            card = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.title).text == title }
            card != null
        }
        return card!!
    }

    @Test
    fun listsAFinishedCourseAndDeletesItFromItsCard() {
        val fragment = openScreen()
        // Wifi releases the held course, and the model is polled until it completes.
        setNetwork(ConnectivityManager.TYPE_WIFI)
        waitUntil { fragment.viewModel.downloads.value?.single()?.groupStatus == Status.COMPLETED }

        val card = card(fragment, "Virtual Machines Explained")
        assertEquals("Course", card.findViewById<TextView>(R.id.entity_type).text.toString())
        // Only the leading digit of the formatted duration is checked, not its exact value.
        assertTrue(card.findViewById<TextView>(R.id.content_duration).text.first().isDigit())

        card.findViewById<View>(R.id.delete_downloadable).performClick()
        waitUntil { stored().isEmpty() }
        // With no stored downloads left, the empty view replaces the list.
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.empty_view).visibility)
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.downloads_list).visibility)
    }

    @Test
    fun pauseAndResumeIsOfferedForCoursesButNotForQuizzes() {
        // A quiz record saved straight to storage has no files of its own.
        NetworkService.instance.saveDownloadable(
            QuizDownloadable(Entity(compoundId = CompoundID("301", "quiz"), title = "Cloud Quiz"))
        ).blockingFirst()
        val fragment = openScreen()

        // Courses get the progress action button, and the quiz card hides it.
        assertEquals(View.VISIBLE, card(fragment, "Virtual Machines Explained").findViewById<View>(R.id.progress_btn_action).visibility)
        assertEquals(View.GONE, card(fragment, "Cloud Quiz").findViewById<View>(R.id.progress_btn_action).visibility)
    }

    @Test
    fun aCourseWaitingForWifiDownloadsOverCellularFromItsCard() {
        val fragment = openScreen()
        val button = card(fragment, "Virtual Machines Explained").findViewById<View>(R.id.progress_message_btn_action)
        // While the course waits for wifi, its card shows an action beside the waiting message.
        assertTrue(button.isShown)

        button.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the dialog lets the course finish over cellular with no change of network.
        waitUntil { fragment.viewModel.downloads.value?.single()?.groupStatus == Status.COMPLETED }
    }

    @Test
    fun aQuizWhoseWorkIsQueuedOrCancelledIsNotSavedAsDownloading() {
        val quizTag = "QuizDownloadable_399"
        NetworkService.instance.saveDownloadable(
            QuizDownloadable(Entity(compoundId = CompoundID("399", "quiz"), title = "Queued Quiz"))
        ).blockingFirst()
        val fragment = openScreen()
        waitUntil { fragment.viewModel.downloads.value?.any { it.tag == quizTag } == true }
        fun status() = stored().single { it.tag == quizTag }.status

        // tagged as the quiz screen tags its download work; it waits an hour to run
        val work = OneTimeWorkRequest.Builder(QuizDownloadWorker::class.java).setInitialDelay(1, TimeUnit.HOURS)
            .addTag(QuizDownloadable::class.java.simpleName).addTag("399").build()
        // The hour's delay keeps the work enqueued, so its state is QUEUED rather than RUNNING.
        WorkManager.getInstance(app).enqueue(work)
        // The stored status follows the work's state: enqueued work saves QUEUED.
        waitUntil { status() == Status.QUEUED }
        WorkManager.getInstance(app).cancelWorkById(work.id)
        // A cancelled job is stored as CANCELLED, never as downloading.
        waitUntil { status() == Status.CANCELLED }
    }
}
