// Stand-in for the chart library's data classes (MPAndroidChart 3.1.0, not served here), under the
// library's own package: points, a line with its look, and a chart's lines.
package com.github.mikephil.charting.data

import android.graphics.Color
import android.graphics.drawable.Drawable
import com.github.mikephil.charting.formatter.IFillFormatter

/** A point; [data] is the caller's own. */
open class Entry(val x: Float, val y: Float, val data: Any? = null)

/** One line of points and how it is drawn (sizes in dp). */
class LineDataSet(val entries: List<Entry>, val label: String) {
    /**
     * All colours default to black here. The library's data sets default to a light blue for the
     * line and its circles.
     */
    var color = Color.BLACK; private set
    var lineWidth = 1f; private set
    var drawFilled = false; private set
    var fillDrawable: Drawable? = null; private set
    var fillFormatter: IFillFormatter? = null; private set
    var drawValues = true; private set
    var valueTextSize = 9f; private set
    var drawCircles = true; private set
    var drawCircleHole = true; private set
    var circleColor = Color.BLACK; private set
    var circleRadius = 4f; private set
    var highLightColor = Color.BLACK; private set
    var highlightLineWidth = 0.5f; private set
    var drawHorizontalHighlightIndicator = true; private set
    var highlightDash: FloatArray? = null; private set

    fun setColor(color: Int) { this.color = color }
    fun setLineWidth(width: Float) { lineWidth = width }
    fun setDrawFilled(filled: Boolean) { drawFilled = filled }
    fun setFillDrawable(drawable: Drawable?) { fillDrawable = drawable }
    fun setFillFormatter(formatter: IFillFormatter) { fillFormatter = formatter }
    fun setDrawValues(enabled: Boolean) { drawValues = enabled }
    fun setValueTextSize(size: Float) { valueTextSize = size }
    fun setDrawCircles(enabled: Boolean) { drawCircles = enabled }
    fun setDrawCircleHole(enabled: Boolean) { drawCircleHole = enabled }
    fun setCircleColor(color: Int) { circleColor = color }
    fun setCircleRadius(radius: Float) { circleRadius = radius }
    fun setHighLightColor(color: Int) { highLightColor = color }
    fun setHighlightLineWidth(width: Float) { highlightLineWidth = width }
    fun setDrawHorizontalHighlightIndicator(enabled: Boolean) { drawHorizontalHighlightIndicator = enabled }
    fun enableDashedHighlightLine(lineLength: Float, spaceLength: Float, phase: Float) {
        highlightDash = floatArrayOf(lineLength, spaceLength, phase)
    }
}

class LineData(vararg sets: LineDataSet) {
    val dataSets: List<LineDataSet> = sets.toList()
}
