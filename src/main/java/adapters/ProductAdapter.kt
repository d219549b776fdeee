/*
 * Shows ChildrenItem titles in simple_list_item_1 text rows. setItems replaces the list and
 * redraws every row, and setListener installs the one listener used for both taps and long taps.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galmenia.cloudacademyapp.networking.response.v3.ChildrenItem
import ui.ItemClickListener

/** A platform's products, a row with its title each. */
class ProductAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<ChildrenItem> = emptyList()
    /**
     * Null until setListener; taps made before that are ignored.
     */
    private var listener: ItemClickListener<ChildrenItem?>? = null

    fun setItems(list: List<ChildrenItem>) {
        items = list
        notifyDataSetChanged()
    }

    fun setListener(listener: ItemClickListener<ChildrenItem?>) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val product = items[position]
        (holder.itemView as TextView).text = product.displayTitle
        holder.itemView.setOnClickListener { listener?.onItemClick(product) }
        // Returns true so the long tap is consumed and no plain click follows it.
        holder.itemView.setOnLongClickListener { listener?.onItemLongClick(product); true }
    }

    override fun getItemCount() = items.size
}
