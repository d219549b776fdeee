package com.galmenia.cloudacademyapp.login.ui

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import auth.AuthIntentFactory
import billing.SubscriptionChecker
import com.galmenia.cloudacademyapp.activities.AnonymMenuActivity
import com.galmenia.cloudacademyapp.activities.AuthMenuActivity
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
import testing.LearningApiRule

/** Sign-in by email and password through the login screens, against the replacement API. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowActivityTest {

    @get:Rule val api = LearningApiRule()

    private fun signIn(email: String, password: String): LoginFlowActivity {
        val activity = Robolectric.buildActivity(LoginFlowActivity::class.java).setup().get()
        fun <T : View> view(id: Int) = activity.findViewById<T>(id)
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
        assertEquals(AuthMenuActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        assertTrue(activity.isFinishing)
        assertFalse(PreferencesHelper.isUserAnonymous)
        assertTrue(SubscriptionChecker.hasValidSubscription())
    }

    @Test
    fun aWrongPasswordShowsTheError() {
        val activity = signIn("pro@example.com", "wrong")
        val error = activity.findViewById<TextView>(R.id.error_label)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("wrong email or password", error.text.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(PreferencesHelper.isUserAnonymous)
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
        val intent = AuthIntentFactory.createIntent(RuntimeEnvironment.getApplication(), false, true)
        val activity = Robolectric.buildActivity(LoginFlowActivity::class.java, intent).setup().get()
        shadowOf(getMainLooper()).idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.back_arrow).visibility)
        assertTrue(activity.findViewById<View>(R.id.email_address).isShown)
    }
}
