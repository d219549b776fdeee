package mainmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.download.DownloadManager
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.tonyodev.fetch2.NetworkType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import logging.Logger
import navigation.DownloadNavigator
import navigation.DownloadType

/**
 * The state of the resource screen: the resource, the learning path it was opened in, and its
 * download (the downloadable and the Fetch id of its file).
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val resource = MutableLiveData<Entity>()
    private var downloadable: GroupEntityDownloadable? = null
    @Volatile private var downloadId: Int? = null
    private var parentLearningPathId: Int? = null
    private val disposables = CompositeDisposable()

    fun resourceEntity(): LiveData<Entity> = resource

    fun downloadable() = downloadable

    fun setDownloadable(downloadable: GroupEntityDownloadable?) {
        this.downloadable = downloadable
    }

    fun downloadId() = downloadId

    fun setDownloadId(downloadId: Int?) {
        this.downloadId = downloadId
    }

    fun parentLearningPathId() = parentLearningPathId

    fun setParentLearningPathId(parentLearningPathId: Int?) {
        this.parentLearningPathId = parentLearningPathId
    }

    /** Reads the resource from the platform when the network is up, else from the cache. */
    fun loadResource(resourceId: String, isNetworkAvailable: Boolean) {
        disposables.add(NetworkService.getInstance().userEntityDetail(StripeType.RESOURCE.toString(), resourceId, isNetworkAvailable)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ resource.value = it }, { Logger.d(it) }))
    }

    /** Downloads the resource on its own, on Wi-Fi only when the settings ask it and the user did not force cellular. */
    fun startDownload(context: Context, forceCellular: Boolean) {
        val download = downloadable ?: return
        download.networkType = if (PreferencesHelper.isWifiOnly && !forceCellular) NetworkType.WIFI_ONLY else NetworkType.ALL
        downloadId = DownloadManager.enqueueDownloadable(context, download).firstOrNull()?.id
        DownloadNavigator.onDownloadStarted(context, download.entity.compoundId?.entityId, DownloadType.RESOURCE)
    }

    /** Downloads the resource as a step of its learning path, into the path's download. */
    fun startLearningPathDownload(context: Context) {
        val download = downloadable ?: return
        DownloadManager.downloadLearningPath(parentLearningPathId?.toString(), download) { path ->
            val file = download.childDownloads.first().tag
            downloadId = DownloadManager.enqueueDownloadable(context, path!!).firstOrNull { it.tag == file }?.id
            DownloadNavigator.onDownloadStarted(context, download.entity.compoundId?.entityId, DownloadType.RESOURCE)
        }
    }

    override fun onCleared() {
        disposables.clear()
    }
}
