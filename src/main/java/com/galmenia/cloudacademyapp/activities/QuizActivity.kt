/*
 * Runs one quiz session, looked up in QuizSession by the id extra; the screen closes at once when
 * no session has that id. A QuizNavigator wraps the session and is shared by the question
 * fragment, the explanation fragment (study sessions only) and the previous, next and finish
 * buttons, which its onChanged callback keeps in step with the position. Back always opens the
 * leave dialog. Submitting runs session.finish() on a background scheduler and hands the result to
 * QuizResultActivity. onDestroy disposes the pending upload and the navigator.
 */
package com.galmenia.cloudacademyapp.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import app.dialogs.DiscardDialogFragment
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.qa.application.R
import fentania.QuestionExplanationFragment
import fentania.QuestionFragment
import io.reactivex.disposables.Disposable
import presenters.QuizNavigator
import quiz.QuizSession
import quiz.QuizType

/**
 * The quiz player: one question at a time (with its explanation in study mode), moved through by
 * previous and next, and finished into the result screen. Leaving asks first (DiscardDialogFragment):
 * discard the session, keep it to resume from the mode screen, or submit it.
 */
class QuizActivity : NavigationStyledActivity() {
    private lateinit var navigator: QuizNavigator
    private var upload: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id extra reads as 0. The early return comes before navigator is set, which is
        // why onDestroy checks isInitialized.
        val session = QuizSession.get(intent.getIntExtra(EXTRA_SESSION_ID, 0)) ?: return finish()
        setContentView(R.layout.activity_quiz)
        title = intent.getStringExtra(EXTRA_TITLE)
        // The session's own position is kept unless the caller asked for one, and it is set before
        // the navigator is built from the session.
        if (intent.hasExtra(EXTRA_POSITION)) session.position = intent.getIntExtra(EXTRA_POSITION, 0)
        navigator = QuizNavigator(session)
        // After recreation the fragment manager has already restored the fragment, so it is reused
        // rather than added twice. commitNow adds a new fragment synchronously.
        val question = supportFragmentManager.findFragmentById(R.id.quiz_question) as? QuestionFragment
            ?: QuestionFragment().also { supportFragmentManager.beginTransaction().add(R.id.quiz_question, it).commitNow() }
        // The navigator is attached on every onCreate because each activity instance builds a new
        // one.
        question.attachNavigator(navigator)
        if (session.type == QuizType.STUDY) {
            val explanation = supportFragmentManager.findFragmentById(R.id.quiz_explanation) as? QuestionExplanationFragment
                ?: QuestionExplanationFragment().also { supportFragmentManager.beginTransaction().add(R.id.quiz_explanation, it).commitNow() }
            explanation.attachNavigator(navigator)
        }
        val previous = findViewById<Button>(R.id.quiz_previous)
        val next = findViewById<Button>(R.id.quiz_next)
        val finish = findViewById<Button>(R.id.quiz_finish)
        // Previous is disabled at 0 and next is hidden on the last question, so these buttons only
        // ask for positions inside the session.
        previous.setOnClickListener { navigator.goToQuestion(navigator.position - 1) }
        next.setOnClickListener { navigator.goToQuestion(navigator.position + 1) }
        finish.setOnClickListener { submit() }
        // For example, with count 5 and position 4, previous is enabled, next is gone and finish
        // is shown; at position 0 previous is disabled.
        navigator.onChanged = {
            previous.isEnabled = navigator.position > 0
            next.visibility = if (navigator.position + 1 < navigator.count) View.VISIBLE else View.GONE
            finish.visibility = if (navigator.position + 1 < navigator.count) View.GONE else View.VISIBLE
        }
        // Called once by hand so the buttons are right before any navigation happens.
        navigator.onChanged?.invoke()
        // Tied to this activity's lifecycle, this replaces the default back behaviour, so back
        // never closes the screen without the dialog.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = askToLeave()
        })
    }

    private fun askToLeave() {
        val session = navigator.session
        val dialog = DiscardDialogFragment.create(
            CompoundID(session.recommendedId, session.session.entityType), session.isExam, session.remainingSeconds())
        dialog.setActionListener { _, action ->
            dialog.dismiss()
            when (action) {
                DiscardDialogFragment.DISCARD -> { QuizSession.discard(session); finish() }
                // Finishes without touching QuizSession, so the session stays stored.
                DiscardDialogFragment.CONTINUE_LATER -> finish()
                DiscardDialogFragment.SUBMIT -> submit()
            }
        }
        dialog.show(supportFragmentManager, "discard")
    }

    private fun submit() {
        // The subscription is held so that onDestroy can dispose it and drop a result that arrives
        // after the screen is gone.
        upload = navigator.session.finish()
            .compose(NetworkService.instance.applySchedulersOnBackgroundThread())
            .subscribe({ result ->
                startActivity(Intent(this, QuizResultActivity::class.java).putExtra("EXTRA_RESULT", result)
                    .putExtra("LP_ID", intent.getIntExtra("LP_ID", -1)).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
                // FLAG_ACTIVITY_FORWARD_RESULT passes the result screen's result to whoever
                // started this activity. On error only a toast is shown and the quiz stays open,
                // so finish can be pressed again.
                finish()
            }, { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() })
    }

    /** Votes from the feedback screen on the current question. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == QuestionFragment.FEEDBACK_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            val id = data.getIntExtra("ENTITY_ID", 0)
            // Merges the new vote with the earlier one. An extra the feedback screen left out
            // keeps the old value, or -1 when there was none; for example, old (2, 5) with only a
            // question type of 3 gives (3, 5).
            val old = navigator.session.votes[id]
            navigator.session.votes[id] = Pair(data.getIntExtra("ENTITY_QUESTION_TYPE_VALUE", old?.first ?: -1),
                data.getIntExtra("ENTITY_EXPLANATION_TYPE_VALUE", old?.second ?: -1))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        upload?.dispose()
        // The check is needed because onCreate may have returned before the navigator was created.
        if (::navigator.isInitialized) navigator.dispose()
    }

    companion object {
        private const val EXTRA_SESSION_ID = "attempt_id"
        private const val EXTRA_POSITION = "attempt"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TYPE = "quiz_type"

        /** Opens session [sessionId] (see QuizSession), at question [position] when given. */
        @JvmStatic
        fun createIntent(context: Context, sessionId: Int, position: Int?, title: String?, type: QuizType): Intent =
            Intent(context, QuizActivity::class.java).putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_TYPE, type.name)
                .apply { position?.let { putExtra(EXTRA_POSITION, it) } }
    }
}
