package com.evdarex.attribution

/**
 * Backend transport; LazyNetworkClient wraps one and builds it on first use.
 */
internal interface NetworkClient {
    /**
     * Posts a batch of events to the backend
     */
    suspend fun postEvents(payload: EventsBatchPayload)
    
    /**
     * Fetches remote configuration from the backend
     */
    suspend fun fetchRemoteConfig(): RemoteConfig
}
