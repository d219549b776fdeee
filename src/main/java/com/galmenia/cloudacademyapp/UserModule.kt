/*
 * Gives JavaScript synchronous reads of the user's account state. Subscription validity and
 * enterprise status come from SubscriptionChecker, and the anonymous flag comes from
 * PreferencesHelper. Every call reads the current value, and nothing is cached in this module.
 */
package com.galmenia.cloudacademyapp

import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import billing.SubscriptionChecker

class UserModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun hasValidSubscription(): Boolean {
        return SubscriptionChecker.hasValidSubscription()
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun isAnonymous(): Boolean {
        return PreferencesHelper.isUserAnonymous
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun isEnterprise(): Boolean {
        return SubscriptionChecker.isEnterprise()
    }

    override fun getName() = "UserModule"
}
