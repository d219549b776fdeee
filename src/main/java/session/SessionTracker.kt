package session

import android.app.Activity
import android.content.Context
import app.core.common.analytics.Analytics
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper

/**
 * The user's session: the tokens, the signed-in user and the web session the JavaScript screens
 * share. The application component hands it out as its sessionManager.
 */
class SessionTracker private constructor() {

    /** At start: a web session left without a signed-in user is dropped. */
    fun initialize() {
        if (PreferencesHelper.isUserAnonymous) PreferencesHelper.resetCAUserSession()
    }

    /** Records the session's start from the launcher. */
    fun register(activity: Activity) {
        Analytics.logScreen(activity, if (PreferencesHelper.isUserAnonymous) "session_start_anonymous" else "session_start")
    }

    /** Signs the user out of this device: tokens, user and web session are forgotten. */
    @Suppress("UNUSED_PARAMETER")
    fun reset(context: Context) {
        PreferencesHelper.token = null
        PreferencesHelper.refreshToken = null
        PreferencesHelper.setUserData(null)
        PreferencesHelper.resetCAUserSession()
    }

    companion object {
        private val instance = SessionTracker()

        fun getInstance() = instance
    }
}
