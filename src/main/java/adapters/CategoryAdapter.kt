/*
 * Shows categories as rows, each holding a nested vertical list built by the inner
 * ChildrenAdapter. Both levels report taps through the single onItemClick function set with
 * setOnItemClick. A child is wrapped into a new CategoryTreeItem, so the caller always receives
 * one type, with a node-type string telling the two levels apart. A tap made before setOnItemClick
 * is called does nothing.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.CategoryTreeItemBinding
import com.galmenia.cloudacademyapp.networking.response.v3.CategoryTreeItem
import com.galmenia.cloudacademyapp.networking.response.v3.ChildrenItem

/**
 * The library's categories, a row each with its children (products) below it. A tap on a
 * category gives it with the node type "categories"; a tap on a child gives the child, as a tree
 * node, with "products".
 */
class CategoryAdapter(private val categories: List<CategoryTreeItem>) :
    RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    /**
     * Null until setOnItemClick. It is read when the tap happens, so a listener set after binding
     * still receives taps.
     */
    private var onItemClick: ((CategoryTreeItem, String) -> Unit)? = null

    class ViewHolder(val binding: CategoryTreeItemBinding) : RecyclerView.ViewHolder(binding.root)

    fun setOnItemClick(listener: (item: CategoryTreeItem, nodeType: String) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = CategoryTreeItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Each nested list gets its layout manager once, when the row is created, because a
        // RecyclerView lays out nothing without one.
        binding.subcategoriesList.layoutManager = LinearLayoutManager(parent.context)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]
        holder.binding.categoryTitle.text = category.displayTitle
        holder.binding.categoryTitle.setOnClickListener { onItemClick?.invoke(category, "categories") }
        // A fresh ChildrenAdapter is set on each bind. A null children list and null entries are
        // dropped, so a category without children shows an empty nested list.
        holder.binding.subcategoriesList.adapter = ChildrenAdapter(category.children?.filterNotNull() ?: emptyList())
    }

    override fun getItemCount() = categories.size

    /**
     * Inner, so that its rows can reach the outer onItemClick.
     */
    private inner class ChildrenAdapter(private val children: List<ChildrenItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val child = children[position]
            (holder.itemView as TextView).text = child.displayTitle
            holder.itemView.setOnClickListener {
                // Only the child's id, slug and display title are carried into the
                // CategoryTreeItem passed on.
                onItemClick?.invoke(CategoryTreeItem(child.id, child.slug, child.displayTitle), "products")
            }
        }

        override fun getItemCount() = children.size
    }
}
