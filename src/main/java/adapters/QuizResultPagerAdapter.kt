/*
 * Builds four result pages from the controller's result and from the question lists stored for
 * each AnswerStatus. Page 0 is a QuizOverviewFragment, which gets its text and exam areas through
 * arguments. Pages 1 to 3 are QuestionsFragments whose lists are looked up by the AnswerStatus at
 * ordinal position - 1. setAnswers stores a list, and with POSITION_NONE the pager rebuilds its
 * pages so the new lists show.
 */
package adapters

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.binding.ExamAreaItemBinding
import com.galmenia.cloudacademyapp.models.ExamArea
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
    /**
     * Keyed by status; a status never set gives an empty list in getItem.
     */
    private val answers = mutableMapOf<AnswerStatus, List<Question>>()

    fun setAnswers(questions: List<Question>, status: AnswerStatus) {
        answers[status] = questions
        notifyDataSetChanged()
    }

    /**
     * Fixed at four to match the four titles. The first three AnswerStatus values must follow the
     * title order correct, wrong, skipped for getItem's index to line up.
     */
    override fun getCount() = 4

    /**
     * Every page counts as changed, so after notifyDataSetChanged the pager recreates its
     * fragments instead of keeping old lists.
     */
    override fun getItemPosition(item: Any) = POSITION_NONE

    override fun getPageTitle(position: Int): CharSequence = screen.getString(
        listOf(R.string.overview, R.string.quiz_result_correct, R.string.quiz_result_wrong, R.string.quiz_result_skipped)[position])

    override fun getItem(position: Int): Fragment {
        // A null result gives zeros in the score text, no outcome line and no areas.
        val result = controller.result
        if (position == 0) return QuizOverviewFragment().apply {
            val score = screen.getString(R.string.quiz_result_score, result?.score ?: 0,
                result?.correctAnswers ?: 0, result?.wrongAnswers ?: 0, result?.skippedAnswers ?: 0)
            // An exam's outcome and its areas' scores come first.
            val passed = result?.passed?.let { screen.getString(if (it) R.string.exam_passed else R.string.exam_failed) + "\n" }
            // Example: passed true gives the exam_passed text, a newline, then the score; a null
            // passed gives the score alone.
            arguments = bundleOf("text" to passed.orEmpty() + score)
            // The areas are copied into an ArrayList because putParcelableArrayList takes one;
            // null areas leave the overview with no area rows.
            arguments!!.putParcelableArrayList("areas", result?.areas?.let { ArrayList(it) })
        }
        // Position 1 maps to values()[0], 2 to [1] and 3 to [2].
        return QuestionsFragment(answers[AnswerStatus.values()[position - 1]].orEmpty()).apply {
            // recommendedID is passed as a string, or as null when absent.
            arguments = bundleOf("is_exam" to (result?.isExam == true), "recommended_id" to result?.recommendedID?.toString())
        }
    }
}

/** The score of a graded session, and an exam's areas with the score each asked for and the score reached. */
class QuizOverviewFragment : Fragment() {
    /**
     * Builds its views in code: a padded text view above one inflated row per parcelled ExamArea,
     * all in a vertical column. The column sits inside a ScrollView so a long area list can
     * scroll.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val column = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(TextView(inflater.context).apply {
            id = R.id.quiz_result_overview
            setPadding(48, 48, 48, 48)
            text = arguments?.getString("text")
        })
        arguments?.getParcelableArrayList<ExamArea>("areas")?.forEach { area ->
            with(ExamAreaItemBinding.inflate(inflater, column, true)) {
                examAreaItemName.text = area.title
                examAreaItemReqScore.text = getString(R.string.exam_required_score, area.requiredScore)
                examAreaItemScore.text = getString(R.string.exam_area_score, area.score ?: 0)
                // Example: score 70 with requiredScore 70 is green. A null score counts as 0, so
                // it is red unless requiredScore is 0 or less.
                scorePercentage.setBackgroundResource(if ((area.score ?: 0) >= area.requiredScore) R.color.success500 else R.color.danger500)
            }
        }
        return ScrollView(inflater.context).apply { addView(column) }
    }
}
