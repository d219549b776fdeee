/*
 * Runs one question screen of a contextual quiz on top of the activity-scoped
 * ContextualQuizViewModel, which owns the questions, the current index, the selections and the
 * saved explanations. onViewCreated wires the toolbar and the skip button, then the bottom sheet,
 * list layouts and observers, and finally asks the view model to show the current question. Each
 * questionState emission rebuilds the indicator and answer lists, refills the question text and
 * buttons, and may reveal the result sheet. The button handlers only call view-model actions and
 * read their outcome back through these observers; quizResult navigates to the results screen and
 * error shows a short-lived banner.
 */
package com.galmenia.cloudacademyapp.contextualquiz.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.galmenia.cloudacademyapp.views.ProgressButton
import com.google.android.material.button.MaterialButton

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager

import com.galmenia.cloudacademyapp.activities.fragments.BaseFragment
import com.galmenia.cloudacademyapp.contextualquiz.adapter.AnswerInputType
import com.galmenia.cloudacademyapp.contextualquiz.adapter.QuestionAnswerAdapter
import com.galmenia.cloudacademyapp.contextualquiz.adapter.QuestionIndicatorAdapter
import com.galmenia.cloudacademyapp.contextualquiz.adapter.QuizAnswerItem
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.util.ViewAnimator
import com.galmenia.cloudacademyapp.util.applySchedulers
import com.galmenia.cloudacademyapp.util.show
import com.galmenia.cloudacademyapp.util.showIf
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import com.qa.application.R

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import platform.learning.core.quiz.viewmodel.ContextualQuizViewModel
import platform.learning.core.ui.theme.ThemeHelper

import quizdata.model.QuizAnswer
import quizdata.model.QuizQuestion
import quizdata.type.QuestionAnswerStatus

class ContextualQuestionFragment : BaseFragment() {

    /**
     * Null until setupBottomSheet runs; the slide and state callbacks read it back through this
     * field.
     */
    var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>? = null
    /**
     * True while the result sheet must stay visible; the sheet callback reads it and
     * showAnswerResult and the next-question click change it.
     */
    var answerRevealed = false
    /**
     * Scoped to the hosting activity, so its state survives this fragment's view and is shared
     * with any fragment that asks for the same view model there.
     */
    val viewModel: ContextualQuizViewModel by activityViewModels()

    /**
     * Each getter below calls findViewById again on every access, so it only works between
     * onViewCreated and the view's destruction, and the handlers that use them must not run
     * outside that window.
     */
    private fun <T : View> find(id: Int): T = requireView().findViewById(id)
    private val cq_toolbar get() = find<Toolbar>(R.id.cq_toolbar)
    private val btnSkipQuestion get() = find<View>(R.id.btnSkipQuestion)
    private val check_answer_btn get() = find<ProgressButton>(R.id.check_answer_btn)
    private val next_question get() = find<ProgressButton>(R.id.next_question)
    private val error_banner get() = find<LinearLayout>(R.id.error_banner)
    private val View.message get() = findViewById<TextView>(R.id.message)
    private val questions_out_of get() = find<TextView>(R.id.questions_out_of)
    private val question_title get() = find<TextView>(R.id.question_title)
    private val multiline_prompt get() = find<TextView>(R.id.multiline_prompt)
    private val question_indicator_list get() = find<RecyclerView>(R.id.question_indicator_list)
    private val cq_answers_list get() = find<RecyclerView>(R.id.cq_answers_list)
    private val answerResult get() = find<LinearLayout>(R.id.answerResult)
    private val buttons_area get() = find<View>(R.id.buttons_area)
    private val result_label get() = find<TextView>(R.id.result_label)
    private val result_icon get() = find<ImageView>(R.id.result_icon)
    private val explanation_content get() = find<TextView>(R.id.explanation_content)
    private val learn_more_link get() = find<TextView>(R.id.learn_more_link)
    private val learn_more_view get() = find<View>(R.id.learn_more_view)
    private val save_explanation_button get() = find<MaterialButton>(R.id.save_explanation_button)
    private val btnLeaveFeedbackCollapsed get() = find<View>(R.id.btnLeaveFeedbackCollapsed)
    private val btnLeaveFeedback get() = find<View>(R.id.btnLeaveFeedback)
    /**
     * Converts dp to pixels by the screen density, truncating; for example 16 dp at density 2.75
     * gives 44 px.
     */
    private fun Context.dip(value: Int) = (value * resources.displayMetrics.density).toInt()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.contextual_question_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val back = ContextCompat.getDrawable(requireContext(), R.drawable.ic_close)
        back?.setTint(ThemeHelper.getInstance(requireContext()).currentTheme().primary())
        cq_toolbar.navigationIcon = back
        cq_toolbar.setNavigationOnClickListener {
            MaterialAlertDialogBuilder(requireContext(), R.style.MaterialAlertDialog_Custom)
                .setTitle(R.string.quit_prompt)
                .setMessage(R.string.quit_msg)
                .setPositiveButton(getString(R.string.quit)) { _, _ ->
                    requireActivity().onBackPressed()
                }
                .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        }

