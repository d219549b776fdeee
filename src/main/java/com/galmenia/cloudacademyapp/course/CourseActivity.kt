package com.galmenia.cloudacademyapp.course

import adapters.EntityPagerAdapter
import android.content.Context
import android.content.Intent
import android.view.Menu
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.galmenia.cloudacademyapp.activities.EntityViewPagerActivity
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.video.VideoPlayerActivity
import com.qa.application.R

/**
 * A course's screen: the entity header (start, download, feedback, bookmark) over the list of its
 * lectures. A lecture opens in the player. Extras as every entity screen: entity_id, entity_title,
 * lp_id, needsRedirect.
 */
class CourseActivity : EntityViewPagerActivity() {
    override val stripeType = StripeType.COURSE

    val courseViewModel get() = presenter as CourseViewModel

    override fun createPresenter() = ViewModelProvider(
        this,
        CourseViewModel.CourseViewModelFactory(application, "${stripeType.downloaderComponent.simpleName}_$entityId", lpId)
    ).get(CourseViewModel::class.java)

    override fun createAdapter(fm: FragmentManager, context: Context) =
        EntityPagerAdapter(fm, listOf(context.getString(R.string.curriculum) to { CourseLecturesFragment() }))

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.entity_detail, menu)
        return true
    }

    /** Start and resume play the course's current lecture. */
    override fun openEntity(entity: Entity) = openLecture(resolveStartEntity(entity))

    override fun redirectToEntity(entity: Entity) = openEntity(entity)

    fun openLecture(lecture: Entity) {
        startActivityForResult(
            Intent(this, VideoPlayerActivity::class.java)
                .putExtra("extra-parent-id", entityId)
                .putExtra("extra-child-id", lecture.compoundId?.entityId)
                .putExtra("entity-type", stripeType.toString())
                .putExtra("lp_id", lpId), REQUEST_PLAYER
        )
    }

    /** Back from the player: the course shows the progress made. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PLAYER) presenter?.loadEntity(CompoundID(entityId!!, stripeType.toString()), true)
    }

    companion object {
        const val REQUEST_PLAYER = 330
    }
}
