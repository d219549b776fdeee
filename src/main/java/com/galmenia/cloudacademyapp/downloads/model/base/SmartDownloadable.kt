package com.galmenia.cloudacademyapp.downloads.model.base

import android.content.Context

/**
 * A download that acts by itself once all of its content has been completed by the user.
 */
interface SmartDownloadable {
    val childDownloads: List<BaseDownloadable>

    fun onDownloadedContentCompleted(context: Context)
}
