/*
 * Builds a RetrofitClient only when the first network call arrives, then forwards every postEvents
 * and fetchRemoteConfig call to that one instance. getDelegate reads the volatile field without
 * locking. It takes the mutex only while the field is still null, so concurrent first callers
 * create a single client. The build time is logged and published to DebugStateProvider.
 */
package com.evdarex.attribution

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class LazyNetworkClient(
    private val baseUrl: String,
    private val apiKey: String
) : NetworkClient {
    
    companion object {
        private const val TAG = "LazyNetworkClient"
    }
    
    @Volatile private var delegate: NetworkClient? = null
    private val initLock = Mutex()
    
    private suspend fun getDelegate(): NetworkClient {
        return delegate ?: initLock.withLock {
            // Double-checked locking pattern
            delegate ?: run {
                val startTime = System.currentTimeMillis()
                val client = RetrofitClient(baseUrl, apiKey)
                val initTime = System.currentTimeMillis() - startTime
                
                Logger.d(TAG, "Network client initialized lazily in ${initTime}ms")
                
                // Update debug state provider with initialization time
                DebugStateProvider.update("Network Init Time", "${initTime}ms")
                
                // The field is assigned only after construction finishes, so a lock-free reader at
                // the first check never sees a half-built client.
                client.also { delegate = it }
            }
        }
    }
    
    override suspend fun postEvents(payload: EventsBatchPayload) {
        getDelegate().postEvents(payload)
    }
    
    override suspend fun fetchRemoteConfig(): RemoteConfig {
        return getDelegate().fetchRemoteConfig()
    }
}
