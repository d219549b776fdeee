package adapters

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.galmenia.cloudacademyapp.models.Question
import com.qa.application.R
import fentania.QuestionsFragment
import quiz.QuizController
import status.AnswerStatus

/** The result tabs: an overview of the score, then the correct, wrong and skipped questions. */
class QuizResultPagerAdapter(
    private val screen: Activity,
    fragmentManager: FragmentManager,
    private val controller: QuizController
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val answers = mutableMapOf<AnswerStatus, List<Question>>()

    fun setAnswers(questions: List<Question>, status: AnswerStatus) {
        answers[status] = questions
        notifyDataSetChanged()
    }

    override fun getCount() = 4

    override fun getItemPosition(item: Any) = POSITION_NONE

    override fun getPageTitle(position: Int): CharSequence = screen.getString(
        listOf(R.string.overview, R.string.quiz_result_correct, R.string.quiz_result_wrong, R.string.quiz_result_skipped)[position])

    override fun getItem(position: Int): Fragment {
        val result = controller.result
        if (position == 0) return QuizOverviewFragment().apply {
            arguments = bundleOf("text" to screen.getString(R.string.quiz_result_score, result?.score ?: 0,
                result?.correctAnswers ?: 0, result?.wrongAnswers ?: 0, result?.skippedAnswers ?: 0))
        }
        return QuestionsFragment(answers[AnswerStatus.values()[position - 1]].orEmpty()).apply {
            arguments = bundleOf("is_exam" to (result?.isExam == true), "recommended_id" to result?.recommendedID?.toString())
        }
    }
}

/** The score of a graded session. */
class QuizOverviewFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            id = R.id.quiz_result_overview
            setPadding(48, 48, 48, 48)
            text = arguments?.getString("text")
        }
}
