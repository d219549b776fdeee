package spans

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.text.style.ReplacementSpan
import androidx.core.graphics.ColorUtils

/**
 * Text in a rounded label of [endColor] (corners of [radius] px), written in a gradient that runs
 * from [startColor] towards [endColor] and stops half-way, so the text stays readable.
 */
class GradientTextSpan(
    context: Context,
    private val startColor: Int,
    private val endColor: Int,
    private val radius: Float
) : ReplacementSpan() {

    private val padding = 6 * context.resources.displayMetrics.density

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        (paint.measureText(text, start, end) + 2 * padding).toInt()

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val width = paint.measureText(text, start, end) + 2 * padding
        val color = paint.color
        paint.color = endColor
        canvas.drawRoundRect(RectF(x, top.toFloat(), x + width, bottom.toFloat()), radius, radius, paint)
        paint.shader = LinearGradient(x, 0f, x + width, 0f, startColor, ColorUtils.blendARGB(startColor, endColor, 0.5f), Shader.TileMode.CLAMP)
        canvas.drawText(text, start, end, x + padding, y.toFloat(), paint)
        paint.shader = null
        paint.color = color
    }
}
