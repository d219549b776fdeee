package ui

/** Taps on one row of a list. */
interface ItemClickListener<T> {
    fun onItemClick(item: T)
    fun onItemLongClick(item: T)
}
