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
import com.galmenia.cloudacademyapp.synchronizer.base.SynchPayload
import com.galmenia.cloudacademyapp.synchronizer.services.SynchDataService
import helpers.JsonFileStore
import status.AnswerStatus

/**
 * A quiz or exam session the platform created, with what the user chose and what was checked so
 * far. Sessions stay in memory by id, so a session left for later can be resumed; the last one
 * graded on each quiz feeds the result screen. An [offline] session is the one a quiz's download
 * kept: it is checked and graded against the kept answers, and its upload waits for the data sync.
 */
class QuizSession(val session: Session, val recommendedId: String, val title: String?, val type: QuizType,
                  val offline: Boolean = false) {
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

    /**
     * Sends the answers for grading (offline, grades them here and keeps the upload); the session
     * then becomes the quiz's last graded one.
     */
    fun finish(): Observable<QuizResultModel> =
        (if (offline) Observable.fromCallable { keepUpload() }
        else NetworkService.instance.uploadSession(SessionUploadRequest(session.id, selected.mapValues { it.value.toList() })))
            .map { response ->
                upload = response
                sessions.remove(session.id)
                graded[recommendedId] = this
                result!!
            }

    /** Checks the answers chosen for question [questionId] against the kept question. */
    fun check(questionId: Int, answers: List<Int>): SelectedAnswerResponse {
        val question = questions.first { it.question_id?.toInt() == questionId }
        val right = question.answers.filter { it.isCorrect == true }.map { it.id }
        return SelectedAnswerResponse(questionId, answers.sorted() == right.sorted(), right, question.explanation)
    }

    /**
     * Grades the session against the kept answers and keeps its upload, every question's answers
     * (none for a skipped one), for the data sync to send.
     */
    private fun keepUpload(): SessionUploadResponse {
        val answers = questions.associate { q -> q.question_id!!.toInt() to selected[q.question_id.toInt()].orEmpty().toList() }
        SynchDataService.keep(SynchPayload(SynchPayload.Method.POST, "quiz-sessions/upload", session.id?.toString(),
            JsonFileStore.toJson(SessionUploadRequest(session.id, answers))))
        val statuses = answers.map { (id, given) ->
            id.toString() to if (given.isEmpty()) AnswerStatus.SKIPPED else if (check(id, given).isCorrect) AnswerStatus.CORRECT else AnswerStatus.WRONG
        }.toMap()
        fun count(status: AnswerStatus) = statuses.values.count { it == status }
        return SessionUploadResponse(session.id, count(AnswerStatus.CORRECT), count(AnswerStatus.WRONG), count(AnswerStatus.SKIPPED),
            if (answers.isEmpty()) 0 else 100 * count(AnswerStatus.CORRECT) / answers.size, statuses.mapValues { it.value.toString() })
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
