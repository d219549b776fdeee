// Stand-in for the Fetch download library (not served by any registry): the status, error,
// network-type and enqueue-action values the app uses.
package com.tonyodev.fetch2

enum class Status { NONE, ADDED, QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED }

enum class NetworkType { GLOBAL_OFF, ALL, WIFI_ONLY }

enum class EnqueueAction { UPDATE_ACCORDINGLY, DO_NOT_ENQUEUE_IF_EXISTING }

enum class Error {
    NONE, UNKNOWN, NO_NETWORK_CONNECTION, REQUEST_NOT_SUCCESSFUL;

    /** The cause of the last failure reported with this value. */
    var throwable: Throwable? = null
}
