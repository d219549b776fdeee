// Stand-in for the chart library's formatters (MPAndroidChart 3.1.0, not served here), under the
// obfuscated package the app imports. Only what the app calls.
package i.d.a.a.e

import i.d.a.a.charts.LineChart
import i.d.a.a.d.LineDataSet

/** Turns an axis value into its label. */
abstract class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toInt().toString()
}

/** The value down to which a line's area is filled. */
fun interface IFillFormatter {
    fun getFillLinePosition(dataSet: LineDataSet, chart: LineChart): Float
}
