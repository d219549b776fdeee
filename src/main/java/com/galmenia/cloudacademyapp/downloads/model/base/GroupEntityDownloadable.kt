/*
 * Represents one entity as a group download that fans out into child downloads and reports their
 * combined state. run asks each child for its requests under a shared base path, stamps every
 * request with the entity's details and this group's tag, and sets the group status and creation
 * time. Progress, sizes and group status are not stored; they are worked out from the children on
 * each read. removeChildDownload shrinks the child list. parseDownloadable rebuilds a concrete
 * subclass from a generic instance by its tag.
 */
package com.galmenia.cloudacademyapp.downloads.model.base

import app.download.DownloadManager
import app.network.NetworkMonitor
import com.galmenia.cloudacademyapp.downloads.model.entity.CourseDownloadable
import com.galmenia.cloudacademyapp.downloads.model.entity.LearningPathDownloadable
import com.galmenia.cloudacademyapp.downloads.model.entity.ResourceDownloadable
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.Extras
import java.util.Calendar
import utils.extractSimpleName

open class GroupEntityDownloadable(var entity: Entity, override var url: String?) : BaseDownloadable(url) {

    /**
     * The entity type and id become two path segments, so type "course" with id "42" gives
     * "/course/42"; a null part shows up as the text "null".
     */
    override val filePath: String
        get() {
            return "/${entity.compoundId?.entityType}/${entity.compoundId?.entityId}"
        }

    override val isValid: Boolean
        get() {
            // A group counts as valid unless its tag equals this class's own simple name.
            return tag != GroupEntityDownloadable::class.java.simpleName
        }

    /**
     * The -1 defaults mark the id and sizes as not yet known; groupProgress treats a size of zero
     * or below as unknown.
     */
    override var id: Int = -1

    override var status: Status = Status.NONE

    override var totalSize: Long = -1

    override var currentSize: Long = -1

    override var groupId: Int = 200

    override var progress: Int = 0

    override var requests: List<Pair<Int, String>> = emptyList()

    /**
     * Each child first gets this group's network type, so every request in the group follows the
     * same network rule.
     */
    override fun run(path: String): List<Request> {
        val result = childDownloads.map {
            it.networkType = networkType
            it.run(path = "$path${it.filePath}")
        }.flatten()
        // The (id, file) pairs are recorded before the extras are rewritten; the rewrite does not
        // change ids or files.
        requests = result.map { it.id to it.file }
        // Running this after the children build their requests lets the group's tag replace the
        // child's tag. Any earlier tag is kept under the child-tag key.
        result.forEach { it.extras = it.extras.buildEntityInfoExtras() }
        // Only a WIFI_ONLY group with no confirmed Wi-Fi starts as QUEUED; a null isWifi counts as
        // not Wi-Fi.
        status = if (networkType == NetworkType.WIFI_ONLY && NetworkMonitor.isWifi != true) {
            Status.QUEUED
        } else {
            Status.DOWNLOADING
        }
        creationDate = Calendar.getInstance().timeInMillis
        return result
    }

    override fun onPostEnqueue(cacheDirPath: String, enqueuedFile: String) {
        // The child path is built the same way as in run, so enqueuedFile should be the base that
        // was passed to run as path.
        childDownloads.forEach { it.onPostEnqueue(cacheDirPath, "$enqueuedFile${it.filePath}") }
    }

    private fun Extras.buildEntityInfoExtras(): Extras {
        val mutExtras = toMutableExtras()
        val previousTags = mutExtras.getString(EXTRA_DOWNLOADABLE_TAG, "")
        // Each !! throws if the title, cover URL, compound id, entity id or entity type is null,
        // which stops run part way.
        mutExtras.putString(EXTRA_TITLE, entity.title!!)
        mutExtras.putString(EXTRA_IMAGE, entity.coverUrl!!)
        mutExtras.putString(EXTRA_ENTITY_ID, entity.compoundId!!.entityId!!)
        mutExtras.putString(EXTRA_ENTITY_TYPE, entity.compoundId!!.entityType!!)
        mutExtras.putString(EXTRA_DOWNLOADABLE_TAG, tag)
        // An empty earlier tag is not copied, so a plain child gets no child-tag entry.
        if (previousTags.isNotEmpty()) {
            mutExtras.putString(EXTRA_DOWNLOADABLE_CHILD_TAG, previousTags)
        }
        return mutExtras
    }

