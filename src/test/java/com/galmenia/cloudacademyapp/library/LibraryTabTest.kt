/*
 * Drives the signed-in menu's library tab under Robolectric. Each test signs in through the shared
 * NetworkService, builds AuthMenuActivity, switches the bottom navigation to the library item and
 * reads the lists of whichever fragment is primary in the library NavHostFragment. openLibrary
 * stores that host in host, so it must run before any later page lookup; every tap that navigates
 * is followed by a main-looper idle before the new page is read. The cases cover browsing
 * categories, products and stripe items, a tab locked for a free account, and a load that fails.
 */
package com.galmenia.cloudacademyapp.library

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.galmenia.cloudacademyapp.activities.AuthMenuActivity
import com.galmenia.cloudacademyapp.learningpath.LearningPathActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.qa.application.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.LearningApiRule
import testing.texts

/** The menu's library tab against the learning API replacement. */
@RunWith(RobolectricTestRunner::class)
class LibraryTabTest {
    @get:Rule val api = LearningApiRule()
    /**
     * The singleton instance, so a token or cached data from one test would still be there in the
     * next unless setUp clears it.
     */
    private val service = NetworkService.instance
    private lateinit var host: NavHostFragment

    @Before
    fun setUp() {
        // Every test starts from an emptied cache with cancelToken set, because the singleton
        // outlives a single test.
        service.cancelAllCache(cancelToken = true)
    }

    /**
     * Blocks on login and then on me, so the menu built afterwards finds a signed-in user whose
     * profile is already loaded; me comes second, once login has stored a token.
     */
    private fun signIn(email: String, password: String) {
        service.login(email, password).blockingFirst()
        service.me().blockingFirst()
    }

    /** The signed-in menu, on its library tab. */
    private fun openLibrary(): View {
        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist on return.
        val menu = Robolectric.buildActivity(AuthMenuActivity::class.java).setup().get()
        menu.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.main_library
        // Switching tabs is posted work; without this idle the view pager would still be on its
        // first page and the assertion below would fail.
        shadowOf(getMainLooper()).idle()
        assertEquals(1, menu.getViewPager().currentItem)
        // Picks the host by its graph id rather than by position; single fails the test if no
        // host, or more than one, carries the library graph.
        host = menu.supportFragmentManager.fragments.filterIsInstance<NavHostFragment>().single { it.navController.graph.id == R.id.library_graph }
        // The primary navigation fragment is the host's current destination, so this is the
        // library's start page.
        return host.childFragmentManager.primaryNavigationFragment!!.requireView()
    }

    @Test
    fun theLibraryListsStripesACategorysProductsAndAStripesItemsWhichOpen() {
        signIn("pro@example.com", "pro-secret-1")
        val library = openLibrary()

        // A pro account sees all three top-level stripes, and the locked overlay stays gone.
        assertEquals(listOf("Featured", "Cloud courses", "Security picks"),
            library.findViewById<RecyclerView>(R.id.stripes_list).texts(R.id.stripe_title))
        assertEquals(View.GONE, library.findViewById<View>(R.id.locked_overlay).visibility)
        assertEquals(listOf("Cloud", "Security"), library.findViewById<RecyclerView>(R.id.content_list).texts(R.id.category_title))

        // Tapping the first category title, Cloud, navigates to that category's page.
        library.findViewById<RecyclerView>(R.id.content_list).getChildAt(0).findViewById<View>(R.id.category_title).performClick()
        shadowOf(getMainLooper()).idle()
        // Looked up again through host because navigation replaced the primary fragment; the
        // earlier view belongs to the previous page.
        val platform = host.childFragmentManager.primaryNavigationFragment!!.requireView()
        assertEquals(listOf("Cloud Foundations"), platform.findViewById<RecyclerView>(R.id.content_list).texts())
        // The category page shows a subset of the top-level stripes: two of the three.
        assertEquals(listOf("Featured", "Cloud courses"), platform.findViewById<RecyclerView>(R.id.stripes_list).texts(R.id.stripe_title))

        // Tapping a stripe's title opens that stripe's full list of items.
        platform.findViewById<RecyclerView>(R.id.stripes_list).getChildAt(0).findViewById<View>(R.id.stripe_title).performClick()
        shadowOf(getMainLooper()).idle()
        val items = host.childFragmentManager.primaryNavigationFragment!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("Cloud Foundations", "Virtual Machines Explained", "Storage Cheat Sheet"), items.texts())

        // A tap on the learning path opens its screen.
        items.getChildAt(0).performClick()
        // The item tap starts an activity directly, so no idle is done; Robolectric records the
        // intent instead of launching it.
        val opened = shadowOf(host.requireActivity()).nextStartedActivity
        assertEquals(LearningPathActivity::class.java.name, opened.component!!.className)
        // The entity_id extra carries the id of the tapped learning path.
        assertEquals("101", opened.getStringExtra("entity_id"))
    }

    @Test
    fun aProductShowsItsTitleItsItemsAndItsStripes() {
        signIn("pro@example.com", "pro-secret-1")
        // Clicks and then idles the looper, so the page reached by the tap is in place before the
        // next lookup.
        fun tap(row: View) = row.performClick().also { shadowOf(getMainLooper()).idle() }
        // Re-read on every call because each navigation changes the primary fragment.
        fun page() = host.childFragmentManager.primaryNavigationFragment!!.requireView()
        // Second category, Security, and then its first product.
        tap(openLibrary().findViewById<RecyclerView>(R.id.content_list).getChildAt(1).findViewById(R.id.category_title))
        tap(page().findViewById<RecyclerView>(R.id.content_list).getChildAt(0))

        assertEquals("Cloud Security", page().findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("Cloud Security", "Identity Basics"), page().findViewById<RecyclerView>(R.id.content_list).texts())
        assertEquals(listOf("Security picks"), page().findViewById<RecyclerView>(R.id.stripes_list).texts(R.id.stripe_title))
    }

    @Test
    fun theLibraryIsLockedForAUserWithoutTheLibraryAction() {
        // The free account is the one the lock applies to, going by the assertion below.
        signIn("free@example.com", "free-secret-2")
        val library = openLibrary()

        // The overlay is visible here, in contrast to the hidden overlay a pro account gets.
        assertEquals(View.VISIBLE, library.findViewById<View>(R.id.locked_overlay).visibility)
    }

    @Test
    fun aLibraryThatCannotBeLoadedShowsTheError() {
        signIn("pro@example.com", "pro-secret-1")
        // Stopped only after sign-in has succeeded, so only the library's own requests meet a dead
        // server.
        api.server.stop()
        val library = openLibrary()

        assertEquals(View.VISIBLE, library.findViewById<View>(R.id.error_layout).visibility)
        // The page shows the app's generic_error string, not a message taken from the failure.
        assertEquals(library.context.getString(R.string.generic_error), library.findViewById<TextView>(R.id.error_text).text.toString())
    }
}
