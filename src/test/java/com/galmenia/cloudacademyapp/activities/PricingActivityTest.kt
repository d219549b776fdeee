/*
 * Builds the paywall from PricingActivity.createIntent and checks that its tab row depends on
 * PreferencesHelper.token. With no token the row is visible with Pricing and Log in tabs, and
 * selecting Log in moves the pager to page 1, whose NavHostFragment starts at the login email
 * step. Any token makes the row INVISIBLE rather than GONE. paywall builds a new activity on every
 * call, so the token set near the end affects only the second instance.
 */
package com.galmenia.cloudacademyapp.activities

import android.os.Looper.getMainLooper
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.views.CustomViewPager
import com.google.android.material.tabs.TabLayout
import com.qa.application.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PricingActivityTest {

    private fun paywall() = Robolectric.buildActivity(
        PricingActivity::class.java, PricingActivity.createIntent(RuntimeEnvironment.getApplication(), false)
    ).setup().get()

    @Test
    fun paywallShowsItsPricingAndLoginTabsToAnAnonymousUserOnly() {
        PreferencesHelper.token = null
        val activity = paywall()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(View.VISIBLE, tabs.visibility)
        assertEquals(listOf("Pricing", "Log in"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        tabs.getTabAt(1)!!.select()
        // Draining the main looper lets the tab selection reach the pager before its current item
        // is read.
        shadowOf(getMainLooper()).idle()
        assertEquals(1, activity.findViewById<CustomViewPager>(R.id.activity_pricing_content).currentItem)
        // single fails unless exactly one NavHostFragment is attached, so a second login host
        // would break the test.
        val login = activity.supportFragmentManager.fragments.filterIsInstance<NavHostFragment>().single()
        assertEquals(R.id.loginEmailFragment, login.navController.currentDestination?.id)

        PreferencesHelper.token = "signed-in"
        assertEquals(View.INVISIBLE, paywall().findViewById<TabLayout>(R.id.tabs).visibility)
    }
}
