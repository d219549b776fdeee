package com.galmenia.cloudacademyapp.networking.response.v3

import graphql.CategoryTreeQuery

/**
 * A node of the library's category tree: a category with its children (products).
 */
data class CategoryTreeResponse(
    val id: Int? = null,
    val slug: String? = null,
    val displayTitle: String? = null,
    val displayName: String? = null,
    val children: List<ChildrenItem?>? = null
) {
    companion object {
        @JvmStatic
        fun fromApolloResponse(data: CategoryTreeQuery.Data?): List<CategoryTreeResponse> =
            data?.categoryTree ?: emptyList()
    }
}
