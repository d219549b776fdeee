/*
 * Builds a list dialog of one cell per question position and forwards a tapped cell to the
 * listener; the shown dialog is kept so dismiss can close it later.
 */
package app.dialogs

import android.app.Activity
import android.util.SparseArray
import androidx.appcompat.app.AlertDialog
import com.qa.application.R
import listeners.ItemClickListener
import pickers.QuestionGridAdapter
import quizmap.QuestionMapItem

/** Lists a session's questions, answered ones ticked, and hands on the one picked. */
class QuestionPickerDialog(
    private val activity: Activity,
    private val total: Int,
    private val items: SparseArray<QuestionMapItem>,
    private val listener: ItemClickListener<QuestionGridAdapter.Cell>
) {
    private var dialog: AlertDialog? = null

    fun showPicker() {
        // Cells come from the range 0 until total, not from items, so a position without an entry
        // still appears as unanswered; for example total 3 with only items[1] answered gives
        // (0,false), (1,true), (2,false).
        val cells = (0 until total).map { QuestionGridAdapter.Cell(it, items[it]?.answered == true) }
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.question_picker_title)
            .setAdapter(QuestionGridAdapter(activity, cells)) { _, which -> listener.onItemClick(cells[which]) }
            .show()
    }

    fun dismiss() {
        // Does nothing when showPicker has not run yet, since dialog is still null.
        dialog?.dismiss()
    }
}
