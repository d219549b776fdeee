// Stand-in for the Fetch download library (not served by any registry): the notification manager
// Fetch hands every download update to.
package com.tonyodev.fetch2

interface FetchNotificationManager {
    /** Called on the main thread after each listener event; true when a notification was posted. */
    fun postDownloadUpdate(download: Download): Boolean

    fun cancelNotification(notificationId: Int)
}
