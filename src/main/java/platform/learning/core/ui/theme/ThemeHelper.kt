/*
 * Wraps the app's primary colour from resources in a Theme; getInstance builds a new helper on the
 * application context at each call.
 */
package platform.learning.core.ui.theme

import android.content.Context
import androidx.core.content.ContextCompat
import com.qa.application.R

/** The app's current theme colours. */
class ThemeHelper private constructor(private val context: Context) {
    fun currentTheme() = Theme(ContextCompat.getColor(context, R.color.primary))

    class Theme(private val primary: Int) {
        fun primary() = primary
    }

    companion object {
        fun getInstance(context: Context) = ThemeHelper(context.applicationContext)
    }
}
