/*
 * Drives the feedback screen for one quiz question under Robolectric against the server from
 * LearningApiRule, then checks what the server recorded and what the screen hands back. The test
 * signs in through NetworkService first, so the screen's requests and the direct HTTP call in
 * counts carry the same bearer token. A "no" vote and an issue report go out through the UI. The
 * issue screen is never built: its result is handed straight back to the feedback screen. counts
 * then reads the server's tallies by posting one more vote and parsing the reply.
 */
package com.galmenia.cloudacademyapp.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import com.fasterxml.jackson.databind.ObjectMapper
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.qa.application.R
import org.junit.Assert.assertEquals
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

/** Votes and issue reports on a quiz question, sent to the replacement API. */
@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {
    @get:Rule val api = LearningApiRule()

    /** The user's vote and issue counts, as the platform answers a further vote. */
    private fun counts(): Pair<Int, Int> {
        // The extra vote is counted along with the screen's, so the expected 2 votes below are the
        // screen's vote plus this request's own.
        val body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(api.server.baseUrl + "feedback"))
            .header("Authorization", "Bearer ${NetworkService.instance.token}")
            .POST(HttpRequest.BodyPublishers.ofString("""{"type":"quiz","id":301,"positive":true}""")).build(),
            HttpResponse.BodyHandlers.ofString()).body()
        // The pair is ordered votes first, issues second, matching the 2 to 1 the test expects.
        return ObjectMapper().readTree(body).let { it["votes"].asInt() to it["issues"].asInt() }
    }

    @Test
    fun aVoteAndAnIssueOnAQuestionReachThePlatformAndTheVoteGoesBack() {
        // blockingFirst waits for the login, so the token is set before the activity is built and
        // before counts reads it.
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
        val intent = Intent(RuntimeEnvironment.getApplication(), FeedbackActivity::class.java)
            .putExtra("ENTITY_ID", 2).putExtra("ENTITY_SESSION_ID", "-1")
        val controller = Robolectric.buildActivity(FeedbackActivity::class.java, intent).setup()
        val screen = controller.get()

        screen.findViewById<View>(R.id.feedback_question_no).performClick()
        screen.findViewById<View>(R.id.feedback_question_issue).performClick()
        // Tapping issue must have started an activity for result, or this shadow call has nothing
        // to return.
        val issue = shadowOf(screen).nextStartedActivityForResult
        assertEquals("question", issue.intent.getStringExtra("category"))
        // The result is delivered as if the report screen had finished with RESULT_OK, carrying
        // the comment and issue type the feedback screen sends on.
        shadowOf(screen).receiveResult(issue.intent, Activity.RESULT_OK,
            Intent().putExtra("COMMENT", "Two answers are right").putExtra("ISSUE_TYPE", 2))
        // Draining the main looper lets the callbacks the screen posted run before the server is
        // queried.
        shadowOf(getMainLooper()).idle()
        assertEquals(2 to 1, counts())

        screen.findViewById<View>(R.id.feedback_close).performClick()
        val result = shadowOf(screen).resultIntent
        // The close button must leave the entity id passed in (2) and a question type value of 1
        // in the result intent.
        assertEquals(listOf(2, 1), listOf(result.getIntExtra("ENTITY_ID", 0), result.getIntExtra("ENTITY_QUESTION_TYPE_VALUE", 0)))
    }
}
