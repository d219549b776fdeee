package model

/** One choice in the player's options list (a quality, a speed, a subtitle language): its name, a title to show, and whether it is the current one. */
data class Option(val name: String, val title: String? = null, val isSelected: Boolean = false)
