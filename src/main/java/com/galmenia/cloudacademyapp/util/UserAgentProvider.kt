package com.galmenia.cloudacademyapp.util

import android.os.Build

/** The User-Agent the app's web views send: the app, the Android release and the device. */
object UserAgentProvider {
    @JvmStatic
    fun getUserAgent(): String = "QA-Android (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
}
