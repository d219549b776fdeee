package com.galmenia.cloudacademyapp.application

import android.app.Activity
import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import app.download.DownloadManager
import app.network.NetworkMonitor
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.galmenia.cloudacademyapp.NativeModulesPackage
import com.galmenia.cloudacademyapp.models.realm.helper.DataHelper
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.google.android.play.core.review.ReviewManagerFactory
import timber.log.Timber

/**
 * The application: starts the log, the preferences, the local database, the network monitor,
 * WorkManager (library manifests, and so their start-up providers, are not merged into this app),
 * the network layer (disk caches and stored token) and the download engine.
 */
class GalmeNiaApp : Application(), Configuration.Provider, ReactApplication {

    /** The JavaScript screens' host; the app's native modules are handed to it as packages. */
    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(NativeModulesPackage())
    }

    val component: AppComponent by lazy { AppComponent(reactNativeHost.reactInstanceManager) }

    override fun onCreate() {
        super.onCreate()
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
        PreferencesHelper.init(this)
        PreferencesHelper.openCount = PreferencesHelper.openCount + 1
        DataHelper.getInstance().init(this)
        NetworkMonitor.register(this)
        // Initialises WorkManager from getWorkManagerConfiguration, once per process, so that
        // WorkManager.getInstance() without a context works too.
        WorkManager.getInstance(this)
        NetworkService.instance.init(this)
        DownloadManager.init(this)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    /** Opens the store's rating sheet over [activity] when the store offers it. */
    fun requestReview(activity: Activity) {
        val manager = ReviewManagerFactory.create(this)
        manager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) manager.launchReviewFlow(activity, request.result)
        }
    }

    companion object {
        /** Times the next-lecture countdown was shown in this run (VideoNextActivity). */
        @JvmStatic
        var nextLectureCountdownCount = 0
    }
}
