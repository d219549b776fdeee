/*
 * Robolectric tests of the dashboard tab inside AuthMenuActivity against the learning API served
 * by LearningApiRule. Before each test, cached responses and the token are dropped and the pro
 * account signs in. openMenu builds the menu and idles the main looper, and dashboard() picks out
 * its only DashboardFragment. The tests check the user header and score, the stripes and removal
 * by swipe, which tabs the platform configuration allows, and the spinner and error states.
 * firstTabsAfter starts a second server whose configuration turns downloads off and checks the
 * tabs of the first dashboard opened after a given launch sequence.
 */
package com.galmenia.cloudacademyapp.dashboard

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import adapters.StripeContentAdapter
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.galmenia.cloudacademyapp.activities.AuthMenuActivity
import com.galmenia.cloudacademyapp.activities.LoginCoordinatorActivity
import com.galmenia.cloudacademyapp.networking.ConfigRepository
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionCreationRequest
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionUploadRequest
import com.galmenia.cloudacademyapp.networking.response.ConfigurationResponse
import com.galmenia.cloudacademyapp.networking.response.NewUserResponse
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.google.android.material.tabs.TabLayout
import com.qa.application.R
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import learningapi.LearningApiServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import swipe.SwipeCallback
import testing.LearningApiRule
import testing.texts
import testing.waitUntil
import java.io.File

/** The menu's dashboard tab against the learning API replacement. */
@RunWith(RobolectricTestRunner::class)
class DashboardFragmentTest {
    /**
     * Serves the learning API; one test stops it to make the platform unreachable.
     */
    @get:Rule val api = LearningApiRule()
    private val service = NetworkService.instance

    @Before
    fun setUp() {
        // With cancelToken set, each test signs in afresh instead of reusing an earlier test's
        // session.
        service.cancelAllCache(cancelToken = true)
        service.login("pro@example.com", "pro-secret-1").blockingFirst()
    }

    /**
     * Idling after setup runs the fragments' posted work before a test reads their views.
     */
    private fun openMenu() = Robolectric.buildActivity(AuthMenuActivity::class.java).setup().get()
        .also { shadowOf(getMainLooper()).idle() }

    /**
     * single() fails the test unless exactly one DashboardFragment is attached.
     */
    private fun dashboard(menu: AuthMenuActivity) =
        menu.supportFragmentManager.fragments.filterIsInstance<DashboardFragment>().single()

    @Test
    fun theMenusDashboardShowsTheSignedInUsersScoreAndTabs() {
        // One graded session of the compute quiz with the first question right.
        val session = service.createSession("study", SessionCreationRequest(quizConfigId = 301)).blockingFirst()
        // Answers question 1 with choice 11 and uploads the session, so the score below comes from
        // one graded session.
        service.uploadSession(SessionUploadRequest(session.id, mapOf(1 to listOf(11)))).blockingFirst()

        val menu = openMenu()
        val view = dashboard(menu).requireView()
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()

        assertEquals("Paula Pro", text(R.id.user_name))
        assertEquals("Example Corp", text(R.id.company_name))
        // Score, position and rank name are read from the server after the upload, here 25, #1 and
        // beginner.
        assertEquals("25", text(R.id.dashboard_user_cloudrank))
        assertEquals("#1", text(R.id.dashboard_user_position))
        assertEquals("beginner", text(R.id.dashboard_user_rank_name))
        val tabs = view.findViewById<TabLayout>(R.id.dashboard_tab_layout)
        assertEquals(listOf("Activity", "Downloads"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.dashboard_layout).visibility)

        // The avatar leads to the menu's profile tab.
        view.findViewById<View>(R.id.user_avatar).performClick()
        // The avatar switches the menu's pager to its page at index 4.
        assertEquals(4, menu.getViewPager().currentItem)
    }

    /**
     * A study session puts a continue-studying stripe first; its item, swiped away, must leave the
     * stripe on the server too.
     */
    @Test
    fun aStripesItemsAreListedAndASwipedOneLeavesTheStripeOnTheServer() {
        service.createSession("study", SessionCreationRequest(quizConfigId = 301)).blockingFirst()
        val menu = openMenu()
        // Stripes and their item lists are pages of a NavHostFragment nested in the dashboard.
        val host = dashboard(menu).childFragmentManager.fragments.filterIsInstance<NavHostFragment>().single()
        // Re-read on each call, because navigating replaces the primary fragment and its view.
        fun page() = host.childFragmentManager.primaryNavigationFragment!!.requireView()
        val stripes = page() as RecyclerView
        assertEquals("Continue studying", stripes.texts(R.id.stripe_title).first())

        // Clicking a stripe's title navigates to the list of its items.
        stripes.getChildAt(0).findViewById<View>(R.id.stripe_title).performClick()
        shadowOf(getMainLooper()).idle()
        val list = page().findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("Compute Quiz"), list.texts())
        val adapter = list.adapter as StripeContentAdapter
        // Swiping left through SwipeCallback removes the item the way a user's swipe would.
        SwipeCallback(adapter, false, false, true, list.context)
            .onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        assertEquals(0, adapter.itemCount)

