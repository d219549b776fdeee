package com.galmenia.cloudacademyapp.search.models

import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID

/** One search result: the content's key, texts and labels; a lecture or lab step names its parent. */
data class SearchItem(
    val compoundID: CompoundID = CompoundID(),
    val title: String? = null,
    val shortDescription: String? = null,
    val category: String? = null,
    val difficultyLabel: String? = null,
    val typeLabel: String? = null,
    val rating: Double? = null,
    val parentObj: SearchItemParent? = null
)

data class SearchItemParent(
    val compoundId: CompoundID? = null,
    val title: String? = null,
    val normalizedDescriptiveTypeLabel: String? = null
)
