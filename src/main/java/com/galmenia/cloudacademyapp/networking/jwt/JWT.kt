/*
 * Builds a client metadata header string as an unsigned JWT from a fixed header and a payload of
 * device facts.
 */
package com.galmenia.cloudacademyapp.networking.jwt

import android.os.Build
import android.util.Base64
import helpers.JsonFileStore

/**
 * The X-GalmeNia-Meta header: an unsigned JWT describing the client (platform, OS, device).
 */
object JWT {
    /**
     * Serializes to JSON, then to base64url without padding or line breaks, the form JWT segments
     * take.
     */
    private fun encode(value: Any): String =
        Base64.encodeToString(JsonFileStore.toJson(value).toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    @JvmStatic
    fun encodeNetworkHeader(): String {
        val header = mapOf("alg" to "none", "typ" to "JWT")
        // iat is in whole seconds, since the milliseconds are divided by 1000.
        val payload = mapOf(
            "platform" to "android",
            "os_version" to Build.VERSION.RELEASE,
            "device" to Build.MODEL,
            "iat" to System.currentTimeMillis() / 1000
        )
        // With alg none the signature part is empty, so the token ends in a dot.
        return encode(header) + "." + encode(payload) + "."
    }
}
