package app.core.common.analytics

import android.app.Activity
import android.content.Context
import timber.log.Timber

/**
 * The app's usage tracking: screens seen and events. No analytics service is linked into this
 * build, so the events go to the log.
 */
object Analytics {

    @JvmStatic
    fun logScreen(activity: Activity?, screenName: String) =
        Timber.i("screen %s (%s)", screenName, activity?.javaClass?.simpleName)

    @JvmStatic
    fun trackScreen(activity: Activity?, category: String, action: String) =
        logScreen(activity, "$category/$action")

    @JvmStatic
    fun trackEvent(category: String, action: String, label: String?) =
        Timber.i("event %s/%s label=%s", category, action, label)

    @JvmStatic
    fun trackWidgetAdded(context: Context) = trackEvent("widget", "added", context.packageName)
}
