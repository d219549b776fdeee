package utils

import android.content.Context
import com.galmenia.cloudacademyapp.downloads.model.base.BaseDownloadable
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.qa.application.R
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error

/** The id in a download tag: "CourseDownloadable_42" and "lecture_42_VideoDownloadable" give "42". */
fun String.extractId(): String = split("_").getOrElse(1) { "" }

/** The downloadable class named by a tag: "CourseDownloadable_42" gives "CourseDownloadable". */
fun String.extractSimpleName(): String = substringBefore("_")

/**
 * Takes the state of a Fetch download into the file that requested it (this or one of its
 * descendants), and the totals of each group on the way; false when none of them requested it.
 */
fun BaseDownloadable.updateDownloadableSavedStatus(download: Download): Boolean {
    if (childDownloads.isEmpty()) {
        if (id != download.id) return false
        status = download.status
        currentSize = download.downloaded
        totalSize = download.total
        progress = download.progress
    } else {
        if (childDownloads.none { it.updateDownloadableSavedStatus(download) }) return false
        status = (this as? GroupEntityDownloadable)?.groupStatus ?: download.status
        currentSize = groupCurrentSize
        totalSize = groupTotalSize
        progress = groupProgress
    }
    return true
}

/** The message a download card shows: why the download failed or what it waits for. */
fun BaseDownloadable.updateDownloadedContentViewData(context: Context, error: Error?, waitingForNetwork: Boolean) {
    associatedMessage = when {
        error != null && error != Error.NONE -> context.getString(R.string.download_failed_message)
        waitingForNetwork -> context.getString(R.string.download_waiting_wifi_message)
        else -> null
    }
}
