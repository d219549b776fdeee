/*
 * Shows a question's answer options as CheckedTextViews. Each item's AnswerState alone sets its
 * checked mark and background, and the adapter keeps no selection of its own. A tap only reports
 * the answer to onSelected, so what shows changes only with the items the adapter was given.
 */
package com.galmenia.cloudacademyapp.contextualquiz.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.qa.application.R
import platform.learning.core.quiz.viewmodel.ContextualQuizViewModel.AnswerState
import quizdata.model.QuizAnswer

/** How an answer is picked: one of several (radio) or any number (checkbox). */
enum class AnswerInputType { CHECKBOX, RADIOBUTTON }

/** An answer option with how it shows. */
class QuizAnswerItem(val answer: QuizAnswer, val state: AnswerState, val inputType: AnswerInputType)

/** The options of a contextual quiz question: chosen ones checked, checked ones green or red. */
class QuestionAnswerAdapter(private val items: List<QuizAnswerItem>, private val onSelected: (QuizAnswer) -> Unit) :
    RecyclerView.Adapter<QuestionAnswerAdapter.Holder>() {

    class Holder(val view: CheckedTextView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.answer_item, parent, false) as CheckedTextView)

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.view.text = item.answer.text
        // The mark's shape follows the input type: a square for multiple choice, a circle for
        // single choice.
        holder.view.setCheckMarkDrawable(if (item.inputType == AnswerInputType.CHECKBOX)
            android.R.drawable.checkbox_off_background else android.R.drawable.radiobutton_off_background)
        // Any state other than DEFAULT (selected, correct or wrong) shows as chosen.
        holder.view.isChecked = item.state != AnswerState.DEFAULT
        // Correct and wrong answers get green and red, a selected answer not yet judged gets a
        // light neutral, and the rest are transparent.
        holder.view.setBackgroundColor(ContextCompat.getColor(holder.view.context, when (item.state) {
            AnswerState.CORRECT -> R.color.success500
            AnswerState.WRONG -> R.color.danger500
            AnswerState.SELECTED -> R.color.neutral100
            AnswerState.DEFAULT -> android.R.color.transparent
        }))
        // The listener is set on every bind, so a recycled view reports the answer now bound to
        // it.
        holder.view.setOnClickListener { onSelected(item.answer) }
    }
}
