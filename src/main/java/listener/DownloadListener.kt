/*
 * Gives app.listener.BaseDownloadListener<Any> the name this package's callers import.
 */
package listener

typealias DownloadListener = app.listener.BaseDownloadListener<Any>
