/*
 * Shows an exam's landing page and starts or resumes its session. onCreate sends two requests: the
 * exam detail, which fills the title and areas through showExam, and, for a signed-in user only,
 * the last result, which fills the message. Start checks in order: sign-in, access (via the loaded
 * exam), a session left open, and only then creates a new one. Both the resume path and the create
 * path go through openPlayer, which closes this screen. Every request joins one
 * CompositeDisposable, which is cleared in onDestroy.
 */
package com.galmenia.cloudacademyapp.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.ExamLandingAreaItemBinding
import app.binding.QuizExamLandingBinding
import billing.SubscriptionChecker
import com.galmenia.cloudacademyapp.login.ui.LoginFlowActivity
import com.galmenia.cloudacademyapp.models.ExamArea
import com.galmenia.cloudacademyapp.models.QuizResultModel
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionCreationRequest
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.google.android.material.snackbar.Snackbar
import com.qa.application.R
import io.reactivex.disposables.CompositeDisposable
import logging.Logger
import quiz.QuizSession
import quiz.QuizType

/**
 * An exam's landing screen: its areas with the score each asks for and the user's last result.
 * Start creates an exam session and opens it in the quiz player, which takes it as a test (graded
 * at the end, no explanations). Content beyond the user's subscription offers the paywall; a
 * signed-out user is asked to sign in.
 */
class ExamLandingActivity : NavigationStyledActivity() {
    private lateinit var binding: QuizExamLandingBinding
    private val disposables = CompositeDisposable()
    /**
     * Stays null until the detail request succeeds; start reads its permission, so a tap before
     * then counts as no access and opens the paywall.
     */
    private var exam: Entity? = null
    /**
     * A getter, so the extra is read from the intent on each use rather than cached.
     */
    private val examId get() = intent.getStringExtra(EXTRA_ID)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.quiz_exam_landing)
        // After setContentView, the first child of android.R.id.content is the inflated
        // quiz_exam_landing root, which is what the binding expects.
        binding = QuizExamLandingBinding.bind(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        title = intent.getStringExtra(EXTRA_TITLE)
        binding.quizExamLandingTitle.text = title
        binding.quizExamLandingAreasList.layoutManager = LinearLayoutManager(this)
        binding.quizExamLandingStartExam.setOnClickListener { start() }
        // Without an id neither request is sent, and exam stays null for the rest of the screen's
        // life.
        val id = examId ?: return
        disposables.add(NetworkService.instance.userEntityDetail(StripeType.EXAM.extendedName, id, false)
            .subscribe({ showExam(it) }, { showError(it) }))
        // A signed-out user has no results.
        if (!PreferencesHelper.isUserAnonymous)
            // toIntOrNull passes null for a non-numeric id; a failure here is only logged, so the
            // message keeps whatever text the layout gave it.
            disposables.add(NetworkService.instance.getExamInfo(id.toIntOrNull()).subscribe({ showLastResult(it) }, { Logger.error(it) }))
    }

    private fun showExam(entity: Entity) {
        exam = entity
        binding.quizExamLandingProgress.visibility = View.GONE
        binding.quizExamLandingTitle.text = entity.title
        binding.quizExamLandingAreasList.adapter = AreasAdapter(entity.areas.orEmpty())
    }

    private fun showLastResult(result: QuizResultModel) {
        // A null passed means no attempt yet; for example score 72 with passed true formats
        // exam_last_result with 72 and the exam_passed string.
        binding.quizExamLandingMessage.text = result.passed?.let {
            getString(R.string.exam_last_result, result.score, getString(if (it) R.string.exam_passed else R.string.exam_failed))
        } ?: getString(R.string.exam_not_taken)
    }

    private fun showError(error: Throwable) {
        Logger.error(error)
        binding.quizExamLandingProgress.visibility = View.GONE
        Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
    }

    private fun start() {
        if (PreferencesHelper.isUserAnonymous) {
            // Returning the snackbar's Unit result ends start, so a signed-out user never reaches
            // the paywall or session steps.
            return Snackbar.make(binding.quizExamLandingLayout, R.string.anonym_login_snackbar_title, Snackbar.LENGTH_LONG)
                .setAction(R.string.anonym_login_snackbar_button) { startActivity(Intent(this, LoginFlowActivity::class.java)) }.show()
        }
        // The paywall check comes before any session lookup, so a user without access neither
        // resumes nor creates a session.
        SubscriptionChecker.getSubscriptionIntent(this, false, exam?.permission?.canAccess != true)?.let { return startActivity(it) }
        val id = examId ?: return
        // An exam session left for later resumes, its time still running.
        QuizSession.open(id)?.let { return openPlayer(it.session.id ?: 0, it.position) }
        // Progress shows while the session is created; showError hides it on failure, and on
        // success the screen is left through openPlayer.
        binding.quizExamLandingProgress.visibility = View.VISIBLE
        disposables.add(NetworkService.instance.createSession(StripeType.EXAM.extendedName, SessionCreationRequest(id.toIntOrNull()))
            .subscribe({ session ->
                QuizSession.start(QuizSession(session, id, title?.toString(), QuizType.TEST))
                // A fresh session passes a null position, unlike the resumed case; a session
                // without an id is opened as 0.
                openPlayer(session.id ?: 0, null)
            }, { showError(it) }))
    }

    private fun openPlayer(sessionId: Int, position: Int?) {
        startActivity(QuizActivity.createIntent(this, sessionId, position, title?.toString(), QuizType.TEST))
        // finish takes this screen off the back stack, so leaving the player does not come back to
        // it.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes the pending requests, so their callbacks do not touch the views of a
        // destroyed activity.
        disposables.clear()
    }

    private class AreaHolder(val row: ExamLandingAreaItemBinding) : RecyclerView.ViewHolder(row.root)

    /** The exam's areas, each with the score it asks for. */
    private class AreasAdapter(private val areas: List<ExamArea>) : RecyclerView.Adapter<AreaHolder>() {
        override fun getItemCount() = areas.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            AreaHolder(ExamLandingAreaItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: AreaHolder, position: Int) = with(holder.row) {
            examAreaItemName.text = areas[position].title
            examAreaItemReqScore.text = root.context.getString(R.string.exam_required_score, areas[position].requiredScore)
            // The required score is set directly as the bar's progress, against whatever max the
            // item layout gives it.
            examAreaItemReqScoreProgress.progress = areas[position].requiredScore
        }
    }

    companion object {
        private const val EXTRA_ID = "exam_id"
        private const val EXTRA_TITLE = "exam_title"

        /**
         * Either extra may be null: a null id makes onCreate skip both requests, and a null title
         * leaves the header empty until the detail arrives.
         */
        @JvmStatic
        fun newIntent(context: Context, examId: String?, title: String?): Intent =
            Intent(context, ExamLandingActivity::class.java).putExtra(EXTRA_ID, examId).putExtra(EXTRA_TITLE, title)
    }
}
