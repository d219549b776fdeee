package app.core.common.feedback.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.galmenia.cloudacademyapp.networking.response.ReportCategoryItem
import com.galmenia.cloudacademyapp.networking.response.v3.FeedbackRating
import com.qa.application.R
import feedback.FeedbackTracker

/**
 * The feedback of a contextual quiz: the kinds of issue a user can report (ids from 1, as
 * FeedbackIssueActivity's), the ratings and the reports of the question [questionId], sent with
 * the quiz session's id.
 */
class ReportCategoryViewModel(application: Application) : AndroidViewModel(application) {
    private var sessionId = ""
    var questionId = 0

    fun updateSessionId(sessionId: String) {
        this.sessionId = sessionId
    }

    fun getReportCategories(entity: String): List<ReportCategoryItem> =
        getApplication<Application>().resources.getStringArray(R.array.report_categories)
            .mapIndexed { i, label -> ReportCategoryItem(i + 1, label) }

    fun trackFeedbackRating(context: Context, entity: String, quizConfigId: String, sessionId: String, rating: FeedbackRating) =
        FeedbackTracker(context).submitVote(entity.lowercase(), questionId, sessionId,
            rating == FeedbackRating.POSITIVE, quizConfigId, CONTEXT_TYPE)

    fun submitReport(context: Context, text: String, categoryId: Int, entity: String, quizConfigId: String) =
        FeedbackTracker(context).submitIssue(entity.lowercase(), questionId, text, sessionId,
            categoryId, quizConfigId, CONTEXT_TYPE)

    private companion object {
        const val CONTEXT_TYPE = "contextual_quiz"
    }
}
