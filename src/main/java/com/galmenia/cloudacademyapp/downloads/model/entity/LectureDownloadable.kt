/*
 * Models a lecture as one group download whose children are the video files matching a chosen
 * quality, the lecture's subtitle files and a file entry for the lecture entity itself. The
 * primary constructor builds these children from the entity's player data. The secondary
 * constructor rebuilds an instance from a stored base downloadable. Group sizes come only from the
 * video child. When run creates requests, it tags them with the lecture id and updates the entity
 * file child so its player also lists the local video and subtitle files.
 */
package com.galmenia.cloudacademyapp.downloads.model.entity

import utils.extractId
import com.galmenia.cloudacademyapp.downloads.model.EntityFileDownloadable
import com.galmenia.cloudacademyapp.downloads.model.SubtitleDownloadable
import com.galmenia.cloudacademyapp.downloads.model.VideoDownloadable
import com.galmenia.cloudacademyapp.downloads.model.base.BaseDownloadable
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.models.enumerations.DownloadStatusType
import com.galmenia.cloudacademyapp.models.enumerations.VideoFormat
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.networking.response.v3.SourcesItem
import com.galmenia.cloudacademyapp.networking.response.v3.SubtitlesItem
import com.tonyodev.fetch2.Request

class LectureDownloadable : GroupEntityDownloadable {
    val lectureEntity: Entity
    /**
     * Index into VideoFormat.values(); it picks which source quality is downloaded and which
     * quality label the local source gets in run.
     */
    val selectedQualityOrdinal: Int

    override var url: String? = null

    override var tag: String

    override var groupId: Int = 100
    override var childDownloads: List<BaseDownloadable>

    /**
     * Only the first child whose tag contains "VideoDownloadable" counts, so subtitles and the
     * entity file add nothing; with no such child the size is 0.
     */
    override val groupCurrentSize: Long
        get() {
            val videoDownloadable = childDownloads.firstOrNull { it.tag.contains("VideoDownloadable") }

            return videoDownloadable?.currentSize ?: 0L
        }

    override val groupTotalSize: Long
        get() {
            val videoDownloadable = childDownloads.firstOrNull { it.tag.contains("VideoDownloadable") }

            return videoDownloadable?.totalSize ?: 0L
        }

    constructor(lectureEntity: Entity, selectedQualityOrdinal: Int): super(lectureEntity, null) {
        this.lectureEntity = lectureEntity
        this.selectedQualityOrdinal = selectedQualityOrdinal

        // For entity id 42 this gives "LectureDownloadable_42"; a null compoundId puts the text
        // "null" in place of the id.
        tag = "${LectureDownloadable::class.java.simpleName}_${lectureEntity.compoundId?.entityId}"

        childDownloads = getDownloads()
    }

    /**
     * Builds an entity holding only a lecture compound id taken from the base tag, with quality
     * ordinal 0. It then overwrites every copied field with the base's values, including the
     * children.
     */
    constructor(base: BaseDownloadable): this(
        Entity(
            compoundId = CompoundID(
                entityId = base.tag.extractId(),
                entityType = StripeType.LECTURE.toString()
            )
        ), 0) {
        tag = base.tag
        groupId = base.groupId
        url = base.url
        childDownloads = base.childDownloads
        id = base.id
        status = base.status
        totalSize = base.totalSize
        creationDate = base.creationDate
        currentSize = base.currentSize
        networkType = base.networkType
        associatedMessage = base.associatedMessage
        progress = base.progress
        requests = base.requests
    }

    // Last path segment of the source URL, without its query string
    private fun getVideoName(src: String): String {
        return src.split("/").last().split("?").first()
    }

    /**
     * Children come in a fixed order: videos, then subtitles, then the entity file last, which run
     * depends on. The result is empty when the player or its sources are missing.
     */
    fun getDownloads(): List<BaseDownloadable> {
        val player = lectureEntity.player ?: return emptyList()

        val videoSources = player.sources?.filter {
            it?.type == "video/mp4"
                    && it.quality == VideoFormat.values()[selectedQualityOrdinal].value()
        } ?: return emptyList()

        val videoDownloads = videoSources.map { source ->
            url = source!!.src!!

            VideoDownloadable(source.src!!, getVideoName(source.src!!), source.quality!!)
        }

        val subtitles = player.subtitles!!.map { subtitle ->
            SubtitleDownloadable(subtitle?.url!!, subtitle.langDisplayName!!, subtitle.lang!!)
        }

        return videoDownloads + subtitles + EntityFileDownloadable(lectureEntity)
    }

    override val filePath: String
        get() = "/lecture/${lectureEntity.compoundId!!.entityId}"

    override fun pause() {
        entity.downloadStatus = DownloadStatusType.PAUSED

        super.pause()
    }

    override fun resume() {
        entity.downloadStatus = DownloadStatusType.DOWNLOADING

        super.resume()
    }

    override fun run(path: String): List<Request> {
        val requests = super.run(path)

        requests.forEach { request ->
            val extras = request.extras.toMutableExtras()
            // Subtitle files ending in ".vtt" do not get the lecture id extra; all other requests
            // do.
            if (!request.url.endsWith(".vtt")) {
                extras.putString("lecture_id_extra", lectureEntity.compoundId?.entityId!!)
            }
            request.extras = extras
        }

        // Works only because getDownloads always appends EntityFileDownloadable as the final
        // child.
        val entityFileDownloadable = childDownloads.last() as EntityFileDownloadable

        // One local entry per subtitle file, in the subtitle's own language
        val subtitleItems = childDownloads.filterIsInstance<SubtitleDownloadable>()
            .flatMap { subtitle -> subtitle.requests.map { SubtitlesItem(subtitle.language, it.second) } }
        // Expects at least one request whose tag names VideoDownloadable; its local file becomes
        // the new mp4 source.
        val videoRequestFile = requests.firstOrNull { it.tag!!.contains(VideoDownloadable::class.java.simpleName) }!!.file

        // Point the stored entity's player at the locally downloaded files
        entityFileDownloadable.entity = entityFileDownloadable.entity.copy(
            player = entityFileDownloadable.entity.player?.copy(
                subtitles = if (subtitleItems.isNotEmpty()) entityFileDownloadable.entity.player!!.subtitles!! + subtitleItems else entityFileDownloadable.entity.player?.subtitles,
                sources = entityFileDownloadable.entity.player!!.sources!! + SourcesItem(videoRequestFile, "video/mp4", VideoFormat.values()[selectedQualityOrdinal].value())
            )
        )

        return requests
    }
}
