/*
 * Runs quiz flows end to end under Robolectric against LearningApiRule: opening a quiz from an
 * entity tap, studying, answering, the result screen, feedback, resuming a session, offline
 * downloads through WorkManager, the later sync and the paywall. The helpers chain together:
 * modeScreen signs in, marks the network available, opens the entity through EntityOpener from a
 * bare host and builds the QuizModeActivity it started; startStudying then chooses study mode at
 * beginner level and builds QuizActivity from the mode screen's next intent. Connectivity has two
 * switches: NetworkMonitor's flag read by the app, and validated, which sets the capabilities that
 * WorkManager's network constraints wait for.
 */
package com.galmenia.cloudacademyapp.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.DiscardDialogFragment
import com.galmenia.cloudacademyapp.models.QuizResultModel
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.google.android.material.tabs.TabLayout
import com.qa.application.R
import fentania.QuestionsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import quiz.QuizSession
import testing.LearningApiRule
import navigation.EntityOpener
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import testing.waitUntil
import testing.startWorkers
import app.network.NetworkMonitor
import androidx.work.WorkInfo
import androidx.work.WorkManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Quizzes 301 (free; questions 1-4, two at beginner level) and 302 (subscribers only) against the replacement API. */
@RunWith(RobolectricTestRunner::class)
class QuizFlowTest {
    @get:Rule val api = LearningApiRule()

    /**
     * Nearly every step ends with this, so work posted to the main looper by clicks and network
     * callbacks has run before the next assertion.
     */
    private fun idle() = shadowOf(getMainLooper()).idle()

    /** Sessions stay in memory; none is left over from another test. */
    @Before
    fun noOpenSession() {
        // open returns null when quiz 301 has no session, and then nothing is discarded.
        QuizSession.open("301")?.let { QuizSession.discard(it) }
    }

    @After
    fun offline() {
        // modeScreen sets the shared flag to true, so each test ends by setting it back to
        // offline.
        NetworkMonitor.isNetworkAvailable = false
    }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** The quiz mode screen of [quizId] as a tap on the quiz opens it, signed in as [email]. */
    private fun modeScreen(email: String, password: String, quizId: String): QuizModeActivity {
        NetworkService.instance.login(email, password).blockingFirst()
        NetworkMonitor.isNetworkAvailable = true
        // A plain activity is enough here: it only gives EntityOpener something to start the mode
        // screen from.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        EntityOpener(host, null).open(Entity(compoundId = CompoundID(quizId, "quiz"), title = "Quiz $quizId"))
        // The intent EntityOpener started becomes the mode screen's own intent, as if the tap had
        // opened it.
        return Robolectric.buildActivity(QuizModeActivity::class.java, shadowOf(host).nextStartedActivity).setup().get().also { idle() }
    }

    /** Study mode at beginner level; the session opens in the quiz player. */
    private fun startStudying(mode: QuizModeActivity): Activity {
        // Beginner level has to be enabled before it is tapped; otherwise the click below would
        // not start the player.
        assertTrue(mode.findViewById<View>(R.id.quiz_mode_switcher_test_beginner_layout).isEnabled)
        // Order matters: study mode is chosen first, and the level tap then starts the player and
        // finishes the mode screen.
        click(mode, R.id.quiz_mode_switcher_study_first)
        click(mode, R.id.quiz_mode_switcher_test_beginner_layout)
        assertTrue(mode.isFinishing)
        return Robolectric.buildActivity(QuizActivity::class.java, shadowOf(mode).nextStartedActivity).setup().get().also { idle() }
    }

