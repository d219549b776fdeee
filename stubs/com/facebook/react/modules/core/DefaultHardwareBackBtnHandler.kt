/* Stand-in for React Native's back handler: called when JavaScript leaves a back press unhandled. */
package com.facebook.react.modules.core

fun interface DefaultHardwareBackBtnHandler {
    fun invokeDefaultOnBackPressed()
}
