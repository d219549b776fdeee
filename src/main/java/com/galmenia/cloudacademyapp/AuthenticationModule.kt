/*
 * Exposes credential storage and token refresh to the React Native JavaScript side, with the
 * tokens held in PreferencesHelper. The setter and getter are blocking synchronous methods, so the
 * JavaScript caller gets their results straight away. refreshToken reports its outcome through a
 * promise instead.
 */
package com.galmenia.cloudacademyapp

import android.annotation.SuppressLint

import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap

import schedulers.SchedulerHolder

class AuthenticationModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "AuthenticationModule"

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun setCredentials(credentials: ReadableMap) {
        // Both tokens are stored under the same AuthKeys names that getCredentials reads back.
        // After the tokens are written, the session kept in preferences is reset.
        PreferencesHelper.token = credentials.getString(AuthKeys.jwtToken.key())
        PreferencesHelper.refreshToken = credentials.getString(AuthKeys.refreshToken.key())
        PreferencesHelper.resetCAUserSession()
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getCredentials(): WritableMap {
        return WritableNativeMap().apply {
            putString(AuthKeys.jwtToken.key(), PreferencesHelper.token)
            putString(AuthKeys.refreshToken.key(), PreferencesHelper.refreshToken)
            // The session value is null when no mobile preference is stored, and it is then put
            // into the map as a null string.
            putString(AuthKeys.caUserSession.key(), PreferencesHelper.getMobilePreference()?.ca_user_session)
        }
    }

    @SuppressLint("CheckResult")
    @ReactMethod
    fun refreshToken(promise: Promise) {
        try {
            // Blocks the calling bridge thread until the refresh observable emits its first item,
            // while the subscription runs on SchedulerHolder's scheduler. Any error lands in the
            // catch and rejects the promise, including completion without an item, which makes
            // blockingFirst throw.
            NetworkService.getInstance().refreshToken()
                .subscribeOn(SchedulerHolder.scheduler())
                .blockingFirst()
            promise.resolve(null)
        }
        catch (e:Throwable) {
            promise.reject(e)
        }
    }

}
