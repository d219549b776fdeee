package app.services

import android.content.Context
import androidx.core.content.ContextCompat
import com.qa.application.R

/** The app's colour palette, read from its colour resources for a context. */
class ThemeColors private constructor(val palette: Palette, private val primary: Int) {

    /** The primary colour as "#AARRGGBB" text. */
    fun getPrimaryColor(): String = String.format("#%08X", primary)

    /** Colour values: a light and a dark tone of the neutral and of the error colour. */
    class Palette(val neutralLight: Int, val neutralDark: Int, val errorLight: Int, val errorDark: Int)

    companion object {
        @JvmStatic
        fun resolve(context: Context) = ThemeColors(
            Palette(
                ContextCompat.getColor(context, R.color.neutral100),
                ContextCompat.getColor(context, R.color.neutral800),
                ContextCompat.getColor(context, R.color.error100),
                ContextCompat.getColor(context, R.color.error700)
            ),
            ContextCompat.getColor(context, R.color.primary)
        )

        @JvmStatic
        fun getInstance(context: Context) = resolve(context)
    }
}
