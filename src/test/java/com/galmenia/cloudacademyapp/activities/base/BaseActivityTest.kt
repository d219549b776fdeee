package com.galmenia.cloudacademyapp.activities.base

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.view.View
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
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this))
            handleNetworkConnectivity()
        }
    }

    @Test
    fun offlineBannerShowsWhileTheNetworkIsLost() {
        val activity = Robolectric.buildActivity(OfflineAwareActivity::class.java).setup().get()
        val banner = activity.offlineBannerView!!
        assertEquals(View.GONE, banner.visibility)

        // The application registered NetworkMonitor with its connectivity service.
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = ShadowNetwork.newInstance(1)
        connectivity.clearAllNetworks()
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        shadowOf(getMainLooper()).idle()
        assertEquals(View.VISIBLE, banner.visibility)

        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        shadowOf(getMainLooper()).idle()
        assertEquals(View.GONE, banner.visibility)
    }
}
