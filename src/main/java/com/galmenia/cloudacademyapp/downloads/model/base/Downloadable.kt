package com.galmenia.cloudacademyapp.downloads.model.base

import com.tonyodev.fetch2.EnqueueAction
import com.tonyodev.fetch2.Request

/**
 * Something the download engine can store and enqueue: run builds the Fetch requests for the files
 * under path, and onPostEnqueue runs once Fetch has accepted them all.
 */
interface Downloadable {
    val tag: String
    val filePath: String
    val description: String
    val enqueueAction: EnqueueAction

    fun run(path: String): List<Request>

    fun onPostEnqueue(cacheDirPath: String, enqueuedFile: String)
}
