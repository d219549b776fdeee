package com.galmenia.cloudacademyapp.downloads.model.base

import app.download.DownloadManager
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.tonyodev.fetch2.EnqueueAction
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status

/**
 * One file to download from url, or (with childDownloads) a group of them. It is stored as JSON in
 * the downloads cache: there every child reads back as a BaseDownloadable, and the computed values
 * are skipped. id, status, sizes and progress follow its Fetch download.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
open class BaseDownloadable(open var url: String?) : Downloadable {

    override var tag: String = javaClass.simpleName

    open var childDownloads: List<BaseDownloadable> = emptyList()

    open var id: Int = -1

    open var status: Status = Status.NONE

    open var totalSize: Long = -1

    open var currentSize: Long = -1

    open var groupId: Int = 0

    open var progress: Int = 0

    /** Fetch request id and target file of each request this downloadable made. */
    open var requests: List<Pair<Int, String>> = emptyList()

    var creationDate: Long? = null

    var networkType: NetworkType = NetworkType.ALL

    var associatedMessage: String? = null

    override var enqueueAction: EnqueueAction = EnqueueAction.UPDATE_ACCORDINGLY

    override val description: String
        get() = tag

    /** The file name in the url, without its query. */
    override val filePath: String
        get() = "/" + url.orEmpty().substringAfterLast('/').substringBefore('?')

    /** A downloadable that still has the default tag stands for nothing found. */
    open val isValid: Boolean
        get() = tag != BaseDownloadable::class.java.simpleName

    val allRequestIds: List<Int>
        get() = (requests.map { it.first } + childDownloads.flatMap { it.allRequestIds }).distinct()

    open val groupProgress: Int
        get() = progress

    open val groupTotalSize: Long
        get() = totalSize

    open val groupCurrentSize: Long
        get() = currentSize

    override fun run(path: String): List<Request> {
        val source = url
        if (source.isNullOrEmpty()) return emptyList()
        val request = Request(source, path)
        request.tag = tag
        request.groupId = groupId
        request.networkType = networkType
        id = request.id
        requests = listOf(request.id to request.file)
        return listOf(request)
    }

    override fun onPostEnqueue(cacheDirPath: String, enqueuedFile: String) {
    }

    /** Takes the stored state of other (a copy read back from the downloads cache). */
    fun copyFrom(other: BaseDownloadable) {
        tag = other.tag
        groupId = other.groupId
        url = other.url
        childDownloads = other.childDownloads
        id = other.id
        status = other.status
        totalSize = other.totalSize
        currentSize = other.currentSize
        creationDate = other.creationDate
        networkType = other.networkType
        associatedMessage = other.associatedMessage
        progress = other.progress
        requests = other.requests
        enqueueAction = other.enqueueAction
    }

    open fun removeChildDownload(downloadId: Int) {
        childDownloads = childDownloads.filter { it.id != downloadId }
    }

    open fun pause() {
        DownloadManager.pauseDownloads(allRequestIds)
    }

    open fun resume() {
        DownloadManager.resumeDownloads(allRequestIds)
    }

    open fun retry() {
        DownloadManager.retryDownloads(allRequestIds)
    }
}
