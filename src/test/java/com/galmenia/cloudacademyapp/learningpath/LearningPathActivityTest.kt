/*
 * Robolectric tests of LearningPathActivity, opened the way the app does through EntityOpener,
 * against the learning API served by LearningApiRule. They cover the header and steps, the path
 * session and resume, finishing a step or the path's quiz, feedback and bookmarks, downloads with
 * the wifi-only prompt, pause and resume, the sign-in redirect, the locked screen, certificates
 * and the LinkedIn link. Each test starts signed out with empty caches and downloads and with the
 * network online, and teardown takes it offline. finish() marks a step done on the server, and
 * outcomes are awaited by polling with waitUntil.
 */
package com.galmenia.cloudacademyapp.learningpath

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.downloads.ui2.DownloadsFragment
import app.network.NetworkMonitor
import auth.AuthIntentFactory
import com.galmenia.cloudacademyapp.activities.QuizActivity
import com.galmenia.cloudacademyapp.activities.QuizModeActivity
import com.galmenia.cloudacademyapp.activities.QuizResultActivity
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.synchronizer.base.SynchPayload
import com.galmenia.cloudacademyapp.views.DownloadButtonProgress
import com.galmenia.cloudacademyapp.views.ProgressButton
import com.qa.application.R
import com.tonyodev.fetch2.Status
import learningpath.ui.LearningPathDetailFragment
import navigation.EntityOpener
import navigation.ExtraKeys
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.LearningApiRule
import testing.goOffline
import testing.goOnline
import testing.setNetwork
import testing.waitUntil
import java.util.GregorianCalendar
import java.util.concurrent.CopyOnWriteArrayList

/** A learning path's screen, opened through EntityOpener, over the replacement API. */
@RunWith(RobolectricTestRunner::class)
class LearningPathActivityTest {

    /**
     * Serves the learning API the screen reads and writes.
     */
    @get:Rule val api = LearningApiRule()

    /**
     * Clearing the token leaves the user signed out unless a test calls signIn.
     */
    @Before
    fun setUp() {
        NetworkService.instance.cancelAllCache(true)
        NetworkService.instance.clearDownloadsCache()
        PreferencesHelper.token = null
        goOnline()
    }

    /**
     * Takes the network offline after each test, undoing the goOnline of setUp.
     */
    @After
    fun tearDown() = goOffline()

    private fun signIn() = NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()

    /** Opens a learning path the way the app does, and waits until the server's title shows. */
    private fun open(id: String = "101", title: String = "Cloud Foundations", extras: Intent.() -> Unit = {}): LearningPathActivity {
        // The entity handed to EntityOpener is titled Cloud, so the wait below only passes once
        // the screen shows the title fetched from the server.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        EntityOpener(host, null).open(Entity(compoundId = CompoundID(id, "learning_path"), title = "Cloud"))
        val intent = shadowOf(host).nextStartedActivity.apply(extras)
        val activity = Robolectric.buildActivity(LearningPathActivity::class.java, intent).setup().get()
        waitUntil { activity.activityEntityViewPagerBinding.lpDetailTitle.text == title }
        return activity
    }

    /** Finishes [type] [id] on the platform, as its screen would. */
    /** Path 102 with both its steps finished, once its certificate button shows. */
    private fun openCompletedPath(): Pair<LearningPathActivity, ProgressButton> {
        // Path 102 has two steps, course 202 and quiz 302; both are finished before the screen
        // opens.
        signIn()
        finish("course", "202")
        finish("quiz", "302")
        val activity = open("102", "Cloud Security")
        val button = activity.findViewById<ProgressButton>(R.id.certificate_button)!!
        // The certificate button is shown only once the completed path has loaded.
        waitUntil { button.isShown }
        return activity to button
    }

    /**
     * Posts a progress of 100 for the entity's session through the synchronizer request and blocks
     * until it answers.
     */
    private fun finish(type: String, id: String) = NetworkService.instance.executeSynch(
        SynchPayload(SynchPayload.Method.POST, "sessions/$type/$id"), "{\"progress\": 100}".toRequestBody("application/json".toMediaType())
    ).blockingFirst()

    private fun steps(activity: LearningPathActivity) = activity.findViewById<RecyclerView>(R.id.steps_list)!!

