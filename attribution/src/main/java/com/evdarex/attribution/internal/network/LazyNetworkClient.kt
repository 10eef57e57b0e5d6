/*
 * Defers building the real client until the first of the three calls, then forwards every later
 * call to that single instance. Each method goes through getDelegate, so the factory runs at most
 * once unless it throws.
 */
package com.evdarex.attribution.internal.network

import com.evdarex.attribution.internal.core.Logger
import com.evdarex.attribution.internal.model.EventServerLogRequest
import com.evdarex.attribution.internal.model.RemoteConfig
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Wrapper that lazily initializes RetrofitClient on first network call
 *
 * The underlying client is created only when the first network request is made.
 *
 * Thread-safe initialization using a coroutine mutex with double-checked access.
 */
internal class LazyNetworkClient(
    private val baseUrl: String,
    private val apiKey: String,
    private val userAgentProvider: () -> String = { SdkUserAgent.sdkOnly() },
    private val clientFactory: () -> NetworkClient = {
        RetrofitClient(baseUrl, apiKey, userAgentProvider = userAgentProvider)
    }
) : NetworkClient {

    // Written once under initLock but read without it on every call; @Volatile lets coroutines on
    // other threads see that write.
    @Volatile
    private var delegate: NetworkClient? = null

    private val initLock = Mutex()

    private suspend fun getDelegate(): NetworkClient {
        val existing = delegate
        if (existing != null) {
            return existing
        }

        initLock.withLock {
            // Checked again inside the lock, since another coroutine may have built the client
            // while this one waited.
            val raceDelegate = delegate
            if (raceDelegate != null) {
                return raceDelegate
            }

            val startTime = System.currentTimeMillis()
            // If the factory throws, delegate stays null and the exception reaches the caller, so
            // the next call tries again.
            val newDelegate = clientFactory()
            val duration = System.currentTimeMillis() - startTime
            Logger.d(TAG, "Network client initialized lazily in ${duration}ms")

            // Set only after the factory returns, so the unlocked read never sees a half-built
            // client.
            delegate = newDelegate
            return newDelegate
        }
    }

    override suspend fun postEvent(event: EventServerLogRequest) {
        getDelegate().postEvent(event)
    }

    override suspend fun fetchRemoteConfig(): RemoteConfig {
        return getDelegate().fetchRemoteConfig()
    }

    override suspend fun deleteUserData(appstackId: String) {
        getDelegate().deleteUserData(appstackId)
    }

    companion object {
        private const val TAG = "LazyNetworkClient"
    }
}
