/*
 * Reduces Fetch's download status to the few states shown for an entity.
 */
package com.galmenia.cloudacademyapp.models.enumerations

import com.tonyodev.fetch2.Status

/**
 * Download state shown for an entity.
 */
enum class DownloadStatusType {
    NONE,
    WAITING,
    DOWNLOADING,
    PAUSED,
    DOWNLOADED,
    FAILED;

    companion object {
        @JvmStatic
        fun fromDownloadStatus(status: Status): DownloadStatusType = when (status) {
            Status.ADDED, Status.QUEUED -> WAITING
            Status.DOWNLOADING -> DOWNLOADING
            Status.PAUSED -> PAUSED
            Status.COMPLETED -> DOWNLOADED
            Status.FAILED -> FAILED
            Status.NONE, Status.CANCELLED, Status.REMOVED, Status.DELETED -> NONE
        }
    }
}