    /**
     * The child leaves the list before its download is deleted, so later progress reads no longer
     * count it.
     */
    override fun removeChildDownload(downloadId: Int) {
        childDownloads = childDownloads.filter { it.id != downloadId }
        DownloadManager.deleteDownload(downloadId)
    }

    override val groupProgress: Int
        get() {
            if (childDownloads.isEmpty()) {
                return 0
            }
            // Children without a known total size are counted with an estimated size derived from the known totals
            val knownTotalSize = childDownloads.filter { it.groupTotalSize > 0 }.sumOf { it.groupTotalSize }.toFloat()
            val unknownSizeChildren = childDownloads.filter { it.groupTotalSize <= 0 }
            val downloadedSize = childDownloads.filter { it.groupCurrentSize > 0 }.sumOf { it.groupCurrentSize }.toFloat()
            // Worked example: known totals 100 and 300, one child with unknown total, currents 50,
            // 150 and 0. Sum is 400, divided by 2 children with progress gives 200, so the total
            // is 600, the current is 200 and the result is 33. With no size known at all the
            // progress is 0.
            val estimatedChildSize = knownTotalSize / childDownloads.filter { it.groupCurrentSize > 0 }.size
            val finalTotalSize = knownTotalSize + (estimatedChildSize * unknownSizeChildren.size)
            return if (finalTotalSize > 0) ((downloadedSize / finalTotalSize) * 100).toInt() else 0
        }

    override val groupTotalSize: Long
        get() = childDownloads.sumOf { it.totalSize }

    override val groupCurrentSize: Long
        get() = childDownloads.sumOf { it.currentSize }

    /**
     * The checks run in order and the first match wins. With no children, all() is true and the
     * result is COMPLETED. A FAILED status on the group itself or on any child gives FAILED.
     * Otherwise the result is DOWNLOADING or PAUSED only with a strict majority. For example,
     * DOWNLOADING, DOWNLOADING, PAUSED gives DOWNLOADING, while one DOWNLOADING and one PAUSED
     * gives NONE.
     */
    open val groupStatus: Status
        get() {
            val statuses = childDownloads.map { it.status }
            // Completed and queued children are left out, so the majority checks below compare
            // only the children still active.
            val toProcess = statuses.filter { it != Status.COMPLETED && it != Status.QUEUED }
            return when {
                statuses.all { it == Status.COMPLETED } -> {
                    Status.COMPLETED
                }
                status == Status.FAILED || statuses.any { it == Status.FAILED } -> {
                    Status.FAILED
                }
                statuses.filter { it != Status.COMPLETED }.all { it == Status.QUEUED } -> {
                    Status.QUEUED
                }
                toProcess.any { it == Status.DOWNLOADING } &&
                        toProcess.filter { it == Status.DOWNLOADING }.size > toProcess.filter { it != Status.DOWNLOADING }.size -> {
                    Status.DOWNLOADING
                }
                toProcess.any { it == Status.PAUSED } &&
                        toProcess.filter { it == Status.PAUSED }.size > toProcess.filter { it != Status.PAUSED }.size -> {
                    Status.PAUSED
                }
                toProcess.all { it == Status.QUEUED } -> {
                    Status.QUEUED
                }
                else -> {
                    Status.NONE
                }
            }
        }

    companion object {
        const val EXTRA_ENTITY_ID = "entity_id"
        const val EXTRA_ENTITY_TYPE = "entity_type"
        const val EXTRA_IMAGE = "image"
        const val EXTRA_TITLE = "title"
        const val EXTRA_DOWNLOADABLE_TAG = "downloadable_tag"
        const val EXTRA_DOWNLOADABLE_CHILD_TAG = "downloadable_child_tag"

        /**
         * A shared placeholder with an empty entity and an empty url.
         */
        val INVALID = GroupEntityDownloadable(Entity(), "")

        /**
         * The simple name taken from the tag picks the subclass, and the generic instance is
         * handed to that subclass's constructor. An unknown name returns the same instance
         * unchanged.
         */
        fun parseDownloadable(groupDownloadable: GroupEntityDownloadable): GroupEntityDownloadable {
            val classType = groupDownloadable.tag.extractSimpleName()
            return when (classType) {
                CourseDownloadable::class.java.simpleName -> {
                    CourseDownloadable(groupDownloadable)
                }
                ResourceDownloadable::class.java.simpleName -> {
                    ResourceDownloadable(groupDownloadable)
                }
                LearningPathDownloadable::class.java.simpleName -> {
                    LearningPathDownloadable(groupDownloadable)
                }
                else -> {
                    groupDownloadable
                }
            }
        }
    }
}
