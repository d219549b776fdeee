package com.galmenia.cloudacademyapp.networking.response.v3

import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.models.ExamArea
import com.galmenia.cloudacademyapp.models.enumerations.DownloadStatusType
import com.fasterxml.jackson.annotation.JsonIgnore
import com.tonyodev.fetch2.Download

/**
 * Any piece of content (learning path, course, lecture, lab, quiz, resource...) with the user's
 * progress, session and interactions. Steps are the children (a path's steps, a course's lectures).
 */
data class Entity(
    var compoundId: CompoundID? = null,
    val title: String? = null,
    val description: String? = null,
    val shortDescription: String? = null,
    val duration: Int? = null,
    val difficultyLabel: String? = null,
    val coverUrl: String? = null,
    var externalID: String? = null,
    var lectureType: String? = null,
    val resourceType: String? = null,
    val isSuitableForDownload: Boolean? = null,
    val order: Int? = null,
    val steps: List<Entity?>? = null,
    val progress: Progress? = null,
    val session: EntitySession? = null,
    var interactions: InteractionResponse? = null,
    val player: Player? = null,
    val resourceMetadata: Metadata? = null,
    val permission: ResourcePermission? = null,
    var downloadStatus: DownloadStatusType? = null,
    var downloadProgress: Int = 0,
    /** An exam's areas with their required scores. */
    val areas: List<ExamArea>? = null,
    val resourceHandle: String? = null,
    val isPaywallProtected: Boolean? = null
) {
    fun entityTypeEnum(): StripeType? = StripeType.createStripeTypeFromString(compoundId?.entityType)

    /** An entity that can be opened: it names its id and its type. */
    @JsonIgnore
    fun isValid() = compoundId?.entityId != null && entityTypeEnum() != null

    /** The tag of the downloadable that saves this entity: "<Downloadable>_<id>". */
    val downloadableTag: String
        @JsonIgnore get() = "${entityTypeEnum()?.downloaderComponent?.simpleName}_${compoundId?.entityId}"

    /** The number of its steps, when they came with it. */
    val stepsCount: Int?
        @JsonIgnore get() = steps?.size

    /** Takes the state of one of this entity's downloads. */
    fun updateDownloadData(download: Download) {
        downloadStatus = DownloadStatusType.fromDownloadStatus(download.status)
        downloadProgress = download.progress
    }
}

data class Progress(
    val progressCompleteness: Double? = null,
    val progressSuccessful: Double? = null
)

data class EntitySession(
    val id: Int? = null,
    val activeSessionId: Int? = null,
    var certificateUrl: String? = null,
    val endDate: String? = null,
    val currentStep: CurrentStep? = null
)

data class CurrentStep(
    val entity: Entity? = null,
    val isCompleted: Boolean? = null
)

data class Player(
    val sources: List<SourcesItem?>? = null,
    val subtitles: List<SubtitlesItem?>? = null
)

data class SourcesItem(
    val src: String? = null,
    val type: String? = null,
    val quality: String? = null
)

data class SubtitlesItem(
    val lang: String? = null,
    val url: String? = null,
    val langDisplayName: String? = null
)

/**
 * What a resource is: its type ("pdf", "video", "web"), its file name and its handle.
 */
data class Metadata(
    val type: String? = null,
    val name: String? = null,
    val handle: String? = null
)
