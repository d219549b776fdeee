// Stand-in for the chart library's LineChart (MPAndroidChart 3.1.0, not served here), under the
// library's own package (the app names this class only in its layout). A plain
// renderer: the lines with their fill, circles and values, the axes' grid lines and labels, the
// selected point's highlight and marker. A tap selects the nearest point (a tap on the selected
// one clears it); zoom and drag of the view are not made.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import kotlin.math.abs

class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val legend = Legend()
    var description: Description? = Description()
    var marker: MarkerView? = null
    var onChartGestureListener: OnChartGestureListener? = null
    var isDragEnabled = true
    var isDoubleTapToZoomEnabled = true
    private var touchEnabled = true
    private var scaleEnabled = true
    private var pinchZoom = false
    private var drawGridBackground = false
    private var extraBottomOffset = 0f
    private var selectionListener: OnChartValueSelectedListener? = null
    private var highlight: Highlight? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dp = resources.displayMetrics.density

    var data: LineData? = null
        set(value) {
            field = value
            val points = value?.dataSets?.flatMap { it.entries } ?: emptyList()
            xAxis.axisMinimum = (points.minOfOrNull { it.x } ?: 0f) - xAxis.spaceMin
            xAxis.axisMaximum = (points.maxOfOrNull { it.x } ?: 0f) + xAxis.spaceMax
            for (axis in listOf(axisLeft, axisRight)) {
                // The y axis spans exactly the data's range, at least 1 wide. The library's YAxis
                // adds a top and bottom space by default.
                axis.axisMinimum = points.minOfOrNull { it.y } ?: 0f
                axis.axisMaximum = maxOf(points.maxOfOrNull { it.y } ?: 0f, axis.axisMinimum + 1f)
            }
            highlight = null
            invalidate()
        }

    fun setTouchEnabled(enabled: Boolean) { touchEnabled = enabled }
    fun setScaleEnabled(enabled: Boolean) { scaleEnabled = enabled }
    fun setPinchZoom(enabled: Boolean) { pinchZoom = enabled }
    fun setDrawGridBackground(enabled: Boolean) { drawGridBackground = enabled }
    fun setExtraBottomOffset(offset: Float) { extraBottomOffset = offset }
    fun setOnChartValueSelectedListener(l: OnChartValueSelectedListener?) { selectionListener = l }

    /** Selects the point of the [dataSetIndex]th line at x (and y); none found clears the selection. */
    fun highlightValue(x: Float, y: Float, dataSetIndex: Int, callListener: Boolean) {
        val entry = data?.dataSets?.getOrNull(dataSetIndex)?.entries?.firstOrNull { it.x == x && (y.isNaN() || it.y == y) }
        select(entry, dataSetIndex, callListener)
    }

    private fun select(entry: Entry?, dataSetIndex: Int, callListener: Boolean) {
        highlight = entry?.let { Highlight(it.x, it.y, dataSetIndex) }
        invalidate()
        if (callListener) if (entry != null) selectionListener?.onValueSelected(entry, highlight) else selectionListener?.onNothingSelected()
    }

    // the plotting area and the mapping of values into it
    private val left get() = paddingLeft + 16 * dp
    private val right get() = width - paddingRight - 16 * dp
    private val top get() = paddingTop + 16 * dp
    private val bottom get() = height - paddingBottom - (extraBottomOffset + if (xAxis.drawLabels) 56f else 0f) * dp
    private fun px(x: Float) = left + (x - xAxis.axisMinimum) / maxOf(xAxis.axisMaximum - xAxis.axisMinimum, 1e-3f) * (right - left)
    private fun py(y: Float) = bottom - (y - axisLeft.axisMinimum) / (axisLeft.axisMaximum - axisLeft.axisMinimum) * (bottom - top)

    /**
     * Looks only at the first line and only at horizontal distance. The library's highlighter
     * searches every data set.
     */
    private fun nearest(me: MotionEvent): Entry? =
        data?.dataSets?.firstOrNull()?.entries?.minByOrNull { abs(px(it.x) - me.x) }

    /**
     * Any ACTION_UP counts as a tap here, even after the finger has moved, and the drag, zoom and
     * double-tap settings are ignored. The library tells taps from drags with a gesture detector.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!touchEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onChartGestureListener?.onChartGestureStart(event, ChartTouchListener.ChartGesture.NONE)
            MotionEvent.ACTION_UP -> {
                // a tap selects the nearest point, or clears the selection when it is that point
                select(nearest(event)?.takeIf { it.x != highlight?.x }, 0, true)
                onChartGestureListener?.onChartGestureEnd(event, ChartTouchListener.ChartGesture.SINGLE_TAP)
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val sets = data?.dataSets ?: return
        paint.style = Paint.Style.STROKE
        paint.pathEffect = null
        // horizontal grid lines and labels of the left axis, at five steps
        for (i in 0..4) {
            val value = axisLeft.axisMinimum + i * (axisLeft.axisMaximum - axisLeft.axisMinimum) / 4
            val y = py(value)
            if (axisLeft.drawGridLines) {
                paint.color = axisLeft.gridColor; paint.strokeWidth = dp
                canvas.drawLine(left, y, right, y, paint)
            }
            if (axisLeft.drawLabels) text(canvas, axisLeft.valueFormatter.getFormattedValue(value), left + 2 * dp, y + axisLeft.yOffset * dp, axisLeft.textSize, axisLeft.textColor, 0f)
        }
        // labels of the x axis at each whole value
        if (xAxis.drawLabels) for (x in kotlin.math.ceil(xAxis.axisMinimum).toInt()..xAxis.axisMaximum.toInt()) {
            text(canvas, xAxis.valueFormatter.getFormattedValue(x.toFloat()), px(x.toFloat()),
                bottom + (xAxis.textSize / 2 + xAxis.yOffset + 8) * dp, xAxis.textSize, xAxis.textColor, xAxis.labelRotationAngle)
        }
        for (set in sets) {
            if (set.entries.isEmpty()) continue
            val line = Path().apply {
                set.entries.forEachIndexed { i, e -> if (i == 0) moveTo(px(e.x), py(e.y)) else lineTo(px(e.x), py(e.y)) }
            }
            if (set.drawFilled) {
                val base = py(set.fillFormatter?.getFillLinePosition(set, this) ?: axisLeft.axisMinimum)
                val area = Path(line).apply {
                    lineTo(px(set.entries.last().x), base); lineTo(px(set.entries.first().x), base); close()
                }
                canvas.save()
                canvas.clipPath(area)
                set.fillDrawable?.let { it.setBounds(left.toInt(), top.toInt(), right.toInt(), base.toInt()); it.draw(canvas) }
                canvas.restore()
            }
            paint.style = Paint.Style.STROKE
            paint.color = set.color; paint.strokeWidth = set.lineWidth * dp
            canvas.drawPath(line, paint)
            for (e in set.entries) {
                if (set.drawCircles) {
                    paint.style = Paint.Style.FILL; paint.color = set.circleColor
                    canvas.drawCircle(px(e.x), py(e.y), set.circleRadius * dp, paint)
                    if (set.drawCircleHole) {
                        paint.color = android.graphics.Color.WHITE
                        canvas.drawCircle(px(e.x), py(e.y), set.circleRadius * dp / 2, paint)
                    }
                }
                // Values are drawn truncated to whole numbers, with no value formatter, unlike the
                // library's default formatter, which keeps decimals.
                if (set.drawValues) text(canvas, e.y.toInt().toString(), px(e.x), py(e.y) - 6 * dp, set.valueTextSize, set.color, 0f)
            }
        }
        // the selected point: its highlight lines and the marker
        val h = highlight ?: return
        val set = sets.getOrNull(h.dataSetIndex) ?: return
        paint.style = Paint.Style.STROKE
        paint.color = set.highLightColor; paint.strokeWidth = set.highlightLineWidth * dp
        paint.pathEffect = set.highlightDash?.let { DashPathEffect(floatArrayOf(it[0] * dp, it[1] * dp), it[2]) }
        canvas.drawLine(px(h.x), top, px(h.x), bottom, paint)
        if (set.drawHorizontalHighlightIndicator) canvas.drawLine(left, py(h.y), right, py(h.y), paint)
        marker?.let {
            it.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            it.layout(0, 0, it.measuredWidth, it.measuredHeight)
            canvas.save()
            // Centres the marker on the point. The library places the marker's top-left corner at
            // the point, shifted by its offset.
            canvas.translate(px(h.x) - it.measuredWidth / 2f, py(h.y) - it.measuredHeight / 2f)
            it.draw(canvas)
            canvas.restore()
        }
    }

    private fun text(canvas: Canvas, text: String, x: Float, y: Float, size: Float, color: Int, angle: Float) {
        paint.style = Paint.Style.FILL; paint.pathEffect = null
        paint.color = color; paint.textSize = size * dp
        // a turned label hangs down from its place
        paint.textAlign = if (angle == 0f) Paint.Align.CENTER else if (angle < 0) Paint.Align.RIGHT else Paint.Align.LEFT
        canvas.save()
        canvas.rotate(angle, x, y)
        canvas.drawText(text, x, y, paint)
        canvas.restore()
    }
}
