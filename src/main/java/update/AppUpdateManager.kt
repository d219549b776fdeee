package update

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Asks the app store whether a newer version is out; when one is, opens its store page, once per
 * run of the app.
 */
class AppUpdateManager private constructor() {

    private var prompted = false

    fun promptUpdate(context: Context) {
        if (prompted) return
        AppUpdateManagerFactory.create(context).appUpdateInfo.addOnSuccessListener { info ->
            if (!prompted && info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                prompted = true
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    companion object {
        private val instance = AppUpdateManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
