package com.galmenia.cloudacademyapp.util

import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The date formats the API and the screens use. A SimpleDateFormat is not thread-safe, so each
 * call returns a new one.
 */
object DateUtils {

    private fun utc(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** The API's timestamps with milliseconds, in UTC. */
    @JvmStatic
    fun getDateFormat() = utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

    /** The API's timestamps to the second, in UTC; the dates the app sends are written in it. */
    @JvmStatic
    fun getDateFormatComplete() = utc("yyyy-MM-dd'T'HH:mm:ss'Z'")

    /** A calendar day, the short form of a chart point's date. */
    @JvmStatic
    fun getDateFormatCompat() = utc("yyyy-MM-dd")

    /**
     * Local time with its offset for request parameters. Before API 24 SimpleDateFormat has no
     * "XXX", and callers append the offset from [TIMEZONE_SDF].
     */
    @JvmStatic
    fun getServerParametersDateFormatter() = SimpleDateFormat(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) "yyyy-MM-dd'T'HH:mm:ssXXX" else "yyyy-MM-dd'T'HH:mm:ss",
        Locale.US
    )

    /** "GMT+0100": the offset starts at index 3. */
    @JvmField
    val TIMEZONE_SDF = SimpleDateFormat("'GMT'Z", Locale.US)

    /** A timestamp in the complete format, else null. */
    @JvmStatic
    fun parseDate(date: String?): Date? = date?.let { runCatching { getDateFormatComplete().parse(it) }.getOrNull() }

    /** The date written in [pattern] in the device's time zone; no date gives "". */
    @JvmStatic
    fun fromDate(date: Date?, pattern: String): String =
        date?.let { SimpleDateFormat(pattern, Locale.getDefault()).format(it) } ?: ""
}
