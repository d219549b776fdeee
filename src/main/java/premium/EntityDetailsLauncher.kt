package premium

import android.app.Activity

/** Takes the user back to the details of the content a screen was opened from. */
object EntityDetailsLauncher {
    fun showEntityDetails(activity: Activity) = activity.finish()
}
