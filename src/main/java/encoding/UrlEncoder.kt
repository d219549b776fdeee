package encoding

import java.net.URLEncoder

/** Encodes text for a URL. */
object UrlEncoder {
    /** [value] as a query parameter's value in UTF-8; a space becomes "+" when [spaceAsPlus], else "%20". */
    @JvmStatic
    fun encodeQueryComponent(value: String, spaceAsPlus: Boolean): String =
        URLEncoder.encode(value, "UTF-8").let { if (spaceAsPlus) it else it.replace("+", "%20") }
}
