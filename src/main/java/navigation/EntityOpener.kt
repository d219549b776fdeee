package navigation

import android.app.Activity
import android.content.Intent
import app.ixrarex.ResourceActivity
import com.galmenia.cloudacademyapp.activities.QuizModeActivity
import com.galmenia.cloudacademyapp.course.CourseActivity
import com.galmenia.cloudacademyapp.learningpath.LearningPathActivity
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.response.v3.Entity

/**
 * Opens the screen of an entity (a quiz opens on its mode choice). Inside [learningPath] the screen carries the path's id and is
 * started for a result, so the path can reload the step when the user comes back.
 */
class EntityOpener(private val activity: Activity, private val learningPath: Entity?) {

    fun open(entity: Entity) {
        val screen = when (entity.entityTypeEnum()) {
            StripeType.LEARNING_PATH -> LearningPathActivity::class.java
            StripeType.COURSE -> CourseActivity::class.java
            StripeType.RESOURCE -> ResourceActivity::class.java
            StripeType.QUIZ -> return activity.startActivity(QuizModeActivity.newIntent(activity,
                entity.compoundId?.entityId, entity.title, entity.permission?.canAccess == true))
            else -> return
        }
        val intent = Intent(activity, screen)
            .putExtra("entity_id", entity.compoundId?.entityId)
            .putExtra("entity_title", entity.title)
            .putExtra("lp_id", learningPath?.compoundId?.entityId)
        if (learningPath != null) activity.startActivityForResult(intent, REQUEST_CODE) else activity.startActivity(intent)
    }

    companion object {
        const val REQUEST_CODE = 310
    }
}
