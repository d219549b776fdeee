/*
 * Binds each Answer to a CheckedTextView row: the row shows its text, is checked from selected,
 * and gets a background colour chosen from isCorrect and selected. A tap passes the row's answer
 * to the ItemClickListener. The adapter never changes selected itself, so a new check state shows
 * only after setItems hands over a changed list.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galmenia.cloudacademyapp.models.Answer
import com.qa.application.R
import listeners.ItemClickListener

/** The answers of a question: chosen ones checked; once checked, right ones green and wrong choices red. */
class AnswerAdapter(items: List<Answer>?, private val listener: ItemClickListener<Answer>) :
    RecyclerView.Adapter<AnswerAdapter.Holder>() {
    /**
     * A null list given to the constructor becomes an empty list, so getItemCount returns 0 rather
     * than failing.
     */
    private var items: List<Answer> = items.orEmpty()

    class Holder(val view: CheckedTextView) : RecyclerView.ViewHolder(view)

    fun setItems(items: List<Answer>) {
        this.items = items
        // Redraws every row, because no changed positions are known.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.answer_item, parent, false) as CheckedTextView)

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val answer = items[position]
        holder.view.text = answer.text
        holder.view.isChecked = answer.selected
        // Order matters: isCorrect true wins even when unselected, so a right answer that was not
        // chosen still shows green. False colours only a selected answer red. With isCorrect null,
        // a selected answer gets neutral100. Example: isCorrect false and selected false fall
        // through to transparent.
        val color = when {
            answer.isCorrect == true -> R.color.success500
            answer.isCorrect == false && answer.selected -> R.color.danger500
            answer.selected -> R.color.neutral100
            else -> android.R.color.transparent
        }
        holder.view.setBackgroundColor(ContextCompat.getColor(holder.view.context, color))
        // The listener is replaced on each bind, so a recycled row reports the answer now at its
        // position.
        holder.view.setOnClickListener { listener.onItemClick(answer) }
    }
}
