package splash

import android.app.Activity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

/** The launcher's splash screen (the activity's theme gives its colours), shown until the first frame. */
object SplashScreenHelper {
    @JvmStatic
    fun install(activity: Activity) {
        activity.installSplashScreen()
    }
}
