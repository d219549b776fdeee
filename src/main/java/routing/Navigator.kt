package routing

import android.app.Activity
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import navigation.EntityOpener

/** Opens the screen of the content a route names. */
object Navigator {
    @JvmStatic
    fun navigate(route: EntityRoute, activity: Activity) =
        EntityOpener(activity, null).open(Entity(compoundId = CompoundID(route.slug, route.type.extendedName)))
}
