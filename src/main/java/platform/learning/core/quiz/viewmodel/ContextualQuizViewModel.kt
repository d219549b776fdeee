package platform.learning.core.quiz.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galmenia.cloudacademyapp.contextualquiz.model.QuizResultSkillResponse
import com.galmenia.cloudacademyapp.models.Session
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionCreationRequest
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionUploadRequest
import com.galmenia.cloudacademyapp.networking.response.v3.Feedback
import com.galmenia.cloudacademyapp.question.model.SelectedAnswerResponse
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import quizdata.model.QuizAnswer
import quizdata.model.QuizExplanation
import quizdata.model.QuizQuestion
import quizdata.type.QuestionAnswerStatus

/**
 * One contextual quiz, shared by the screens of its flow: an earlier outcome (resultSkill), the
 * session started (startedSession), the question shown with whether its answer was checked
 * (questionState), answers checked by the platform one by one, the explanations the user saved,
 * the ratings given, and the outcome once finished (quizResult).
 */
class ContextualQuizViewModel : ViewModel() {
    private val disposables = CompositeDisposable()
    private val api get() = NetworkService.instance
    private var cqId = 0
    private var session: Session? = null
    private val selected = mutableMapOf<Int, MutableList<Int>>()
    private val checked = mutableMapOf<Int, SelectedAnswerResponse>()
    private val feedback = mutableMapOf<Int, Feedback>()
    private val saved = mutableSetOf<Int>()

    val startedSession = MutableLiveData<Session>()
    val resultSkill = MutableLiveData<QuizResultSkillResponse>()
    val quizResult = MutableLiveData<QuizResultSkillResponse>()
    val error = MutableLiveData<Throwable?>()
    var questionState = MutableLiveData<Pair<Boolean, QuizQuestion>>()
        private set

    var questions: List<QuizQuestion> = emptyList()
        private set
    var currentIndex = 0
        private set
    var isSaved = false
    val questionCount get() = questions.size
    val currentQuestion get() = questions[currentIndex]
    val currentAnswers: List<QuizAnswer> get() = currentQuestion.answers
    val selectedAnswers: Collection<Int> get() = selected[currentIndex].orEmpty()
    val submittedAnswers: SelectedAnswerResponse? get() = checked[currentIndex]
    val isAnswerChecked get() = currentIndex in checked
    val isMultipleChoice get() = currentQuestion.correctAnswersCount > 1
    val sessionIds: List<Int?> get() = questions.map { session?.id }
    val savedExplanationIds: Collection<Int> get() = saved

    private fun <T> run(call: Observable<T>, onResult: (T) -> Unit) {
        disposables.add(call.compose(api.applySchedulersOnBackgroundThread()).subscribe(onResult) { error.value = it })
    }

    /** Loads what the user already answered on the quiz; an outcome found goes to resultSkill. */
    fun loadQuiz(cqId: String) {
        this.cqId = cqId.toInt()
        run(api.getContextualQuizSessions(this.cqId)) { if (it.sessions.isNotEmpty()) resultSkill.value = QuizResultSkillResponse(it.sessions, it.sessions.size) }
        run(api.getSavedExplanations(true)) { list -> saved.addAll(list.mapNotNull { it.explanationId }) }
    }

    /** Asks the platform for a session on the quiz. */
    fun startQuiz() = run(api.createSession("contextual", SessionCreationRequest(cqId))) { started ->
        session = started
        questions = started.questions.orEmpty().map { QuizQuestion.from(it, cqId) }
        currentIndex = 0
        startedSession.value = started
    }

    /** Shows the current question. */
    fun showCurrentQuestion() {
        if (questions.isNotEmpty()) questionState.value = Pair(isAnswerChecked, currentQuestion)
    }

    fun selectAnswer(id: Int) {
        val chosen = selected.getOrPut(currentIndex) { mutableListOf() }
        if (!isMultipleChoice) chosen.retainAll { it == id }
        if (!chosen.remove(id) || !isMultipleChoice) chosen.add(id)
    }

    fun skipQuestion() {
        selected.remove(currentIndex)
        currentQuestion.status = QuestionAnswerStatus.SKIPPED
    }

    fun nextQuestion() {
        if (currentIndex + 1 < questionCount) currentIndex++
        questionState.value = Pair(isAnswerChecked, currentQuestion)
    }

    /** The platform checks the chosen answers; the question then shows its outcome and explanation. */
    fun checkAnswer() {
        val index = currentIndex
        val question = currentQuestion
        run(api.sendAnswers(question.id, selectedAnswers.toList())) {
            checked[index] = it
            question.status = if (it.isCorrect) QuestionAnswerStatus.CORRECT else QuestionAnswerStatus.WRONG
            question.explanation = QuizExplanation(it.explanationId, it.explanation, it.link)
            questionState.value = Pair(true, question)
        }
    }

    /** Grades the session, then reads the outcome the platform keeps. */
    fun finishQuiz() = run(api.uploadSession(SessionUploadRequest(session?.id,
        selected.mapKeys { questions[it.key].id }.mapValues { it.value.toList() }))
        .flatMap { api.getContextualQuizSessions(cqId) }) {
        val result = QuizResultSkillResponse(it.sessions, questionCount)
        resultSkill.value = result
        quizResult.value = result
    }

    /** How an answer shows: chosen, and once checked right or wrong. */
    fun answerState(answerId: Int, submittedAnswers: SelectedAnswerResponse?): AnswerState = when {
        submittedAnswers != null && answerId in submittedAnswers.correctAnswers -> AnswerState.CORRECT
        submittedAnswers != null && answerId in selectedAnswers -> AnswerState.WRONG
        answerId in selectedAnswers -> AnswerState.SELECTED
        else -> AnswerState.DEFAULT
    }

    fun setStateLiveData(liveData: MutableLiveData<Pair<Boolean, QuizQuestion>>) {
        questionState = liveData
    }

    /** Saves or (when [isSaved]) removes the current question's explanation among the user's saved ones. */
    fun toggleSavedExplanation(isSaved: Boolean) {
        val id = currentQuestion.explanation?.id ?: return
        if (isSaved) run(api.deleteExplanation(id)) { saved.remove(id) } else run(api.saveExplanation(id)) { saved.add(id) }
    }

    /** The rating given on the current question, if any. */
    fun getSavedFeedback(): Feedback? = feedback[currentIndex]

    fun saveFeedback(value: Feedback) {
        feedback[currentIndex] = value
    }

    override fun onCleared() = disposables.clear()

    enum class AnswerState { DEFAULT, SELECTED, CORRECT, WRONG }
}
