package navigation

import android.app.Activity
import android.content.Context
import app.core.common.analytics.Analytics

/** What a tracked download is of. */
enum class DownloadType { COURSE, RESOURCE, QUIZ_CONFIG }

/**
 * Tracks download events, screens and opened notifications for the app's usage analytics (it
 * navigates nowhere).
 */
object DownloadNavigator {

    @JvmStatic
    fun onDownloadStarted(context: Context, entityId: String?, type: DownloadType) =
        Analytics.trackEvent("download", "started", "${type.name.lowercase()} $entityId")

    /** A screen of the app was opened, with what it shows. */
    @JvmStatic
    fun open(context: Context, screen: String, content: String?) = Analytics.trackEvent("screen", screen, content)

    @JvmStatic
    fun onDownloadCompleted(context: Context, entityId: String?, type: DownloadType) =
        Analytics.trackEvent("download", "completed", "${type.name.lowercase()} $entityId")

    @JvmStatic
    fun logScreenView(activity: Activity, screenName: String, section: String?) =
        Analytics.logScreen(activity, if (section == null) screenName else "$section/$screenName")

    /** A push notification the user opened: its message, template, title and link. */
    @JvmStatic
    fun trackNotificationOpened(context: Context, openUrl: String?, templateId: String?, messageId: String, title: String?) =
        Analytics.trackEvent("notification", "opened", "$messageId template=$templateId title=$title url=$openUrl")
}
