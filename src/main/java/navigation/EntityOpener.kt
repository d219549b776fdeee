package navigation

import android.app.Activity
import android.content.Intent
import app.ixrarex.ResourceActivity
import com.galmenia.cloudacademyapp.activities.QuizModeActivity
import com.galmenia.cloudacademyapp.activities.ExamLandingActivity
import com.galmenia.cloudacademyapp.course.CourseActivity
import com.galmenia.cloudacademyapp.learningpath.LearningPathActivity
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.video.VideoPlayerActivity
import logging.Logger

/**
 * Opens the screen of an entity (a quiz opens on its mode choice, a lecture in the player of its [course]). Inside [learningPath]
 * the screen carries the path's id and is started for a result, so the path can reload the step (and itself) when the user comes back.
 */
class EntityOpener(private val activity: Activity, private val learningPath: Entity?) {

    fun open(entity: Entity, course: CompoundID? = null) {
        val screen = when (entity.entityTypeEnum()) {
            StripeType.LEARNING_PATH -> LearningPathActivity::class.java
            StripeType.COURSE -> CourseActivity::class.java
            StripeType.RESOURCE -> ResourceActivity::class.java
            // The quiz carries the path's id ("LP_ID", -1 for none) to its result.
            StripeType.QUIZ -> return start(entity, QuizModeActivity.newIntent(activity,
                entity.compoundId?.entityId, entity.title, entity.permission?.canAccess == true)
                .putExtra("LP_ID", learningPath?.compoundId?.entityId?.toIntOrNull() ?: -1))
            StripeType.EXAM -> return activity.startActivity(ExamLandingActivity.newIntent(activity, entity.compoundId?.entityId, entity.title))
            // As the course screen opens a lecture (CourseActivity.openLecture).
            StripeType.LECTURE -> return start(entity, Intent(activity, VideoPlayerActivity::class.java)
                .putExtra("extra-parent-id", course?.entityId).putExtra("extra-child-id", entity.compoundId?.entityId)
                .putExtra("entity-type", StripeType.COURSE.toString()).putExtra("lp_id", learningPath?.compoundId?.entityId))
            else -> return
        }
        val intent = Intent(activity, screen)
            .putExtra("entity_id", entity.compoundId?.entityId)
            .putExtra("entity_title", entity.title)
            .putExtra("lp_id", learningPath?.compoundId?.entityId)
        start(entity, intent)
    }

    /** A step of a path opens as the path's current step on the platform. */
    private fun start(entity: Entity, intent: Intent) {
        val lpId = learningPath?.compoundId?.entityId ?: return activity.startActivity(intent)
        NetworkService.instance.openLearningPathSession(lpId, entity.compoundId?.entityId!!)
            .subscribe({ }, { Logger.e(it) })
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    companion object {
        const val REQUEST_CODE = 310
    }
}
