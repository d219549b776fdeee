package navigation

import android.content.Context
import app.core.common.analytics.Analytics

/** What a tracked download is of. */
enum class DownloadType { COURSE, RESOURCE, QUIZ_CONFIG }

/**
 * Tracks download events for the app's usage analytics (it navigates nowhere).
 */
object DownloadNavigator {

    @JvmStatic
    fun onDownloadStarted(context: Context, entityId: String?, type: DownloadType) =
        Analytics.trackEvent("download", "started", "${type.name.lowercase()} $entityId")

    /** A screen of the app was opened, with what it shows. */
    @JvmStatic
    fun open(context: Context, screen: String, content: String?) = Analytics.trackEvent("screen", screen, content)
}
