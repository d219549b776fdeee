package com.galmenia.cloudacademyapp.synchronizer.base

/**
 * A request kept in the offline queue, replayed when the network returns: method and the path
 * relative to the API's base URL, with the JSON body a POST or PUT sends.
 */
data class SynchPayload(
    val method: Method = Method.GET,
    val url: String = "",
    val id: String? = null,
    val body: String? = null
) {
    enum class Method { GET, POST, PUT, DELETE }
}