        // Marks the question skipped before moving on, and disables checking until an answer is
        // picked for the next question.
        btnSkipQuestion.setOnClickListener {
            viewModel.skipQuestion()
            viewModel.nextQuestion()
            check_answer_btn.isEnabled = false
        }

        setupBottomSheet()
        setupRecyclerViews()
        observeViewModel()

        // Runs after the observers are registered, so the question state it produces reaches
        // observeViewModel.
        viewModel.showCurrentQuestion()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun observeViewModel() {
        // The pair holds whether the answer has been checked and the question to display.
        viewModel.questionState.observe(viewLifecycleOwner) {
            val isChecked = it.first
            // Rebuilds the indicators first; that call also rebuilds the answer list, so
            // showQuestion then works on fresh lists.
            updateQuestionIndicators()
            showQuestion(it.second)
            check_answer_btn.hideLoading()

            // The result sheet also opens on the last question when it was not skipped, even if
            // the pair says unchecked.
            if (isChecked || (viewModel.currentIndex == viewModel.questions.lastIndex && viewModel.currentQuestion.status != QuestionAnswerStatus.SKIPPED)) {
                showAnswerResult()
            }
        }

        viewModel.quizResult.observe(viewLifecycleOwner) {
            findNavController().navigate(R.id.action_contextualQuestionFragment_to_contextualResultFragment)
        }

        viewModel.error.observe(viewLifecycleOwner) {
            // Null errors are ignored; leaveFeedbackHandler sets the error to null before leaving
            // this screen.
            it?.let { error ->
                error_banner.message.text = error.message
                error_banner.message.textSize = 15f
                val background = ColorDrawable()
                background.color = ContextCompat.getColor(requireContext(), R.color.danger500)
                error_banner.background = background

                // Both progress buttons stop loading so the user can retry after the failed
                // action.
                error_banner.show()
                check_answer_btn.hideLoading()
                next_question.hideLoading()

                // The banner hides itself two seconds after it is shown.
                Observable.timer(2, TimeUnit.SECONDS)
                    .applySchedulers()
                    .subscribe({
                        ViewAnimator.hide(error_banner)
                    }, { })
            }
        }
    }

    fun showQuestion(question: QuizQuestion) {
        // Shows a 1-based position, for example index 2 of 10 questions reads "3/10".
        questions_out_of.text = "${viewModel.currentIndex + 1}/${viewModel.questionCount}"

        var html = question.text
        // Paragraph tags are removed before HTML parsing so the title does not get the paragraph
        // spacing that fromHtml adds.
        html = html.replace("<p>", "")
        html = html.replace("</p>", "")
        question_title.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

        multiline_prompt.text = String.format(getString(R.string.question_answers), question.answers.size, resources.getQuantityString(R.plurals.answers, question.answers.size))
        // Hidden on the last question, where there is nothing to skip to.
        btnSkipQuestion.showIf(viewModel.currentIndex < viewModel.questionCount - 1)

        // For a skipped question checking is allowed only when exactly as many answers are
        // selected as it has correct answers; with 2 correct answers and 1 selected the button
        // stays disabled.
        check_answer_btn.isEnabled = !(viewModel.currentQuestion.status == QuestionAnswerStatus.SKIPPED && viewModel.selectedAnswers.size != viewModel.currentQuestion.correctAnswersCount)
        // The label reads "check answer" only for a skipped question not yet checked; every other
        // case advances, so it reads "next".
        check_answer_btn.text = getString(if (viewModel.currentQuestion.status == QuestionAnswerStatus.SKIPPED && !viewModel.isAnswerChecked) R.string.check_answer else R.string.next)

        // Replaced on every showQuestion, so the branch always reflects the question shown now.
        check_answer_btn.setOnClickListener {
            check_answer_btn.showLoading()
            // On the last question, unless it was skipped, the click ends the quiz instead of
            // checking or advancing.
            if (viewModel.currentIndex + 1 == viewModel.questionCount && viewModel.currentQuestion.status != QuestionAnswerStatus.SKIPPED) {
                viewModel.finishQuiz()
            } else if (viewModel.currentQuestion.status == QuestionAnswerStatus.SKIPPED && !viewModel.isAnswerChecked) {
                viewModel.checkAnswer()
            } else {
                viewModel.nextQuestion()
                check_answer_btn.isEnabled = false
            }
        }
    }

