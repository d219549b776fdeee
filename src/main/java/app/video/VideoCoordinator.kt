/*
 * Keeps course, lecture and resource entities in step with their downloads and with viewing
 * sessions, using the network service's entity store, the download manager and a session
 * repository. Cancelling a download removes its downloadable and, in a separate subscription,
 * resets the matching course steps' download status before the course is saved again.
 * getVideoEntity reads the entity JSON from a valid download when there is one and otherwise
 * fetches it from the network. When online, it also refreshes that JSON file in the background,
 * where mergePlayerSources keeps the local video source beside the fresh ones. postSession packs
 * viewing figures into a parameter map for the session repository.
 */
package app.video

import utils.recordError
import android.content.Context
import app.download.DownloadManager
import app.network.NetworkMonitor
import app.session.SessionRepository
import com.galmenia.cloudacademyapp.util.JsonUtils
import com.galmenia.cloudacademyapp.util.applySchedulers
import com.galmenia.cloudacademyapp.downloads.model.EntityFileDownloadable
import com.galmenia.cloudacademyapp.downloads.model.base.BaseDownloadable
import com.galmenia.cloudacademyapp.downloads.model.base.Downloadable
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.models.StripeType.COURSE
import com.galmenia.cloudacademyapp.models.StripeType.LEARNING_PATH
import com.galmenia.cloudacademyapp.models.StripeType.LECTURE
import com.galmenia.cloudacademyapp.models.StripeType.RESOURCE
import com.galmenia.cloudacademyapp.models.enumerations.DownloadStatusType
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.networking.response.v3.InteractionResponse
import com.galmenia.cloudacademyapp.networking.response.v3.Session
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.io.File

/**
 * A singleton with no fields of its own, so all state lives in the services it calls.
 */
object VideoCoordinator {
    fun cancelCourseDownload(
        context: Context,
        course: Entity,
        callback: ((downloadable: Downloadable) -> Unit)?,
        lpId: String?
    ) {
        // The status reset is subscribed here and runs on its own; its result is dropped and any
        // error is only logged, so it is not ordered against the deletion below.
        getCourseWithDownloadStatus(
            context,
            course.compoundId!!.entityId!!,
            course.steps!!.map {
                it!!.compoundId!!.entityId!!
            },
            DownloadStatusType.NONE
        ).subscribe({}, { Timber.d(it) })
        // The let block returns the non-null deletion Observable, so the elvis branch runs only
        // when lpId is null. With an lpId, the course is removed as a child of the learning path
        // downloadable tagged "<component simple name>_<lpId>". Without one, the course's own
        // downloadable is deleted by tag, and a null result reaches the callback as
        // GroupEntityDownloadable.INVALID.
        lpId?.let {
            NetworkService.getInstance().deleteChildDownloadable(
                "${LEARNING_PATH.downloaderComponent.simpleName}_$lpId",
                course.downloadableTag
            ).also {
                it.subscribe({ deletedDownloadable ->
                    DownloadManager.deleteRequests(deletedDownloadable.allRequestIds)
                    callback?.invoke(deletedDownloadable)
                }, { e ->
                    FirebaseCrashlytics.getInstance().recordError(e, VideoCoordinator::class.java.simpleName, "Error in cancelCourseDownload - ${course.downloadableTag}, lpId: $lpId")
                })
            }
        } ?: DownloadManager.deleteDownloadableByTag(course.downloadableTag) { downloadable ->
            callback?.invoke(downloadable ?: GroupEntityDownloadable.INVALID)
        }
    }

    /**
     * The lecture's externalID serves as the parent course id, both for the parent downloadable
     * tag and for the status reset.
     */
    fun cancelLectureDownload(context: Context, lecture: Entity): Observable<BaseDownloadable> {
        return NetworkService.getInstance().deleteChildDownloadable(
            "${COURSE.downloaderComponent.simpleName}_${lecture.externalID}",
            lecture.downloadableTag
        ).also {
            // The status reset inside also is subscribed at once, even if the caller never
            // subscribes to the returned deletion.
            getCourseWithDownloadStatus(
                context,
                lecture.externalID!!,
                listOf(lecture.compoundId!!.entityId!!),
                DownloadStatusType.NONE
            ).subscribe({}, { Timber.d(it) })
        }
    }

    /**
     * The course comes from getCourse, and each step whose entity id is in entityIds gets
     * statusType. For example, entityIds ["12"] updates only the step with entityId "12". Ids that
     * match no step are skipped.
     */
    fun getCourseWithDownloadStatus(
        @Suppress("UNUSED_PARAMETER") context: Context,
        courseId: String,
        entityIds: List<String>,
        statusType: DownloadStatusType,
        @Suppress(
            "UNUSED_PARAMETER"
        ) progress: Int = 0
    ): Observable<Entity> {
        return getCourse(courseId).map { course ->
            entityIds.forEach { entityId ->
                course.steps?.find { it?.compoundId?.entityId == entityId }
                    ?.downloadStatus = statusType
            }
            // Saved under the COURSE type so that later reads of the course see the new statuses.
            NetworkService.getInstance().saveEntity(course, COURSE.toString())
            return@map course
        }.applySchedulers()
    }

