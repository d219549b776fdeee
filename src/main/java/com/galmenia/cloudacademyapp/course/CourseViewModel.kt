/*
 * Acts as the view model for one course screen, relaying download events for that course into
 * LiveData and keeping the course's group downloadable and its cached entity in step with them.
 * Construction registers a DownloadListener with DownloadManager and posts the already existing
 * matching downloads. Each callback first filters with checkCourseDownload, and most then call
 * updateDownloadState, which folds the event into the CourseDownloadable held in
 * courseDownloadableLiveData. Lecture ids that complete are collected and written into the cached
 * course when the model is cleared. When a learning path id is given, child-tagged downloads also
 * match and the course downloadable is not saved on its own.
 */
package com.galmenia.cloudacademyapp.course

import utils.extractId
import utils.recordError
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import presenter.EntityPresenter
import com.galmenia.cloudacademyapp.downloads.model.base.BaseDownloadable
import com.galmenia.cloudacademyapp.downloads.model.base.Downloadable
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.downloads.model.entity.CourseDownloadable
import com.galmenia.cloudacademyapp.downloads.model.entity.LearningPathDownloadable
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.models.enumerations.DownloadStatusType
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.networking.response.v3.InteractionResponse
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.synchronizer.workers.EntityWorker
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.EnqueueAction
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.DownloadBlock
import app.download.DownloadManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import listener.DownloadListener
import logging.Logger
import app.network.NetworkMonitor
import com.galmenia.cloudacademyapp.util.applySchedulers
import app.video.VideoCoordinator
import work.WorkerHelper

/**
 * The entity id handed to EntityPresenter is extracted from courseDownloadableTag. A non-null
 * learningPathId widens matching in checkCourseDownload and stops updateDownloadState from saving
 * the course downloadable.
 */
