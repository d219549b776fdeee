package com.galmenia.cloudacademyapp.application

import com.facebook.react.ReactInstanceManager

/**
 * The services the application builds once and the screens share.
 */
class AppComponent(val reactInstanceManager: ReactInstanceManager)
