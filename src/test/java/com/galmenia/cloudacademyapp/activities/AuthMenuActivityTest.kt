/*
 * Checks that the Downloads tab of the signed-in menu badges a course download held back by
 * Wi-Fi-only on cellular, and drops the badge once Wi-Fi lets it finish. badgeIcon digs the
 * badge's image out of the bottom bar and reports which drawable resource it was created from, or
 * null when it has none.
 */
package com.galmenia.cloudacademyapp.activities

import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.download.DownloadManager
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.qa.application.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.LearningApiRule
import testing.setNetwork
import testing.waitUntil

/** The signed-in menu: its Downloads tab carries the state of the downloads as a badge. */
@RunWith(RobolectricTestRunner::class)
class AuthMenuActivityTest {

    @get:Rule val api = LearningApiRule()

    private fun badgeIcon(activity: AuthMenuActivity): Int? {
        // The bottom bar's first child holds the item views. Item 3 is the Downloads tab, whose
        // badge view is tagged download_view.
        val items = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).getChildAt(0) as ViewGroup
        val badge = (items.getChildAt(3) as ViewGroup).findViewWithTag<View>("download_view")
        // No drawable means no badge is showing.
        val drawable = badge.findViewById<ImageView>(R.id.badge_progress_bar).drawable ?: return null
        // Robolectric records the resource id a drawable was created from, so it can be compared
        // with R.drawable ids.
        return shadowOf(drawable).createdFromResId
    }

    @Test
    fun theDownloadsBadgeShowsADownloadWaitingForWifiUntilItIsDone() {
        NetworkService.instance.clearDownloadsCache()
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
        PreferencesHelper.isWifiOnly = true
        setNetwork(ConnectivityManager.TYPE_MOBILE)
        DownloadManager.downloadCourse(RuntimeEnvironment.getApplication(), Entity(compoundId = CompoundID("201", "course")), false, null, null).subscribe()
        waitUntil { NetworkService.instance.getDownloadables().blockingFirst().isNotEmpty() }

        val activity = Robolectric.buildActivity(AuthMenuActivity::class.java).setup().get()
        // The held download shows the Wi-Fi issue icon.
        waitUntil { badgeIcon(activity) == R.drawable.ic_wi_fi_issue }

        setNetwork(ConnectivityManager.TYPE_WIFI)
        // On Wi-Fi the download runs to its end and the badge icon goes away, while the menu stays
        // on its Dashboard page.
        waitUntil { badgeIcon(activity) == null }
        assertEquals("Dashboard", activity.title)
    }
}
