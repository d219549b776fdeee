/*
 * Stand-in for React Native's ReactRootView. With no JavaScript engine it shows the name of the
 * component it was asked to run; it attaches to the manager at once.
 */
package com.facebook.react

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class ReactRootView(context: Context) : FrameLayout(context) {

    fun interface ReactRootViewEventListener {
        fun onAttachedToReactInstance(rootView: ReactRootView?)
    }

    var moduleName: String? = null
        private set
    var appProperties: Bundle? = null
        private set
    private var manager: ReactInstanceManager? = null
    private var listener: ReactRootViewEventListener? = null
    private val label = TextView(context).apply { gravity = Gravity.CENTER }

    fun startReactApplication(manager: ReactInstanceManager?, moduleName: String, initialProperties: Bundle?) {
        this.manager = manager
        this.moduleName = moduleName
        appProperties = initialProperties
        label.text = moduleName
        if (label.parent == null) addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        listener?.onAttachedToReactInstance(this)
    }

    fun setAppProperties(properties: Bundle?) {
        appProperties = properties
    }

    fun setEventListener(listener: ReactRootViewEventListener?) {
        this.listener = listener
        // React Native's setEventListener only stores the listener, but this stub also calls it at
        // once when startReactApplication already ran.
        if (manager != null) listener?.onAttachedToReactInstance(this)
    }

    fun unmountReactApplication() {
        manager = null
        removeAllViews()
    }
}
