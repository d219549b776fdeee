package com.galmenia.cloudacademyapp.synchronizer.services

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.synchronizer.base.SynchPayload
import helpers.JsonFileStore
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import sync.ConstraintsProvider

/**
 * The data sync: sends the requests kept while offline (such as a quiz session's upload) through
 * NetworkService.executeSynch once the network is there, reporting "max_progress" and
 * "current_progress". Its unique work carries this class's name, which the Downloads screen
 * watches. A request that cannot reach the platform stays for the next try.
 */
class SynchDataService(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val kept = PreferencesHelper.getOfflineQueue(QUEUE).toList()
        kept.forEachIndexed { i, json ->
            setProgressAsync(workDataOf("max_progress" to kept.size, "current_progress" to i + 1))
            val payload = JsonFileStore.objectMapper().readValue(json, SynchPayload::class.java)
            val response = runCatching {
                NetworkService.instance.executeSynch(payload, payload.body?.toRequestBody("application/json".toMediaType())).blockingFirst()
            }.getOrNull()
            // A request the platform refused would be refused again; only a server error is retried.
            if (response == null || response.code() >= 500) return Result.retry()
            PreferencesHelper.removeIDFromOfflineQueue(QUEUE, json)
        }
        return Result.success()
    }

    companion object {
        private const val QUEUE = "synch.payloads"

        /** Keeps [payload] for the sync, which runs once the network is there. */
        @JvmStatic
        fun keep(payload: SynchPayload) {
            PreferencesHelper.addToOfflineQueue(QUEUE, JsonFileStore.toJson(payload))
            val request = OneTimeWorkRequest.Builder(SynchDataService::class.java)
                .setConstraints(ConstraintsProvider.instance.connectedConstraints).build()
            WorkManager.getInstance().enqueueUniqueWork(SynchDataService::class.java.simpleName, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }
    }
}
