package com.galmenia.cloudacademyapp

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** The app's native modules, handed to the JavaScript screens by the application's React host. */
class NativeModulesPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
        AuthenticationModule(reactContext),
        DownloadsModule(reactContext),
        RouterModule(reactContext),
        SettingsModule(reactContext),
        UserModule(reactContext)
    )
}
