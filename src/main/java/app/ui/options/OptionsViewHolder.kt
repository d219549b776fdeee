package app.ui.options

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A row that shows one item of type [T]. */
abstract class OptionsViewHolder<T>(itemView: View, protected val context: Context) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: T?)
}
