package com.galmenia.cloudacademyapp.downloads.model.entity

import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.networking.response.v3.Entity

/**
 * A course's download: one LectureDownloadable for each step, in the chosen video quality.
 */
class CourseDownloadable : GroupEntityDownloadable {

    constructor(entity: Entity, selectedQualityOrdinal: Int) : super(entity, null) {
        tag = "${CourseDownloadable::class.java.simpleName}_${entity.compoundId?.entityId}"
        childDownloads = entity.steps.orEmpty().filterNotNull().map { LectureDownloadable(it, selectedQualityOrdinal) }
    }

    /** A stored course, whose children read back as lectures. */
    constructor(group: GroupEntityDownloadable) : super(group.entity, group.url) {
        copyFrom(group)
        childDownloads = group.childDownloads.map { it as? LectureDownloadable ?: LectureDownloadable(it) }
    }

    /** This course with the lectures of other that it lacks. */
    operator fun plus(other: CourseDownloadable): CourseDownloadable {
        val merged = CourseDownloadable(this)
        merged.childDownloads = childDownloads + other.childDownloads.filter { child -> childDownloads.none { it.tag == child.tag } }
        return merged
    }
}
