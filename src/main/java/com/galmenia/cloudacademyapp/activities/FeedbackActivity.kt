/*
 * Collects yes/no votes and issue reports for a question and its explanation, or for a whole quiz
 * when a quiz result is passed in. onCreate reads ids and any earlier votes from the launching
 * intent and wires the buttons. If EXTRA_RESULT is present, it switches the screen to quiz mode.
 * Each vote is sent straight to FeedbackTracker and is also recorded in resultIntent as 1 or 5.
 * Issue screens report back through onActivityResult, which submits them. finish hands the
 * recorded votes back to the caller.
 */
package com.galmenia.cloudacademyapp.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import databinding.FeedbackBinding
import com.galmenia.cloudacademyapp.activities.base.BaseActivity
import com.galmenia.cloudacademyapp.models.QuizResultModel
import com.qa.application.R
import feedback.FeedbackTracker
import feedback.FeedbackTracker.Kinds

class FeedbackActivity : BaseActivity() {
    /**
     * Non-null only in quiz mode, where it is forwarded to QuizResultActivity.
     */
    private var quizResult: QuizResultModel? = null
    /**
     * Id used for question and quiz votes and issues, and returned to the caller as ENTITY_ID.
     */
    private var entityId = 0
    /**
     * Id used only for explanation votes and issues.
     */
    private var explanationId = 0
    private var contextId: String? = null
    private var contextType: String? = null
    private lateinit var binding: FeedbackBinding
    private var sessionId = ""
    private var entityContext = ""
    // A stored value of 1 marks a negative vote, 5 a positive one
    private fun updateFeedbackButtons(
        feedbackValue: Int?,
        feedbackNo: Button,
        feedbackYes: Button
    ) {
        // An earlier vote is locked: its button stays selected but disabled, and the other button
        // is hidden. Any other value, including null or the -1 default, leaves both buttons
        // active.
        if (feedbackValue == 1) {
            feedbackNo.isSelected = true
            feedbackNo.isEnabled = false
            feedbackYes.visibility = View.GONE
        } else if (feedbackValue == 5) {
            feedbackYes.isSelected = true
            feedbackYes.isEnabled = false
            feedbackNo.visibility = View.GONE
        }
    }

    private fun toggleFeedbackOption(
        option: View,
        opposite: Button,
        karmaWidget: View
    ) {
        // Each tap flips the option. While it is selected the opposite button is hidden, and the
        // karma widget is hidden on every tap either way.
        option.isSelected = !option.isSelected
        opposite.visibility = if (option.isSelected) View.GONE else View.VISIBLE
        karmaWidget.visibility = View.GONE
    }

    private fun openQuestionIssue(view: View?) {
        val intent = Intent(this, FeedbackIssueActivity::class.java)
        intent.putExtra("category", "question")
        // questionRequestCode lets onActivityResult file the returned report as a question issue.
        startActivityForResult(intent, questionRequestCode)
    }

    private fun openExplanationIssue(view: View?) {
        val intent = Intent(this, FeedbackIssueActivity::class.java)
        intent.putExtra("category", "explanation")
        startActivityForResult(intent, explanationRequestCode)
    }

    private fun openQuizResult(view: View?) {
        // finish runs first so the recorded votes are set as the result. The activity only ends
        // after this method returns, so starting the next screen still works.
        finish()
        val intent = Intent(this, QuizResultActivity::class.java)
        intent.putExtra("EXTRA_RESULT", quizResult)
        startActivity(intent)
    }

    private fun closeScreen(view: View?) {
        finish()
    }

    private fun onQuestionNo(view: View) {
        toggleFeedbackOption(view, binding.feedbackQuestionYes, binding.feedbackQuestionKarmaGained)
        // A tap that deselects sends nothing and drops the vote from the result.
        if (!view.isSelected) return resultIntent.removeExtra("ENTITY_QUESTION_TYPE_VALUE")
        var type = Kinds.question()
        // In quiz mode the question container is hidden, so the same buttons vote on the quiz
        // instead of the question.
        if (binding.feedbackQuestionContainer.visibility != View.VISIBLE) {
            type = Kinds.quiz()
        }
        val tracker = FeedbackTracker(this)
        tracker.submitVote(type, entityId, sessionId, false, contextId, contextType)
        // 1 marks a no vote, matching the values updateFeedbackButtons reads.
        setQuestionFeedback(1)
    }

    private fun onQuestionYes(view: View) {
        toggleFeedbackOption(view, binding.feedbackQuestionNo, binding.feedbackQuestionKarmaGained)
        if (!view.isSelected) return resultIntent.removeExtra("ENTITY_QUESTION_TYPE_VALUE")
        var type = Kinds.question()
        if (binding.feedbackQuestionContainer.visibility != View.VISIBLE) {
            type = Kinds.quiz()
        }
        val tracker = FeedbackTracker(this)
        tracker.submitVote(type, entityId, sessionId, true, contextId, contextType)
        setQuestionFeedback(5)
    }

    private fun onExplanationNo(view: View) {
        toggleFeedbackOption(view, binding.feedbackExpYes, binding.feedbackExpKarmaGained)
        // Deselecting drops the explanation vote from the result, and nothing is sent to the
        // tracker.
        if (!view.isSelected) return resultIntent.removeExtra("ENTITY_EXPLANATION_TYPE_VALUE")
        val tracker = FeedbackTracker(this)
        tracker.submitVote(Kinds.explanation(), explanationId, sessionId, false, contextId, contextType)
        setExplanationFeedback(1)
    }

