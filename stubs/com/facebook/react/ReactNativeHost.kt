/*
 * Stand-in for React Native's ReactNativeHost: builds the one ReactInstanceManager of the
 * application from its packages.
 */
package com.facebook.react

import android.app.Application

abstract class ReactNativeHost(protected val application: Application) {

    protected abstract fun getPackages(): List<ReactPackage>

    open fun getUseDeveloperSupport(): Boolean = false

    val reactInstanceManager: ReactInstanceManager by lazy { ReactInstanceManager(application, getPackages()) }

    fun hasInstance() = true
}
