package com.galmenia.cloudacademyapp.networking.response.v3

/**
 * The stripes of the library or dashboard.
 */
data class NewCurationResponse(val stripes: List<StripesItem>? = null)
