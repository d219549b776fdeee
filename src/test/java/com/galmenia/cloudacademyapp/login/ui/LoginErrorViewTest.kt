/*
 * Checks that LoginErrorView shows the message it receives under its error_msg argument in its
 * error_description text, hosting it in a bare FragmentActivity with no network or sign-in state.
 */
package com.galmenia.cloudacademyapp.login.ui

import android.os.Looper.getMainLooper
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.qa.application.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginErrorViewTest {

    @Test
    fun showsTheMessageItIsGiven() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = LoginErrorView().apply { arguments = bundleOf("error_msg" to "Your company's sign-in failed") }
        // commitNow attaches the fragment synchronously, so requireView works right away; the idle
        // then runs anything the fragment posted to the main looper.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(getMainLooper()).idle()

        assertEquals("Your company's sign-in failed", fragment.requireView().findViewById<TextView>(R.id.error_description).text.toString())
    }
}
