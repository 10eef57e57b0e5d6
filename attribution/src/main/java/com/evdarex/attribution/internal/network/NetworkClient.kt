/*
 * Contract of the three suspend server calls, which LazyNetworkClient implements by forwarding to
 * another instance.
 */
package com.evdarex.attribution.internal.network

import com.evdarex.attribution.internal.model.EventServerLogRequest
import com.evdarex.attribution.internal.model.RemoteConfig

internal interface NetworkClient {
    suspend fun postEvent(event: EventServerLogRequest)
    suspend fun fetchRemoteConfig(): RemoteConfig
    suspend fun deleteUserData(appstackId: String)
}
