package videoplayer

import android.view.View

/** What the video player view tells its screen. */
interface ExtendedVideoInterface {
    fun onNextClick(view: View)
    fun onProgressUpdate(positionMs: Long)
    fun onVideoStarted()
    fun onVideoEnded()
    fun onPlay()
    fun onPause()
    fun onCastConnected()
    fun onMinuteWatched()
}