    /** The row of answer [position], laid out. */
    private fun answer(activity: Activity, position: Int): CheckedTextView {
        val list = activity.findViewById<RecyclerView>(R.id.question_list)
        // Measuring and laying out the list in a 1000 by 2000 area creates its view holders;
        // without this findViewHolderForAdapterPosition returns null and the !! throws.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView as CheckedTextView
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun studyModeChecksAnAnswerOnThePlatformAndTheResultShowsTheSession() {
        // Beginner level holds two of quiz 301's four questions, hence "of 2".
        val quiz = startStudying(modeScreen("pro@example.com", "pro-secret-1", "301"))
        assertEquals("Question 1 of 2", text(quiz, R.id.question_counter))
        // The explanation appears only after the answer has been checked with the server and the
        // looper drained.
        answer(quiz, 1).performClick()
        idle()
        assertEquals("Virtual machines share the host's hardware; each runs its own operating system.",
            text(quiz, R.id.question_explanation))
        assertTrue(answer(quiz, 1).isChecked)
        click(quiz, R.id.quiz_next)
        // Question 2 has two right answers: it is checked at the second one only.
        answer(quiz, 0).performClick()
        idle()
        // An empty explanation shows question 2 is still unchecked after only one of its two right
        // answers.
        assertEquals("", text(quiz, R.id.question_explanation))
        click(quiz, R.id.quiz_finish)

        val started = shadowOf(quiz).nextStartedActivity
        val result = started.getParcelableExtra<QuizResultModel>("EXTRA_RESULT")!!
        // Worked trace: two questions answered and neither counted right gives 0 correct, 2 wrong,
        // 0 skipped; tab 2's badge then shows the 2 wrong answers.
        assertEquals(listOf(0, 2, 0), listOf(result.correctAnswers, result.wrongAnswers, result.skippedAnswers))
        val screen = Robolectric.buildActivity(QuizResultActivity::class.java, started).setup().get()
        idle()
        assertEquals(2, screen.findViewById<TabLayout>(R.id.quiz_result_tabs).getTabAt(2)!!.badge!!.number)
    }

    @Test
    fun aQuestionsFeedbackOpensOnItsExplanationInThePlayerAndInTheResult() {
        // Reads EXPLANATION_ID from the last activity started for a result; a missing extra reads
        // as 0.
        fun explanationId(screen: Activity) = shadowOf(screen).nextStartedActivityForResult.intent.getIntExtra("EXPLANATION_ID", 0)
        val quiz = startStudying(modeScreen("pro@example.com", "pro-secret-1", "301"))
        answer(quiz, 1).performClick()
        idle()
        click(quiz, R.id.feedbackActionBarButton)
        // 101 is the explanation id question 1 carries; the result screen must open the same one.
        assertEquals(101, explanationId(quiz))
        click(quiz, R.id.quiz_next)
        answer(quiz, 0).performClick()
        idle()
        click(quiz, R.id.quiz_finish)

        val screen = Robolectric.buildActivity(QuizResultActivity::class.java, shadowOf(quiz).nextStartedActivity).setup().get()
        screen.findViewById<TabLayout>(R.id.quiz_result_tabs).getTabAt(2)!!.select()
        idle()
        // Several QuestionsFragment lists are attached; the one holding two items is the
        // wrong-answers list, and single fails unless exactly one list matches.
        val wrong = screen.supportFragmentManager.fragments.filterIsInstance<QuestionsFragment>()
            .map { it.requireView().findViewById<RecyclerView>(R.id.questions_list) }.single { it.adapter?.itemCount == 2 }
        wrong.measure(0, 0); wrong.layout(0, 0, 1000, 2000)
        // The first row of that list is question 1, so its feedback must open on explanation 101
        // as in the player.
        wrong.getChildAt(0).performClick()
        assertEquals(101, explanationId(screen))
    }

    @Test
    fun theDownloadItemShowsForAQuizNotYetDownloaded() {
        // Downloads are cleared first so that quiz 301 counts as not downloaded, whatever an
        // earlier test stored.
        NetworkService.instance.clearDownloadsCache()
        val mode = modeScreen("pro@example.com", "pro-secret-1", "301")
        assertTrue(mode.findViewById<androidx.appcompat.widget.Toolbar>(R.id.activity_quizmode_toolbar).menu.findItem(R.id.quiz_menu_download).isVisible)
    }

    @Test
    fun aSessionLeftForLaterResumesAtItsQuestion() {
        val quiz = startStudying(modeScreen("pro@example.com", "pro-secret-1", "301"))
        // Moving to question 2 before leaving sets the point the session resumes at.
        click(quiz, R.id.quiz_next)
        (quiz as QuizActivity).onBackPressedDispatcher.onBackPressed()
        idle()
        val sheet = quiz.supportFragmentManager.findFragmentByTag("discard") as DiscardDialogFragment
        sheet.requireView().findViewById<View>(R.id.continue_container).performClick()
        idle()
        assertTrue(quiz.isFinishing)

        val again = startStudying(modeScreen("pro@example.com", "pro-secret-1", "301"))
        // The new player must open at question 2, where the kept session stopped.
        assertEquals("Question 2 of 2", text(again, R.id.question_counter))
    }

    @Test
    fun theMenuKeepsAQuizForOfflineUseAndRemovesItAgain() {
        NetworkService.instance.clearDownloadsCache()
        // The download work waits for a validated network.
        validated(true)
        val mode = modeScreen("pro@example.com", "pro-secret-1", "301")
        // stored checks the downloadables list for quiz 301's tag; tap toggles the download
        // through the toolbar menu and drains the looper.
        fun stored() = NetworkService.instance.getDownloadables().blockingFirst().any { it.tag == "QuizDownloadable_301" }
        fun tap() { shadowOf(mode).clickMenuItem(R.id.quiz_menu_download); idle() }

        fun tapAndDownload() {
            tap()
            waitUntil { stored() && WorkManager.getInstance(mode).getWorkInfosByTag("301").get().all { it.state == WorkInfo.State.SUCCEEDED } }
        }

        tapAndDownload()
        // A tap on a quiz already kept removes it, after which no kept session may remain for its
        // tag.
        tap()
        waitUntil { !stored() }
        assertNull(NetworkService.instance.keptQuizSession("QuizDownloadable_301"))
        // A third tap must download the quiz again, showing the removal left nothing behind that
        // blocks a new download.
        tapAndDownload()
    }

    @Test
    fun aSecondQuizsDownloadLeavesTheFirstOneToFinish() {
        NetworkService.instance.clearDownloadsCache()
        startWorkers()
        // No validated network yet: both downloads wait.
        validated(false)
        val first = modeScreen("pro@example.com", "pro-secret-1", "301")
        // Both taps happen while no network is validated, so both downloads are queued and wait
        // together.
        shadowOf(first).clickMenuItem(R.id.quiz_menu_download)
        shadowOf(modeScreen("pro@example.com", "pro-secret-1", "302")).clickMenuItem(R.id.quiz_menu_download)
        idle()
        validated(true)
        // isNotEmpty matters: all on an empty list is true, so without it the check would pass
        // before any work was queued.
        fun done(id: String) = WorkManager.getInstance(first).getWorkInfosByTag(id).get()
            .let { work -> work.isNotEmpty() && work.all { it.state == WorkInfo.State.SUCCEEDED } }
        // Waiting for quiz 302 first, then 301, and finding 301's session kept, shows the second
        // download did not replace the first.
        waitUntil { done("302") }
        waitUntil { done("301") }
        assertTrue(NetworkService.instance.keptQuizSession("QuizDownloadable_301") != null)
    }

    /** A validated network, which WorkManager's network work waits for, or none. */
    private fun validated(on: Boolean) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The capabilities are set on the active network; without NET_CAPABILITY_VALIDATED, work
        // that needs a network stays waiting.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { if (on) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        idle()
    }

