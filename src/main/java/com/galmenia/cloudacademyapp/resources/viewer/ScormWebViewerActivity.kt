package com.galmenia.cloudacademyapp.resources.viewer

import android.app.Activity
import android.content.Intent
import com.galmenia.cloudacademyapp.activities.webview.WebViewActivity
import com.galmenia.cloudacademyapp.networking.NetworkService

/** Runs a SCORM package: the platform's page for the resource's step, in the user's session when one is open. */
class ScormWebViewerActivity : WebViewActivity() {

    companion object {
        @JvmStatic
        fun launch(activity: Activity, title: String, resourceId: String, stepId: String, sessionId: String?) =
            activity.startActivity(Intent(activity, ScormWebViewerActivity::class.java).putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URL, "${NetworkService.getInstance().baseUrl}scorm/$resourceId/$stepId" + (sessionId?.let { "?session=$it" } ?: "")))
    }
}
