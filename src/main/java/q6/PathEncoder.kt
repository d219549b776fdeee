package q6

import android.util.Base64

object PathEncoder {
    /** [value] as URL-safe Base64 without padding or line breaks, usable as a file name. */
    @JvmStatic
    fun encodeBase64(value: String): String =
        Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
