/*
 * Turns the GraphQL products answer into one page of products and their total.
 */
package com.galmenia.cloudacademyapp.networking.response.v3

import graphql.ProductsQuery

/**
 * A page of the library's products.
 */
data class ProductResponse(
    val total: Int = 0,
    val products: List<ChildrenItem> = emptyList()
) {
    companion object {
        /**
         * Null data or null products gives a total of 0 and an empty list, never a null.
         */
        @JvmStatic
        fun fromApolloResponse(data: ProductsQuery.Data?): ProductResponse =
            ProductResponse(data?.products?.total ?: 0, data?.products?.items ?: emptyList())
    }
}
