/*
 * Entity details and download state travel on separate LiveData that the screen observes. Details
 * come from loadEntity. Download state starts with subscribe, which sets the tag, registers the
 * group listener and reads the stored record; later engine events carrying that tag update the
 * record. Interaction changes are applied to the entity first and then pushed to the platform.
 * onCleared unregisters the listeners and clears the shared disposables.
 */
package presenter

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.download.DownloadManager
import app.listener.BaseDownloadListener
import com.galmenia.cloudacademyapp.downloads.model.base.Downloadable
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.Bookmark
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.networking.response.v3.InteractionFeedback
import com.galmenia.cloudacademyapp.networking.response.v3.InteractionResponse
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.synchronizer.base.SynchPayload
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.FetchListener
import helpers.JsonFileStore
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The presenter of an entity's detail screen: loads the entity with the user's interactions,
 * sends feedback and bookmarks, and downloads the entity, following its stored download through
 * the download engine's events.
 */
abstract class EntityPresenter(val app: Application, val entityId: String, val stripeType: StripeType) : AndroidViewModel(app) {
    /**
     * Shared by every request here, the listener's refresh included, and open to subclasses;
     * cleared in onCleared.
     */
    val disposables = CompositeDisposable()
    /**
     * Set directly by loadEntity on the main thread; updateInteraction uses postValue because its
     * chain names no observer thread.
     */
    val errorLiveData = MutableLiveData<Throwable>()
    private val entityLiveData = MutableLiveData<Entity?>()
    private val downloadLiveData = MutableLiveData<GroupEntityDownloadable?>()
    /**
     * Set by subscribe, which is also where the listener is registered, so events are only
     * compared against it once it is set.
     */
    private var downloadTag = ""

    private val groupListener = object : BaseDownloadListener<GroupEntityDownloadable>("entity", app) {
        override fun handleUpdate(download: Download, error: Error?, throwable: Throwable?, waitingForNetwork: Boolean, saveAfterUpdate: Boolean) {
            // Events for any other download sharing the engine are dropped here.
            if (download.extras.map[GroupEntityDownloadable.EXTRA_DOWNLOADABLE_TAG] != downloadTag) return
            // Until the new download is stored and taken, its events ask for it again.
            val current = downloadLiveData.value ?: return refresh()
            // Merges the event into the held record; error and the waiting flag come from the
            // specific callback.
            downloadLiveData.value = DownloadManager.updateGroupDownloadable(app, current, download, error, waitingForNetwork)
        }

        // Added and deleted downloads re-read the stored record rather than merging the event.
        override fun onAdded(download: Download) = refresh()
        override fun onQueued(download: Download, waitingOnNetwork: Boolean) = handleUpdate(download, waitingForNetwork = waitingOnNetwork)
        override fun onStarted(download: Download, downloadBlocks: List<com.tonyodev.fetch2core.DownloadBlock>, totalBlocks: Int) = handleUpdate(download)
        override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) = handleUpdate(download)
        override fun onPaused(download: Download) = handleUpdate(download)
        override fun onResumed(download: Download) = handleUpdate(download)
        override fun onCompleted(download: Download) = handleUpdate(download)
        override fun onError(download: Download, error: Error, throwable: Throwable?) = handleUpdate(download, error)
        override fun onWaitingNetwork(download: Download) = handleUpdate(download, waitingForNetwork = true)
        override fun onDeleted(download: Download) = refresh()

