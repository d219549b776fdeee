/*
 * Coordinates file downloads for courses, lectures and learning paths: one shared Fetch instance
 * moves the files, while NetworkService stores the downloadable records that describe them. init
 * must run before any other member, since it sets the lateinit Fetch and notification fields,
 * attaches the default listener and registers the notification receiver. A download starts from an
 * entity turned into a downloadable, which enqueueDownloadable expands into Fetch requests and
 * then saves; listener callbacks and updateGroupDownloadable feed Fetch progress back into those
 * records. Deletion runs the other way: a tag removes the stored record, then its Fetch requests,
 * then its notification. Many helpers block on RxJava streams, so the public entry points wrap
 * them in io-scheduler observables.
 */
package app.download

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.IntentFilter
import android.os.Build

import notifications.DownloadNotificationManager

import com.galmenia.cloudacademyapp.downloads.model.base.BaseDownloadable
import com.galmenia.cloudacademyapp.downloads.model.base.Downloadable
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.downloads.model.base.SmartDownloadable
import com.galmenia.cloudacademyapp.downloads.model.entity.CourseDownloadable
import com.galmenia.cloudacademyapp.downloads.model.entity.LearningPathDownloadable
import com.galmenia.cloudacademyapp.downloads.model.entity.LectureDownloadable
import com.galmenia.cloudacademyapp.downloads.notification.DownloadNotificationBroadcastReceiver
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.EnqueueAction
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import com.galmenia.cloudacademyapp.util.applySchedulers
import utils.extractId
import utils.getPrivateCacheRoot
import utils.recordError
import utils.updateDownloadableSavedStatus
import utils.updateDownloadedContentViewData

import app.network.NetworkMonitor

import q6.ConfirmDialogBuilder

import logging.Logger

import listeners.DownloadListener

import navigation.DownloadNavigator
import navigation.DownloadType

@SuppressLint("CheckResult", "StaticFieldLeak")
object DownloadManager {

    /**
     * Set only by initFetch; reading it or calling any member that uses it before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fetchInstance: Fetch

    lateinit var notificationService: NotificationManager

    fun addListener(listener: FetchListener) {
        fetchInstance.addListener(listener)
    }

    fun removeListener(listener: FetchListener) {
        fetchInstance.removeListener(listener)
    }

    /**
     * Reattaches the shared downloadListener that initFetch attaches; pair it with
     * removeDefaultListener to pause and resume its callbacks.
     */
    fun addDefaultListener() {
        fetchInstance.addListener(downloadListener)
    }

    fun removeDefaultListener() {
        fetchInstance.removeListener(downloadListener)
    }

    /**
     * Order matters: the Fetch instance must exist before the receiver is registered, because
     * notification actions are handled through Fetch. Each call registers another receiver
     * instance, so call it once per process.
     */
    @SuppressLint("ServiceCast")
    fun init(context: Context) {
        notificationService = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        initFetch(context)
        registerNotificationReceiver(context)
    }

    private fun initFetch(context: Context) {
        // Fetch starts queued work on its own, retries when the network returns and runs at most
        // seven transfers at a time; the notification manager set here is the one
        // fetchNotificationManager reads back.
        val fetchConfiguration = FetchConfiguration.Builder(context)
            .enableAutoStart(true)
            .enableRetryOnNetworkGain(true)
            .setDownloadConcurrentLimit(7)
            .setNotificationManager(DownloadNotificationManager(context))
            .build()

        fetchInstance = Fetch.getInstance(fetchConfiguration)

        addDefaultListener()
    }

    private val downloadListener = object : DownloadListener("download") {
        // Example: a tag of the form "<stripe>_42_…" yields "<simpleName of that stripe's
        // downloader component>_42", the same shape as the downloadable tags used elsewhere in
        // this object.
        override fun getKey(download: Download): String {
            // tags start with the stripe type and the id, separated by "_"
            val stripeType =
                StripeType.createStripeTypeFromString(download.tag?.split("_")?.first())
            val type = stripeType?.downloaderComponent?.simpleName
            val value = download.tag?.split("_")?.get(1)

            return "${type}_${value}"
        }

        override fun onAdded(download: Download) {
            if (download.networkType != NetworkType.GLOBAL_OFF) {
                if (download.networkType == NetworkType.WIFI_ONLY && NetworkMonitor.isWifi() == true) {
                }
            }

            fetchNotificationManager?.onDownloadAdded(download)
        }

        // The lookup in getDownloads is asynchronous, so the check runs later against whatever
        // downloads remain at that moment. The record is deleted only if searchDownloadable emits
        // it; search errors are only logged.
        override fun onDeleted(download: Download) {
            // An explicit downloadable tag extra wins. Otherwise the key is rebuilt from the Fetch
            // tag. The stored downloadable goes once Fetch holds none of its files any more, so
            // deleting one lecture or course keeps the rest of its group.
            val downloadableTag = download.extras.map["downloadable_tag"] ?: getKey(download)
            fetchInstance.getDownloads { downloads ->
                if (downloads.none { it.extras.map["downloadable_tag"] == downloadableTag }) {
                    NetworkService.getInstance().searchDownloadable(downloadableTag)
                        .subscribe({ deleteDownloadableByTag(downloadableTag) }, { Logger.logException(it) })
                }
            }
        }
    }

