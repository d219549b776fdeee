/*
 * Moves one course's lecture videos from the legacy download manager's storage into the
 * FileStorage layout, then enqueues the course with the legacy DownloadManager. createWork reads
 * the course id and the request id and file arrays from the input, takes step ids from the file
 * paths and passes them to singleEntity. singleEntity fetches the course and its steps, copies
 * each lecture's file and points that lecture's file download at the copy. The work runs blocking
 * on the io scheduler, and any exception fails the Single and is logged.
 */
package com.galmenia.cloudacademyapp.synchronizer.workers

import android.content.Context
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import com.galmenia.cloudacademyapp.downloads.model.EntityFileDownloadable
import com.galmenia.cloudacademyapp.downloads.model.entity.CourseDownloadable
import com.galmenia.cloudacademyapp.downloads.model.entity.LectureDownloadable
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.util.DownloadFileNameUtils
import com.galmenia.cloudacademyapp.util.storage.FileStorage
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import legacy.offline.download.manager.DownloadManager
import timber.log.Timber

class CoursesMigrationWorker(appContext: Context, workerParameters: WorkerParameters) : RxWorker(appContext, workerParameters) {

    override fun createWork(): Single<Result> {

        return Single.create<Result> { emitter ->

            val requests = inputData.getStringArray("request_files")!!.map {
                // The step id is the second-to-last path segment, so "a/b/42/video.mp4" gives
                // "42". A path with no slash throws IndexOutOfBoundsException.
                val split = it.split("/")
                split[split.size - 2]
            }.toList()

            val entityId: String = inputData.getString("course_id")!!

            Timber.d("Starting Migration Worker for course $entityId")

            // zip pairs ids with files by position and drops the extra entries of the longer
            // array.
            val entityRequests = inputData.getIntArray("request_ids")!!
                    .zip(inputData.getStringArray("request_files")!!)

            singleEntity(entityId, requests, entityRequests)

            Timber.d("Finished Migration for Course: $entityId")

            emitter.onSuccess(Result.success())

        }.subscribeOn(Schedulers.io())
            .doOnError { Timber.e(it) }
    }

    private fun singleEntity(entityId: String, stepItems: List<String>, requests: List<Pair<Int, String>>) {
        val entity = NetworkService.getInstance().getEntityByType(StripeType.COURSE.toString(), entityId, false, loadLinks = true).blockingFirst()
        // Each file path makes one blocking request, so the steps keep the order of request_files.
        val steps = stepItems.map { NetworkService.getInstance().getEntityById(it, loadLinks = false).blockingFirst() }
        val completeEntity = entity.copy(steps = steps)
        val downloadable = CourseDownloadable(completeEntity, PreferencesHelper.videoQuality)
        downloadable.requests = requests

        for (lecture in downloadable.childDownloads) {
            lecture.requests = requests
            val lectureDownloadable: LectureDownloadable = lecture as LectureDownloadable
            // Each lecture's last child is taken as its video file, and the cast throws if that
            // child is another type.
            val fileDownloadable: EntityFileDownloadable = lectureDownloadable.childDownloads.last() as EntityFileDownloadable

            val oldDownloadManager = DownloadManager
            val legacyFile = oldDownloadManager.getFile(oldDownloadManager.context, true, DownloadFileNameUtils.getFileName(lectureDownloadable.tag))

            val storage = FileStorage.getInstance()
            val newFile = storage.getFile(downloadable.filePath + lectureDownloadable.filePath + fileDownloadable.filePath,
                oldDownloadManager.context)
            // Overwrites any file already at the new path. Throws NoSuchFileException when the
            // legacy file is absent, which fails the whole worker.
            legacyFile.copyTo(newFile, true)
            fileDownloadable.completePath = newFile.path
            // The lecture file's requests shrink to a single pair of -1 and the copied path.
            fileDownloadable.requests = listOf(-1 to newFile.path)
        }
        DownloadManager.enqueue(downloadable)
    }
}
