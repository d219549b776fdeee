/*
 * Describes a video download whose file name combines a name and a quality.
 */
package com.galmenia.cloudacademyapp.downloads.model

import com.galmenia.cloudacademyapp.downloads.model.base.BaseDownloadable

class VideoDownloadable(
        val videoUrl: String,
        val name: String,
        val quality: String
): BaseDownloadable(videoUrl) {

    override val filePath: String get() {
        return "/" + name + "_" + quality
    }

    companion object {
        const val TYPE_MP4 = "video/mp4"
    }

    /**
     * Copies the state of an existing downloadable. videoUrl, name and quality stay empty strings,
     * so filePath becomes "/_".
     */
    constructor(base: BaseDownloadable) : this("", "", "") {
        tag = base.tag
        groupId = base.groupId
        url = base.url
        childDownloads = base.childDownloads
        id = base.id
        creationDate = base.creationDate
        status = base.status
        totalSize = base.totalSize
        currentSize = base.currentSize
        networkType = base.networkType
        associatedMessage = base.associatedMessage
        progress = base.progress
        requests = base.requests
    }
}
