/*
 * Groups several download notifications for one entity into a single notification and derives
 * combined totals, progress, remaining time and group state from the list. The first download
 * supplies the base notification data and the tag, so the list must not be empty. All values are
 * computed once, when the object is built.
 */
package com.galmenia.cloudacademyapp.downloads.model

import android.os.Parcel
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.tonyodev.fetch2.Status
import kotlin.math.roundToInt

class EntityDownloadNotification(
    val entity: Entity? = null,
    val downloads : List<CustomDownloadNotification>
) : CustomDownloadNotification(downloads.first().download) {

    /**
     * The time of each active download is averaged, and that average is added once more for each
     * queued or ADDED item. When nothing is downloading, the average of the empty list is NaN,
     * which converts to 0.
     */
    val remainingTime = getCompositeRemainingTime()

    /**
     * getValue throws when the "downloadable_tag" extra is missing.
     */
    val tag: String = downloads.first().download.extras.map.getValue("downloadable_tag")
    val totalDownloaded: Long = downloads.sumOf { it.downloaded }
    val totalCurrentlyDownloadingSize: Long = downloads.sumOf { it.total }
    /**
     * Pending non-.vtt ADDED files are estimated at the current total divided by one more than the
     * active count. For example, a total of 300 with 2 downloading and 2 ADDED gives 300 + 100 × 2
     * = 500.
     */
    val totalEstimatedSize: Long =
        totalCurrentlyDownloadingSize +
                (totalCurrentlyDownloadingSize / (1L + downloads.filter { it.isDownloading() }.size)) *
                downloads.filter { !it.download.url.endsWith(".vtt") && it.status == Status.ADDED }.size

    /**
     * With 250 downloaded of an estimated 500, the result is 50.
     */
    val totalProgress: Int = if (totalEstimatedSize > 0) (totalDownloaded.toDouble() / totalEstimatedSize * 100).roundToInt() else 0
    val isDownloadCompleted: Boolean =  downloads.all { it.isCompleted() }
    val isDownloadFailed: Boolean =  downloads.all { it.isFailed() }
    val isDownloadQueued: Boolean =  downloads.all { it.isQueued() }
    val isDownloadDeleted: Boolean =  downloads.all { it.isDeleted() }
    /**
     * This is true only when strictly more of the remaining items are DOWNLOADING than not, so 2
     * downloading and 1 paused gives true. An empty remainder gives false.
     */
    val isGroupEntityDownloading : Boolean = downloads.filter {
        !it.isCompleted() && !it.isFailed() && !it.isQueued()
    }.map { it.status }.let { list -> list.count { it == Status.DOWNLOADING } > list.count { it != Status.DOWNLOADING } }

    val isGroupEntityPaused : Boolean = downloads.filter {
        !it.isCompleted() && !it.isFailed() && !it.isQueued()
    }.map { it.status }.let { list -> list.count { it == Status.PAUSED } > list.count { it != Status.PAUSED } }

    val isGroupEntityCancelled : Boolean = downloads.any {
        it.isCancelledNotification()
    }

    private fun getCompositeRemainingTime() : Long {
        return downloads.filter { it.isDownloading() }
            .map { it.etaInMilliSeconds }
            .average()
            .toLong()
            .let { averageTime ->
                averageTime + averageTime * downloads.filter { it.isQueued() || it.status == Status.ADDED }.size
            }
    }

    // Also exposed to Java as writeToParcelOverride
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("writeToParcelOverride")
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
    }
}
