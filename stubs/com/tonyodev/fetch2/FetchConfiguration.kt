// Stand-in for the Fetch download library (not served by any registry): the settings a Fetch
// instance is built with.
package com.tonyodev.fetch2

import android.content.Context

class FetchConfiguration private constructor(
    val appContext: Context,
    val autoStart: Boolean,
    val retryOnNetworkGain: Boolean,
    val concurrentLimit: Int,
    val fetchNotificationManager: FetchNotificationManager?
) {
    class Builder(context: Context) {
        private val appContext = context.applicationContext ?: context
        private var autoStart = true
        private var retryOnNetworkGain = false
        private var concurrentLimit = 1
        private var notificationManager: FetchNotificationManager? = null

        fun enableAutoStart(enabled: Boolean) = apply { autoStart = enabled }
        fun enableRetryOnNetworkGain(enabled: Boolean) = apply { retryOnNetworkGain = enabled }
        /**
         * Limits below 1 become 1 here, so 0 or -3 gives 1; the Fetch library throws on a negative
         * limit instead.
         */
        fun setDownloadConcurrentLimit(limit: Int) = apply { concurrentLimit = maxOf(1, limit) }
        fun setNotificationManager(manager: FetchNotificationManager?) = apply { notificationManager = manager }

        fun build() = FetchConfiguration(appContext, autoStart, retryOnNetworkGain, concurrentLimit, notificationManager)
    }
}
