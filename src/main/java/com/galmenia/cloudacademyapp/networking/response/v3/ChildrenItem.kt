package com.galmenia.cloudacademyapp.networking.response.v3

import android.os.Bundle
import android.os.Parcelable

/**
 * A child of a category: a product or a sub-category.
 */
data class ChildrenItem(
    val id: Int? = null,
    val slug: String? = null,
    val displayTitle: String? = null
) {
    /** The Parcelable form handed to the product screen. */
    fun toMinifiedChild(): Parcelable = Bundle().apply {
        putInt("id", id ?: 0)
        putString("slug", slug)
        putString("displayTitle", displayTitle)
    }
}
