package adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galmenia.cloudacademyapp.models.StripeElement
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.qa.application.R
import navigation.EntityOpener
import ui.ItemClickListener

/**
 * Stripes, a row each: the stripe's title over a sideways list of its items. A tap on the title
 * goes to the listener with the stripe, a tap on an item opens it.
 */
class StripesAdapter(private val stripeType: StripeType) : RecyclerView.Adapter<StripesAdapter.ViewHolder>() {

    /** What a stripe holds; LibraryStripeContentFragment receives the ordinal as "stripe_type". */
    enum class StripeType { ENTITY, ENTITY_MINIFIED, EXPLANATION, SKILL }

    private var stripes: List<StripeElement> = emptyList()
    private var listener: ItemClickListener<StripeElement>? = null
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.stripe_title)
        val items: RecyclerView = view.findViewById(R.id.stripe_items)
    }

    fun setStripes(list: List<StripeElement>) {
        stripes = list
        notifyDataSetChanged()
    }

    fun setListener(listener: ItemClickListener<StripeElement>) {
        this.listener = listener
    }

    /** Spaces the items of every stripe. */
    fun setItemDecoration(decoration: RecyclerView.ItemDecoration) {
        itemDecoration = decoration
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.stripe_item, parent, false))
        holder.items.layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val stripe = stripes[position]
        holder.title.text = stripe.title
        holder.title.setOnClickListener { listener?.onItemClick(stripe) }
        holder.title.setOnLongClickListener { listener?.onItemLongClick(stripe); true }
        itemDecoration?.takeIf { holder.items.itemDecorationCount == 0 }?.let { holder.items.addItemDecoration(it) }
        holder.items.adapter = ItemsAdapter(stripe.items?.filterNotNull() ?: emptyList())
    }

    override fun getItemCount() = stripes.size

    /** One stripe's items as cards with their titles. */
    private inner class ItemsAdapter(private val items: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.stripe_card, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            (holder.itemView as TextView).text = (item as? Entity)?.title ?: item.toString()
            holder.itemView.setOnClickListener { view -> (item as? Entity)?.let { EntityOpener(view.context as Activity, null).open(it) } }
        }

        override fun getItemCount() = items.size
    }
}
