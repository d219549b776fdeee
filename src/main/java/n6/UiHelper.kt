package n6

import android.app.Activity
import android.view.View
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowInsetsControllerCompat

object UiHelper {

    /** Dark status-bar icons on a light status bar, light icons on a dark one. */
    @JvmStatic
    fun setupStatusBar(activity: Activity) {
        val window = activity.window
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars =
            ColorUtils.calculateLuminance(window.statusBarColor) > 0.5
    }

    @JvmStatic
    fun hide(view: View) {
        view.visibility = View.GONE
    }
}
