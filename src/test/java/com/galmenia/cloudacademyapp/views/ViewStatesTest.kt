/*
 * Builds the app's ProgressButton and DownloadButtonProgress in a context themed with AppTheme and
 * drives their state calls directly. Loading disables the button and shows the loading text, and a
 * repeated showLoading must not lose the "Continue" that hideLoading restores. Download progress
 * is capped at 100, kept through a pause, zeroed by showIdle and set to 100 by showCompleted.
 */
package com.galmenia.cloudacademyapp.views

import android.view.ContextThemeWrapper
import com.qa.application.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewStatesTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    @Test
    fun progressButtonTakesNoTapsWhileLoadingAndComesBackAsItWas() {
        val button = ProgressButton(context).apply { text = "Continue"; setLoadingText("Signing in") }
        button.showLoading()
        assertFalse(button.isEnabled)
        assertEquals("Signing in", button.text.toString())
        // A second showLoading while already loading must not overwrite the saved "Continue" with
        // the loading text.
        button.showLoading()
        button.hideLoading()
        assertTrue(button.isEnabled)
        assertEquals("Continue", button.text.toString())
    }

    @Test
    fun downloadButtonKeepsProgressUntilItIsResetOrFinished() {
        val button = DownloadButtonProgress(context)
        assertEquals(DownloadButtonProgress.State.IDLE, button.currState)
        button.showDownloading()
        // 140 is stored as 100, the cap.
        button.setCurrentProgress(140)
        assertEquals(100, button.currentProgress)
        button.setCurrentProgress(40)
        button.showPaused()
        assertEquals(DownloadButtonProgress.State.PAUSED, button.currState)
        assertEquals(40, button.currentProgress)
        // showIdle drops the kept progress of 40 back to 0.
        button.showIdle()
        assertEquals(0, button.currentProgress)
        button.showCompleted()
        assertEquals(DownloadButtonProgress.State.FINISHED, button.currState)
        assertEquals(100, button.currentProgress)
    }
}
