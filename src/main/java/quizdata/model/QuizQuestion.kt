package quizdata.model

import com.galmenia.cloudacademyapp.models.Question
import quizdata.type.QuestionAnswerStatus

/** An answer option of a contextual quiz question. */
class QuizAnswer(val id: Int, val text: String?)

/** A question's explanation, known once its answer is checked. */
class QuizExplanation(val id: Int?, val text: String?, val link: String?)

/** A contextual quiz question: its options, how many of them are right, and how it was answered. */
class QuizQuestion(
    val id: Int,
    val text: String,
    val answers: List<QuizAnswer>,
    val correctAnswersCount: Int,
    val quizConfigId: Int?,
    var status: QuestionAnswerStatus = QuestionAnswerStatus.SKIPPED,
    var explanation: QuizExplanation? = null
) {
    companion object {
        fun from(question: Question, quizConfigId: Int?) = QuizQuestion(question.question_id?.toInt() ?: 0, question.text.orEmpty(),
            question.answers.map { QuizAnswer(it.id, it.text) }, question.correct_answers_count, quizConfigId)
    }
}
