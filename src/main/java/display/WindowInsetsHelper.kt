package display

import android.app.Activity
import android.view.ViewGroup
import androidx.core.view.ViewCompat

/** Keeps a screen's content clear of the system bars. */
object WindowInsetsHelper {
    fun apply(activity: Activity) {
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)?.let {
            it.fitsSystemWindows = true
            ViewCompat.requestApplyInsets(it)
        }
    }
}
