/*
 * Builds a CAExtendedVideoPlayer with no media and records every progress update through a stub
 * ExtendedVideoInterface whose other callbacks do nothing. Seeking back from the start must report
 * a single position of 0 rather than a negative one. The custom duration label shows 00:00 while
 * the duration is unknown.
 */
package com.galmenia.cloudacademyapp.views.player

import android.view.View
import android.widget.TextView
import com.qa.application.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import videoplayer.ExtendedVideoInterface

/** The player view's own rules, before any video is known. */
@RunWith(RobolectricTestRunner::class)
class CAExtendedVideoPlayerTest {

    @Test
    fun rewindStopsAtTheStartAndRemainingTimeOfAnUnknownDurationIsZero() {
        val player = CAExtendedVideoPlayer(RuntimeEnvironment.getApplication())
        val positions = mutableListOf<Long>()
        player.extendedVideoInterface = object : ExtendedVideoInterface {
            // Only progress updates are recorded; the test asserts the full list, so any extra
            // update would fail it.
            override fun onProgressUpdate(positionMs: Long) { positions.add(positionMs) }
            override fun onNextClick(view: View) {}
            override fun onVideoStarted() {}
            override fun onVideoEnded() {}
            override fun onPlay() {}
            override fun onPause() {}
            override fun onCastConnected() {}
            override fun onMinuteWatched() {}
        }

        // controlDispatcher is expected to exist right after construction, before any media is
        // set.
        player.controlDispatcher!!.seekBack()
        assertEquals(listOf(0L), positions)
        assertEquals("00:00", player.findViewById<TextView>(R.id.exo_duration_custom).text.toString())
    }
}
