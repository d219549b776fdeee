package com.galmenia.cloudacademyapp.contextualquiz.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.galmenia.cloudacademyapp.activities.fragments.BaseFragment
import com.galmenia.cloudacademyapp.contextualquiz.model.QuizResultSkillResponse
import com.galmenia.cloudacademyapp.views.ProgressButton
import com.qa.application.R
import app.shared.common.ViewIds
import platform.learning.core.quiz.viewmodel.ContextualQuizViewModel

/**
 * Opens a quiz by the cq_id argument and starts it when the button is tapped, then follows the
 * view model's LiveData. A started session moves to the question screen, a result skill moves to
 * the result screen, and an error resets the button.
 */
class ContextualQuizLanding: BaseFragment() {
    /**
     * Scoped to the activity, so every fragment in the flow shares this view model and its state.
     */
    val viewModel: ContextualQuizViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cq_landing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(ViewIds.quizName).text = arguments?.getString("cq_name")
        // cq_id must be in the arguments; if it is missing, the !! throws a NullPointerException.
        viewModel.loadQuiz(arguments?.getString("cq_id")!!)
        val button = requireView().findViewById<ProgressButton>(ViewIds.startButton)
        button.setOnClickListener {
            // The loading state stays until a quiz outcome navigates away, or an error ends it.
            button.showLoading()
            viewModel.startQuiz()
        }
        // Any error emission clears the button's loading state, whatever the error holds.
        viewModel.error.observe(viewLifecycleOwner, { button.hideLoading() })
        requireView().findViewById<TextView>(ViewIds.closeText).setOnClickListener {
            requireActivity().finish()
        }
        viewModel.startedSession.observe(viewLifecycleOwner, { session ->
            findNavController()
                .navigate(R.id.action_contextualQuizLanding_to_contextualQuestionFragment)
            // Once the quiz has started, a later result must not trigger the result screen from here
            viewModel.resultSkill.removeObservers(viewLifecycleOwner)
        })
        // A result can arrive here before any start, and it sends the user straight to results.
        viewModel.resultSkill.observe(viewLifecycleOwner, { response: QuizResultSkillResponse ->
            findNavController()
                .navigate(R.id.action_contextualQuizLanding_to_contextualResultFragment)
            // Only the first result navigates for this view. A new view adds fresh observers, so
            // later values are ignored until then.
            viewModel.resultSkill.removeObservers(viewLifecycleOwner)
        })
    }
}
