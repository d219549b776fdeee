/*
 * Keeps, for each group tag, the last state of every download in it, and on each Fetch update
 * rebuilds an EntityDownloadNotification from them to pick the icon, text, progress and buttons.
 * Calling onDownloadAdded as a download is queued lets a group's total count downloads that have
 * not yet reported. The notification id comes from the tag through extractId.
 */
package notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.format.DateUtils
import androidx.core.app.NotificationCompat
import com.galmenia.cloudacademyapp.downloads.model.CustomDownloadNotification
import com.galmenia.cloudacademyapp.downloads.model.EntityDownloadNotification
import com.qa.application.R
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.FetchNotificationManager
import com.tonyodev.fetch2.Status
import utils.extractId

/**
 * Fetch's notification manager for the app: one notification for each downloaded entity (the group
 * named by a download's downloadable_tag extra, whose id is the notification id) with the group's
 * combined progress, and pause/resume and cancel buttons that DownloadNotificationBroadcastReceiver
 * handles.
 */
class DownloadNotificationManager(context: Context) : FetchNotificationManager {

    private val context = context.applicationContext
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /** The last state of each download of a group, by group tag and download id. */
    private val groups = HashMap<String, LinkedHashMap<Int, CustomDownloadNotification>>()

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.downloads_channel_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    /** Counts a new download into its group, before it starts. */
    fun onDownloadAdded(download: Download) {
        // A download without a downloadable_tag extra belongs to no group and is not counted.
        val tag = download.extras.map[EXTRA_DOWNLOADABLE_TAG] ?: return
        groups.getOrPut(tag) { LinkedHashMap() }[download.id] = CustomDownloadNotification(download)
    }

    override fun postDownloadUpdate(download: Download): Boolean {
        val tag = download.extras.map[EXTRA_DOWNLOADABLE_TAG] ?: return false
        // A tag whose extracted id is not an integer gets no notification, and the method returns
        // false.
        val notificationId = tag.extractId().toIntOrNull() ?: return false
        val downloads = groups.getOrPut(tag) { LinkedHashMap() }
        // A deleted download leaves its group; if it was the last one the group is empty and its
        // notification is cancelled below.
        if (download.status == Status.DELETED) downloads.remove(download.id)
        else downloads[download.id] = CustomDownloadNotification(download)
        val group = downloads.takeIf { it.isNotEmpty() }?.let { EntityDownloadNotification(null, it.values.toList()) }
        if (group == null || group.isGroupEntityCancelled) {
            cancelNotification(notificationId)
            return false
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(if (group.isDownloadCompleted) android.R.drawable.stat_sys_download_done else android.R.drawable.stat_sys_download)
            .setContentTitle(download.extras.map["title"])
            .setOnlyAlertOnce(true)
            .setOngoing(group.isGroupEntityDownloading)
        // Completed is checked before failed; only the remaining case shows progress and the pause
        // or resume and cancel buttons.
        when {
            group.isDownloadCompleted -> builder.setContentText(context.getString(R.string.download_notification_completed))
            group.isDownloadFailed -> builder.setContentText(context.getString(R.string.download_notification_failed))
            else -> {
                val paused = group.isGroupEntityPaused
                // Example: totalProgress 40 and remainingTime 125000 ms give the text arguments 40
                // and "02:05"; a negative remaining time is first clamped to 0.
                builder.setProgress(100, group.totalProgress, false)
                    .setContentText(
                        if (paused) context.getString(R.string.download_notification_paused)
                        else context.getString(R.string.download_notification_progress, group.totalProgress,
                            DateUtils.formatElapsedTime(maxOf(0, group.remainingTime) / 1000))
                    )
                    .addAction(0, context.getString(if (paused) R.string.download_notification_resume else R.string.download_notification_pause),
                        action(tag, notificationId, if (paused) ACTION_RESUME else ACTION_PAUSE))
                    .addAction(0, context.getString(R.string.download_notification_cancel), action(tag, notificationId, ACTION_CANCEL))
            }
        }
        // The id comes from the group, so each update replaces the entity's one notification.
        manager.notify(notificationId, builder.build())
        return true
    }

    private fun action(tag: String, notificationId: Int, action: Int): PendingIntent {
        val intent = Intent(ACTION_NOTIFICATION).setPackage(context.packageName)
            .putExtra(EXTRA_DOWNLOADABLE_TAG, tag)
            .putExtra(EXTRA_ACTION, action)
        // Example: for notification 7, pause uses request code 29, resume 30 and cancel 31, so
        // each button keeps its own PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of one
        // already there.
        return PendingIntent.getBroadcast(context, notificationId * 4 + action, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    override fun cancelNotification(notificationId: Int) {
        manager.cancel(notificationId)
        // Every group whose tag yields this id is forgotten, so a later update starts it afresh.
        groups.keys.removeAll { it.extractId() == notificationId.toString() }
    }

    companion object {
        const val ACTION_NOTIFICATION = "com.tonyodev.fetch2.action.NOTIFICATION_ACTION"
        const val EXTRA_DOWNLOADABLE_TAG = "downloadable_tag"
        const val EXTRA_ACTION = "notification_action"
        const val ACTION_PAUSE = 1
        const val ACTION_RESUME = 2
        const val ACTION_CANCEL = 3
        private const val CHANNEL_ID = "downloads"
    }
}
