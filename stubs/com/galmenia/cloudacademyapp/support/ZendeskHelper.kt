/*
 * Stand-in for the support desk: the help centre, the user's support requests and a new request
 * are screens of a support SDK that this build does not have. Each call is logged and opens nothing.
 */
package com.galmenia.cloudacademyapp.support

import android.app.Activity
import timber.log.Timber

object ZendeskHelper {
    @JvmStatic
    fun launchFAQActivity(activity: Activity?) = Timber.i("support desk: FAQ (not in this build)")

    @JvmStatic
    fun launchRequestListActivity(activity: Activity?) = Timber.i("support desk: request list (not in this build)")

    @JvmStatic
    fun launchRequestActivity(activity: Activity?) = Timber.i("support desk: new request (not in this build)")
}