    private fun onExplanationYes(view: View) {
        toggleFeedbackOption(view, binding.feedbackExpNo, binding.feedbackExpKarmaGained)
        if (!view.isSelected) return resultIntent.removeExtra("ENTITY_EXPLANATION_TYPE_VALUE")
        val tracker = FeedbackTracker(this)
        tracker.submitVote(Kinds.explanation(), explanationId, sessionId, true, contextId, contextType)
        setExplanationFeedback(5)
    }

    private fun openQuizIssue(view: View?) {
        val intent = Intent(this, FeedbackIssueActivity::class.java)
        intent.putExtra("category", "quiz")
        startActivityForResult(intent, quizRequestCode)
    }

    /**
     * Holds only the votes from this visit. Each key is set to 1 or 5 by a vote and removed when
     * that vote is undone.
     */
    private var resultIntent = Intent()

    private fun setExplanationFeedback(yesOrNo: Int) {
        resultIntent.putExtra("ENTITY_EXPLANATION_TYPE_VALUE", yesOrNo)
    }

    private fun setQuestionFeedback(yesOrNo: Int) {
        resultIntent.putExtra("ENTITY_QUESTION_TYPE_VALUE", yesOrNo)
    }

    override fun finish() {
        // -1 means no vote. For example, a yes on the question stores 5 and an absent explanation
        // vote reads -1; since 5 differs from -1, RESULT_OK is set along with ENTITY_ID. With no
        // votes at all, no result is set and the caller gets the default canceled result.
        val questionValue = resultIntent.getIntExtra("ENTITY_QUESTION_TYPE_VALUE", -1)
        val explanationValue = resultIntent.getIntExtra("ENTITY_EXPLANATION_TYPE_VALUE", -1)
        if (questionValue != -1 || explanationValue != -1) {
            resultIntent.putExtra("ENTITY_ID", entityId)
            setResult(RESULT_OK, resultIntent)
        }
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Canceled issue screens submit nothing.
        if (resultCode != RESULT_OK) return
        val type: String = if (requestCode == explanationRequestCode) {
            Kinds.explanation()
        } else if (requestCode == questionRequestCode) {
            Kinds.question()
        } else if(requestCode == quizRequestCode){
            Kinds.quiz()
        } else ""
        val tracker = FeedbackTracker(this)
        // Explanation issues are filed against explanationId, while question and quiz issues are
        // filed against entityId.
        val id = if (type == Kinds.explanation()) explanationId else entityId
        val message = data?.getStringExtra("COMMENT") ?: ""
        // A missing comment becomes an empty string, and a missing issue type becomes 0.
        tracker.submitIssue(type, id, message, sessionId, data?.getIntExtra("ISSUE_TYPE", 0) ?: 0, contextId, contextType)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation is requested before super.onCreate so that phones open in portrait; tablets
        // keep any orientation.
        if (!isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onCreate(savedInstanceState)
        binding = FeedbackBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val decorView = window.decorView
        // Hides the status and navigation bars and lays content out beneath them in full-screen
        // immersive mode.
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
        decorView.systemUiVisibility = uiOptions
        contextId = intent?.getStringExtra("ENTITY_CONTEXT_ID")
        contextType = intent?.getStringExtra("ENTITY_CONTEXT_TYPE")
        explanationId = intent?.getIntExtra("EXPLANATION_ID", 0) ?: 0
        binding.questionIssueButton.setOnClickListener { view -> openQuestionIssue(view) }
        binding.explanationIssueButton.setOnClickListener { view -> openExplanationIssue(view) }
        binding.quizResultButton.setOnClickListener { view -> openQuizResult(view) }
        binding.closeButton.setOnClickListener { view -> closeScreen(view) }
        binding.feedbackQuestionNo.setOnClickListener { view -> onQuestionNo(view) }
        binding.feedbackQuestionYes.setOnClickListener { view -> onQuestionYes(view) }
        binding.feedbackExpNo.setOnClickListener { view -> onExplanationNo(view) }
        binding.feedbackExpYes.setOnClickListener { view -> onExplanationYes(view) }
        entityId = intent?.getIntExtra("ENTITY_ID", 0) ?: 0
        sessionId = intent?.getStringExtra("ENTITY_SESSION_ID") ?: ""
        entityContext = intent?.getStringExtra("ENTITY_CONTEXT") ?: ""
        // Missing extras give -1, which updateFeedbackButtons treats as no earlier vote.
        val questionValue = intent?.getIntExtra("ENTITY_QUESTION_FEEDBACK", -1)
        updateFeedbackButtons(questionValue, binding.feedbackQuestionNo, binding.feedbackQuestionYes)
        val explanationValue = intent?.getIntExtra("ENTITY_EXPLANATION_FEEDBACK", -1)
        updateFeedbackButtons(explanationValue, binding.feedbackExpNo, binding.feedbackExpYes)
        val quizResultModel = intent?.getParcelableExtra<QuizResultModel>("EXTRA_RESULT")
        // Quiz mode hides the question-specific controls and shows the button back to the quiz
        // result. It also replaces the question issue listener set above, so this block must stay
        // after the listener wiring.
        if (quizResultModel != null) {
            quizResult = quizResultModel
            binding.feedbackQuestionContainer.visibility = View.GONE
            binding.closeButton.visibility = View.GONE
            binding.quizResultButton.visibility = View.VISIBLE
            binding.quizResultButton.isEnabled = true
            binding.title.text = getString(R.string.feedback_quiz_session_title)
            binding.questionIssueButton.setOnClickListener { view -> openQuizIssue(view) }
        }
    }

    /**
     * These request codes tell onActivityResult which issue screen returned.
     */
    companion object {
        private var questionRequestCode = 200
        private var explanationRequestCode = 201
        private var quizRequestCode = 202
        val reservedCode = 203
    }
}