    fun getCourse(
        courseId: String,
        forceNetwork: Boolean = false
    ): Observable<Entity> {
        // The zip pairs the course with its interactions and sets them on the same course object
        // it returns. Anonymous users get an empty InteractionResponse, and interaction errors
        // also become an empty one, so only a failed course fetch fails the stream.
        return Observable.zip(
            NetworkService.getInstance().getEntity(
                COURSE.toString(),
                courseId,
                forceNetwork = forceNetwork
            ), //course
            if (PreferencesHelper.isUserAnonymous) Observable.just(InteractionResponse()) else NetworkService.getInstance()
                .fetchInteraction(
                    COURSE.extendedName,
                    courseId,
                    forceNetwork = forceNetwork
                ).onErrorReturn { InteractionResponse() }, //interactions
            { course, interactions -> course.also{it.interactions = interactions} }
        )
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getVideoEntity(
        isLecture: Boolean,
        videoId: String,
        courseId: String? = null
    ): Observable<Entity> {
        // A lecture's download is looked up as a child of its course's downloadable, and a
        // resource's download by its own tag.
        val downloadable: BaseDownloadable? = if (isLecture) {
            DownloadManager.getDownloadableChild(
                "${COURSE.downloaderComponent.simpleName}_$courseId",
                "${LECTURE.downloaderComponent.simpleName}_${videoId}",
                true
            )
        } else {
            DownloadManager.getDownloadable(
                "${RESOURCE.downloaderComponent.simpleName}_${videoId}",
                true
            )
        }

        return if (downloadable != null && downloadable.isValid) {
            // The entity JSON path is the second element of the first request of the child whose
            // tag joins the EntityFileDownloadable class name, the LECTURE or RESOURCE type and
            // videoId. If that child is missing, the !! throws.
            val entityFilePath = downloadable
                .childDownloads.find { downloadable ->
                    downloadable.tag == "${EntityFileDownloadable::class.java.simpleName}_${if (isLecture) LECTURE else RESOURCE}_$videoId"
                }!!.requests.first().second
            val file = File(entityFilePath)
            JsonUtils.convert(file, Entity::class.java)!!.also {
                // The refresh runs in the background, while the entity already parsed is returned,
                // so this call still sees the file's old contents.
                if (NetworkMonitor.instance.isNetworkAvailable)
                    saveEntityToFile(file, videoId, isLecture)
            }.let { Observable.just(it) }
        } else {
            if (isLecture) {
                NetworkService.getInstance().getLecture(videoId)
            } else {
                return NetworkService.getInstance().getEntity(RESOURCE.toString(), videoId, false)
            }
        }
    }

    fun saveEntityToFile(entityFile: File, videoId: String, isLecture: Boolean) {
        // The fresh entity is fetched with blockingFirst inside the callable. The merged result is
        // written back over the same file only on success; on error the file stays as it was and
        // the error is only logged.
        Observable.fromCallable {
            val oldEntity = entityFile
                .run {
                    JsonUtils.convert(this, Entity::class.java)
                }

            val entity = if (isLecture) {
                NetworkService.getInstance().getLecture(videoId, false)
            } else {
                NetworkService.getInstance().getEntity(RESOURCE.toString(), videoId, true, true)
            }.blockingFirst()

            mergePlayerSources(oldEntity, entity, isLecture)
        }.applySchedulers()
            .subscribe({
                entityFile.run {
                    JsonUtils.write(this, it)
                }
            }, { Timber.d(it) })
    }

    // Appends the cached entity's local file source (the downloaded video) to the player sources of
    // the updated entity, whose signed https:// sources are the fresh ones.
    fun mergePlayerSources(
        cachedEntity: Entity?,
        updatedEntity: Entity,
        isLecture: Boolean
    ): Entity {
        // A resource keeps its player on its first step, so the cached local source is read from
        // there.
        val cachedPlayer = if (isLecture)
            cachedEntity?.player
        else
            cachedEntity?.steps?.firstOrNull()?.player

        val localSource = cachedPlayer?.sources?.firstOrNull {
            it?.src?.startsWith("https://", ignoreCase = true) == false
        }

        // The local source goes after the fresh sources on copies of the updated entity. A null
        // player stays null, and with no local source the sources are copied unchanged.
        val entity = if (isLecture)
            updatedEntity.copy(
                player = updatedEntity.player?.let {
                    it.copy(
                        sources = it.sources!!.toMutableList().apply {
                            localSource?.let { add(it) }
                        }
                    )
                }
            )
        else
            updatedEntity.copy(
                steps = updatedEntity.steps?.map {
                    it?.copy(
                        player = it.player?.let {
                            it.copy(
                                sources = it.sources!!.toMutableList().apply {
                                    localSource?.let { add(it) }
                                }
                            )
                        }
                    )
                }
            )

        return entity
    }

    fun syncEntity(mainEntity: Entity) {
        // The entity is stored under its own entity type, and a null type throws.
        NetworkService.getInstance().saveEntity(
            mainEntity,
            mainEntity.compoundId?.entityType!!
        )
    }

    /**
     * Reports a viewing: [timeSpent] seconds watched from [activityStart] to [activityEnd] (seconds into
     * the video), [progress] the percentage of the video reached.
     */
    fun postSession(context: Context, entity: Entity, timeSpent: Int = 0, progress: Int = 0, activityStart: Int = 0, activityEnd: Int = 0): Observable<Session> {
        // Each call builds a new parameter map and a new SessionRepository.
        val data = hashMapOf<String, Any>()
        // The entity's open session, when it has one; the platform opens one for a first viewing.
        entity.session?.id?.let { data["active_session_id"] = it }

        data["call_context"] = "mobile"
        data["time_spent"] = timeSpent
        data["progress"] = progress
        data["activity_start"] = activityStart
        data["activity_end"] = activityEnd

        val sessionRepository = SessionRepository(context)
        // The entity id must parse as an Int; a non-numeric id throws NumberFormatException before
        // any request is made.
        return sessionRepository.postSession(
            entityType = entity.compoundId?.entityType!!,
            entityId = entity.compoundId?.entityId?.toInt()!!,
            activityParams = data
        )
    }


}
