/*
 * Places CAWidgetProvider widgets through Robolectric's AppWidgetManager shadow and reads their
 * rendered views by id. setUp initialises NetworkService and clears its cache and token, so each
 * test starts signed out. The tests cover the "Continue studying" content for a signed-in user
 * with a started quiz, the sign-in prompt when signed out, and the unpinned preference and single
 * tracking event after a delete broadcast.
 */
package com.galmenia.cloudacademyapp.widget

import org.junit.Rule
import testing.LearningApiRule
import android.appwidget.AppWidgetManager
import android.content.Intent
import com.galmenia.cloudacademyapp.preferences.Preferences
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowLog
import android.os.Looper.getMainLooper
import android.widget.TextView
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionCreationRequest
import com.qa.application.R
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home-screen widget as the launcher places it, against the learning API replacement. */
@RunWith(RobolectricTestRunner::class)
class CAWidgetProviderTest {
    @get:Rule val api = LearningApiRule()
    private val service = NetworkService.instance
    /**
     * The shadow creates widgets for a provider and hands back each widget's rendered view.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))

    @Before
    fun setUp() {
        service.init(RuntimeEnvironment.getApplication())
        service.cancelAllCache(cancelToken = true)
    }

    private fun text(widgetId: Int, id: Int) = widgets.getViewFor(widgetId).findViewById<TextView>(id).text.toString()

    @Test
    fun everyPlacedWidgetShowsWhatTheUserIsStudying() {
        service.login("pro@example.com", "pro-secret-1").blockingFirst()
        // The session on quiz config 301 is what both widgets are expected to show as "Compute
        // Quiz".
        service.createSession("study", SessionCreationRequest(quizConfigId = 301)).blockingFirst()
        // Each widget's request stays pending until both widgets have asked.
        val io = TestScheduler()
        // The handler is installed after the blocking login and session calls, so only the
        // widgets' own requests are held on the virtual scheduler.
        RxJavaPlugins.setIoSchedulerHandler { io }

        // Creating two widgets triggers the provider's update for both ids before any io work has
        // run.
        val ids = widgets.createWidgets(CAWidgetProvider::class.java, R.layout.widget_content, 2)
        // All held requests run together, then the main looper applies their results to the
        // widgets.
        io.triggerActions()
        shadowOf(getMainLooper()).idle()

        for (id in ids) {
            assertEquals("Continue studying", text(id, R.id.widget_header))
            assertEquals("Compute Quiz", text(id, R.id.widget_title))
        }
    }

    @Test
    fun aDeletedWidgetIsNoLongerPinnedAndItsAddIsTrackedOnce() {
        val app = RuntimeEnvironment.getApplication()
        val id = widgets.createWidget(CAWidgetProvider::class.java, R.layout.widget_content)
        // The host's broadcast when the user removes the widget.
        CAWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        shadowOf(getMainLooper()).idle()

        assertFalse(Preferences.isWidgetPinned(app))
        // ShadowLog keeps every log line; exactly one "event widget/added" entry shows the add was
        // tracked once.
        assertEquals(1, ShadowLog.getLogs().count { it.msg.startsWith("event widget/added") })
    }

    @Test
    fun aSignedOutUserIsAskedToSignIn() {
        val id = widgets.createWidget(CAWidgetProvider::class.java, R.layout.widget_content)
        // No sign-in happens here, so the provider renders its anonymous content.
        shadowOf(getMainLooper()).idle()

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.widget_anonymous_title), text(id, R.id.widget_title))
    }
}
