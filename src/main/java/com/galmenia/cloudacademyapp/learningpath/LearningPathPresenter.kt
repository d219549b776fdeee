/*
 * Loads a learning path's steps for its screen and starts downloads for them. loadStep reloads one
 * step from the platform into stepEntityLiveData, and downloadEntityWithChildren starts one course
 * download per suitable step, filed under the path's id. Both add their subscriptions to the
 * inherited disposables and report failures through errorLiveData.
 */
package com.galmenia.cloudacademyapp.learningpath

import android.app.Application
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.download.DownloadManager
import com.galmenia.cloudacademyapp.downloads.model.base.Downloadable
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import io.reactivex.android.schedulers.AndroidSchedulers
import presenter.EntityPresenter

/** The presenter of a learning path's screen; its steps are downloaded into the path's download. */
class LearningPathPresenter(app: Application, entityId: String) : EntityPresenter(app, entityId, StripeType.LEARNING_PATH) {
    /**
     * Holds the step reloaded most recently; it is exposed read-only through stepEntityLiveData().
     */
    private val stepEntityLiveData = MutableLiveData<Entity>()

    fun stepEntityLiveData(): LiveData<Entity> = stepEntityLiveData

    /** Loads a step again from the platform, for the progress made on it. */
    fun loadStep(id: CompoundID) {
        // Both parts of the id are asserted non-null, so an id with no type or entity id throws
        // before any request is made.
        disposables.add(NetworkService.instance.userEntityDetail(id.entityType!!, id.entityId!!, true)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ stepEntityLiveData.value = it }, { errorLiveData.value = it }))
    }

    /**
     * Skips null steps and steps whose isSuitableForDownload is false or null. Each remaining step
     * gets its own downloadCourse call with the path's own id as parent, not parentEntityId, so
     * one failing step posts its error without stopping the others. postValue is used because the
     * subscription is not moved to the main thread, and the callback runs only for a non-null
     * downloadable.
     */
    override fun downloadEntityWithChildren(entity: Entity, parentEntityId: String?, context: Context, forceCellularDownload: Boolean, callback: ((d: Downloadable) -> Unit)?) {
        entity.steps.orEmpty().filterNotNull().filter { it.isSuitableForDownload == true }.forEach { step ->
            disposables.add(DownloadManager.downloadCourse(context, step, forceCellularDownload, entity.compoundId?.entityId) { it?.let { d -> callback?.invoke(d) } }
                .subscribe({ }, { errorLiveData.postValue(it) }))
        }
    }

    /**
     * The cast is unchecked: create returns a LearningPathPresenter whatever class is asked for,
     * so this factory fits only a request for LearningPathPresenter, as
     * LearningPathActivity.createPresenter makes.
     */
    @Suppress("UNCHECKED_CAST")
    class Factory(private val app: Application, private val entityId: String) : ViewModelProvider.AndroidViewModelFactory(app) {
        override fun <T : ViewModel> create(modelClass: Class<T>): T = LearningPathPresenter(app, entityId) as T
    }
}
