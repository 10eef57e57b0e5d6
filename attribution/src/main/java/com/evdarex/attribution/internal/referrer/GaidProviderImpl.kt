package com.evdarex.attribution.internal.referrer

import android.content.Context
import com.evdarex.attribution.internal.core.Logger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GaidProviderImpl(private val context: Context) : GaidProvider {
    
    companion object {
        private const val TAG = "GaidProvider"
    }

    @Volatile
    private var cached: String? = null
    

    @Volatile
    private var resolved: Boolean = false
    
    /**
     * Runs on the IO dispatcher because the Play Services lookup blocks. Only the first completed
     * call queries; later calls return the stored value.
     */
    override suspend fun getGaid(): String? = withContext(Dispatchers.IO) {
        // Return cached result if already resolved
        if (resolved) {
            return@withContext cached
        }
        
        try {
            // Attempt to retrieve advertising ID using Google Play Services
            val adInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            val gaid = adInfo.id
            val limitAdTracking = adInfo.isLimitAdTrackingEnabled
            
            // Return null if limit ad tracking is enabled or GAID is blank
            val result = if (limitAdTracking || gaid.isNullOrBlank()) {
                null
            } else {
                gaid
            }
            
            // Cache the result
            cached = result
            // Set after cached so a reader that sees resolved as true also sees the stored value.
            resolved = true
            
            if (result != null) {
                Logger.d(TAG, "GAID retrieved successfully")
            } else if (limitAdTracking) {
                Logger.d(TAG, "GAID not used: limit ad tracking enabled")
            }
            
            result
        } catch (exception: Exception) {
            // Log error and return null - do not crash
            Logger.d(TAG, "GAID unavailable: ${exception.message}")
            
            // Mark as resolved to avoid repeated attempts
            resolved = true
            
            // Failures are final too: cached stays null and no later call retries.
            null
        }
    }
}
