/*
 * Keeps one state, a 0..100 progress and a cancelable flag, and every setter stores its value and
 * calls invalidate, so onDraw repaints from those fields alone. The show methods are plain aliases
 * of the set methods. onDraw fills a circle in the state's colour, adds an arc for the queued and
 * progress states, then centres the state's glyph on it.
 */
package com.galmenia.cloudacademyapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * The round download button: idle (arrow), waiting or queued (open ring), downloading (ring
 * filled with the progress), paused and finished (check mark). Each state has its own
 * background colour.
 */
class DownloadButtonProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    enum class State { IDLE, INDETERMINATE, DETERMINATE, PAUSED, FINISHED }

    /**
     * These three are read-only from outside and change only through the setters below.
     */
    var currState = State.IDLE
        private set
    var currentProgress = 0
        private set
    var isCancelable = true
        private set

    /**
     * Mutable so the background-colour setters can replace a state's entry; every State has one,
     * which getValue in onDraw relies on.
     */
    private val bgColors = mutableMapOf(
        State.IDLE to Color.rgb(227, 236, 248), State.INDETERMINATE to Color.rgb(227, 236, 248),
        State.DETERMINATE to Color.rgb(227, 236, 248), State.PAUSED to Color.rgb(255, 236, 214),
        State.FINISHED to Color.rgb(222, 242, 225)
    )
    private val density = resources.displayMetrics.density
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Its stroke width also sets how far onDraw insets the circle, so the ring's thickness is not
     * clipped at the view's edges.
     */
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3 * density; color = Color.rgb(30, 90, 168) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(20, 40, 70); textAlign = Paint.Align.CENTER }
    private val bounds = RectF()

    init {
        isClickable = true
        minimumWidth = (40 * density).toInt()
        minimumHeight = (40 * density).toInt()
    }

    private fun setState(state: State) {
        currState = state
        invalidate()
    }

    /**
     * Going idle resets the progress to 0 and finishing sets it to 100; the other state changes
     * keep whatever progress was last set.
     */
    fun setIdle() { currentProgress = 0; setState(State.IDLE) }
    fun setIndeterminate() = setState(State.INDETERMINATE)
    fun setDeterminate() = setState(State.DETERMINATE)
    fun setPaused() = setState(State.PAUSED)
    fun setFinish() { currentProgress = 100; setState(State.FINISHED) }

    fun showIdle() = setIdle()
    fun showQueued() = setIndeterminate()
    fun showDownloading() = setDeterminate()
    fun showPaused() = setPaused()
    fun showCompleted() = setFinish()

    fun setCurrentProgress(progress: Int) {
        // Out-of-range values are clamped: 150 draws a full ring and -5 draws none.
        currentProgress = progress.coerceIn(0, 100)
        invalidate()
    }

    /** A download that can't be cancelled (queued) shows no pause mark. */
    fun setCancelable(cancelable: Boolean) {
        isCancelable = cancelable
        invalidate()
    }

    fun setIdleBgColor(color: Int) = setBgColor(State.IDLE, color)
    fun setIndeterminateBgColor(color: Int) = setBgColor(State.INDETERMINATE, color)
    /**
     * Paused takes the same colour as downloading, so this setter changes both.
     */
    fun setDeterminateBgColor(color: Int) { setBgColor(State.DETERMINATE, color); setBgColor(State.PAUSED, color) }
    fun setFinishBgColor(color: Int) = setBgColor(State.FINISHED, color)

    private fun setBgColor(state: State, color: Int) {
        bgColors[state] = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val inset = ringPaint.strokeWidth
        bounds.set(inset, inset, width - inset, height - inset)
        bgPaint.color = bgColors.getValue(currState)
        canvas.drawOval(bounds, bgPaint)
        when (currState) {
            // Queued shows a fixed quarter arc from the top, whatever the progress.
            State.INDETERMINATE -> canvas.drawArc(bounds, -90f, 90f, false, ringPaint)
            // 3.6 degrees per percent, clockwise from the top: 25 draws a 90-degree arc, 100 a
            // full circle.
            State.DETERMINATE, State.PAUSED -> canvas.drawArc(bounds, -90f, currentProgress * 3.6f, false, ringPaint)
            else -> {}
        }
        val glyph = when (currState) {
            State.IDLE -> "↓"
            // A download that can't be cancelled shows the ring with no glyph.
            State.DETERMINATE -> if (isCancelable) "❚❚" else ""
            State.PAUSED -> "▶"
            State.FINISHED -> "✓"
            State.INDETERMINATE -> ""
        }
        // Text size is half the circle's height; shifting the baseline by half of descent plus
        // ascent puts the glyph's vertical middle on the circle's centre.
        textPaint.textSize = bounds.height() / 2
        canvas.drawText(glyph, bounds.centerX(), bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
    }
}
