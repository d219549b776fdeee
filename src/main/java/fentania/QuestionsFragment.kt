/*
 * Lists the questions passed to the constructor and opens the feedback screen for the one tapped.
 * The binding exists only from onCreateView to onDestroyView. onViewCreated reads the exam flag
 * and recommended id from the arguments and passes them to each row's tap callback, which builds
 * the intent in startFeedback. With no questions, the list is hidden and an empty view is shown.
 */
package fentania

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.QuestionsOverviewFragmentBinding
import com.galmenia.cloudacademyapp.activities.FeedbackActivity
import adapters.QuestionAdapter
import com.galmenia.cloudacademyapp.models.Question
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.util.gone
import com.galmenia.cloudacademyapp.util.show

/**
 * An instance the system recreates is built with the no-argument constructor, so it starts with an
 * empty list.
 */
class QuestionsFragment(private val questions: List<Question> = emptyList()) : ToolbarFragment() {

    private var _binding: QuestionsOverviewFragmentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = QuestionsOverviewFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing bundle or key counts as a quiz, not an exam.
        val isExam = arguments?.getBoolean("is_exam") ?: false
        val id = arguments?.getString("recommended_id")
        with(binding) {
            questionsList.layoutManager = LinearLayoutManager(view.context)
            questionsList.overScrollMode = View.OVER_SCROLL_NEVER
            if (questions.isNotEmpty()) {
                questionsList.adapter = QuestionAdapter(questions) { question ->
                    startFeedback(question, isExam, id)
                }
            } else {
                questionsList.gone()
                emptyQuestionView.show()
            }
        }
    }

    fun startFeedback(question: Question, isExam: Boolean, recommendedId: String?) {
        val intent = Intent(requireActivity(), FeedbackActivity::class.java).apply {
            // The session id is fixed at "-1" for every question opened from this list.
            putExtra("ENTITY_SESSION_ID", "-1")
            // A null question or discussion id is sent as 0.
            putExtra("ENTITY_ID", question.question_id?.toInt() ?: 0)
            putExtra("EXPLANATION_ID", question.discussion_id?.toInt() ?: 0)
            // Both context extras carry the same value: EXAM when isExam, otherwise QUIZ.
            putExtra("ENTITY_CONTEXT", if (isExam) StripeType.EXAM.toString() else StripeType.QUIZ.toString())
            putExtra("ENTITY_CONTEXT_TYPE", if (isExam) StripeType.EXAM.toString() else StripeType.QUIZ.toString())
            // With no recommended id, ENTITY_CONTEXT_ID is left out of the intent entirely.
            recommendedId?.let {
                putExtra("ENTITY_CONTEXT_ID", recommendedId)
            }
        }
        // The result goes to the host activity, which keeps the votes.
        requireActivity().startActivityForResult(intent, QuestionFragment.FEEDBACK_REQUEST_CODE)
    }

    companion object
}
