package quiz

import android.os.SystemClock
import com.galmenia.cloudacademyapp.models.QuizResultModel
import com.galmenia.cloudacademyapp.models.Session
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionUploadRequest
import com.galmenia.cloudacademyapp.networking.response.SessionUploadResponse
import com.galmenia.cloudacademyapp.networking.response.v3.StripesItem
import com.galmenia.cloudacademyapp.question.model.SelectedAnswerResponse
import io.reactivex.Observable
import io.realm.Realm

/**
 * A quiz or exam session the platform created, with what the user chose and what was checked so
 * far. Sessions stay in memory by id, so a session left for later can be resumed; the last one
 * graded on each quiz feeds the result screen.
 */
class QuizSession(val session: Session, val recommendedId: String, val title: String?, val type: QuizType) {
    val questions = session.questions.orEmpty()
    val selected = mutableMapOf<Int, MutableList<Int>>()
    val checked = mutableMapOf<Int, SelectedAnswerResponse>()
    /** Votes from the feedback screen by question id: question value, explanation value (1 no, 5 yes). */
    val votes = mutableMapOf<Int, Pair<Int, Int>>()
    var position = 0
    var upload: SessionUploadResponse? = null
    val isExam get() = session.entityType == "exam"
    private val startedAt = SystemClock.elapsedRealtime()

    /** An exam's time left, in seconds; 0 without a time limit. */
    fun remainingSeconds() = maxOf(0, (session.timeLimit ?: 0) - ((SystemClock.elapsedRealtime() - startedAt) / 1000).toInt())

    /** The graded outcome, once uploaded. */
    val result get() = upload?.let {
        QuizResultModel(recommendedId.toIntOrNull(), isExam, it.correctAnswers, it.wrongAnswers, it.skippedAnswers, it.score, title, it.passed, it.areas)
    }

    /** Sends the answers for grading; the session then becomes the quiz's last graded one. */
    fun finish(): Observable<QuizResultModel> =
        NetworkService.instance.uploadSession(SessionUploadRequest(session.id, selected.mapValues { it.value.toList() }))
            .map { response ->
                upload = response
                sessions.remove(session.id)
                graded[recommendedId] = this
                result!!
            }

    /** A screen that follows a session's results. */
    interface Listener {
        fun onResultsReady(resultModel: QuizResultModel?, stripeList: List<StripesItem>) {}
        fun onFinished()
        fun onMessage(message: String)
        fun getRealm(): Realm
    }

    companion object {
        private val sessions = mutableMapOf<Int?, QuizSession>()
        private val graded = mutableMapOf<String, QuizSession>()

        @JvmStatic
        fun start(session: QuizSession) = session.also { sessions[it.session.id] = it }

        @JvmStatic
        fun get(id: Int): QuizSession? = sessions[id]

        /** The unfinished session on a quiz, if one was left for later. */
        @JvmStatic
        fun open(recommendedId: String?): QuizSession? = sessions.values.lastOrNull { it.recommendedId == recommendedId }

        @JvmStatic
        fun discard(session: QuizSession) = sessions.remove(session.session.id)

        @JvmStatic
        fun lastGraded(recommendedId: String): QuizSession? = graded[recommendedId]
    }
}
