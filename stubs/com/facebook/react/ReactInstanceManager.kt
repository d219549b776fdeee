/*
 * Stand-in for React Native's ReactInstanceManager. There is no JavaScript engine in this build:
 * the manager creates the packages' native modules, tracks the resumed host activity, and hands
 * every back press straight back to the host's default handler, as React does when JavaScript
 * does not consume it.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler

class ReactInstanceManager(application: Application, packages: List<ReactPackage>) {

    val currentReactContext = ReactApplicationContext(application)
    val nativeModules: Map<String, NativeModule> =
        packages.flatMap { it.createNativeModules(currentReactContext) }.associateBy { it.getName() }

    private var backHandler: DefaultHardwareBackBtnHandler? = null

    fun onHostResume(activity: Activity, handler: DefaultHardwareBackBtnHandler?) {
        currentReactContext.currentActivity = activity
        backHandler = handler
    }

    fun onHostPause(activity: Activity) {}

    fun onHostDestroy(activity: Activity) {
        if (currentReactContext.currentActivity === activity) {
            currentReactContext.currentActivity = null
            backHandler = null
        }
    }

    fun onBackPressed() {
        backHandler?.invokeDefaultOnBackPressed()
    }
}
