package com.evdarex.attribution.internal.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.evdarex.attribution.internal.core.Logger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Monitors network connectivity and provides an event-driven way to detect
 * when the device comes back online after being offline.
 *
 * Uses [ConnectivityManager] to register for network changes and can check
 * current connectivity state synchronously.
 */
open class NetworkConnectivityChecker(
    context: Context
) {
    companion object {
        private const val TAG = "NetworkConnectivity"
    }

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private val isNetworkAvailable = AtomicBoolean(false)

    /**
     * The initial state comes from a synchronous check; until the callback is registered on the
     * background thread, only that snapshot is reported.
     */
    init {
        // Check initial state
        isNetworkAvailable.set(checkConnectivityNow())

        // Register for connectivity changes on a background thread
        Thread {
            registerNetworkCallback()
        }.apply {
            isDaemon = true
            name = "NetworkConnectivityChecker-init"
            start()
        }
    }

    /**
     * Returns true if the device was connected to a network when last checked.
     * Note: This is a cached value updated by the NetworkCallback.
     */
    fun isConnected(): Boolean = isNetworkAvailable.get()

    /**
     * Performs an immediate (blocking) check of current network connectivity.
     *
     * @return true if there appears to be network connectivity
     */
    fun checkConnectivityNow(): Boolean {
        return try {
            // Without a ConnectivityManager no callback is registered either, so isConnected stays
            // true for the life of this instance.
            val cm = connectivityManager ?: return true // Assume connected if we can't check

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = cm.activeNetwork ?: return false
                val capabilities = cm.getNetworkCapabilities(network) ?: return false
                // VALIDATED is also required, so a network that claims internet but has not passed
                // validation counts as offline.
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } else {
                @Suppress("DEPRECATION")
                cm.activeNetworkInfo?.isConnected ?: false
            }
        } catch (e: SecurityException) {
            // Any failed check reports connected rather than offline.
            Logger.w(TAG, "Cannot check connectivity - permission denied, assuming connected")
            true // Assume connected if we don't have permission
        } catch (e: Exception) {
            Logger.w(TAG, "Connectivity check failed: ${e.message}, assuming connected")
            true
        }
    }

    private fun registerNetworkCallback() {
        val cm = connectivityManager ?: return

        try {
            // The request filters only on INTERNET; validation is judged per callback in
            // onCapabilitiesChanged.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            cm.registerNetworkCallback(
                request,
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        handleAvailable()
                    }

                    override fun onLost(network: Network) {
                        handleLost()
                    }

                    override fun onCapabilitiesChanged(
                        network: Network,
                        networkCapabilities: NetworkCapabilities
                    ) {
                        val hasInternet = networkCapabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_INTERNET
                        ) && networkCapabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_VALIDATED
                        )
                        handleCapabilitiesChanged(hasInternet)
                    }
                }
            )
            Logger.d(TAG, "Registered network connectivity callback")
        } catch (e: SecurityException) {
            Logger.w(TAG, "Cannot register network callback - permission denied")
        } catch (e: Exception) {
            Logger.w(TAG, "Failed to register network callback: ${e.message}")
        }
    }

    @Suppress("ucn")
    internal fun handleAvailable() {
        // getAndSet returns the prior value, so only a false-to-true transition is logged.
        val wasDisconnected = !isNetworkAvailable.getAndSet(true)
        if (wasDisconnected) {
            Logger.d(TAG, "Network connectivity restored")
        }
    }

    /**
     * onLost may report a network other than the active one, so the state is cleared only if a
     * fresh check also finds no connectivity.
     */
    @Suppress("ucn")
    internal fun handleLost() {
        // Double-check before marking as disconnected
        val stillConnected = checkConnectivityNow()
        if (!stillConnected) {
            val wasConnected = isNetworkAvailable.getAndSet(false)
            if (wasConnected) {
                Logger.d(TAG, "Network connectivity lost")
            }
        }
    }

    internal fun handleCapabilitiesChanged(hasInternet: Boolean) {
        // Trust the current connectivity check rather than just callback capabilities
        val effectiveHasInternet = hasInternet || checkConnectivityNow()
        // An unvalidated callback for one network cannot clear the state while the active network
        // still checks as connected, and a failed check counts as connected.
        val previousState = isNetworkAvailable.getAndSet(effectiveHasInternet)
        if (previousState != effectiveHasInternet) {
            Logger.d(TAG, "Network capability changed: hasInternet=$effectiveHasInternet")
        }
    }
}
