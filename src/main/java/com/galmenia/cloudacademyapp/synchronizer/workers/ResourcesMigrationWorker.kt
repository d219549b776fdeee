/*
 * Migrates one downloaded resource into the new download model. createWork reads the entity id and
 * the request id and file arrays. singleEntity fetches the resource and builds a
 * ResourceDownloadable, and for video resources only it copies the legacy file into the private
 * cache directory. The resource is then enqueued with the legacy DownloadManager. Work runs
 * blocking on the io scheduler, and errors are logged.
 */
package com.galmenia.cloudacademyapp.synchronizer.workers

import android.content.Context
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import com.galmenia.cloudacademyapp.downloads.model.EntityFileDownloadable
import com.galmenia.cloudacademyapp.downloads.model.entity.ResourceDownloadable
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.models.enumerations.ResourceTypes
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.util.StreamUtils
import com.galmenia.cloudacademyapp.util.storage.FileStorage
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import legacy.offline.download.manager.DownloadManager
import timber.log.Timber

class ResourcesMigrationWorker(appContext: Context, workerParameters: WorkerParameters) : RxWorker(appContext, workerParameters) {

    override fun createWork(): Single<Result> {

        return Single.create<Result> { emitter ->
            val entityId: String = inputData.getString("entity_id")!!

            Timber.d("Starting Resource Migration Worker for $entityId")

            val entityRequests = inputData.getIntArray("request_ids")!!
                .zip(inputData.getStringArray("request_files")!!)

            singleEntity(entityId, entityRequests)

            Timber.d("Finished Migration for Resource $entityId")
            // This line runs only when singleEntity returned without throwing, so a failed
            // migration leaves the id in the "resources.download" queue.
            PreferencesHelper.removeIDFromOfflineQueue("resources.download", entityId)

            emitter.onSuccess(Result.success())

        }.subscribeOn(Schedulers.io())
            .doOnError { Timber.e(it) }
    }

    private fun singleEntity(entityId: String, requests: List<Pair<Int, String>>) {
        val entity = NetworkService.getInstance().getEntityByType(StripeType.RESOURCE.toString(), entityId, false, loadLinks = true).blockingFirst()

        val downloadable = ResourceDownloadable(entity, "")
        downloadable.requests = requests
        // Only the first child is given the same requests as the parent.
        downloadable.childDownloads.first().requests = requests

        // Throws if steps is null or empty, or if the first step has no resourceMetadata, which
        // fails the worker.
        val type = ResourceTypes.getResourceType(entity.steps?.first()?.resourceMetadata!!.type)

        // Non-video resources skip the copy but are still enqueued below.
        if (type == ResourceTypes.VIDEO) {
            val fileDownloadable: EntityFileDownloadable = downloadable.childDownloads.last() as EntityFileDownloadable
            val oldDownloadManager = DownloadManager

            val legacyFile = FileStorage.getInstance().getEntityFile(oldDownloadManager.context, StripeType.RESOURCE.toString(),
                ResourceTypes.VIDEO.toString(), entityId, false)
            val storage = FileStorage.getInstance()
            // The destination is the private cache directory path followed by the resource and
            // file paths, joined with no separator added.
            val newFile = storage.getFile(StreamUtils.getPrivateCacheDir(oldDownloadManager.context).path
                + downloadable.filePath + fileDownloadable.filePath, oldDownloadManager.context)
            // Overwrites an existing destination, and throws NoSuchFileException when the legacy
            // video is missing.
            legacyFile.copyTo(newFile, true)
            fileDownloadable.completePath = newFile.path
            fileDownloadable.requests = listOf(-1 to newFile.path)
        }

        DownloadManager.enqueue(downloadable)
    }
}