    private fun interactions() = NetworkService.instance.fetchInteraction("learning_path", "101", true).blockingFirst()

    /**
     * Path 101 loads with four steps, a start button and no locked screen.
     */
    @Test
    fun opensTheLearningPathWithItsHeaderAndSteps() {
        signIn()
        val activity = open()
        // Four items means every step of path 101 is bound.
        waitUntil { steps(activity).adapter?.itemCount == 4 }
        assertEquals(View.VISIBLE, activity.activityEntityViewPagerBinding.entityStartButton.visibility)
        assertEquals("Start Learning path", activity.activityEntityViewPagerBinding.entityStartButton.text.toString())
        assertEquals(View.GONE, activity.activityEntityViewPagerBinding.includedLockedScreen.root.visibility)
    }

    /**
     * Finishing a step while the path waits for a result must show that step as completed when the
     * result arrives.
     */
    @Test
    fun aStepFinishedFromThePathShowsAsCompletedOnReturn() {
        signIn()
        val activity = open()
        // Starting some activity with EntityOpener's request code gives the screen a pending
        // request that the result below answers.
        activity.startActivityForResult(Intent(), EntityOpener.REQUEST_CODE)
        finish("quiz", "301")

        // The result names quiz 301, the step finished on the server meanwhile.
        val back = Intent().putExtra(ExtraKeys.getCompoundIdKey(), CompoundID("301", "quiz"))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, back)
        val list = steps(activity)
        // Each poll measures and lays out the list at 1080 by 4000, so rows are bound for the
        // latest data; the second row, quiz 301, must read Completed.
        waitUntil { list.measure(0, 0); list.layout(0, 0, 1080, 4000); list.childCount == 4 &&
            list.getChildAt(1).findViewById<TextView>(R.id.step_status).text == "Completed" }
    }

    /**
     * Fetches the path detail anew and returns the id of its session's current step, or null when
     * any link in that chain is missing.
     */
    private fun currentStep() = NetworkService.instance.userEntityDetail("learning_path", "101", true).blockingFirst().session?.currentStep?.entity?.compoundId?.entityId

    /**
     * Waits until every adapter item has a row, clicks the row at position and returns the intent
     * it started for a result.
     */
    private fun openStep(activity: LearningPathActivity, position: Int): Intent {
        val list = steps(activity)
        waitUntil { list.measure(0, 0); list.layout(0, 0, 1080, 4000); list.childCount == list.adapter!!.itemCount && list.childCount > 0 }
        list.getChildAt(position).performClick()
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    /**
     * The start button opens the first step, course 201, and records it as current; opening the
     * quiz in row 1 makes 301 current, and after the return the start button resumes with 301.
     */
    @Test
    fun startingThePathRecordsItsSessionAndResumeOpensTheCurrentStep() {
        signIn()
        val activity = open()
        activity.activityEntityViewPagerBinding.entityStartButton.performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals("201", shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("entity_id"))
        // The server already knows course 201 as the current step.
        assertEquals("201", currentStep())

        val quiz = openStep(activity, 1)
        assertEquals("301", currentStep())
        shadowOf(activity).receiveResult(quiz, Activity.RESULT_CANCELED, null)
        // The screen reloads its entity after the cancelled result and must see 301 as current.
        waitUntil { activity.entity?.session?.currentStep?.entity?.compoundId?.entityId == "301" }
        activity.activityEntityViewPagerBinding.entityStartButton.performClick()
        // Resuming starts its activity without asking for a result, and names the current step as
        // the recommended one.
        assertEquals("301", shadowOf(activity).nextStartedActivity.getStringExtra("extra-recommended-id"))
    }

    /**
     * With course 202 finished, taking the path's quiz through mode choice, quiz and result
     * screens completes path 102.
     */
    @Test
    fun finishingThePathsQuizShowsThePathCompletedOnReturn() {
        signIn()
        finish("course", "202")
        val activity = open("102", "Cloud Security")
        val quiz = openStep(activity, 1)
        val mode = Robolectric.buildActivity(QuizModeActivity::class.java, quiz).setup().get()
        shadowOf(getMainLooper()).idle()
        // Choosing test mode starts the quiz session screen.
        mode.findViewById<View>(R.id.quiz_mode_switcher_test).performClick()
        shadowOf(getMainLooper()).idle()
        val session = Robolectric.buildActivity(QuizActivity::class.java, shadowOf(mode).nextStartedActivity).setup().get()
        session.findViewById<View>(R.id.quiz_finish).performClick()
        val result = shadowOf(session).nextStartedActivity
        // The finished quiz's result screen is told which path it belongs to.
        assertEquals(102, result.getIntExtra("LP_ID", -1))
        // Building the result screen is part of completing the quiz.
        Robolectric.buildActivity(QuizResultActivity::class.java, result).setup()

        // The path screen reloads on the cancelled result, shows the certificate button and hides
        // the start button.
        shadowOf(activity).receiveResult(quiz, Activity.RESULT_CANCELED, null)
        waitUntil { activity.findViewById<ProgressButton>(R.id.certificate_button)!!.isShown }
        assertEquals(View.GONE, activity.activityEntityViewPagerBinding.entityStartButton.visibility)
    }

    /**
     * Positive feedback and the bookmark toggle both reach the server.
     */
    @Test
    fun feedbackAndBookmarkReachTheServer() {
        signIn()
        val activity = open()
        activity.activityEntityViewPagerBinding.lpPositiveFeedbackButton.performClick()
        waitUntil { interactions().feedback?.isPositive == true }
        // Once feedback is sent, the positive button is disabled.
        assertFalse(activity.activityEntityViewPagerBinding.lpPositiveFeedbackButton.isEnabled)

        shadowOf(activity).clickMenuItem(R.id.menu_course_add_bookmark)
        waitUntil { interactions().bookmark != null }
        // A second click on the same menu item removes the bookmark again.
        shadowOf(activity).clickMenuItem(R.id.menu_course_add_bookmark)
        waitUntil { interactions().bookmark == null }
    }

    /**
     * The whole path downloads to FINISHED and is stored under its tag; a second click asks for
     * confirmation, and accepting removes every stored download and puts the button back to IDLE.
     */
    @Test
    fun downloadsTheStepsAndRemovesThem() {
        signIn()
        val activity = open()
        val button = activity.downloadButton!!
        button.performClick()
        waitUntil { button.currState == DownloadButtonProgress.State.FINISHED }
        waitUntil { NetworkService.instance.getDownloadables().blockingFirst().any { it.tag == "LearningPathDownloadable_101" } }

        button.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { NetworkService.instance.getDownloadables().blockingFirst().isEmpty() }
        assertEquals(DownloadButtonProgress.State.IDLE, button.currState)
    }

    /**
     * Once the path is downloaded, its card in the downloads list opens the path screen again.
     */
    @Test
    fun theCardOfADownloadedPathOpensItsScreen() {
        signIn()
        val activity = open()
        activity.downloadButton!!.performClick()
        waitUntil { activity.downloadButton!!.currState == DownloadButtonProgress.State.FINISHED }
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment at once so its list can be found.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, DownloadsFragment()).commitNow()
        val list = host.findViewById<RecyclerView>(R.id.downloads_list)!!
        // One row, the downloaded path.
        waitUntil { list.measure(0, 0); list.layout(0, 0, 1080, 4000); list.childCount == 1 }

        list.getChildAt(0).findViewById<View>(R.id.card_layout).performClick()
        assertEquals(LearningPathActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)
    }

    /**
     * On a cellular network with wifi-only set, the prompt's positive button starts the download
     * at once.
     */
    @Test
    fun onCellularWithWifiOnlyTheUserChoosesToDownloadNow() {
        signIn()
        PreferencesHelper.isWifiOnly = true
        setNetwork(ConnectivityManager.TYPE_MOBILE)
        // Sets the app's own view of the network to match the cellular one.
        NetworkMonitor.isWifi = false
        val activity = open()
        activity.downloadButton!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.downloadButton!!.currState == DownloadButtonProgress.State.FINISHED }
    }

    /**
     * On cellular with wifi-only set, refusing the prompt holds the download; it can then be
     * paused and resumed, and finishes once the network is wifi.
     */
    @Test
    fun aDownloadHeldForWifiIsPausedResumedAndFinishesOnWifi() {
        signIn()
        PreferencesHelper.isWifiOnly = true
        setNetwork(ConnectivityManager.TYPE_MOBILE)
        NetworkMonitor.isWifi = false
        val activity = open()
        val button = activity.downloadButton!!
        button.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Refusing still stores the path's download, with the button left indeterminate.
        waitUntil { NetworkService.instance.getDownloadables().blockingFirst().any { it.tag == "LearningPathDownloadable_101" } }
        assertEquals(DownloadButtonProgress.State.INDETERMINATE, button.currState)

        // A click on the held download pauses its whole group.
        button.performClick()
        waitUntil { activity.presenter!!.downloadLiveData().value?.groupStatus == Status.PAUSED }
        assertEquals(DownloadButtonProgress.State.PAUSED, button.currState)
        button.performClick()
        // After resuming, the switch to wifi lets the download run to its end.
        setNetwork(ConnectivityManager.TYPE_WIFI)
        waitUntil { button.currState == DownloadButtonProgress.State.FINISHED }
    }

    /**
     * Signed out, a click on download starts sign-in instead.
     */
    @Test
    fun aSignedOutUserIsSentToSignInToDownload() {
        val activity = open()
        activity.downloadButton!!.performClick()
        // filterEquals compares action, data, type, class and categories, not extras.
        assertTrue(AuthIntentFactory.createIntent(activity, false, true).filterEquals(shadowOf(activity).nextStartedActivity))
    }

    /**
     * The needsRedirect extra shows the locked screen and hides the start button.
     */
    @Test
    fun aRedirectShowsTheLockedScreenWithoutStart() {
        signIn()
        val activity = open(extras = { putExtra("needsRedirect", true) })
        assertEquals(View.VISIBLE, activity.activityEntityViewPagerBinding.includedLockedScreen.root.visibility)
        assertEquals(View.GONE, activity.activityEntityViewPagerBinding.entityStartButton.visibility)
    }

    /**
     * On a completed path the button generates the certificate, then offers to view it and starts
     * a chooser for its PDF.
     */
    @Test
    fun aCompletedPathGeneratesItsCertificateAndOpensIt() {
        val (activity, button) = openCompletedPath()
        button.performClick()
        waitUntil { button.text == "View certificate" }
        // The started chooser carries the certificate's view intent as its EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(chooser.data.toString().endsWith("certificate-1-102.pdf"))
    }

    /**
     * Path 101 is not completed, so the server refuses its certificate, and the spinner must stop
     * anyway.
     */
    @Test
    fun aRefusedCertificateStopsTheSpinner() {
        signIn()
        val activity = open()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<LearningPathDetailFragment>().single()
        val button = activity.findViewById<ProgressButton>(R.id.certificate_button)!!
        // Puts the button into loading state first, so that its end can be observed.
        button.showLoading()
        fragment.generateCertificate(activity.entity!!)
        waitUntil { !button.isLoading }
    }

    /**
     * Removing the detail fragment while the certificate is being generated must not raise an
     * uncaught exception on any thread.
     */
    @Test
    fun leavingThePathWhileItsCertificateIsMadeLeavesTheAppRunning() {
        val (activity, button) = openCompletedPath()
        // what would end the app, on whichever thread it comes
        val crashes = CopyOnWriteArrayList<Throwable>()
        // Kept so the process's handler can be restored in the finally block.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            button.performClick()
            val fragment = activity.supportFragmentManager.fragments.filterIsInstance<LearningPathDetailFragment>().single()
            // The fragment goes right after the click, while the request is still in flight.
            activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
            // The server has made the certificate once its URL is stored in the path session.
            waitUntil { NetworkService.instance.userEntityDetail("learning_path", "102", true).blockingFirst().session?.certificateUrl != null }
            // the answer's way back to the main thread
            repeat(30) { shadowOf(getMainLooper()).idle(); Thread.sleep(10) }
        } finally {
            // Restores the original handler even when a wait fails.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    /**
     * LinkedIn's month parameter must be the calendar month counted from 1.
     */
    @Test
    fun linkedInGetsTheCalendarMonth() {
        // Calendar counts months from 0, so 0 here is January.
        val uri = LearningPathDetailFragment.buildLinkedInUrl(false, "https://cert", GregorianCalendar(2024, 0, 15).time, "Cloud")
        // January must reach LinkedIn as 1, not 0.
        assertEquals("1", uri.getQueryParameter("issueMonth"))
        assertEquals("2024", uri.getQueryParameter("issueYear"))
    }
}
