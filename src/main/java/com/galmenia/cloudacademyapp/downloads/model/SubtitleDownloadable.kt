/*
 * Describes a subtitle download and puts every request it makes in a fixed group.
 */
package com.galmenia.cloudacademyapp.downloads.model

import com.galmenia.cloudacademyapp.downloads.model.base.BaseDownloadable
import com.tonyodev.fetch2.Request

class SubtitleDownloadable(
        val subtitleUrl: String,
        val name: String,
        val language: String
): BaseDownloadable(subtitleUrl) {

    override var tag: String  = super.tag + "_" + name

    override fun run(path: String): List<Request> {
        val requests = super.run(path)
        for (r in requests) {
            // All subtitle requests share group id -999.
            r.groupId = SUBTITLE_GROUP_ID
        }
        return requests
    }

    override val filePath: String get() {
        // For language "en" and name "intro", the path is "/en_intro".
        return "/" + language + "_" + name
    }

    companion object {
        val SUBTITLE_GROUP_ID = -999
    }

}
