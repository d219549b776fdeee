package com.galmenia.cloudacademyapp.downloads.model.entity

import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import utils.extractId

/**
 * A learning path's download: its children are the downloads of the steps added to it (courses,
 * resources).
 */
class LearningPathDownloadable : GroupEntityDownloadable {

    constructor(entity: Entity) : super(entity, null) {
        tag = "${LearningPathDownloadable::class.java.simpleName}_${entity.compoundId?.entityId}"
    }

    /** A stored learning path; each stored step becomes its course or resource download again. */
    constructor(group: GroupEntityDownloadable) : super(group.entity, group.url) {
        copyFrom(group)
        childDownloads = group.childDownloads.map { child ->
            child as? GroupEntityDownloadable ?: parseDownloadable(
                GroupEntityDownloadable(Entity(compoundId = CompoundID(child.tag.extractId())), child.url).also { it.copyFrom(child) }
            )
        }
    }
}