    /**
     * Safe cast: this is null whenever the configured notification manager is not a
     * DownloadNotificationManager, and every caller here uses ?. on it.
     */
    val fetchNotificationManager: DownloadNotificationManager?
        get() = fetchInstance.fetchConfiguration.fetchNotificationManager as? DownloadNotificationManager

    /**
     * The user id is joined directly to the suffix with no separator, e.g. user id "7" gives
     * "7downloads_cache", so each user gets a separate cache key.
     */
    val downloadsCacheKey: String
        get() = "${PreferencesHelper.getUserId()}downloads_cache"

    fun cancelAllNotifications() {
        notificationService.cancelAll()
    }

    /**
     * The id pulled from the tag must parse as an Int, otherwise toInt throws
     * NumberFormatException.
     */
    private fun cancelNotification(tag: String) {
        fetchNotificationManager?.cancelNotification(tag.extractId().toInt())
    }

    fun pauseAllDownloads() {
        fetchInstance.pauseAll()
    }

    fun pauseDownloads(ids: List<Int>) {
        fetchInstance.pause(ids)
    }

    fun resumeAllDownloads() {
        fetchInstance.resumeAll()
    }

    fun resumeDownloads(ids: List<Int>) {
        fetchInstance.resume(ids)
    }

    fun retryDownloads(ids: List<Int>) {
        fetchInstance.retry(ids)
    }

    fun deleteDownload(id: Int) {
        fetchInstance.delete(id)
    }

    /**
     * Writes both the Fetch error text and its throwable, so a failure is recorded even when the
     * throwable alone carries no description.
     */
    private fun logFetchError(error: Error) {
        Logger.logMessage(error.toString())
        Logger.logException(error.throwable)
    }

    /**
     * On success, a course tag also evicts the cached course detail. The Fetch ids of the parent's
     * requests and of every child's requests are joined into one delete, and then the notification
     * is cancelled. The callback gets the deleted record on success and null on failure.
     */
    fun deleteDownloadableByTag(tag: String, callback: ((Downloadable?) -> Unit)? = null) {
        NetworkService.getInstance().deleteDownloadable(tag)
            .subscribe({
                if (tag.contains(StripeType.COURSE.downloaderComponent.simpleName)) {
                    NetworkService.getInstance()
                        .removeFromCache("userEntityDetail-${StripeType.COURSE.extendedName}-${tag.extractId()}")
                }
                deleteRequests(it.requests.map { request -> request.first } +
                        it.childDownloads.map { child -> child.requests.map { request -> request.first } }.flatten())
                cancelNotification(tag)

                if (callback != null) {
                    callback(it)
                }
            },
                {
                    Logger.logException(it)
                    FirebaseCrashlytics.getInstance().recordError(it, "DeleteDownloadable", tag)
                    if (callback != null) {
                        callback(null)
                    }
                })
    }

    /**
     * Clears every Fetch download and the whole downloads cache, not just one tag's records.
     */
    fun deleteAllDownloads() {
        fetchInstance.deleteAll()
        NetworkService.getInstance().clearDownloadsCache()
    }

    /**
     * Fetch's success callback is null; only failures are reported, through logFetchError.
     */
    fun deleteRequests(ids: List<Int>) {
        fetchInstance.delete(ids, null) { logFetchError(it) }
    }

