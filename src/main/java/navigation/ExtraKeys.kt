package navigation

/** Keys of the extras that entity screens hand on. */
object ExtraKeys {
    /** The compound id of the entity a screen was showing, in the result it gives back. */
    @JvmStatic
    fun getCompoundIdKey() = "compound_id"
}
