/*
 * Stand-in for ExoPlayer's Cast extension (extension-cast), which no registry here serves: a plain
 * player that never has a Cast session, so the app always plays locally. Only what the app calls.
 */
package com.google.android.exoplayer2.ext.cast

import android.os.Looper
import com.google.android.exoplayer2.SimpleBasePlayer
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.RemoteMediaClient

/** Turns the app's media items into Cast queue items (nothing to turn here). */
interface MediaItemConverter

/** Told when a Cast session starts or ends. */
interface SessionAvailabilityListener {
    fun onCastSessionAvailable()
    fun onCastSessionUnavailable()
}

class CastPlayer(
    @Suppress("UNUSED_PARAMETER") castContext: CastContext,
    @Suppress("UNUSED_PARAMETER") converter: MediaItemConverter
) : SimpleBasePlayer(Looper.getMainLooper()) {

    private val remoteMediaClient = RemoteMediaClient()
    private var sessionAvailabilityListener: SessionAvailabilityListener? = null

    override fun getState(): State = State.Builder().build()

    fun setSessionAvailabilityListener(listener: SessionAvailabilityListener?) {
        sessionAvailabilityListener = listener
    }

    fun isCastSessionAvailable() = false
}
