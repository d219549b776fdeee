package com.galmenia.cloudacademyapp.search.models

/** A title that matches the typed text, as HTML with the matched part in bold. */
data class SearchSuggestion(val highLightedSuggestion: String? = null)
