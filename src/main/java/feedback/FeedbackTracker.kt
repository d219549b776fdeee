/*
 * Builds a map from a vote or an issue report and posts it as JSON through
 * NetworkService.executeSynch; both submit methods only choose the map's keys and hand it to send.
 * A null contextId or contextType stays in the map, and the shared mapper keeps Jackson's default
 * of writing nulls, so the body carries them as JSON null. Nothing is returned: the outcome only
 * reaches the log.
 */
package feedback

import android.content.Context
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.synchronizer.base.SynchPayload
import helpers.JsonFileStore
import logging.Logger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends the user's votes and issue reports on questions, explanations and quiz sessions to the
 * platform's feedback endpoint.
 */
class FeedbackTracker(private val context: Context) {

    fun submitVote(type: String, id: Int, sessionId: String, positive: Boolean, contextId: String?, contextType: String?) =
        send(mapOf("type" to type, "id" to id, "sessionId" to sessionId, "positive" to positive,
            "contextId" to contextId, "contextType" to contextType))

    fun submitIssue(type: String, id: Int, message: String, sessionId: String, issueType: Int, contextId: String?, contextType: String?) =
        send(mapOf("type" to type, "id" to id, "sessionId" to sessionId, "message" to message, "issueType" to issueType,
            "contextId" to contextId, "contextType" to contextType))

    private fun send(body: Map<String, Any?>) {
        // A reply that is not successful logs its HTTP code, and a failure logs the throwable.
        NetworkService.instance.executeSynch(SynchPayload(SynchPayload.Method.POST, "feedback"),
            JsonFileStore.toJson(body).toRequestBody("application/json".toMediaType()))
            .subscribe({ if (!it.isSuccessful) Logger.error("feedback refused: ${it.code()}") }, { Logger.error(it) })
    }

    /** The kinds of thing feedback is given on. */
    object Kinds {
        /**
         * The strings these return are meant as the type argument of submitVote and submitIssue.
         */
        @JvmStatic fun question() = "question"
        @JvmStatic fun explanation() = "explanation"
        @JvmStatic fun quiz() = "quiz"
    }
}
