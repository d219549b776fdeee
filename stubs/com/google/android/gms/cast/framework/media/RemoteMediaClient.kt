/* Stand-in for the Cast framework's remote media client (see CastContext.kt): always idle. */
package com.google.android.gms.cast.framework.media

class RemoteMediaClient {
    private var activeTrackIds = LongArray(0)

    fun setActiveMediaTracks(trackIds: LongArray) {
        activeTrackIds = trackIds
    }

    /** 1: idle. */
    fun getPlayerState() = 1
}
