package com.galmenia.cloudacademyapp.downloads.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.download.DownloadManager
import notifications.DownloadNotificationManager

/**
 * Carries out the buttons of a download notification on the whole group it shows: pause, resume,
 * or cancel (the download and its files are deleted).
 */
class DownloadNotificationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val tag = intent.getStringExtra(DownloadNotificationManager.EXTRA_DOWNLOADABLE_TAG) ?: return
        val action = intent.getIntExtra(DownloadNotificationManager.EXTRA_ACTION, 0)
        if (action == DownloadNotificationManager.ACTION_CANCEL) {
            DownloadManager.deleteDownloadableByTag(tag)
            return
        }
        DownloadManager.fetchInstance.getDownloads { downloads ->
            val ids = downloads.filter { it.extras.map[DownloadNotificationManager.EXTRA_DOWNLOADABLE_TAG] == tag }.map { it.id }
            when (action) {
                DownloadNotificationManager.ACTION_PAUSE -> DownloadManager.pauseDownloads(ids)
                DownloadNotificationManager.ACTION_RESUME -> DownloadManager.resumeDownloads(ids)
            }
        }
    }
}
