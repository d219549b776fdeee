package resourcemodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galmenia.cloudacademyapp.networking.NetworkService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import logging.Logger

/**
 * The address of a resource's file, which the platform gives for the resource's [handle] when the
 * user may open it; a resource [withoutFile] asks nothing.
 */
class ResourceViewModel(application: Application, handle: String, withoutFile: Boolean) : AndroidViewModel(application) {
    private val url = MutableLiveData<String>()
    val resourceUrl: LiveData<String> get() = url

    private val request: Disposable? = if (withoutFile) null else NetworkService.getInstance().resourcePermission(handle)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ permission -> permission.url?.takeIf { permission.canAccess }?.let { url.value = it } }, { Logger.d(it) })

    override fun onCleared() {
        request?.dispose()
    }
}

/** Builds the [ResourceViewModel] of one resource (its [entityId]). */
class ResourceRequest(
    private val application: Application,
    private val handle: String,
    val entityId: String,
    private val withoutFile: Boolean
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ResourceViewModel(application, handle, withoutFile) as T
}
