/*
 * Tracks whether the device has a validated internet connection and broadcasts a connected or
 * disconnected event each time that answer changes. registerNetworkCallback hooks system
 * notifications: the default network callback on Android O and later, or a connectivity broadcast
 * receiver before that. Both feed updateNetworkState, which computes a Boolean and hands it to
 * setConnected. If registration fails, a Throttler stored in reconnectTimer retries later.
 */
package auth2

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import app.callbacks.DispatchCallback
import app.common.PendingRequestMap
import app.log.Logger2
import app.task.Throttler

internal class NetworkStateMonitor(private val connectivityManager: ConnectivityManager) {
    /**
     * Subscribers, such as AuthClient, receive AppServices.networkConnected or networkDisconnected
     * from setConnected.
     */
    val broadcaster = PendingRequestMap(1)
    /**
     * Starts as null, meaning unknown, so the first computed state is always broadcast.
     */
    private var connected: Boolean? = null

    private var retryDelay: Long = 10_000L
    private val initialRetryDelay: Long = retryDelay

    /**
     * Holds the pending registration retry; a successful registration stops and clears it.
     */
    private var reconnectTimer: Throttler? = null
    /**
     * This is only ever set to true, so once a registration has succeeded, later failed calls
     * schedule no retry.
     */
    private var receiverRegistered: Boolean = false

    /**
     * Built once, so the unregister and register calls always use the same callback object.
     */
    private val networkCallback = lazy {
        object : ConnectivityManager.NetworkCallback() {
            /**
             * Only this event passes real capabilities. The lost and unavailable events pass null,
             * which makes updateNetworkState re-check the active network instead of assuming a
             * disconnection.
             */
            override fun onAvailable(network: Network) {
                Logger2.debug("Network onAvailable. network=$network")
                val nc = connectivityManager.getNetworkCapabilities(network)
                updateNetworkState(nc)
            }
            override fun onUnavailable() {
                Logger2.debug("Network onUnavailable")
                updateNetworkState(null)
            }
            override fun onLost(network: Network) {
                Logger2.debug("Network onLost. network=$network")
                updateNetworkState(null)
            }
        }
    }

    private val networkReceiver = lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.action, ignoreCase = true)) {
                    Logger2.debug("Network broadcast action: ${intent.action}")
                    // These extras are only logged; the state itself is re-derived from the active
                    // network.
                    val hasConnectivity = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
                    val type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1)
                    Logger2.debug("Network broadcast state: $hasConnectivity, type=$type")
                    updateNetworkState(null)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun updateNetworkState(capabilities: NetworkCapabilities?) {
        Logger2.debug("checkNetworkState. current state: $connected")
        // Both INTERNET and VALIDATED are required. When capabilities are given, their answer is
        // final: INTERNET without VALIDATED yields false without consulting the active network.
        // Only null capabilities fall back to the active network, and having no active network, or
        // no capabilities for it, yields false.
        val setConnectedState = capabilities?.let {
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } ?: connectivityManager.activeNetwork?.let {
            val nc = connectivityManager.getNetworkCapabilities(it)
            nc?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                    nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        } ?: false

        setConnected(setConnectedState)
    }

    fun registerNetworkCallback(context: Context) {
        val networkReceiver by this.networkReceiver
        val networkCallback by this.networkCallback
        Logger2.debug("registerNetworkCallback")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching {
                // Unregistering first keeps repeated calls from registering the same callback
                // twice. On the first call this fails because nothing is registered yet, and the
                // failure is only logged.
                connectivityManager.unregisterNetworkCallback(networkCallback)
            }.onFailure {
                Logger2.debug("unregister fails: ${it.message}")
            }

            runCatching {
                Logger2.debug("registerDefaultNetworkCallback")
                connectivityManager.registerDefaultNetworkCallback(networkCallback)
                receiverRegistered = true
                reconnectTimer?.stop(true)
                reconnectTimer = null
            }.onFailure { e ->
                when(e) {
                    is SecurityException -> {
                        val message = "NetworkCallback register fails: ${
                            e.message
                        }. Auto-reconnection may not work."
                        Logger2.warning(message)
                    }
                    else -> {
                        val message = "NetworkCallback register fails: ${
                            e.message
                        }. Auto-reconnection may not work."
                        Logger2.warning(message)
                    }
                }
            }
        } else {
            runCatching {
                // The same unregister-first pattern, applied to the legacy receiver.
                context.unregisterReceiver(networkReceiver)
            }.onFailure {
                Logger2.debug("unregister fails: ${it.message}")
            }

            runCatching {
                context.registerReceiver(
                    networkReceiver,
                    IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                )
                receiverRegistered = true
                reconnectTimer?.stop(true)
                reconnectTimer = null
            }.onFailure { e ->
                val message = "NetworkReceiver register fails: ${
                    e.message
                }. Auto-reconnection may not work."
                Logger2.warning(message)
            }
        }

        // Covers both platform branches: a failed registration, when no earlier one succeeded,
        // starts a retry timer.
        if (receiverRegistered.not()) {
            Logger2.debug("registerNetworkCallback. register failed")
            // Stops any previous retry so that only one timer runs.
            reconnectTimer?.stop(true)
            val delay = retryDelay
            // The timer is stored before it is started so that its callback sees it.
            Throttler(
                name = "a",
                interval = delay,
                maxallowed = delay,
                fixed = false,
                callback = DispatchCallback(1, this, context)
            ).also {
                reconnectTimer = it
            }.start()
        }
    }

    /**
     * Repeated values are ignored, so subscribers see only transitions. Because of the !!, value
     * must be non-null whenever it differs from the current state; null gets through only while
     * the state is still null, and it returns early.
     */
    fun setConnected(value: Boolean?) {
        if (connected == value) {
            return
        }
        connected = value
        if (value!!) {
            Logger2.debug("broadcastNetworkConnected")
            broadcaster.broadcast(AppServices.networkConnected)
        } else {
            Logger2.debug("broadcastNetworkDisconnected")
            broadcaster.broadcast(AppServices.networkDisconnected)
        }
    }

}
