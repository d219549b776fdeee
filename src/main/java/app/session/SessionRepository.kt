package app.session

import android.content.Context
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.Session
import io.reactivex.Observable

/** Reports what was done in a content session (a lecture watched, for one) to the platform. */
class SessionRepository(@Suppress("UNUSED_PARAMETER") context: Context) {

    fun postSession(entityType: String, entityId: Int, activityParams: Map<String, Any>): Observable<Session> =
        NetworkService.instance.getCloudaAPI { it.postSession(entityType, entityId, activityParams) }
            .compose(NetworkService.instance.applySchedulersOnBackgroundThread())
}
