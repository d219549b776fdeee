package presenters

import android.util.SparseArray
import com.galmenia.cloudacademyapp.models.Answer
import com.galmenia.cloudacademyapp.models.Question
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.NetworkService
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import logging.Logger
import quiz.QuizSession
import quiz.QuizType
import quizmap.QuestionMapItem
import views.QuestionView

/**
 * Moves through the questions of a quiz session and keeps the answers chosen. In study mode a
 * question is sent to the platform for checking once as many answers are chosen as it has right
 * ones (offline, against the answers its download kept); the pages then show which were right and
 * the explanation. In test mode answers stay open until the session is finished.
 */
class QuizNavigator(val session: QuizSession) {
    private val views = linkedMapOf<String, QuestionView>()
    private val disposables = CompositeDisposable()
    /** Told after every change, so the host can update its buttons. */
    var onChanged: (() -> Unit)? = null

    val position get() = session.position
    val count get() = session.questions.size
    private val current: Question get() = session.questions[session.position]
    private val currentId get() = current.question_id?.toInt() ?: 0

    fun attachView(view: QuestionView, tag: String) {
        views[tag] = view
        render(view)
    }

    fun detachView(view: QuestionView) {
        views.values.remove(view)
    }

    fun goToQuestion(position: Int?) {
        if (position == null || position !in session.questions.indices) return
        session.position = position
        views.values.forEach { render(it) }
        onChanged?.invoke()
    }

    fun allowsFreeNavigation() = session.type == QuizType.TEST

    fun canAnswer() = currentId !in session.checked

    fun selectAnswer(answer: Answer) {
        val chosen = session.selected.getOrPut(currentId) { mutableListOf() }
        if (!chosen.remove(answer.id)) {
            if (current.correct_answers_count <= 1) chosen.clear()
            chosen.add(answer.id)
        }
        if (session.type == QuizType.STUDY && chosen.size == current.correct_answers_count) check(currentId, chosen.toList())
        views.values.forEach { render(it) }
        onChanged?.invoke()
    }

    private fun check(questionId: Int, answers: List<Int>) {
        views.values.forEach { it.showLoading() }
        val checking = if (session.offline) Observable.fromCallable { session.check(questionId, answers) }
            else NetworkService.instance.sendAnswers(questionId, answers)
        disposables.add(checking
            .compose(NetworkService.instance.applySchedulersOnBackgroundThread())
            .subscribe({
                session.checked[questionId] = it
                views.values.forEach { v -> render(v) }
                onChanged?.invoke()
            }, { error ->
                Logger.error(error)
                session.selected.remove(questionId)
                views.values.forEach { v -> v.showError(error.message ?: "") }
            }))
    }

    fun getSelectedAnswersCount() = session.selected[currentId]?.size ?: 0

    fun isAnswered() = getSelectedAnswersCount() > 0

    fun getQuestionFeedbackEntity() = session.votes[currentId]?.first ?: -1

    fun getExplanationFeedbackEntity() = session.votes[currentId]?.second ?: -1

    fun getEntityContext(): String = if (session.isExam) StripeType.EXAM.toString() else StripeType.QUIZ.toString()

    fun getEntityContextId() = session.recommendedId

    /** The current question as shown: chosen answers marked, and once checked the right ones and the explanation. */
    private fun shown(): Question {
        val chosen = session.selected[currentId].orEmpty()
        val check = session.checked[currentId]
        return current.copy(
            explanation = check?.explanation,
            answers = current.answers.map { a ->
                a.copy(selected = a.id in chosen, isCorrect = check?.let { a.id in it.correctAnswers })
            })
    }

    private fun render(view: QuestionView) {
        if (session.questions.isEmpty()) return view.showError("")
        val map = SparseArray<QuestionMapItem>()
        session.questions.forEachIndexed { i, q -> map.put(i, QuestionMapItem(i, !session.selected[q.question_id?.toInt()].isNullOrEmpty())) }
        view.updateCounter(position + 1, count, null, position + 1 < count, 0, 0)
        view.onQuestionMapLoaded(map)
        val checked = currentId in session.checked
        view.showQuestion(shown(), checked)
        if (checked) view.showFeedbackButton(current, true, 0)
    }

    fun dispose() = disposables.clear()
}
