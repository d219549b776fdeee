/*
 * Walks LoginFlowActivity through its screens by tapping real views under Robolectric. It covers
 * the email-then-password path, the company sign-in through WebViewSSOActivity, the explore button
 * that opens the anonymous menu, and the email step opened on behalf of another screen. Success is
 * judged by the next started activity, whether the login activity is finishing, and what
 * PreferencesHelper and SubscriptionChecker report afterwards. In the company case the test plays
 * the browser itself with OkHttp against the rule's server, then hands the outcome back to the
 * login activity as an activity result.
 */
package com.galmenia.cloudacademyapp.login.ui

import android.app.Activity
import android.os.Looper.getMainLooper
import android.webkit.WebView
import android.view.View
import android.widget.TextView
import auth.AuthIntentFactory
import billing.SubscriptionChecker
import com.galmenia.cloudacademyapp.activities.AnonymMenuActivity
import com.galmenia.cloudacademyapp.activities.AuthMenuActivity
import com.galmenia.cloudacademyapp.activities.webview.WebViewSSOActivity
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.qa.application.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import testing.LearningApiRule

/** Sign-in by email and password through the login screens, against the replacement API. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowActivityTest {

    @get:Rule val api = LearningApiRule()

    /**
     * Taps login_btn to reach the email step, continues to the password step and submits. Each tap
     * idles the main looper so the next screen's views exist before they are looked up; the
     * activity is returned for the caller's assertions.
     */
    private fun signIn(email: String, password: String): LoginFlowActivity {
        val activity = Robolectric.buildActivity(LoginFlowActivity::class.java).setup().get()
        fun <T : View> view(id: Int) = activity.findViewById<T>(id)
        // Idling after each click is needed because the step change is posted; without it the
        // email or password field would not be found yet.
        fun tap(id: Int) = view<View>(id).performClick().also { shadowOf(getMainLooper()).idle() }
        tap(R.id.login_btn)
        view<TextView>(R.id.email_address).text = email
        tap(R.id.login_continue_button)
        view<TextView>(R.id.password).text = password
        tap(R.id.login_sign_in_button)
        return activity
    }

    @Test
    fun theRightPasswordSignsInAndOpensTheMenu() {
        val activity = signIn("pro@example.com", "pro-secret-1")
        // Success both starts the signed-in menu and finishes the login activity, so back cannot
        // return to it.
        assertEquals(AuthMenuActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        assertTrue(activity.isFinishing)
        assertFalse(PreferencesHelper.isUserAnonymous)
        // The pro account's subscription is known right after sign-in, with no further call from
        // the test.
        assertTrue(SubscriptionChecker.hasValidSubscription())
    }

    @Test
    fun aWrongPasswordShowsTheError() {
        val activity = signIn("pro@example.com", "wrong")
        val error = activity.findViewById<TextView>(R.id.error_label)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("wrong email or password", error.text.toString())
        // A rejected password starts nothing and leaves the user marked anonymous.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(PreferencesHelper.isUserAnonymous)
    }

    /** The email step's company sign-in button, tapped for [email]. */
    private fun companySignIn(email: String): LoginFlowActivity {
        val activity = Robolectric.buildActivity(LoginFlowActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.login_btn).performClick()
        shadowOf(getMainLooper()).idle()
        activity.findViewById<TextView>(R.id.email_address).text = email
        activity.findViewById<View>(R.id.sign_in_sso).performClick()
        shadowOf(getMainLooper()).idle()
        return activity
    }

    @Test
    fun aCompanyUserSignsInThroughTheCompanysPageAndReachesTheMenu() {
        val activity = companySignIn("casey@corp.example")
        // The SSO screen was started for a result; its intent is used both to build that activity
        // and later to deliver the result back.
        val started = shadowOf(activity).nextStartedActivityForResult
        val sso = Robolectric.buildActivity(WebViewSSOActivity::class.java, started.intent).setup().get()
        val webView = sso.findViewById<WebView>(R.id.webView_webView)
        // The browser's part: it loads the sign-in page, posts its form and lands on the redirect URL.
        val http = OkHttpClient()
        // lastLoadedUrl is the address the SSO activity asked the web view to open; the
        // Robolectric web view does not fetch pages, so the test fetches it.
        val page = http.newCall(Request.Builder().url(shadowOf(webView).lastLoadedUrl).build()).execute().body!!.string()
        // Reads the form's action attribute from the page; the test fails with a null error if the
        // page has no such form.
        val landing = Regex("action=\"([^\"]+)\"").find(page)!!.groupValues[1]
        val form = FormBody.Builder().add("email", "casey@corp.example").add("password", "corp-secret-3").build()
        val body = http.newCall(Request.Builder().url(landing).post(form).build()).execute().body!!.string()
        // Calls the activity's WebViewClient callbacks by hand, as a real web view would when it
        // reaches the landing URL.
        shadowOf(webView).webViewClient.onPageStarted(webView, landing, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, landing)
        // The page's script hands the body's markup to the activity.
        val page2app = shadowOf(webView).getJavascriptInterface("JSInterface")
        // Finds getPageContent by reflection and calls it with the posted body wrapped in pre
        // tags; isAccessible lets the call through whatever visibility the interface class has.
        page2app.javaClass.getMethod("getPageContent", String::class.java).apply { isAccessible = true }.invoke(page2app, "<pre>$body</pre>")

        assertEquals(Activity.RESULT_OK, shadowOf(sso).resultCode)
        // Delivers the SSO activity's result code and intent to the login activity, as the system
        // would when the SSO screen closes.
        shadowOf(activity).receiveResult(started.intent, shadowOf(sso).resultCode, shadowOf(sso).resultIntent)
        shadowOf(getMainLooper()).idle()
        assertEquals(AuthMenuActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        assertTrue(activity.isFinishing)
        // The user data stored after a company sign-in comes from the body passed through the
        // script interface.
        assertEquals("Casey", PreferencesHelper.getUserData()?.firstName)
    }

    @Test
    fun anEmailWithoutACompanySignInShowsTheError() {
        // This account's email has no company sign-in, so the SSO screen is never started.
        val activity = companySignIn("free@example.com")
        assertEquals("no company sign-in for this email", activity.findViewById<TextView>(R.id.error_label).text.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun exploringContentOpensTheAnonymousMenu() {
        val activity = Robolectric.buildActivity(LoginFlowActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.explore_content).performClick()
        assertEquals(AnonymMenuActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aScreenThatNeedsASignInOpensTheEmailStepWithoutBack() {
        // With these two flags the activity opens directly on the email step with the back arrow
        // hidden, which the assertions below check.
        val intent = AuthIntentFactory.createIntent(RuntimeEnvironment.getApplication(), false, true)
        val activity = Robolectric.buildActivity(LoginFlowActivity::class.java, intent).setup().get()
        shadowOf(getMainLooper()).idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.back_arrow).visibility)
        assertTrue(activity.findViewById<View>(R.id.email_address).isShown)
    }
}
