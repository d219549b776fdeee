/*
 * Stand-in for SoLoader (React Native's native-library loader). This build has no native
 * libraries to load, so init only records that it ran.
 */
package com.facebook.soloader

import android.content.Context

object SoLoader {
    @JvmStatic
    var isInitialized = false
        private set

    @JvmStatic
    fun init(context: Context, nativeExopackage: Boolean) {
        isInitialized = true
    }
}
