/*
 * Stand-in for Google Play services' Cast framework (play-services-cast-framework): there are no
 * Cast devices here, so the shared context never has a session. Only what the app calls.
 */
package com.google.android.gms.cast.framework

import android.content.Context
import androidx.mediarouter.app.MediaRouteButton

class CastContext private constructor() {
    companion object {
        private val shared = CastContext()

        @JvmStatic
        fun getSharedInstance(@Suppress("UNUSED_PARAMETER") context: Context) = shared
    }
}

object CastButtonFactory {
    /** No routes to offer: the button stays as it is. */
    @JvmStatic
    fun setUpMediaRouteButton(@Suppress("UNUSED_PARAMETER") context: Context, @Suppress("UNUSED_PARAMETER") button: MediaRouteButton) = Unit
}
