package utils

import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Reports a handled error with where it happened and what was being done. */
fun FirebaseCrashlytics.recordError(throwable: Throwable, source: Any, message: String) {
    log("${source as? String ?: source.javaClass.simpleName}: $message")
    recordException(throwable)
}
