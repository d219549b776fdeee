package com.galmenia.cloudacademyapp.resources.viewer

import android.app.Activity
import android.content.Intent
import com.galmenia.cloudacademyapp.networking.NetworkService
import io.reactivex.Observable

/** Runs a SCORM package: the platform's page for the resource's step, in the user's session when one is open. */
class ScormWebViewerActivity : ResourceWebViewerActivity() {

    override fun pageUrl(): Observable<String> = Observable.just(intent.getStringExtra(EXTRA_URL)!!)

    companion object {
        private const val EXTRA_URL = "url"

        @JvmStatic
        fun launch(activity: Activity, title: String, resourceId: String, stepId: String, sessionId: String?) =
            activity.startActivity(Intent(activity, ScormWebViewerActivity::class.java).putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URL, "${NetworkService.getInstance().baseUrl}scorm/$resourceId/$stepId" + (sessionId?.let { "?session=$it" } ?: "")))
    }
}
