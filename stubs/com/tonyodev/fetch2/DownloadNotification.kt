// Stand-in for the Fetch download library (not served by any registry): what a download
// notification shows of one download.
package com.tonyodev.fetch2

import android.os.Parcel
import android.os.Parcelable

open class DownloadNotification : Parcelable {
    var status: Status = Status.NONE
    var progress: Int = 0
    var downloaded: Long = 0
    var total: Long = -1
    var etaInMilliSeconds: Long = -1

    fun isCompleted() = status == Status.COMPLETED
    fun isFailed() = status == Status.FAILED
    fun isQueued() = status == Status.QUEUED
    fun isDeleted() = status == Status.DELETED
    fun isDownloading() = status == Status.DOWNLOADING
    fun isCancelledNotification() = status == Status.CANCELLED

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(status.ordinal)
        dest.writeInt(progress)
        dest.writeLong(downloaded)
        dest.writeLong(total)
        dest.writeLong(etaInMilliSeconds)
    }
}
