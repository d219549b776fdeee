package com.galmenia.cloudacademyapp.models.enumerations

/**
 * Download state shown for an entity.
 */
enum class DownloadStatusType {
    NONE,
    WAITING,
    DOWNLOADING,
    PAUSED,
    DOWNLOADED,
    FAILED
}
