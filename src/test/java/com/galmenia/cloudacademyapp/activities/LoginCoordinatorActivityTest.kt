/*
 * Checks where the launcher activity sends the user in each start state: signed out, deep link,
 * offline with a stored token, online and signed in, a refused session, an unreachable server and
 * an outdated app version. launch sets NetworkMonitor's availability flag before building the
 * activity so the coordinator reads the chosen connectivity, then drains the main looper so
 * asynchronous routing completes before asserting. routedTo counts a started activity as a route
 * only when the coordinator also finishes itself. Sign-in state comes from NetworkService and
 * PreferencesHelper, which every test shares.
 */
package com.galmenia.cloudacademyapp.activities

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.network.NetworkMonitor
import com.galmenia.cloudacademyapp.login.ui.LoginFlowActivity
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.LearningApiRule

/** The launcher's routing, with the replacement API as the platform. */
@RunWith(RobolectricTestRunner::class)
class LoginCoordinatorActivityTest {

    /**
     * The Robolectric application serves as the context for intents and as the package manager
     * whose installed version the last test changes.
     */
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule val api = LearningApiRule()

    /**
     * extras runs with the Intent as receiver, so callers write putExtra directly; the default
     * adds nothing.
     */
    private fun launch(online: Boolean, extras: Intent.() -> Unit = {}): LoginCoordinatorActivity {
        NetworkMonitor.isNetworkAvailable = online
        val intent = Intent(app, LoginCoordinatorActivity::class.java).apply(extras)
        val activity = Robolectric.buildActivity(LoginCoordinatorActivity::class.java, intent).setup().get()
        shadowOf(getMainLooper()).idle()
        return activity
    }

    /**
     * Yields null both when nothing was started and when the coordinator stayed open, so tests
     * that expect no route read nextStartedActivity directly instead.
     */
    private fun routedTo(activity: LoginCoordinatorActivity): Intent? =
        shadowOf(activity).nextStartedActivity?.takeIf { activity.isFinishing }

    private fun signIn() {
        // blockingFirst finishes the login, setting NetworkService's token, before the coordinator
        // is launched.
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
    }

    @Test
    fun signedOutGoesToLogin() {
        assertEquals(LoginFlowActivity::class.java.name, routedTo(launch(online = true))?.component?.className)
    }

    @Test
    fun deepLinkExtrasOpenTheAnonymousMenuWhichOffersLogin() {
        // The deep-link extra must reach the anonymous menu unchanged, which the next assertion
        // checks.
        val next = routedTo(launch(online = true) { putExtra("open_url", "https://app.example/course/201") })
        assertEquals(AnonymMenuActivity::class.java.name, next?.component?.className)
        assertEquals("https://app.example/course/201", next?.getStringExtra("open_url"))

        val menu = Robolectric.buildActivity(AnonymMenuActivity::class.java, next).setup().get()
        shadowOf(getMainLooper()).idle()
        assertEquals("Library", menu.title)
        // The snackbar's action button is looked up by the Material library's id; tapping it must
        // open the login flow.
        menu.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(LoginFlowActivity::class.java.name, shadowOf(menu).nextStartedActivity?.component?.className)
    }

    @Test
    fun offlineWithAStoredTokenOpensTheMenu() {
        // Only the stored token is set, not NetworkService's, and the network is reported down, so
        // the coordinator cannot check it with the server.
        PreferencesHelper.token = "token-from-an-earlier-run"
        assertEquals(AuthMenuActivity::class.java.name, routedTo(launch(online = false))?.component?.className)
    }

    @Test
    fun onlineASignedInUserIsLoadedBeforeTheMenu() {
        signIn()
        assertEquals(AuthMenuActivity::class.java.name, routedTo(launch(online = true))?.component?.className)
        assertEquals("Paula", PreferencesHelper.getUserData()?.firstName)
    }

    @Test
    fun aRefusedSessionIsClearedAndLeadsToLogin() {
        PreferencesHelper.token = "revoked"
        // Both the stored token and the client's token are set, so the server is asked with a
        // token it refuses, and the stored one must be gone afterwards.
        NetworkService.instance.token = "revoked"
        assertEquals(LoginFlowActivity::class.java.name, routedTo(launch(online = true))?.component?.className)
        assertNull(PreferencesHelper.token)
    }

    @Test
    fun anUnreachablePlatformOffersRetry() {
        signIn()
        // Signing in happens first against the rule's server; only then is the client pointed at
        // an address the test treats as unreachable.
        NetworkService.instance.baseUrl = "http://127.0.0.1:9/"
        val activity = launch(online = true)
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun anOutdatedVersionMustBeUpdatedOrTheAppCloses() {
        signIn()
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        // Reinstalling the package with versionCode 0 makes the running build count as outdated
        // for the coordinator's version check.
        shadowOf(app.packageManager).installPackage(info.apply { @Suppress("DEPRECATION") versionCode = 0 })
        val activity = launch(online = true)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
