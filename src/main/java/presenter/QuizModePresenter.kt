package presenter

import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionCreationRequest
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.networking.response.v3.ResourcePermission
import io.reactivex.disposables.CompositeDisposable
import app.network.NetworkMonitor
import logging.Logger
import quiz.QuizSession
import quiz.QuizType
import quizmode.Difficulty
import quizmode.QuizModeView
import retrofit2.HttpException

/**
 * The quiz mode screen's logic: study mode asks for a difficulty, test mode starts at once. Starting
 * resumes the session left for later on this quiz in the same mode, else asks the platform for a
 * new one; the platform refuses content the user's subscription does not cover, and the screen
 * then offers the subscription. Offline, a downloaded quiz is studied from its download.
 */
class QuizModePresenter {
    private var view: QuizModeView? = null
    private val disposables = CompositeDisposable()
    private var recommendedId: String? = null
    private var title: String? = null
    private var type = QuizType.STUDY
    private var difficulty = Difficulty.NONE
    private var open: QuizSession? = null
    var entity: Entity? = null
        private set

    /** The user's access to the quiz, once its details are loaded. */
    val subscription: ResourcePermission? get() = entity?.permission

    fun attachView(view: QuizModeView) {
        this.view = view
    }

    fun detachView(view: QuizModeView) {
        if (this.view == view) this.view = null
        disposables.clear()
    }

    fun setRecommendedId(recommendedId: String?) {
        this.recommendedId = recommendedId
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun loadQuizInfo() {
        val id = recommendedId ?: return
        disposables.add(NetworkService.instance.userEntityDetail(StripeType.QUIZ.extendedName, id, false)
            .subscribe({ entity = it }, { Logger.error(it) }))
    }

    /** Finds a session on this quiz that was left for later. */
    fun loadQuizState(recommendedId: String?) {
        open = QuizSession.open(recommendedId)
    }

    fun selectStudyMode() {
        type = QuizType.STUDY
        // Offline, a downloaded quiz is studied from what its download kept: its row is enabled again.
        if (!NetworkMonitor.isNetworkAvailable && kept() != null) view?.resetIntermediateLayout()
        view?.onStudyModeChanged(true)
        view?.onSlideChanged(true, false)
    }

    fun selectTestMode() {
        type = QuizType.TEST
        difficulty = Difficulty.NONE
        view?.onTestModeChanged(true)
    }

    fun setDifficulty(difficulty: Difficulty) {
        this.difficulty = difficulty
        view?.updateDifficulty(difficulty)
    }

    /** The study session kept with this quiz's download, if it was downloaded. */
    private fun kept() = NetworkService.instance.keptQuizSession("${StripeType.QUIZ.downloaderComponent.simpleName}_$recommendedId")

    fun startQuiz() {
        val id = recommendedId ?: return
        open?.takeIf { it.type == type }?.let { return view?.onQuizSelected(it.session.id.toString(), type, title, it.position) ?: Unit }
        // Offline, study mode on a downloaded quiz runs on the session its download kept.
        if (!NetworkMonitor.isNetworkAvailable && type == QuizType.STUDY) kept()?.let { session ->
            QuizSession.start(QuizSession(session, id, title, type, offline = true))
            return view?.onQuizSelected(session.id.toString(), type, title, null) ?: Unit
        }
        val level = difficulty.takeIf { it != Difficulty.NONE }?.name?.lowercase()
        disposables.add(NetworkService.instance.createSession(type.mode, SessionCreationRequest(id.toIntOrNull(), level))
            .subscribe({ session ->
                QuizSession.start(QuizSession(session, id, title, type))
                view?.onQuizSelected(session.id.toString(), type, title, null)
            }, { error ->
                if (error is HttpException && error.code() == 403) view?.showPremiumDialog(error.response()?.errorBody()?.string() ?: "")
                else Logger.error(error)
            }))
    }
}
