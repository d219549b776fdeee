// Stand-in for the chart library's components (MPAndroidChart 3.1.0, not served here), under the
// library's own package: axes, legend, description and the marker of the selected
// point. Only what the app calls; sizes are in dp.
package com.github.mikephil.charting.components

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true; private set
    var textSize = 10f; private set
    var textColor = Color.BLACK; private set
    var yOffset = 5f; private set

    fun setEnabled(enabled: Boolean) { isEnabled = enabled }
    fun setTextSize(size: Float) { textSize = size }
    fun setTextColor(color: Int) { textColor = color }
    fun setYOffset(offset: Float) { yOffset = offset }
}

open class AxisBase : ComponentBase() {
    var drawGridLines = true; private set
    var drawAxisLine = true; private set
    var drawLabels = true; private set
    var gridColor = Color.GRAY; private set
    var spaceMin = 0f; private set
    var spaceMax = 0f; private set
    var valueFormatter: ValueFormatter = object : ValueFormatter() {}; private set
    /** The ends of the axis, set by the chart from its data. */
    var axisMinimum = 0f; internal set
    var axisMaximum = 0f; internal set

    fun setDrawGridLines(enabled: Boolean) { drawGridLines = enabled }
    fun setDrawAxisLine(enabled: Boolean) { drawAxisLine = enabled }
    fun setDrawLabels(enabled: Boolean) { drawLabels = enabled }
    fun setGridColor(color: Int) { gridColor = color }
    fun setSpaceMin(space: Float) { spaceMin = space }
    fun setSpaceMax(space: Float) { spaceMax = space }
    fun setValueFormatter(formatter: ValueFormatter) { valueFormatter = formatter }
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }
    var position = XAxisPosition.TOP; private set
    var labelRotationAngle = 0f; private set
    var avoidFirstLastClipping = false; private set

    fun setPosition(pos: XAxisPosition) { position = pos }
    fun setLabelRotationAngle(angle: Float) { labelRotationAngle = angle }
    fun setAvoidFirstLastClipping(enabled: Boolean) { avoidFirstLastClipping = enabled }
}

class YAxis : AxisBase() {
    enum class YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }
    var position = YAxisLabelPosition.OUTSIDE_CHART; private set

    fun setPosition(pos: YAxisLabelPosition) { position = pos }
}

class Legend : ComponentBase()

class Description : ComponentBase()

/** A view drawn over the selected point, from the caller's layout. */
open class MarkerView(context: Context, layoutResource: Int) : RelativeLayout(context) {
    init {
        LayoutInflater.from(context).inflate(layoutResource, this, true)
    }
}
