/*
 * Drives VideoNextActivity with a TestScheduler installed as RxJava's computation scheduler, so
 * its countdown moves only when tick advances the virtual clock. tick then idles the main looper
 * so the posted view and result updates are applied. open passes course "201", the next lecture id
 * (or null) and a title as extras, and returns the fully set-up activity. The tests read back the
 * result code and extras the activity leaves for the player.
 */
package com.galmenia.cloudacademyapp.video

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import com.qa.application.R
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The screen between two lectures: its countdown and the results it gives the player. */
@RunWith(RobolectricTestRunner::class)
class VideoNextActivityTest {
    private val clock = TestScheduler()

    /**
     * The handler is installed before any activity is built, so the countdown's timers are created
     * on the virtual clock.
     */
    @Before
    fun setUp() = RxJavaPlugins.setComputationSchedulerHandler { clock }

    /**
     * Resetting the plugins keeps the virtual clock from leaking into later tests.
     */
    @After
    fun tearDown() = RxJavaPlugins.reset()

    private fun open(nextLectureId: String?) = Robolectric.buildActivity(VideoNextActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), VideoNextActivity::class.java)
            .putExtra("extra-options-main-id", "201").putExtra("extra-options-current-child", nextLectureId)
            .putExtra("extra-options-title", "Virtual Machines Explained")).setup().get()

    private fun tick(seconds: Long) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS)
        // Advancing the clock only queues the callbacks on the main looper; idling runs them
        // before the assertions.
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun countdownShowsTheSecondsLeftThenOpensTheNextLecture() {
        val activity = open("212")
        // After 2 seconds the text shows 3 left, so the countdown starts at 5 and ends after the
        // next 3 seconds.
        tick(2)
        assertEquals("Next lecture in 3 seconds", activity.findViewById<TextView>(R.id.countdown_text).text.toString())
        tick(3)
        assertTrue(activity.isFinishing)
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("201", result.getStringExtra("extra-result-course-id"))
        assertEquals("212", result.getStringExtra("extra-result-lecture-id"))
    }

    @Test
    fun rewatchAndCloseReturnTheirResults() {
        val rewatch = open("212")
        // Rewatch leaves RESULT_OK with the rewatch flag and no lecture to open.
        rewatch.findViewById<View>(R.id.rewatch_text).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(rewatch).resultCode)
        assertTrue(shadowOf(rewatch).resultIntent.getBooleanExtra("extra-rewatch", false))

        // With no next lecture id, close is expected to return RESULT_CANCELED with flags both to
        // close the player and to mark the course finished.
        val close = open(null)
        close.findViewById<View>(R.id.close_button).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(close).resultCode)
        assertTrue(shadowOf(close).resultIntent.getBooleanExtra("extra-result-close-player", false))
        assertTrue(shadowOf(close).resultIntent.getBooleanExtra("extra-result-finished-course", false))
    }
}
