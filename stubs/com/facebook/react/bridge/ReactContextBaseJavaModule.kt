/* Stand-in for React Native's ReactContextBaseJavaModule: a native module with its React context. */
package com.facebook.react.bridge

import android.app.Activity

abstract class ReactContextBaseJavaModule(protected val reactApplicationContext: ReactApplicationContext) : NativeModule {
    protected val currentActivity: Activity? get() = reactApplicationContext.currentActivity
}
