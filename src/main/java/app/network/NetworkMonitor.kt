/*
 * Tracks device connectivity in a process-wide singleton. A ConnectivityManager callback and an
 * airplane-mode broadcast receiver post NetworkEvents to networkState. The callback also updates
 * the volatile isNetworkAvailable and isWifi flags. register must run first, because it assigns
 * connectivityManager, which the callback and the observer read. An observer added in register
 * recomputes both flags whenever an intercepted event arrives. Callers read state through the
 * getters or by observing networkState.
 */
package app.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.MutableLiveData
import logging.Logger

object NetworkMonitor {
    @JvmField
    val instance: NetworkMonitor = this

    val networkState: MutableLiveData<NetworkEvent> = MutableLiveData()
    private lateinit var connectivityManager: ConnectivityManager

    fun registerAirplaneModeReceiver(context: Context) {
        val intentFilter = IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED)
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Defaults to false when the intent is null or carries no state extra.
                val isAirplaneModeOn: Boolean = intent?.getBooleanExtra("state", false) ?: false
                Logger.instance.log("Airplane mode: $isAirplaneModeOn")
                // Turning airplane mode off posts nothing, and this receiver never changes the
                // cached flags.
                if (isAirplaneModeOn) {
                    networkState.postValue(NetworkEvent.LostEvent(hasBeenLost = true))
                }
            }
        }, intentFilter)
    }

    /**
     * A network with any one of these transports matches, so the callback fires for Wi-Fi,
     * cellular and VPN networks.
     */
    private val networkRequest: NetworkRequest = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        .build()

    fun register(context: Context) {
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        registerAirplaneModeReceiver(context)
        // observeForever has no lifecycle owner, so the observer stays attached for the life of
        // the process. LiveData requires this call on the main thread. ConnectivityManager rejects
        // registering the same networkCallback twice, so register is meant to be called once.
        networkState.observeForever { event ->
            // Intercepted events refresh the cached availability and Wi-Fi state
            if (event.isIntercepted) {
                // An intercepted WifiEvent marks the network available; an intercepted LostEvent
                // marks it unavailable.
                isNetworkAvailable = event is NetworkEvent.WifiEvent
                isWifi = connectivityManager.allNetworks.mapNotNull { connectivityManager.getNetworkCapabilities(it) }
                    .any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) }
            }
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            isNetworkAvailable = true
            // Scans every network, not just the one passed in. isWifi is true only if some network
            // is Wi-Fi and not metered, so a metered Wi-Fi hotspot yields false.
            val wifi = connectivityManager.allNetworks
                .mapNotNull { connectivityManager.getNetworkCapabilities(it) }
                .any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) }
            isWifi = wifi
            // postValue dispatches on the main thread. Several posts made before dispatch
            // collapse, so observers see only the last one.
            networkState.postValue(NetworkEvent.WifiEvent(network, isWifi))
            Logger.instance.log("NETWORK STATUS - Network Available, isWifi: $isWifi")
        }

        override fun onLost(network: Network) {
            // Acts only when no networks remain. Losing Wi-Fi while cellular is still up posts
            // nothing and leaves both flags as they were.
            if (connectivityManager.allNetworks.isEmpty()) {
                isNetworkAvailable = false
                isWifi = null
                networkState.postValue(NetworkEvent.LostEvent(network, true))
                Logger.instance.log("NETWORK STATUS - Network Lost")
            }
        }

        // Clears the same state as onLost, but posts the event with no network and with false.
        override fun onUnavailable() {
            isNetworkAvailable = false
            isWifi = null
            networkState.postValue(NetworkEvent.LostEvent(null, false))
            Logger.instance.log("NETWORK STATUS - Network Unavailable")
        }
    }

    // Written on the connectivity thread and read on others.
    @Volatile
    var isNetworkAvailable: Boolean = false

    /**
     * null means no known network: it starts as null and is reset to null on loss.
     */
    @Volatile
    var isWifi: Boolean? = null

    @JvmName("networkAvailable")
    fun isNetworkAvailable(): Boolean = isNetworkAvailable

    @JvmName("wifi")
    fun isWifi(): Boolean? = isWifi

    /**
     * Returns the same flag as isNetworkAvailable.
     */
    fun isConnected(): Boolean = isNetworkAvailable
}
