package com.galmenia.cloudacademyapp.synchronizer.workers

import android.content.Context
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import com.galmenia.cloudacademyapp.networking.NetworkService
import io.reactivex.Single
import timber.log.Timber

/**
 * Fetches an entity (input entity_type, entity_id) from the platform into the cache, under the
 * key "userEntityDetail-<type>-<id>" that NetworkService.fromCacheOrStartWorker then reads.
 */
class EntityWorker(context: Context, workerParameters: WorkerParameters) : RxWorker(context, workerParameters) {

    override fun createWork(): Single<Result> =
        NetworkService.getInstance()
            .userEntityDetail(inputData.getString("entity_type")!!, inputData.getString("entity_id")!!, forceNetwork = true, fromWorker = true)
            .map { Result.success() }
            .first(Result.failure())
            .onErrorReturn {
                Timber.e(it)
                Result.failure()
            }
}