    @Test
    fun aDownloadedQuizIsStudiedOfflineAndItsSessionReachesThePlatformOnceTheNetworkIsBack() {
        NetworkService.instance.clearDownloadsCache()
        startWorkers()
        val online = modeScreen("pro@example.com", "pro-secret-1", "301")
        shadowOf(online).clickMenuItem(R.id.quiz_menu_download)
        idle()
        fun done(work: List<WorkInfo>) = work.isNotEmpty() && work.all { it.state == WorkInfo.State.SUCCEEDED }
        // The download has to finish while online; the rest of the test studies quiz 301 from what
        // it stored.
        waitUntil { done(WorkManager.getInstance(online).getWorkInfosByTag("301").get()) }

        // Offline: no validated network, and nothing answers at the platform's address.
        validated(false)
        NetworkMonitor.isNetworkAvailable = false
        // The real base URL is saved so it can be restored once the sync should reach the server.
        val url = NetworkService.instance.baseUrl
        NetworkService.instance.baseUrl = "http://127.0.0.1:9/"
        // The mode screen is rebuilt from the earlier intent, now with every offline switch set.
        val mode = Robolectric.buildActivity(QuizModeActivity::class.java, online.intent).setup().get().also { idle() }
        // Test mode is disabled offline, so study mode at intermediate level is used instead.
        assertFalse(mode.findViewById<View>(R.id.quiz_mode_switcher_test).isEnabled)
        click(mode, R.id.quiz_mode_switcher_study_first)
        click(mode, R.id.quiz_mode_switcher_test_intermediate_layout)
        val quiz = Robolectric.buildActivity(QuizActivity::class.java, shadowOf(mode).nextStartedActivity).setup().get().also { idle() }
        // Intermediate level gives all four questions, hence "of 4".
        assertEquals("Question 1 of 4", text(quiz, R.id.question_counter))
        answer(quiz, 0).performClick()
        idle()
        assertEquals("Virtual machines share the host's hardware; each runs its own operating system.",
            text(quiz, R.id.question_explanation))
        click(quiz, R.id.quiz_next)
        answer(quiz, 0).performClick()
        // Question 2 shows its explanation only after both picks, so it is checked once two
        // answers are chosen.
        answer(quiz, 2).performClick()
        idle()
        assertEquals("A machine is sized by its processors and its memory.", text(quiz, R.id.question_explanation))
        click(quiz, R.id.quiz_next)
        // Two more taps on next pass questions 3 and 4 unanswered.
        click(quiz, R.id.quiz_next)
        click(quiz, R.id.quiz_finish)
        val started = shadowOf(quiz).nextStartedActivity
        val result = started.getParcelableExtra<QuizResultModel>("EXTRA_RESULT")!!
        // Worked trace: question 1 right, question 2 wrong, questions 3 and 4 skipped gives 1, 1
        // and 2, four in all; tab 3's badge shows the 2 skipped.
        assertEquals(listOf(1, 1, 2), listOf(result.correctAnswers, result.wrongAnswers, result.skippedAnswers))
        val screen = Robolectric.buildActivity(QuizResultActivity::class.java, started).setup().get()
        idle()
        assertEquals(2, screen.findViewById<TabLayout>(R.id.quiz_result_tabs).getTabAt(3)!!.badge!!.number)
        // single fails unless exactly one SynchDataService work exists; while offline it must wait
        // as ENQUEUED.
        fun synch() = WorkManager.getInstance(quiz).getWorkInfosForUniqueWork("SynchDataService").get()
        assertEquals(WorkInfo.State.ENQUEUED, synch().single().state)

        NetworkService.instance.baseUrl = url
        NetworkMonitor.isNetworkAvailable = true
        // All three switches are restored, so the queued sync's constraint is met and it runs.
        validated(true)
        waitUntil { done(synch()) }
        val platform = NetworkService.instance.getExamInfo(301).blockingFirst()
        // The server's record of quiz 301 must match the counts made offline, so the sync carried
        // the whole session.
        assertEquals(listOf(1, 1, 2), listOf(platform.correctAnswers, platform.wrongAnswers, platform.skippedAnswers))
    }

