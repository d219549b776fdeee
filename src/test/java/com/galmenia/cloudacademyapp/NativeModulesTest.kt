/*
 * Exercises the React Native modules the way JavaScript reaches them: each is looked up by name in
 * the application's ReactInstanceManager, not constructed. Tests log in against the replacement
 * API, call module methods, and check the effects on PreferencesHelper, downloads, dialogs and
 * started activities. Modules that need a screen get one from hostActivity, which resumes React on
 * a themed Activity. Idling the main looper flushes the work those modules post. Promises are
 * answered through RecordingPromise, which records only whether and how they settled.
 */
package com.galmenia.cloudacademyapp

import android.app.Activity
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import app.download.DownloadManager
import app.download.DownloadViewModel
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap
import com.galmenia.cloudacademyapp.activities.AuthMenuActivity
import com.galmenia.cloudacademyapp.activities.LoginCoordinatorActivity
import com.galmenia.cloudacademyapp.activities.webview.WebViewActivity
import com.galmenia.cloudacademyapp.application.GalmeNiaApp
import com.galmenia.cloudacademyapp.learningpath.LearningPathActivity
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.qa.application.R
import com.tonyodev.fetch2.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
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
import testing.setNetwork
import testing.waitUntil

/** The native modules as JavaScript reaches them: by name, from the package the application registers. */
@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {

    @get:Rule val api = LearningApiRule()
    /**
     * The cast fails unless the test application is a GalmeNiaApp, whose React host supplies the
     * modules.
     */
    private val app = RuntimeEnvironment.getApplication() as GalmeNiaApp
    private val react = app.reactNativeHost.reactInstanceManager

    @Suppress("UNCHECKED_CAST")
    private fun <T : NativeModule> module(name: String) = react.nativeModules.getValue(name) as T

    /** A promise that records how JavaScript was answered. */
    private class RecordingPromise : Promise {
        /**
         * This is set by either resolve or reject, so it tells the tests whether JavaScript was
         * answered at all.
         */
        var settled = false
        var error: Throwable? = null
        override fun resolve(value: Any?) { settled = true }
        override fun reject(throwable: Throwable) { settled = true; error = throwable }
    }

    /** A resumed screen that React runs in. */
    private fun hostActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also {
        // The app theme is set before any module builds a dialog on this activity.
        it.setTheme(R.style.AppTheme)
        // onHostResume makes this activity the current one for the modules.
        react.onHostResume(it, null)
    }

    @Test
    fun credentialsAreStoredAndReadBackAndTheNextCallGoesOutWithThem() {
        // The free account's token is kept. The later pro login replaces it, so setCredentials
        // visibly switches the session back.
        NetworkService.instance.login("free@example.com", "free-secret-2").blockingFirst()
        val jwt = PreferencesHelper.token
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
        val auth = module<AuthenticationModule>("AuthenticationModule")
        auth.setCredentials(WritableNativeMap().apply {
            putString("jwtToken", jwt)
            putString("refreshToken", "refresh-1")
        })

        assertEquals(jwt, PreferencesHelper.token)
        val read = auth.getCredentials()
        assertEquals(jwt, read.getString("jwtToken"))
        assertEquals("refresh-1", read.getString("refreshToken"))
        // caUserSession was never set, so it reads back as null.
        assertNull(read.getString("caUserSession"))
        // The next call goes out with the token from setCredentials, so me() answers as the free
        // account, without a subscription.
        assertFalse(NetworkService.instance.me().blockingFirst().hasSubscription)
    }

    @Test
    fun wifiOnlyOffLetsAHeldDownloadRunOverCellular() {
        NetworkService.instance.clearDownloadsCache()
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
        val downloads = module<DownloadsModule>("DownloadsModule")
        PreferencesHelper.isWifiOnly = true
        setNetwork(ConnectivityManager.TYPE_MOBILE)
        // Wi-Fi-only is on and the network is cellular, so the course download is stored but held.
        DownloadManager.downloadCourse(app, Entity(compoundId = CompoundID("201", "course")), false, null, null).subscribe()
        waitUntil { NetworkService.instance.getDownloadables().blockingFirst().any { it.tag == "CourseDownloadable_201" } }

        val list = DownloadViewModel(app).apply { loadDownloads() }
        val course = list.downloads.value!!.single()
        // associatedMessage being set shows the group is held back, and its status is QUEUED.
        waitUntil { course.associatedMessage != null }
        assertEquals(Status.QUEUED, course.groupStatus)

        // The call returns false here, and turning Wi-Fi-only off lets the held download run over
        // cellular.
        assertFalse(downloads.setDownloadWiFiOnly(false))
        waitUntil { course.groupStatus == Status.COMPLETED }
    }

    @Test
    fun deleteAllDownloadsAnswersJavaScriptOnceTheUserHasAnswered() {
        hostActivity()
        val promise = RecordingPromise()
        // The call is made from a separate thread and joined. The dialog is posted to the main
        // looper, so it only appears after the idle below.
        Thread { module<DownloadsModule>("DownloadsModule").deleteAllDownloads(promise) }.apply { start(); join() }
        shadowOf(getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The promise stays open until the user answers the dialog.
        assertFalse(promise.settled)

        // Even the negative answer settles the promise.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertTrue(promise.settled)
    }

    @Test
    fun logoutEndsTheSessionAndClosesTheApp() {
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
        NetworkService.instance.me().blockingFirst()
        val activity = hostActivity()
        val promise = RecordingPromise()
        module<SettingsModule>("SettingsModule").logout(promise)
        // Idling runs the logout work the module posts to the main thread.
        shadowOf(getMainLooper()).idle()

        assertTrue(promise.settled)
        assertNull(PreferencesHelper.token)
        assertNull(PreferencesHelper.getUserData())
        // Logout finishes the current screen and starts LoginCoordinatorActivity from the
        // application context, not from the activity.
        assertTrue(activity.isFinishing)
        assertEquals(LoginCoordinatorActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun settingsOpenTheTermsInAWebPageAndRefuseTheIosOnlyAppSettings() {
        val activity = hostActivity()
        val settings = module<SettingsModule>("SettingsModule")
        // The iOS-only call throws an Error with this exact message instead of doing nothing.
        assertEquals("Only available on iOS", assertThrows(Error::class.java) { settings.navigateToAppSettings() }.message)
        settings.navigateToTerms()

        // The terms page is started from the resumed host activity.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("Terms of use", page.title)
        assertEquals("https://vendor-site.example/terms/", shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun anUnpaidUserHasNoValidSubscription() {
        NetworkService.instance.login("free@example.com", "free-secret-2").blockingFirst()
        NetworkService.instance.me().blockingFirst()
        val user = module<UserModule>("UserModule")
        // A signed-in free account is not anonymous, has no valid subscription and is not
        // enterprise.
        assertFalse(user.isAnonymous())
        assertFalse(user.hasValidSubscription())
        assertFalse(user.isEnterprise())
    }

    @Test
    fun routerOpensTheNamedContentAndSwitchesTheMenusTab() {
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
        // AuthMenuActivity is the React host here, because navigateToLibrary acts on its view
        // pager.
        val menu = Robolectric.buildActivity(AuthMenuActivity::class.java).setup().get()
        react.onHostResume(menu, null)
        val router = module<RouterModule>("RouterModule")

        // An unknown type in a link and an empty id each start nothing, as the null below checks.
        router.route("https://app.example/no-such-type/101")
        router.showEntity("course", "")
        shadowOf(getMainLooper()).idle()
        assertNull(shadowOf(menu).nextStartedActivity)

        router.route("https://app.example/learning-path/101")
        shadowOf(getMainLooper()).idle()
        val opened = shadowOf(menu).nextStartedActivity
        assertEquals(LearningPathActivity::class.java.name, opened.component?.className)
        // The id from the link's last path segment is passed as the entity_id extra.
        assertEquals("101", opened.getStringExtra("entity_id"))

        router.navigateToLibrary()
        shadowOf(getMainLooper()).idle()
        // The library is page 1 of the menu's view pager.
        assertEquals(1, menu.getViewPager().currentItem)
    }
}
