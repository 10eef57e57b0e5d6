package com.evdarex.attribution.internal.referrer

/**
 * Provider interface for retrieving the App Set ID.
 */
internal interface AppSetIdProvider {

    /**
     * Retrieves the App Set ID.
     *
     * @return The [AppSetId], or `null` if unavailable.
     */
    suspend fun getAppSetId(): AppSetId?
}
