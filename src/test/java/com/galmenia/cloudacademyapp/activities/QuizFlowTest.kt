package com.galmenia.cloudacademyapp.activities

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galmenia.cloudacademyapp.models.QuizResultModel
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionCreationRequest
import com.google.android.material.tabs.TabLayout
import com.qa.application.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import quiz.QuizSession
import quiz.QuizType
import testing.LearningApiRule

/** Quiz 301 (questions 1-4) taken against the replacement API. */
@RunWith(RobolectricTestRunner::class)
class QuizFlowTest {
    @get:Rule val api = LearningApiRule()

    @Before
    fun signIn() {
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
    }

    private fun idle() = shadowOf(getMainLooper()).idle()

    /** The row of answer [position], laid out. */
    private fun answer(activity: android.app.Activity, position: Int): CheckedTextView {
        val list = activity.findViewById<RecyclerView>(R.id.question_list)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView as CheckedTextView
    }

    @Test
    fun studyModeChecksAnAnswerThenTheResultShowsIt() {
        val session = NetworkService.instance.createSession("study", SessionCreationRequest(301, "beginner")).blockingFirst()
        QuizSession.start(QuizSession(session, "301", "Compute Quiz", QuizType.STUDY))
        val quiz = Robolectric.buildActivity(QuizActivity::class.java,
            QuizActivity.createIntent(RuntimeEnvironment.getApplication(), session.id!!, null, "Compute Quiz", QuizType.STUDY)).setup().get()
        idle()
        assertEquals("Question 1 of 2", quiz.findViewById<TextView>(R.id.question_counter).text.toString())
        answer(quiz, 1).performClick()
        idle()
        assertEquals("Virtual machines share the host's hardware; each runs its own operating system.",
            quiz.findViewById<TextView>(R.id.question_explanation).text.toString())
        assertTrue(answer(quiz, 1).isChecked)
        quiz.findViewById<View>(R.id.quiz_next).performClick(); idle()
        quiz.findViewById<View>(R.id.quiz_finish).performClick(); idle()

        val started = shadowOf(quiz).nextStartedActivity
        val result = started.getParcelableExtra<QuizResultModel>("EXTRA_RESULT")!!
        assertEquals(listOf(0, 1, 1), listOf(result.correctAnswers, result.wrongAnswers, result.skippedAnswers))
        val screen = Robolectric.buildActivity(QuizResultActivity::class.java, started).setup().get()
        idle()
        val tabs = screen.findViewById<TabLayout>(R.id.quiz_result_tabs)
        assertEquals(1, tabs.getTabAt(2)!!.badge!!.number)
    }
}