        // Back on the dashboard the stripe, now empty on the server, is gone.
        menu.onBackPressed()
        shadowOf(getMainLooper()).idle()
        // After going back the dashboard reloads, and the emptied stripe is no longer listed,
        // leaving Featured first.
        assertEquals("Featured", (page() as RecyclerView).texts(R.id.stripe_title).first())
    }

    /** The first dashboard's tabs, on a platform whose configuration turns downloads off, after [launch]. */
    private fun firstTabsAfter(launch: () -> Unit): List<String> {
        // Reads the default server data as a JSON tree and turns off the downloads feature in its
        // configuration.
        val data = ObjectMapper().readTree(LearningApiServer.defaultDataFile()) as ObjectNode
        (data["configuration"]["features"] as ObjectNode).put("downloads", false)
        // The changed data goes to a temporary file deleted on exit, and a second server serves
        // it.
        val server = LearningApiServer(File.createTempFile("learning-api", ".json").apply { deleteOnExit(); writeText(data.toString()) })
        // Points the service at the second server for the rest of this helper's work.
        service.baseUrl = server.start()
        try {
            launch()
            // Off the test's thread, as on a device: what is fetched from now on answers later.
            RxJavaPlugins.setIoSchedulerHandler(null)
            RxAndroidPlugins.setMainThreadSchedulerHandler(null)
            val tabs = dashboard(openMenu()).requireView().findViewById<TabLayout>(R.id.dashboard_tab_layout)
            // Waits for the first tabs to appear, since the fetches now answer on other threads.
            waitUntil { tabs.tabCount > 0 }
            return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        } finally {
            // Stops the second server even when launch or the wait fails.
            server.stop()
        }
    }

    @Test
    fun theFirstDashboardUsesTheConfigurationTheLaunchRead() {
        // Only Activity is left, so the dashboard used the downloads-off configuration fetched
        // during launch.
        assertEquals(listOf("Activity"), firstTabsAfter {
            service.login("pro@example.com", "pro-secret-1").blockingFirst()
            // As the launch reads them (AuthHelper): the configuration, then the user.
            service.configuration().blockingFirst()
            service.me().blockingFirst()
        })
    }

    @Test
    fun theFirstDashboardAfterSigningInUsesTheConfigurationTheSignedOutLaunchRead() {
        assertEquals(listOf("Activity"), firstTabsAfter {
            // A new install: signed out, the default configuration at hand.
            service.cancelAllCache(cancelToken = true)
            // A new install starts from a default configuration.
            ConfigRepository.current = ConfigurationResponse()
            // Building the sign-in activity while signed out stands for the launch; the single
            // Activity tab then shows that the configuration fetched here, with downloads off,
            // reached the dashboard after signing in.
            Robolectric.buildActivity(LoginCoordinatorActivity::class.java).setup()
            service.login("pro@example.com", "pro-secret-1").blockingFirst()
            service.me().blockingFirst()
        })
    }

    /**
     * With the server stopped and nothing cached, the dashboard must still stop its spinner and
     * show its layout.
     */
    @Test
    fun anUnreachablePlatformWithNothingCachedEndsTheSpinner() {
        PreferencesHelper.setUserData(NewUserResponse(firstName = "Paula")) // of an earlier session, for the profile
        // Every fetch from here on fails.
        api.server.stop()
        val view = dashboard(openMenu()).requireView()

        assertEquals(View.GONE, view.findViewById<View>(R.id.dashboard_progress).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.dashboard_layout).visibility)
    }

    /**
     * A null tab list must show the generic error message in place of the layout and the spinner.
     */
    @Test
    fun aNullTabListShowsTheError() {
        val fragment = dashboard(openMenu())
        // The fragment's own view model instance is fetched, and its filteredTabs is cast to
        // MutableLiveData so the test can push null into it.
        @Suppress("UNCHECKED_CAST")
        (ViewModelProvider(fragment).get(DashboardViewModel::class.java).filteredTabs as MutableLiveData<List<String>?>).value = null
        val view = fragment.requireView()

        // The message is visible while both the layout and the spinner are gone.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(R.id.dashboard_message, R.id.dashboard_layout, R.id.dashboard_progress)
            .map { view.findViewById<View>(it).visibility })
        assertEquals(fragment.getString(R.string.generic_error), view.findViewById<TextView>(R.id.dashboard_message).text.toString())
    }

    /**
     * Works on the view model alone, with no screen.
     */
    @Test
    fun aTabWhoseFeatureIsOffIsLeftOut() {
        val model = DashboardViewModel()
        // Downloads is off while contextual_quiz is on.
        model.load(ConfigurationResponse(features = mapOf("downloads" to false, "contextual_quiz" to true)))

        // The Downloads tab is dropped, leaving Activity only.
        assertEquals(listOf("Activity"), model.filteredTabs!!.value)
    }
}
