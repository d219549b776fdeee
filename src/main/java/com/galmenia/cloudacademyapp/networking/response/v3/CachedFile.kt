package com.galmenia.cloudacademyapp.networking.response.v3

/**
 * A response as kept in the memory and disk caches, with the time it was stored.
 */
data class CachedFile<T>(
    val response: T? = null,
    val timestamp: Long = System.currentTimeMillis()
)
