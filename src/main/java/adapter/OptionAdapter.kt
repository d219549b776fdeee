package adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.options.OptionViewHolder
import com.qa.application.R
import model.Option

/** The player's options list: one OptionViewHolder row an option; a tap goes to the click listener with the option and the list. */
class OptionAdapter(private val options: List<Option>, private val listener: OptionClickListener?) : RecyclerView.Adapter<OptionViewHolder>() {

    interface OptionClickListener {
        fun onOptionClick(option: Option, list: List<Option>?)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        OptionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.activity_cavideo_options_item, parent, false), listener)

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) = holder.bind(options[position], options)

    override fun getItemCount() = options.size
}
