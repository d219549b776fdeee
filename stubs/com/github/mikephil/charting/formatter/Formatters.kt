// Stand-in for the chart library's formatters (MPAndroidChart 3.1.0, not served here), under the
// library's own package. Only what the app calls.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineDataSet

/** Turns an axis value into its label. */
abstract class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toInt().toString()
}

/** The value down to which a line's area is filled. */
fun interface IFillFormatter {
    fun getFillLinePosition(dataSet: LineDataSet, chart: LineChart): Float
}
