package helpers

import androidx.core.text.HtmlCompat
import com.galmenia.cloudacademyapp.models.Question

/** A question's text and explanation, whose markup is HTML, as styled text. */
class QuestionFormatter(private val question: Question) {
    fun getQuestionText(): CharSequence = html(question.text)

    fun getExplanation(): CharSequence = html(question.explanation)

    private fun html(text: String?) = HtmlCompat.fromHtml(text.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY).trim()
}
