package adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.question.model.SingleQuestion
import navigation.EntityOpener

/**
 * The items of one stripe, a row each: an entity's title and kind (the title alone for a
 * minified stripe), or a saved explanation's question and explanation. A tap on an entity opens it.
 */
class StripeContentAdapter : RecyclerView.Adapter<StripeContentAdapter.ViewHolder>() {
    private var items = ArrayList<Any>()
    private var stripeType = 0
    private var recyclerView: RecyclerView? = null
    private var onItemRemoved: ((ViewHolder) -> Unit)? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(android.R.id.text1)
        val label: TextView = view.findViewById(android.R.id.text2)
        /** The entity this row shows; null for an explanation. */
        var entity: Entity? = null
    }

    /** An ordinal of StripesAdapter.StripeType. */
    fun setStripeType(type: Int) {
        stripeType = type
    }

    fun setItems(list: ArrayList<Any>) {
        items = list
        notifyDataSetChanged()
    }

    fun setItemDecoration(decoration: RecyclerView.ItemDecoration) {
        recyclerView?.addItemDecoration(decoration)
    }

    /** Called with the row that was swiped away, after it has left the list. */
    fun setOnItemRemoved(listener: (ViewHolder) -> Unit) {
        onItemRemoved = listener
    }

    fun removeItem(holder: ViewHolder) {
        val position = holder.bindingAdapterPosition
        if (position == RecyclerView.NO_POSITION) return
        items.removeAt(position)
        notifyItemRemoved(position)
        onItemRemoved?.invoke(holder)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.entity = item as? Entity
        holder.itemView.setOnClickListener { view -> holder.entity?.let { EntityOpener(view.context as Activity, null).open(it) } }
        when (item) {
            is Entity -> {
                holder.title.text = item.title
                holder.label.text = item.entityTypeEnum()?.labelName
                holder.label.visibility =
                    if (stripeType == StripesAdapter.StripeType.ENTITY_MINIFIED.ordinal) View.GONE else View.VISIBLE
            }
            is SingleQuestion -> {
                holder.title.text = item.text
                holder.label.text = item.explanation
            }
            else -> holder.title.text = item.toString()
        }
    }

    override fun getItemCount() = items.size
}
