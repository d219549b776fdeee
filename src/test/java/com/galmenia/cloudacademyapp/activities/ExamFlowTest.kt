/*
 * Walks exam 501 through its landing, quiz and result screens under Robolectric against the
 * replacement API. landing signs in, or clears the token for a signed-out user, and opens the
 * landing the way a card tap does. The tests then follow each started intent into the next screen,
 * idling the main looper after every tap so that posted work and fragment transactions complete.
 * laidOut forces a RecyclerView to bind its rows so they can be read or tapped.
 */
package com.galmenia.cloudacademyapp.activities

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.DiscardDialogFragment
import app.network.NetworkMonitor
import com.galmenia.cloudacademyapp.models.QuizResultModel
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.qa.application.R
import navigation.EntityOpener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.LearningApiRule
import testing.goOffline
import com.galmenia.cloudacademyapp.login.ui.LoginFlowActivity
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import testing.texts

/**
 * Exam 501 (subscribers only; questions 1-8 in the areas compute, storage and security, which ask
 * for 60%, 50% and 60%; pass mark 70%; 20 minutes) against the replacement API.
 */
@RunWith(RobolectricTestRunner::class)
class ExamFlowTest {
    @get:Rule val api = LearningApiRule()

    /**
     * Many steps post to the main looper, so the tests idle it after each action before they
     * assert.
     */
    private fun idle() = shadowOf(getMainLooper()).idle()

    @After
    fun offline() = goOffline()

    /** The exam's landing as a tap on its card opens it, signed in as [email] (signed out without one). */
    private fun landing(email: String?, password: String = ""): ExamLandingActivity {
        // Clearing the token instead of logging in is the signed-out case.
        if (email != null) NetworkService.instance.login(email, password).blockingFirst() else PreferencesHelper.token = null
        // NetworkMonitor's flag is set directly, because these tests never call setNetwork.
        NetworkMonitor.isNetworkAvailable = true
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The entity carries the title a card would pass along with the exam id.
        EntityOpener(host, null).open(Entity(compoundId = CompoundID("501", "exam"), title = "Cloud Foundations Exam"))
        return Robolectric.buildActivity(ExamLandingActivity::class.java, shadowOf(host).nextStartedActivity).setup().get().also { idle() }
    }

    /**
     * Measuring and laying the list out in a 1000 x 2000 area creates its row views, which texts
     * and findViewHolderForAdapterPosition need.
     */
    private fun laidOut(activity: Activity, id: Int) = activity.findViewById<RecyclerView>(id).apply { measure(0, 0); layout(0, 0, 1000, 2000) }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun aTapOnTheExamOpensItsLandingWithItsAreas() {
        val screen = landing("pro@example.com", "pro-secret-1")
        assertEquals("Not taken yet.", text(screen.window.decorView, R.id.quizExamLandingMessage))
        val areas = laidOut(screen, R.id.quizExamLandingAreasList)
        // The areas are listed with their required scores in the server's order.
        assertEquals(listOf("Compute", "Storage", "Security"), areas.texts(R.id.examAreaItemName))
        assertEquals(listOf("Required: 60%", "Required: 50%", "Required: 60%"), areas.texts(R.id.examAreaItemReqScore))
    }

    @Test
    fun takingTheExamShowsItsResultWithTheAreasScores() {
        val screen = landing("pro@example.com", "pro-secret-1")
        screen.findViewById<View>(R.id.quizExamLandingStartExam).performClick()
        idle()
        // The quiz is built from the intent the start button fired.
        val exam = Robolectric.buildActivity(QuizActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        idle()
        // No explanations while answering; leaving offers to resume, with the time left.
        assertNull(exam.supportFragmentManager.findFragmentById(R.id.quiz_explanation))
        // Pressing back during the exam opens the discard sheet instead of leaving.
        exam.onBackPressedDispatcher.onBackPressed()
        idle()
        val sheet = exam.supportFragmentManager.findFragmentByTag("discard") as DiscardDialogFragment
        // No time has passed yet, so the full 20 minutes are left.
        assertEquals("You have 20:00 left to finish.", text(sheet.requireView(), R.id.dialog_descr))
        // The resume option closes the sheet and returns to the exam.
        sheet.requireView().findViewById<View>(R.id.resume_container).performClick()
        idle()
        // The first answer of each question: questions 1, 4, 6 and 8 are right.
        repeat(8) { i ->
            (laidOut(exam, R.id.question_list).findViewHolderForAdapterPosition(0)!!.itemView as CheckedTextView).performClick()
            // Questions 1 to 7 move on with Next; the eighth uses Finish.
            exam.findViewById<View>(if (i < 7) R.id.quiz_next else R.id.quiz_finish).performClick()
            idle()
        }

        val started = shadowOf(exam).nextStartedActivity
        // The result is passed to the next screen as a parcelable under EXTRA_RESULT.
        val result = started.getParcelableExtra<QuizResultModel>("EXTRA_RESULT")!!
        // 4 right out of 8 is 50%, which is below the 70% pass mark, so the exam is failed.
        assertEquals(listOf(true, false, 4), listOf(result.isExam, result.passed, result.correctAnswers))
        val resultScreen = Robolectric.buildActivity(QuizResultActivity::class.java, started).setup().get()
        idle()
        val overview = resultScreen.findViewById<View>(R.id.quiz_result_overview).parent as View
        assertEquals("Failed", text(overview, R.id.quiz_result_overview).lines().first())
        // The area rows follow the overview in the same column, so every child after the first is
        // an area.
        val areas = (overview as ViewGroup).let { column -> (1 until column.childCount).map { column.getChildAt(it) } }
        // With 8 questions and 4 right, only 3, 2 and 3 questions per area fit these scores: 1, 2
        // and 1 right give 33%, 100% and 33%. Compute and Security fall short of their 60%
        // requirement.
        assertEquals(listOf("Compute Your score: 33%", "Storage Your score: 100%", "Security Your score: 33%"),
            areas.map { text(it, R.id.examAreaItemName) + " " + text(it, R.id.examAreaItemScore) })
    }

    @Test
    fun withoutASubscriptionTheStartOpensThePaywall() {
        val screen = landing("free@example.com", "free-secret-2")
        screen.findViewById<View>(R.id.quizExamLandingStartExam).performClick()
        idle()
        assertEquals(PricingActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // The paywall opens on top of the landing, which stays open.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aSignedOutUserIsAskedToSignIn() {
        val screen = landing(null)
        screen.findViewById<View>(R.id.quizExamLandingStartExam).performClick()
        idle()
        // The sign-in prompt is a snackbar whose action opens the login flow.
        screen.findViewById<View>(R.id.snackbar_action).performClick()
        assertEquals(LoginFlowActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
