/*
 * Lets JavaScript trigger native navigation, either by turning a route string or an entity type
 * and slug into an EntityRoute for Navigator, or by switching pages of a BaseMenuActivity's view
 * pager. Every navigation step is posted to the current activity's UI thread. With no current
 * activity the call does nothing, and the tab switches also do nothing when that activity is not a
 * BaseMenuActivity.
 */
package com.galmenia.cloudacademyapp

import utils.recordError
import com.galmenia.cloudacademyapp.activities.base.BaseMenuActivity
import com.galmenia.cloudacademyapp.models.StripeType
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.crashlytics.FirebaseCrashlytics


import logging.Logger

import routing.EntityRoute
import routing.Navigator

class RouterModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "RouterModule"

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun route(to: String) {
        // A string that does not parse yields null and is dropped without any error reaching
        // JavaScript.
        val route = EntityRoute.parse(to)
        if (route != null && currentActivity != null) {
            currentActivity?.runOnUiThread {
                // currentActivity is read again when the posted block runs, not at the moment
                // route was called.
                Navigator.navigate(route, currentActivity!!)
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun navigateToProfile() {
        (currentActivity as? BaseMenuActivity)?.apply {
            this.runOnUiThread {
                    // Profile tab
                    (currentActivity as BaseMenuActivity).getViewPager().currentItem = 4
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun showEntity(entityType: String, entitySlug: String) {
        val type = StripeType.createStripeTypeFromString(entityType)
        // An unrecognised type string and an empty slug both stop here. The failure is logged and
        // recorded to Crashlytics, but the JavaScript caller receives no error.
        if (type == null || entitySlug.isEmpty()) {
            Logger.error("Cannot present view for entityType with entitySlug: $entityType $entitySlug")
            FirebaseCrashlytics.getInstance().recordError(Throwable("Cannot present view for entityType with entitySlug: $entityType $entitySlug"), this, "Cannot present view for entityType with entitySlug: $entityType $entitySlug")
            return
        }
        val route = EntityRoute(type, entitySlug)
        currentActivity?.runOnUiThread {
            Navigator.navigate(route, currentActivity!!)
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun navigateToLibrary() {
        (currentActivity as? BaseMenuActivity)?.apply {
            this.runOnUiThread {
                // Library tab
                (currentActivity as BaseMenuActivity).getViewPager().currentItem = 1
            }
        }
    }

}