    /**
     * The argument is cast to GroupEntityDownloadable, so passing any other Downloadable throws
     * ClassCastException. The service emits the saved list, and the callback receives the entry
     * whose tag matches the argument's.
     */
    fun saveDownloadable(download: Downloadable, callback: ((Downloadable?) -> Unit)? = null) {
        NetworkService.getInstance()
            .saveDownloadable(download as GroupEntityDownloadable)
            .subscribe({
                if (callback != null) {
                    callback(it.first { saved -> saved.tag == download.tag })
                }
            },
                {
                    Logger.logException(it)
                    FirebaseCrashlytics.getInstance()
                        .recordError(it, "SaveDownloadable", download.description)

                    if (callback != null) {
                        callback(null)
                    }
                })
    }

    /**
     * Returns the built requests right away. Enqueueing and saving both finish asynchronously.
     */
    fun enqueueDownloadable(
        context: Context,
        download: Downloadable,
        saveCallback: ((Downloadable?) -> Unit)? = null
    ): List<Request> {
        val path = getPrivateCacheRoot(context).path + download.filePath
        // The downloadable expands itself into Fetch requests rooted at the app's private cache
        // plus its own relative filePath.
        val requests = download.run(path)

        // Every request carries the downloadable's enqueue action, so Fetch treats existing
        // entries the same way for the whole group.
        requests.forEach { it.enqueueAction = download.enqueueAction }
        // Any file already at a target path is removed before enqueueing, unless the files that
        // Fetch already holds are to be kept.
        if (download.enqueueAction != EnqueueAction.DO_NOT_ENQUEUE_IF_EXISTING) {
            requests.map { it.file }.forEach { ConfirmDialogBuilder.getInstance().removeFile(it, context) }
        }

        // Failed requests are logged one by one. onPostEnqueue runs only when every request was
        // accepted, so one failure skips it for the whole group.
        fetchInstance.enqueue(requests) { results ->

            results.filter { it.second != Error.NONE }.forEach {
                Logger.logError("Error with Request: ${it.first}, ${it.second}")
            }

            if (results.all { it.second == Error.NONE }) {
                download.onPostEnqueue(
                    getPrivateCacheRoot(context).path,
                    getPrivateCacheRoot(context).path + download.filePath
                )
            }
        }

        // Runs right after enqueue is requested, without waiting for its result, so the record is
        // saved even if some requests fail.
        saveDownloadable(download, saveCallback)

        return requests
    }

    /**
     * Blocks the calling thread for up to one second. A timeout or error is recorded and returns
     * GroupEntityDownloadable.INVALID instead of throwing, so callers must check validity.
     */
    fun getDownloadable(downloadableTag: String, searchInChildren: Boolean): BaseDownloadable? {
        return NetworkService.getInstance().searchDownloadable(
            downloadableTag,
            searchInChildren,
            false
        ).timeout(1, TimeUnit.SECONDS)
            .onErrorReturn {
                FirebaseCrashlytics.getInstance()
                    .recordError(it, "checkSmartDownloads", "Error in getDownloadableEntity - $downloadableTag,"
                            + " searchInChildren: $searchInChildren")

                GroupEntityDownloadable.INVALID
            }.blockingFirst()
    }

    /**
     * Returns the same instance it was given, changed in place, or null when given null. Fetch
     * data goes into the group entity first, then into the matching child, and finally the view
     * data of child and parent is refreshed.
     */
    fun updateGroupDownloadable(
        context: Context,
        currentDownloadable: GroupEntityDownloadable?,
        download: Download,
        error: Error? = null,
        waitingForNetwork: Boolean = false
    ): GroupEntityDownloadable? {
        if (currentDownloadable != null) {
            currentDownloadable.entity.updateDownloadData(download)

            // A child matches by the downloadable_child_tag extra. For a CourseDownloadable it can
            // also match when the lecture_id_extra equals the id taken from the child's tag. If
            // none match, only the parent is updated.
            val childDownloadable =
                currentDownloadable.childDownloads.firstOrNull {
                    val mapChildTag = download.extras.map["downloadable_child_tag"]

                    return@firstOrNull (it.tag == mapChildTag || (currentDownloadable is CourseDownloadable
                            && download.extras.map["lecture_id_extra"] != null &&
                            it.tag.extractId() == download.extras.map["lecture_id_extra"]))
                }

            if (childDownloadable is LectureDownloadable) {
                childDownloadable.lectureEntity.updateDownloadData(download)
            }

            childDownloadable?.updateDownloadableSavedStatus(download)

            childDownloadable?.updateDownloadedContentViewData(
                context,
                error,
                waitingForNetwork
            )

            currentDownloadable.updateDownloadedContentViewData(
                context,
                error,
                waitingForNetwork
            )
        }

        return currentDownloadable
    }

