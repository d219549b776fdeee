package com.galmenia.cloudacademyapp.downloads.model

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.DownloadNotification

/**
 * What a notification shows of one Fetch download, taken when the download was reported.
 */
open class CustomDownloadNotification(val download: Download) : DownloadNotification() {
    init {
        status = download.status
        progress = download.progress
        downloaded = download.downloaded
        total = download.total
        etaInMilliSeconds = download.etaInMilliSeconds
    }
}
