/*
 * Forwards every call to Timber: the aliases only route to log, info or error, so debug output
 * goes through Timber.d, info through Timber.i and errors through Timber.e. instance exposes the
 * object itself to Java callers.
 */
package logging

import timber.log.Timber

/**
 * The app's log, written through Timber. log/debug/d/info take a format and its arguments;
 * error/e/logException take a Throwable or a message.
 */
object Logger {
    @JvmField
    val instance: Logger = this

    @JvmStatic
    fun log(message: String, vararg args: Any?) = Timber.d(message, *args)

    @JvmStatic
    fun log(throwable: Throwable?) = Timber.d(throwable)

    @JvmStatic
    fun debug(message: String, vararg args: Any?) = log(message, *args)

    @JvmStatic
    fun info(message: String, vararg args: Any?) = Timber.i(message, *args)

    @JvmStatic
    fun d(message: String, vararg args: Any?) = log(message, *args)

    @JvmStatic
    fun d(throwable: Throwable?) = log(throwable)

    @JvmStatic
    fun error(throwable: Throwable?) = Timber.e(throwable)

    @JvmStatic
    fun error(message: String?) = Timber.e(message)

    @JvmStatic
    fun e(throwable: Throwable?) = error(throwable)

    @JvmStatic
    fun logException(throwable: Throwable?) = error(throwable)

    @JvmStatic
    fun logError(message: String?) = error(message)

    /**
     * Unlike log and debug, logMessage writes at info level.
     */
    @JvmStatic
    fun logMessage(message: String?) = Timber.i(message)
}
