/*
 * Walks the contextual quiz screen for quiz 601 against LearningApiRule, signed in before each
 * test. open builds CQFlowActivity from the id and name extras and stores it in activity, which
 * the view, click, text and answer helpers all read, so each test calls open first. answer selects
 * rows, then taps the check button, and the result label reports the grade. counts posts one more
 * vote with the same bearer token to read the server's tallies.
 */
package com.galmenia.cloudacademyapp.contextualquiz

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.databind.ObjectMapper
import com.galmenia.cloudacademyapp.contextualquiz.ui.CQFlowActivity
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.google.android.material.textfield.TextInputLayout
import com.qa.application.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.LearningApiRule
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** The contextual quiz on course 201 (quiz 601: questions 1 and 2), graded by the replacement API. */
@RunWith(RobolectricTestRunner::class)
class ContextualQuizFlowTest {
    @get:Rule val api = LearningApiRule()
    /**
     * Set only by open; reading it earlier throws an UninitializedPropertyAccessException.
     */
    private lateinit var activity: CQFlowActivity

    @Before
    fun signIn() {
        // blockingFirst completes the login so the token is set before the screen and counts use
        // it.
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
    }

    private fun open() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CQFlowActivity::class.java)
            .putExtra("cq_id", "601").putExtra("cq_name", "Check: virtual machines")
        // Reassigning activity on a second open moves every helper to the new screen.
        activity = Robolectric.buildActivity(CQFlowActivity::class.java, intent).setup().get()
        idle()
    }

    private fun idle() = shadowOf(getMainLooper()).idle()

    /**
     * The view type comes from the caller; a wrong type fails at the cast.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /** Picks the answers at [positions] and has them checked. */
    private fun answer(vararg positions: Int) {
        val list = view<RecyclerView>(R.id.cq_answers_list)
        positions.forEach {
            // The list is laid out before each pick so findViewHolderForAdapterPosition finds a
            // holder; without it the !! throws.
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            list.findViewHolderForAdapterPosition(it)!!.itemView.performClick()
        }
        // The answers are checked only by this button, after all picks are made.
        click(R.id.check_answer_btn)
    }

    /** The user's vote and issue counts, as the platform answers a further vote ([vote]). */
    private fun counts(vote: String) = ObjectMapper().readTree(HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI(api.server.baseUrl + "feedback")).header("Authorization", "Bearer ${NetworkService.instance.token}")
            .POST(HttpRequest.BodyPublishers.ofString(vote)).build(), HttpResponse.BodyHandlers.ofString()).body())

    @Test
    fun fromLandingThroughBothQuestionsToTheResult() {
        open()
        assertEquals("Check: virtual machines", text(R.id.cq_quiz_name))
        click(R.id.cq_start_button)
        assertEquals("1/2", text(R.id.questions_out_of))

        // Worked trace: answer 0 on question 1 is right ("Well done!"), answers 0 and 2 on
        // question 2 are not ("Not quite"), giving 1 of 2.
        answer(0)
        assertEquals("Well done!", text(R.id.result_label))
        click(R.id.next_question)
        assertEquals("2/2", text(R.id.questions_out_of))
        answer(0, 2)
        assertEquals("Not quite", text(R.id.result_label))
        click(R.id.next_question)
        assertEquals("You got 1 of 2 right.", activity.findViewById<TextView>(R.id.cq_result_page).text.toString())

        // Taken once, the quiz opens straight on its result.
        open()
        assertEquals("You got 1 of 2 right.", activity.findViewById<TextView>(R.id.cq_result_page).text.toString())
    }

    @Test
    fun anIssueReportedOnAQuestionReachesThePlatform() {
        open()
        click(R.id.cq_start_button)
        answer(1)
        click(R.id.btnLeaveFeedback)
        // performItemClick is given position 1 and id 1, picking the list's second category.
        view<ListView>(R.id.feedback_categories).let { it.performItemClick(it, 1, 1) }
        idle()
        view<TextInputLayout>(R.id.report_field).editText!!.setText("Answer 12 is also right")
        click(R.id.submit_button)
        // After the report is sent the screen is still on question 1.
        assertEquals("1/2", text(R.id.questions_out_of))

        // The platform counts the user's issue reports in its answer to the next feedback.
        assertEquals(1, counts("""{"type":"quiz","id":601,"positive":true}""")["issues"].asInt())
    }

    @Test
    fun aThumbsVoteIsStoredUnderTheQuestion() {
        open()
        click(R.id.cq_start_button)
        answer(1)
        click(R.id.btnLeaveFeedback)
        // The thumbs-up tap sends a vote on question 1, which the vote below replaces.
        click(R.id.positive_feedback)

        // A further vote on question 1 takes the place of the app's: the platform counts one vote.
        assertEquals(1, counts("""{"type":"question","id":1,"positive":true}""")["votes"].asInt())
    }
}