    @Test
    fun contentBeyondTheSubscriptionOffersThePaywall() {
        val mode = modeScreen("free@example.com", "free-secret-2", "302")
        // A free user's tap on test mode for quiz 302 must show the subscription dialog instead of
        // starting the quiz.
        click(mode, R.id.quiz_mode_switcher_test)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("subscription required", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val paywall: Intent = shadowOf(mode).nextStartedActivity
        assertEquals("com.galmenia.cloudacademyapp.activities.PricingActivity", paywall.component!!.className)
        // Opening the paywall leaves the mode screen running, so the user returns to it
        // afterwards.
        assertEquals(false, mode.isFinishing)
    }

    /** A free user meets the paywall on quiz 302 and subscribes on its pricing page: no store answers here. */
    @Test
    fun aFreeUserWhoSubscribesAtThePaywallSeesTheStoresFailureAndStaysUnpaid() {
        val mode = modeScreen("free@example.com", "free-secret-2", "302")
        // The price the store gave at an earlier start.
        PreferencesHelper.setInAppPrice("9,99 €")
        click(mode, R.id.quiz_mode_switcher_test)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val paywall = Robolectric.buildActivity(PricingActivity::class.java, shadowOf(mode).nextStartedActivity).setup().get()
        idle()
        assertEquals("Professional subscription: 9,99 €", text(paywall, R.id.pricing_price))
        click(paywall, R.id.pricing_subscribe)
        // The subscribe tap reaches no store under Robolectric, and the paywall shows the failure
        // text.
        assertEquals("The purchase failed: Service connection is disconnected.", text(paywall, R.id.pricing_status))
        // No purchase token may be saved in app.preferences after the failed purchase.
        assertEquals(null, RuntimeEnvironment.getApplication().getSharedPreferences("app.preferences", 0).getString("in.app.purchase.token", null))
        // The quiz still refuses.
        click(mode, R.id.quiz_mode_switcher_test)
        assertEquals("subscription required", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
