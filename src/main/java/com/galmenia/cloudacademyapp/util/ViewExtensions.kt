package com.galmenia.cloudacademyapp.util

import android.view.View
import com.galmenia.cloudacademyapp.networking.response.v4.ChartEntry
import com.github.mikephil.charting.data.Entry
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun View.show() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.showIf(condition: Boolean) = if (condition) show() else gone()

/** Shows the view or takes it out of the layout; a missing view is left alone. */
fun View?.visible(visible: Boolean) {
    this?.showIf(visible)
}

/** Does the work on the I/O threads and hands the results to the main thread. */
fun <T> Observable<T>.applySchedulers(): Observable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/** A byte count for people, in steps of 1024: 1536 gives "1.5 KB". */
fun Long.formattedStringByteCount(): String {
    if (this < 1024) return "$this B"
    val units = "KMGTPE"
    var value = this.toDouble()
    var unit = -1
    while (value >= 1024 && unit < units.length - 1) {
        value /= 1024
        unit++
    }
    return String.format(Locale.US, "%.1f %sB", value, units[unit])
}

/** Reads [date] in this format, else in [pattern] (same time zone); null when neither matches. */
fun SimpleDateFormat.parseDate(date: String, pattern: String): Date? =
    runCatching { parse(date) }.getOrNull()
        ?: runCatching { SimpleDateFormat(pattern, Locale.US).also { it.timeZone = timeZone }.parse(date) }.getOrNull()

fun View.setViewHeight(height: Int) {
    layoutParams = layoutParams.also { it.height = height }
}

/** The chart point at [x]: the score (0 when it is not a number), with the date as its data. */
fun ChartEntry.toEntry(x: Int) = Entry(x.toFloat(), (entryData as? Int ?: 0).toFloat(), date)
