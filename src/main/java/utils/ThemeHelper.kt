package utils

import android.app.Activity
import android.util.TypedValue

/** Applies the app's theme to the parts of a screen that a layout does not reach. */
object ThemeHelper {

    /** The navigation bar takes the theme's dark primary colour. */
    fun applyTo(activity: Activity) {
        val value = TypedValue()
        if (activity.theme.resolveAttribute(android.R.attr.colorPrimaryDark, value, true)) activity.window.navigationBarColor = value.data
    }
}
