package com.galmenia.cloudacademyapp.resources.viewer

import android.app.Activity
import android.content.Intent
import com.galmenia.cloudacademyapp.activities.webview.WebViewActivity
import com.galmenia.cloudacademyapp.networking.NetworkService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/** Shows a resource's page or file in a WebView, at the address the platform gives for its handle. */
class ResourceWebViewerActivity : WebViewActivity() {

    override fun pageUrl(): Observable<String> =
        NetworkService.getInstance().resourcePermission(intent.getStringExtra(EXTRA_HANDLE)!!).map { it.url!! }
            .observeOn(AndroidSchedulers.mainThread())

    companion object {
        private const val EXTRA_HANDLE = "resource_handle"

        /** Opens the resource [resourceId] of [handle], titled [fileName]; [type] is its metadata type. */
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun launch(handle: String, resourceId: String, fileName: String, type: String, activity: Activity) =
            activity.startActivity(Intent(activity, ResourceWebViewerActivity::class.java)
                .putExtra(EXTRA_HANDLE, handle).putExtra(EXTRA_TITLE, fileName))
    }
}