    /**
     * Two independent asynchronous updates: the Fetch requests that are still live are
     * re-enqueued, and the stored records get the new network type. Neither waits for the other.
     */
    fun applyNetworkTypeToDownloads(
        wifiOnly: Boolean,
        forEntity: Entity? = null
    ) {
        fetchInstance.getDownloads { list ->

            val ignoreStatusList = listOf(
                Status.DOWNLOADING,
                Status.ADDED,
                Status.QUEUED,
                Status.PAUSED
            )

            // Despite the list's name, these are the statuses that are kept; completed, failed or
            // cancelled downloads are left alone.
            var filteredList = list.filter { ignoreStatusList.contains(it.status) }

            if (forEntity != null) {
                filteredList = filteredList.filter {
                    it.extras.map["downloadable_tag"] == forEntity.downloadableTag
                }
            }

            if (filteredList.isNotEmpty()) {
                // Each replacement request keeps the old url, file, extras and tag, so
                // downloadable_tag lookups and getKey still resolve to the same record; only the
                // network type changes.
                val newRequests = filteredList.map {
                    val newRequest = Request(it.url, it.file)
                    newRequest.extras = it.extras
                    newRequest.tag = it.tag
                    newRequest.networkType = if (wifiOnly) NetworkType.WIFI_ONLY else NetworkType.ALL
                    newRequest
                }

                fetchInstance.enqueue(newRequests)
            }
        }

        NetworkService.getInstance().getDownloadables()
                .subscribe({
                    // Only downloadables whose group status is not NONE get the new network type, and
                    // with forEntity only that entity's downloadable.
                    it.filter { it.groupStatus != Status.NONE &&
                            (forEntity == null || it.tag == forEntity.downloadableTag) }.forEach {
                        it.networkType = if (wifiOnly) NetworkType.WIFI_ONLY else NetworkType.ALL

                        // Each record is saved on its own, and a failed save is only logged and
                        // does not stop the others.
                        NetworkService.getInstance().saveDownloadable(it).subscribe({ }, { Logger.logException(it) })
                    }
                },
                        {
                            FirebaseCrashlytics.getInstance()
                                    .recordError(it, DownloadManager::class.java.simpleName, "Error in changeDownloadsNetworkType")
                            Logger.logException(it)
                        })
    }

