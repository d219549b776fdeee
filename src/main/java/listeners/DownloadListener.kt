/*
 * Gives app.listener.BaseDownloadListener<Any> the name this package's callers import.
 */
package listeners

typealias DownloadListener = app.listener.BaseDownloadListener<Any>
