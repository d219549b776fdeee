/*
 * Inflates the feedback layout without a parent and looks up its twelve views once, as the
 * property initialisers run in declaration order during construction. The private constructor
 * makes inflate the only way to get an instance, and each call inflates a fresh view tree.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.qa.application.R

/** The views of the feedback layout. */
class FeedbackBinding private constructor(val root: View) {
    /**
     * findViewById searches the whole tree under root. Because these properties have non-null
     * types, a layout without one of the ids fails construction rather than leaving a null
     * property.
     */
    val title: TextView = root.findViewById(R.id.feedback_title)
    val feedbackQuestionContainer: View = root.findViewById(R.id.feedback_question_container)
    val feedbackQuestionYes: Button = root.findViewById(R.id.feedback_question_yes)
    val feedbackQuestionNo: Button = root.findViewById(R.id.feedback_question_no)
    val feedbackQuestionKarmaGained: View = root.findViewById(R.id.feedback_question_karma)
    val feedbackExpYes: Button = root.findViewById(R.id.feedback_exp_yes)
    val feedbackExpNo: Button = root.findViewById(R.id.feedback_exp_no)
    val feedbackExpKarmaGained: View = root.findViewById(R.id.feedback_exp_karma)
    val questionIssueButton: View = root.findViewById(R.id.feedback_question_issue)
    val explanationIssueButton: View = root.findViewById(R.id.feedback_explanation_issue)
    val quizResultButton: View = root.findViewById(R.id.feedback_quiz_result)
    val closeButton: View = root.findViewById(R.id.feedback_close)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = FeedbackBinding(inflater.inflate(R.layout.feedback, null, false))
    }
}
