package com.evdarex.attribution.internal.referrer

import com.evdarex.attribution.internal.model.UTMParameters

/**
 * Provides the install referrer, parsed into its UTM fields.
 */
internal interface ReferrerProvider {
    suspend fun getInstallReferrer(): UTMParameters
}
