package display

import android.graphics.Color

object ColorHelper {

    /**
     * Scales the colour's red, green and blue by (1 - factor), keeping its alpha: 0.5 gives a
     * colour half as bright.
     */
    @JvmStatic
    fun darken(color: Int, factor: Float): Int {
        val keep = 1f - factor.coerceIn(0f, 1f)
        return Color.argb(
            Color.alpha(color),
            (Color.red(color) * keep).toInt(),
            (Color.green(color) * keep).toInt(),
            (Color.blue(color) * keep).toInt()
        )
    }
}
