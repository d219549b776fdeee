package com.galmenia.cloudacademyapp.application

import com.facebook.react.ReactInstanceManager
import session.SessionTracker

/**
 * The services the application builds once and the screens share.
 */
class AppComponent(val reactInstanceManager: ReactInstanceManager) {
    val sessionManager: SessionTracker get() = SessionTracker.getInstance()
}
