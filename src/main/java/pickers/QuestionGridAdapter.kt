package pickers

import android.content.Context
import android.widget.ArrayAdapter

/** The questions of the picker, one cell each: its number, ticked when answered. */
class QuestionGridAdapter(context: Context, cells: List<Cell>) :
    ArrayAdapter<QuestionGridAdapter.Cell>(context, android.R.layout.simple_list_item_1, cells) {

    class Cell(@JvmField val position: Int, private val answered: Boolean) {
        override fun toString() = "${position + 1}" + if (answered) " \u2713" else ""
    }
}
