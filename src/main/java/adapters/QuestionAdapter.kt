/*
 * Shows each Question as one text row whose text comes from QuestionFormatter.getQuestionText, and
 * passes the tapped question to onClick. The list is fixed at construction.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galmenia.cloudacademyapp.models.Question
import helpers.QuestionFormatter

/** A list of questions by their text; a tap hands the question on. */
class QuestionAdapter(private val questions: List<Question>, private val onClick: (Question) -> Unit) :
    RecyclerView.Adapter<QuestionAdapter.Holder>() {

    class Holder(val view: TextView) : RecyclerView.ViewHolder(view)

    /**
     * The cast relies on simple_list_item_1 having a TextView as its root.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun getItemCount() = questions.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val question = questions[position]
        holder.view.text = QuestionFormatter(question).getQuestionText()
        holder.view.setOnClickListener { onClick(question) }
    }
}
