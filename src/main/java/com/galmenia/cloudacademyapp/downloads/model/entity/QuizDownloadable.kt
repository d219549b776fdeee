package com.galmenia.cloudacademyapp.downloads.model.entity

import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.networking.response.v3.Entity

/**
 * A quiz kept for offline use. Its questions are fetched by a worker, not by Fetch, so it has no
 * files of its own.
 */
class QuizDownloadable(entity: Entity) : GroupEntityDownloadable(entity, null) {
    init {
        tag = "${QuizDownloadable::class.java.simpleName}_${entity.compoundId?.entityId}"
    }
}
