package com.galmenia.cloudacademyapp.util

import android.os.Build

/** The User-Agent the app sends: app, Android release and device, e.g. "QA-Android/1 (Android 15; Pixel)". */
object UserAgentProvider {
    @JvmStatic
    fun getUserAgent(): String = "QA-Android/1 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
}
