/*
 * Keeps the list of group downloadables for a downloads screen current while downloads run.
 * loadDownloads fetches the list through NetworkService and publishes it newest first in
 * downloads. An inner listener is registered with DownloadManager at construction and removed in
 * onCleared. It matches each download event to a list entry by the tag in the download's extras,
 * has DownloadManager build the updated entry, and publishes that entry with its list position in
 * updatedDownload. removeDownload deletes by tag and drops the entry from the list.
 */
package app.download

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.work.WorkManager
import app.listener.BaseDownloadListener
import app.network.NetworkMonitor
import utils.recordError
import com.galmenia.cloudacademyapp.downloads.model.base.Downloadable
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.downloads.model.entity.QuizDownloadable
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2core.DownloadBlock
import io.reactivex.disposables.Disposable
import timber.log.Timber

class DownloadViewModel(val app: Application) : AndroidViewModel(app) {

    val namespace = "DOWNLOAD_VIEWMODEL_NAMESPACE"
    private val downloadListener = DownloadListener()

    val downloads = MutableLiveData<List<GroupEntityDownloadable>>()
    /**
     * Holds the current subscription so a reload or onCleared can dispose it.
     */
    private var loading: Disposable? = null
    /**
     * Pairs an updated entry with its index in downloads so observers can redraw one row; indexOf
     * gives -1 when no element equals the entry.
     */
    val updatedDownload = MutableLiveData<Pair<Int, GroupEntityDownloadable?>>()
    /**
     * Exposes WorkManager work tagged with the QuizDownloadable class name.
     */
    val workInfos = WorkManager.getInstance(app.applicationContext)
        .getWorkInfosByTagLiveData(QuizDownloadable::class.java.simpleName)

    init {
        // The inner listener refers to this view model, so it must be removed in onCleared.
        DownloadManager.addListener(downloadListener)
    }

    override fun onCleared() {
        super.onCleared()

        DownloadManager.removeListener(downloadListener)
        loading?.dispose()
    }

    fun loadDownloads() {
        // A load still in flight is dropped; the newest one sets the list.
        loading?.dispose()
        loading = NetworkService.instance.getDownloadables()
            .subscribe(
                {
                    downloads.value = it.sortedWith(DownloadsSorter.CreationDateComparator())
                },
                {
                    Timber.d(it)
                    FirebaseCrashlytics.getInstance()
                        .recordError(it, DownloadViewModel::class.java.simpleName, "Error in getAllDownloadables")
                    // On failure the list is replaced by an empty one, so observers still receive
                    // a value.
                    downloads.value = listOf()
                }
            )
    }

    inner class DownloadListener : BaseDownloadListener<GroupEntityDownloadable>(namespace, app.applicationContext) {

        override fun handleUpdate(
            download:          Download,
            error:             Error?,
            throwable:         Throwable?,
            waitingForNetwork: Boolean,
            saveAfterUpdate:   Boolean
        ) {
            // The result is null when no list is loaded yet or no entry has the tag from the
            // download's extras.
            val downloadable = downloads.value?.firstOrNull {
                it.tag == download.extras.map["downloadable_tag"]
            }
            val updatedDownloadable = DownloadManager.updateGroupDownloadable(
                app.applicationContext, downloadable, download, error, waitingForNetwork
            )
            // Only a non-null result from DownloadManager is published and, when requested, saved.
            if (updatedDownloadable != null) {
                updatedDownload.value = downloads.value!!.indexOf(updatedDownloadable) to updatedDownloadable
                if (saveAfterUpdate) DownloadManager.saveDownloadable(updatedDownloadable)
            }
        }

        override fun findDownloadable(): GroupEntityDownloadable =
            TODO("Not yet implemented")

        override fun refresh() {

        }

        override fun onAdded(download: Download) {
            // Wi-Fi-only downloads are marked as waiting when the network monitor reports false
            val waitingForWifi = PreferencesHelper.isWifiOnly &&
                download.networkType == NetworkType.WIFI_ONLY &&
                NetworkMonitor.isWifi() == false
            refresh()
            // Otherwise an added download publishes nothing until a later event such as onStarted
            // or onProgress.
            if (waitingForWifi) handleUpdate(download, waitingForNetwork = waitingForWifi)
        }

        override fun onCompleted(download: Download) {
            handleUpdate(download)
        }

        override fun onDeleted(download: Download) {
            refresh()
        }

        override fun onError(download: Download, error: Error, throwable: Throwable?) {
            handleUpdate(download, error)
        }

        override fun onPaused(download: Download) {
            handleUpdate(download)
        }

        override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
            handleUpdate(download)
        }

        override fun onResumed(download: Download) {
            handleUpdate(download)
        }

        override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
            // Start events update the entry without saving it.
            handleUpdate(download, saveAfterUpdate = false)
        }

        override fun onWaitingNetwork(download: Download) {
            handleUpdate(download, waitingForNetwork = true)
        }

    }

    /**
     * Deletes by tag and then drops every list entry with that tag; a list that was never loaded
     * stays null.
     */
    fun removeDownload(download: Downloadable) {
        DownloadManager.deleteDownloadableByTag(download.tag)
        downloads.value = downloads.value?.filterNot { it.tag == download.tag }
    }

}
