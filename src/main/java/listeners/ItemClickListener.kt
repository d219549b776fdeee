package listeners

/** Taps on the items of a list. */
interface ItemClickListener<T> {
    fun onItemClick(item: T)
    fun onItemLongClick(item: T)
}
