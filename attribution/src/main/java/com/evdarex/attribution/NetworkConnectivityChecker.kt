/*
 * Tracks whether the device has internet access, holding the answer in an AtomicBoolean that
 * isConnected reads without asking the system. The constructor seeds the flag with a one-off
 * check, then registers a ConnectivityManager callback whose events overwrite it. After
 * construction, the flag changes only through those callbacks. checkConnectivityNow queries
 * directly and reports connected when the service is missing or the query throws, so callers are
 * not blocked.
 */
package com.evdarex.attribution

import com.evdarex.attribution.internal.core.Logger
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import java.util.concurrent.atomic.AtomicBoolean

internal class NetworkConnectivityChecker(context: Context) {

    private val connectivityManager = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Written from the system callback thread and read by callers, hence atomic; getAndSet lets
     * each transition be logged once.
     */
    private val isNetworkAvailable = AtomicBoolean(true)

    /**
     * The flag is seeded before registration, so an early callback result is not overwritten by
     * the initial check.
     */
    init {
        // Check initial connectivity state
        isNetworkAvailable.set(checkConnectivityNow())

        // Register network callback for real-time updates
        registerNetworkCallback()
    }

    /**
     * Check if network is currently available (uses cached value)
     */
    fun isConnected(): Boolean {
        return isNetworkAvailable.get()
    }

    /**
     * Force immediate connectivity check
     */
    fun checkConnectivityNow(): Boolean {
        if (connectivityManager == null) {
            // If we can't check, assume connected to avoid blocking operations
            return true
        }

        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and above, connected means the active network has both INTERNET and
                // VALIDATED; a network with INTERNET but not yet VALIDATED yields false.
                val network = connectivityManager.activeNetwork ?: return false
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                    ?: return false

                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } else {
                // Older releases use NetworkInfo, and no active network counts as disconnected.
                @Suppress("DEPRECATION")
                val networkInfo = connectivityManager.activeNetworkInfo
                networkInfo?.isConnected ?: false
            }
        } catch (e: SecurityException) {
            // ACCESS_NETWORK_STATE permission not granted
            Logger.w(TAG, "Cannot check connectivity - permission denied, assuming connected")
            true // Assume connected if we can't check
        } catch (e: Exception) {
            Logger.w(TAG, "Connectivity check failed: ${e.message}, assuming connected")
            true // Assume connected on any error
        }
    }

    /**
     * Register callback for real-time network state changes
     */
    private fun registerNetworkCallback() {
        if (connectivityManager == null) return

        try {
            // The request filters only on INTERNET, so validation is judged separately in
            // onCapabilitiesChanged.
            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Sets true at once without checking validation; a later onCapabilitiesChanged
                    // can set it back to false.
                    val wasDisconnected = !isNetworkAvailable.getAndSet(true)
                    if (wasDisconnected) {
                        Logger.d(TAG, "Network connectivity restored")
                    }
                }

                override fun onLost(network: Network) {
                    // Check if we have any other active network
                    val stillConnected = checkConnectivityNow()
                    // Losing one network leaves the flag alone if another network still passes; a
                    // failed check also returns true and leaves it set.
                    if (!stillConnected) {
                        val wasConnected = isNetworkAvailable.getAndSet(false)
                        if (wasConnected) {
                            Logger.d(TAG, "Network connectivity lost")
                        }
                    }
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

                    // Takes the state from whichever matching network changed, not only the active
                    // one.
                    val previousState = isNetworkAvailable.getAndSet(hasInternet)
                    if (previousState != hasInternet) {
                        Logger.d(TAG, "Network capability changed: hasInternet=$hasInternet")
                    }
                }
            }

            connectivityManager.registerNetworkCallback(networkRequest, callback)
            Logger.d(TAG, "Registered network connectivity callback")
        } catch (e: SecurityException) {
            Logger.w(TAG, "Cannot register network callback - permission denied")
        } catch (e: Exception) {
            Logger.w(TAG, "Failed to register network callback: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "NetworkConnectivity"
    }
}
