package com.galmenia.cloudacademyapp.downloads.model.entity

import com.galmenia.cloudacademyapp.downloads.model.EntityFileDownloadable
import com.galmenia.cloudacademyapp.downloads.model.base.BaseDownloadable
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.networking.response.v3.Entity

/**
 * A resource's download: its file from url (tagged "<type>_<id>" like the resource), then its
 * entity saved beside it.
 */
class ResourceDownloadable : GroupEntityDownloadable {

    constructor(entity: Entity, url: String) : super(entity, url) {
        tag = "${ResourceDownloadable::class.java.simpleName}_${entity.compoundId?.entityId}"
        val file = BaseDownloadable(url)
        file.tag = "${entity.compoundId?.entityType}_${entity.compoundId?.entityId}"
        childDownloads = listOf(file, EntityFileDownloadable(entity))
    }

    /** A stored resource. */
    constructor(group: GroupEntityDownloadable) : super(group.entity, group.url) {
        copyFrom(group)
    }
}
