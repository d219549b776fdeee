/*
 * Lets JavaScript read and change the download settings kept in PreferencesHelper, and ask the
 * user to confirm deleting every download. Video quality is stored as the ordinal of a VideoFormat
 * but exchanged with JavaScript as that format's string value, so the getter and setter convert in
 * both directions. Each setter returns the value read back from preferences rather than echoing
 * its argument.
 */
package com.galmenia.cloudacademyapp

import android.view.View

import app.download.DownloadManager

import com.galmenia.cloudacademyapp.models.enumerations.VideoFormat
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray

import q6.ConfirmDialogBuilder

class DownloadsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "DownloadsModule"

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun isDownloadWiFiOnly(): Boolean {
        return PreferencesHelper.isWifiOnly
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun setDownloadWiFiOnly(value: Boolean): Boolean {
        PreferencesHelper.isWifiOnly = value
        // The flag is saved before being handed to DownloadManager, so a read made during that
        // call already sees the new value.
        DownloadManager.applyNetworkTypeToDownloads(value)
        return isDownloadWiFiOnly()
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getVideoDownloadQuality(): String {
        // The stored int indexes VideoFormat.values(), so a stored 1 returns value() of the second
        // declared format. A stored number outside the enum's range throws an index exception.
        return VideoFormat.values()[PreferencesHelper.videoQuality].value()
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun setVideoDownloadQuality(value: String): String {
        val format = VideoFormat.fromValue(value)
        // Storage keeps only the ordinal, so reordering the VideoFormat entries changes which
        // format an already stored number maps to.
        PreferencesHelper.videoQuality = format.ordinal
        return getVideoDownloadQuality()
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getAvailableVideoDownloadQualities(): WritableArray {
        val result = Arguments.createArray()
        // The list follows declaration order, which is the same order the stored ordinals use.
        VideoFormat.values().forEach {
            result.pushString(it.value())
        }
        return result
    }

    @ReactMethod
    fun deleteAllDownloads(promise: Promise) {
        // Requires a current activity; with none, this throws. The dialog is built and shown on
        // the UI thread; the promise resolves once the user has answered and the dialog is gone.
        val activity = currentActivity!!
        activity.runOnUiThread {
            // The confirm callback passed here is empty. Only the dismiss listener added below
            // settles the promise.
            ConfirmDialogBuilder.getInstance().buildDeleteAllDialog(activity, activity.window.decorView.findViewById<View>(android.R.id.content)) {}
                .apply { setOnDismissListener { promise.resolve(null) } }.show()
        }
    }

}
