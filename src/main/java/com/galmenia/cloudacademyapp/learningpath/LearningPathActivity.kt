package com.galmenia.cloudacademyapp.learningpath

import adapters.EntityPagerAdapter
import android.content.Context
import android.content.Intent
import android.view.Menu
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.galmenia.cloudacademyapp.activities.EntityViewPagerActivity
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.qa.application.R
import io.reactivex.android.schedulers.AndroidSchedulers
import learningpath.ui.LearningPathDetailFragment
import navigation.EntityOpener
import navigation.ExtraKeys
import presenter.EntityPresenter

/** A learning path's screen: its header, its steps, and the download of the steps it can download. */
class LearningPathActivity : EntityViewPagerActivity() {
    override val stripeType = StripeType.LEARNING_PATH

    override fun createPresenter(): EntityPresenter =
        ViewModelProvider(this, LearningPathPresenter.Factory(application, entityId!!)).get(LearningPathPresenter::class.java)

    override fun createAdapter(fm: FragmentManager, context: Context) =
        EntityPagerAdapter(fm, listOf(context.getString(R.string.curriculum) to { LearningPathDetailFragment() }))

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.entity_detail, menu)
        return true
    }

    override fun redirectToEntity(entity: Entity) = openEntity(entity)

    /** A path with no current step yet is started on the platform first, which then names the step to open. */
    override fun openEntity(entity: Entity) {
        if (entity.session?.currentStep != null) return super.openEntity(entity)
        presenter?.disposables?.add(NetworkService.instance.startLearningPath(entityId!!)
            .flatMap { NetworkService.instance.userEntityDetail(stripeType.toString(), entityId!!, true) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ super.openEntity(it) }, { showSnackbar(it.localizedMessage ?: getString(R.string.generic_error)) }))
    }

    /** A step made progress: start or resume follows the path's progress. */
    fun onLearningPathChanged(learningPath: Entity) = bindHeader(learningPath)

    /** Back from a step: the step and the path show the progress made and the path's current step. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == EntityOpener.REQUEST_CODE) presenter?.loadEntity(CompoundID(entityId!!, stripeType.toString()), true)
        (data?.getSerializableExtra(ExtraKeys.getCompoundIdKey()) as? CompoundID)?.let { (presenter as? LearningPathPresenter)?.loadStep(it) }
    }
}
