/*
 * Shows search results in a RecyclerView. Each row inflates the search card layout,
 * SearchItemViewHolder fills it from the row's SearchItem, and a tap on the card container
 * forwards that item to one optional listener. The diff callback decides which old and new items
 * match when the list is updated.
 */
package search

import adapters.DiffItemAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.DiffUtil
import com.galmenia.cloudacademyapp.search.models.SearchItem
import com.qa.application.R

class SearchItemAdapter : DiffItemAdapter<SearchItem, SearchItemViewHolder>(DIFF_CALLBACK) {

    companion object {
        private val DIFF_CALLBACK = ItemDiffCallback()
    }

    private class ItemDiffCallback : DiffUtil.ItemCallback<SearchItem>() {
        /**
         * Items match only when equal by ==, so matching follows SearchItem's equals.
         */
        override fun areItemsTheSame(oldItem: SearchItem, newItem: SearchItem): Boolean {
            return oldItem == newItem
        }

        /**
         * Called only for pairs already matched; it compares just compoundID and title, so changes
         * to other fields do not redraw the row.
         */
        override fun areContentsTheSame(oldItem: SearchItem, newItem: SearchItem): Boolean {
            return (oldItem.compoundID == newItem.compoundID
                    && oldItem.title == newItem.title)
        }
    }

    /**
     * Read when a card is tapped, not when it is bound, so a listener set after binding still
     * applies.
     */
    private var onItemClickListener: ((searchItem: SearchItem) -> Unit)? = null

    fun setOnItemClickListener(listener: ((searchItem: SearchItem) -> Unit)?) {
        onItemClickListener = listener
    }

    private fun onItemClicked(adapter: SearchItemAdapter, item: SearchItem?, view: View) {
        adapter.onItemClickListener?.invoke(item!!)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchItemViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.search_card, parent, false)
        return SearchItemViewHolder(root, parent.context)
    }

    override fun onBindViewHolder(holder: SearchItemViewHolder, position: Int) {
        val item = getItem(position)
        // Set again on each bind so that a recycled card reports the item it now shows, not the
        // one it showed before.
        holder.itemView.findViewById<LinearLayout>(R.id.cardContainer).setOnClickListener {
            onItemClicked(this, item, it)
        }
        holder.bind(item)
    }
}
