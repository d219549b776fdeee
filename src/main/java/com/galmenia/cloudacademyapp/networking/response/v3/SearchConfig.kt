package com.galmenia.cloudacademyapp.networking.response.v3

import graphql.SearchConfigQuery

/**
 * The search screen's filters: the content types and difficulties it offers.
 */
data class SearchConfig(
    val types: List<String> = emptyList(),
    val difficulties: List<String> = emptyList()
) {
    companion object {
        @JvmStatic
        fun fromApolloResponse(data: SearchConfigQuery.Data?): SearchConfig = data?.searchConfig ?: SearchConfig()
    }
}
