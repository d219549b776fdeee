/*
 * Binds one Option to a list row. It shows the title or the name, and colours the text and toggles
 * the flag by selection. Taps are forwarded to the adapter's listener together with the whole
 * option list.
 */
package app.ui.options

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qa.application.R
import adapter.OptionAdapter
import model.Option

class OptionViewHolder(itemView: View, private val listener: OptionAdapter.OptionClickListener?) : RecyclerView.ViewHolder(itemView) {
    /**
     * findViewById returns null when the layout lacks an id, so every use below is null-safe.
     */
    private val textView: TextView? = itemView.findViewById(R.id.activity_cavideo_options_item_text)
    private val flagView: ImageView? = itemView.findViewById(R.id.activity_cavideo_options_item_flag)

    private fun handleClick(option: Option, data: List<Option>?, view: View) {
        listener?.onOptionClick(option, data)
    }

    fun bind(option: Option, data: List<Option>?) {
        // Falls back to name when title is null.
        textView?.text = option.title ?: option.name
        textView?.setTextColor(if (option.isSelected) Color.WHITE else Color.parseColor("#6b6a6a"))
        // INVISIBLE keeps the flag's space, so the text does not shift when selection changes.
        flagView?.visibility = if (option.isSelected) View.VISIBLE else View.INVISIBLE

        // The listener is reset on every bind, so a recycled row reports the option it now shows.
        itemView.setOnClickListener { view ->
            handleClick(option, data, view)
        }
    }
}
