/*
 * Events posted to NetworkMonitor's LiveData; only isIntercepted can be read by observers, because
 * the subclass arguments are private or not stored.
 */
package app.network

import android.net.Network

sealed class NetworkEvent(val isIntercepted: Boolean) {
    class WifiEvent(private val network: Network? = null, private val isWifi: Boolean? = null, isIntercepted: Boolean = false) : NetworkEvent(isIntercepted)
    class LostEvent(private val network: Network? = null, hasBeenLost: Boolean? = null, isIntercepted: Boolean = false) : NetworkEvent(isIntercepted)
}
