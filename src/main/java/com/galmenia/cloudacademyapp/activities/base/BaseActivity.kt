/*
 * Supplies shared behaviour for activities: a network observer that prompts for app updates on
 * Wi-Fi, an opt-in offline banner, tablet detection, snackbar and rating prompts, and a keyboard
 * visibility hook. onCreate must run for the update observer to be registered. Subclasses call
 * handleNetworkConnectivity and setKeyboardVisibilityListener once their content view exists.
 * Realm access goes through DataHelper's default instance, and the rating prompt keeps its
 * counters in PreferencesHelper.
 */
package com.galmenia.cloudacademyapp.activities.base

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.graphics.Rect
import android.util.TypedValue
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.galmenia.cloudacademyapp.application.GalmeNiaApp
import com.galmenia.cloudacademyapp.models.realm.helper.DataHelper
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.viewcomponents.OfflineBannerView
import com.google.android.material.snackbar.Snackbar
import com.qa.application.R
import app.network.NetworkEvent
import app.network.NetworkMonitor
import io.realm.Realm
import update.AppUpdateManager
import java.util.concurrent.TimeUnit
import logging.Logger
import com.galmenia.cloudacademyapp.util.visible

/**
 * This is our parent activity which will be all other activities' parent
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * Created by handleNetworkConnectivity and null until then.
     */
    var offlineBannerView: OfflineBannerView? = null

    val galmeNiaApplication get() = application as GalmeNiaApp

    /**
     * Fetched from DataHelper on every read rather than cached.
     */
    val realmInstance: Realm get() = DataHelper.getInstance().defaultInstance

    /**
     * Shows the offline banner over the top of the screen while the network is lost (the menus
     * keep their bottom navigation usable).
     */
    fun handleNetworkConnectivity() {
        // The banner is added to the content only once, at the top over the existing views; later
        // calls reuse it, though each call adds another network observer.
        if (offlineBannerView == null) {
            offlineBannerView = OfflineBannerView(this).also {
                addContentView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
            }
        }
        NetworkMonitor.instance.networkState.observe(this) {
            // Only a LostEvent shows the banner; any other event hides it.
            offlineBannerView.visible(it is NetworkEvent.LostEvent)
        }
    }

    @Suppress("UNUSED", "UNCHECKED_CAST")
    protected fun <T: View> myFindViewById(id: Int): T = findViewById<View>(id) as T

    open fun needsUpdate() {
        // Runs on every WifiEvent from the observer in onCreate; subclasses can override it to
        // change or drop the prompt.
        AppUpdateManager.getInstance().promptUpdate(baseContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Pan mode is set before super.onCreate, so the window shifts content up rather than
        // resizing when the keyboard opens.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )

        super.onCreate(savedInstanceState)

        val networkMonitor = NetworkMonitor.instance
        networkMonitor.networkState.observe(this, { event ->
            when (event) {
                is NetworkEvent.WifiEvent -> {
                    needsUpdate()
                }
                else -> {}
            }
        })
    }

    fun isTablet(): Boolean {
        // Comes from a boolean resource, so the answer depends on which resource qualifier the
        // device matches.
        return resources.getBoolean(R.bool.is_tablet)
    }

    fun showContentNotAccessibleOffline(customMessage:String?=null) {
        // A null message falls back to the default offline text.
        val message = customMessage?:getString(R.string.content_not_available_network)
        Snackbar.make(findViewById<View>(android.R.id.content),
            message,
            Snackbar.LENGTH_LONG
        ).show()
    }

    @Suppress("UNUSED")
    fun showPlayStoreRatingDialog() {

        // A negative stored time means it was never set; it is set to now here, so the first call
        // can never pass the two-day check.
        if (PreferencesHelper.firstInstallTime < 0) {
            PreferencesHelper.firstInstallTime = System.currentTimeMillis()
        }

        val timeElapsed = System.currentTimeMillis() - PreferencesHelper.firstInstallTime

        // Wait at least 2 days before opening
        if (PreferencesHelper.openCount >= 5 && timeElapsed > TimeUnit.DAYS.toMillis(2)) {
            this.galmeNiaApplication.requestReview(this)
            PreferencesHelper.openCount = 0
        }
    }

    interface OnKeyboardVisibilityListener {
        fun onVisibilityChanged(visible: Boolean)
    }

    fun setKeyboardVisibilityListener(onKeyboardVisibilityListener: OnKeyboardVisibilityListener) {
        // Uses the first child of the content view; if the content is empty, no listener is
        // attached.
        val parentView = (findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)
        parentView?.let { v ->
            v.viewTreeObserver?.addOnGlobalLayoutListener {
                val r = Rect()
                // Threshold of 148 dp, converted to pixels below; at density 2.0 it is 296 px.
                val heightDiff = 100 + 48
                v.getWindowVisibleDisplayFrame(r)
                val visibleThreshold = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    heightDiff.toFloat(),
                    v.resources.displayMetrics
                )
                // The keyboard counts as visible when the root height exceeds the visible frame
                // height by at least the threshold.
                val keyboardVisible = v.rootView.height - (r.bottom - r.top) >= visibleThreshold

                // Hidden keyboard states are not reported, so the listener is only ever called
                // with true, and again on each layout pass while the keyboard stays open.
                if (!keyboardVisible) {
                    Logger.log("Ignoring global layout change...")
                    return@addOnGlobalLayoutListener
                }
                onKeyboardVisibilityListener.onVisibilityChanged(keyboardVisible)
            }
        }
    }

}
