/*
 * A fixed two-page ViewPager2 adapter. Each ResultPage gets its index in the "page" argument and
 * reads the activity-scoped ContextualQuizViewModel, so both pages show the same quiz's result.
 */
package com.galmenia.cloudacademyapp.contextualquiz.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.qa.application.R
import platform.learning.core.quiz.viewmodel.ContextualQuizViewModel

/** The two result pages: the overview (score) and the questions with how each ended. */
class ResultPagerAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(fragmentManager, lifecycle) {
    override fun getItemCount() = 2

    /**
     * A new fragment per position; FragmentStateAdapter saves and restores the pages it creates.
     */
    override fun createFragment(position: Int): Fragment = ResultPage().apply { arguments = Bundle().apply { putInt("page", position) } }
}

/** A page of the contextual quiz result, read from the flow's view model. */
class ResultPage : Fragment() {
    /**
     * activityViewModels gives the instance owned by the host activity, which its other fragments
     * share.
     */
    private val viewModel: ContextualQuizViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = TextView(inflater.context).apply {
        id = R.id.cq_result_page
        setPadding(48, 48, 48, 48)
        // Read once, when the view is created; a later change to resultSkill does not update the
        // text.
        val result = viewModel.resultSkill.value
        // Page 0 shows the score, as 0 of 0 while there is no result; any other page lists the
        // answered questions.
        text = if (arguments?.getInt("page") == 0) getString(R.string.cq_result_overview, result?.correct ?: 0, result?.total ?: 0)
        else result?.sessions.orEmpty().joinToString("\n") { s ->
            val question = viewModel.questions.firstOrNull { it.id == s.questionId }?.text ?: s.questionId.toString()
            // Only the exact status "CORRECT" counts as right; every other status is shown as
            // wrong.
            getString(if (s.status == "CORRECT") R.string.cq_result_correct else R.string.cq_result_wrong, question)
        }
    }
}