    /**
     * Runs for each tapped answer; it applies the same enable rule as showQuestion, then rebuilds
     * the answer list so the new selection state is drawn.
     */
    private val answerSelectedHandler = { answer: QuizAnswer ->
        viewModel.selectAnswer(answer.id)
        check_answer_btn.isEnabled = viewModel.currentQuestion.status != QuestionAnswerStatus.SKIPPED || (viewModel.selectedAnswers.size == viewModel.currentQuestion.correctAnswersCount)

        updateAnswers()
    }

    /**
     * Saved explanations use the theme's primary colour and a filled bookmark; unsaved ones use
     * the neutral colour and an outlined bookmark.
     */
    fun updateSaveButton(isSaved: Boolean) {
        save_explanation_button.iconTint =
            ColorStateList.valueOf(if (isSaved) ThemeHelper.getInstance(requireContext())
                .currentTheme()
                .primary() else ContextCompat.getColor(requireContext(), R.color.neutral500))
        save_explanation_button.text = getString(if (isSaved) R.string.saved else R.string.save)
        save_explanation_button.setTextColor(if (isSaved) ThemeHelper.getInstance(requireContext())
            .currentTheme()
            .primary() else ContextCompat.getColor(requireContext(), R.color.neutral500))
        save_explanation_button.icon =
            ContextCompat.getDrawable(requireContext(), if (isSaved) R.drawable.ic_bookmark else R.drawable.ic_bookmark_outlined)
    }

    /**
     * Passes the real screen width in pixels to the indicator adapter, together with one pair per
     * question of whether it is current and its status.
     */
    fun updateQuestionIndicators() {
        val displayMetrics = DisplayMetrics()
        // On newer platforms the context's own display is tried first; older ones read the window
        // manager's default display.
        val display: Display? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A context with no display of its own (as under Robolectric) falls back to the window's.
            runCatching { requireContext().display }.getOrNull() ?: requireActivity().windowManager.defaultDisplay
        } else {
            @Suppress("DEPRECATION")
            requireActivity().windowManager.defaultDisplay
        }

        // If no display was found the metrics object is left as constructed.
        display?.getRealMetrics(displayMetrics)

        question_indicator_list.adapter = QuestionIndicatorAdapter(
            viewModel.questions.mapIndexed { index, quizQuestion -> Pair(index == viewModel.currentIndex, quizQuestion.status) },
            displayMetrics.widthPixels)

        question_indicator_list.overScrollMode = View.OVER_SCROLL_NEVER
        cq_answers_list.overScrollMode = View.OVER_SCROLL_NEVER

