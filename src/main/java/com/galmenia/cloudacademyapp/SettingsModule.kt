/*
 * Backs the JavaScript settings screen by opening help, legal and about pages and by logging the
 * user out through WebAuthProvider. Logout finishes in LogoutCallback, which settles the promise
 * and then runs logoutAction in both its success and failure paths, so local sign-out happens even
 * when the web logout fails. logout and logoutAction force-unwrap the current activity and throw
 * when there is none.
 */
package com.galmenia.cloudacademyapp

import androidx.core.app.ActivityCompat

import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.authentication.AuthenticationException
import com.galmenia.cloudacademyapp.activities.webview.WebViewActivity
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.preferences.smartLock.IdentityManager
import com.galmenia.cloudacademyapp.support.ZendeskHelper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import com.auth0.android.callback.Callback as ResultCallback

import q6.ConfirmDialogBuilder

import data.DataRepository

import logging.Logger

import com.qa.application.R

class SettingsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Turns off automatic sign-in through the credentials client and lets ConfirmDialogBuilder run
     * its logout handling. It then finishes the current activity together with all activities
     * below it that share its affinity.
     */
    val logoutAction: () -> Unit = {
        IdentityManager((currentActivity!!)).credentialsClient.disableAutoSignIn()
        ConfirmDialogBuilder.getInstance().onLogout(reactApplicationContext)
        ActivityCompat.finishAffinity(currentActivity!!)
    }

    private val isUserAnonymous
        get() = PreferencesHelper.isUserAnonymous

    override fun getName() = "SettingsModule"

    class LogoutCallback(private val promise: Promise, private val module: SettingsModule) :
        ResultCallback<Void?, AuthenticationException> {
        /**
         * The promise is rejected first, and logoutAction still runs afterwards, so the error does
         * not prevent local sign-out.
         */
        override fun onFailure(error: AuthenticationException) {
            Logger.error("Logout Error: $error")
            promise.reject(error)
            module.logoutAction()

        }

        override fun onSuccess(result: Void?) {
            Logger.debug("Logout Success")
            promise.resolve(result)
            module.logoutAction()
        }
    }

    @ReactMethod
    fun navigateToAppSettings() {
        // Always throws on this platform, and its message names the platform where the method
        // applies.
        throw Error("Only available on iOS")
    }

    @ReactMethod
    fun navigateToFaq() {
        ZendeskHelper.launchFAQActivity(currentActivity)
    }

    @ReactMethod
    fun navigateToTickets() {
        ZendeskHelper.launchRequestListActivity(currentActivity)
    }

    @ReactMethod
    fun restoreInAppPurchases() {

    }

    @ReactMethod
    fun navigateToAbout() {
        // The nested run blocks skip the launch when there is no current activity or its resources
        // are null. The title here comes from the activity's resources, whereas terms and privacy
        // read the application context's resources.
        currentActivity?.run {
            resources?.run {
                val title = getString(R.string.webview_about)
                WebViewActivity.launchWithURL("https://app.vendor.example/about-mobile/", title, currentActivity)
            }
        }
    }

    @ReactMethod
    fun navigateToFeedbacks() {
        ZendeskHelper.launchRequestActivity(currentActivity)
    }

    @ReactMethod
    fun navigateToTerms() {
        reactApplicationContext.resources.getString(R.string.webview_term_of_use).run {
            WebViewActivity.launchWithURL("https://vendor-site.example/terms/", this, currentActivity)
        }
    }

    @ReactMethod
    fun navigateToPrivacyPolicy() {
        reactApplicationContext.resources.getString(R.string.webview_privacyPolicy).run {
            WebViewActivity.launchWithURL("https://vendor-site.example/privacy-platform/", this, currentActivity)
        }
    }

    @ReactMethod
    fun login(promise: Promise) {
        logout(promise)
    }

    @ReactMethod
    fun logout(promise: Promise) {
        // Ends the web session for the account returned by DataRepository. withScheme sets the
        // scheme of the return URL the browser uses to come back to the app.
        WebAuthProvider
            .logout(DataRepository.getAccount())
            .withScheme("qa")
            .start(currentActivity!!, LogoutCallback(promise, this@SettingsModule))
    }

}
