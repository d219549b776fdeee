/*
 * Tests two services of BaseActivity through a minimal subclass: the offline banner driven by
 * connectivity callbacks, and keyboard-visibility reports taken from the window's layout. The
 * network test calls onLost and onAvailable directly on the callbacks already registered with the
 * ConnectivityManager shadow rather than changing a real network. The keyboard test fakes an open
 * keyboard by laying out the decor view taller than its visible frame and then dispatching a
 * global layout pass, which the listener measures.
 */
package com.galmenia.cloudacademyapp.activities.base

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import com.qa.application.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    /** A screen on BaseActivity that watches the network, as the menu screens do. */
    class OfflineAwareActivity : BaseActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is applied before super.onCreate so it is in place when the base activity
            // and its views are created.
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this))
            // The banner the tests read is expected only after this call, so it follows
            // setContentView.
            handleNetworkConnectivity()
        }
    }

    @Test
    fun offlineBannerShowsWhileTheNetworkIsLost() {
        val activity = Robolectric.buildActivity(OfflineAwareActivity::class.java).setup().get()
        // Starting GONE shows the banner is hidden while the network counts as available.
        val banner = activity.offlineBannerView!!
        assertEquals(View.GONE, banner.visibility)

        // The application registered NetworkMonitor with its connectivity service.
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = ShadowNetwork.newInstance(1)
        // Clearing the shadow's networks first means a query of the current network agrees with
        // the onLost callback that follows.
        connectivity.clearAllNetworks()
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        shadowOf(getMainLooper()).idle()
        assertEquals(View.VISIBLE, banner.visibility)

        // onAvailable on the same network must hide the banner again once the looper has run.
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        shadowOf(getMainLooper()).idle()
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun aKeyboardOpenedForAFocusedFieldIsReported() {
        val activity = Robolectric.buildActivity(OfflineAwareActivity::class.java).setup().get()
        // Each visibility change appends a value, so the last entry is the most recent report.
        val reports = mutableListOf<Boolean>()
        activity.setKeyboardVisibilityListener(object : BaseActivity.OnKeyboardVisibilityListener {
            override fun onVisibilityChanged(visible: Boolean) { reports += visible }
        })
        val field = EditText(activity).also { activity.findViewById<ViewGroup>(android.R.id.content).addView(it) }
        // The field is focused, as when a keyboard would open for it; the looper is drained so
        // focus settles before the fake layout.
        field.requestFocus()
        shadowOf(getMainLooper()).idle()

        // The keyboard then covers 300dp of the panned window: the next layout sees the visible frame that much shorter than the root.
        val root = activity.window.decorView
        val frame = Rect().also { root.getWindowVisibleDisplayFrame(it) }
        // Worked example: at a density of 2.0, 300dp is 600 px, so the root is laid out 600 px
        // taller than the visible frame.
        root.layout(0, 0, root.width, frame.height() + (300 * root.resources.displayMetrics.density).toInt())
        root.viewTreeObserver.dispatchOnGlobalLayout()
        // lastOrNull is null when nothing was reported, so the assertion fails unless the listener
        // reported true.
        assertEquals(true, reports.lastOrNull())
    }
}
