package app.listener

import android.content.Context
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error

/**
 * The app's Fetch listener: every callback does nothing until a screen overrides it. Also named
 * listeners.DownloadListener and listener.DownloadListener, built with a key alone.
 */
open class BaseDownloadListener<T>(val namespace: String, val context: Context? = null) : AbstractFetchListener() {

    /** The tag of the download group that a Fetch download belongs to. */
    open fun getKey(download: Download): String = download.extras.map["downloadable_tag"] ?: download.tag.orEmpty()

    open fun handleUpdate(
        download: Download,
        error: Error? = null,
        throwable: Throwable? = null,
        waitingForNetwork: Boolean = false,
        saveAfterUpdate: Boolean = true
    ) {
    }

    open fun findDownloadable(): T? = null

    open fun refresh() {
    }
}