class CourseViewModel(
    app: Application,
    private val courseDownloadableTag: String,
    private val learningPathId: String?
) : EntityPresenter(app, courseDownloadableTag.extractId(), StripeType.COURSE) {
    /**
     * Filled by the first updateLearningPathEntity call that finds or builds one, then reused so
     * later lectures merge into the same object.
     */
    private var learningPathDownloadable: LearningPathDownloadable? = null
    /**
     * Assigned at the top of init, before getFetchListener hands it to DownloadManager; reading it
     * earlier would throw.
     */
    private lateinit var downloadListener: DownloadListener

    /**
     * Posted once from init with the downloads that already existed when the model was built.
     */
    private val downloadsLiveData = MutableLiveData<List<Download>>()
    /**
     * Holds the most recent single event from any matching callback.
     */
    private val downloadLiveData = MutableLiveData<Download>()
    /**
     * Null until observeDownloadable emits a valid downloadable; updateDownloadState mutates
     * whatever value is current and reposts it.
     */
    private var courseDownloadableLiveData = MutableLiveData<CourseDownloadable>()
    /**
     * Filled by onCompleted and read by markDownloadedLectures when the model is cleared.
     */
    private val downloadedLectureIds: MutableList<String> = mutableListOf()
    /**
     * Subscription of observeDownloadable, disposed before each new subscription and in onCleared.
     */
    private var disposable: Disposable? = null
    /**
     * Only assigned in onCleared, from the presenter's entity LiveData when still null.
     */
    private var course: Entity? = null

    init {
        downloadListener = object : DownloadListener("Course") {
            // Added events are only relayed; the group downloadable is left unchanged.
            override fun onAdded(download: Download) {
                if (checkCourseDownload(download, courseDownloadableTag)) {
                    downloadLiveData.postValue(download)
                }
            }

            override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
                // Downloads whose url ends in ".vtt" are skipped here, so they neither change the
                // downloadable nor reach downloadLiveData.
                if (checkCourseDownload(download, courseDownloadableTag) && !download.url.endsWith(".vtt")) {
                    updateDownloadState(download)
                    downloadLiveData.postValue(download)
                }
            }

            override fun onWaitingNetwork(download: Download) {
            }

            override fun onCompleted(download: Download) {
                if (checkCourseDownload(download, courseDownloadableTag)) {
                    // if the download isn't a .vtt do all the downloadable stuff
                    if (!download.url.endsWith(".vtt")) {
                        downloadLiveData.postValue(download)
                        if (!download.url.endsWith(".vtt")) {
                            updateDownloadState(download)
                            // The extracted id of the child tag is the lecture id later marked
                            // DOWNLOADED by markDownloadedLectures.
                            val childEntityId: String? =
                                download.extras.map["downloadable_child_tag"]?.extractId()
                            downloadedLectureIds.add(childEntityId!!)
                        }
                    }
                }
            }

            // Cancellation is relayed without calling updateDownloadState, unlike pause or
            // removal.
            override fun onCancelled(download: Download) {
                if (checkCourseDownload(download, courseDownloadableTag)) {
                    downloadLiveData.postValue(download)
                }
            }

            override fun onDownloadBlockUpdated(
                download: Download, downloadBlock: DownloadBlock, totalBlocks: Int
            ) {
                if (checkCourseDownload(download, courseDownloadableTag)) {
                    downloadLiveData.postValue(download)
                }
            }

            override fun onError(
                download: Download, error: com.tonyodev.fetch2.Error, throwable: Throwable?
            ) {
                if (checkCourseDownload(download, courseDownloadableTag)) {
                    downloadLiveData.postValue(download)
                }
            }

            override fun onPaused(download: Download) {
                if (checkCourseDownload(download, courseDownloadableTag)) {
                    updateDownloadState(download)
                    downloadLiveData.postValue(download)
                }
            }

            override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
                if (checkCourseDownload(download, courseDownloadableTag) && !download.url.endsWith(".vtt")) {
                    updateDownloadState(download)
                    downloadLiveData.postValue(download)
                }
            }

            override fun onRemoved(download: Download) {
                if (checkCourseDownload(download, courseDownloadableTag)) {
                    updateDownloadState(download)
                    downloadLiveData.postValue(download)
                }
            }

            // observeDownloadable reloads the stored downloadable asynchronously, so
            // updateDownloadState on the next line works on the value already held.
            override fun onResumed(download: Download) {
                if (checkCourseDownload(download, courseDownloadableTag)) {
                    observeDownloadable()
                    updateDownloadState(download)
                    downloadLiveData.postValue(download)
                }
            }

            override fun onStarted(
                download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int
            ) {
                if (checkCourseDownload(download, courseDownloadableTag)) {
                    observeDownloadable()
                    updateDownloadState(download)
                    downloadLiveData.postValue(download)
                }
            }

            override fun onDeleted(download: Download) {
                if (checkCourseDownload(download, courseDownloadableTag)) {
                    downloadLiveData.postValue(download)
                }
            }
        }

        // getFetchListener returns the listener built just above; registering it before it is
        // assigned would fail.
        getFetchListener()?.let { DownloadManager.addListener(it) }

        // The callback may arrive off the main thread, hence postValue. Example: a download tagged
        // with this course and ending in ".mp4" is kept, while the same one ending in ".vtt" or
        // with status DELETED is dropped. A match on downloadable_child_tag counts here even when
        // learningPathId is null, unlike checkCourseDownload.
        DownloadManager.fetchInstance.getDownloads { downloads ->
            downloadsLiveData.postValue(downloads.filter {
                it.status != Status.DELETED && (it.extras.map["downloadable_tag"] == courseDownloadableTag ||
                        it.extras.map["downloadable_child_tag"] == courseDownloadableTag) && !it.url.endsWith(
                    ".vtt"
                )
            })
        }
    }

    /**
     * Returns the one listener instance registered in init.
     */
    override fun getFetchListener(): DownloadListener {
        return downloadListener
    }

    /**
     * The course detail comes from the cache, or from an EntityWorker run when it is missing or
     * when forceNetwork is true. It is zipped with the user's interactions, so each emission is a
     * course with its interactions attached.
     */
    fun loadCourse(context: Context, courseId: String, forceNetwork: Boolean = false): Observable<Entity> {
        val type = StripeType.COURSE
        val workData = WorkerHelper.instance.buildData(
            Pair("entity_id", courseId),
            Pair("entity_type", type.extendedName)
        )

        // The cache and worker key is "userEntityDetail-" + type + "-" + courseId, as userEntityDetail
        // reads and every save writes it.
        val courseDetail = NetworkService.instance.fromCacheOrStartWorker(
            "userEntityDetail-" + type.toString() + "-" + courseId,
            Entity::class.java,
            EntityWorker::class.java,
            workData,
            forceNetwork
        )
        // Anonymous users get an empty InteractionResponse with no request. For others, fetch
        // errors also become an empty response, so only failures of the course detail reach the
        // subscriber.
        val interactions = if (PreferencesHelper.isUserAnonymous) {
            Observable.just(
                InteractionResponse()
            )
        } else {
            NetworkService.instance.fetchInteraction(
                type.extendedName, courseId, forceNetwork
            )
                .onErrorReturn { InteractionResponse() }
        }
        // zip pairs the n-th emission of each source and stops at the shorter one.
        return Observable.zip(courseDetail, interactions, BiFunction { course: Entity, interaction: InteractionResponse ->
            course.interactions = interaction
            course
        })
            .observeOn(AndroidSchedulers.mainThread())
    }

    // this function proxies the error, enriches it with the course id and the missing lecture ids and then reports it to firebase
    fun reportDownloadError(e: Throwable, courseId: String, entityIds: List<String>) {
        // The view model itself is passed as the error's source.
        FirebaseCrashlytics.getInstance().recordError(
            e, this,
            "courseId: $courseId, notDownloadedLectureIds: $entityIds"
        )
    }

    // begins observing the downloadable specified by the course downloadable tag
    fun observeDownloadable() {
        // Start and resume events call this repeatedly; disposing first keeps a single search
        // active.
        disposable?.dispose()
        disposable = NetworkService.instance.searchDownloadable(
            courseDownloadableTag, true
        )
            .applySchedulers()
            .subscribe({
                // Null or invalid results are ignored and the previous value is kept; a valid
                // result is cast to CourseDownloadable.
                if (it?.isValid == true) {
                    courseDownloadableLiveData.postValue(it as CourseDownloadable)
                }
            }, {
                Logger.e(it)
                FirebaseCrashlytics.getInstance().recordError(
                    it, CourseViewModel::class.java.simpleName,
                    "Error in getDownloadable - $entityId"
                )
            })
    }

    /**
     * Errors and results are both dropped by the empty handlers, and the course id is taken from
     * the tag.
     */
    fun markDownloadedLectures() {
        // marks the lectures whose downloads have completed as downloaded
        loadDownloadedCourse(
            app,
            courseDownloadableTag.extractId(),
            downloadedLectureIds,
            DownloadStatusType.DOWNLOADED
        ).subscribe(
            {}, {})
    }

    /**
     * Delegates entirely to VideoCoordinator.cancelCourseDownload.
     */
    override fun cancelEntityDownload(entity: Entity, parentEntityId: String?, callback: ((d: Downloadable) -> Unit)?) {
        VideoCoordinator.cancelCourseDownload(app, entity, callback, parentEntityId)
    }

    @Synchronized
    fun updateLearningPathEntity(
        parentLpId: String?,
        currentDownloadable: CourseDownloadable,
        callback: ((d: Downloadable?) -> Unit)?
    ) {
        // Running on Schedulers.io lets the blocking lookups below wait without holding the
        // caller's thread.
        Observable.fromCallable {
            if (learningPathDownloadable == null) {
                var fetchedLpDownloadable: LearningPathDownloadable? = null
                parentLpId?.let {
                    // The tag is the learning path downloader class's simple name, "_" and the id,
                    // e.g. parentLpId "42" gives "<SimpleName>_42".
                    val tag = "${StripeType.LEARNING_PATH.downloaderComponent
                        .simpleName}_$parentLpId"
                    // Lookup errors are reported and mapped to GroupEntityDownloadable.INVALID,
                    // which takeIf discards, so an error falls through to the network path.
                    fetchedLpDownloadable = NetworkService.instance.searchDownloadable(
                        tag, false, false
                    ).onErrorReturn { error ->
                        FirebaseCrashlytics.getInstance().recordError(
                            error, "updateParentLPDownloadable", "Error in retrieveDownload"
                        )
                        GroupEntityDownloadable.INVALID
                    }
                        .blockingFirst()
                        .takeIf { dw -> dw?.isValid == true } as? LearningPathDownloadable
                    if (fetchedLpDownloadable == null) {
                        // we need to fetch the entity from network
                        val learningPathEntity = NetworkService.instance.getEntity(
                            StripeType.LEARNING_PATH.toString(), parentLpId, false
                        )
                            .blockingFirst()
                        // Only a downloadable built from the network entity gets
                        // DO_NOT_ENQUEUE_IF_EXISTING; a found one keeps its own enqueue action.
                        fetchedLpDownloadable =
                            LearningPathDownloadable(learningPathEntity).apply {
                                enqueueAction = EnqueueAction.DO_NOT_ENQUEUE_IF_EXISTING
                            }
                    }
                }
                // Another call may have set it meanwhile: the first one set is kept, so both merge into it.
                synchronized(this@CourseViewModel) { if (learningPathDownloadable == null) learningPathDownloadable = fetchedLpDownloadable }
            }
            // Merges under the path downloadable's own lock. Example: children [A, B] and current
            // tag B give others [A] and [A, current + B]; if B is absent, current is appended as
            // [A, B, current]. The path also takes the current course's networkType.
            learningPathDownloadable?.let { pathDownloadable ->
                synchronized(pathDownloadable) {
                    learningPathDownloadable?.networkType = currentDownloadable.networkType
                    val existingDownloadable =
                        learningPathDownloadable?.childDownloads?.find { it.tag == currentDownloadable.tag } as? CourseDownloadable
                    val otherDownloadables =
                        learningPathDownloadable?.childDownloads?.filter { it.tag != existingDownloadable?.tag }
                    val replacedDownloadable =
                        existingDownloadable?.let { currentDownloadable + (it) } ?: currentDownloadable

                    learningPathDownloadable?.childDownloads =
                        otherDownloadables.orEmpty() + replacedDownloadable
                }
            }
            // Runs even when no path downloadable could be set, so the callback below may receive
            // null.
            Unit
        }
            .subscribeOn(Schedulers.io())
            .subscribe(
                { callback?.invoke(learningPathDownloadable) }, { Logger.d(it) }
            )
    }

    override fun downloadChildEntity(context: Context, childId: String, lpId: String?, entity: Entity, params: Bundle, forceCellularDownload: Boolean, callback: ((d: Downloadable) -> Unit)?) {
        // Example: quality 720 is used, 0 is kept, and a missing or negative value falls back to
        // the stored video quality.
        val downloadQuality = params.getInt("quality", -1).takeIf { it > -1 }
                ?: PreferencesHelper.videoQuality
        // Added to the presenter's disposables so the lecture request is tied to its lifetime.
        disposables.add(NetworkService.instance.getLecture(childId).subscribe({ lecture ->
            // we have no course details but we are interested in having a downloadable that gives us compoundIds,
            // so populating course.steps for that
            val downloadable = CourseDownloadable(
                entity.copy(steps = listOf(lecture)), downloadQuality
            )
            // Wi-Fi only when the user preference asks for it, unless the caller forces cellular.
            downloadable.networkType =
                if (PreferencesHelper.isWifiOnly && !forceCellularDownload) NetworkType.WIFI_ONLY else NetworkType.ALL
            // With a path id, the whole learning path downloadable is enqueued, while the callback
            // receives the single-lecture course downloadable.
            if (lpId != null) {
                updateLearningPathEntity(lpId, downloadable) { lpDownloadable ->
                    DownloadManager.enqueueDownloadable(context, lpDownloadable!!) {
                        callback?.invoke(downloadable)
                    }
                }
            } else {
                // The callback is invoked only when the enqueue result is non-null.
                DownloadManager.enqueueDownloadable(context, downloadable) { it?.let { d -> callback?.invoke(d) } }
            }
        }, {
            Logger.d(it)
            errorLiveData.postValue(it)
            // Reported with an empty lecture list, as no lecture was queued.
            reportDownloadError(it, entityId, emptyList())
        }))
    }

    override fun downloadEntityWithChildren(
        entity: Entity, parentEntityId: String?, context: Context, forceCellularDownload: Boolean,
        callback: ((d: Downloadable) -> Unit)?
    ) {
        // A null permission counts as accessible; a denied entity is silently skipped.
        val canAccess: Boolean = entity.permission?.canAccess ?: true
        if (canAccess) {
            // Marks the course and every step WAITING in the stored status before the download
            // starts; the result itself is ignored.
            disposables.add(VideoCoordinator.getCourseWithDownloadStatus(
                context, entity.compoundId?.entityId!!, entity.steps!!.map { it?.compoundId?.entityId!! },
                DownloadStatusType.WAITING
            )
                .subscribe({
                }, { Logger.d(it); errorLiveData.postValue(it) }
                ))

            // Errors from starting the download go to errorLiveData as well as the log.
            DownloadManager.downloadCourse(
                context,
                entity,
                forceCellularDownload, parentEntityId, { it?.let { d -> callback?.invoke(d) } }
            ).subscribe(
                { },
                { Logger.d(it);
                    errorLiveData.postValue(it) }
            )
        }
    }

    override fun onCleared() {
        // Marking completed lectures must run before the model goes away, since downloadedLectureIds only
        // lives here.
        markDownloadedLectures()
        // The learning path is updated only while online and once the course has been loaded.
        course = course ?: entityLiveData().value
        if (learningPathId != null && course != null && NetworkMonitor.isConnected()) {
            DownloadManager.updateLearningPathEntity(learningPathId.toString(), course!!)
        }
        // Ends the observeDownloadable subscription before the presenter's own cleanup runs.
        disposable?.dispose()
        super.onCleared()
    }

    /**
     * Delegates to VideoCoordinator with the application as context.
     */
    fun cancelLectureDownload(lecture: Entity): Observable<BaseDownloadable> {
        return VideoCoordinator.cancelLectureDownload(app, lecture)
    }

    /**
     * Sets statusType on each step whose entity id appears in entityIds, then saves the whole
     * course. Example: ids ["l1"] over steps l1 and l2 mark l1 only; ids with no matching step are
     * ignored, and an empty list still saves the course unchanged.
     */
    fun loadDownloadedCourse(
        context: Context,
        courseId: String, entityIds: List<String>,
        statusType: DownloadStatusType
    ): Observable<Entity> {
        return loadCourse(
            context, courseId, false
        )
            .map { course ->
                entityIds.forEach { lectureId ->
                    course.steps?.find {
                        it?.compoundId?.entityId == lectureId
                    }?.downloadStatus = statusType
                }
                NetworkService.instance.saveEntity(course, StripeType.COURSE.toString())
                course
            }
            .applySchedulers()
    }

    /**
     * The parameter shadows the field with the same name. Example: with learningPathId null, only
     * downloadable_tag is compared; with it set, a matching downloadable_child_tag also counts.
     */
    fun checkCourseDownload(download: Download, courseDownloadableTag: String): Boolean {
        return download.extras.map["downloadable_tag"] == courseDownloadableTag
                || (learningPathId != null && download.extras.map["downloadable_child_tag"] == courseDownloadableTag)
    }

    /**
     * Callers in this file pass only the download, so error and waitingForNetwork keep their
     * defaults. The order is mutate, repost, then save when the course is not part of a learning
     * path.
     */
    fun updateDownloadState(download: Download, error: com.tonyodev.fetch2.Error? = null, waitingForNetwork: Boolean = false) {
        DownloadManager.updateGroupDownloadable(app, courseDownloadableLiveData.value, download, error, waitingForNetwork)
        // Reposting the same instance notifies observers of the changes made in place.
        courseDownloadableLiveData.postValue(courseDownloadableLiveData.value)
        courseDownloadableLiveData.value?.takeIf { learningPathId == null }?.let {
            DownloadManager.saveDownloadable(it)
        }
    }

    /**
     * Returns the list itself, so changes made by callers affect what markDownloadedLectures
     * writes.
     */
    fun getDownloadedLectureIds(): MutableList<String> {
        return downloadedLectureIds
    }

    fun getCourseDownloadableTag(): String {
        return courseDownloadableTag
    }

    fun getCourseDownloadableLiveData(): MutableLiveData<CourseDownloadable> {
        return courseDownloadableLiveData
    }

    fun getDownloadLiveData(): MutableLiveData<Download> {
        return downloadLiveData
    }

    fun getLearningPathDownloadable(): LearningPathDownloadable? {
        return learningPathDownloadable
    }

    fun getDownloadsLiveData(): MutableLiveData<List<Download>> {
        return downloadsLiveData
    }

    /**
     * The unchecked cast holds only when modelClass is CourseViewModel or one of its supertypes.
     */
    @Suppress("UNCHECKED_CAST")
    class CourseViewModelFactory(private val application: Application,
                                 private val courseDownloadableTag: String,
                                 private val learningPathId: String?
    ) :
        ViewModelProvider.AndroidViewModelFactory(application) {
        /**
         * Ignores modelClass and always builds a CourseViewModel from the stored arguments.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CourseViewModel(application, courseDownloadableTag, learningPathId) as T
        }
    }
}
