/*
 * Shows a screen where the learner rates a quiz or question with thumbs up or down, or picks a
 * report category that opens the report-issue screen. onViewCreated reads the feedback_entity,
 * quiz_config_id and session_id arguments first, because the title, the category list and
 * applyRating all depend on them. Both view models are activity-scoped, so the saved rating and
 * the session and question ids are shared with other screens in the same activity. A rating saved
 * earlier is restored on screen without being sent again, while a tap restyles both buttons, saves
 * a Feedback and tracks the rating.
 */
package com.galmenia.cloudacademyapp.contextualquiz.ui

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import platform.learning.core.quiz.viewmodel.ContextualQuizViewModel
import app.core.common.feedback.viewmodel.ReportCategoryViewModel
import platform.learning.core.ui.theme.ThemeHelper
import com.galmenia.cloudacademyapp.activities.fragments.BaseFragment
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.response.ReportCategoryItem
import com.galmenia.cloudacademyapp.networking.response.v3.Feedback
import com.galmenia.cloudacademyapp.networking.response.v3.FeedbackRating
import com.google.android.material.button.MaterialButton
import com.qa.application.R

class LeaveFeedbackFragment : BaseFragment() {

    /**
     * Activity-scoped, so the session id and question id set here stay visible to the report-issue
     * screen reached from this one.
     */
    private val reportCategoryViewModel by activityViewModels<ReportCategoryViewModel>()

    private val quizViewModel by activityViewModels<ContextualQuizViewModel>()

    /**
     * Row order in the list matches this list, so the item-click index maps straight back to a
     * category.
     */
    var reportCategories = emptyList<ReportCategoryItem>()
        private set

    var feedbackEntity: String? = null
        private set

    var quizConfigId: String? = null
        private set

    private var sessionId: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.leave_feedback_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<Toolbar>(R.id.feedback_toolbar).setNavigationOnClickListener {
            findNavController().navigateUp()
        }

        // These arguments must be read before applyRating or loadReportCategories runs, since both
        // use the stored values.
        feedbackEntity = arguments?.getString("feedback_entity")

        quizConfigId = arguments?.getString("quiz_config_id")

        sessionId = arguments?.getString("session_id")

        // A missing session id is passed on as an empty string.
        reportCategoryViewModel.updateSessionId(sessionId ?: "")
        // Takes the question shown in the quiz at the moment the view is created.
        reportCategoryViewModel.questionId = quizViewModel.currentQuestion.id

        requireView().findViewById<TextView>(R.id.leave_feedback_title).text =
            if (feedbackEntity == StripeType.QUIZ.toString()) {
                getString(R.string.leave_feedback_question_prompt_session)
            } else {
                getString(R.string.leave_feedback_question_prompt)
            }

        requireView().findViewById<MaterialButton>(R.id.positive_feedback).setOnClickListener {
            applyRating(FeedbackRating.POSITIVE)
        }

        requireView().findViewById<MaterialButton>(R.id.negative_feedback).setOnClickListener {
            applyRating(FeedbackRating.NEGATIVE)
        }

        // Already answered the feedback question, retaining the state.
        val feedback = quizViewModel.getSavedFeedback()
        // Restores a rating only when the saved feedback has both an entity id and type;
        // applyRating sets both from feedbackEntity, so feedback saved while it was null is not
        // restored.
        if (feedback?.entityId != null && feedback.entityType != null) {
            // Passing false restyles the buttons without saving or tracking again; first throws if
            // no FeedbackRating has the saved label.
            applyRating(FeedbackRating.values().first { it.rating == feedback.label }, false)
        }

        // Bound to viewLifecycleOwner, so the callback is removed with the view; back behaves like
        // the toolbar arrow.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    findNavController().navigateUp()
                }
            }
        )

        loadReportCategories()
    }

    fun loadReportCategories() {

        // A null entity is looked up as an empty string.
        reportCategories = reportCategoryViewModel.getReportCategories(feedbackEntity ?: "")

        // Each row shows only the category label, placed in the feedbackReportItemTitle view of
        // the item layout.
        requireView().findViewById<ListView>(R.id.feedback_categories).adapter = ArrayAdapter(
            requireContext(),
            R.layout.feedback_issue_item,
            R.id.feedbackReportItemTitle,
            reportCategories.map { it.label }
        )

        // Forwards the tapped category together with the entity and quiz config id; the session id
        // is not put in this bundle.
        requireView().findViewById<ListView>(R.id.feedback_categories)
            .setOnItemClickListener { _, _, index, _ ->
                findNavController().navigate(
                    R.id.action_leaveFeedbackDialogFragment_to_reportIssueFragment,
                    bundleOf(
                        "report_category" to reportCategories[index],
                        "feedback_entity" to feedbackEntity,
                        "quiz_config_id" to quizConfigId
                    )
                )
            }
    }

    /**
     * Any rating other than POSITIVE takes the negative branch. The chosen button gets the theme
     * primary colour and a filled icon, and the other is reset to neutral500 with an outline icon,
     * so switching ratings always leaves exactly one button highlighted.
     */
    fun applyRating(rating: FeedbackRating, shouldSend: Boolean = true) {

        if (rating == FeedbackRating.POSITIVE) {
            requireView().findViewById<MaterialButton>(R.id.positive_feedback).apply {
                setTextColor(ThemeHelper.getInstance(requireContext()).currentTheme().primary())
                icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_thumbs_up_filled)
                iconTint = ColorStateList.valueOf(ThemeHelper.getInstance(requireContext()).currentTheme().primary())
            }

            requireView().findViewById<MaterialButton>(R.id.negative_feedback).apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.neutral500))
                icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_thumbs_down)
                iconTint = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.neutral500))
            }
        } else {
            requireView().findViewById<MaterialButton>(R.id.negative_feedback).apply {
                setTextColor(ThemeHelper.getInstance(requireContext()).currentTheme().primary())
                icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_thumbs_down_filled)
                iconTint = ColorStateList.valueOf(ThemeHelper.getInstance(requireContext()).currentTheme().primary())
            }

            requireView().findViewById<MaterialButton>(R.id.positive_feedback).apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.neutral500))
                icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_thumbs_up)
                iconTint = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.neutral500))
            }
        }

        // Runs on user taps only; restoring saved state passes false.
        if (shouldSend) {
            quizViewModel.saveFeedback(
                Feedback(
                    entityId = feedbackEntity,
                    sessionId = sessionId,
                    label = rating.rating,
                    course = quizConfigId?.toInt(),
                    entityType = feedbackEntity
                )
            )
            // Null ids are sent to tracking as empty strings.
            reportCategoryViewModel.trackFeedbackRating(
                requireContext(),
                feedbackEntity ?: "",
                quizConfigId ?: "",
                sessionId ?: "",
                rating
            )
        }
    }

    /**
     * Adds nothing beyond the base class; the back callback is cleared through viewLifecycleOwner,
     * not here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