        /** Takes the stored download of the entity again (null when there is none). */
        override fun refresh() {
            // Errors become null, so a missing record shows as no download. observeOn is needed
            // because LiveData.value may only be set on the main thread.
            disposables.add(NetworkService.instance.searchDownloadable(downloadTag, returnEmptyValue = false)
                .map { GroupEntityDownloadable.parseDownloadable(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ downloadLiveData.value = it }, { downloadLiveData.value = null }))
        }
    }

    fun entityLiveData(): LiveData<Entity?> = entityLiveData

    fun downloadLiveData(): LiveData<GroupEntityDownloadable?> = downloadLiveData

    /** A subclass's own listener of the download engine, if it has one; it is removed with the presenter. */
    open fun getFetchListener(): FetchListener? = null

    /** Loads the entity with the user's interactions (none for a signed-out user); [force] skips the caches. */
    fun loadEntity(id: CompoundID, force: Boolean = false) {
        // Throws if the compound id lacks its type or id.
        val type = id.entityType!!
        val entityId = id.entityId!!
        val entity = NetworkService.instance.userEntityDetail(type, entityId, force)
        // Anonymous users get the entity alone. Otherwise zipWith waits for both calls, and a
        // failed interaction fetch becomes an empty InteractionResponse so the entity still shows.
        val loaded = if (PreferencesHelper.isUserAnonymous) entity else
            entity.zipWith(NetworkService.instance.fetchInteraction(type, entityId, force).onErrorReturn { InteractionResponse() }) { e, interactions ->
                e.also { it.interactions = interactions }
            }
        disposables.add(loaded.observeOn(AndroidSchedulers.mainThread()).subscribe({ entityLiveData.value = it }, { errorLiveData.value = it }))
    }

    /** Follows the stored download of the entity [id] of [type] and the engine's events for it. */
    fun subscribe(id: String, type: StripeType) {
        // For example, id "7" with a component class named D gives the tag "D_7".
        downloadTag = "${type.downloaderComponent.simpleName}_$id"
        DownloadManager.addListener(groupListener)
        // Loads the current record at once instead of waiting for the next engine event.
        groupListener.refresh()
    }

    fun sendFeedback(context: Context, entity: Entity, positive: Boolean) =
        updateInteraction(entity, mapOf("feedback" to mapOf("isPositive" to positive))) { it.copy(feedback = InteractionFeedback(positive)) }

    fun toggleBookmark(context: Context, entity: Entity) {
        // True when no bookmark exists: the request sends true and adds an empty Bookmark.
        // Otherwise it sends false and clears it.
        val bookmarked = entity.interactions?.bookmark == null
        updateInteraction(entity, mapOf("bookmark" to bookmarked)) { it.copy(bookmark = if (bookmarked) Bookmark() else null) }
    }

    /** Sends the change to the platform and keeps it on the entity and in the stored interactions. */
    private fun updateInteraction(entity: Entity, body: Map<String, Any>, change: (InteractionResponse) -> InteractionResponse) {
        // Without a compound id nothing changes locally or remotely.
        val id = entity.compoundId ?: return
        // The local change comes first, so readers of entity.interactions see it at once; a later
        // network failure does not undo it.
        entity.interactions = change(entity.interactions ?: InteractionResponse(compoundId = id))
        // For example, type "course" and id "9" give the path interactions/course/9.
        val payload = SynchPayload(SynchPayload.Method.PUT, "interactions/${id.entityType}/${id.entityId}")
        // Only after the sync call succeeds is the updated interactions object stored.
        disposables.add(NetworkService.instance.executeSynch(payload, JsonFileStore.toJson(body).toRequestBody("application/json".toMediaType()))
            .flatMap { NetworkService.instance.updateInteraction(entity.interactions!!) }
            .subscribe({ }, { errorLiveData.postValue(it) }))
    }

    fun download(entity: Entity, lpId: String?, context: Context, forceCellularDownload: Boolean, callback: ((d: Downloadable) -> Unit)?) =
        downloadEntityWithChildren(entity, lpId, context, forceCellularDownload, callback)

    fun removeDownload(entity: Entity, lpId: String?, callback: ((d: Downloadable) -> Unit)?) = cancelEntityDownload(entity, lpId, callback)

    /** Removes the entity's download; [parentEntityId] is the learning path that holds it, if any. */
    open fun cancelEntityDownload(entity: Entity, parentEntityId: String?, callback: ((d: Downloadable) -> Unit)?) {
        // The callback receives the deleted record, or INVALID when the deletion yields none.
        DownloadManager.deleteDownloadableByTag(entity.downloadableTag) { callback?.invoke(it ?: GroupEntityDownloadable.INVALID) }
    }

    /**
     * Does nothing by default; subclasses whose entities have children override it.
     */
    open fun downloadChildEntity(context: Context, childId: String, lpId: String?, entity: Entity, params: Bundle, forceCellularDownload: Boolean, callback: ((d: Downloadable) -> Unit)?) {}

    abstract fun downloadEntityWithChildren(entity: Entity, parentEntityId: String?, context: Context, forceCellularDownload: Boolean, callback: ((d: Downloadable) -> Unit)?)

    /**
     * Listeners are removed before the disposables are cleared, so no engine event starts a new
     * refresh afterwards.
     */
    override fun onCleared() {
        DownloadManager.removeListener(groupListener)
        getFetchListener()?.let { DownloadManager.removeListener(it) }
        disposables.clear()
        super.onCleared()
    }
}