    /**
     * Defers the blocking lookup to the io scheduler. Exceptions thrown inside, such as a null
     * entityId, arrive as Single errors.
     */
    fun retrieveSmartDownloadObservable(context: Context, compoundId: CompoundID): Single<GroupEntityDownloadable> {
        return Single.fromCallable {
            retrieveSmartDownload(compoundId, context)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Both compound id parts are required, and !! throws if either is null. The entity is fetched
     * first, then its stored downloadable is looked up by the entity's downloadable tag.
     */
    private fun retrieveSmartDownload(compoundId: CompoundID, context: Context): GroupEntityDownloadable {
        val entityId = compoundId.entityId!!
        val entityType = compoundId.entityType!!

        val entity = NetworkService.getInstance().getEntity(
                entityType,
                entityId,
                true,
                true
        ).blockingFirst()

        var downloadable = NetworkService.getInstance().searchDownloadable(entity.downloadableTag, returnEmptyValue = false)
                .onErrorReturn {
                    FirebaseCrashlytics.getInstance()
                            .recordError(it, "checkSmartDownloads", "Error in retrieveDownload - $compoundId")

                    GroupEntityDownloadable.INVALID
                }.blockingFirst()

        if (downloadable?.isValid == true && downloadable is SmartDownloadable) {
            // The child id is the last "_" segment of each child tag.
            val childIds = downloadable.childDownloads.map { it.tag.split("_").last() }

            // only completed when every child step is fully watched
            val allStepsCompleted = childIds.all { childId ->
                val stepIndex = entity.steps?.map { it?.compoundId?.entityId }?.indexOf(childId) ?: -1

                // Example: children 12 and 34 with step progress 100.0 and 80.0 give false. A
                // child missing from the steps gets index -1 and also gives false. With no
                // children, all() is true and the content is marked completed.
                stepIndex >= 0 &&
                        (entity.steps?.get(stepIndex)?.progress?.progressCompleteness ?: 0.0) >= 100.0
            }

            if (allStepsCompleted) {
                downloadable.onDownloadedContentCompleted(context)
            }
        } else {
            // Records that are invalid or not smart downloads are all reported as INVALID, never
            // as null.
            downloadable = GroupEntityDownloadable.INVALID
        }

        return downloadable
    }

    /**
     * Adds the given downloadable to the downloadable of its parent learning path.
     */
    fun downloadLearningPath(parentLpId: String?, currentDownloadable: GroupEntityDownloadable, callback: ((Downloadable?) -> Unit)?) {
        // A null learning path id makes the builder return null. RxJava 2 treats a null from
        // fromCallable as an error, so that case is only logged and the callback is not called.
        Observable.fromCallable {
            buildLearningPathDownloadable(parentLpId, currentDownloadable)
        }.subscribeOn(Schedulers.io())
                .subscribe({
                    if (callback != null) {
                        callback(it)
                    }
                }, { Logger.logException(it) })
    }

    /**
     * Blocking; run it only through updateLearningPathEntity or another background thread. Nothing
     * changes unless a valid learning path record exists and the entity's id appears among its
     * steps.
     */
    private fun updateLearningPathStep(learningPathId: String, currentEntity: Entity) {
        val stripeType = StripeType.LEARNING_PATH

        val downloadable = NetworkService.getInstance().searchDownloadable("${stripeType.downloaderComponent.simpleName}_$learningPathId", returnEmptyValue = false)
                .onErrorReturn {
                    FirebaseCrashlytics.getInstance()
                            .recordError(it, "updateParentLpEntity",
                                    "Error in retrieveDownload - LP: $learningPathId, Entity: ${currentEntity.compoundId}")

                    GroupEntityDownloadable.INVALID
                }.blockingFirst()

        if (downloadable?.isValid == true) {
            val learningPathEntity = downloadable.entity

            val entityIds = learningPathEntity.steps?.map { it?.compoundId?.entityId ?: "" }

            val currentStepIndex = entityIds?.indexOf(currentEntity.compoundId?.entityId) ?: -1

            if (currentStepIndex >= 0) {
                // The step at the matched index is taken out, given the current entity's download
                // status and progress, and put back at the same index, so step order is kept.
                val steps = mutableListOf(*learningPathEntity.steps!!.toTypedArray())

                steps.removeAt(currentStepIndex)

                val matchedStep = learningPathEntity.steps!![currentStepIndex]

                matchedStep?.downloadStatus = currentEntity.downloadStatus
                matchedStep?.downloadProgress = currentEntity.downloadProgress

                steps.add(currentStepIndex, matchedStep)

                // The updated copy goes into both the entity store and the downloadable record, so
                // the two stay in step.
                val updatedLearningPathEntity = learningPathEntity.copy(steps = steps)

                downloadable.entity = updatedLearningPathEntity

                NetworkService.getInstance().saveEntity(updatedLearningPathEntity, updatedLearningPathEntity.compoundId?.entityType!!)

                saveDownloadable(downloadable)
            }
        }
    }

    fun updateLearningPathEntity(learningPathId: String, currentEntity: Entity) {
        Observable.fromCallable {
            updateLearningPathStep(learningPathId, currentEntity)
        }.subscribeOn(Schedulers.io())
                .subscribe({ }, { Logger.logException(it) })
    }

    /**
     * Returns null when learningPathId is null. Otherwise a stored valid learning path entity is
     * reused, and only if none exists is the entity fetched from the network, blocking the thread.
     */
    private fun buildLearningPathDownloadable(learningPathId: String?, currentDownloadable: GroupEntityDownloadable): LearningPathDownloadable? {

        val savedLearningPathEntity = learningPathId?.run {
            val learningPathDownloadable = NetworkService.getInstance().searchDownloadable(
                    "${StripeType.LEARNING_PATH.downloaderComponent.simpleName}_$learningPathId",
                    returnEmptyValue = false
            ).onErrorReturn {
                FirebaseCrashlytics.getInstance()
                        .recordError(it, "updateParentLPDownloadable",
                                "Error in retrieveDownload - $learningPathId, ${currentDownloadable.description}")

                GroupEntityDownloadable.INVALID
            }.blockingFirst()

            val downloadable = if (learningPathDownloadable?.isValid == true) {
                learningPathDownloadable
            } else {
                null
            }

            downloadable?.entity ?: NetworkService.getInstance().getEntity(
                    StripeType.LEARNING_PATH.toString(),
                    learningPathId,
                    false
            ).blockingFirst()
        }

        val downloadable = learningPathId?.let {
            // without a learning path id the course or lecture is downloaded on its own
            val downloadable = LearningPathDownloadable(savedLearningPathEntity!!)

            // Files that Fetch already holds for earlier children of this learning path are kept
            // rather than enqueued again.
            downloadable.enqueueAction = EnqueueAction.DO_NOT_ENQUEUE_IF_EXISTING

            downloadable
        }

        // The new group inherits the child's network type, so a Wi-Fi-only course does not start
        // on cellular as part of its learning path.
        downloadable?.networkType = currentDownloadable.networkType

        // The current course or lecture is appended after any children already stored for the
        // learning path.
        downloadable?.childDownloads = downloadable?.childDownloads?.toMutableList()?.apply {
            add(currentDownloadable)
        } ?: mutableListOf()

        return downloadable
    }

    fun downloadCourse(context: Context, course: Entity, forceCellularDownload: Boolean, lpId: String?,
                       callback: ((Downloadable?) -> Unit)?): Observable<Entity> {
        return Observable.fromCallable {
            buildCourseDownload(course, forceCellularDownload, lpId, context, callback)
        }.applySchedulers()
    }

    /**
     * One blocking call loads the course, and then one more call per step loads each lecture, so
     * the time grows with the number of lectures.
     */
    private fun buildCourseDownload(entity: Entity, forceCellularDownload: Boolean, learningPathId: String?,
                                    context: Context, callback: ((Downloadable?) -> Unit)? ): Entity {
        // loads the course together with each of its lectures
        val requestEntity = NetworkService.getInstance().getEntity(
                entity.compoundId?.entityType!!,
                entity.compoundId!!.entityId!!,
                false,
                true
        ).blockingFirst()

        val steps = requestEntity.steps?.map { step ->
            val stepId = step?.compoundId?.entityId!!

            NetworkService.getInstance().getLecture(stepId, false).blockingFirst()
        } ?: emptyList()

        val savedCourseEntity = requestEntity.copy(steps = steps)

        val courseDownload = CourseDownloadable(savedCourseEntity, PreferencesHelper.videoQuality)

        // Wi-Fi only applies when the preference is set and the caller did not force cellular.
        courseDownload.networkType =
                if (PreferencesHelper.isWifiOnly && !forceCellularDownload) {
                    NetworkType.WIFI_ONLY
                } else {
                    NetworkType.ALL
                }

        // With a learning path, the whole learning path downloadable is enqueued and saved, yet
        // the caller's callback still receives the course downloadable.
        if (learningPathId != null) {
            downloadLearningPath(learningPathId, courseDownload) {
                DownloadManager.enqueueDownloadable(context, it!!) {
                    if (callback != null) {
                        callback(courseDownload)
                    }
                }
            }
        } else {
            DownloadManager.enqueueDownloadable(context, courseDownload, callback)
        }

        // Called as soon as the download is requested, before the enqueue and save callbacks have
        // run.
        DownloadNavigator.onDownloadStarted(context, savedCourseEntity.compoundId?.entityId, DownloadType.COURSE)

        return savedCourseEntity
    }

    private fun registerNotificationReceiver(context: Context) {
        // From API 33 the receiver can be registered as not exported, so only the app itself and
        // the system can deliver Fetch notification actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                DownloadNotificationBroadcastReceiver(),
                IntentFilter("com.tonyodev.fetch2.action.NOTIFICATION_ACTION"),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            context.registerReceiver(
                DownloadNotificationBroadcastReceiver(),
                IntentFilter("com.tonyodev.fetch2.action.NOTIFICATION_ACTION")
            )
        }
    }

    /**
     * Blocks until the first emission. An error or an empty stream is recorded and returns a
     * BaseDownloadable built from null instead of throwing.
     */
    fun getDownloadableChild(parentTag: String, downloadableTag: String,
                             searchInChildren: Boolean): BaseDownloadable?  {
        return NetworkService.getInstance().getChildDownloadable(
                parentTag,
                downloadableTag,
                searchInChildren
        ).firstOrError()
                .onErrorReturn {
                    FirebaseCrashlytics.getInstance()
                            .recordError(it, DownloadManager::class.java.simpleName,
                                    "Error in getDownloadableChildentity - $parentTag, $downloadableTag")

                    BaseDownloadable(null)
                }
                .blockingGet()
    }
}
