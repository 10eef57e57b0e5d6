package com.evdarex.attribution

import com.evdarex.attribution.internal.model.UTMParameters

/**
 * Reads the install referrer through the configured referrer provider.
 */
internal suspend fun fetchInstallReferrer(): UTMParameters =
    AppstackAttributionSdk.components.referrerProvider.getInstallReferrer()
