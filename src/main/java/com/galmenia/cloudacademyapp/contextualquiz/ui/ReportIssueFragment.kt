/*
 * Shows a free-text form for reporting an issue in a category passed in the arguments, and sends
 * it through the activity-scoped ReportCategoryViewModel. onViewCreated reads the category, quiz
 * config id and feedback entity from the arguments and sets the toolbar title and back arrow. On
 * submit it passes the typed text with those values to submitReport and then leaves the screen.
 * Back presses and the toolbar arrow both navigate up one step.
 */
package com.galmenia.cloudacademyapp.contextualquiz.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import app.core.common.feedback.viewmodel.ReportCategoryViewModel
import com.galmenia.cloudacademyapp.activities.fragments.BaseFragment
import com.galmenia.cloudacademyapp.networking.response.ReportCategoryItem
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.qa.application.R

class ReportIssueFragment : BaseFragment() {
    /**
     * Scoped to the host activity, so every fragment of that activity that uses activityViewModels
     * gets the same instance.
     */
    val reportViewModel: ReportCategoryViewModel by activityViewModels()

    var quizConfigId: String? = null
        private set

    var feedbackEntity: String? = null
        private set

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.report_issue_detail,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This runs only on a keyboard action, not on each keystroke. The submit button is enabled
        // when the field holds at least one character, and returning true consumes the action.
        requireView().findViewById<TextInputLayout>(R.id.report_field)
            .editText?.setOnEditorActionListener { _, _, _ ->
                //validate the input, enable/disable button
                requireView().findViewById<MaterialButton>(R.id.submit_button).isEnabled =
                    requireView().findViewById<TextInputLayout>(R.id.report_field).editText?.text.toString().isNotEmpty()
                true
            }

        // A missing category leaves the toolbar title empty and sends id 0 in the report.
        val category = arguments?.getParcelable<ReportCategoryItem>("report_category")
        requireView().findViewById<Toolbar>(R.id.detail_toolbar).apply {
            title = category?.label ?: ""
            val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back_black)?.apply {
                setTint(ContextCompat.getColor(requireContext(), R.color.neutral500))
            }
            navigationIcon = drawable

            setNavigationOnClickListener {
                findNavController().navigateUp()
            }
        }

        quizConfigId = arguments?.getString("quiz_config_id")
        feedbackEntity = arguments?.getString("feedback_entity")

        // Null arguments and a missing field are replaced with empty strings or 0, so submitReport
        // always gets non-null values.
        requireView().findViewById<MaterialButton>(R.id.submit_button).setOnClickListener {
            reportViewModel.submitReport(
                requireContext(),
                requireView().findViewById<TextInputLayout>(R.id.report_field).editText?.text?.toString() ?: "",
                category?.id ?: 0,
                feedbackEntity ?: "",
                quizConfigId ?: ""
            )
            // The first navigateUp leaves this detail screen, and the second also leaves the
            // destination below it.
            findNavController().navigateUp()
            findNavController().navigateUp()
        }

        // Bound to the view lifecycle, so the callback is removed when this view is destroyed.
        // While it is enabled, it replaces the default back handling with a single navigateUp.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                findNavController().navigateUp()
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
