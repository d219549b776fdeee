// Stand-in for the Fetch download library (not served by any registry): the state of one request
// as the downloader sees it. Listeners get a copy taken when the event happened.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Extras

class Download(
    var request: Request,
    var status: Status = Status.NONE,
    var downloaded: Long = 0,
    /** -1 until the server tells the size. */
    var total: Long = -1,
    var error: Error = Error.NONE,
    var etaInMilliSeconds: Long = -1
) {
    val id: Int get() = request.id
    val url: String get() = request.url
    val file: String get() = request.file
    val tag: String? get() = request.tag
    val extras: Extras get() = request.extras
    val networkType: NetworkType get() = request.networkType

    val progress: Int
        get() = when {
            status == Status.COMPLETED -> 100
            total > 0 -> (downloaded * 100 / total).toInt()
            else -> 0
        }

    fun copy() = Download(request, status, downloaded, total, error, etaInMilliSeconds)
}
