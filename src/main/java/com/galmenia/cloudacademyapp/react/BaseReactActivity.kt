package com.galmenia.cloudacademyapp.react

import android.os.Bundle
import com.galmenia.cloudacademyapp.activities.base.BaseActivity
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactRootView
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.soloader.SoLoader

open class BaseReactActivity : BaseActivity(), DefaultHardwareBackBtnHandler {

    private var reactRootView: ReactRootView? = null
    private var reactInstanceManager: ReactInstanceManager? = null

    /**
     * Subclasses may preset these. In onCreate, the intent extras "component_name" and
     * "component_extras" replace them when present.
     */
    open var componentName: String? = null
    open var componentExtras: Bundle = Bundle.EMPTY

    /**
     * Reached when React does not consume a back press, so the activity's default back handling
     * runs.
     */
    override fun invokeDefaultOnBackPressed() {
        super.onBackPressed()
    }

    /**
     * Builds a new Bundle because componentExtras may be Bundle.EMPTY, which cannot be written to.
     * Keys in propsToUpdate override equal keys already present.
     */
    fun mergeComponentExtras(propsToUpdate: Bundle) {
        val props = Bundle()
                .apply {
                    putAll(componentExtras)
                    putAll(propsToUpdate)
                }
        componentExtras = props
        reactRootView?.setAppProperties(componentExtras)
    }

    /**
     * Hook for subclasses, called from the root view's event listener
     */
    open fun onReactEvent() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize SoLoader so native libraries can be loaded
        SoLoader.init(this, false)

        // Get a ReactRootView
        reactRootView = ReactRootView(this)

        // Get an instance of ReactInstanceManager
        reactInstanceManager = galmeNiaApplication.component.reactInstanceManager

        // Component name and extras passed in the intent extras override the current values
        intent.extras?.let { bundle ->
            componentName = bundle.getString("component_name") ?: componentName
            componentExtras = bundle.getBundle("component_extras") ?: componentExtras
        }

        // Check if componentName is null or empty
        require(!componentName.isNullOrEmpty()) {
            "Please add a valid component name that is declared in the index.js file."
        }

        // Start React Application
        reactRootView?.startReactApplication(reactInstanceManager, componentName!!, componentExtras)

        // Set the contentView of the current activity as RootReactView
        setContentView(reactRootView)

        // Set the event listener
        reactRootView?.setEventListener(object: ReactRootView.ReactRootViewEventListener {
            // Runs every time the root view attaches to a React instance, not only the first time.
            override fun onAttachedToReactInstance(rootView: ReactRootView?) {
                onReactEvent()
            }
        })
    }

    /**
     * Host lifecycle calls are forwarded so the shared instance manager tracks this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        reactInstanceManager?.onHostDestroy(this)
        reactRootView?.unmountReactApplication()
    }

    override fun onPause() {
        super.onPause()
        reactInstanceManager?.onHostPause(this)
    }

    override fun onResume() {
        super.onResume()
        // Passing this activity as the back handler routes unhandled back presses to
        // invokeDefaultOnBackPressed.
        reactInstanceManager?.onHostResume(this, this)
    }
}
