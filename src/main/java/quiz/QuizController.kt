package quiz

import android.app.Activity
import app.core.common.analytics.Analytics
import com.galmenia.cloudacademyapp.models.Question
import com.galmenia.cloudacademyapp.models.QuizResultModel
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.NetworkService
import io.reactivex.disposables.CompositeDisposable
import logging.Logger
import status.AnswerStatus

/**
 * The result of the last graded session on a quiz: its questions by how they ended, the content
 * the platform suggests after it, and the votes given on its questions.
 */
class QuizController {
    private var session: QuizSession? = null
    private var recommendedId = 0
    private var learningPathId: Int? = null
    private var listener: QuizSession.Listener? = null
    private var currentQuestion: Question? = null
    private val disposables = CompositeDisposable()

    /** The graded outcome, as the upload answered it. */
    val result: QuizResultModel?
        get() = session?.result

    fun setRecommendedId(recommendedId: Int) {
        this.recommendedId = recommendedId
        session = QuizSession.lastGraded(recommendedId.toString())
    }

    fun setLearningPathId(learningPathId: Int?) {
        this.learningPathId = learningPathId
    }

    /** A listener gets the results with the suggested content, then onFinished. */
    fun setListener(listener: QuizSession.Listener?) {
        this.listener = listener
        if (listener == null) return disposables.clear()
        disposables.add(NetworkService.instance.curationMobileResultQuiz()
            .compose(NetworkService.instance.applySchedulersOnBackgroundThread())
            .subscribe({ curation ->
                this.listener?.onResultsReady(result, curation.stripes.orEmpty())
                this.listener?.onFinished()
            }, { error ->
                Logger.error(error)
                this.listener?.onResultsReady(result, emptyList())
                this.listener?.onMessage(error.message ?: "")
            }))
    }

    fun trackScreen(activity: Activity, screen: String) = Analytics.trackScreen(activity, "quiz_result", screen)

    fun getQuestions(): List<Question> = session?.questions.orEmpty()

    fun getAnswersByStatus(): Map<String, List<Question>> = getQuestions().groupBy {
        session?.upload?.statuses?.get(it.question_id) ?: AnswerStatus.SKIPPED.toString()
    }

    /** The quiz's (and its learning path's) progress changed: their cached details are dropped. */
    fun saveResults(resultModel: QuizResultModel?) {
        val quizId = resultModel?.recommendedID ?: recommendedId
        val type = if (session?.isExam == true) StripeType.EXAM else StripeType.QUIZ
        NetworkService.instance.removeFromCache("userEntityDetail-${type.extendedName}-$quizId")
        NetworkService.instance.removeFromCache("examInfo-$quizId")
        learningPathId?.let { NetworkService.instance.removeFromCache("userEntityDetail-${StripeType.LEARNING_PATH.extendedName}-$it") }
    }

    fun getCurrentQuestion(): Question? = currentQuestion

    fun setCurrentQuestion(question: Question?) {
        currentQuestion = question
    }

    /** Keeps the votes (-1 none, 1 no, 5 yes) on the current question, which is then released. */
    fun applyQuestionSettings(questionValue: Int, explanationValue: Int, keep: Boolean) {
        val id = currentQuestion?.question_id?.toIntOrNull() ?: return
        val old = session?.votes?.get(id)
        if (keep) session?.votes?.put(id, Pair(if (questionValue != -1) questionValue else old?.first ?: -1,
            if (explanationValue != -1) explanationValue else old?.second ?: -1))
        currentQuestion = null
    }
}
