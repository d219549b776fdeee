/*
 * Saves an entity's data as a local JSON file instead of fetching anything over the network. run
 * creates no requests. After enqueueing, onPostEnqueue writes the JSON, records the path and marks
 * the item completed.
 */
package com.galmenia.cloudacademyapp.downloads.model

import com.galmenia.cloudacademyapp.downloads.model.base.BaseDownloadable
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.galmenia.cloudacademyapp.util.JsonUtils
import q6.ConfirmDialogBuilder
import q6.PathEncoder
import java.io.File

class EntityFileDownloadable(var entity: Entity): BaseDownloadable(null) {
    /**
     * The tag contains "null" when compoundId is null.
     */
    override var tag: String = EntityFileDownloadable::class.java.simpleName + "_" + entity.compoundId?.entityType + "_" + entity.compoundId?.entityId

    var completePath: String? = null


    override fun run(path: String): List<Request> {
        return listOf()
    }

    override val filePath: String get() {
        // The `!!` throws if the entity has no entityId.
        return "/${PathEncoder.encodeBase64(entity.compoundId?.entityId!!)}"
    }

    override fun onPostEnqueue(cacheDirPath: String, enqueuedFile: String) {
        val file = File(enqueuedFile)
        // The written file becomes the only entry in requests, with -1 as its first value.
        requests = listOf(Pair(-1,file.path))
        // ensureFile is called only when the file does not exist yet, and before the write.
        if(!file.exists()) ConfirmDialogBuilder.getInstance().ensureFile(file.path,cacheDirPath)
        JsonUtils.write(file, entity)
        completePath = file.path
        status = Status.COMPLETED
    }
}
