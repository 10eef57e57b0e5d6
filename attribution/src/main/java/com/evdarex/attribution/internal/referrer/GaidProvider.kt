package com.evdarex.attribution.internal.referrer

/**
 * Provides the Google advertising id, or null when it is unavailable or limited.
 */
internal interface GaidProvider {
    suspend fun getGaid(): String?
}