        // Keeps both lists in step, since each question change also changes the answer set.
        updateAnswers()
    }

    /**
     * Builds a new adapter each time instead of updating items; each answer's state is derived
     * from the submitted answers, and the input type is checkboxes for multiple-choice questions
     * and radio buttons otherwise.
     */
    fun updateAnswers() {
        cq_answers_list.adapter = QuestionAnswerAdapter(viewModel.currentAnswers.map {
            QuizAnswerItem(it,
                viewModel.answerState(it.id,
                    viewModel.submittedAnswers),
                if (viewModel.isMultipleChoice) AnswerInputType.CHECKBOX else AnswerInputType.RADIOBUTTON) },
            answerSelectedHandler
        )
    }

    /**
     * The sheet can be hidden and starts hidden, so it appears only once showAnswerResult
     * collapses it.
     */
    fun setupBottomSheet() {
        bottomSheetBehavior = BottomSheetBehavior.from(answerResult)
        bottomSheetBehavior?.isHideable = true
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN

        bottomSheetBehavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            // Keeps the buttons area right above the sheet while it slides
            override fun onSlide(bottomSheet: View, progress: Float) {
                val peek = bottomSheetBehavior?.peekHeight ?: 0
                val height = resources.displayMetrics.heightPixels - bottomSheet.top
                // Non-positive progress means the sheet is between hidden and collapsed, so the
                // offset is fixed at the peek height; for example peek 200, sheet 600 and 16 dp as
                // 48 px give -352, lifting the buttons 352 px.
                val translation = if (progress <= 0) {
                    (peek - bottomSheet.height).toFloat() + requireContext().dip(16)
                } else {
                    (height - bottomSheet.height).toFloat() + requireContext().dip(16)
                }
                buttons_area.translationY = translation
            }

            // Once the answer is revealed the sheet falls back to collapsed instead of hiding
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (answerRevealed && newState == BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
        })

        // Both feedback buttons, in the collapsed and expanded layouts of the sheet, open the same
        // dialog.
        btnLeaveFeedbackCollapsed.setOnClickListener { leaveFeedbackHandler(it) }
        btnLeaveFeedback.setOnClickListener { leaveFeedbackHandler(it) }
    }

    private val leaveFeedbackHandler = { _: View ->
        viewModel.error.value = null
        findNavController().navigate(
            R.id.action_contextualQuestionFragment_to_leaveFeedbackDialogFragment,
            Bundle().apply {
                putString("feedback_entity", StripeType.QUESTION.toString())
                // The session id is looked up at the current index, so sessionIds is read in the
                // same order as the questions.
                putString("session_id", viewModel.sessionIds[viewModel.currentIndex].toString())
                putString("quiz_config_id", viewModel.currentQuestion.quizConfigId.toString()) })
    }


    fun setupRecyclerViews() {
        // Indicators scroll horizontally; answers use the default vertical list.
        question_indicator_list.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        cq_answers_list.layoutManager = LinearLayoutManager(requireContext())
    }

    fun showAnswerResult() {
        // Setting answerRevealed right after collapsing keeps later hide attempts from closing the
        // sheet.
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        answerRevealed = true
        buttons_area.show()

        // Only a WRONG status counts as incorrect; every other status, or a missing state, shows
        // the success text and icon.
        val isIncorrect = viewModel.questionState.value?.second?.status == QuestionAnswerStatus.WRONG
        val explanation = viewModel.questionState.value?.second?.explanation

        if (isIncorrect) {
            result_label.text = getText(R.string.cq_not_correct)
            result_label.setTextColor(ContextCompat.getColor(requireContext(), R.color.neutral500))
            result_icon.setImageDrawable(null)
            ViewAnimator.hide(result_icon)

        } else {
            result_label.text = getString(R.string.cavideo_course_welldone)
            result_label.setTextColor(ContextCompat.getColor(requireContext(), R.color.success500))

            result_icon.show()
            result_icon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_radio_correct))

        }
        // Paragraph and line-break tags are removed before parsing, and a missing explanation
        // shows empty text.
        explanation_content.text = HtmlCompat.fromHtml(
            explanation?.text
                ?.replace("<p>", "")
                ?.replace("</p>", "")
                ?.replace("<br>", "")
                ?: "",
            HtmlCompat.FROM_HTML_MODE_LEGACY)


        // The learn-more row is shown only when the explanation has a link, and hidden otherwise.
        explanation?.link?.let {
            learn_more_link.text = it
            learn_more_view.show()
        } ?: ViewAnimator.hide(learn_more_view)


        // The label matches the click branch below: "next question" while questions remain, "see
        // results" on the last one.
        next_question.text = if (viewModel.currentIndex + 1 < viewModel.questionCount) getString(R.string.next_question) else getString(R.string.see_results)
        next_question.setOnClickListener {
            if (viewModel.currentIndex + 1 < viewModel.questionCount) {
                // Cleared before hiding, otherwise the sheet callback would collapse the sheet
                // again.
                answerRevealed = false
                bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN

                viewModel.nextQuestion()
                check_answer_btn.isEnabled = false
            } else {
                // The loading state stays on until quizResult navigates away or an error arrives.
                viewModel.finishQuiz()
                viewModel.setStateLiveData(MutableLiveData())
                next_question.showLoading()
            }
        }

        val saved = viewModel.savedExplanationIds
        // A question without an explanation is looked up under id 0.
        val explanationId = viewModel.currentQuestion.explanation?.id ?: 0
        viewModel.isSaved = saved.contains(explanationId)

        updateSaveButton(viewModel.isSaved)

        save_explanation_button.setOnClickListener {
            // The state before the toggle is passed, then the local flag is flipped and the button
            // redrawn to match.
            viewModel.toggleSavedExplanation(viewModel.isSaved)
            viewModel.isSaved = !viewModel.isSaved
            updateSaveButton(viewModel.isSaved)
        }
    }
}
