/*
 * Declares every call a quiz page must answer as the presenter moves it through a quiz. It
 * switches between loading, content and error states, gets each question with its feedback button,
 * counter, question map and progress, and ends with the result, score and suggested stripes. It
 * also hands the presenter its Context, which may be null, and its Realm.
 */
package views

import android.content.Context
import android.util.SparseArray
import com.galmenia.cloudacademyapp.models.Question
import com.galmenia.cloudacademyapp.models.QuizResultModel
import com.galmenia.cloudacademyapp.networking.response.v3.StripesItem
import io.realm.Realm
import quizmap.QuestionMapItem

/** A page of the quiz player, as presenters.QuizNavigator drives it. */
interface QuestionView {
    fun showLoading()
    fun showContent()
    fun showError(message: String)
    fun showQuestion(question: Question, showFeedback: Boolean)
    fun getBaseContext(): Context?
    fun updateCounter(current: Int?, total: Int?, littleCounter: String?, nextEnable: Boolean, title: Int, icon: Int)
    fun showFeedbackButton(question: Question, button: Boolean, questionType: Int)
    fun onQuestionMapLoaded(itemMap: SparseArray<QuestionMapItem>)
    fun showResult(quizResultModel: QuizResultModel, score: Int, simulated: Boolean)
    fun showResultStripes(quizResultModel: QuizResultModel, stripes: List<StripesItem>)
    fun updateProgress(simulated: Boolean, questionProgress: Long)
    fun getRealm(): Realm
    fun setQuestions(questions: ArrayList<Question>)
}
