/*
 * Hosts a React Native component named App inside an activity, using the application's shared
 * ReactInstanceManager. onCreate loads the native libraries and builds the root view with props
 * from the intent. Lifecycle events and back presses are forwarded to the instance manager.
 * updateProps merges new props into the current ones and pushes them to the root view.
 */
package com.galmenia.cloudacademyapp.activities.base

import android.os.Bundle
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.soloader.SoLoader

open class BaseReactActivity : BaseActivity(), DefaultHardwareBackBtnHandler {
    companion object

    private var reactRootView: ReactRootView? = null
    private var reactHost: ReactInstanceManager? = null
    private var componentName: String? = "App"
    /**
     * Initial props; replaced by the intent's component_extras bundle when present, and by
     * updateProps afterwards.
     */
    open var componentExtras: Bundle = Bundle.EMPTY

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved state is not passed on, so the base activity restores nothing after recreation.
        super.onCreate(null)
        // Native libraries are loaded before the ReactRootView is created.
        SoLoader.init(this, false)
        reactRootView = ReactRootView(this)
        reactHost = galmeNiaApplication.reactNativeHost.reactInstanceManager

        intent.extras?.let {
            componentExtras = it.getBundle("component_extras") ?: componentExtras
        }

        // componentName is private and starts as App, so this check passes unless that value is
        // changed.
        require(!componentName.isNullOrEmpty()) { "Please add a valid component name that is declared in the src/main.tsx file." }

        reactRootView?.startReactApplication(
            reactHost,
            componentName!!,
            componentExtras
        )
        setContentView(reactRootView)
        // onReactReady is the hook for subclasses, called once the root view reports its event.
        reactRootView?.setEventListener {
            onReactReady()
        }
    }

    override fun onResume() {
        super.onResume()
        reactHost?.onHostResume(this, this)
    }

    override fun onPause() {
        super.onPause()
        reactHost?.onHostPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The host is told first, and then the component is unmounted from the root view.
        reactHost?.onHostDestroy(this)
        reactRootView?.unmountReactApplication()
    }

    open fun onReactReady(){}

    /**
     * Called when the JavaScript side does not handle back; it falls back to the normal activity
     * behaviour.
     */
    override fun invokeDefaultOnBackPressed() {
        super.onBackPressed()
    }

    /**
     * Keys in propsToUpdate win, e.g. existing {a:1} plus {a:2, b:3} gives {a:2, b:3}; a fresh
     * bundle is built so the old one is not modified.
     */
    fun updateProps(propsToUpdate: Bundle) {
        // Create new bundle with existing and new props
        val updatedProps = Bundle().apply {
            // First put all existing props
            putAll(this@BaseReactActivity.componentExtras)
            // Then add/update with new props
            putAll(propsToUpdate)
        }

        // Update the component extras
        componentExtras = updatedProps

        // Update the root view
        this.reactRootView?.setAppProperties(this.componentExtras)
    }

    override fun onBackPressed() {
        // While an instance manager exists, back is routed to React, which may in turn call
        // invokeDefaultOnBackPressed.
        if (reactHost != null) {
            reactHost?.onBackPressed()
        } else {
            super.onBackPressed()
        }
    }
}
