/*
 * Draws a row of bars, one per question. Each item pairs "is the current question" with that
 * question's answer status, and the row's width is shared equally among the bars.
 */
package com.galmenia.cloudacademyapp.contextualquiz.adapter

import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.qa.application.R
import quizdata.type.QuestionAnswerStatus

/** A bar per question across [widthPx]: green right, red wrong, dark for the current one. */
class QuestionIndicatorAdapter(private val items: List<Pair<Boolean, QuestionAnswerStatus>>, private val widthPx: Int) :
    RecyclerView.Adapter<QuestionIndicatorAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(View(parent.context).apply {
        /**
         * For example, widthPx 1000 with 5 items gives 200 − 8 = 192 px per bar, plus 4 px margins
         * on each side, so 200 px each. coerceAtLeast(1) avoids dividing by zero on an empty list.
         */
        layoutParams = ViewGroup.MarginLayoutParams(widthPx / items.size.coerceAtLeast(1) - 8, 12).apply { setMargins(4, 8, 4, 8) }
    })

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val (current, status) = items[position]
        // An answered status comes before "current", so the current question shows dark only while
        // it is unanswered.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, when {
            status == QuestionAnswerStatus.CORRECT -> R.color.success500
            status == QuestionAnswerStatus.WRONG -> R.color.danger500
            current -> R.color.neutral800
            else -> R.color.neutral100
        }))
    }
}
